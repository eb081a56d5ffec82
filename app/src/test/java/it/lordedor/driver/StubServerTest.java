package it.lordedor.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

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
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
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
