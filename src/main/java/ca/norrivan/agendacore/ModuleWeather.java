/*
 * Shows weather in a web view by starting a LoadWeather task with the activity and the web view.
 * One task is created and executed when the view is created, and a fresh one on each refresh.
 * onResume adds nothing beyond the superclass. Every followed link loads inside the same web view.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Module
public class ModuleWeather extends FragmentModule {
	private View view;
	private WebView webView;
	Activity activity;
	
	String url;
	String urlTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_weather, container, false);
		
		webView = (WebView) view.findViewById(R.id.webView);				
		webView.setWebViewClient(new ModuleWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		DisplayMetrics outMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
		// Above density 2.0 the initial zoom is density times 100 percent; for example, density
		// 3.0 gives 300.
		if (outMetrics.density > 2f) {
			webView.setInitialScale(Math.round(outMetrics.density * 100f));
		}
		
		//Keep a reference to the activity
		activity = this.getActivity();

		//Load the weather into the webview
		LoadWeather loadWeather = new LoadWeather(this.getActivity(), webView, this.getActivity());
        // Filling the web view is left to the loader; this method returns the view without waiting
        // for it.
        loadWeather.execute();
	    
	    return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Passes whatever webView holds, which stays null until onCreateView has run.
	 */
	@Override
	public void refresh() {
		//Load the weather into the webview
		LoadWeather loadWeather = new LoadWeather(this.getActivity(), webView, this.getActivity());
        loadWeather.execute();
	}
		
	private class ModuleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
