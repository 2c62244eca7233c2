// Stand-in for the portal (wap.portal.example: login, statistics with ads, music gate, site pages) and the operator's
// WAP gateway, for local runs: `java stubs/PortalServer.java [port]` listens on 127.0.0.1 (default port 8172).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A request names its site by X-Online-Host (gateway mode) or Host (direct mode) and is answered from
 * stubs/site/HOST/PATH, except the portal's dynamic paths handled below. Data files in stubs/: users.txt (accounts,
 * guests appended), nav.txt + nav.png (carousel sections and icon sheet), start.wml (start page), ads.xml (ad reply).
 */
public class PortalServer {
	static final String PORTAL = "wap.portal.example", BASE = "http://" + PORTAL;
	static final Map<String, String> TYPES = Map.of("wml", "text/vnd.wap.wml; charset=utf-8",
			"xhtml", "application/xhtml+xml; charset=utf-8", "html", "text/html; charset=utf-8", "png", "image/png",
			"gif", "image/gif", "mp3", "audio/mpeg");
	static final SecureRandom RND = new SecureRandom();
	static Path dir;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8172;
		dir = Files.isDirectory(Path.of("stubs", "site")) ? Path.of("stubs") : Path.of(".");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 32);
		server.createContext("/", PortalServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("portal/gateway stand-in on http://127.0.0.1:" + port + "/, sites in " + dir.resolve("site"));
	}

	static void handle(HttpExchange x) {
		try {
			Headers in = x.getRequestHeaders();
			URI uri = x.getRequestURI();
			String host = in.getFirst("X-Online-Host");
			if (host == null) host = uri.getHost() != null ? uri.getHost() : in.getFirst("Host");
			host = host == null ? PORTAL : host.replaceFirst(":\\d*$", "").toLowerCase();
			if (host.equals("127.0.0.1") || host.equals("localhost")) host = PORTAL;
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
			System.out.println(x.getRequestMethod() + " " + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?"
					+ uri.getRawQuery()) + (in.containsKey("Range") ? " " + in.getFirst("Range") : "")
					+ (String.valueOf(in.getFirst("Accept-Encoding")).contains("gzip") ? " [gzip ok]" : ""));
			Map<String, String> fields = params(uri.getRawQuery());
			switch (path) {
				case "/wapng23/login.do": login(x, body); return;
				case "/wapng23/stat.do": stat(body, x); return;
				case "/wapng23/music.do": music(body, x); return;
				case "/echo":
					if (x.getRequestMethod().equals("POST")) fields.putAll(params(body));
					StringBuilder s = new StringBuilder("方法:" + x.getRequestMethod() + "<br/>");
					fields.forEach((k, v) -> s.append(esc(k)).append('=').append(esc(v)).append("<br/>"));
					wml(x, "表单结果", s.toString());
					return;
				case "/search":
					String q = fields.getOrDefault("q", fields.isEmpty() ? "" : fields.values().iterator().next());
					String e = esc(q);
					wml(x, "搜索结果", "搜索\u201c" + e + "\u201d的结果:<br/><a href=\"/news.wml\">新闻:" + e + "</a><br/>"
							+ "<a href=\"/music.wml\">音乐:" + e + "</a><br/><a href=\"/life.xhtml\">生活:" + e + "</a><br/>"
							+ "<a href=\"/search.wml\">重新搜索</a>");
					return;
				case "/cookie/set":
					String v = fields.getOrDefault("v", Long.toString(System.currentTimeMillis() % 100000));
					x.getResponseHeaders().add("Set-Cookie", "visit=" + v + "; Path=/");
					wml(x, "设置Cookie", "已设置visit=" + esc(v) + "<br/><a href=\"/cookie/show\">查看Cookie</a>");
					return;
				case "/cookie/show":
					StringBuilder c = new StringBuilder("收到的Cookie:<br/>");
					cookies(x).forEach((k, val) -> c.append(esc(k)).append('=').append(esc(val)).append("<br/>"));
					wml(x, "查看Cookie", c.toString());
					return;
				default:
			}
			if (path.startsWith("/wapng23/relay/")) { // the music gate's stream URL: /wapng23/relay/HOST/PATH
				String[] hostAndPath = path.substring(15).split("/", 2);
				host = hostAndPath[0];
				path = "/" + (hostAndPath.length > 1 ? hostAndPath[1] : "");
			}
			file(x, host, path);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				send(x, 500, "text/plain", ex.toString().getBytes(UTF_8), false);
			} catch (IOException ignored) {
			}
		}
	}

	/** A file of the host's site folder; a folder gives its index.wml. Honours Range (206) and gzips text. */
	static void file(HttpExchange x, String host, String path) throws IOException {
		Path root = dir.resolve("site").resolve(host).normalize(), f = root.resolve(path.substring(1)).normalize();
		if (Files.isDirectory(f)) f = f.resolve("index.wml");
		if (!host.matches("[\\w-]+(\\.[\\w-]+)*") || !f.startsWith(root) || !Files.isRegularFile(f)) {
			send(x, 404, "text/plain", ("no " + host + path).getBytes(UTF_8), false);
			return;
		}
		String name = f.getFileName().toString();
		String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
		byte[] d = Files.readAllBytes(f);
		String range = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", 2);
			int first = Integer.parseInt(bounds[0].trim());
			int last = bounds[1].isBlank() ? d.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), d.length - 1);
			if (first >= d.length || first > last) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + d.length);
				send(x, 416, "text/plain", new byte[0], false);
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + d.length);
			send(x, 206, type, Arrays.copyOfRange(d, first, last + 1), false);
			return;
		}
		Map<String, String> cookies = cookies(x);
		String user = host.equals(PORTAL) && name.endsWith(".wml") && !cookies.containsKey("SID")
				? account(cookies.get("ACCOUNT")) : null;
		if (user != null) { // the page comes with a control chunk that opens a session
			String sid = Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
			System.out.println("  session " + sid + " opened for " + user);
			envelope(x, new int[] {200, 301}, ("<c><k>session</k>" + session(x, sid) + "</c>").getBytes(UTF_8), d);
			return;
		}
		send(x, 200, type, d, type.contains("text") || type.contains("xml"));
	}

	/** Login: checks the srqh user/password and the ACCOUNT token against users.txt; an empty user becomes a new guest. */
	static synchronized void login(HttpExchange x, String req) throws IOException {
		String user = tag(req, "user"), pwd = tag(req, "pwd"), token = cookies(x).get("ACCOUNT"), error = null;
		Path usersFile = dir.resolve("users.txt");
		Map<String, String> users = new LinkedHashMap<>();
		for (String line : Files.readAllLines(usersFile, UTF_8)) {
			String[] up = line.trim().split("\\s+");
			if (up.length == 2 && !up[0].startsWith("#")) users.put(up[0], up[1]);
		}
		boolean created = false;
		System.out.println("  srqh user '" + user + "', ACCOUNT " + token);
		if (token != null && !user.isEmpty()) {
			String[] t = token.split("\\|", -1);
			if (!dec(t[0]).equals(user) || t.length < 2 || pwd.length() < 5 || !t[1].equals(pwd.substring(4)))
				error = "登录凭证与账号不符";
		}
		if (error == null && user.isEmpty()) {
			int n = users.size() + 1;
			while (users.containsKey("guest" + n)) n++;
			user = "guest" + n;
			pwd = String.format("%08d", RND.nextInt(100000000));
			Files.writeString(usersFile, user + " " + pwd + "\n", UTF_8, StandardOpenOption.APPEND);
			created = true;
		} else if (error == null && !users.containsKey(user)) {
			error = "用户" + user + "不存在";
		} else if (error == null && !users.get(user).equals(pwd)) {
			error = "密码错误";
		}
		if (error != null) {
			System.out.println("  login refused: " + error);
			envelope(x, new int[] {200}, ("<c><k>error</k><nd><type>error</type><value>" + esc(error)
					+ "</value></nd></c>").getBytes(UTF_8));
			return;
		}
		String sid = Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
		List<String> nav = new ArrayList<>();
		for (String line : Files.readAllLines(dir.resolve("nav.txt"), UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) nav.add(line.trim());
		StringBuilder c = new StringBuilder("<c><k>login</k><nd><type>user</type><id>" + esc(user) + "</id><value>"
				+ esc(pwd) + "</value><data1>2</data1></nd>" + session(x, sid) + "<nd><type>nav</type><id>"
				+ Integer.toHexString(nav.hashCode())
				+ "</id><value>0</value><nds><nums>" + nav.size() + "</nums>");
		for (int i = 0; i < nav.size(); i++) {
			String[] labelAndUrl = nav.get(i).split("\\s+", 2);
			c.append("<nd><id>").append(esc(labelAndUrl[1])).append("</id><value>").append(esc(labelAndUrl[0]))
					.append("</value><data1>").append(i).append("</data1></nd>");
		}
		c.append("</nds></nd></c>");
		String start = Files.readString(dir.resolve("start.wml"), UTF_8).replace("{user}", esc(user))
				.replace("{note}", created ? "<br/>已为您开通账号" + esc(user) + ",密码" + pwd + "。" : "");
		System.out.println("  login ok: " + user + (created ? " (new guest)" : "") + ", session " + sid);
		envelope(x, new int[] {200, 301, 401}, c.toString().getBytes(UTF_8), start.getBytes(UTF_8),
				Files.readAllBytes(dir.resolve("nav.png")));
	}

	/** The session and help nodes of a control reply; the SID cookie marks the session as open. */
	static String session(HttpExchange x, String sid) {
		x.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
		return "<nd><type>session</type><id>" + sid + "</id><value>" + BASE + "/wapng23/stat.do</value><data1>" + BASE
				+ "/wapng23/music.do</data1></nd><nd><type>help</type><id>" + BASE + "/help/keys.wml</id><value>" + BASE
				+ "/help/about.wml</value><data1>" + BASE + "/help/online.wml</data1></nd>";
	}

	/** The account an ACCOUNT token stands for (user|password tail|...) when users.txt agrees, else null. */
	static String account(String token) throws IOException {
		String[] t = token == null ? new String[0] : token.split("\\|", -1);
		if (t.length < 2) return null;
		for (String line : Files.readAllLines(dir.resolve("users.txt"), UTF_8)) {
			String[] up = line.trim().split("\\s+");
			if (up.length == 2 && up[0].equals(dec(t[0])) && up[1].length() > 4 && up[1].substring(4).equals(t[1]))
				return up[0];
		}
		return null;
	}

	/** Statistics POST: logs the entries and answers with the ads of ads.xml, filled from the request. */
	static void stat(String req, HttpExchange x) throws IOException {
		Matcher m = Pattern.compile("<data1>(.*?)</data1><data2>(.*?)</data2>").matcher(req);
		String last = "无";
		int n = 0;
		System.out.println("  statistics from " + dec(tag(req, "id")) + " (session " + tag(req, "sid") + "):");
		for (; m.find(); n++) {
			last = dec(unesc(m.group(1)));
			System.out.println("    " + last + " " + m.group(2) + " ms ago");
		}
		String ads = Files.readString(dir.resolve("ads.xml"), UTF_8).replaceAll(">\\s+<", "><").trim()
				.replace("{user}", esc(tag(req, "user"))).replace("{count}", "" + n).replace("{last}", esc(last));
		envelope(x, new int[] {200}, ("<c><k>adver</k>" + ads + "</c>").getBytes(UTF_8));
	}

	/** Music gate: the posted song URL comes back as a stream URL relayed through this server. */
	static void music(String req, HttpExchange x) throws IOException {
		String url = dec(tag(req, "value"));
		Matcher m = Pattern.compile("http://([^/:]+)(?::\\d+)?(/.*)?").matcher(url);
		String stream = m.matches() ? BASE + "/wapng23/relay/" + m.group(1) + (m.group(2) == null ? "/" : m.group(2)) : url;
		System.out.println("  music gate: " + url + " -> " + stream);
		envelope(x, new int[] {201}, ("<c><k>music</k><nd><type>musicurl</type><id>" + esc(stream)
				+ "</id></nd></c>").getBytes(UTF_8));
	}

	/** "datou", u8 N, N x {int kind, string name, int start, int end}, then the N bodies; kind%100==0 is gzipped. */
	static void envelope(HttpExchange x, int[] kinds, byte[]... bodies) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("datou".getBytes(UTF_8));
		o.write(kinds.length);
		int offset = 0;
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] % 100 == 0) bodies[i] = gzip(bodies[i]);
			String name = "part" + i;
			writeInt(o, kinds[i]);
			writeInt(o, name.length());
			for (char ch : name.toCharArray()) {
				o.write(ch & 0xff);
				o.write(ch >> 8);
			}
			writeInt(o, offset);
			writeInt(o, offset += bodies[i].length);
		}
		for (byte[] b : bodies) o.write(b);
		send(x, 200, "application/octet-stream", o.toByteArray(), false);
	}

	static void writeInt(ByteArrayOutputStream o, int v) {
		for (int s = 0; s < 32; s += 8) o.write(v >> s & 0xff);
	}

	static void wml(HttpExchange x, String title, String content) throws IOException {
		send(x, 200, TYPES.get("wml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml><card id=\"r\" title=\"" + title
				+ "\"><p>" + content + "<br/><a href=\"/index.wml\">首页</a></p></card></wml>").getBytes(UTF_8), true);
	}

	static void send(HttpExchange x, int code, String type, byte[] data, boolean mayGzip) throws IOException {
		String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (mayGzip && accept != null && accept.contains("gzip")) {
			data = gzip(data);
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		x.getResponseBody().write(data);
		x.close();
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(o)) {
			g.write(data);
		}
		return o.toByteArray();
	}

	static Map<String, String> cookies(HttpExchange x) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String kv : h.split(";")) {
				int eq = kv.indexOf('=');
				if (eq > 0) m.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
			}
		return m;
	}

	static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) m.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
			}
		return m;
	}

	/** The text of the first <name> element, unescaped and trimmed ("" when missing). */
	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? unesc(m.group(1)).trim() : "";
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
