/*
 * Shows the page at the app_conditions_url string in a WebView, with a button that closes the
 * screen. Links clicked in the page open in the same WebView through MyWebViewClient.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ActivityFormConditions extends Activity {
	
	protected static String TAG = "";
	protected static String URL = "";
	
	protected static Button btnCANCEL = null;
	protected static WebView webCONDITIONS = null;
	protected static MyWebViewClient mywebviewclient = null;
	protected static boolean blnNETWORK = false;
	protected static ClassFunctions runFunction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conditions);
		
		runFunction = new ClassFunctions(ActivityFormConditions.this);
		runFunction.logDebug(TAG, "LOGIN - START", null);
		
		TAG = getString(R.string.app_name) + " - " + getLocalClassName();
		URL = getString(R.string.app_conditions_url);
		
		btnCANCEL = (Button)findViewById(R.id.btnConditionsCancel);
		webCONDITIONS = (WebView)findViewById(R.id.webConditions);
		
		try {
			//set the view client to webview
			mywebviewclient = new MyWebViewClient();
			webCONDITIONS.setWebViewClient(mywebviewclient);
			//load the url
			webCONDITIONS.loadUrl(URL);
			//Navigation listener - cancel button
			btnCANCEL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityFormConditions.this.finish();
				}
			});
		} catch (Exception e) {
			// A failure during setup is only logged, and the screen stays open; if loadUrl throws,
			// the cancel listener is never set.
			runFunction.logDebug(TAG, "onCreate - Exception: " + e.getClass().getName(), e);
		}
	}
	
	//Custom WebViewClient to set the click event on link
	protected class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Loads each link in this same view and returns true, so the WebView does not handle
		    // the URL a second time.
		    view.loadUrl(url); 
		    return true;
		}
	}
}
