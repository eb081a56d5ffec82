/*
 * Stand-in for the dispatch server, the app's backend, which is no part of this project: the state
 * (drivers, sessions, ride requests and rides, positions, avatars, push ids) and the answers to the
 * app's JSON requests, written from what the app sends and reads.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Every method that reads or changes the state is synchronized on this object. */
class Backend {

	// codici di ritorno (header.code) come li legge l'app (ClassJsonDecode)
	static final int OK = 1, GENERIC = -1, NOT_FOUND = -2, EXPIRED_SESSION = -3, SMS_FAILURE = -4,
			REGISTRATION_FAILED = -6, INVALID_PIN = -7, TYPE_NOT_VALUED = -8, UPLOAD_VALIDATION = -9,
			TAXI_DISABLED = -11, INVALID_PASSWORD = -12, FORM_VALIDATION = -13, RIDE_NOT_FOUND = -16,
			TYPE_NOT_FOUND = -55;

	// stati della corsa
	static final int OPEN = 1, ASSIGNED = 2, DELIVERING = 3, CLOSED = 4, CANCELLED = 5, ON_BOARD = 9;

	static final int MIN_PASSWORD = 6;

	// id unici nel processo: i test avviano un server nuovo per ogni prova nella stessa JVM
	private static final AtomicInteger nextDriverId = new AtomicInteger(1);
	private static final AtomicInteger nextRideId = new AtomicInteger(1);
	private static final AtomicInteger nextImage = new AtomicInteger(1);

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private static final String[] PROFILE_TEXT = { "numero_licenza", "nome", "cognome", "e_mail",
			"date_of_birth", "telefono", "telefono_visibile", "sesso", "id_comune", "targa", "colore",
			"numero_posti", "marca", "modello", "station_wagon", "trasporto_disabili",
			"trasporto_animali", "aria_condizionata", "wifi", "ecologico", "email_paypal" };
	private static final String[] PROFILE_FLAGS = { "telefono_visibile", "station_wagon",
			"trasporto_disabili", "trasporto_animali", "aria_condizionata", "wifi", "ecologico" };
	private static final String[] PROFILE_LISTS = { "lingue_parlate", "tipologia_pagamento" };
	/** Required at registration; the profile edit sends the fields from e_mail on. */
	private static final String[] REQUIRED = { "numero_licenza", "nome", "cognome", "password", "e_mail",
			"date_of_birth", "telefono", "sesso", "targa", "numero_posti", "marca", "modello" };
	private static final int REQUIRED_EDIT = 4;

	static class Driver {
		int id;
		String password;
		boolean confirmed;
		String smsCode = "";
		String lastMail = "";
		/** Profile fields by their names in the replies: text, or JsonArray for the two lists. */
		Map<String, JsonElement> profile = new LinkedHashMap<>();
		Double lat, lng;
		int active = 1;
		String avatar = "no_avatar.png";

		String email() {
			return text(profile.get("e_mail"));
		}
	}

	static class Ride {
		int id;
		double lat, lng;
		String address, phone;
		int seats = 1;
		Date inserted = new Date();
		Date closed;
		int state = OPEN;
		Integer taxi;
		int meters, seconds;
		int payment;
		Integer costo;
	}

	final Map<Integer, Driver> drivers = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new LinkedHashMap<>();
	final Map<Integer, Ride> rides = new LinkedHashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	/** regId -> clientId and session as GCMServerUtilities posts them. */
	final Map<String, String[]> pushIds = new LinkedHashMap<>();
	private final Random random = new SecureRandom();

	// ------------------------------------------------------------------ lookups

	synchronized Driver byEmail(String email) {
		if (email == null) return null;
		for (Driver d : drivers.values()) {
			if (email.trim().equalsIgnoreCase(d.email())) return d;
		}
		return null;
	}

	synchronized Driver bySession(String session) {
		Integer id = session == null ? null : sessions.get(session);
		return id == null ? null : drivers.get(id);
	}

	// ------------------------------------------------------------------ actions shared with the console

	synchronized Driver addDriver(String email, String password, boolean confirmed) {
		Driver d = new Driver();
		d.id = nextDriverId.getAndIncrement();
		d.password = password;
		d.confirmed = confirmed;
		drivers.put(d.id, d);
		for (String f : PROFILE_TEXT) d.profile.put(f, new JsonPrimitive(""));
		for (String f : PROFILE_FLAGS) d.profile.put(f, new JsonPrimitive("0"));
		for (String f : PROFILE_LISTS) d.profile.put(f, new JsonArray());
		d.profile.put("id_comune", JsonNull.INSTANCE);
		d.profile.put("e_mail", new JsonPrimitive(email.trim()));
		return d;
	}

	synchronized String openSession(Driver d) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 40; i++) s.append(Character.forDigit(random.nextInt(16), 16));
		sessions.put(s.toString(), d.id);
		return s.toString();
	}

	synchronized Ride addRide(double lat, double lng, String address) {
		Ride r = new Ride();
		r.id = nextRideId.getAndIncrement();
		r.lat = lat;
		r.lng = lng;
		r.address = address;
		// il numero del cliente: l'app passeggero non c'e', il server ne da' uno per corsa
		r.phone = String.format(Locale.ROOT, "39333%07d", r.id);
		rides.put(r.id, r);
		return r;
	}

	String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append((char) ('0' + random.nextInt(10)));
		return s.toString();
	}

	synchronized String saveImage(Driver d, byte[] data) {
		if (!"no_avatar.png".equals(d.avatar)) images.remove(d.avatar);
		d.avatar = "img_" + d.id + "_" + nextImage.getAndIncrement() + ".jpeg";
		images.put(d.avatar, data);
		return d.avatar;
	}

	synchronized void removeImage(Driver d) {
		images.remove(d.avatar);
		d.avatar = "no_avatar.png";
	}

	synchronized byte[] image(String name) {
		return name == null ? null : images.get(name);
	}

	// ------------------------------------------------------------------ JSON requests

	/** Answers one request body (the JSON after "json=") with the whole reply as text. */
	synchronized String handle(String body) {
		JsonObject in;
		try {
			in = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			return reply(null, null, GENERIC, null);
		}
		String type = text(in.get("type"));
		String session = text(in.get("session"));
		if (type == null || type.isEmpty()) return reply(null, session, TYPE_NOT_VALUED, null);
		switch (type) {
		case "driverLogin": return login(type, in);
		case "driverRegistration": return register(type, in);
		case "driverVerifyMobile": return verify(type, in);
		case "driverResetPassword": return resetPassword(type, in);
		case "driverRefreshSession": case "driverLogout": case "driverGetCalls":
		case "driverGetCurrentRide": case "driverAcceptCall": case "driverCancelRide":
		case "driverUpdatePosition": case "driverNearbyTaxis": case "driverHideTaxi":
		case "driverGetRides": case "driverGetData": case "driverUpdateData":
		case "driverChangePassword": case "driverUpdateRidePayment":
			Driver d = bySession(session);
			if (d == null) return reply(type, session, EXPIRED_SESSION, null);
			return withSession(type, session, d, in);
		default:
			return reply(type, session, TYPE_NOT_FOUND, null);
		}
	}

	private String withSession(String type, String session, Driver d, JsonObject in) {
		JsonObject out = null;
		int code = OK;
		switch (type) {
		case "driverRefreshSession":
			break;
		case "driverLogout":
			sessions.remove(session);
			break;
		case "driverGetData":
			out = profile(d);
			break;
		case "driverUpdateData":
			code = updateData(d, in);
			break;
		case "driverChangePassword": {
			String old = text(in.get("password_old")), nu = text(in.get("password_new"));
			if (old == null || !old.equals(d.password)) code = NOT_FOUND;
			else if (nu == null || nu.length() < MIN_PASSWORD) code = INVALID_PASSWORD;
			else d.password = nu;
			break;
		}
		case "driverUpdatePosition": {
			Double lat = number(in.get("lat")), lng = number(in.get("lng"));
			if (lat == null || lng == null) code = FORM_VALIDATION;
			else { d.lat = lat; d.lng = lng; }
			break;
		}
		case "driverNearbyTaxis":
			out = nearby(d, in);
			break;
		case "driverHideTaxi": {
			Double hide = number(in.get("hide"));
			d.active = (hide != null && hide.intValue() == 1) ? 0 : 1;
			out = new JsonObject();
			out.addProperty("active", d.active);
			break;
		}
		case "driverGetCalls": {
			JsonArray list = new JsonArray();
			for (Ride r : rides.values()) {
				if (r.state == OPEN) list.add(rideJson(r));
			}
			out = new JsonObject();
			out.add("list", list);
			break;
		}
		case "driverGetRides": {
			List<Ride> mine = new ArrayList<>();
			for (Ride r : rides.values()) {
				if (r.state == CLOSED && Integer.valueOf(d.id).equals(r.taxi)) mine.add(0, r);
			}
			JsonArray list = new JsonArray();
			for (Ride r : mine) list.add(rideJson(r));
			out = new JsonObject();
			out.add("list", list);
			break;
		}
		default: {
			// le richieste su una corsa: id_corsa
			Double n = number(in.get("id_corsa"));
			Ride r = n == null ? null : rides.get(n.intValue());
			boolean mine = r != null && Integer.valueOf(d.id).equals(r.taxi);
			boolean active = r != null && (r.state == ASSIGNED || r.state == ON_BOARD || r.state == DELIVERING);
			switch (type) {
			case "driverAcceptCall":
				if (r == null || r.state == CANCELLED || (mine && r.state == CLOSED)) code = GENERIC;
				else if (r.taxi != null && !mine) code = TAXI_DISABLED;
				else if (r.state == OPEN) { r.taxi = d.id; r.state = ASSIGNED; }
				break;
			case "driverCancelRide":
				// il tassista rinuncia: la richiesta torna aperta per gli altri taxi
				if (!mine || !active) code = GENERIC;
				else { r.taxi = null; r.state = OPEN; r.payment = 0; r.costo = null; }
				break;
			case "driverGetCurrentRide":
				if (!mine) code = RIDE_NOT_FOUND;
				else {
					out = new JsonObject();
					out.addProperty("idCorsa", r.id);
					out.addProperty("stato", r.state);
					JsonObject payment = new JsonObject();
					payment.addProperty("status", r.payment);
					out.add("payment", payment);
				}
				break;
			case "driverUpdateRidePayment": {
				Double costo = number(in.get("costo"));
				if (!mine || r.state == CANCELLED) code = RIDE_NOT_FOUND;
				else if (costo == null || costo.intValue() <= 0) {
					r.costo = null;
					r.payment = CANCELLED;
					System.out.println("Pagamento corsa " + r.id + ": annullato dal tassista");
				} else {
					r.costo = costo.intValue();
					r.payment = 2;
					System.out.println("Pagamento corsa " + r.id + ": chiesti " + euro(r.costo) + " EUR al cliente");
				}
				break;
			}
			}
		}
		}
		return reply(type, session, code, out);
	}

	private String login(String type, JsonObject in) {
		Driver d = byEmail(text(in.get("e_mail")));
		String password = text(in.get("password"));
		if (d == null || password == null || !password.equals(d.password)) return reply(type, null, NOT_FOUND, null);
		if (!d.confirmed) return reply(type, null, TAXI_DISABLED, null);
		JsonObject out = new JsonObject();
		out.addProperty("id", d.id);
		return reply(type, openSession(d), OK, out);
	}

	private String register(String type, JsonObject in) {
		String missing = missing(in, true);
		if (missing != null) return reply(type, null, FORM_VALIDATION, null);
		if (byEmail(text(in.get("e_mail"))) != null) return reply(type, null, REGISTRATION_FAILED, null);
		String phone = text(in.get("telefono"));
		if (!isPhone(phone)) return reply(type, null, SMS_FAILURE, null);
		Driver d = addDriver(text(in.get("e_mail")), text(in.get("password")), false);
		store(d, in);
		d.smsCode = digits(5);
		// No SMS goes out from this stub: the code is only printed here and kept in smsCode, where
		// the console's sms command reads it back.
		System.out.println("SMS a +" + phone.replace(" ", "").replace("+", "") + ": LorDedor Driver, il tuo codice di conferma e' " + d.smsCode);
		JsonObject out = new JsonObject();
		out.addProperty("id", d.id);
		return reply(type, null, OK, out);
	}

	private String verify(String type, JsonObject in) {
		Double id = number(in.get("id"));
		Driver d = id == null ? null : drivers.get(id.intValue());
		if (d == null) return reply(type, null, NOT_FOUND, null);
		String pin = text(in.get("pin"));
		if (pin == null || d.smsCode.isEmpty() || !pin.trim().equals(d.smsCode)) return reply(type, null, INVALID_PIN, null);
		d.confirmed = true;
		return reply(type, null, OK, null);
	}

	private String resetPassword(String type, JsonObject in) {
		Driver d = byEmail(text(in.get("e_mail")));
		if (d == null) return reply(type, null, NOT_FOUND, null);
		String chars = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < 8; i++) p.append(chars.charAt(random.nextInt(chars.length())));
		d.password = p.toString();
		d.lastMail = d.password;
		// As with the SMS, no e-mail is sent: the new password is only printed and kept in
		// lastMail for the console's mail command.
		System.out.println("E-mail a " + d.email() + ": LorDedor Driver, la tua nuova password e' " + d.password);
		return reply(type, null, OK, null);
	}

	private int updateData(Driver d, JsonObject in) {
		if (missing(in, false) != null) return FORM_VALIDATION;
		Driver other = byEmail(text(in.get("e_mail")));
		if (other != null && other != d) return REGISTRATION_FAILED;
		store(d, in);
		Double lat = number(in.get("lat")), lng = number(in.get("lng")), active = number(in.get("active"));
		if (lat != null && lng != null) { d.lat = lat; d.lng = lng; }
		if (active != null) d.active = active.intValue() == 1 ? 1 : 0;
		return OK;
	}

	/** The first required field that the request leaves empty, or null. */
	private static String missing(JsonObject in, boolean registration) {
		for (int i = registration ? 0 : REQUIRED_EDIT; i < REQUIRED.length; i++) {
			String v = text(in.get(REQUIRED[i]));
			if (v == null || v.trim().isEmpty()) return REQUIRED[i];
		}
		for (String f : PROFILE_LISTS) {
			JsonElement e = in.get(f);
			if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) return f;
		}
		return null;
	}

	private static boolean isPhone(String phone) {
		return phone != null && phone.replace(" ", "").matches("\\+?[0-9]{8,15}");
	}

	/** Copies the profile fields the request carries; the toggles become "1" or "0". */
	private static void store(Driver d, JsonObject in) {
		for (String f : PROFILE_TEXT) {
			if (!in.has(f)) continue;
			JsonElement e = in.get(f);
			d.profile.put(f, e.isJsonNull() ? e : new JsonPrimitive(text(e).trim()));
		}
		for (String f : PROFILE_FLAGS) {
			if (in.has(f)) d.profile.put(f, new JsonPrimitive("1".equals(text(in.get(f))) ? "1" : "0"));
		}
		for (String f : PROFILE_LISTS) {
			JsonElement e = in.get(f);
			if (e == null || !e.isJsonArray()) continue;
			JsonArray list = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) list.add(text(x));
			d.profile.put(f, list);
		}
	}

	private JsonObject profile(Driver d) {
		JsonObject out = new JsonObject();
		out.addProperty("id", d.id);
		for (Map.Entry<String, JsonElement> e : d.profile.entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
		out.addProperty("lat", d.lat);
		out.addProperty("lng", d.lng);
		out.addProperty("active", String.valueOf(d.active));
		out.addProperty("avatar", d.avatar);
		return out;
	}

	private JsonObject nearby(Driver me, JsonObject in) {
		Double latMin = number(in.get("lat_min")), latMax = number(in.get("lat_max"));
		Double lngMin = number(in.get("lng_min")), lngMax = number(in.get("lng_max"));
		JsonArray list = new JsonArray();
		for (Driver d : drivers.values()) {
			if (d == me || d.active != 1 || d.lat == null || d.lng == null || latMin == null
					|| latMax == null || lngMin == null || lngMax == null) continue;
			if (d.lat < latMin || d.lat > latMax || d.lng < lngMin || d.lng > lngMax) continue;
			JsonObject t = new JsonObject();
			t.addProperty("id", d.id);
			t.addProperty("lat", d.lat);
			t.addProperty("lng", d.lng);
			for (String f : new String[] { "nome", "cognome", "targa", "marca", "modello", "numero_posti" }) {
				t.add(f, d.profile.get(f).deepCopy());
			}
			t.addProperty("avatar", d.avatar);
			list.add(t);
		}
		JsonObject out = new JsonObject();
		out.add("drivers", list);
		return out;
	}

	private static JsonObject rideJson(Ride r) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		o.addProperty("rif_corsa", r.id);
		o.addProperty("stato", r.state);
		o.addProperty("rif_taxi", r.taxi);
		o.addProperty("partenza_indirizzo", r.address);
		o.addProperty("partenza_lat", r.lat);
		o.addProperty("partenza_lng", r.lng);
		o.addProperty("telefono", r.phone);
		JsonObject pref = new JsonObject();
		pref.addProperty("numero_posti", r.seats);
		o.add("preferenze", pref);
		o.addProperty("data_insert", f.format(r.inserted));
		o.addProperty("data_close", r.closed == null ? null : f.format(r.closed));
		o.addProperty("lunghezza", r.meters);
		o.addProperty("tempo_corsa", r.seconds);
		o.addProperty("costo", r.costo == null ? "0" : euro(r.costo));
		return o;
	}

	static String euro(int cents) {
		return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
	}

	/** header + content as the app reads them; text outside ASCII is written as escapes. */
	static String reply(String type, String session, Object code, JsonObject content) {
		JsonObject header = new JsonObject();
		header.addProperty("type", type);
		header.addProperty("session", session);
		if (code instanceof Number) header.addProperty("code", (Number) code);
		else header.addProperty("code", String.valueOf(code));
		JsonObject out = new JsonObject();
		out.add("header", header);
		out.add("content", content);
		return ascii(GSON.toJson(out));
	}

	static String ascii(String json) {
		StringBuilder s = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			if (c < 0x80) s.append(c);
			else s.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
		}
		return s.toString();
	}

	/** A value as text: a string as it is, a number as written, null for a missing value or null. */
	static String text(JsonElement e) {
		if (e == null || e.isJsonNull()) return null;
		if (e.isJsonPrimitive()) return e.getAsString();
		return e.toString();
	}

	static Double number(JsonElement e) {
		String s = text(e);
		if (s == null) return null;
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException x) {
			return null;
		}
	}
}
