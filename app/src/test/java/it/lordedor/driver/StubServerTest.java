/*
 * Each test gets a fresh DispatchServer on the port of the app's own server URL, so the app's
 * requests reach it unchanged. console() sends that server a command line and returns its answer.
 * latestToast() and waitUntil() let tests observe what the app showed, and waitUntil() idles the
 * main looper each round so work posted to it runs. HeldServer is a loopback HTTP server whose
 * requests all wait for one shared reply. downUrl() uses a HeldServer only to obtain a port, which
 * it then leaves closed.
 */
package it.lordedor.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchServer;

/**
 * Base of the tests that run the app against the stub dispatch server, started in this process
 * on the port of R.string.app_server_url before each test and stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
	protected DispatchServer server;

	@Before
	public void startServer() throws Exception {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_server_url)).getPort();
		server = DispatchServer.start(port);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String console(String line) {
		return server.command(line);
	}

	/** The text of the last toast the app showed (ClassFunctions.showMessageCenter). */
	protected String latestToast() {
		Toast t = ShadowToast.getLatestToast();
		// The app's toast uses a custom layout, so its text is read from the toast_text view; with
		// no toast yet this gives an empty string.
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/**
	 * A server on this machine that holds every request until answer() gives the reply (the same
	 * for all), or for 30 s, after which it answers with an empty body and gaveUp() tells so.
	 */
	protected static class HeldServer implements AutoCloseable {
		private final HttpServer http;
		private final ExecutorService threads = Executors.newCachedThreadPool();
		private final CompletableFuture<String> reply = new CompletableFuture<>();
		private volatile boolean gaveUp;

		HeldServer() throws IOException {
			// Port 0 lets the system pick a free loopback port, which url() reads back.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", exchange -> {
				String json;
				try {
					// Each request holds a pool thread until the reply is set. The cached pool
					// grows as needed, so concurrent requests all wait rather than queue.
					json = reply.get(30, TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					gaveUp = true;
					json = "";
				} catch (Exception e) {
					// Any other failure, such as an interrupt, also answers with an empty body but
					// does not set gaveUp.
					json = "";
				}
				byte[] body = json.getBytes(StandardCharsets.UTF_8);
				// A length of -1 tells HttpServer there is no body, so an empty reply is sent
				// without one.
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			http.setExecutor(threads);
			http.start();
		}

		String url() {
			return "http://localhost:" + http.getAddress().getPort();
		}

		void answer(String json) {
			reply.complete(json);
		}

		boolean gaveUp() {
			return gaveUp;
		}

		@Override
		public void close() {
			// Releases held requests with an empty reply before stopping; complete does nothing if
			// answer() already gave one.
			reply.complete("");
			http.stop(0);
			threads.shutdown();
		}
	}

	/** The address of a server that is down: nothing listens at it. */
	protected static String downUrl() throws IOException {
		// The server is closed on return, so nothing listens at the port it was given.
		try (HeldServer down = new HeldServer()) {
			return down.url();
		}
	}

	/** Runs the main looper until cond holds, failing with what after 20 s. */
	protected void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail(what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail(what);
			}
		}
	}
}
