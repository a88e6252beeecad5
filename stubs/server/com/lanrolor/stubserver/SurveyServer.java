// Stand-in for the survey server, which cannot be had: a small working replacement that serves every
// request the app makes from the data folder and keeps what the app sends, in memory.
package com.lanrolor.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Plain http on a loopback port, reached as the JVM's http proxy (absolute-URI request lines) or directly, and
 * dispatched on the path whatever the host. The port after it is the https proxy, which the app uses: it answers
 * each CONNECT, speaks TLS as the example hosts with the data folder's tls.p12 (a self-signed certificate for
 * *.survey.example, which the app's JVM trusts through javax.net.ssl.trustStore) and hands the app's requests to
 * the http port. Every answer echoes the request-id header.
 */
public class SurveyServer implements HttpHandler {

	static final String REQUEST_ID = "LanrolorMobileRequestId";
	static final String HOST = "http://mobile.survey.example";
	static final List<String> SERVICES = Arrays.asList("CheckLogin", "GetSurveys", "GetScript", "SendInterview",
			"GetCases", "GetQuotas", "Messages");
	static final ObjectMapper JSON = new ObjectMapper();
	public static final String TLS_PASSWORD = "stand-in";

	private final File dataDir;
	private final HttpServer http;
	private final ServerSocket tunnel;
	private final SSLContext tls;
	private final ArrayNode users, uniqueIds, surveys, cases, quotas, messages;
	private final ArrayNode interviews = JSON.createArrayNode(), media = JSON.createArrayNode();
	// packets of each media upload, by upload id and packet number
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<String, TreeMap<Integer, byte[]>>();
	// the ids it gives are above those of the data folder
	private long lastStamp, lastId = 5000;

	private SurveyServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		users = load("users.json");
		uniqueIds = load("uniqueIds.json");
		surveys = load("surveys.json");
		cases = load("cases.json");
		quotas = load("quotas.json");
		messages = load("messages.json");
		long now = stamp();
		for (JsonNode row : cases)
			((ObjectNode) row).put("stamp", now);
		for (JsonNode row : quotas)
			((ObjectNode) row).put("stamp", now);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
		try (InputStream in = new FileInputStream(trustStore())) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, TLS_PASSWORD.toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, TLS_PASSWORD.toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Starts the server on the loopback port (0: any free one), the https proxy on the port after it. */
	public static SurveyServer start(int port, File dataDir) throws IOException {
		final SurveyServer server = new SurveyServer(port, dataDir);
		server.http.start();
		daemon(new Runnable() {
			public void run() {
				server.acceptTunnels();
			}
		});
		return server;
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "https-proxy");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws IOException {
		SurveyServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Survey server stand-in: -Dhttp.proxyHost=" + server.host() + " -Dhttp.proxyPort=" + server.port()
				+ " -Dhttps.proxyHost=" + server.host() + " -Dhttps.proxyPort=" + server.httpsPort()
				+ " -Djavax.net.ssl.trustStore=" + server.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + TLS_PASSWORD);
	}

	/** The address to put in http.proxyHost and https.proxyHost. */
	public String host() {
		return "localhost";
	}

	/** The port for http.proxyPort. */
	public int port() {
		return http.getAddress().getPort();
	}

	/** The port for https.proxyPort. */
	public int httpsPort() {
		return tunnel.getLocalPort();
	}

	/** The file for javax.net.ssl.trustStore, with the password TLS_PASSWORD: it holds the server's certificate. */
	public String trustStore() {
		return new File(dataDir, "tls.p12").getAbsolutePath();
	}

	public void stop() throws IOException {
		http.stop(0);
		tunnel.close();
	}

	/** The interviews stored: each as sent, without credentials, plus id, userId and the resolved caseId. */
	public synchronized ArrayNode interviews() {
		return interviews.deepCopy();
	}

	/** The media uploaded: id, format, upload (the app's upload id) and data (binary). */
	public synchronized ArrayNode media() {
		return media.deepCopy();
	}

	/** Held and sent messages: id, from and to (user ids), subject, body, date. */
	public synchronized ArrayNode messages() {
		return messages.deepCopy();
	}

	/** Held and created cases, with completed and stamp (the sync time of their last change). */
	public synchronized ArrayNode cases() {
		return cases.deepCopy();
	}

	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				final Socket socket = tunnel.accept();
				daemon(new Runnable() {
					public void run() {
						tunnel(socket);
					}
				});
			} catch (IOException e) {
				// the socket was closed by stop()
			}
		}
	}

	/** One CONNECT: after the request's empty line, TLS as the server, each side copied to the other. */
	private void tunnel(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			for (int c, matched = 0; matched < 4 && (c = in.read()) != -1;)
				matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			final SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
			secure.setUseClientMode(false);
			final Socket plain = new Socket(InetAddress.getLoopbackAddress(), port());
			daemon(new Runnable() {
				public void run() {
					copy(secure, plain);
				}
			});
			copy(plain, secure);
		} catch (IOException e) {
			close(socket);
		}
	}

	/** Copies what comes from one socket to the other until it ends, then closes the other. */
	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0;)
				to.getOutputStream().write(buffer, 0, count);
		} catch (IOException e) {
			// either side left
		}
		close(to);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String requestId = exchange.getRequestHeaders().getFirst(REQUEST_ID);
		if (requestId != null)
			exchange.getResponseHeaders().set(REQUEST_ID, requestId);
		byte[] body = read(exchange.getRequestBody());
		byte[] answer = null;
		String type = "application/json";
		if (path.startsWith("/files/")) {
			type = "application/octet-stream";
			File file = new File(dataDir, "files/" + name);
			if (file.isFile())
				answer = Files.readAllBytes(file.toPath());
		} else if (path.startsWith("/media/medium")) {
			type = "application/octet-stream";
			// the broker's getMedium URL ends in "/", the app's own fallback has none
			JsonNode medium = find(media, "id", path.substring("/media/medium".length()).replace("/", ""));
			if (medium != null)
				answer = medium.get("data").binaryValue();
		} else if (name.equals("getServices")) {
			type = "text/plain; charset=ISO-8859-1";
			answer = services().getBytes("ISO-8859-1");
		} else if (name.equals("streamstore")) {
			answer = JSON.writeValueAsBytes(storeMedium(query(exchange.getRequestURI()), body));
		} else if (SERVICES.contains(name)) {
			answer = JSON.writeValueAsBytes(service(name, JSON.readTree(body)));
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null)
			exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** The broker's answer: the service URLs, all on the app's own host. */
	private static String services() {
		String mobile = HOST + "/survey/services/mobile/";
		return "OK|checkLogin|" + mobile + "CheckLogin|getSurveys|" + mobile + "GetSurveys|getScript|" + mobile
				+ "GetScript|sendInterview|" + mobile + "SendInterview|sendMedium|" + HOST + "/media/streamstore|getMedium|"
				+ HOST + "/media/medium/|getCases|" + mobile + "GetCases|messages|" + mobile + "Messages|getQuotas|" + mobile
				+ "GetQuotas";
	}

	/** The JSON services: every one but CheckLogin needs the user's credentials, else code 2. */
	private ObjectNode service(String name, JsonNode request) throws IOException {
		ObjectNode response = JSON.createObjectNode();
		ObjectNode user = user(request);
		if (name.equals("CheckLogin"))
			return checkLogin(user, request, response);
		if (user == null)
			return response.put("code", 2).put("isCAMI", false);
		response.put("code", 1);
		long userId = user.get("userId").asLong();
		long since = request.path("lastSyncDate").asLong();
		if (name.equals("GetSurveys")) {
			user.put("androidToken", request.path("androidToken").asText()).put("appVersion", request.path("appVersion").asText())
					.put("favouriteLanguage", request.path("favouriteLanguage").asText());
			response.put("isCAMI", user.get("isCAMI").asBoolean()).put("autoSync", user.get("autoSync").asBoolean())
					.put("allowLogout", user.get("allowLogout").asBoolean());
			ArrayNode list = response.putArray("surveys");
			for (JsonNode survey : surveys)
				if (assigned(user, survey.get("id").asLong()))
					list.addObject().put("id", survey.get("id").asLong()).put("name", survey.get("name").asText())
							.put("version", survey.get("version").asText()).put("size", script(survey).length)
							.put("canCreateInterview", survey.get("canCreateInterview").asBoolean())
							.set("properties", survey.get("properties"));
		} else if (name.equals("GetScript")) {
			long surveyId = request.path("surveyId").asLong();
			if (!assigned(user, surveyId))
				return response.put("code", 7);
			response.put("script", Base64.getEncoder().encodeToString(script(find(surveys, "id", String.valueOf(surveyId)))));
		} else if (name.equals("SendInterview")) {
			return sendInterview(user, request, response);
		} else if (name.equals("GetCases")) {
			response.put("lastSyncDate", stamp());
			ArrayNode list = response.putArray("cases"), deleted = response.putArray("deletedCases");
			for (JsonNode row : cases)
				if (row.get("userId").asLong() == userId && assigned(user, row.get("surveyId").asLong())
						&& row.get("stamp").asLong() > since)
					(row.path("completed").asBoolean() ? deleted : list).add(row);
		} else if (name.equals("GetQuotas")) {
			response.put("lastSyncDate", stamp());
			response.putArray("deletedQuotas");
			ArrayNode list = response.putArray("quotas");
			for (JsonNode quota : quotas)
				if (assigned(user, quota.get("surveyId").asLong()) && quota.get("stamp").asLong() > since)
					list.add(((ObjectNode) quota).deepCopy().put("totalFrequency", frequency(quota, -1))
							.put("userFrequency", frequency(quota, userId)));
		} else {
			for (JsonNode sent : request.path("messagesToSend")) {
				ObjectNode message = messages.addObject().put("id", ++lastId).put("from", userId);
				ArrayNode to = message.putArray("to");
				for (JsonNode recipient : sent.path("to"))
					to.add(recipient.get("userId").asLong());
				message.put("subject", sent.path("subject").asText()).put("body", sent.path("body").asText()).put("date", stamp());
			}
			response.put("lastSyncDate", stamp());
			ArrayNode list = response.putArray("messages");
			for (JsonNode message : messages)
				if (message.get("date").asLong() > since && find(message.get("to"), null, String.valueOf(userId)) != null) {
					ObjectNode entry = list.addObject().put("id", message.get("id").asLong())
							.put("subject", message.get("subject").asText()).put("body", message.get("body").asText());
					entry.set("from", participant(message.get("from").asLong()));
					ArrayNode to = entry.putArray("to");
					for (JsonNode recipient : message.get("to"))
						to.add(participant(recipient.asLong()));
				}
		}
		return response;
	}

	/**
	 * Credentials give code 1 or 2. A unique id, only when the request has one, gives its status; a valid one is used
	 * up and logs in the user it belongs to, whatever the credentials.
	 */
	private ObjectNode checkLogin(ObjectNode user, JsonNode request, ObjectNode response) {
		response.put("code", user == null ? 2 : 1);
		if (request.has("uniqueId")) {
			ObjectNode token = (ObjectNode) find(uniqueIds, "uniqueId", request.get("uniqueId").asText());
			int status = token == null ? 1 : token.get("used").asBoolean() ? 2
					: token.get("expires").asLong() < System.currentTimeMillis() ? 3 : 0;
			response.put("uniqueIdStatus", status);
			if (status == 0) {
				token.put("used", true);
				JsonNode owner = find(users, "userId", token.get("userId").asText());
				response.put("code", 1).put("login", owner.get("login").asText()).put("password", owner.get("password").asText())
						.put("clientId", owner.get("clientId").asText());
			}
		}
		return response;
	}

	/**
	 * Stores a new interview (interviewId -1) or updates the user's own, and resolves its case: for a survey that is
	 * not CAMI, caseId > 0 is that case of the user, -1 a new case; otherwise (CAMI, -2) there is none.
	 */
	private ObjectNode sendInterview(ObjectNode user, JsonNode request, ObjectNode response) {
		long surveyId = request.path("surveyId").asLong();
		long interviewId = request.path("interviewId").asLong();
		long userId = user.get("userId").asLong();
		ObjectNode interview = (ObjectNode) find(interviews, "id", String.valueOf(interviewId));
		if (!assigned(user, surveyId) || interviewId != -1 && (interview == null || interview.get("userId").asLong() != userId))
			return response.put("code", 7);
		if (interview == null) {
			interview = interviews.addObject();
			interviewId = ++lastId;
		}
		interview.setAll((ObjectNode) request);
		interview.remove(Arrays.asList("login", "password", "clientId", "interviewId"));
		interview.put("id", interviewId).put("userId", userId);
		boolean completed = request.path("completed").asBoolean();
		JsonNode survey = find(surveys, "id", String.valueOf(surveyId));
		boolean cami = survey.path("properties").path("isCAMI").asBoolean(user.get("isCAMI").asBoolean());
		long caseId = request.path("caseId").asLong();
		ObjectNode caze = null;
		if (!cami && caseId > 0) {
			caze = (ObjectNode) find(cases, "id", String.valueOf(caseId));
			if (caze != null && caze.get("userId").asLong() != userId)
				caze = null;
		} else if (!cami && caseId == -1) {
			caze = cases.addObject().put("id", ++lastId).put("surveyId", surveyId).put("userId", userId).put("phone", "")
					.put("callCount", 0).put("lanrolorId", String.format("%09d", lastId));
			caze.putArray("caseValues");
		}
		if (caze != null)
			caze.put("callCount", caze.get("callCount").asInt() + 1).put("callbackDate", request.path("callbackDate").asLong())
					.put("completed", completed).put("stamp", stamp());
		interview.put("caseId", caze == null ? -1 : caze.get("id").asLong());
		if (completed)
			for (JsonNode quota : quotas)
				if (quota.get("surveyId").asLong() == surveyId)
					((ObjectNode) quota).put("stamp", stamp());
		return response.put("interviewId", interviewId).put("caseId", interview.get("caseId").asLong());
	}

	/** Keeps one packet of an upload; when all have come, joins them into a medium, once, and answers its id. */
	private ObjectNode storeMedium(Map<String, String> query, byte[] packet) {
		String upload = query.get("id");
		TreeMap<Integer, byte[]> packets = uploads.get(upload);
		if (packets == null)
			uploads.put(upload, packets = new TreeMap<Integer, byte[]>());
		packets.put(Integer.valueOf(query.get("packet")), packet);
		ObjectNode response = JSON.createObjectNode().put("code", 1);
		if (packets.size() < Integer.parseInt(query.get("totalPacket")))
			return response;
		JsonNode medium = find(media, "upload", upload);
		if (medium == null) {
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] part : packets.values())
				joined.write(part, 0, part.length);
			medium = media.addObject().put("id", ++lastId).put("format", query.get("format")).put("upload", upload)
					.put("data", joined.toByteArray());
		}
		return response.put("id", medium.get("id").asLong());
	}

	/** Completed interviews of the quota's survey (of one user, unless -1) whose answers meet its criterion. */
	private int frequency(JsonNode quota, long userId) {
		int count = 0;
		for (JsonNode interview : interviews)
			if (interview.path("completed").asBoolean() && interview.get("surveyId").asLong() == quota.get("surveyId").asLong()
					&& (userId == -1 || interview.get("userId").asLong() == userId)
					&& meets(interview.path("answers"), quota.get("criterion")))
				count++;
		return count;
	}

	/** The criterion maps question names to accepted values: each question must have one of its values. */
	private static boolean meets(JsonNode answers, JsonNode criterion) {
		Iterator<Map.Entry<String, JsonNode>> questions = criterion.fields();
		while (questions.hasNext()) {
			Map.Entry<String, JsonNode> question = questions.next();
			boolean met = false;
			for (JsonNode answer : answers)
				if (answer.path("questionId").asText().equals(question.getKey()))
					for (JsonNode value : answer.path("values"))
						met |= find(question.getValue(), null, value.asText()) != null;
			if (!met)
				return false;
		}
		return true;
	}

	private ObjectNode user(JsonNode request) {
		for (JsonNode user : users)
			if (user.get("login").asText().equals(request.path("login").asText())
					&& user.get("password").asText().equals(request.path("password").asText())
					&& user.get("clientId").asLong() == request.path("clientId").asLong(-1))
				return (ObjectNode) user;
		return null;
	}

	private static boolean assigned(JsonNode user, long surveyId) {
		return find(user.get("surveys"), null, String.valueOf(surveyId)) != null;
	}

	private ObjectNode participant(long userId) {
		JsonNode user = find(users, "userId", String.valueOf(userId));
		return JSON.createObjectNode().put("userId", userId).put("contextId", user.get("clientId").asLong())
				.put("displayName", user.get("displayName").asText());
	}

	private byte[] script(JsonNode survey) throws IOException {
		return Files.readAllBytes(new File(dataDir, survey.get("script").asText()).toPath());
	}

	/** The first element whose field (or, with a null field, whose own value) reads as the text. */
	private static JsonNode find(JsonNode array, String field, String text) {
		for (JsonNode element : array)
			if ((field == null ? element : element.path(field)).asText().equals(text))
				return element;
		return null;
	}

	private ArrayNode load(String name) throws IOException {
		return (ArrayNode) JSON.readTree(new File(dataDir, name));
	}

	/** A sync time: now, but always later than the one before. */
	private long stamp() {
		return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
	}

	private static Map<String, String> query(URI uri) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : uri.getRawQuery().split("&"))
			query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return query;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0;)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}
