/*
 * Each round idles the main looper, and any intent the current screen started that names a class
 * becomes the next screen. The loop ends only after 5 s without a new screen. Then the last
 * screen's window is drawn into a bitmap and saved as a PNG.
 */
package it.lordedor.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the launcher activity as a device would, against
 * the stub server already running at app_server_url, follows the screens it opens, then writes
 * what the last one shows to target/screen.png and names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 5000) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// An intent without a component, such as an implicit one, is dropped rather than
			// followed.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView().getRootView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the directory the tests run in.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Schermata raggiunta: " + screen.getClass().getSimpleName() + " - " + png.getAbsolutePath());
	}
}
