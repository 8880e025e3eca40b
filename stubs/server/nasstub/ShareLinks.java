/*
 * Stands in for the NAS (a network storage server) that the app logs in to: its share links (get_share_link,
 * update_share_link, share_file, get_share_list, delete_share) and /share.cgi, which serves the shared file to
 * whoever opens the link, checking its expiry and access code.
 */
package nasstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

class ShareLinks {

	/** One shared file; the files shared together have one ssid. */
	static class Link {
		String ssid;
		int fid;
		String creator;
		File file;
		String linkName = "";
		long expire;
		String accessCode = "";
		String host;
		boolean ssl;
	}

	private final NasServer nas;
	private final List<Link> links = new CopyOnWriteArrayList<>();

	ShareLinks(NasServer nas) {
		this.nas = nas;
	}

	String url(Link l) {
		return (l.ssl ? "https" : "http") + "://" + l.host + ":" + (l.ssl ? nas.settings.sslPort : nas.settings.port) + "/share.cgi?ssid=" + l.ssid + "&fid=" + l.fid;
	}

	boolean handle(String func, NasServer.Req r) throws Exception {
		switch (func) {
			case "get_share_link": create(r); break;
			case "update_share_link":
				for (Link l : links) {
					if (l.ssid.equals(r.get("ssids"))) {
						apply(l, r);
					}
				}
				NasServer.json(r, "{\"status\":1}");
				break;
			case "share_file":
				for (String u : r.all("link_url")) {
					Link l = find(u);
					if (l != null) {
						apply(l, r);
					}
				}
				NasServer.json(r, "{\"status\":1}");
				break;
			case "get_share_list": list(r); break;
			case "delete_share": {
				Link l = find(r.get("download_link"));
				NasServer.json(r, "{\"status\":" + (l != null && links.remove(l) ? 1 : 5) + "}");
				break;
			}
			default:
				return false;
		}
		return true;
	}

	private Link find(String url) {
		Matcher m = Pattern.compile("ssid=([a-z0-9]+)(?:&fid=(\\d+))?").matcher(url);
		if (!m.find()) {
			return null;
		}
		for (Link l : links) {
			if (l.ssid.equals(m.group(1)) && (m.group(2) == null || l.fid == Integer.parseInt(m.group(2)))) {
				return l;
			}
		}
		return null;
	}

	/** valid_duration period_of_time (day, hour), specific_time (datetime) or forever; access code; host; ssl. */
	private void apply(Link l, NasServer.Req r) throws ParseException {
		switch (r.get("valid_duration")) {
			case "period_of_time":
				l.expire = System.currentTimeMillis() / 1000 + r.getInt("day", 0) * 86400L + r.getInt("hour", 0) * 3600L;
				break;
			case "specific_time":
				l.expire = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(r.get("datetime")).getTime() / 1000;
				break;
			case "forever":
				l.expire = 0;
				break;
			default:
				if (!r.get("expire_time").isEmpty()) {
					l.expire = Long.parseLong(r.get("expire_time"));
				}
		}
		if (r.params.containsKey("access_enabled")) {
			l.accessCode = r.get("access_enabled").equals("true") ? r.get("access_code") : "";
		}
		if (!r.get("hostname").isEmpty()) {
			l.host = r.get("hostname");
		}
		if (r.params.containsKey("ssl")) {
			l.ssl = r.get("ssl").equals("true");
		}
		if (r.params.containsKey("link_name")) {
			l.linkName = r.get("link_name");
		}
	}

	private void create(NasServer.Req r) throws Exception {
		String ssid = nas.newSid();
		StringBuilder b = new StringBuilder();
		long expire = 0;
		int fid = 0;
		for (String name : r.all("file_name")) {
			File f = nas.resolve(r.user, r.get("path") + "/" + name);
			if (f == null || !f.exists()) {
				NasServer.json(r, "{\"status\":5}");
				return;
			}
			Link l = new Link();
			l.ssid = ssid;
			l.fid = fid++;
			l.creator = r.user;
			l.file = f;
			l.host = nas.settings.host;
			l.linkName = f.getName();
			apply(l, r);
			expire = l.expire;
			links.add(l);
			b.append(b.length() > 0 ? "," : "").append("{\"filename\":").append(NasServer.q(name)).append(",\"link_url\":")
					.append(NasServer.q(url(l))).append('}');
		}
		NasServer.json(r, "{\"status\":1,\"ssid\":\"" + ssid + "\",\"link_name\":" + NasServer.q(r.all("file_name").isEmpty() ? ""
				: r.all("file_name").get(0)) + ",\"expire_time\":\"" + expire + "\",\"links\":[" + b + "]}");
	}

	private void list(NasServer.Req r) throws IOException {
		Comparator<Link> order = Comparator.comparing(l -> l.file.getName(), String.CASE_INSENSITIVE_ORDER);
		List<Link> mine = links.stream().filter(l -> nas.isAdmin(r.user) || l.creator.equals(r.user))
				.sorted(r.get("dir").equalsIgnoreCase("DESC") ? order.reversed() : order).collect(Collectors.toList());
		String datas = mine.stream().skip(Math.max(0, r.getInt("start", 0))).limit(r.getInt("limit", Integer.MAX_VALUE))
				.map(l -> "{\"filename\":" + NasServer.q(l.file.getName()) + ",\"filesize\":" + FileApi.size(l.file) + ",\"isfolder\":"
						+ (l.file.isDirectory() ? 1 : 0) + ",\"download_link\":" + NasServer.q(url(l)) + ",\"expire_time\":" + l.expire
						+ ",\"access_code\":" + NasServer.q(l.accessCode) + ",\"creator\":" + NasServer.q(l.creator) + ",\"ssid\":\""
						+ l.ssid + "\",\"link_name\":" + NasServer.q(l.linkName) + "}")
				.collect(Collectors.joining(","));
		NasServer.json(r, "{\"status\":1,\"total\":" + mine.size() + ",\"datas\":[" + datas + "]}");
	}

	/** /share.cgi?ssid=&fid=[&access_code=]: the shared file (a folder as a zip), or a page listing the ssid's files. */
	void serve(NasServer.Req r) throws IOException {
		List<Link> group = new ArrayList<>();
		for (Link l : links) {
			if (l.ssid.equals(r.get("ssid")) && (r.get("fid").isEmpty() || String.valueOf(l.fid).equals(r.get("fid")))) {
				group.add(l);
			}
		}
		long now = System.currentTimeMillis() / 1000;
		if (group.isEmpty() || group.get(0).expire != 0 && group.get(0).expire < now) {
			page(r, 404, "This link does not exist or has expired.");
		} else if (!group.get(0).accessCode.isEmpty() && !group.get(0).accessCode.equals(r.get("access_code"))) {
			page(r, 403, "<form method=\"get\"><input type=\"hidden\" name=\"ssid\" value=\"" + r.get("ssid") + "\">"
					+ (r.get("fid").isEmpty() ? "" : "<input type=\"hidden\" name=\"fid\" value=\"" + r.get("fid") + "\">")
					+ "Access code: <input name=\"access_code\"><input type=\"submit\"></form>");
		} else if (group.size() > 1) {
			StringBuilder b = new StringBuilder();
			for (Link l : group) {
				b.append("<a href=\"/share.cgi?ssid=").append(l.ssid).append("&amp;fid=").append(l.fid).append("&amp;access_code=")
						.append(l.accessCode).append("\">").append(NasServer.xmlText(l.file.getName())).append("</a><br>");
			}
			page(r, 200, b.toString());
		} else if (group.get(0).file.isDirectory()) {
			r.ex.getResponseHeaders().set("Content-Type", "application/zip");
			r.ex.sendResponseHeaders(200, 0);
			try (ZipOutputStream zip = new ZipOutputStream(r.ex.getResponseBody())) {
				Transfers.zipTree(zip, group.get(0).file, group.get(0).file.getName());
			}
		} else if (group.get(0).file.isFile()) {
			Transfers.sendFile(r, group.get(0).file, 0, () -> false);
		} else {
			page(r, 404, "The shared file is gone.");
		}
	}

	private static void page(NasServer.Req r, int code, String body) throws IOException {
		NasServer.send(r.ex, code, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
