/*
 * Stand-in for the gauge server, for development and tests (the real one is not available).
 * It speaks the app's HTTP protocol on the JDK's built-in HttpServer and does the real work:
 * - keeps registered terminals, observations and uploaded photos in memory (lost on stop);
 * - serves the master data (gauges, water levels, rainfalls, GPS presets) and the logo from the
 *   plain data files gaugeserver/{gauges,waterlevels,rainfalls,gpsmocks}.json and logo.png on the
 *   class path (stubs/server/resources).
 * It reuses the app's DTOs, JsonUtil and request/response classes, so both sides agree on the JSON.
 * Run: java gaugeserver.GaugeServer [port (8180)] [user [password]]
 */
package gaugeserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.DTO.GpsMock;
import jp.solnono.rimsdao.DTO.Rainfall;
import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.DTO.WaterLevel;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeRequest;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeResponse;
import jp.solnono.rimsdao.model.master.RGaugeListResponse;
import jp.solnono.rimsdao.model.master.RGpsMockResponse;
import jp.solnono.rimsdao.model.master.RRainfallResponse;
import jp.solnono.rimsdao.model.master.RWaterLevelResponse;
import jp.solnono.rimsdao.model.report.BSGetLastObservationRequest;
import jp.solnono.rimsdao.model.user.RUserDeleteRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoResponse;
import jp.solnono.rimsdao.model.user.RUserRegisterRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterResponse;
import jp.solnono.rimsdao.model.user.RUserResponse;
import jp.solnono.rimsdao.util.JsonUtil;

public final class GaugeServer {
	private static final byte[] HEAD_END = "\r\n\r\n".getBytes(ISO_8859_1);
	private static final byte[] PART_END = "\r\n--*****".getBytes(ISO_8859_1); // the app's boundary
	private static final byte[] CLOSE = "\r\n--*****--".getBytes(ISO_8859_1);

	/** One HTTP answer. */
	private record Reply(int status, String type, byte[] body) {
		static Reply json(Object response) {
			return new Reply(200, "application/json; charset=utf-8", JsonUtil.toJson(response).getBytes(UTF_8));
		}

		static Reply error(int status, String message) {
			return new Reply(status, "text/plain; charset=utf-8", (message + "\n").getBytes(UTF_8));
		}
	}

	/** An uploaded photo and the terminal that sent it. */
	private record Upload(byte[] bytes, String termid) {
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String expectedAuth; // "Basic base64(user:password)", or null for no auth

	// master data, read once from the class path
	private final Gauge[] gauges = load("gauges.json", Gauge[].class);
	private final WaterLevel[] waterLevels = load("waterlevels.json", WaterLevel[].class);
	private final Rainfall[] rainfalls = load("rainfalls.json", Rainfall[].class);
	private final GpsMock[] gpsMocks = load("gpsmocks.json", GpsMock[].class);
	private final byte[] logo = resource("logo.png");

	// state from the terminals
	private final Map<String, Term> terms = new ConcurrentHashMap<>();
	private final Map<String, Upload> files = new ConcurrentHashMap<>();
	private final List<DataGauge> observations = new ArrayList<>(); // oldest first; guarded by itself

	private GaugeServer(int port, String expectedAuth) {
		this.expectedAuth = expectedAuth;
		try {
			http = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot listen on port " + port, e);
		}
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server; port 0 picks a free port. A null user means no authentication. */
	public static GaugeServer start(int port, String user, String password) {
		String auth = user == null ? null : "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + (password == null ? "" : password)).getBytes(UTF_8));
		return new GaugeServer(port, auth);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The base URL for the app's RBaseRequest.sBaseUrl / RUploadBaseRequest.sBaseUrl. */
	public String getBaseUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
		String user = args.length > 1 ? args[1] : null;
		GaugeServer server = start(port, user, args.length > 2 ? args[2] : "");
		System.out.println("Gauge server stand-in listening at " + server.getBaseUrl()
				+ (user == null ? "" : " (Basic auth as " + user + ")"));
	}

	// ---- HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			boolean authorized = expectedAuth == null
					|| expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"));
			reply = authorized ? route(ex, body) : Reply.error(401, "authorization required");
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.error(500, e.toString());
		}
		System.out.println("gauge server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
		if (reply.status() == 401) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gauge server\"");
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private Reply route(HttpExchange ex, byte[] body) {
		// The raw target: the app asks for "<base>//image/logo.png", which getPath() reads as an authority.
		String target = ex.getRequestURI().toString();
		int q = target.indexOf('?');
		String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
		Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = host == null ? getBaseUrl() : "http://" + host + "/";

		return switch (path) {
			case "api/usercreate" -> userCreate(JsonUtil.fromJson(form(body), RUserRegisterRequest.class));
			case "api/userinfo" -> userInfo(JsonUtil.fromJson(form(body), RUserGetInfoRequest.class));
			case "user/delete" -> userDelete(JsonUtil.fromJson(form(body), RUserDeleteRequest.class));
			case "api/gauges_v2" -> {
				RGaugeListResponse r = new RGaugeListResponse();
				r.gauges = gauges;
				yield Reply.json(r);
			}
			case "api/masterwaterlevel" -> {
				RWaterLevelResponse r = new RWaterLevelResponse();
				r.waterLevels = waterLevels;
				yield Reply.json(r);
			}
			case "api/masterrainfall" -> {
				RRainfallResponse r = new RRainfallResponse();
				r.rainfalls = rainfalls;
				yield Reply.json(r);
			}
			case "api/mastergpsmock" -> {
				RGpsMockResponse r = new RGpsMockResponse();
				r.gpsMocks = gpsMocks;
				yield Reply.json(r);
			}
			case "api/uploadfile" -> uploadFile(body);
			case "api/image", "api/thumb" -> image(query.get("image")); // the thumb is the full image
			case "image/logo.png" -> new Reply(200, "image/png", logo);
			case "api/uploaddg_v2" -> uploadDataGauge(JsonUtil.fromJson(form(body), RUploadDataGaugeRequest.class), base);
			case "api/dglist" -> dgList(query.get("gaugeid"));
			case "observation/last" -> lastObservations(JsonUtil.fromJson(form(body), BSGetLastObservationRequest.class));
			default -> Reply.error(404, "no such endpoint: " + path);
		};
	}

	/** A POST body is form-urlencoded: "JSON_DATA=" + the url-encoded JSON. */
	private static String form(byte[] body) {
		String text = new String(body, UTF_8).split("&")[0];
		return URLDecoder.decode(text.startsWith("JSON_DATA=") ? text.substring("JSON_DATA=".length()) : text, UTF_8);
	}

	/** Query values arrive url-encoded. */
	private static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.putIfAbsent(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	// ---- terminals

	private Reply userCreate(RUserRegisterRequest req) {
		Term in = req == null ? null : req.user;
		if (in == null || isEmpty(in.getTermid())) {
			return Reply.error(400, "user.termid is required");
		}
		RUserRegisterResponse r = new RUserRegisterResponse();
		r.term = terms.compute(in.getTermid(), (id, old) -> {
			if (old != null && in.getUsername() == null) {
				in.setUsername(old.getUsername());
			}
			if (isEmpty(in.getUnit())) {
				in.setUnit(old != null ? old.getUnit() : "cm");
			}
			in.setUseAR(true); // server-owned: shows the AR measure button
			return in;
		});
		return Reply.json(r);
	}

	private Reply userInfo(RUserGetInfoRequest req) {
		Term term = req == null || req.termid == null ? null : terms.get(req.termid);
		RUserGetInfoResponse r = new RUserGetInfoResponse();
		r.terms = term == null ? new Term[0] : new Term[] { term };
		return Reply.json(r);
	}

	private Reply userDelete(RUserDeleteRequest req) {
		RUserResponse r = new RUserResponse();
		r.user = req == null || req.deviceId == null ? null : terms.remove(req.deviceId);
		return Reply.json(r);
	}

	// ---- photos

	/**
	 * Parses the multipart body by hand: the file part, then the JSON_DATA part, which must come
	 * before the closing boundary (what follows that is not read).
	 */
	private Reply uploadFile(byte[] body) {
		int start = indexOf(body, HEAD_END, 0);
		int end = start < 0 ? -1 : indexOf(body, PART_END, start + HEAD_END.length);
		if (end <= start + HEAD_END.length) {
			return Reply.error(400, "no file in the upload");
		}
		byte[] bytes = Arrays.copyOfRange(body, start + HEAD_END.length, end);

		int close = indexOf(body, CLOSE, end);
		int part = indexOf(body, "name=\"JSON_DATA\"".getBytes(ISO_8859_1), end);
		int json = part < 0 || part > close ? -1 : indexOf(body, HEAD_END, part);
		if (json < 0 || json > close) {
			return Reply.error(400, "no JSON_DATA part before the closing boundary");
		}
		json += HEAD_END.length;
		RUploadFileRequest meta = JsonUtil.fromJson(new String(body, json, close - json, UTF_8), RUploadFileRequest.class);
		String termid = meta == null ? null : meta.termid;

		String name = UUID.randomUUID() + (imageType(bytes).equals("image/png") ? ".png" : ".jpg");
		files.put(name, new Upload(bytes, termid));
		RUploadFileResponse r = new RUploadFileResponse();
		r.filename = name;
		return Reply.json(r);
	}

	private Reply image(String name) {
		Upload upload = name == null ? null : files.get(name); // "null" is never a stored name
		return upload == null ? Reply.error(404, "no such image: " + name)
				: new Reply(200, imageType(upload.bytes()), upload.bytes());
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg" : "application/octet-stream";
	}

	// ---- observations

	private Reply uploadDataGauge(RUploadDataGaugeRequest req, String base) {
		DataGauge dg = req == null ? null : req.dataGauge;
		if (dg == null || isEmpty(dg.getGaugeid()) || dg.getRepval() == null || !Double.isFinite(dg.getRepval())) {
			return Reply.error(400, "dataGauge with gaugeid and a numeric repval is required");
		}
		Gauge gauge = gauge(dg.getGaugeid());
		if (gauge == null) {
			return Reply.error(404, "unknown gauge: " + dg.getGaugeid());
		}
		if (dg.getTermid() == null || !terms.containsKey(dg.getTermid())) {
			return Reply.error(404, "unregistered terminal: " + dg.getTermid());
		}

		int level = level(gauge.getBandval(), dg.getRepval());
		String[] names = levelNames(gauge.getType(), level);
		String value = new BigDecimal(dg.getRepval().toString()).stripTrailingZeros().toPlainString()
				+ (gauge.getType() == 0 ? " mm" : " cm");
		dg.setType(gauge.getType()); // MeasureActivity sends none
		dg.setAreaid(gauge.getAreaid());
		dg.setLevel(level);
		if (dg.getMeasureTime() == 0) {
			dg.setMeasureTime(System.currentTimeMillis());
		}
		dg.setTitle_en("Report received: " + names[0]);
		dg.setTitle_jp("報告を受け付けました: " + names[1]);
		dg.setTitle_na("Laporan diterima: " + names[2]);
		dg.setContent_en(gauge.getName_en() + ": " + value);
		dg.setContent_jp(gauge.getName_jp() + ": " + value);
		dg.setContent_na(gauge.getName_na() + ": " + value);
		dg.setImage_url(isEmpty(dg.getPicfname()) ? null : base + "api/image?image=" + dg.getPicfname());
		synchronized (observations) {
			dg.setId(String.valueOf(observations.size() + 1));
			// whole seconds, as the wire format carries them, so "after fromDate" is exact
			dg.setCreatedate(new Date(System.currentTimeMillis() / 1000 * 1000));
			observations.add(dg);
		}
		RUploadDataGaugeResponse r = new RUploadDataGaugeResponse();
		r.dataGauge = dg;
		return Reply.json(r);
	}

	private Reply dgList(String gaugeid) {
		RLoadDGResponse r = new RLoadDGResponse();
		r.dataGauges = newestFirst(o -> o.getGaugeid().equals(gaugeid));
		return Reply.json(r);
	}

	private Reply lastObservations(BSGetLastObservationRequest req) {
		if (req == null) {
			return Reply.error(400, "unreadable request");
		}
		RLoadDGResponse r = new RLoadDGResponse();
		r.dataGauges = newestFirst(o -> o.getGaugeid().equals(req.gaugeId)
				&& (req.type == null || o.getType() == req.type)
				&& (req.fromDate == null || o.getCreatedate().after(req.fromDate)));
		return Reply.json(r);
	}

	/** Matching observations, newest first: by createdate, then by insertion. */
	private DataGauge[] newestFirst(Predicate<DataGauge> filter) {
		List<DataGauge> hits = new ArrayList<>();
		synchronized (observations) {
			for (DataGauge o : observations) {
				if (filter.test(o)) {
					hits.add(o);
				}
			}
		}
		Collections.reverse(hits); // the sort is stable, so equal dates keep newest-inserted first
		hits.sort(Comparator.comparing(DataGauge::getCreatedate).reversed());
		return hits.toArray(new DataGauge[0]);
	}

	/**
	 * The app's own rule (CircumstanceFragment): bandval is "notice,attention,caution,warning,danger",
	 * the value is truncated to int and tested from the highest threshold down.
	 */
	static int level(String bandval, double repval) {
		int[] limit = new int[5];
		String[] parts = bandval.split(",");
		if (parts.length != 5) {
			return 0; // no bands: no level
		}
		for (int i = 0; i < 5; i++) {
			limit[i] = Integer.parseInt(parts[i]);
		}
		int value = (int) repval;
		for (int lv = 5; lv >= 2; lv--) {
			if (value >= limit[lv - 1]) {
				return lv;
			}
		}
		return value >= limit[0] && limit[0] != 0 ? 1 : 0;
	}

	/** The level's name in en, jp and na: rainfall names for rain gauges, water-level names otherwise. */
	private String[] levelNames(int gaugeType, int level) {
		if (gaugeType == 0) {
			for (Rainfall r : rainfalls) {
				if (r.getLevel() == level) {
					return new String[] { r.getName_en(), r.getName_jp(), r.getName_na() };
				}
			}
		}
		for (WaterLevel w : waterLevels) {
			if (w.getLevel() == level) {
				return new String[] { w.getName_en(), w.getName_jp(), w.getName_na() };
			}
		}
		return new String[] { "Level " + level, "レベル" + level, "Level " + level };
	}

	private Gauge gauge(String id) {
		for (Gauge g : gauges) {
			if (g.getId().equals(id)) {
				return g;
			}
		}
		return null;
	}

	// ---- small helpers

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] resource(String name) {
		try (InputStream in = GaugeServer.class.getResourceAsStream("/gaugeserver/" + name)) {
			if (in == null) {
				throw new IllegalStateException("missing class-path resource /gaugeserver/" + name);
			}
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static <T> T load(String name, Class<T> type) {
		T data = JsonUtil.fromJson(new String(resource(name), UTF_8), type);
		if (data == null) {
			throw new IllegalStateException("empty or unreadable /gaugeserver/" + name);
		}
		return data;
	}
}
