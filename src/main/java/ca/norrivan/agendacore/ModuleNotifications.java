/*
 * Shows notifications as HTML in a web view and lets the user filter them by channel through a
 * drop-down. On view creation the web view is first painted with the cached notifications HTML,
 * then refresh runs showNotifications. showNotifications reloads settings, starts a
 * LoadNotifications task, rebuilds the drop-down from three fixed entries plus the subscribed
 * channels, and attaches a listener bound to that same loader. Picking an entry passes
 * position-dependent flags to that loader and redisplays. Because onCreateView and onViewCreated
 * both call refresh, a new view runs showNotifications twice, each time with a new loader and
 * listener.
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

/**
 * Notifications module
 *
 */
public class ModuleNotifications extends FragmentModule {
    private View view;
    private WebView webView;
    Activity activity;
    Context context;
    ArrayList<String> notificationFilters;

    String url;
    String urlTitle;
    String newsContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.module_news, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new ModuleWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // Only screens denser than 2.0 get an explicit initial zoom of density times 100 percent;
        // for example, density 3.0 gives a scale of 300, while density 2.0 or below keeps the web
        // view's default scale.
        DisplayMetrics outMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
        if (outMetrics.density > 2f) {
            webView.setInitialScale(Math.round(outMetrics.density * 100f));
        }

        // Captured here for use before showNotifications re-reads it.
        activity = getActivity();

        //Set background color to B/W based on night mode
        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);

        //load webView with notifications from AppSettings notificationsCache
        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(AppSettings.sharedSettings().notificationsCache()), "text/html", "utf-8", null);

        //refresh data
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh() {
        showNotifications();
    }

    /**
     * Runs after onCreateView has already called refresh, so the loader and drop-down are rebuilt
     * a second time.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Returning true after loading the URL itself keeps every followed link inside this web view.
     */
    private class ModuleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public void showNotifications() {
        // the channels may have changed since the start
        AppSettings.sharedSettings().loadSettings();
        // getActivity is null once the fragment is detached, and view is null before onCreateView,
        // so the guard below stops before any loader or widget work.
        activity = getActivity();
        context = AppSettings.sharedSettings().context;
        //Check if activity/view is valid
        if (activity == null || view == null) return;

        // The activity is passed as both the first and third constructor argument.
        LoadNotifications loadNotifications = new LoadNotifications(activity, webView, activity);
        loadNotifications.execute();

        //Fill notification filters drop-down
        notificationFilters = new ArrayList<>();
        // Positions 0 to 2 are these fixed labels and subscribed channels start at position 3,
        // which the position checks in onItemSelected depend on.
        notificationFilters.add(getActivity().getResources().getString(R.string.str_Notifications));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_allpublic));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_nochannels));
        //Add subscribed channels
        for (String filter : AppSettings.sharedSettings().subscribedChannels) {
            notificationFilters.add(filter);
        }

        //Set filters drop-down visible
        Spinner spinner = (Spinner) view.findViewById(R.id.moduleSpinner);
        spinner.setVisibility(View.VISIBLE);

        //Add filters to spinner and attach click listener for filter
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_spinner_item, notificationFilters.toArray(new String[notificationFilters.size()]));
        // Each showNotifications call replaces both the adapter and the listener, so only the
        // newest loader receives selections.
        spinner.setAdapter(filterAdapter);

        //Register new callback
        spinner.setOnItemSelectedListener(new NotificationsDropdown(loadNotifications));

    }

    /**
     * Maps a drop-down position to the loader's filter arguments.
     */
    class NotificationsDropdown implements AdapterView.OnItemSelectedListener {

        LoadNotifications notificationLoader;

        public NotificationsDropdown(LoadNotifications loader) {
            notificationLoader = loader;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

            // The working indicator is shown before reprocessing, and show is called after
            // whichever branch runs.
            notificationLoader.showWorking();

            // For example, position 1 passes (true, true, ""), while position 4 passes (false,
            // false, name), where name is the second subscribed channel, because channels begin at
            // index 3.
            if (pos == 0) {
                //Show all user's channels
                notificationLoader.processNotificationJson(false, true, "");
            } else if (pos == 1) {
                //Show all public channels
                notificationLoader.processNotificationJson(true, true, "");
            } else if (pos == 2) {
                //Show no channels (only general notifications)
                notificationLoader.processNotificationJson(false, false, "");
            } else {
                notificationLoader.processNotificationJson(false, false, adapterView.getItemAtPosition(pos).toString());
            }
            notificationLoader.show();
        }

        /**
         * With nothing selected, the last filter stays on screen.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

}
