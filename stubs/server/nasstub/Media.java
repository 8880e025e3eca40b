/*
 * Stands in for the NAS (a network storage server) that the app logs in to: its media server requests.
 * The transcode calls (hwts, video_ml_queue, delete_transcode, est_transcode, kill_transcode) keep a real
 * queue and the list of real-time streams while the files are served as they are; a real-time stream runs
 * as a transcoder making the video at playback speed does, and est_transcode reports "resources full" once
 * the NAS runs as many as it can at once; qdmc (DLNA) and
 * /airplay/ drive one plain stand-in renderer each, which keeps the playlist and play state it is sent.
 */
package nasstub;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Media {

	/** A stand-in renderer: its playlist, the current item and whether it plays. */
	public static class Renderer {
		public final String id;
		public final String name;
		public final List<Map<String, String>> items = new ArrayList<>();
		public volatile String state = "STOPPED";
		public volatile int current = -1;
		volatile String md5 = "";
		volatile long startedAt;

		Renderer(String id, String name) {
			this.id = id;
			this.name = name;
		}

		synchronized void play(int index) {
			current = index;
			state = "PLAYING";
			startedAt = System.currentTimeMillis();
		}
	}

	/** A queued transcode or a real-time stream, as est_transcode lists it. */
	static class Task {
		int pid;
		String ip;
		String username;
		File file;
		int mask;
		String resolution;
		/** when a real-time stream has made the whole video */
		long end;
	}

	static final String[] RESOLUTIONS = {"240", "360", "720", "480", "1080"};
	/** Playback speed, at which a real-time transcode makes the video: the nominal 1 Mbit/s of the VLC stand-in's length rule. */
	static final long RTT_BYTES_PER_SECOND = 125000;

	public final Renderer dlna;
	public final Renderer airplay;
	private final NasServer nas;
	private final Map<Integer, Task> queue = new ConcurrentHashMap<>();
	private final Map<Integer, Task> streams = new ConcurrentHashMap<>();
	private final AtomicInteger nextPid = new AtomicInteger(5000);

	Media(NasServer nas) {
		this.nas = nas;
		String mac = nas.settings.mac.replace(":", "").toLowerCase();
		dlna = new Renderer("uuid:renderer-" + mac, nas.settings.name + " media renderer");
		airplay = new Renderer("airplay-" + mac, nas.settings.name + " AirPlay renderer");
	}

	/** mp4_<res> "1" for each resolution queued for this file (served as the original). */
	Map<String, String> flags(File f) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Task t : queue.values()) {
			if (t.file.equals(f)) {
				for (int i = 0; i < RESOLUTIONS.length; i++) {
					if ((t.mask & (1 << i)) != 0) {
						m.put("mp4_" + RESOLUTIONS[i], "1");
					}
				}
			}
		}
		return m;
	}

	int startOnTheFly(NasServer.Req r, File f) {
		Task t = task(r, f);
		t.resolution = r.get("s");
		t.end = System.currentTimeMillis() + f.length() * 1000 / RTT_BYTES_PER_SECOND;
		streams.put(t.pid, t);
		return t.pid;
	}

	/** A real-time stream runs until it has made the whole video or kill_transcode ends it, though its client left before. */
	boolean isRunning(int pid) {
		Task t = streams.get(pid);
		return t != null && t.end > System.currentTimeMillis();
	}

	private Task task(NasServer.Req r, File f) {
		Task t = new Task();
		t.pid = nextPid.incrementAndGet();
		t.ip = r.ex.getRemoteAddress().getAddress().getHostAddress();
		t.username = r.user;
		t.file = f;
		return t;
	}

	boolean handle(String func, NasServer.Req r) throws Exception {
		switch (func) {
			case "hwts":
				// the transcode service and codecs are there
				NasServer.json(r, "{\"status\":1,\"medialibHWTS\":" + (nas.settings.hwts ? 1 : 0) + ",\"QTranscode\":1,\"mmCodex\":1}");
				break;
			case "video_ml_queue":
			case "delete_transcode": {
				int status = 1;
				List<String> names = func.equals("delete_transcode") ? r.all("file_name") : r.all("filename");
				for (String name : names) {
					File f = nas.resolve(r.user, r.get("path") + "/" + name);
					if (f == null || !f.isFile()) {
						status = 5;
						continue;
					}
					queue.values().removeIf(t -> t.file.equals(f));
					if (func.equals("video_ml_queue") && r.get("op").equals("3")) {
						Task t = task(r, f);
						t.mask = r.getInt("mask", 31);
						StringBuilder res = new StringBuilder();
						for (int i = 0; i < RESOLUTIONS.length; i++) {
							if ((t.mask & (1 << i)) != 0) {
								res.append(res.length() > 0 ? "," : "").append(RESOLUTIONS[i]).append('p');
							}
						}
						t.resolution = res.toString();
						queue.put(t.pid, t);
					}
				}
				NasServer.json(r, "{\"status\":" + status + "}");
				break;
			}
			case "est_transcode": {
				StringBuilder b = new StringBuilder();
				streams.values().removeIf(t -> !isRunning(t.pid));
				List<Task> all = new ArrayList<>(streams.values());
				// 2 = resources full: the NAS runs as many real-time streams as it can at once
				int est = all.size() >= nas.settings.rttMax ? 2 : 0;
				all.addAll(queue.values());
				for (Task t : all) {
					b.append(b.length() > 0 ? "," : "").append("{\"pid\":").append(t.pid).append(",\"ip\":").append(NasServer.q(t.ip))
							.append(",\"username\":").append(NasServer.q(t.username)).append(",\"tag\":").append(NasServer.q(t.file.getName()))
							.append(",\"resolution\":").append(NasServer.q(t.resolution)).append('}');
				}
				NasServer.json(r, "{\"status\":1,\"est\":" + est + ",\"datas\":[" + b + "]}");
				break;
			}
			case "kill_transcode": {
				int pid = r.getInt("pid", -1);
				boolean found = streams.remove(pid) != null | queue.remove(pid) != null;
				NasServer.json(r, "{\"status\":" + (found ? 1 : 5) + "}");
				break;
			}
			case "qdmc": qdmc(r); break;
			default:
				return false;
		}
		return true;
	}

	/** op 1 lists the renderer, 20 plays path/filename on it, 22 stops it, 24 sets its item without playing. */
	private void qdmc(NasServer.Req r) throws IOException {
		String op = r.get("op");
		if (op.equals("1")) {
			NasServer.xml(r, "<root><device><deviceId>" + dlna.id + "</deviceId><deviceName>" + NasServer.xmlText(dlna.name)
					+ "</deviceName></device></root><Status>Success</Status>");
			return;
		}
		boolean ok = r.get("uuid").equals(dlna.id);
		if (ok && (op.equals("20") || op.equals("24"))) {
			File f = nas.resolve(r.user, r.get("path") + "/" + r.get("filename"));
			ok = f != null && f.isFile();
			if (ok) {
				synchronized (dlna) {
					dlna.items.clear();
					Map<String, String> item = new LinkedHashMap<>();
					item.put("path", r.get("path"));
					item.put("name", r.get("filename"));
					dlna.items.add(item);
					dlna.current = 0;
					dlna.state = "STOPPED";
				}
				if (op.equals("20")) {
					dlna.play(0);
				}
			}
		} else if (ok && op.equals("22")) {
			dlna.state = "STOPPED";
		} else {
			ok = false;
		}
		NasServer.xml(r, "<root></root><Status>" + (ok ? "Success" : "Fail") + "</Status>");
	}

	/** /airplay/signin.php (sign_in, sign_out) and /airplay/api.php on the stand-in renderer; status 0 = ok. */
	void airplay(NasServer.Req r) throws Exception {
		String cmd = r.get("cmd");
		if (r.path.endsWith("/signin.php")) {
			if (cmd.equals("sign_in")) {
				if (nas.passwordMatches(r.get("uid"), r.get("pwd"))) {
					String sid = nas.newSid();
					nas.sessions.put(sid, r.get("uid"));
					NasServer.json(r, "{\"status\":1,\"sid\":\"" + sid + "\"}");
				} else {
					NasServer.json(r, "{\"status\":0}");
				}
			} else {
				nas.sessions.remove(r.get("sid"));
				NasServer.json(r, "{\"status\":1}");
			}
			return;
		}
		if (r.user == null) {
			NasServer.json(r, "{\"status\":3,\"message\":\"not signed in\"}");
			return;
		}
		if (cmd.equals("list")) {
			NasServer.json(r, "{\"status\":0,\"devices\":[{\"device_id\":" + NasServer.q(airplay.id) + ",\"device_name\":"
					+ NasServer.q(airplay.name) + ",\"mac\":\"" + nas.settings.mac + "\",\"protovers\":\"1.0\",\"model\":\"renderer\"}]}");
			return;
		}
		if (!r.get("d").equals(airplay.id)) {
			NasServer.json(r, "{\"status\":1,\"message\":\"no such device\"}");
			return;
		}
		Renderer a = airplay;
		synchronized (a) {
			switch (cmd) {
				case "playlist": {
					a.items.clear();
					JSONArray list = new JSONArray(new String(r.body, StandardCharsets.UTF_8));
					for (int i = 0; i < list.length(); i++) {
						JSONObject o = list.getJSONObject(i);
						JSONObject meta = o.optJSONObject("meta");
						Map<String, String> item = new LinkedHashMap<>();
						item.put("id", o.optString("id"));
						item.put("type", o.optString("type"));
						item.put("url", o.optString("url"));
						item.put("name", meta == null ? "" : meta.optString("name"));
						item.put("ext", meta == null ? "" : meta.optString("ext"));
						item.put("dur", o.optString("dur"));
						a.items.add(item);
					}
					a.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(r.body)));
					a.state = "STOPPED";
					int at = indexOf(a, r.get("play_item"));
					if (at >= 0) {
						a.play(at);
					}
					NasServer.json(r, "{\"status\":0,\"pl_md5\":\"" + a.md5 + "\"}");
					return;
				}
				case "pause":
				case "stop":
					a.state = cmd.equals("pause") ? "PAUSED" : "STOPPED";
					break;
				case "playlist_goto": {
					int at = indexOf(a, r.get("id"));
					if (at < 0 || !a.md5.equals(r.get("pl_md5"))) {
						NasServer.json(r, "{\"status\":1,\"message\":\"no such item\"}");
						return;
					}
					a.play(at);
					break;
				}
				case "playlist_status": {
					StringBuilder b = new StringBuilder();
					for (Map<String, String> item : a.items) {
						b.append(b.length() > 0 ? "," : "").append("{");
						int n = 0;
						for (Map.Entry<String, String> e : item.entrySet()) {
							b.append(n++ > 0 ? "," : "").append(NasServer.q(e.getKey())).append(':').append(NasServer.q(e.getValue()));
						}
						b.append("}");
					}
					NasServer.json(r, "{\"status\":0,\"message\":" + NasServer.q(a.state) + ",\"pl_md5\":\"" + a.md5 + "\",\"items\":[" + b
							+ "],\"current_item\":\"" + a.current + "\"}");
					return;
				}
				case "status": {
					Map<String, String> item = a.current >= 0 && a.current < a.items.size() ? a.items.get(a.current) : null;
					long position = a.state.equals("PLAYING") ? (System.currentTimeMillis() - a.startedAt) / 1000 : 0;
					NasServer.json(r, "{\"status\":0,\"message\":" + NasServer.q(a.state) + ",\"playitem_id\":" + NasServer.q(item == null ? ""
							: item.get("id")) + ",\"duration\":" + NasServer.q(item == null ? "0" : item.get("dur")) + ",\"position\":\"" + position
							+ "\",\"current_item\":\"" + a.current + "\",\"pl_md5\":\"" + a.md5 + "\"}");
					return;
				}
				default:
					NasServer.json(r, "{\"status\":1,\"message\":\"unknown command\"}");
					return;
			}
		}
		NasServer.json(r, "{\"status\":0,\"message\":" + NasServer.q(a.state) + "}");
	}

	private static int indexOf(Renderer a, String id) {
		for (int i = 0; i < a.items.size(); i++) {
			if (a.items.get(i).get("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
