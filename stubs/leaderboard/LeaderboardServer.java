package leaderboard;

import com.dormedor.rankmost.RANKmost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the RANKmost leaderboard server, which can't be had here: it serves the request page
 * that util.Request posts to, on a free port of this machine's loopback. It checks each request's
 * hash against the hash of the user it was given, keeps scores and trophies, and answers from them.
 */
public class LeaderboardServer {

	/** Page that util.Request posts to. */
	private static final String PAGE = "/Common/Request.aspx";

	/** A request that JSON allows: one flat object of numbers and strings with no raw control character. */
	private static final String VALUE = "\"\\w+\":(-?\\d+|\"([^\"\\\\\\x00-\\x1f]|\\\\.)*\")";
	private static final Pattern REQUEST = Pattern.compile("\\{" + VALUE + "(," + VALUE + ")*\\}");

	private final HttpServer server;

	/** Known users: guid to hash. */
	private final Map<String, String> users;

	/** Best score per level, then per user. */
	private final Map<String, Map<String, Long>> scores = new HashMap<>();

	/** Highest completion per user and trophy. */
	private final Map<String, Integer> trophies = new HashMap<>();

	/** Starts the server with the users it knows, guid to hash. */
	public LeaderboardServer(Map<String, String> users) throws IOException {
		this.users = users;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PAGE, this::handle);
		server.start();
	}

	/** Address of the request page, for Request.REQUEST_URL. */
	public String url() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PAGE;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] answer = answer(request).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized String answer(String request) {
		if (!REQUEST.matcher(request).matches()) {
			return "{\"e\":1,\"rr\":" + RANKmost.RECORD_BREAK_NONE + ",\"co\":0,\"r\":\"Invalid JSON.\"}";
		}
		String user = field(request, "ug");
		String hash = users.get(user);
		String fault = hash == null ? "Unknown user."
				: md5(request.replaceFirst(",\"h\":\"[0-9a-f]*\"", "") + hash).equals(field(request, "h"))
				? null : "Wrong hash.";
		if (field(request, "T").equals("2")) {
			if (fault != null) {
				return "{\"e\":1,\"rr\":" + RANKmost.RECORD_BREAK_NONE + ",\"r\":\"" + fault + "\"}";
			}
			long score = Long.parseLong(field(request, "s"));
			Map<String, Long> level = scores.computeIfAbsent(field(request, "lg"), guid -> new HashMap<>());
			Long own = level.get(user);
			boolean personalBest = own == null || score > own;
			int recordBreak = level.values().stream().allMatch(best -> score > best)
					? RANKmost.RECORD_BREAK_OVERALL_ALL_TIME
					: personalBest ? RANKmost.RECORD_BREAK_PERSONAL_ALL_TIME : RANKmost.RECORD_BREAK_NONE;
			if (personalBest) {
				level.put(user, score);
			}
			String text = recordBreak == RANKmost.RECORD_BREAK_OVERALL_ALL_TIME ? "is the best on this level."
					: recordBreak == RANKmost.RECORD_BREAK_PERSONAL_ALL_TIME ? "is your best on this level."
					: "is kept; your best is " + own + ".";
			return "{\"e\":0,\"rr\":" + recordBreak + ",\"r\":\"Score " + score + " " + text + "\"}";
		}
		if (fault != null) {
			return "{\"e\":1,\"co\":0,\"r\":\"" + fault + "\"}";
		}
		String trophy = field(request, "tg");
		int completion = trophies.merge(user + "/" + trophy, Integer.parseInt(field(request, "co")), Math::max);
		return "{\"e\":0,\"co\":" + completion + ",\"r\":\"Trophy " + trophy + " is " + completion + "% done.\"}";
	}

	/** Reads a field of the request: a number or a string. */
	private static String field(String request, String name) {
		Matcher value = Pattern.compile("\"" + name + "\":(?:\"([^\"]*)\"|(-?\\d+))").matcher(request);
		return !value.find() ? "" : value.group(1) != null ? value.group(1) : value.group(2);
	}

	private static String md5(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
