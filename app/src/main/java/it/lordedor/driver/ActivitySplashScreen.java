/*
 * Shows the splash layout, then opens the login form with a fade and finishes itself. A background
 * thread waits up to the configured number of milliseconds on its own monitor, and a touch calls
 * notifyAll on that same thread object to end the wait early. Both paths reach one finally block
 * that starts the login form.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class ActivitySplashScreen extends Activity
{
	/**
	 * Milliseconds, replaced from resources in onCreate; a value of 0 makes wait block until a
	 * touch notifies.
	 */
	protected static int SPLASH_DURATION = 1000;
	protected static boolean LOG = false;
	protected Thread splashThread;
	protected static String TAG = "";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		LOG = getResources().getBoolean(R.bool.app_log);
		TAG = getResources().getString(R.string.app_name) + " - SplashScreen";
		SPLASH_DURATION = getResources().getInteger(R.integer.app_splash_duration);

		final ActivitySplashScreen splashScreen = this;
		splashThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					if(LOG) Log.d(TAG,"Run - SplashScreen ON");
					// Here this is the thread itself, the same object onTouchEvent locks; wait
					// needs its monitor held or it throws IllegalMonitorStateException.
					synchronized (this)
					{
						wait(SPLASH_DURATION);
					}
				}
				catch (Exception e)
				{
					if(LOG) Log.d(TAG,"Run - Exception: "+ e.getClass().getName(),e);
					// The return still runs the finally block first, so an interrupted wait also
					// goes on to the login form.
					return;
				}
				finally
				{
					if(LOG) Log.d(TAG,"Run - SplashScreen OFF");
					Intent intent = new Intent(splashScreen,ActivityFormLogin.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			}
		};
		splashThread.start();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Only a press ends the wait early, and every touch event is reported as handled.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(LOG) Log.d(TAG,"onTouchEvent - SplashScreen END");
			synchronized (splashThread)
			{
				splashThread.notifyAll();
			}
		}
		return true;
	}
}
