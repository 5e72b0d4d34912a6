/*
 * Shows a zoomable WebView of the bundled gains.html page, with an options menu whose close item
 * finishes the activity.
 */
package keno.pack;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class GainsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tableau_gains);
		
		WebView webViewGains = (WebView) findViewById(R.id.webViewGains);
		webViewGains.getSettings().setBuiltInZoomControls(true);
	
		// The android_asset URL reads the page from the app's packaged assets.
		webViewGains.loadUrl("file:///android_asset/gains.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gains, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id)
		{
			case R.id.gainsFermer:
				finish();
				// Returning true marks the close item handled; any other item goes to the default
				// handling.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
