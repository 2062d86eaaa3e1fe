/*
 * Shows an external website in a tab only after the user accepts a notice, remembered per urlTitle
 * in the default shared preferences under "TAB_AGREED__" plus the title. refresh, also run from
 * onResume, calls checkAgreement. If the flag is stored, checkAgreement hides the agree button and
 * returns true so agreed loads url. Otherwise it puts the notice HTML into the same web view and
 * leaves the button visible. Tapping the button hides it, stores the flag and loads url. The back
 * and reload buttons navigate history and rerun the agreement check.
 */
package ca.norrivan.agendacore;

import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

// Module
public class ModuleWebsite extends FragmentModule {
	private View view;
	private WebView webView;

	String url;
	String urlTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_website, container, false);

		webView = (WebView) view.findViewById(R.id.webView);
		
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		DisplayMetrics outMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
		if (outMetrics.density > 2f) {
			webView.setInitialScale(Math.round(outMetrics.density * 100f));
		}
	    
	    // Declared final so its own click listener can hide it.
	    final Button button = (Button) view.findViewById(R.id.agreebuttonweb);
	    button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	  button.setVisibility(View.INVISIBLE);
	        	  //set agreement status to true
				 final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				 // The flag is committed before agreed runs, so any later checkAgreement finds it
				 // and skips the notice.
				 preferences.edit().putBoolean("TAB_AGREED__" + urlTitle, true).commit();
	        	  //do agreed routines
	        	  agreed();
	        	}
	      });
	    
	    View webBack = view.findViewById(R.id.web_back);
	    webBack.setOnClickListener(new View.OnClickListener() {

	        @Override
	    	public void onClick(View v) {
					// On the first page there is no history, so the button does nothing.
					if (webView.canGoBack() == true) {
						webView.goBack();
					}
	        	}
	        ;

	      });
	    
	    View webReload = view.findViewById(R.id.web_reload);
	    webReload.setOnClickListener(new View.OnClickListener() {

	        @Override
	    	public void onClick(View v) {
	        			//check and load the webpage
					if (checkAgreement()) {
						agreed();
					}
					
	        	}
	        ;

	      });
	    
	    return view;
	}
	
	/**
	 * Replaces the web view's content, notice included, with url, which must already be assigned.
	 */
	public void agreed() {
		webView.loadUrl(url);
	}
	
	public boolean checkAgreement() {
		boolean isAgreed = false;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// For example, urlTitle "Library" gives "TAB_AGREED__Library", with a double underscore
		// unlike ModuleUnsafe's key, so the two modules never share a flag.
		if (preferences.getBoolean("TAB_AGREED__" + urlTitle, false)) {
			// The button is hidden each time the flag is found, because the flag may have been
			// stored in an earlier view.
			Button button = (Button) view.findViewById(R.id.agreebuttonweb);
			button.setVisibility(View.INVISIBLE);
			isAgreed = true;
		} else {
			String webViewString = "<h2>Notice:</h2><p>This tab connects to an external website or service:</p> " +
					"<p><span style='color: #2255cc;text-align:center;'><strong>" + urlTitle + "</strong></span></p>" + 
					"<p>and as such any information entered here is outside the normal control of this app and not subject to Example Software Ltd's privacy policy. Information entered here may be stored or transmitted through systems outside the country and operated by third parties.</p>" +
					"<p>Tap 'Agree' to continue on to the website/service.</p>";

			// The notice is shown in the main web view rather than a dialog, and the agree button
			// provides the acceptance.
			webView.loadData(webViewString, "text/html; charset=UTF-8", null);
			
		}
		
		return isAgreed;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void refresh() {
		// checkAgreement uses view and webView, so refresh does nothing until onCreateView has set
		// them.
		if (view != null) {
			if (checkAgreement()) {
				agreed();
			}
		}
	}

	/**
	 * Besides keeping followed links in this web view, the error, SSL, HTTP-auth and login
	 * callbacks only call the superclass, leaving WebViewClient's default handling in place.
	 */
	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
			super.onReceivedSslError(view, handler, error);
		}
		
	    @Override
	    public void onReceivedError(WebView view, int errorcode, String description, String failingurl)
	    {
	    	super.onReceivedError(view, errorcode, description, failingurl);
	    }

	    @Override
	    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
	    {
	    	super.onReceivedHttpAuthRequest(view, handler, host, realm);
	    }
	    
	    @Override
	    public void onReceivedLoginRequest (WebView view, String realm, String account, String args) 
	    {
	    	super.onReceivedLoginRequest(view, realm, account, args);
	    }
	}
}
