/*
 * Stand-in for the tours server that can't be had. One JDK HTTP server on 127.0.0.1:80 answers
 * the three host names the app uses (dev.tours.example, api.tours.example, media.example; the JVM
 * is pointed at stubs/hosts with -Djdk.net.hosts.file=stubs/hosts). State lives in memory (Store), seeded from
 * stubs/tours-server/seed.txt; every reply is computed from that state and the request.
 */
package stubs.tours;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.*;

import stubs.tours.Store.Mail;
import stubs.tours.Store.Media;
import stubs.tours.Store.Poi;
import stubs.tours.Store.User;

public final class ToursServer {

	public static final String DEFAULT_SEED = "stubs/tours-server/seed.txt";
	static final String DEV = "dev.tours.example", API = "api.tours.example", MEDIA = "media.example";
	static final int ONLINE_SECONDS = 10 * 60;
	static final String JSON = "application/json; charset=utf-8";
	/** index.ajax.php routes (m/p/a) that need a logged-in session */
	static final Set<String> NEED_SESSION = new HashSet<>(Arrays.asList("groups/list/",
			"geopoi/insert/insert", "friends/list/", "tracking/position/set", "mail/list/", "mail/send/send"));

	private static HttpServer server;
	private final Store store;
	private final SecureRandom random = new SecureRandom();

	private ToursServer(Store store) {
		this.store = store;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : DEFAULT_SEED);
	}

	/** Starts the server in this JVM unless it runs already (here, or anything on port 80). */
	public static synchronized void ensureRunning(String seedPath) {
		if (server != null) {
			return;
		}
		try {
			start(seedPath != null ? seedPath : DEFAULT_SEED);
		} catch (BindException e) {
			System.out.println("[tours] 127.0.0.1:80 busy, assuming the tours server runs there");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Stops the server started here, as when the tours server is down; ensureRunning starts it anew. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static synchronized void start(String seedPath) throws IOException {
		ToursServer ts = new ToursServer(Store.load(Paths.get(seedPath)));
		HttpServer s = HttpServer.create(
				new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 0);
		s.createContext("/", ts::handle);
		s.start();
		server = s;
		System.out.println("[tours] listening on 127.0.0.1:80, seed " + seedPath);
	}

	// ------------------------------------------------------------ plumbing

	static final class Req {
		String host, path, contentType;
		byte[] body;
		final Map<String, String> params = new HashMap<>();
		User user;

		String p(String key) { // a parameter, trimmed; "" when absent
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		int i(String key) { return Integer.parseInt(p(key)); }

		double d(String key) { return Double.parseDouble(p(key)); }
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String session; // when set, the reply sets the WASESSID cookie

		Reply(int code, String type, byte[] body) {
			this.code = code; this.type = type; this.body = body;
		}
	}

	private void handle(HttpExchange ex) {
		int code = 500;
		try {
			Req r = new Req();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
			r.path = ex.getRequestURI().getRawPath();
			r.body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			r.contentType = ct == null ? "" : ct;
			String query = ex.getRequestURI().getRawQuery();
			parseForm(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8), null, r.params);
			if (r.contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
				parseForm(r.body, charsetOf(r.contentType), r.params);
			}
			Reply rep;
			synchronized (store) {
				r.user = sessionUser(ex.getRequestHeaders().get("Cookie"));
				rep = route(r);
			}
			ex.getResponseHeaders().set("Content-Type", rep.type);
			if (rep.session != null) {
				ex.getResponseHeaders().add("Set-Cookie", "WASESSID=" + rep.session + "; Path=/");
			}
			code = rep.code;
			ex.sendResponseHeaders(rep.code, rep.body.length == 0 ? -1 : rep.body.length);
			ex.getResponseBody().write(rep.body);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
			System.out.println("[tours] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
					+ ex.getRequestURI().toString().replaceAll("(pass(word)?=)[^&]*", "$1***") + " -> " + code);
		}
	}

	/**
	 * Adds the pairs of a urlencoded query or body. Without a named charset the bytes are read as
	 * UTF-8 when they are valid UTF-8, else as ISO-8859-1 (what a form entity sends by default).
	 */
	static void parseForm(byte[] raw, Charset cs, Map<String, String> into) {
		for (String pair : new String(raw, StandardCharsets.ISO_8859_1).split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq), cs),
						decode(eq < 0 ? "" : pair.substring(eq + 1), cs));
			}
		}
	}

	static String decode(String s, Charset cs) {
		byte[] out = new byte[s.length()];
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (c == '%' && hi >= 0 && lo >= 0) {
				out[n++] = (byte) (hi * 16 + lo);
				i += 2;
			} else {
				out[n++] = (byte) (c == '+' ? ' ' : c);
			}
		}
		if (cs != null) {
			return new String(out, 0, n, cs);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out, 0, n)).toString();
		} catch (CharacterCodingException e) {
			return new String(out, 0, n, StandardCharsets.ISO_8859_1);
		}
	}

	static Charset charsetOf(String contentType) {
		Matcher m = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)").matcher(contentType);
		try {
			return m.find() ? Charset.forName(m.group(1)) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private User sessionUser(List<String> cookieHeaders) {
		for (String h : cookieHeaders == null ? Collections.<String>emptyList() : cookieHeaders) {
			for (String c : h.split(";")) {
				Integer id = c.trim().startsWith("WASESSID=") ? store.sessions.get(c.trim().substring(9)) : null;
				if (id != null) {
					return store.users.get(id);
				}
			}
		}
		return null;
	}

	static Reply json(int code, Object o) {
		return new Reply(code, JSON, Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	static Reply ok(Map<String, Object> module) { return json(200, Json.obj("status", "OK", "module", module)); }

	static Reply ko(String error) { return json(200, Json.obj("status", "KO", "module", Json.obj("error", error))); }

	static Reply notFound() { return json(404, Json.obj("status", "KO", "module", Json.obj("error", "notfound"))); }

	static long now() { return System.currentTimeMillis() / 1000; }

	/** s as a number, or -1 (an id nothing has) */
	static int intOr(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ------------------------------------------------------------ routing

	private Reply route(Req r) throws IOException {
		switch (r.host + r.path) {
		case DEV + "/index.ajax.php":
			return ajax(r);
		case DEV + "/image.php":
			if (!r.p("im").isEmpty()) { // thumbnail of width w, 4:3
				int w = size(r.p("w"), 320);
				return image(r.p("im"), w, Math.max(1, w * 3 / 4));
			}
			return image(r.p("id"), 320, 240);
		case DEV + "/image2.php":
			return image(r.p("id"), 320, 240);
		case DEV + "/media.php":
			return mediaBytes(r.p("id"));
		case DEV + "/mediaup.php":
		case MEDIA + "/mediaup.php":
			return upload(r);
		case API + "/index.php":
			if (r.p("r").equals("api/user/login")) {
				return login(r.p("user"), r.p("pass"), false);
			} else if (r.p("r").equals("image/thumb")) {
				return image(r.p("id"), size(r.p("w"), 320), size(r.p("h"), 240));
			}
			return notFound();
		default:
			return notFound();
		}
	}

	private Reply ajax(Req r) {
		String route = r.p("m") + "/" + r.p("p") + "/" + r.p("a");
		if (NEED_SESSION.contains(route) && r.user == null) {
			return ko("login");
		}
		try {
			switch (route) {
			case "userlogin/login/login":
				return login(r.p("username"), r.p("password"), true);
			case "userlogin/register/checkmail":
				return ok(Json.obj("exists", store.userByMail(r.p("mail")) != null));
			case "userlogin/register/register":
				return register(r);
			case "groups/list/":
				List<Object> groups = new ArrayList<>();
				for (Map.Entry<Integer, Integer> e : r.user.roles.entrySet()) {
					Store.Channel c = store.channels.get(e.getKey());
					groups.add(Json.obj("id", c.id, "title", c.title, "role", e.getValue(), "valid", c.valid));
				}
				return ok(Json.obj("groups", groups));
			case "geopoi/filters/":
				return ok(Json.obj("filters", store.filters.entrySet().stream()
						.map(e -> Json.obj("id", e.getKey(), "name", e.getValue())).collect(Collectors.toList())));
			case "geopoi/search/":
				return search(r);
			case "geopoi/fpoi/":
				Poi p = store.pois.get(r.i("d1"));
				return p == null ? ko("notfound") : ok(Json.obj("poi", Store.poiJson(p)));
			case "geopoi/media/":
				return mediaList(r.i("d1"));
			case "geopoi/insert/insert":
				return insertPoi(r);
			case "friends/list/":
				return friends(r.user);
			case "tracking/position/set":
				User u = r.user;
				double lat = r.d("lat"), lng = r.d("lng");
				u.lat = lat; u.lng = lng; u.hasPosition = true;
				u.seen = now();
				u.time = r.p("time").isEmpty() ? u.seen : Long.parseLong(r.p("time"));
				return ok(Json.obj("saved", true));
			case "mail/list/":
				return mailList(r.user);
			case "mail/send/send":
				return mailSend(r);
			default:
				return notFound();
			}
		} catch (NumberFormatException e) {
			return ko("params");
		}
	}

	// ------------------------------------------------------------ users and mails

	/** Checks the password and opens a session; full: the userlogin reply, else the api one. */
	private Reply login(String mail, String pass, boolean full) {
		User u = store.userByMail(mail);
		if (u == null || !u.password.equals(pass)) {
			return ko("password");
		}
		Reply rep = ok(full ? Json.obj("userid", u.id, "userpin", u.pin, "usertxt", u.name())
				: Json.obj("userid", u.id));
		byte[] b = new byte[16];
		random.nextBytes(b);
		rep.session = new java.math.BigInteger(1, b).toString(16);
		store.sessions.put(rep.session, u.id);
		return rep;
	}

	private Reply register(Req r) {
		if (!r.p("mail").matches("[^@\\s]+@[^@\\s]+") || r.p("password").isEmpty()) {
			return ko("fields");
		}
		if (store.userByMail(r.p("mail")) != null) {
			return ko("exists");
		}
		User u = new User();
		u.id = Store.nextId(store.users.keySet());
		u.mail = r.p("mail"); u.password = r.p("password");
		u.first = r.p("firstname"); u.last = r.p("lastname");
		u.pin = String.format("%04d", random.nextInt(10000));
		for (Store.Channel c : store.channels.values()) {
			if (c.valid) {
				u.roles.put(c.id, 40); // a new user is a visitor of the open channels
			}
		}
		store.users.put(u.id, u);
		return ok(Json.obj("userid", u.id));
	}

	private Reply friends(User me) {
		List<Object> list = new ArrayList<>();
		for (User u : store.users.values()) {
			if (u.id != me.id) {
				boolean online = u.hasPosition && now() - u.seen <= ONLINE_SECONDS;
				Map<String, Object> f = Json.obj("id", u.id, "name", u.name(), "status", online ? 1 : 0);
				if (u.hasPosition) {
					f.put("lat", u.lat); f.put("lng", u.lng); f.put("time", u.time);
				}
				list.add(f);
			}
		}
		return ok(Json.obj("friends", list));
	}

	private Reply mailList(User me) {
		List<Object> list = store.mails.values().stream().filter(m -> m.to == me.id) // newest first
				.sorted(Comparator.comparingLong((Mail m) -> m.time).thenComparingInt(m -> m.id).reversed())
				.map(m -> Json.obj("id", m.id, "from", m.from, "sender", store.users.get(m.from).name(),
						"subject", m.subject, "text", m.text, "time", m.time))
				.collect(Collectors.toList());
		return ok(Json.obj("mails", list));
	}

	private Reply mailSend(Req r) {
		if (!store.users.containsKey(r.i("to"))) {
			return ko("to");
		}
		Mail m = new Mail();
		m.id = Store.nextId(store.mails.keySet());
		m.from = r.user.id; m.to = r.i("to"); m.time = now();
		m.subject = r.p("subject"); m.text = r.p("text");
		store.mails.put(m.id, m);
		return ok(Json.obj("id", m.id));
	}

	// ------------------------------------------------------------ POIs

	private Reply search(Req r) {
		double lat = r.d("lat"), lng = r.d("lng"), dist = r.d("dist");
		int filter = r.p("filter").isEmpty() ? 0 : r.i("filter");
		boolean useFilter = r.p("fmode").equals("1") && filter > 0;
		String text = r.p("text").toLowerCase(Locale.ROOT);
		Set<Integer> groups = null; // no groups parameter: every channel
		if (r.params.containsKey("groups")) {
			groups = new HashSet<>();
			for (String g : r.p("groups").split(",")) {
				if (!g.trim().isEmpty()) {
					groups.add(Integer.parseInt(g.trim()));
				}
			}
		}
		List<Poi> found = new ArrayList<>();
		for (Poi p : store.pois.values()) {
			String words = (p.title + "\n" + p.attr("descrbrev") + "\n" + p.descr.replaceAll("<[^>]*>", " "))
					.toLowerCase(Locale.ROOT);
			if (Store.distance(lat, lng, p.lat, p.lng) <= dist && (!useFilter || p.filter == filter)
					&& (groups == null || groups.contains(p.group)) && words.contains(text)) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> Store.distance(lat, lng, p.lat, p.lng))); // nearest first
		return ok(Json.obj("pois", found.stream().map(Store::poiJson).collect(Collectors.toList())));
	}

	private Reply mediaList(int poiId) {
		if (!store.pois.containsKey(poiId)) {
			return ko("notfound");
		}
		return ok(Json.obj("media", store.media.values().stream().filter(m -> m.poi == poiId)
				.map(m -> Json.obj("id", m.id, "type", m.type, "name", m.name)).collect(Collectors.toList())));
	}

	private Reply insertPoi(Req r) {
		Integer role = r.user.roles.get(r.i("group"));
		if (role == null || role > 20) {
			return ko("role");
		}
		if (r.p("title").isEmpty()) {
			return ko("fields");
		}
		Poi p = new Poi();
		p.lat = r.d("lat"); p.lng = r.d("lng");
		p.filter = r.p("filter").isEmpty() ? 0 : r.i("filter");
		p.id = Store.nextId(store.pois.keySet());
		p.group = r.i("group"); p.title = r.p("title"); p.descr = r.p("descr");
		p.attrs.add(new String[] { "descrbrev", "Descrizione breve", r.p("descrbrev") });
		p.attrs.add(new String[] { "next", "Successivo", "" });
		p.attrs.add(new String[] { "previous", "Precedente", "" });
		p.attrs.add(new String[] { "relations", "Correlati", "" });
		store.pois.put(p.id, p);
		return ok(Json.obj("idPoi", p.id));
	}

	// ------------------------------------------------------------ images, media, uploads

	static int size(String v, int def) {
		return intOr(v) > 0 ? Math.min(2048, intOr(v)) : def;
	}

	/** Uploaded bytes as they came; for a seed image id a solid-colour PNG of w x h. */
	private Reply image(String idText, int w, int h) throws IOException {
		int id = intOr(idText);
		byte[] up = store.uploadedImages.get(id);
		if (up != null) {
			boolean png = up.length > 3 && up[1] == 'P' && up[2] == 'N' && up[3] == 'G';
			boolean jpeg = up.length > 1 && (up[0] & 0xff) == 0xff && (up[1] & 0xff) == 0xd8;
			return new Reply(200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", up);
		}
		if (!store.seedImages.contains(id)) {
			return notFound();
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.618034f) % 1f, 0.55f, 0.85f);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** Uploaded media as they came; for a seed media id a one-second WAV tone (pitch from the id). */
	private Reply mediaBytes(String idText) throws IOException {
		Media m = store.media.get(intOr(idText));
		if (m == null) {
			return notFound();
		}
		if (m.data != null) {
			String n = m.name.toLowerCase(Locale.ROOT);
			return new Reply(200, n.endsWith(".3gp") ? "audio/3gpp" : n.endsWith(".wav") ? "audio/wav"
					: n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", m.data);
		}
		byte[] pcm = new byte[16000]; // 8000 samples, 16 bit little-endian
		double freq = 300 + (m.id * 70) % 600;
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (Math.sin(2 * Math.PI * freq * i / 8000) * 8000);
			pcm[2 * i] = (byte) s; pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(pcm),
				new AudioFormat(8000f, 16, 1, true, false), pcm.length / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, out);
		return new Reply(200, "audio/wav", out.toByteArray());
	}

	/** mediaup.php?pid=P: a photo becomes a new image of the POI; with typ=MMF a new media entry. */
	private Reply upload(Req r) {
		Poi p = store.pois.get(intOr(r.p("pid")));
		if (p == null) {
			return ko("notfound");
		}
		String[] name = new String[1];
		byte[] data = multipartFile(r.body, r.contentType, "uploadedfile", name);
		if (data == null) {
			return ko("file");
		}
		if (r.p("typ").equalsIgnoreCase("MMF")) {
			Media m = new Media();
			m.id = Store.nextId(store.media.keySet());
			m.poi = p.id; m.type = "MMF"; m.data = data;
			m.name = name[0] == null || name[0].isEmpty() ? "nota.3gp" : name[0];
			store.media.put(m.id, m);
			return ok(Json.obj("id", m.id));
		}
		int id = store.newImageId();
		store.uploadedImages.put(id, data);
		p.images.add(id);
		if (p.mainImage <= 0) {
			p.mainImage = id;
		}
		return ok(Json.obj("id", id));
	}

	/**
	 * The bytes of the multipart/form-data part called field, or null; fileName[0] gets its
	 * filename. The boundary is read from the Content-Type header. The body is handled as an
	 * ISO-8859-1 string, which maps each byte to one char and back.
	 */
	static byte[] multipartFile(byte[] body, String contentType, String field, String[] fileName) {
		Matcher bm = Pattern.compile("(?i)boundary=(\"[^\"]*\"|[^;\\s]+)").matcher(contentType);
		if (!bm.find()) {
			return null;
		}
		String b = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1).replace("\"", "");
		for (int pos = b.indexOf(delim), next; pos >= 0; pos = next) {
			int start = pos + delim.length();
			next = b.indexOf(delim, start);
			if (next < 0 || b.startsWith("--", start)) {
				return null; // closing delimiter reached
			}
			int hdrEnd = b.indexOf("\r\n\r\n", start);
			if (hdrEnd < 0 || hdrEnd > next) {
				continue;
			}
			String headers = b.substring(start, hdrEnd);
			Matcher nm = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
			if (nm.find() && nm.group(1).equals(field)) {
				Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
				fileName[0] = fm.find() ? new String(fm.group(1).getBytes(StandardCharsets.ISO_8859_1),
						StandardCharsets.UTF_8) : null;
				int end = next >= hdrEnd + 6 && b.startsWith("\r\n", next - 2) ? next - 2 : next;
				return b.substring(hdrEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}
}
