/*
 * Stand-in for the dispatch server, the app's backend, which is no part of this project: its console,
 * typed on standard input, which stands for the passenger side (the passenger app is no part of this
 * project either) and sets up drivers for a trial.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class Console {

	static final String HELP = String.join("\n",
			"comandi:",
			"  help                          questo elenco",
			"  driver EMAIL PASSWORD         aggiunge un tassista confermato; stampa il suo id",
			"  login EMAIL                   apre una sessione per lui come driverLogin; stampa la sessione",
			"  sms EMAIL                     il codice SMS inviato alla sua registrazione",
			"  mail EMAIL                    la nuova password inviata per e-mail (driverResetPassword)",
			"  request LAT LNG INDIRIZZO...  nuova richiesta di corsa aperta; stampa il suo id",
			"  take CORSA EMAIL              un altro tassista prende la richiesta",
			"  state CORSA 9|3|5             stato della corsa: 9 a bordo, 3 in consegna, 5 annullata",
			"  close CORSA METRI SECONDI     la corsa finisce e va nello storico del tassista",
			"  payment CORSA 1|2|3|5         pagamento: 1 richiesto, 2 in attesa, 3 pagato, 5 annullato",
			"  taxi EMAIL LAT LNG            mette il taxi del tassista in una posizione",
			"  gcm                           i dispositivi registrati per le notifiche push",
			"  show                          tassisti, sessioni e corse");

	private final Backend b;

	Console(Backend backend) {
		this.b = backend;
	}

	String command(String line) {
		String[] w = line == null ? new String[0] : line.trim().split("\\s+");
		if (w.length == 0 || w[0].isEmpty()) return "";
		synchronized (b) {
			try {
				return run(w[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(w, 1, w.length));
			} catch (NumberFormatException e) {
				return "errore: numero non valido (" + e.getMessage() + ")";
			}
		}
	}

	private String run(String cmd, String[] a) {
		switch (cmd) {
		case "help":
			return HELP;
		case "driver": {
			if (a.length != 2) return "uso: driver EMAIL PASSWORD";
			if (b.byEmail(a[0]) != null) return "errore: e-mail gia' in uso: " + a[0];
			Backend.Driver d = b.addDriver(a[0], a[1], true);
			fill(d);
			return String.valueOf(d.id);
		}
		case "login": {
			if (a.length != 1) return "uso: login EMAIL";
			Backend.Driver d = b.byEmail(a[0]);
			if (d == null) return "errore: tassista sconosciuto: " + a[0];
			if (!d.confirmed) return "errore: tassista non confermato: " + a[0];
			return b.openSession(d);
		}
		case "sms": case "mail": {
			if (a.length != 1) return "uso: " + cmd + " EMAIL";
			Backend.Driver d = b.byEmail(a[0]);
			if (d == null) return "errore: tassista sconosciuto: " + a[0];
			String sent = cmd.equals("sms") ? d.smsCode : d.lastMail;
			return sent.isEmpty() ? "errore: " + (cmd.equals("sms") ? "nessun SMS inviato" : "nessuna e-mail inviata") + " a " + a[0] : sent;
		}
		case "request": {
			if (a.length < 3) return "uso: request LAT LNG INDIRIZZO...";
			String address = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
			return String.valueOf(b.addRide(Double.parseDouble(a[0]), Double.parseDouble(a[1]), address).id);
		}
		case "take": {
			if (a.length != 2) return "uso: take CORSA EMAIL";
			Backend.Ride r = b.rides.get(Integer.parseInt(a[0]));
			Backend.Driver d = b.byEmail(a[1]);
			if (r == null) return "errore: corsa sconosciuta: " + a[0];
			if (d == null) return "errore: tassista sconosciuto: " + a[1];
			if (r.state != Backend.OPEN) return "errore: la corsa " + r.id + " non e' aperta";
			r.taxi = d.id;
			r.state = Backend.ASSIGNED;
			return "corsa " + r.id + " presa da " + d.email();
		}
		case "state": {
			if (a.length != 2) return "uso: state CORSA 9|3|5";
			Backend.Ride r = b.rides.get(Integer.parseInt(a[0]));
			int s = Integer.parseInt(a[1]);
			if (r == null) return "errore: corsa sconosciuta: " + a[0];
			if (s != Backend.ON_BOARD && s != Backend.DELIVERING && s != Backend.CANCELLED) return "uso: state CORSA 9|3|5";
			if (r.state == Backend.CLOSED || r.state == Backend.CANCELLED) return "errore: la corsa " + r.id + " e' gia' finita";
			if (s != Backend.CANCELLED && r.taxi == null) return "errore: la corsa " + r.id + " non ha un taxi";
			r.state = s;
			return "corsa " + r.id + ": stato " + s;
		}
		case "close": {
			if (a.length != 3) return "uso: close CORSA METRI SECONDI";
			Backend.Ride r = b.rides.get(Integer.parseInt(a[0]));
			if (r == null) return "errore: corsa sconosciuta: " + a[0];
			if (r.taxi == null || r.state == Backend.CLOSED || r.state == Backend.CANCELLED) return "errore: la corsa " + r.id + " non e' in corso";
			r.meters = Integer.parseInt(a[1]);
			r.seconds = Integer.parseInt(a[2]);
			r.state = Backend.CLOSED;
			r.closed = new Date();
			return "corsa " + r.id + " chiusa: " + r.meters + " m, " + r.seconds + " s";
		}
		case "payment": {
			if (a.length != 2) return "uso: payment CORSA 1|2|3|5";
			Backend.Ride r = b.rides.get(Integer.parseInt(a[0]));
			int s = Integer.parseInt(a[1]);
			if (r == null) return "errore: corsa sconosciuta: " + a[0];
			if (s != 1 && s != 2 && s != 3 && s != 5) return "uso: payment CORSA 1|2|3|5";
			if (r.taxi == null) return "errore: la corsa " + r.id + " non ha un taxi";
			r.payment = s;
			return "corsa " + r.id + ": pagamento " + s;
		}
		case "taxi": {
			if (a.length != 3) return "uso: taxi EMAIL LAT LNG";
			Backend.Driver d = b.byEmail(a[0]);
			if (d == null) return "errore: tassista sconosciuto: " + a[0];
			d.lat = Double.parseDouble(a[1]);
			d.lng = Double.parseDouble(a[2]);
			return "taxi di " + d.email() + " in " + d.lat + ", " + d.lng;
		}
		case "gcm": {
			if (b.pushIds.isEmpty()) return "nessun dispositivo registrato";
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, String[]> e : b.pushIds.entrySet()) {
				if (s.length() > 0) s.append('\n');
				s.append(e.getKey()).append(" clientId=").append(e.getValue()[0]).append(" session=").append(e.getValue()[1]);
			}
			return s.toString();
		}
		case "show":
			return show();
		default:
			return "comando sconosciuto: " + cmd + " (help per l'elenco)";
		}
	}

	/** A driver added from the console gets a complete profile, so every profile screen can show it. */
	private static void fill(Backend.Driver d) {
		String name = d.email().split("@")[0];
		String[][] values = { { "numero_licenza", "L" + d.id }, { "nome", name }, { "cognome", "Prova" },
				{ "date_of_birth", "01/01/1980" }, { "telefono", String.format(Locale.ROOT, "3934%08d", d.id) },
				{ "telefono_visibile", "1" }, { "sesso", "Maschio" },
				{ "targa", String.format(Locale.ROOT, "TX%03dAA", d.id % 1000) }, { "colore", "Bianco" },
				{ "numero_posti", "4" }, { "marca", "FIAT" }, { "modello", "Punto" } };
		for (String[] v : values) d.profile.put(v[0], new JsonPrimitive(v[1]));
		JsonArray languages = new JsonArray();
		languages.add("it");
		d.profile.put("lingue_parlate", languages);
		JsonArray payments = new JsonArray();
		payments.add("cash");
		d.profile.put("tipologia_pagamento", payments);
	}

	private String show() {
		StringBuilder s = new StringBuilder("tassisti:");
		for (Backend.Driver d : b.drivers.values()) {
			s.append("\n  ").append(d.id).append(' ').append(d.email())
					.append(d.confirmed ? " confermato" : " da confermare")
					.append(d.active == 1 ? " visibile" : " nascosto")
					.append(d.lat == null ? " senza posizione" : " in " + d.lat + ", " + d.lng)
					.append(" avatar ").append(d.avatar);
		}
		s.append("\nsessioni:");
		for (Map.Entry<String, Integer> e : b.sessions.entrySet()) {
			s.append("\n  ").append(e.getKey()).append(" -> ").append(e.getValue());
		}
		s.append("\ncorse:");
		for (Backend.Ride r : b.rides.values()) {
			s.append("\n  ").append(r.id).append(" stato ").append(r.state)
					.append(r.taxi == null ? " senza taxi" : " taxi " + r.taxi)
					.append(" \"").append(r.address).append("\" ").append(r.lat).append(", ").append(r.lng)
					.append(" pagamento ").append(r.payment);
			if (r.costo != null) s.append(" importo ").append(Backend.euro(r.costo));
			if (r.state == Backend.CLOSED) s.append(" ").append(r.meters).append(" m ").append(r.seconds).append(" s");
		}
		return s.toString();
	}
}
