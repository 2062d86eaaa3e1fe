/*
 * Shows the bundled help page in a WebView and lets the action bar's home button navigate up to
 * the parent screen.
 */
package ca.norrivan.agendacore;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

public class HelpActivity extends Activity {

	WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

        // Relies on the theme supplying an action bar, since getActionBar returns null when none
        // exists.
        ActionBar actionBar = getActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBar.setIcon(R.drawable.buttonclose_white);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The android_asset path maps to the app's packaged assets folder.
        String url = "file:///android_asset/help.html";
		webView = (WebView) findViewById(R.id.htmlContent);
		webView.loadUrl(url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_help, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean returner = true;
	    switch (item.getItemId()) {
	        
	        case android.R.id.home:
	            // Needs a parent activity declared for this screen in the manifest to know where
	            // to go.
	            NavUtils.navigateUpFromSameTask(this);
	            break;
	        default:
	            // Other items are left to the framework, and its result is returned.
	            returner = super.onOptionsItemSelected(item);
	            break;
	    }
	    return returner;
	}
}
