/*
 * Stand-in for the panel web server that the app talks to: not the real server, a small working
 * replacement with its state in memory, seeded from stubs/panel-data.txt. JDK only.
 * Run it with: java stubs/PanelServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PanelServer {

	public static class User {
		public String login, pass, nickname;
		public int rank;
		public List<String> channels;
	}

	public static class Channel {
		public String name, title, genre, listeners, next;
		public boolean server, autodj, source;
	}

	public static class Message {
		public int id;
		public String from, to, subject, date, body;
		public Set<String> recipients = new LinkedHashSet<>(), readBy = new LinkedHashSet<>(), deletedBy = new LinkedHashSet<>();
		public boolean senderDeleted;
	}

	public static class Entry {
		public int id, day;
		public String channel, start, stop, dj, show;
		public boolean autodj, perm, guest;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Channel> channels = new LinkedHashMap<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<Entry> shedule = new ArrayList<>();
	public final Map<String, String> sessions = new HashMap<>();
	public int interval;
	private int nextId;
	private final Path data;
	private final HttpServer http;

	public PanelServer(int port, Path data) throws IOException {
		this.data = data;
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Forgets every change and session, and reads the seed data again. */
	public synchronized void load() throws IOException {
		users.clear(); channels.clear(); messages.clear(); shedule.clear(); sessions.clear();
		nextId = 1;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 2) continue;
			switch (f[0]) {
			case "interval":
				interval = Integer.parseInt(f[1]);
				break;
			case "user":
				User u = new User();
				u.login = f[1]; u.pass = f[2]; u.nickname = f[3]; u.rank = Integer.parseInt(f[4]);
				u.channels = Arrays.asList(f[5].split(","));
				users.put(u.login, u);
				break;
			case "channel":
				Channel c = new Channel();
				c.name = f[1]; c.title = f[2]; c.genre = f[3]; c.listeners = f[4]; c.next = f[5];
				c.server = f[6].equals("1"); c.autodj = f[7].equals("1"); c.source = f[8].equals("1");
				channels.put(c.name, c);
				break;
			case "message":
				Message m = new Message();
				m.id = nextId++; m.from = f[1]; m.to = f[2]; m.subject = f[3]; m.date = f[4]; m.body = f[6];
				m.recipients.add(f[2]);
				if (f[5].equals("1")) m.readBy.add(f[2]);
				messages.add(m);
				break;
			case "shedule":
				Entry e = new Entry();
				e.id = nextId++; e.channel = f[1]; e.day = Integer.parseInt(f[2]); e.start = f[3]; e.stop = f[4];
				e.dj = f[5]; e.show = f[6]; e.autodj = f[7].equals("1"); e.perm = f[8].equals("1"); e.guest = f[9].equals("1");
				shedule.add(e);
				break;
			}
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String sid = null;
		for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String cookie : cookies.split(";\\s*"))
				if (cookie.startsWith("PANELSESSION=")) sid = cookie.substring(13);
		User me = sid == null || !sessions.containsKey(sid) ? null : users.get(sessions.get(sid));
		String path = ex.getRequestURI().getPath();
		Map<String, Object> reply = new LinkedHashMap<>();
		if (path.equals("/appApi/login")) {
			User u = users.get(form.get("login"));
			if (u == null || !u.pass.equals(form.get("pass"))) {
				reply.put("status", false);
				reply.put("message", "Wrong login or password");
			} else {
				reply.put("status", true);
				reply.put("isLoggedIn", me == u);
				if (me != u) {
					sid = UUID.randomUUID().toString();
					sessions.put(sid, u.login);
					ex.getResponseHeaders().add("Set-Cookie", "PANELSESSION=" + sid + "; Path=/");
				}
				reply.put("channels", u.channels);
				reply.put("nickname", u.nickname);
				reply.put("rank", u.rank);
				reply.put("schedule_interval", interval);
			}
		} else if (me == null) {
			reply.put("status", false);
			reply.put("message", "Not logged in");
		} else {
			reply.put("status", true);
			answer(me, sid, path, form, reply);
		}
		byte[] body = json(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void answer(User me, String sid, String path, Map<String, String> form, Map<String, Object> reply) {
		String[] parts = path.split("/");
		if (path.equals("/appApi/logout")) {
			sessions.remove(sid);
		} else if (path.equals("/appApi/stats")) {
			List<Object> stats = new ArrayList<>();
			for (String name : me.channels) {
				Channel c = channels.get(name);
				stats.add(map("channel_name", c.name, "server_state", "" + c.server, "dj_state", "" + c.autodj, "source_state", "" + c.source));
			}
			reply.put("stats", stats);
		} else if (path.equals("/appApi/statsDetails")) {
			Channel c = channels.get(form.get("radio_name"));
			if (c == null) fail(reply, "Unknown channel");
			else reply.putAll(map("title", c.title, "genre", c.genre, "listeners", c.listeners, "next", c.next,
					"server_state", "" + c.server, "dj_state", "" + c.autodj));
		} else if (path.startsWith("/djpanel/control/") && parts.length == 6) {
			Channel c = channels.get(parts[5]);
			if (me.rank != 1 || c == null || !me.channels.contains(c.name)) fail(reply, "Not allowed");
			else if (parts[3].equals("start") || parts[3].equals("stop")) {
				c.server = parts[3].equals("start");
				reply.put("message", "Server of " + c.name + (c.server ? " started" : " stopped"));
			} else if (parts[3].equals("autodj")) {
				c.autodj = !c.autodj;
				reply.put("message", "AutoDJ of " + c.name + (c.autodj ? " started" : " stopped"));
			} else fail(reply, "Unknown action: " + parts[3]);
		} else if (path.equals("/appApi/messages/p/inbox") || path.equals("/appApi/messages/p/outbox")) {
			boolean inbox = path.endsWith("inbox");
			List<Object> list = new ArrayList<>();
			for (Message m : messages) {
				if (inbox ? m.recipients.contains(me.nickname) && !m.deletedBy.contains(me.nickname) : m.from.equals(me.nickname) && !m.senderDeleted)
					list.add(map("id", "" + m.id, "from", inbox ? m.from : m.to, "subject", m.subject,
							"is_read", !inbox || m.readBy.contains(me.nickname) ? "1" : "0", "date", m.date));
			}
			reply.put("messages", list);
		} else if (path.equals("/appApi/messages/p/view")) {
			Message m = message(me, form.get("id"));
			if (m == null) fail(reply, "Unknown message");
			else {
				if (m.recipients.contains(me.nickname)) m.readBy.add(me.nickname);
				reply.putAll(map("id", "" + m.id, "from", m.from.equals(me.nickname) ? m.to : m.from, "date", m.date,
						"subject", m.subject, "message_body", m.body));
			}
		} else if (path.equals("/appApi/messages/p/delete")) {
			int deleted = 0;
			for (String id : form.keySet()) {
				Message m = message(me, id);
				if (m == null) continue;
				if (m.from.equals(me.nickname)) m.senderDeleted = true;
				if (m.recipients.contains(me.nickname)) m.deletedBy.add(me.nickname);
				deleted++;
			}
			reply.put("message", deleted + " message(s) deleted");
		} else if (path.equals("/appApi/messages/p/post")) {
			Message m = new Message();
			m.id = nextId++; m.from = me.nickname; m.to = form.getOrDefault("to", ""); m.subject = form.getOrDefault("subject", "");
			m.body = form.getOrDefault("message", ""); m.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			for (User u : users.values()) {
				boolean shares = false;
				for (String ch : u.channels) shares |= me.channels.contains(ch);
				if (u.nickname.equals(m.to) || (u != me && (m.to.equals("ALL") || (m.to.equals("CHANNEL") && shares))))
					m.recipients.add(u.nickname);
			}
			if (m.recipients.isEmpty()) fail(reply, "Unknown recipient");
			else {
				messages.add(m);
				reply.put("message", "Message sent");
			}
		} else if (path.equals("/appApi/getUsers")) {
			List<Object> list = new ArrayList<>();
			for (User u : users.values()) list.add(map("username", u.nickname));
			reply.put("users", list);
		} else if (path.equals("/appApi/shedule/d/list")) {
			String channel = form.getOrDefault("channel", me.channels.get(0));
			List<Entry> day = new ArrayList<>();
			for (Entry e : shedule)
				if (e.channel.equals(channel) && ("" + e.day).equals(form.get("daynr"))) day.add(e);
			day.sort((a, b) -> a.start.compareTo(b.start));
			List<Object> list = new ArrayList<>();
			for (Entry e : day)
				list.add(map("id", "" + e.id, "start_h", e.start.substring(0, 2), "start_m", e.start.substring(3),
						"stop_h", e.stop.substring(0, 2), "stop_m", e.stop.substring(3), "djname", e.dj, "show_name", e.show,
						"gst", e.autodj ? "1" : "0", "perm", e.perm ? "1" : "0", "guest", e.guest ? "1" : "0"));
			reply.put("shedule", list);
		} else if (path.equals("/appApi/shedule/d/modify")) {
			Entry e = form.containsKey("id") ? entry(form.get("id")) : new Entry();
			String start = form.getOrDefault("start", ""), stop = form.getOrDefault("stop", "");
			if (e == null) fail(reply, "Unknown entry");
			else if (!start.matches("\\d\\d:\\d\\d") || !stop.matches("\\d\\d:\\d\\d") || stop.compareTo(start) <= 0)
				fail(reply, "The stop time must be after the start time");
			else {
				String gst = form.getOrDefault("gst", ""), user = form.getOrDefault("user", "");
				e.start = start; e.stop = stop; e.day = Integer.parseInt(form.get("daynr")) - 1;
				String channel = form.getOrDefault("channel", me.channels.get(0));
				e.channel = e.id != 0 && channel.isEmpty() ? e.channel : channel; e.show = form.getOrDefault("name", "");
				e.guest = !gst.isEmpty(); e.dj = e.guest ? gst : user.isEmpty() ? me.nickname : user;
				e.perm = "1".equals(form.get("perm")); e.autodj = "1".equals(form.get("cyclic"));
				if (e.id == 0) {
					e.id = nextId++;
					shedule.add(e);
				}
				reply.put("message", "Schedule saved");
			}
		} else if (path.equals("/appApi/shedule/d/delete")) {
			Entry e = entry(form.get("id"));
			if (e == null) fail(reply, "Unknown entry");
			else {
				shedule.remove(e);
				reply.put("message", "Schedule entry deleted");
			}
		} else fail(reply, "Unknown path " + path);
	}

	private Message message(User me, String id) {
		for (Message m : messages)
			if (("" + m.id).equals(id) && ((m.from.equals(me.nickname) && !m.senderDeleted)
					|| (m.recipients.contains(me.nickname) && !m.deletedBy.contains(me.nickname)))) return m;
		return null;
	}

	private Entry entry(String id) {
		for (Entry e : shedule)
			if (("" + e.id).equals(id)) return e;
		return null;
	}

	private static void fail(Map<String, Object> reply, String message) {
		reply.put("status", false);
		reply.put("message", message);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder s = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				s.append(s.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return s.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder s = new StringBuilder("[");
			for (Object v : (List<?>) o) s.append(s.length() > 1 ? "," : "").append(json(v));
			return s.append(']').toString();
		}
		if (o instanceof String) {
			StringBuilder s = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray())
				s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
			return s.append('"').toString();
		}
		return String.valueOf(o);
	}

	public static void main(String[] args) throws IOException {
		PanelServer server = new PanelServer(Integer.parseInt(args[0]), Paths.get("stubs/panel-data.txt"));
		System.out.println("Panel stand-in listening at " + server.url());
	}
}
