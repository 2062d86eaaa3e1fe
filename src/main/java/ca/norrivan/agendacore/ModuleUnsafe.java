/*
 * Loads a web page into a tab and asks the user, once per urlTitle, to acknowledge a notice before
 * calling agreed. The page is loaded in onCreateView regardless of the agreement state. onResume
 * runs checkAgreement, which either finds the flag stored in the default shared preferences or
 * opens a non-cancelable dialog whose button stores the flag and calls agreed. Here agreed has an
 * empty body.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Module
public class ModuleUnsafe extends FragmentModule {
	private View view;
	private WebView webView;

	String url;
	String urlTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_website, container, false);

		webView = (WebView) view.findViewById(R.id.webView);
		
		DisplayMetrics outMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
		if (outMetrics.density > 2f) {
			webView.setInitialScale(Math.round(outMetrics.density * 100f));
		}
		
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
	    // Reads url at view creation, so the field has to be assigned before the view is created.
	    webView.loadUrl(url);
	    
	    
	    return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// agreed runs here only when the flag was stored earlier; otherwise it is called from the
		// dialog button.
		if (checkAgreement()) {
			agreed();
		}
	}

	@Override
	public void refresh() {
		
	}
	
	public void agreed() {
	}
	
	/**
	 * Returns false even if the user agrees afterwards, because the dialog answers asynchronously
	 * through its button listener.
	 */
	public boolean checkAgreement() {
		boolean isAgreed = false;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// For example, urlTitle "Library" gives the key "TAB_AGREED_Library"; this
		// single-underscore prefix keeps these flags separate from ModuleWebsite's
		// double-underscore keys.
		if (preferences.getBoolean("TAB_AGREED_" + urlTitle, false)) {
			isAgreed = true;
		} else {
			// This local web view shadows the field and only renders the notice inside the dialog.
			WebView webView = new WebView(getActivity());
			String webViewString = "<h1>Notice:</h1><p>This tab connects to an external website or service:</p> " +
					"<p><span style='color: #ffcc33;text-align:center;'>" + urlTitle + "</span></p>" + 
					"<p>and as such any information entered here is outside the normal control of this app and not subject to Example Software Ltd's privacy policy. Information entered here may be stored or transmitted through systems outside the country and operated by third parties.</p>" +
					"<p>Tap 'Agree' to continue on to the website/service.</p>";

			webView.loadData(webViewString, "text/html; charset=UTF-8", null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Because the dialog is not cancelable, it closes through its button, which writes the
			// flag.
			builder.setTitle(urlTitle)
			.setView(webView)
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				  public void onClick(DialogInterface dialog, int id) {
					  dialog.dismiss();
					  // commit writes the flag synchronously before agreed runs.
					  preferences.edit().putBoolean("TAB_AGREED_" + urlTitle, true).commit();
					  agreed();
				  }
		      });
				
		builder.show();
		}
		
		return isAgreed;
	}

	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
