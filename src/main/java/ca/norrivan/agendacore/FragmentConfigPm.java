/*
 * Builds an editable form of weekday rows, plus rows for each schedule day when the school profile
 * enables them, and keeps each row's text in the default SharedPreferences under "PM-<day><student
 * suffix>". showActivities clears pmConfigLayout and recreates every row from stored values. It is
 * triggered by onCreateView, by onResume and by refresh, which runs it only after the view has
 * been created. Every EditText is tagged with its preference key, so its editor and focus
 * listeners save the text back to the correct entry on Done or on leaving the field. The fields
 * defaults, studentKey, key and schoolProfile are reassigned at the start of each rebuild.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentConfigPm extends FragmentModule {
    /**
     * Inflated root; null before onCreateView, and refresh uses that to avoid rebuilding too
     * early.
     */
    View mView;
    EditText input;

    SharedPreferences defaults;
    int currentStudent;
    /**
     * Per-student suffix appended to every key. CurrentStudent 3 gives "_STUDENT3"; 0 or below
     * gives an empty suffix.
     */
    String studentKey;

    /**
     * Key for the row currently being built, replaced on each pass; saving code takes the key from
     * the view tag, not from here.
     */
    String key;
    String key2;
    int index;
    ArrayList<String> myStringArray1;

    /**
     * Re-read on every rebuild; its timetableXCDays flag controls the headings and the
     * schedule-day section.
     */
    PCoreSchoolProfile schoolProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (attachToRoot false), because the fragment framework attaches the
        // returned view.
        View rootView = inflater.inflate(R.layout.fragment_fragment_pm_tab, container, false);
        // Assigned before showActivities, which looks up pmConfigLayout through mView.
        mView = rootView;

        showActivities();

        return rootView;
    }

    /**
     * Recreates the form: reads the current student, empties the container, then adds an optional
     * heading, five weekday rows, an optional second heading with schedule-day rows, and a
     * trailing spacer.
     */
    void showActivities() {
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An absent key gives 0, which means no suffix is used.
        currentStudent = defaults.getInt("CurrentStudent", 0);
        if (currentStudent > 0) {
            studentKey = String.format("_STUDENT%d", currentStudent);
        } else {
            studentKey = "";
        }

        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();

        // Sizes below are density-scaled to pixels. At density 3.0, the 100-unit label width is
        // 300 px and the 4-unit row padding is 12 px.
        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();

        LinearLayout parentLayout = mView.findViewById(R.id.pmConfigLayout);
        // Clearing first matters because rebuilds repeat, for example from onCreateView and then
        // onResume; otherwise rows would stack up.
        parentLayout.removeAllViews();

        // color sep
        if (schoolProfile.timetableXCDays) {
            // Heading shown only when schedule days are enabled: gap, thin coloured line, centred
            // title, thin line, gap.
            LinearLayout semBlock = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            semBlock.setLayoutParams(params);
            semBlock.setOrientation(LinearLayout.VERTICAL);

            View semSep = new View(getActivity());
            float blockHeight = 6.00f;
            // Cast truncates toward zero. At density 1.5, the 6-unit gap becomes 9 px.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (blockHeight * displayMetrics.density));
            semSep.setLayoutParams(params);
            semBlock.addView(semSep);

            View semSep1 = new View(getActivity());
            semSep1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.00f * displayMetrics.density));
            semSep1.setLayoutParams(params);
            semBlock.addView(semSep1);

            TextView semTitle = new TextView(getActivity());
            semTitle.setText(getString(R.string.str_byWeekDay));
            semTitle.setGravity(Gravity.CENTER);
            semTitle.setTextColor(Color.WHITE);
            // Raw-pixel size scaled only by density, so system font scaling is not applied.
            semTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f*displayMetrics.density);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            semTitle.setLayoutParams(params);
            semBlock.addView(semTitle);

            View semSep2 = new View(getActivity());
            semSep2.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.00f * displayMetrics.density));
            semSep2.setLayoutParams(params);
            semBlock.addView(semSep2);

            View semSep3 = new View(getActivity());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6.00f * displayMetrics.density));
            semSep3.setLayoutParams(params);
            semBlock.addView(semSep3);

            parentLayout.addView(semBlock);
        }

        LinearLayout.LayoutParams params;
        // Labels and keys are parallel lists matched by index, Monday through Friday.
        ArrayList<String> days = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        days.add(getString(R.string.str_Monday));
        // For student 3 this yields "PM-Monday_STUDENT3", and with no student it yields
        // "PM-Monday".
        keys.add("PM-Monday" + studentKey);
        days.add(getString(R.string.str_Tuesday));
        keys.add("PM-Tuesday" + studentKey);
        days.add(getString(R.string.str_Wednesday));
        keys.add("PM-Wednesday" + studentKey);
        days.add(getString(R.string.str_Thursday));
        keys.add("PM-Thursday" + studentKey);
        days.add(getString(R.string.str_Friday));
        keys.add("PM-Friday" + studentKey);
        for (int i = 0; i < days.size(); i++) {
            String day = days.get(i);
            // Removes any colon from the localized weekday name before it is shown.
            day = day.replace(":", "");
            key = keys.get(i);

            // Horizontal row: label, spacer, then the edit field; the 4-unit bottom padding spaces
            // the rows apart.
            LinearLayout thisBlock = new LinearLayout(getActivity());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            thisBlock.setLayoutParams(params);
            thisBlock.setOrientation(LinearLayout.HORIZONTAL);
            thisBlock.setPadding(0, 0, 0,(int)(4f*displayMetrics.density));

            // set day
            TextView blockTitle = new TextView(getActivity());
            blockTitle.setText(day);
            blockTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            float labelWidth = 100f;
            // The fixed-width label column keeps every field starting at the same x position.
            params = new LinearLayout.LayoutParams((int) (labelWidth * displayMetrics.density), LinearLayout.LayoutParams.MATCH_PARENT);
            blockTitle.setLayoutParams(params);
            blockTitle.setTextColor(Color.parseColor("#cccccc"));
            blockTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * displayMetrics.density);
            blockTitle.setPadding(0, 0, (int) (4f * displayMetrics.density), 0);
            thisBlock.addView(blockTitle);

            View semSep = new View(getActivity());
            float blockHeight = 4.00f;
            // 4-unit wide spacer between label and field.
            params = new LinearLayout.LayoutParams((int) (blockHeight * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT);
            semSep.setLayoutParams(params);
            thisBlock.addView(semSep);

            // set activity
            EditText blockName = new EditText(getActivity());
            // Loads the saved text; a key never saved shows an empty field.
            blockName.setText(defaults.getString(key, ""));
            blockName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            blockHeight = 40f;
            // The field fills the width left after the label and spacer and is 40 units tall.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (blockHeight * displayMetrics.density));
            blockName.setLayoutParams(params);
            blockName.setBackgroundColor(Color.WHITE);
            blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * displayMetrics.density);
            blockName.setMaxLines(1);
            // The tag carries this row's key to the listeners, since the key field is overwritten
            // by the next iteration.
            blockName.setTag(key);
            blockName.setPadding((int) (4f * displayMetrics.density), 0, 0, 0);
            blockName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Single-line makes Enter trigger IME_ACTION_DONE rather than add a line break.
            blockName.setSingleLine();
            blockName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        EditText tempView = (EditText) v;
                        String tempKey = (String) v.getTag();
                        // Uses the application context to reach the default preferences,
                        // independent of the field's activity.
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                        // apply changes memory immediately and persists asynchronously, so the UI
                        // thread is not blocked.
                        defaults.edit().putString(tempKey, tempView.getText().toString()).apply();

                        handled = true;
                    }
                    return handled;
                }
            });

            // Saving on focus loss keeps edits made without pressing Done. After Done, the same
            // text may be written twice.
            blockName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText tempView = (EditText) v;
                        String tempKey = (String) v.getTag();
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                        defaults.edit().putString(tempKey, tempView.getText().toString()).apply();
                    }
                }
            });

            thisBlock.addView(blockName);

            // Weekday rows are added in order below any heading already in the container.
            parentLayout.addView(thisBlock);
        }

        // color sep
        if (schoolProfile.timetableXCDays) {
            // Second heading, for the schedule-day section, laid out like the first.
            LinearLayout semBlock = new LinearLayout(getActivity());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            semBlock.setLayoutParams(params);
            semBlock.setOrientation(LinearLayout.VERTICAL);

            View semSep = new View(getActivity());
            float blockHeight = 6.00f;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (blockHeight * displayMetrics.density));
            semSep.setLayoutParams(params);
            semBlock.addView(semSep);

            View semSep1 = new View(getActivity());
            semSep1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.00f * displayMetrics.density));
            semSep1.setLayoutParams(params);
            semBlock.addView(semSep1);

            TextView semTitle = new TextView(getActivity());
            semTitle.setText(getString(R.string.str_byScheduleDay));
            semTitle.setGravity(Gravity.CENTER);
            semTitle.setTextColor(Color.WHITE);
            semTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f*displayMetrics.density);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            semTitle.setLayoutParams(params);
            semBlock.addView(semTitle);

            View semSep2 = new View(getActivity());
            semSep2.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.00f * displayMetrics.density));
            semSep2.setLayoutParams(params);
            semBlock.addView(semSep2);

            View semSep3 = new View(getActivity());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6.00f * displayMetrics.density));
            semSep3.setLayoutParams(params);
            semBlock.addView(semSep3);

            parentLayout.addView(semBlock);

            // One row per name in timetableXCDayList, in list order; an empty list produces only
            // the heading.
            for (String xcday : schoolProfile.timetableXCDayList) {
                LinearLayout thisBlock = new LinearLayout(getActivity());
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                thisBlock.setLayoutParams(params);
                thisBlock.setOrientation(LinearLayout.HORIZONTAL);
                thisBlock.setPadding(0, 0, 0,(int)(4f*displayMetrics.density));

                // The schedule-day name goes into the key unchanged. For example, "B" for student
                // 3 gives "PM-B_STUDENT3".
                key = "PM-" + xcday + studentKey;

                // set day
                TextView blockTitle = new TextView(getActivity());
                // Shown verbatim, without the colon removal applied to weekday labels.
                blockTitle.setText(xcday);
                blockTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                float labelWidth = 100f;
                params = new LinearLayout.LayoutParams((int) (labelWidth * displayMetrics.density), LinearLayout.LayoutParams.MATCH_PARENT);
                blockTitle.setLayoutParams(params);
                blockTitle.setTextColor(Color.parseColor("#cccccc"));
                blockTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * displayMetrics.density);
                blockTitle.setPadding(0, 0, (int) (4f * displayMetrics.density), 0);
                thisBlock.addView(blockTitle);

                View semSep4 = new View(getActivity());
                blockHeight = 4.00f;
                params = new LinearLayout.LayoutParams((int) (blockHeight * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT);
                semSep4.setLayoutParams(params);
                thisBlock.addView(semSep4);

                // set activity
                EditText blockName = new EditText(getActivity());
                // Prefilled from the schedule-day key, or empty if none is stored.
                blockName.setText(defaults.getString(key, ""));
                blockName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                blockHeight = 40f;
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (blockHeight * displayMetrics.density));
                blockName.setLayoutParams(params);
                blockName.setBackgroundColor(Color.WHITE);
                blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * displayMetrics.density);
                blockName.setMaxLines(1);
                // Tag binding as in the weekday rows, so saves go to this row's key.
                blockName.setTag(key);
                blockName.setPadding((int) (4f * displayMetrics.density), 0, 0, 0);
                blockName.setImeOptions(EditorInfo.IME_ACTION_DONE);
                blockName.setSingleLine();
                blockName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            EditText tempView = (EditText) v;
                            String tempKey = (String) v.getTag();
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                            defaults.edit().putString(tempKey, tempView.getText().toString()).apply();

                            handled = true;
                        }
                        return handled;
                    }
                });

                blockName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Stores the text once the field loses focus, matching the weekday rows.
                        if (!hasFocus) {
                            EditText tempView = (EditText) v;
                            String tempKey = (String) v.getTag();
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                            defaults.edit().putString(tempKey, tempView.getText().toString()).apply();
                        }
                    }
                });

                thisBlock.addView(blockName);

                parentLayout.addView(thisBlock);
            }
        }

        // Trailing 60-unit blank view after the last row.
        View semSep = new View(getActivity());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(60f*displayMetrics.density));
        semSep.setLayoutParams(params);
        parentLayout.addView(semSep);

    }

    @Override
    public void onResume() {
        super.onResume();

        showActivities();
    }

    @Override
    public void refresh() {
        if (mView != null) {
            showActivities();
        }
    }
}
