// Stand-in for the results web service that Match.postCurrentMatchToAces posts a match's results to.
// Run: java stubs/ResultsService.java <port> <clubs file> <store folder>   (listens on 127.0.0.1 only)
// The clubs file holds "clubid password" lines. A post with the club's password, results that decode
// to JSON and matchdata whose match_def is the posted matchuuid's is stored in <store>/<matchuuid>/.
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ResultsService {
	public static void main(String[] args) throws Exception {
		Path clubs = Path.of(args[1]), store = Path.of(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String answer;
			try {
				answer = post(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)), clubs, store);
			} catch (Exception e) {
				answer = error(e.toString());
			}
			byte[] body = answer.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("ResultsService listening on 127.0.0.1:" + args[0]);
	}

	static String post(Map<String, String> f, Path clubsFile, Path store) throws Exception {
		if (!"postresults".equals(f.get("request")))
			return error("Unknown request");
		Map<String, String> clubs = new HashMap<>();
		for (String line : Files.readAllLines(clubsFile)) {
			String[] club = line.trim().split("\\s+", 2);
			if (!club[0].isEmpty() && !club[0].startsWith("#"))
				clubs.put(club[0], club.length > 1 ? club[1] : "");
		}
		String password = clubs.get(f.getOrDefault("clubid", ""));
		if (password == null || !password.equals(f.get("postpw")))
			return error("Wrong password entered");
		String results = inflate(f.get("results")), matchdata = inflate(f.get("matchdata"));
		if (parse(results) == null)
			return error("Error uploading scores - #101");
		Object data = parse(matchdata);
		if (!(data instanceof Map) || !(((Map) data).get("match_def") instanceof Map))
			return error("Error uploading scores - #102");
		String uuid = f.getOrDefault("matchuuid", "");
		if (uuid.isEmpty() || !uuid.equals(((Map) ((Map) data).get("match_def")).get("match_id")))
			return error("Error uploading scores - #103");
		Path dir = Files.createDirectories(store.resolve(uuid));
		Files.writeString(dir.resolve("results.json"), results);
		Files.writeString(dir.resolve("matchdata.json"), matchdata);
		StringBuilder fields = new StringBuilder();
		for (String key : new String[] {"clubid", "matchname", "matchdate", "deviceid", "apitoken", "title", "notes", "contentallresults"})
			fields.append(key).append('=').append(f.getOrDefault(key, "")).append('\n');
		Files.writeString(dir.resolve("post.txt"), fields);
		System.out.println("Stored " + f.get("matchname") + " (" + uuid + ") for club " + f.get("clubid"));
		return "{\"Success\":\"Results posted\"}";
	}

	static String error(String text) {
		return "{\"Error\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			f.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return f;
	}

	/** Base64 of a zlib stream to text, or null when it is not one. */
	static String inflate(String base64) {
		try {
			byte[] zipped = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
			return new String(new InflaterInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The JSON value of text, a Map, List, String, Double, Boolean or JSON_NULL; null when it is not JSON. */
	static Object parse(String text) {
		try {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			return j.i == text.length() ? v : null;
		} catch (Exception e) {
			return null;
		}
	}

	static final Object JSON_NULL = new Object();

	static final class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		void expect(char c) {
			if (s.charAt(i++) != c)
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				char end = c == '{' ? '}' : ']';
				i++;
				ws();
				while (s.charAt(i) != end) {
					if (c == '{') {
						String key = string();
						ws();
						expect(':');
						m.put(key, value());
					} else
						l.add(value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
						ws();
					} else if (s.charAt(i) != end)
						throw new IllegalArgumentException("expected , or " + end + " at " + i);
				}
				i++;
				return c == '{' ? m : l;
			}
			if (c == '"')
				return string();
			for (String word : new String[] {"true", "false", "null"})
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? JSON_NULL : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "-+.eE0123456789".indexOf(s.charAt(i)) >= 0)
				i++;
			return Double.parseDouble(s.substring(start, i));
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				if (e == 'u') {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else
					b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
			}
			return b.toString();
		}
	}
}
