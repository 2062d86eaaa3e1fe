/*
 * Shows news in a WebView, with a dropdown that picks which news to load. On creation the view
 * first renders the cached news. showNews then reloads settings, starts a LoadNews task for the
 * default selection, and rebuilds the dropdown from two fixed entries followed by the subscribed
 * channels. Choosing an entry starts another LoadNews task whose arguments depend on its position.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class ModuleNews extends FragmentModule {
    private WebView webView;
    String urlTitle;
    String url;
    Activity activity;
    Context context;
    ArrayList<String> newsFilters;
    String newsContent;
    private View view;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.module_news, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient( new ModuleWebViewClient() );
        webView.getSettings().setJavaScriptEnabled(true);
        DisplayMetrics metrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
        // Only screens denser than 2.0 get a scale, given as a percentage, so a density of 3.0
        // gives 300.
        if( metrics.density > 2.0f )
    	    webView.setInitialScale( Math.round(100 * metrics.density));
        activity = getActivity();
        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE );
        // The asset base URL lets relative references in the wrapped HTML resolve to files under
        // the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset",AppSettings.sharedSettings().wrapHTML(AppSettings.sharedSettings().newsCache()),"text/html", "utf-8",null);
        // onViewCreated also calls refresh, so showNews runs twice when the view is created.
        refresh();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void refresh() {
		showNews();
	}

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
    	super.onViewCreated(v, savedInstanceState);
    	refresh();
    }
    
    public void showNews() {
        AppSettings appset = AppSettings.sharedSettings();
        // the channels may have changed since the start
        appset.loadSettings();
        activity = getActivity();
        context = appset.context;
        
        // Before onCreateView, or once detached, there is nothing to load into, so the method
        // returns.
        if(activity==null|view==null)
        	return;
        
        if(newsContent == null)
            newsContent = "...";
        if (newsContent.length() <= 0)
            newsContent = appset.newsCache();
        new LoadNews(this.activity, true, true, "", true, webView, activity).execute();
        
        // Positions 0 and 1 are fixed entries and channels start at position 2, matching the cases
        // in NewsDropdown.
        newsFilters = new ArrayList<String>();
        
	    newsFilters.add(context.getResources().getString(R.string.str_News));
	    newsFilters.add(context.getResources().getString(R.string.str_news_no_channels));
	    
	    for(String channel : AppSettings.sharedSettings().subscribedChannels )
	    {
	    	newsFilters.add(channel);
	    }
	    
	    
		Spinner moduleSpinner = (Spinner) view.findViewById(R.id.moduleSpinner);
        moduleSpinner.setVisibility(View.VISIBLE);
        // Application of the Array to the Spinner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_spinner_item, newsFilters.toArray( new String[ newsFilters.size() ] ) );
        moduleSpinner.setAdapter(spinnerArrayAdapter);
        moduleSpinner.setOnItemSelectedListener(new NewsDropdown());
    }
    
    class NewsDropdown implements AdapterView.OnItemSelectedListener
    {
    	LoadNotifications notificationLoader;
    	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    	      // Position 0 repeats the default load, and 1 differs from it only in the fourth
    	      // argument. Any other position passes its channel name with the first two flags
    	      // false.
    	      if(position == 0)
    	    	  new LoadNews(ModuleNews.this.activity, true, true, "", true, webView, activity).execute();
    	      else if (position == 1)
    	    	  new LoadNews(ModuleNews.this.activity, true, true, "", false, webView, activity).execute();
    	      else{
    	    	  new LoadNews(ModuleNews.this.activity, false, false, adapterView.getItemAtPosition(position).toString(), true, webView, activity).execute();
    	      }
    	}
    	public void onNothingSelected(AdapterView<?> arg0) {
    	}
    }
	
	private class ModuleWebViewClient extends WebViewClient {
	    
	     @Override
	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
	         // Returning true after loading the URL here keeps every link inside this WebView.
	         view.loadUrl(url);
	         return true;
	     }
	}
}
