/*
 * Shows the upcoming calendar HTML that theCalendar.getUpcomingHtml(false) produces in a web view.
 * It loads that HTML on view creation, on every refresh and on every resume, so theCalendar must
 * be assigned before the view is created. refresh skips the load while the view does not yet
 * exist, but onResume does not check webView and relies on onCreateView having run first.
 */
package ca.norrivan.agendacore;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Module
public class ModuleUpcoming extends FragmentModule {
	private View view;
	private WebView webView;

	String url;
	String urlTitle;
	
	/**
	 * Must be set before onCreateView, which uses it directly.
	 */
	PCoreFlexCalendar theCalendar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_upcoming, container, false);

		webView = (WebView) view.findViewById(R.id.webView);
		
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		DisplayMetrics outMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
		if (outMetrics.density > 2f) {
			webView.setInitialScale(Math.round(outMetrics.density * 100f));
		}
	    
		//Show upcoming calendar with daily activities
	    webView.loadData(theCalendar.getUpcomingHtml(false), "text/html; charset=UTF-8", null);
	    
	    return view;
	}

	@Override
	public void refresh() {
		// refresh can arrive before onCreateView, when webView is still null; the reload is then
		// skipped.
		if (webView != null) {
			webView.loadData(theCalendar.getUpcomingHtml(false), "text/html; charset=UTF-8", null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Rebuilds the HTML on each resume, so returning to the tab shows current data.
	    webView.loadData(theCalendar.getUpcomingHtml(false), "text/html; charset=UTF-8", null);
	}
	
	/**
	 * Followed links load in this same web view, because the method loads them itself and returns
	 * true.
	 */
	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
