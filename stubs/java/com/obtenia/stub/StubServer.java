// Stand-in for the app's web service (the real server can't be had), used by tests and the launcher.
// Serves the Config URLs under /port/ from the files in stubs/data (system property "stub.data" overrides).
package com.obtenia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {

	private static final int PAGE_SIZE = 5;
	private static final int LOVE_GRADE = 8;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public final List<String> feedbacks = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> flags = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

	private final File data;
	private final List<App> apps = new ArrayList<App>();
	private final List<String[]> banners;
	private final String[] newest;
	private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());
	private HttpServer server;
	private ExecutorService pool;

	static class App {
		String id, name, type, time, icon, desc;
		String[] images;
		long dcount, size;
		int grade;
	}

	private StubServer(File data) throws IOException {
		this.data = data;
		for (String[] c : rows("apps.tsv")) {
			App a = new App();
			a.id = c[0];
			a.name = c[1];
			a.dcount = Long.parseLong(c[2]);
			a.type = c[3];
			a.grade = Integer.parseInt(c[4]);
			a.time = c[5];
			a.icon = c[6];
			a.images = c[7].split(",");
			a.desc = c[8];
			a.size = new File(data, "files/" + a.id + ".apk").length();
			apps.add(a);
		}
		banners = rows("banners.tsv");
		newest = rows("version.txt").get(0);
	}

	public static StubServer start() throws IOException {
		StubServer s = new StubServer(new File(System.getProperty("stub.data", "stubs/data")));
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server.createContext("/port/", s);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.start();
		return s;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/port/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/port/".length());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/port/";
			String files = base + "files/";
			if (path.startsWith("files/")) {
				file(ex, path.substring("files/".length()));
			} else if (path.equals("upgrade.action")) {
				String no = param(q, "mobileUniqueNo");
				if (no.isEmpty())
					no = "M" + seq.incrementAndGet();
				StringBuilder b = new StringBuilder("{\"mobileUniqueNo\":").append(str(no));
				if (older(param(q, "version"), newest[0]))
					b.append(",\"url\":").append(str(files + newest[1]));
				send(ex, 200, "application/json; charset=utf-8", b.append('}').toString());
			} else if (path.equals("feedbackStatus.action")) {
				String fb = param(q, "feedback");
				feedbacks.add(fb);
				send(ex, 200, "text/plain; charset=utf-8", fb.isEmpty() ? "0" : "1");
			} else if (path.equals("savaFlag.action")) {
				String id = param(q, "appid");
				flags.add(param(q, "status") + "," + id);
				send(ex, 200, "text/plain; charset=utf-8", find(id) != null ? "1" : "2");
			} else if (path.equals("gotoInfo.action")) {
				String html = new String(Files.readAllBytes(new File(data, "news.html").toPath()), StandardCharsets.UTF_8);
				send(ex, 200, "text/html; charset=utf-8", html.replace("${base}", base));
			} else if (path.equals("getTop.action")) {
				List<App> top = new ArrayList<App>(apps);
				Collections.sort(top, (x, y) -> Long.compare(y.dcount, x.dcount));
				int from = (number(param(q, "pageNo")) - 1) * PAGE_SIZE;
				List<App> page = from < 0 || from >= top.size() ? new ArrayList<App>()
						: top.subList(from, Math.min(from + PAGE_SIZE, top.size()));
				send(ex, 200, "application/json; charset=utf-8", appsJson(page, files));
			} else if (path.equals("genApps.action")) {
				List<App> love = new ArrayList<App>();
				for (App a : apps)
					if (a.grade >= LOVE_GRADE)
						love.add(a);
				Collections.sort(love, (x, y) -> y.grade - x.grade);
				send(ex, 200, "application/json; charset=utf-8", appsJson(love, files));
			} else if (path.equals("genBanners.action")) {
				StringBuilder b = new StringBuilder("{\"banner\":[");
				for (int i = 0; i < banners.size(); i++)
					b.append(i > 0 ? "," : "").append("{\"url\":").append(str(base + banners.get(i)[0]))
							.append(",\"image\":").append(str(files + banners.get(i)[1])).append('}');
				send(ex, 200, "application/json; charset=utf-8", b.append("]}").toString());
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			}
		} finally {
			ex.close();
		}
	}

	private void file(HttpExchange ex, String name) throws IOException {
		File f = new File(data, "files/" + name);
		if (!f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", "not found");
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			ranges.add(range);
			Matcher m = RANGE.matcher(range.trim());
			if (m.matches()) {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					to = Math.min(Long.parseLong(m.group(2)), len - 1);
				if (from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
					send(ex, 416, "text/plain; charset=utf-8", "range not satisfiable");
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type(name));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = to - from + 1;
		ex.sendResponseHeaders(code, n > 0 ? n : -1);
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			in.seek(from);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			while (n > 0) {
				int r = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (r < 0)
					break;
				out.write(buf, 0, r);
				n -= r;
			}
		} finally {
			in.close();
		}
	}

	private String appsJson(List<App> list, String files) {
		StringBuilder b = new StringBuilder("{\"apps\":[");
		for (int i = 0; i < list.size(); i++) {
			App a = list.get(i);
			b.append(i > 0 ? "," : "").append("{\"id\":").append(str(a.id))
					.append(",\"name\":").append(str(a.name))
					.append(",\"url\":").append(str(files + a.id + ".apk"))
					.append(",\"dcount\":").append(a.dcount)
					.append(",\"desc\":").append(str(a.desc))
					.append(",\"time\":").append(str(a.time))
					.append(",\"type\":").append(str(a.type))
					.append(",\"pkg\":").append(str(a.id))
					.append(",\"icon\":").append(str(files + a.icon))
					.append(",\"image\":[");
			for (int j = 0; j < a.images.length; j++)
				b.append(j > 0 ? "," : "").append("{\"name\":").append(str(files + a.images[j])).append('}');
			b.append("],\"grade\":").append(a.grade).append(",\"size\":").append(a.size).append('}');
		}
		return b.append("]}").toString();
	}

	private App find(String id) {
		for (App a : apps)
			if (a.id.equals(id))
				return a;
		return null;
	}

	private List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t"));
		return rows;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
		ex.getResponseBody().write(bytes);
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("png"))
			return "image/png";
		if (ext.equals("jpg"))
			return "image/jpeg";
		if (ext.equals("apk"))
			return "application/vnd.android.package-archive";
		if (ext.equals("mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}

	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}

	static boolean older(String version, String newest) {
		String[] a = version.split("\\."), b = newest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String param(Map<String, String> q, String name) {
		String v = q.get(name);
		return v != null ? v : "";
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}
}
