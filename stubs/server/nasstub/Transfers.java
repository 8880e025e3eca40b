/*
 * Stands in for the NAS (a network storage server) that the app logs in to: its downloads (GET, POST and
 * path-info forms, offset and HTTP Range), get_viewer streaming, get_start_second, thumbnails, subtitles and
 * uploads (standard multipart and chunked: start, status, chunk, delete) on the real files.
 */
package nasstub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Transfers {

	/** One part of a multipart/form-data body. */
	static class Part {
		String name = "";
		String filename;
		byte[] data;
	}

	final NasServer nas;
	/** Thumbnails that the app uploaded, by the absolute path of the file they belong to. */
	final Map<String, byte[]> thumbs = new ConcurrentHashMap<>();
	private final File uploads;

	Transfers(NasServer nas) throws IOException {
		this.nas = nas;
		uploads = Files.createTempDirectory("nasstub-uploads").toFile();
	}

	boolean handle(String func, NasServer.Req r) throws Exception {
		switch (func) {
			case "download":
			case "get_viewer": download(r, func.equals("get_viewer")); break;
			case "get_start_second":
				// the stream is served from its start whatever ss asks
				NasServer.json(r, "{\"status\":1,\"start_second\":\"0.000\"}");
				break;
			case "get_thumb": thumb(r); break;
			case "subtitle": subtitle(r); break;
			case "upload": upload(r); break;
			case "start_chunked_upload": {
				String id = nas.newSid() + nas.newSid();
				new File(uploads, id).createNewFile();
				NasServer.json(r, "{\"status\":0,\"upload_id\":\"" + id + "\"}");
				break;
			}
			case "get_chunked_upload_status": {
				File tmp = upload(r.get("upload_id"));
				NasServer.json(r, tmp == null ? "{\"status\":5}" : "{\"status\":0,\"size\":\"" + tmp.length() + "\"}");
				break;
			}
			case "chunked_upload": chunk(r); break;
			case "delete_chunked_upload_file": {
				File tmp = upload(r.get("upload_id"));
				NasServer.json(r, "{\"status\":" + (tmp != null && tmp.delete() ? 0 : 5) + "}");
				break;
			}
			default:
				return false;
		}
		return true;
	}

	private File upload(String id) {
		File f = new File(uploads, id);
		return id.matches("[a-z0-9]+") && f.isFile() ? f : null;
	}

	/** One file: its bytes from offset (or the Range asked); a folder or several files: a zip of them. */
	private void download(NasServer.Req r, boolean viewer) throws IOException {
		List<File> files = new ArrayList<>();
		for (String name : r.all("source_file")) {
			File f = nas.resolve(r.user, r.get("source_path") + "/" + name);
			if (f == null || !f.exists()) {
				NasServer.send(r.ex, 404, "text/plain", new byte[0]);
				return;
			}
			files.add(f);
		}
		if (files.size() == 1 && files.get(0).isFile()) {
			int pid = viewer && (!r.get("s").isEmpty() || r.get("rtt").equals("1")) ? nas.media.startOnTheFly(r, files.get(0)) : 0;
			sendFile(r, files.get(0), Long.parseLong("0" + r.get("offset").trim()), () -> pid != 0 && !nas.media.isRunning(pid));
			return;
		}
		String zipName = files.size() == 1 ? files.get(0).getName() + ".zip" : "download.zip";
		r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + zipName + "\"");
		r.ex.getResponseHeaders().set("Content-Type", "application/zip");
		r.ex.sendResponseHeaders(200, 0);
		try (ZipOutputStream zip = new ZipOutputStream(r.ex.getResponseBody())) {
			for (File f : files) {
				zipTree(zip, f, f.getName());
			}
		}
	}

	static void zipTree(ZipOutputStream zip, File f, String name) throws IOException {
		if (f.isDirectory()) {
			zip.putNextEntry(new ZipEntry(name + "/"));
			File[] in = f.listFiles();
			for (File c : in == null ? new File[0] : in) {
				zipTree(zip, c, name + "/" + c.getName());
			}
		} else {
			zip.putNextEntry(new ZipEntry(name));
			Files.copy(f.toPath(), zip);
		}
		zip.closeEntry();
	}

	interface Stop {
		boolean now();
	}

	/** The file's bytes from offset, or the HTTP Range asked (206). Used by share links too. */
	static void sendFile(NasServer.Req r, File f, long offset, Stop stop) throws IOException {
		long len = f.length();
		long from = Math.min(offset, len);
		long to = len - 1;
		int code = 200;
		String range = r.ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, len - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
			}
			if (from >= len || from > to) {
				r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				NasServer.send(r.ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		r.ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = to - from + 1;
		r.ex.sendResponseHeaders(code, count > 0 ? count : -1);
		if (count <= 0) {
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = r.ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[65536];
			for (long left = count; left > 0 && !stop.now(); ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	/**
	 * An uploaded thumbnail, else the photo scaled to fit size x size, as JPEG. A TOGODrive makes no thumbnails
	 * of its own: it serves the photo as it is until the app uploads one.
	 */
	private void thumb(NasServer.Req r) throws IOException {
		File f = nas.resolve(r.user, r.get("path") + "/" + r.get("name"));
		byte[] stored = f == null ? null : thumbs.get(f.getAbsolutePath());
		if (stored != null) {
			NasServer.send(r.ex, 200, "image/jpeg", stored);
			return;
		}
		BufferedImage img = f != null && f.isFile() ? ImageIO.read(f) : null;
		if (img == null) {
			NasServer.send(r.ex, 404, "text/plain", new byte[0]);
			return;
		}
		if (nas.settings.isTogo()) {
			sendFile(r, f, 0, () -> false);
			return;
		}
		int size = r.getInt("size", 80);
		double scale = Math.min(1.0, (double) size / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		NasServer.send(r.ex, 200, "image/jpeg", bytes.toByteArray());
	}

	/** subfunc=list: the .srt files beside the video named after it; else that subtitle, its times less offset seconds. */
	private void subtitle(NasServer.Req r) throws IOException {
		File dir = nas.resolve(r.user, r.get("path"));
		String name = r.get("file_name");
		if (r.get("subfunc").equals("list")) {
			String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
			StringBuilder b = new StringBuilder();
			File[] in = dir == null ? null : dir.listFiles();
			for (File f : in == null ? new File[0] : in) {
				if (f.getName().toLowerCase().endsWith(".srt") && f.getName().startsWith(base)) {
					b.append(b.length() > 0 ? "," : "").append("{\"name\":").append(NasServer.q(f.getName())).append(",\"m_time\":\"")
							.append(f.lastModified()).append("\"}");
				}
			}
			NasServer.json(r, "{\"status\":1,\"datas\":[" + b + "]}");
			return;
		}
		File f = dir == null ? null : new File(dir, name);
		if (f == null || !f.isFile()) {
			NasServer.send(r.ex, 404, "text/plain", new byte[0]);
			return;
		}
		long shift = (long) (Double.parseDouble("0" + r.get("offset").trim()) * 1000);
		StringBuilder out = new StringBuilder();
		for (String cue : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "").split("\n\n+")) {
			Matcher m = Pattern.compile("(\\d+):(\\d+):(\\d+),(\\d+) --> (\\d+):(\\d+):(\\d+),(\\d+)").matcher(cue);
			if (!m.find()) {
				continue;
			}
			long start = ms(m, 1) - shift;
			long end = ms(m, 5) - shift;
			if (end > 0) {
				out.append(cue, 0, m.start()).append(time(Math.max(0, start))).append(" --> ").append(time(end))
						.append(cue.substring(m.end())).append("\n\n");
			}
		}
		NasServer.send(r.ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static long ms(Matcher m, int g) {
		return ((Long.parseLong(m.group(g)) * 60 + Long.parseLong(m.group(g + 1))) * 60 + Long.parseLong(m.group(g + 2))) * 1000
				+ Long.parseLong(m.group(g + 3));
	}

	private static String time(long ms) {
		return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	static List<Part> parts(NasServer.Req r) {
		List<Part> parts = new ArrayList<>();
		String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		byte[] sep = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = r.body;
		int pos = indexOf(b, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(b, sep, headEnd < 0 ? start : headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			Part p = new Part();
			Matcher m = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
			if (m.find()) {
				p.name = m.group(1);
			}
			m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (m.find()) {
				p.filename = m.group(1);
			}
			int end = next - 2 >= headEnd + 4 && b[next - 2] == '\r' ? next - 2 : next;
			p.data = Arrays.copyOfRange(b, headEnd + 4, end);
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** type=standard: the file part is stored under its own name in dest_path; overwrite=0 keeps an existing file. */
	private void upload(NasServer.Req r) throws IOException {
		File dir = nas.resolve(r.user, r.get("dest_path"));
		for (Part p : parts(r)) {
			if (p.filename != null && dir != null && dir.isDirectory()) {
				File tmp = File.createTempFile("upload", ".part", uploads);
				Files.write(tmp.toPath(), p.data);
				FileApi.place(tmp, new File(dir, new File(p.filename).getName()), r.get("overwrite").equals("1"), 0);
				NasServer.json(r, "{\"status\":1}");
				return;
			}
		}
		NasServer.json(r, "{\"status\":5}");
	}

	/**
	 * One chunk: the Filedata bytes written at offset; when the file is whole it goes to dest_path under its
	 * name (mtime kept with settime=1). With thumbnailsize it is that file's thumbnail instead.
	 */
	private void chunk(NasServer.Req r) throws IOException {
		File tmp = upload(r.get("upload_id"));
		File dir = nas.resolve(r.user, r.get("dest_path"));
		Part data = null;
		for (Part p : parts(r)) {
			if (p.name.equals("Filedata")) {
				data = p;
			}
		}
		if (tmp == null || dir == null || !dir.isDirectory() || data == null || data.filename == null) {
			NasServer.json(r, "{\"status\":5}");
			return;
		}
		boolean thumb = !r.get("thumbnailsize").isEmpty();
		String name = new File(thumb ? NasServer.Req.decode(data.filename) : data.filename).getName();
		long offset = Long.parseLong("0" + r.get("offset").trim());
		try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
			out.seek(offset);
			out.write(data.data);
			out.setLength(offset + data.data.length);
		}
		long size = tmp.length();
		if (size >= Long.parseLong("0" + r.get("filesize").trim())) {
			File dst = new File(dir, name);
			if (thumb) {
				thumbs.put(dst.getAbsolutePath(), Files.readAllBytes(tmp.toPath()));
				tmp.delete();
			} else {
				FileApi.place(tmp, dst, r.get("overwrite").equals("1"),
						r.get("settime").equals("1") ? Long.parseLong("0" + r.get("mtime").trim()) : 0);
			}
		}
		NasServer.json(r, "{\"status\":0,\"size\":\"" + size + "\"}");
	}
}
