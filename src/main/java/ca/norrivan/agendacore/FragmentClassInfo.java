/*
 * Shows the stored details of the course linked to this class in a WebView and offers them as
 * plain text through a share action. On creation it logs the table, starts a background refresh,
 * and renders the course whose id is kept in default preferences under className plus "-COURSE".
 * updateClassInfo leaves the page text in infoText, which onCreateOptionsMenu later places in the
 * share intent, so rendering has to happen before the menu is built.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ShareActionProvider;

import java.util.HashMap;

public class FragmentClassInfo extends FragmentModule {

    ShareActionProvider mShareActionProvider;
    String className;


    SharedPreferences defaults;
    String key;
    String key2;
    int index;
    View thisview;


    String appName;
    CourseInfo courseInfoMgr;
    // The page's text, without its markup, for the share action.
    String infoText = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisview = inflater.inflate(R.layout.fragment_class_info, container, false);

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        appName = PCoreSchoolProfile.sharedSchoolProfile().appName;

        courseInfoMgr = CourseInfo.sharedCourseInfo();
        courseInfoMgr.LoadInfo();
        // The refresh runs in the background, so the page below is drawn from the rows already
        // stored, not the ones being downloaded.
        courseInfoMgr.LoadUpdates();

        //update with course info
        WebView classDetailView = (WebView) thisview.findViewById(R.id.infoHtml);
        // 0 is the fallback when no course was chosen. Unless a row has id 0, infoForCourseId then
        // returns an empty map and the page shows the no-info message.
        int courseid = defaults.getInt(className+"-COURSE", 0);
        updateClassInfo(classDetailView, courseid);

        setHasOptionsMenu(true);

        return thisview;
    }

    /**
     * Builds a small HTML page styled for a transparent background with light text. A map with
     * fewer than ten entries, which from infoForCourseId means no row, shows the no-info string.
     * Otherwise name, number, teacher, location and summary always appear, and email, phone, link
     * and social appear only when not empty.
     */
    public void updateClassInfo(WebView info, int courseId) {
        String html = "<html><style>a { text-decoration: none; color: #eeeeee} body { background-color:transparent; background: transparent; color: #ccc; } </style><body>";
        HashMap<String, String> courseInfo = courseInfoMgr.infoForCourseId(courseId);
        if (courseInfo.size() < 10) {
            html += getString(R.string.str_nocourseinfo);
        } else {
            html += "<strong>" + getString(R.string.str_ci_namenumber) + "</strong><br />" + courseInfo.get("name") + "<br />" + courseInfo.get("number") + "<hr /><strong>" + getString(R.string.str_ci_teacher) + "</strong><br />" + courseInfo.get("teacher")
                    + "<hr /><strong>" + getString(R.string.str_ci_location) + "</strong><br />" + courseInfo.get("location")
                    + "<hr /><strong>" + getString(R.string.str_ci_description) + "</strong><br />" + courseInfo.get("summary");

            if (!courseInfo.get("email").isEmpty())
                html += "<hr /><strong>" + getString(R.string.str_ci_email) + "</strong><br />" + courseInfo.get("email");
            if (!courseInfo.get("phone").isEmpty())
                html += "<hr /><strong>" + getString(R.string.str_ci_phone) + "</strong><br />" + courseInfo.get("phone");
            if (!courseInfo.get("link").isEmpty())
                html += "<hr /><strong>" + getString(R.string.str_ci_link) + "</strong><br />" + courseInfo.get("link");
            if (!courseInfo.get("social").isEmpty())
                html += "<hr /><strong>" + getString(R.string.str_ci_social) + "</strong><br />" + courseInfo.get("social");
        }
        html += "</body></html>";
        // Cutting at "<body>" drops the style block so its CSS does not end up in the text.
        // Turning <hr /> into <br /> keeps the sections on separate lines once Html.fromHtml
        // strips the markup.
        infoText = Html.fromHtml(html.substring(html.indexOf("<body>")).replace("<hr />", "<br />")).toString();

        info.loadData(html, "text/html", "utf-8");
        // Clearing the WebView background lets the page's transparent body show the layout behind
        // it.
        info.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.getActivity().getMenuInflater().inflate(R.menu.info, menu);

        // Locate MenuItem with ShareActionProvider
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // ShareActionProvider and getActionProvider need API 14 or later, which is what the
            // greater-than check against HONEYCOMB_MR2 admits. The intent is built once, with the
            // infoText set during onCreateView; a later updateClassInfo call does not refresh it.
            MenuItem menuItem = menu.findItem(R.id.menu_share);

            // Fetch and store ShareActionProvider
            mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, className + " Info");
            shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_FIRST_USER triggers saveNotes, which has an empty body in this class.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            saveNotes(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // The home case has no break, so it falls through to default, and the superclass still
            // handles the item and supplies the return value.
            case android.R.id.home:
                saveNotes(null);
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void saveNotes(View view) {
    }

}
