/*
 * Builds a form of one-line text fields with one field per weekday, Monday to Friday. When the
 * school profile uses XC days, it adds one more field per name in the profile's XC day list. Each
 * field is tied to a string in the default SharedPreferences under "AM-" plus the day plus a
 * suffix for the current student, and that key is stored as the field's tag. A field's text is
 * saved under its key when the keyboard's Done action fires or the field loses focus.
 * showActivities clears the form and rebuilds it from the stored values; it runs from
 * onCreateView, from onResume, and from refresh once a view exists.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentConfigAm extends FragmentModule {

    // shared preferences
    SharedPreferences defaults;
    EditText input;
    ArrayAdapter activityListAdapter;
    ListView activityList;

    /**
     * Holds the key of the row being built; the listeners read the field's tag instead, because
     * this field ends up holding the last row's key.
     */
    String key;
    String key2;
    // current student
    int currentStudent;
    String studentKey;
    int index;
    /**
     * Set in onCreateView; showActivities finds the form layout inside it, and refresh uses it to
     * tell whether a view exists yet.
     */
    View mView;
    PCoreSchoolProfile schoolProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_am_tab, container, false);
        mView = view;
        showActivities();
        return view;
    }

    void showActivities() {
        // The preferences and the current student are read again on each build, so a change of
        // CurrentStudent shows that student's values at the next rebuild.
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentStudent = defaults.getInt("CurrentStudent", 0);
        // E.g. student 3 gives the suffix "_STUDENT3" and keys such as "AM-Monday_STUDENT3";
        // student 0, the default when nothing is stored, gives no suffix, so the key is plain
        // "AM-Monday".
        if (currentStudent > 0){
            studentKey = String.format("_STUDENT%d", currentStudent);
        } else {
            studentKey = "";
        }
        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
        // Sizes below are dp values times the screen density, e.g. at density 2 a 40 dp field is
        // 80 pixels tall; text sizes given in pixels this way follow the density only.
        DisplayMetrics displayMetrics  = SchoolAppView.appContext.getResources().getDisplayMetrics();
        LinearLayout parentLayout = (LinearLayout) mView.findViewById(R.id.amConfigLayout);
        // Clearing first stops repeated rebuilds, from onResume and refresh, from stacking a
        // second copy of every row.
        parentLayout.removeAllViews();
        String parsedString;

        // The "by weekday" heading is only added when the schedule-day section below is added too;
        // without XC days the weekday rows have no heading.
        if (schoolProfile.timetableXCDays == true) {
            LinearLayout semBlock = new LinearLayout(getActivity());
            semBlock.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            semBlock.setOrientation(LinearLayout.VERTICAL);
            // The heading block stacks a 6 dp space, a 1 dp line in the app color, the centered
            // title, another 1 dp line and another 6 dp space.
            View semSep = new View(getActivity());
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6 * displayMetrics.density)));
            semBlock.addView(semSep);
            semSep = new View(getActivity());
            semSep.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * displayMetrics.density)));
            semBlock.addView(semSep);
            TextView semTitle = new TextView(getActivity());
            semTitle.setText(getString(R.string.str_byWeekDay));
            semTitle.setGravity(Gravity.CENTER);
            semTitle.setTextColor(Color.WHITE);
            semTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * displayMetrics.density);
            semTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            semBlock.addView(semTitle);
            semSep = new View(getActivity());
            semSep.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * displayMetrics.density)));
            semBlock.addView(semSep);
            semSep = new View(getActivity());
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6 * displayMetrics.density)));
            semBlock.addView(semSep);
            parentLayout.addView(semBlock);
        }

        // days and keys are parallel lists: the label at index i goes with the key at index i, so
        // entries must be added in pairs.
        ArrayList<String> days = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        days.add(getString(R.string.str_Monday));
        keys.add("AM-Monday" + studentKey);
        days.add(getString(R.string.str_Tuesday));
        keys.add("AM-Tuesday" + studentKey);
        days.add(getString(R.string.str_Wednesday));
        keys.add("AM-Wednesday" + studentKey);
        days.add(getString(R.string.str_Thursday));
        keys.add("AM-Thursday" + studentKey);
        days.add(getString(R.string.str_Friday));
        keys.add("AM-Friday" + studentKey);

        for (int i = 0; i < days.size(); i += 1) {
            // Colons are removed from the label, e.g. "Monday:" becomes "Monday"; a label without
            // one is unchanged.
            parsedString = days.get(i).replace(":", "");

            key = keys.get(i);
            LinearLayout thisBlock = new LinearLayout(getActivity());
            thisBlock.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            thisBlock.setOrientation(LinearLayout.HORIZONTAL);
            thisBlock.setPadding(0, 0, 0, (int) (4 * displayMetrics.density));
            TextView blockTitle = new TextView(getActivity());
            blockTitle.setText(parsedString);
            blockTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // Titles take a fixed 100 dp width and are right-aligned, so every field starts at the
            // same place across rows.
            blockTitle.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
            blockTitle.setTextColor(Color.parseColor("#cccccc"));
            blockTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * displayMetrics.density);
            blockTitle.setPadding(0, 0, (int) (4 * displayMetrics.density), 0);
            thisBlock.addView(blockTitle);
            // add separator
            View semSep = new View(getActivity());
            // A 4 dp gap between the title and the field.
            semSep.setLayoutParams(new LinearLayout.LayoutParams((int)(4 * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
            thisBlock.addView(semSep);

            EditText blockName = new EditText(getActivity());
            // The field shows the stored value for its key, or stays empty if none is stored.
            blockName.setText(defaults.getString(key,""));
            blockName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            blockName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * displayMetrics.density)));
            blockName.setBackgroundColor(Color.WHITE);
            blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * displayMetrics.density);
            blockName.setMaxLines(1);
            // The key goes on the view as its tag because the listeners run after the loop, when
            // key names the last row.
            blockName.setTag(key);
            blockName.setPadding((int) (4 * displayMetrics.density), 0, 0, 0);
            // Single-line input with IME_ACTION_DONE makes the keyboard offer Done in place of a
            // newline, which the editor listener below catches.
            blockName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            blockName.setSingleLine();
            blockName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        EditText field = (EditText) v;
                        // Default preferences from the app context are the same file the defaults
                        // field reads; apply updates memory at once and writes to disk in the
                        // background.
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                        defaults.edit().putString((String) v.getTag(), field.getText().toString()).apply();
                        // Only Done is consumed; any other action returns false and is left to the
                        // editor.
                        return true;
                    }
                    return false;
                }
            });
            blockName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus also saves, so text left without pressing Done, e.g. by tapping
                    // another field, is kept; after Done the same value may be written again,
                    // which leaves it unchanged.
                    if (!hasFocus) {
                        EditText field = (EditText) v;
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                        defaults.edit().putString((String) v.getTag(), field.getText().toString()).apply();
                    }
                }
            });
            thisBlock.addView(blockName);
            parentLayout.addView(thisBlock);
        }

        // now handle xc days
        if (schoolProfile.timetableXCDays == true) {
            LinearLayout semBlock = new LinearLayout(getActivity());
            semBlock.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            semBlock.setOrientation(LinearLayout.VERTICAL);
            View semSep = new View(getActivity());
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6 * displayMetrics.density)));
            semBlock.addView(semSep);
            semSep = new View(getActivity());
            semSep.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * displayMetrics.density)));
            semBlock.addView(semSep);
            TextView semTitle = new TextView(getActivity());
            semTitle.setText(getString(R.string.str_byScheduleDay));
            semTitle.setGravity(Gravity.CENTER);
            semTitle.setTextColor(Color.WHITE);
            semTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * displayMetrics.density);
            semTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            semBlock.addView(semTitle);
            semSep = new View(getActivity());
            semSep.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * displayMetrics.density)));
            semBlock.addView(semSep);
            semSep = new View(getActivity());
            semSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6 * displayMetrics.density)));
            semBlock.addView(semSep);
            parentLayout.addView(semBlock);
            // Rows follow the profile's list order; an empty list leaves the heading with no rows
            // under it.
            for (String xcday : schoolProfile.timetableXCDayList) {
                LinearLayout thisBlock = new LinearLayout(getActivity());
                thisBlock.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                thisBlock.setOrientation(LinearLayout.HORIZONTAL);
                thisBlock.setPadding(0, 0, 0, (int) (4 * displayMetrics.density));
                // Names are used as they are, with no colon stripping, e.g. "Day 1" for student 2
                // gives "AM-Day 1_STUDENT2"; a name such as "Monday" would share its stored value
                // with the Monday row.
                key = "AM-" + xcday + studentKey;
                TextView blockTitle = new TextView(getActivity());
                blockTitle.setText(xcday);
                blockTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                blockTitle.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                blockTitle.setTextColor(Color.parseColor("#cccccc"));
                blockTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * displayMetrics.density);
                blockTitle.setPadding(0, 0, (int) (4 * displayMetrics.density), 0);
                thisBlock.addView(blockTitle);
                // add separator
                View semSep2 = new View(getActivity());
                semSep2.setLayoutParams(new LinearLayout.LayoutParams((int)(4 * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
                thisBlock.addView(semSep2);

                EditText blockName = new EditText(getActivity());
                blockName.setText(defaults.getString(key,""));
                blockName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                blockName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * displayMetrics.density)));
                blockName.setBackgroundColor(Color.WHITE);
                blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * displayMetrics.density);
                blockName.setMaxLines(1);
                blockName.setTag(key);
                blockName.setPadding((int) (4*displayMetrics.density), 0, 0, 0);
                blockName.setImeOptions(EditorInfo.IME_ACTION_DONE);
                blockName.setSingleLine();
                // Same saving as the weekday rows: Done hides the keyboard and saves under the
                // tag, and losing focus saves as well.
                blockName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            EditText field = (EditText) v;
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                            defaults.edit().putString((String) v.getTag(), field.getText().toString()).apply();
                            return true;
                        }
                        return false;
                    }
                });
                blockName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            EditText field = (EditText) v;
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                            defaults.edit().putString((String) v.getTag(), field.getText().toString()).apply();
                        }
                    }
                });
                thisBlock.addView(blockName);
                parentLayout.addView(thisBlock);
            }

        }

        // A 60 dp blank view closes the form below the last row.
        View semSep2 = new View(getActivity());
        semSep2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * displayMetrics.density)));
        parentLayout.addView(semSep2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up a student choice or values stored while the fragment was away,
        // on top of the build done in onCreateView.
        showActivities();
    }


    @Override
    public void refresh() {
        // showActivities looks up its layout through mView, so before onCreateView there is
        // nothing to search; the check makes refresh do nothing then.
        if (mView != null) {
            showActivities();
        }

    }

}
