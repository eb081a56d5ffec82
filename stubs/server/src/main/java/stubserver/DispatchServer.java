/*
 * Stand-in for the dispatch server, the app's backend, which is no part of this project: a small HTTP
 * server on this machine that answers the app's requests from its own in-memory state (Backend) and
 * reads console commands (Console) on its standard input.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {

	private static final String CONDITIONS = "<!DOCTYPE html>\n<html lang=\"it\"><head><meta charset=\"utf-8\">"
			+ "<title>Condizioni generali</title></head><body>\n"
			+ "<h1>Condizioni generali di utilizzo</h1>\n"
			+ "<p>Il servizio mette in contatto i tassisti registrati con i clienti che chiedono una corsa.</p>\n"
			+ "<ol>\n"
			+ "<li>Il tassista dichiara di avere la licenza e i documenti richiesti dalla legge e di mantenerli validi.</li>\n"
			+ "<li>I dati del profilo devono essere veri e aggiornati; il numero di cellulare viene verificato con un SMS.</li>\n"
			+ "<li>La posizione del taxi viene inviata al server solo mentre l'app è in uso e il taxi è visibile ai clienti.</li>\n"
			+ "<li>Accettando una richiesta il tassista si impegna a raggiungere il cliente; se rinuncia deve annullare la corsa dall'app.</li>\n"
			+ "<li>Il prezzo della corsa è quello del tassametro; il pagamento digitale è facoltativo per il cliente.</li>\n"
			+ "<li>I dati personali sono trattati solo per il servizio e non sono ceduti a terzi.</li>\n"
			+ "</ol>\n</body></html>\n";

	private final Backend backend = new Backend();
	private final Console console = new Console(backend);
	private final HttpServer http;
	private final ExecutorService executor;

	private DispatchServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::serve);
		http.start();
	}

	/** Starts a server with an empty state on the port (all local addresses). */
	public static DispatchServer start(int port) {
		try {
			return new DispatchServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException("porta " + port + " non disponibile", e);
		}
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Runs one console line and returns what it prints. */
	public String command(String consoleLine) {
		return console.command(consoleLine);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("port", 8765);
		DispatchServer server = start(port);
		System.out.println("Server di smistamento (stand-in) su http://localhost:" + port + " - 'help' per i comandi");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String out = server.command(line);
			if (!out.isEmpty()) System.out.println(out);
		}
		// senza console (stdin chiuso) il server resta in ascolto fino all'interruzione
	}

	// ------------------------------------------------------------------ HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (method.equals("GET") && path.startsWith("/image")) {
				byte[] img = backend.image(query(ex.getRequestURI().getRawQuery()).get("img"));
				if (img == null) send(ex, 404, "text/plain; charset=utf-8", "immagine non trovata".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "image/jpeg", img);
			} else if (method.equals("GET") && path.startsWith("/conditions")) {
				send(ex, 200, "text/html; charset=utf-8", CONDITIONS.getBytes(StandardCharsets.UTF_8));
			} else if (!method.equals("POST")) {
				send(ex, 404, "text/plain; charset=utf-8", "non trovato".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/gcm")) {
				gcm(path.startsWith("/gcm/unregister"), new String(body, StandardCharsets.UTF_8));
				send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
				String session = query(ex.getRequestURI().getRawQuery()).get("session");
				sendJson(ex, upload(contentType, body, session));
			} else {
				String text = new String(body, StandardCharsets.UTF_8);
				if (text.startsWith("json=")) text = text.substring(5);
				// l'app invia il JSON così com'è; un corpo codificato come un form è accettato lo stesso
				if (text.startsWith("%7B") || text.startsWith("%7b")) text = URLDecoder.decode(text, StandardCharsets.UTF_8);
				sendJson(ex, backend.handle(text));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void sendJson(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** Query or form pairs; GCMServerUtilities writes its values as they are, not encoded. */
	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return m;
	}

	private void gcm(boolean unregister, String body) {
		Map<String, String> p = query(body.trim());
		String regId = p.get("regId");
		if (regId == null || regId.isEmpty()) return;
		synchronized (backend) {
			if (unregister) {
				backend.pushIds.remove(regId);
				System.out.println("GCM: dispositivo rimosso " + regId);
			} else {
				backend.pushIds.put(regId, new String[] { p.get("clientId"), p.get("session") });
				System.out.println("GCM: dispositivo registrato " + regId);
			}
		}
	}

	/** POST /uploadfile (multipart: session, remove_only, userfile): stores or removes the avatar. */
	private String upload(String contentType, byte[] body, String querySession) {
		Map<String, byte[]> parts = multipart(contentType, body);
		String session = parts.containsKey("session") ? new String(parts.get("session"), StandardCharsets.UTF_8) : querySession;
		String type = "uploadfile";
		synchronized (backend) {
			Backend.Driver d = backend.bySession(session);
			if (d == null) return Backend.reply(type, session, Backend.EXPIRED_SESSION, null);
			boolean removeOnly = parts.containsKey("remove_only") && new String(parts.get("remove_only"), StandardCharsets.UTF_8).trim().equals("1");
			byte[] file = parts.get("userfile");
			JsonObject out = new JsonObject();
			if (removeOnly) {
				backend.removeImage(d);
			} else if (file == null || file.length == 0) {
				return Backend.reply(type, session, Backend.UPLOAD_VALIDATION, null);
			} else {
				backend.saveImage(d, file);
			}
			out.addProperty("avatar", d.avatar);
			return Backend.reply(type, session, Backend.OK, out);
		}
	}

	/** The parts of a multipart/form-data body by field name (bytes kept as sent). */
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		int b = contentType.indexOf("boundary=");
		if (b < 0) return parts;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		// ISO-8859-1 maps each byte to one char, so the text can be cut and turned back into bytes
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = all.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (all.startsWith("--", start)) break;
			int next = all.indexOf("\r\n" + delimiter, start);
			if (next < 0) break;
			String part = all.substring(start, next);
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0) {
				String headers = part.substring(0, headersEnd);
				Matcher m = PART_NAME.matcher(headers);
				if (m.find()) parts.put(m.group(1), part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
			}
			pos = next + 2;
		}
		return parts;
	}
}
