/*
 * Stand-in for the mapnet tracker server that GPSXS logs in to and reports to, which cannot be
 * had here. It speaks the protocol of LocationUploader over HTTP on the loopback address:
 *   java tracker.TrackerServer --port 8787 --version 1.2 [--reports FILE] user:password ...
 * t-version.php answers the version given; s-getkey.php hands out a fresh temp key;
 * s-login.php accepts the lowercase hex MD5 of password + temp key and gives a session key;
 * p-new-loc.php takes a report for a live session key and prints user, lat, lon and time;
 * s-logout.php ends the session. Logins, reports and logouts are also appended to FILE when given.
 */
package tracker;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TrackerServer {

	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, String> tempKeys = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private String version = "1.2";
	private String reportFile;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		TrackerServer tracker = new TrackerServer();
		int port = 8787;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--version")) {
				tracker.version = args[++i];
			} else if (args[i].equals("--reports")) {
				tracker.reportFile = args[++i];
			} else {
				int colon = args[i].indexOf(':');
				tracker.accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
			}
		}
		tracker.start(port);
		System.out.println("tracker listening on http://127.0.0.1:" + tracker.server.getAddress().getPort() + "/srv/");
	}

	void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/srv/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String reply;
		synchronized (this) {
			reply = answer(page, query);
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String page, Map<String, String> query) throws IOException {
		if (page.equals("t-version.php")) {
			return "drariviaGPSXS_J2ME {version=\"" + version + "\"}";
		}
		if (page.equals("s-getkey.php")) {
			String user = query.get("loginname");
			if (!accounts.containsKey(user)) {
				return "result=\"ERROR\" message=\"unknown user\"";
			}
			String tempKey = new BigInteger(64, random).toString(16);
			tempKeys.put(user, tempKey);
			return "result=\"OK\" tempkey=\"" + tempKey + "\"";
		}
		if (page.equals("s-login.php")) {
			String user = query.get("loginname");
			String tempKey = tempKeys.remove(user);
			if (tempKey == null || !md5Hex(accounts.get(user) + tempKey).equals(query.get("password"))) {
				report("login refused: " + user);
				return "result=\"ERROR\" loginresult=\"FAILED\"";
			}
			String sessionKey = new BigInteger(128, random).toString(16);
			sessions.put(sessionKey, user);
			report("login: " + user);
			return "result=\"OK\" loginresult=\"OK\" key=\"" + sessionKey + "\"";
		}
		if (page.equals("p-new-loc.php")) {
			String user = sessions.get(query.get("key"));
			if (user == null) {
				return "result=\"ERROR\" message=\"not logged in\"";
			}
			report("report: user=" + user + " lat=" + query.get("lat") + " lon=" + query.get("lon")
					+ " time=" + query.get("time"));
			return "result=\"OK\"";
		}
		if (page.equals("s-logout.php")) {
			String user = sessions.remove(query.get("key"));
			report("logout: " + user);
			return "result=\"OK\"";
		}
		return "result=\"ERROR\" message=\"unknown page\"";
	}

	private void report(String line) throws IOException {
		System.out.println(line);
		if (reportFile != null) {
			try (Writer out = new FileWriter(reportFile, true)) {
				out.write(line + "\n");
			}
		}
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static String md5Hex(String text) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
