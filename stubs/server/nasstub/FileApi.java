/*
 * Stands in for the NAS (a network storage server) that the app logs in to: its file station requests for
 * browsing (get_tree, get_list, get_file_size, stat, search, search_ext) and file operations (createdir,
 * rename, delete, copy, move, compress, extract and their status and cancel calls) on the real files.
 * compress and extract run the 7z program.
 */
package nasstub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Handles the file requests by name: handle sends each known func to its method and returns false
 * for any other, and every reply is one JSON string written through NasServer.json. Request paths
 * go through nas.resolve with the request's user, and a null result or a wrong file type gives
 * status 5. Copy, move, compress and extract register a Job under a pid from an incrementing
 * counter, reply with that pid at once, and then run on the cached thread pool. The status calls
 * read that Job's json, or status 5 for an unknown pid, and the cancel calls set its cancelled
 * flag and destroy its 7z process if one is running. Listings and searches put folders first, then
 * sort by the requested key, then page with start and limit.
 */
class FileApi {

	/** A background job (copy, move, compress, extract): status 1 with percent until done, then percent 100. */
	static class Job {
		final int pid;
		volatile int status = 1;
		volatile long total = 1;
		volatile long doneBytes;
		volatile boolean done;
		volatile boolean cancelled;
		volatile String filename = "";
		volatile Process process;

		Job(int pid) {
			this.pid = pid;
		}

		String json() {
			int percent = done ? 100 : (int) Math.min(99, doneBytes * 100 / Math.max(1, total));
			return "{\"status\":" + status + ",\"pid\":" + pid + ",\"percent\":" + percent + ",\"filename\":"
					+ NasServer.q(filename) + ",\"filesize\":" + total + "}";
		}
	}

	static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "heic");
	static final List<String> MUSIC = Arrays.asList("mp3", "wav", "aac", "m4a", "flac", "ogg", "wma", "ape", "aif", "aiff");
	static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "3gp", "mpg", "mpeg", "ts", "rmvb");
	static final List<String> DOCUMENT = Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "rtf", "csv");

	final NasServer nas;
	final ExecutorService jobs = Executors.newCachedThreadPool();
	final Map<Integer, Job> jobMap = new ConcurrentHashMap<>();
	private final AtomicInteger nextPid = new AtomicInteger(1000);

	FileApi(NasServer nas) {
		this.nas = nas;
	}

	boolean handle(String func, NasServer.Req r) throws Exception {
		switch (func) {
			case "get_tree": tree(r); break;
			case "get_list": list(r); break;
			case "get_file_size": fileSize(r); break;
			case "stat": stat(r); break;
			case "search":
			case "search_ext": search(r, func.equals("search_ext")); break;
			case "createdir": createdir(r); break;
			case "rename": rename(r); break;
			case "delete": delete(r); break;
			case "copy":
			case "move": copyOrMove(r, func.equals("move")); break;
			case "compress": compress(r); break;
			case "extract": extract(r); break;
			case "get_delete_status":
			case "get_copy_status":
			case "get_move_status":
			case "get_compress_status":
			case "get_extract_status": {
				Job j = jobMap.get(r.getInt("pid", -1));
				NasServer.json(r, j == null ? "{\"status\":5}" : j.json());
				break;
			}
			case "cancel_delete":
			case "cancel_copy":
			case "cancel_move":
			case "cancel_compress":
			case "cancel_extract": {
				Job j = jobMap.get(r.getInt("pid", -1));
				if (j != null) {
					j.cancelled = true;
					if (j.process != null) {
						j.process.destroy();
					}
				}
				NasServer.json(r, "{\"status\":" + (j == null ? 5 : 1) + "}");
				break;
			}
			default:
				return false;
		}
		return true;
	}

	static boolean hidden(File f) {
		return f.getName().startsWith(".");
	}

	/** The share folders, with /home (the user's own folder) first; else the subfolders of node. */
	private void tree(NasServer.Req r) throws IOException {
		String node = r.get("node");
		List<String[]> out = new ArrayList<>();
		if (node.equals("share_root")) {
			out.add(new String[] {"home", "/home"});
			for (File f : sorted(nas.settings.root.listFiles(File::isDirectory))) {
				if (!hidden(f) && !f.getName().equals("homes")) {
					out.add(new String[] {f.getName(), "/" + f.getName()});
				}
			}
		} else {
			File dir = nas.resolve(r.user, node);
			for (File f : sorted(dir == null ? null : dir.listFiles(File::isDirectory))) {
				if (!hidden(f) || r.get("hidden_file").equals("1")) {
					out.add(new String[] {f.getName(), node + "/" + f.getName()});
				}
			}
		}
		StringBuilder b = new StringBuilder("[");
		for (String[] e : out) {
			File f = nas.resolve(r.user, e[1]);
			b.append(b.length() > 1 ? "," : "").append("{\"text\":").append(NasServer.q(e[0])).append(",\"id\":")
					.append(NasServer.q(e[1])).append(",\"iconCls\":\"folder\",\"cls\":\"").append(f.canWrite() ? "w" : "r").append("\"}");
		}
		send(r, b.append("]").toString());
	}

	private static List<File> sorted(File[] files) {
		List<File> l = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		l.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
		return l;
	}

	static long size(File f) {
		if (!f.isDirectory()) {
			return f.length();
		}
		long n = 0;
		File[] in = f.listFiles();
		for (File c : in == null ? new File[0] : in) {
			n += size(c);
		}
		return n;
	}

	/** One file entry as get_list, stat and search give it. */
	private String item(String name, File f, boolean media) {
		long mt = f.lastModified() / 1000;
		StringBuilder b = new StringBuilder("{\"filename\":").append(NasServer.q(name)).append(",\"isfolder\":")
				.append(f.isDirectory() ? 1 : 0).append(",\"filesize\":\"").append(f.length()).append("\",\"mt\":\"")
				.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(mt * 1000))).append("\",\"epochmt\":").append(mt)
				.append(",\"exist\":1");
		for (Map.Entry<String, String> e : nas.media.flags(f).entrySet()) {
			b.append(",\"").append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
		}
		if (media && PHOTO.contains(ext(f))) {
			try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
				java.util.Iterator<ImageReader> it = ImageIO.getImageReaders(in);
				if (it.hasNext()) {
					ImageReader reader = it.next();
					reader.setInput(in);
					b.append(",\"width\":\"").append(reader.getWidth(0)).append("\",\"height\":\"").append(reader.getHeight(0)).append('"');
					reader.dispose();
				}
			}
			catch (IOException e) {
				// no size for an unreadable image
			}
		}
		int[] frame = media && VIDEO.contains(ext(f)) ? frameSize(f) : null;
		if (frame != null) {
			b.append(",\"width\":\"").append(frame[0]).append("\",\"height\":\"").append(frame[1]).append('"');
		}
		return b.append('}').toString();
	}

	/** An MP4's frame size: the first moov/trak/tkhd with a nonzero width and height (16.16, its last 8 bytes); else null. */
	static int[] frameSize(File f) {
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			return frameSize(in, 0, in.length(), 0);
		} catch (IOException e) {
			return null;
		}
	}

	private static int[] frameSize(RandomAccessFile in, long from, long to, int depth) throws IOException {
		for (long at = from; at + 8 <= to; ) {
			in.seek(at);
			long size = in.readInt() & 0xffffffffL;
			byte[] type = new byte[4];
			in.readFully(type);
			// size 1: a 64-bit size follows; 0: the box runs to the end
			size = size == 1 ? in.readLong() : size == 0 ? to - at : size;
			if (size < 8 || at + size > to) {
				return null;
			}
			if (new String(type, StandardCharsets.ISO_8859_1).equals(new String[] {"moov", "trak", "tkhd"}[depth])) {
				if (depth < 2) {
					int[] frame = frameSize(in, at + 8, at + size, depth + 1);
					if (frame != null) {
						return frame;
					}
				} else if (size >= 16) {
					in.seek(at + size - 8);
					int w = in.readInt() >>> 16, h = in.readInt() >>> 16;
					if (w > 0 && h > 0) {
						return new int[] {w, h};
					}
				}
			}
			at += size;
		}
		return null;
	}

	static String ext(File f) {
		String n = f.getName();
		return n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	private static Comparator<File> order(NasServer.Req r) {
		Comparator<File> c;
		switch (r.get("sort")) {
			case "filesize": c = Comparator.comparingLong(File::length); break;
			case "mt": c = Comparator.comparingLong(File::lastModified); break;
			case "filetype": c = Comparator.comparing(FileApi::ext); break;
			default: c = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
		}
		if (r.get("dir").equalsIgnoreCase("DESC")) {
			c = c.reversed();
		}
		return Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(c);
	}

	private void list(NasServer.Req r) throws IOException {
		File dir = nas.resolve(r.user, r.get("path"));
		if (dir == null || !dir.isDirectory()) {
			send(r, "{\"status\":5,\"total\":\"0\",\"datas\":[]}");
			return;
		}
		boolean showHidden = r.get("hidden_file").equals("1");
		List<File> all = Arrays.stream(dir.listFiles()).filter(f -> showHidden || !hidden(f)).sorted(order(r)).collect(Collectors.toList());
		long start = Math.max(0, r.getInt("start", 0));
		long limit = r.getInt("limit", Integer.MAX_VALUE);
		String datas = all.stream().skip(start).limit(limit).map(f -> item(f.getName(), f, false)).collect(Collectors.joining(","));
		send(r, "{\"status\":1,\"total\":\"" + all.size() + "\",\"rtt_support\":\"" + rtt() + "\",\"datas\":[" + datas + "]}");
	}

	/** rtt_support: "1" when the NAS has a hardware transcoder, which the app's real-time transcoding asks for. */
	private String rtt() {
		return nas.settings.hwts ? "1" : "0";
	}

	private void fileSize(NasServer.Req r) throws IOException {
		long n = 0;
		for (String name : r.all("name")) {
			File f = nas.resolve(r.user, r.get("path") + "/" + name);
			n += f == null ? 0 : size(f);
		}
		send(r, "{\"status\":1,\"size\":\"" + n + "\"}");
	}

	private void stat(NasServer.Req r) throws IOException {
		List<String> datas = new ArrayList<>();
		for (String name : r.all("file_name")) {
			File f = nas.resolve(r.user, r.get("path") + "/" + name);
			// a missing file gives no epochmt, which is how the app tells that it is absent
			datas.add(f != null && f.exists() ? item(name, f, r.get("media").equals("1")) : "{\"filename\":" + NasServer.q(name) + ",\"exist\":0}");
		}
		send(r, "{\"status\":1,\"rtt_support\":\"" + rtt() + "\",\"datas\":[" + String.join(",", datas) + "]}");
	}

	/**
	 * search: keyword in the name under source_path. search_ext adds the filters searchType (1 = extensionName,
	 * 2 = document, 3 = any other kind, 4 = music, 5 = photo, 6 = video), fileSizeType (2 = larger, 3 = smaller
	 * than fileSize), ownerType 2 (owner) and dateType (1 = on, 2 = before, 3 = after date, 4 = from date to date2).
	 */
	private void search(NasServer.Req r, boolean ext) throws Exception {
		String key = r.get("keyword").toLowerCase(Locale.ROOT);
		List<String> roots = ext ? (r.all("folders").isEmpty() ? r.all("path") : r.all("folders")) : r.all("source_path");
		boolean showHidden = r.get("hidden_file").equals("1");
		List<File> found = new ArrayList<>();
		for (String root : roots) {
			File dir = nas.resolve(r.user, root);
			if (dir == null || !dir.isDirectory()) {
				continue;
			}
			try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
				s.skip(1).map(java.nio.file.Path::toFile)
						.filter(f -> showHidden || !f.getAbsolutePath().substring(dir.getAbsolutePath().length()).contains("/."))
						.filter(f -> f.getName().toLowerCase(Locale.ROOT).contains(key))
						.filter(f -> !ext || matches(r, f)).forEach(found::add);
			}
		}
		found.sort(order(r));
		String datas = found.stream().skip(Math.max(0, r.getInt("start", 0))).limit(r.getInt("limit", Integer.MAX_VALUE))
				.map(f -> item(r.get("qsirch").equals("1") ? f.getAbsolutePath().substring(nas.settings.root.getAbsolutePath().length())
						: nas.searchName(r.user, f), f, false)).collect(Collectors.joining(","));
		send(r, "{\"status\":1,\"total\":" + found.size() + ",\"datas\":[" + datas + "]}");
	}

	private boolean matches(NasServer.Req r, File f) {
		String e = ext(f);
		boolean kind;
		switch (r.get("searchType")) {
			case "1": kind = Arrays.asList(r.get("extensionName").toLowerCase(Locale.ROOT).replace(".", "").split("[,; ]+")).contains(e); break;
			case "2": kind = DOCUMENT.contains(e); break;
			case "3": kind = f.isFile() && !DOCUMENT.contains(e) && !MUSIC.contains(e) && !PHOTO.contains(e) && !VIDEO.contains(e); break;
			case "4": kind = MUSIC.contains(e); break;
			case "5": kind = PHOTO.contains(e); break;
			case "6": kind = VIDEO.contains(e); break;
			default: kind = true;
		}
		long limit = r.get("fileSize").isEmpty() ? 0 : Long.parseLong(r.get("fileSize"));
		boolean sizeOk = r.get("fileSizeType").equals("2") ? f.length() > limit : !r.get("fileSizeType").equals("3") || f.length() < limit;
		boolean ownerOk = true;
		if (r.get("ownerType").equals("2")) {
			try {
				ownerOk = Files.getOwner(f.toPath()).getName().equals(r.get("owner"));
			} catch (IOException ex) {
				ownerOk = false;
			}
		}
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date(f.lastModified()));
		boolean dateOk;
		switch (r.get("dateType")) {
			case "1": dateOk = day.equals(r.get("date")); break;
			case "2": dateOk = day.compareTo(r.get("date")) < 0; break;
			case "3": dateOk = day.compareTo(r.get("date")) > 0; break;
			case "4": dateOk = day.compareTo(r.get("date")) >= 0 && day.compareTo(r.get("date2")) <= 0; break;
			default: dateOk = true;
		}
		return kind && sizeOk && ownerOk && dateOk;
	}

	private void createdir(NasServer.Req r) throws IOException {
		File parent = nas.resolve(r.user, r.get("dest_path"));
		File dir = parent == null ? null : new File(parent, r.get("dest_folder"));
		int status;
		if (dir == null || !parent.isDirectory()) {
			status = 5;
		} else if (dir.exists()) {
			status = 33;
		} else {
			status = dir.mkdir() ? 1 : 4;
		}
		send(r, "{\"status\":" + status + "}");
	}

	private void rename(NasServer.Req r) throws IOException {
		File from = nas.resolve(r.user, r.get("path") + "/" + r.get("source_name"));
		File to = nas.resolve(r.user, r.get("path") + "/" + r.get("dest_name"));
		int status;
		if (from == null || to == null || !from.exists()) {
			status = 5;
		} else if (to.exists()) {
			status = 2;
		} else {
			status = from.renameTo(to) ? 1 : 4;
		}
		send(r, "{\"status\":" + status + "}");
	}

	static boolean deleteTree(File f) {
		File[] in = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
		for (File c : in == null ? new File[0] : in) {
			deleteTree(c);
		}
		return f.delete();
	}

	/** Done at once: the app does not poll a delete. */
	private void delete(NasServer.Req r) throws IOException {
		Job job = newJob();
		for (String name : r.all("file_name")) {
			File f = nas.resolve(r.user, r.get("path") + "/" + name);
			job.filename = name;
			if (f == null || !f.exists() || !deleteTree(f)) {
				job.status = 4;
			}
		}
		job.done = true;
		send(r, "{\"status\":" + job.status + ",\"pid\":" + job.pid + "}");
	}

	private Job newJob() {
		Job j = new Job(nextPid.incrementAndGet());
		jobMap.put(j.pid, j);
		return j;
	}

	/** copy and move: mode 0 overwrites, 1 skips what already stands at the destination. */
	private void copyOrMove(NasServer.Req r, boolean move) throws IOException {
		File destDir = nas.resolve(r.user, r.get("dest_path"));
		List<File> sources = new ArrayList<>();
		for (String name : r.all("source_file")) {
			File f = nas.resolve(r.user, r.get("source_path") + "/" + name);
			if (f == null || !f.exists()) {
				send(r, "{\"status\":5}");
				return;
			}
			sources.add(f);
		}
		if (destDir == null || !destDir.isDirectory()) {
			send(r, "{\"status\":5}");
			return;
		}
		boolean skip = r.get("mode").equals("1");
		Job job = newJob();
		job.total = sources.stream().mapToLong(FileApi::size).sum();
		jobs.submit(() -> {
			try {
				for (File src : sources) {
					if (job.cancelled) {
						break;
					}
					File dst = new File(destDir, src.getName());
					job.filename = src.getName();
					if (move && !dst.exists() && src.renameTo(dst)) {
						job.doneBytes += size(dst);
						continue;
					}
					copyTree(src, dst, skip, job);
					if (move && !job.cancelled) {
						deleteTree(src);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				job.status = 4;
			}
			job.done = true;
		});
		send(r, "{\"status\":1,\"pid\":" + job.pid + "}");
	}

	private void copyTree(File src, File dst, boolean skip, Job job) throws IOException {
		if (job.cancelled) {
			return;
		}
		job.filename = src.getName();
		if (src.isDirectory()) {
			if (dst.getAbsolutePath().startsWith(src.getAbsolutePath() + "/")) {
				throw new IOException("cannot copy a folder into itself");
			}
			dst.mkdirs();
			for (File c : sorted(src.listFiles())) {
				copyTree(c, new File(dst, c.getName()), skip, job);
			}
		} else if (!(skip && dst.exists())) {
			try (InputStream in = Files.newInputStream(src.toPath()); OutputStream out = Files.newOutputStream(dst.toPath())) {
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0 && !job.cancelled; ) {
					out.write(buf, 0, n);
					job.doneBytes += n;
				}
			}
			dst.setLastModified(src.lastModified());
		} else {
			job.doneBytes += src.length();
		}
	}

	/** Runs 7z as the job's process; status 1 when it succeeds, else failStatus. */
	private void run7z(Job job, File dir, List<String> cmd, int failStatus) {
		jobs.submit(() -> {
			try {
				ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
						.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
				job.process = pb.start();
				job.process.getInputStream().transferTo(OutputStream.nullOutputStream());
				if (job.process.waitFor() != 0) {
					job.status = failStatus;
				}
			} catch (Exception e) {
				e.printStackTrace();
				job.status = 4;
			}
			job.done = true;
		});
	}

	/** level fast/normal/large; mode 1 add and replace, 2 add and update newer, 3 update existing only, 4 sync. */
	private void compress(NasServer.Req r) throws IOException {
		File dir = nas.resolve(r.user, r.get("path"));
		String type = r.get("type").equals("7z") ? "7z" : "zip";
		if (dir == null || !dir.isDirectory()) {
			send(r, "{\"status\":5}");
			return;
		}
		String[] update = {"-up1q1r2x2y2z2w2", "-up1q1r2x1y2z1w2", "-up1q1r0x1y2z1w2", "-up0q0r2x2y2z2w2"};
		int mode = Math.min(4, Math.max(1, r.getInt("mode", 1)));
		String level = r.get("level").equals("fast") ? "1" : r.get("level").equals("large") ? "9" : "5";
		List<String> cmd = new ArrayList<>(Arrays.asList("7z", "u", "-t" + type, "-mx=" + level, update[mode - 1], "-bd", "-y"));
		if (!r.get("pwd").isEmpty()) {
			cmd.add("-p" + r.get("pwd"));
		}
		cmd.add("--");
		cmd.add(r.get("compress_name") + "." + type);
		cmd.addAll(r.all("compress_file"));
		Job job = newJob();
		job.filename = r.get("compress_name") + "." + type;
		run7z(job, dir, cmd, 4);
		send(r, "{\"status\":1,\"pid\":" + job.pid + "}");
	}

	/** overwrite 1 replaces, 0 skips; extract_part takes part_file; path_mode none drops the folders. Status 17 = password needed. */
	private void extract(NasServer.Req r) throws Exception {
		File archive = nas.resolve(r.user, r.get("extract_file"));
		File dest = nas.resolve(r.user, r.get("dest_path"));
		if (archive == null || !archive.isFile() || dest == null || !dest.isDirectory()) {
			send(r, "{\"status\":5}");
			return;
		}
		Job job = newJob();
		job.filename = archive.getName();
		Process list = new ProcessBuilder("7z", "l", "-slt", "-p", "--", archive.getAbsolutePath()).redirectErrorStream(true)
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		boolean encrypted = new String(list.getInputStream().readAllBytes()).contains("Encrypted = +");
		list.waitFor();
		if (encrypted && r.get("pwd").isEmpty()) {
			job.status = 17;
			job.done = true;
		} else {
			List<String> cmd = new ArrayList<>(Arrays.asList("7z", r.get("path_mode").equals("none") ? "e" : "x", "-bd", "-y",
					r.get("overwrite").equals("1") ? "-aoa" : "-aos", "-p" + r.get("pwd"), "-o" + dest.getAbsolutePath(), "--",
					archive.getAbsolutePath()));
			if (r.get("mode").equals("extract_part")) {
				cmd.addAll(r.all("part_file"));
			}
			run7z(job, dest, cmd, encrypted ? 17 : 4);
		}
		send(r, "{\"status\":1,\"pid\":" + job.pid + "}");
	}

	private static void send(NasServer.Req r, String json) throws IOException {
		NasServer.json(r, json);
	}

	/** Moves a finished upload into place; false when it exists and must be kept. */
	static boolean place(File tmp, File dst, boolean overwrite, long mtime) throws IOException {
		if (dst.exists() && !overwrite) {
			tmp.delete();
			return false;
		}
		Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (mtime > 0) {
			dst.setLastModified(mtime * 1000);
		}
		return true;
	}
}
