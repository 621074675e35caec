/*
 * Stand-in for the tours server that can't be had:
 * its in-memory state (users and their roles in the channels, channels, filters, POIs, media,
 * mails, uploaded images, sessions), seeded from a line-based text file (format in seed.txt).
 */
package stubs.tours;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

final class Store {

	static final class User {
		int id;
		String mail, password, first, last, pin;
		boolean hasPosition;
		double lat, lng;
		long time; // position time as sent (unix s)
		long seen; // when the server got that position (unix s)
		final Map<Integer, Integer> roles = new LinkedHashMap<>(); // channel id -> role

		String name() { return first + " " + last; }
	}

	static final class Channel {
		int id;
		boolean valid;
		String title;
	}

	static final class Poi {
		int id, group, filter, mainImage;
		double lat, lng;
		String title, icon = "icon_marker.png", descr = "";
		final List<Integer> images = new ArrayList<>();
		final List<String[]> attrs = new ArrayList<>(); // name, label, value; in order

		String attr(String name) {
			return attrs.stream().filter(a -> a[0].equals(name)).map(a -> a[2]).findFirst().orElse("");
		}
	}

	static final class Media {
		int id, poi;
		String type, name;
		byte[] data; // null for seed media (a tone is generated on request)
	}

	static final class Mail {
		int id, from, to;
		long time;
		String subject, text;
	}

	final long startTime = System.currentTimeMillis() / 1000;
	final Map<Integer, User> users = new TreeMap<>();
	final Map<Integer, Channel> channels = new TreeMap<>();
	final Map<Integer, String> filters = new TreeMap<>();
	final Map<Integer, Poi> pois = new TreeMap<>();
	final Map<Integer, Media> media = new TreeMap<>();
	final Map<Integer, Mail> mails = new TreeMap<>();
	final Set<Integer> seedImages = new HashSet<>();
	final Map<Integer, byte[]> uploadedImages = new HashMap<>();
	final Map<String, Integer> sessions = new HashMap<>(); // WASESSID -> user id
	private int lastImageId = 0;

	static Store load(Path seed) throws IOException {
		Store s = new Store();
		int n = 0;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				s.seedLine(line);
			} catch (RuntimeException e) {
				throw new IOException(seed + ":" + n + ": bad line (" + e + "): " + line, e);
			}
		}
		for (Poi p : s.pois.values()) {
			s.seedImages.addAll(p.images);
			if (p.mainImage > 0) {
				s.seedImages.add(p.mainImage);
			}
		}
		s.lastImageId = nextId(s.seedImages) - 1;
		return s;
	}

	/** Splits "kind|a|b|rest" into exactly n fields, the last one keeping any further '|'. */
	private static String[] fields(String line, int n) {
		String[] f = line.split("\\|", n);
		if (f.length != n) {
			throw new IllegalArgumentException("expected " + n + " fields");
		}
		return f;
	}

	/** unix seconds, "now" (server start) or "now-N" */
	private long seedTime(String t) {
		return t.startsWith("now") ? startTime - (t.length() > 3 ? Long.parseLong(t.substring(4)) : 0)
				: Long.parseLong(t);
	}

	private static int num(String s) { return Integer.parseInt(s.trim()); }

	private void seedLine(String line) {
		String kind = line.substring(0, line.indexOf('|'));
		String[] f;
		switch (kind) {
		case "user":
			f = fields(line, 10);
			User u = new User();
			u.id = num(f[1]);
			u.mail = f[2]; u.password = f[3];
			u.first = f[4]; u.last = f[5]; u.pin = f[6];
			if (!f[7].isEmpty()) {
				u.hasPosition = true;
				u.lat = Double.parseDouble(f[7]); u.lng = Double.parseDouble(f[8]);
				u.time = u.seen = seedTime(f[9]);
			}
			users.put(u.id, u);
			break;
		case "channel":
			f = fields(line, 4);
			Channel c = new Channel();
			c.id = num(f[1]); c.valid = Boolean.parseBoolean(f[2]); c.title = f[3];
			channels.put(c.id, c);
			break;
		case "role":
			f = fields(line, 4);
			users.get(num(f[1])).roles.put(num(f[2]), num(f[3]));
			break;
		case "filter":
			f = fields(line, 3);
			filters.put(num(f[1]), f[2]);
			break;
		case "poi":
			f = fields(line, 10);
			Poi p = new Poi();
			p.id = num(f[1]); p.group = num(f[2]); p.filter = num(f[3]);
			p.lat = Double.parseDouble(f[4]); p.lng = Double.parseDouble(f[5]);
			p.icon = f[6]; p.mainImage = num(f[7]);
			for (String i : f[8].split(",")) {
				if (!i.trim().isEmpty()) {
					p.images.add(num(i));
				}
			}
			p.title = f[9];
			pois.put(p.id, p);
			break;
		case "attr":
			f = fields(line, 5);
			pois.get(num(f[1])).attrs.add(new String[] { f[2], f[3], f[4] });
			break;
		case "descr":
			f = fields(line, 3);
			pois.get(num(f[1])).descr += f[2];
			break;
		case "media":
			f = fields(line, 5);
			Media m = new Media();
			m.id = num(f[1]); m.poi = num(f[2]); m.type = f[3]; m.name = f[4];
			media.put(m.id, m);
			break;
		case "mail":
			f = fields(line, 7);
			Mail ml = new Mail();
			ml.id = num(f[1]); ml.from = num(f[2]); ml.to = num(f[3]);
			ml.time = seedTime(f[4]); ml.subject = f[5]; ml.text = f[6];
			mails.put(ml.id, ml);
			break;
		default:
			throw new IllegalArgumentException("unknown kind " + kind);
		}
	}

	/** The next free id; ids start at 2 since the app takes a user id <= 1 as a failed login. */
	static int nextId(Set<Integer> ids) {
		int max = 1;
		for (int id : ids) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	int newImageId() { return ++lastImageId; }

	User userByMail(String mail) {
		for (User u : users.values()) {
			if (u.mail.equalsIgnoreCase(mail.trim())) {
				return u;
			}
		}
		return null;
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Map<String, Object> poiJson(Poi p) {
		List<Object> attrs = new ArrayList<>();
		for (String[] a : p.attrs) {
			attrs.add(Json.obj("name", a[0], "label", a[1], "value", a[2]));
		}
		return Json.obj("id", p.id, "title", p.title, "descr", p.descr, "lat", p.lat, "lng", p.lng,
				"icon", p.icon, "group", p.group, "filter", p.filter, "mainimage", p.mainImage,
				"images", new ArrayList<Object>(p.images), "attributes", attrs);
	}
}
