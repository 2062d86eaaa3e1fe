/*
 * Builds an editable form of Monday-to-Friday rows, plus schedule-day rows when the school profile
 * turns schedule days on, and stores each row's text in the default SharedPreferences under a key
 * of the form "LUNCH-<day><student suffix>". showActivities clears the container and rebuilds
 * every row from the stored values. It runs from onCreateView, from onResume, and from refresh
 * once a view exists. Each EditText carries its own preference key as a tag, so its listeners
 * write the text back on the Done action or when focus leaves. The fields defaults, studentKey,
 * key and schoolProfile are reset on every rebuild.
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

public class FragmentConfigLunch extends FragmentModule {
    /**
     * Root view from onCreateView; stays null until then, which is what refresh checks before
     * rebuilding.
     */
    View mView;
    EditText input;

    /**
     * Preferences are read when rows are built; the listeners fetch their own instance when
     * writing.
     */
    SharedPreferences defaults;
    int currentStudent;
    /**
     * Suffix added to every key so each student keeps separate entries. For example,
     * CurrentStudent 2 gives "_STUDENT2", and 0 or a negative value gives no suffix.
     */
    String studentKey;

    /**
     * Holds the key of the row being built and is overwritten on each pass, so the listeners read
     * the key from the view tag instead of from this field.
     */
    String key;
    String key2;
    int index;
    ArrayList<String> myStringArray1;

    /**
     * Fetched again on each rebuild; timetableXCDays decides whether the two section headings and
     * the schedule-day rows appear.
     */
    PCoreSchoolProfile schoolProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment framework,
        // not here.
        View rootView = inflater.inflate(R.layout.fragment_fragment_lunch_tab, container, false);
        // Must be set before showActivities, which finds the container through mView.
        mView = rootView;

        showActivities();

        return rootView;
    }

    /**
     * Rebuilds the whole form. It reads the current student, clears the container, adds an
     * optional weekday heading, the five weekday rows, an optional schedule-day heading with its
     * rows, and then a bottom spacer.
     */
    void showActivities() {
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Missing key yields 0, which selects the unsuffixed keys.
        currentStudent = defaults.getInt("CurrentStudent", 0);
        if (currentStudent > 0) {
            studentKey = String.format("_STUDENT%d", currentStudent);
        } else {
            studentKey = "";
        }

        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();

        // Density converts the fixed sizes below to pixels. At density 2.0, the 100-unit label
        // width becomes 200 px and the 40-unit field height becomes 80 px.
        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();

        LinearLayout parentLayout = mView.findViewById(R.id.lunchConfigLayout);
        // Needed because this method runs more than once, for example from onCreateView and then
        // onResume; without clearing, the rows would be added twice.
        parentLayout.removeAllViews();

        // color sep
        if (schoolProfile.timetableXCDays) {
            // Weekday heading, built only when schedule days exist so the two lists can be told
            // apart: 6-unit gap, 1-unit coloured line, title, 1-unit line, 6-unit gap.
            LinearLayout semBlock = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            semBlock.setLayoutParams(params);
            semBlock.setOrientation(LinearLayout.VERTICAL);

            View semSep = new View(getActivity());
            float blockHeight = 6.00f;
            // The (int) cast truncates. At density 1.5, the 6-unit gap is 9 px and a 1-unit line
            // is 1 px.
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
            // Size is in raw pixels scaled only by density, so the user's font-scale setting does
            // not change it.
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
        // days and keys are parallel lists: index i pairs a localized label with its preference
        // key, in Monday-to-Friday order.
        ArrayList<String> days = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        days.add(getString(R.string.str_Monday));
        // For student 2 this gives "LUNCH-Monday_STUDENT2", and with no student it gives
        // "LUNCH-Monday".
        keys.add("LUNCH-Monday" + studentKey);
        days.add(getString(R.string.str_Tuesday));
        keys.add("LUNCH-Tuesday" + studentKey);
        days.add(getString(R.string.str_Wednesday));
        keys.add("LUNCH-Wednesday" + studentKey);
        days.add(getString(R.string.str_Thursday));
        keys.add("LUNCH-Thursday" + studentKey);
        days.add(getString(R.string.str_Friday));
        keys.add("LUNCH-Friday" + studentKey);
        for (int i = 0; i < days.size(); i++) {
            String day = days.get(i);
            // Drops colons from the localized label, so a resource such as "Monday:" shows as
            // "Monday".
            day = day.replace(":", "");
            key = keys.get(i);

            // Horizontal row: fixed-width label, small spacer, then the edit field; the 4-unit
            // bottom padding separates rows.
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
            // A fixed width keeps all fields aligned whatever the label length; MATCH_PARENT
            // height lets right-aligned text centre vertically in the row.
            params = new LinearLayout.LayoutParams((int) (labelWidth * displayMetrics.density), LinearLayout.LayoutParams.MATCH_PARENT);
            blockTitle.setLayoutParams(params);
            blockTitle.setTextColor(Color.parseColor("#cccccc"));
            blockTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * displayMetrics.density);
            blockTitle.setPadding(0, 0, (int) (4f * displayMetrics.density), 0);
            thisBlock.addView(blockTitle);

            View semSep = new View(getActivity());
            float blockHeight = 4.00f;
            // Spacer 4 units wide between label and field.
            params = new LinearLayout.LayoutParams((int) (blockHeight * displayMetrics.density), ViewGroup.LayoutParams.MATCH_PARENT);
            semSep.setLayoutParams(params);
            thisBlock.addView(semSep);

            // set activity
            EditText blockName = new EditText(getActivity());
            // Shows the stored text, or an empty field when the key has never been saved.
            blockName.setText(defaults.getString(key, ""));
            blockName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            blockHeight = 40f;
            // MATCH_PARENT width in a horizontal row makes the field take the space left after the
            // label and spacer.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (blockHeight * displayMetrics.density));
            blockName.setLayoutParams(params);
            blockName.setBackgroundColor(Color.WHITE);
            blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * displayMetrics.density);
            blockName.setMaxLines(1);
            // The tag binds this field to its own key; the listeners rely on it because the key
            // field changes for each later row.
            blockName.setTag(key);
            blockName.setPadding((int) (4f * displayMetrics.density), 0, 0, 0);
            // Single-line mode makes the Enter key fire the Done action instead of inserting a
            // newline.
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
                        // Writes to the default preferences through the application context, so it
                        // does not depend on the field's activity.
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                        // apply updates the in-memory values at once and writes to disk in the
                        // background without blocking the UI thread.
                        defaults.edit().putString(tempKey, tempView.getText().toString()).apply();

                        handled = true;
                    }
                    return handled;
                }
            });

            // Also saves when the field loses focus, so edits are kept when the user moves on
            // without pressing Done. After Done, both paths may store the same text.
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

            // Rows go straight into the container, after the weekday heading if one was added.
            parentLayout.addView(thisBlock);
        }

        // color sep
        if (schoolProfile.timetableXCDays) {
            // Schedule-day heading, with the same layout as the weekday heading but a different
            // title.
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

            // Adds one row per schedule-day name in list order. An empty list leaves only the
            // heading.
            for (String xcday : schoolProfile.timetableXCDayList) {
                LinearLayout thisBlock = new LinearLayout(getActivity());
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                thisBlock.setLayoutParams(params);
                thisBlock.setOrientation(LinearLayout.HORIZONTAL);
                thisBlock.setPadding(0, 0, 0,(int)(4f*displayMetrics.density));

                // Schedule-day keys use the name as given. For example, a day named "A" for
                // student 2 gives "LUNCH-A_STUDENT2".
                key = "LUNCH-" + xcday + studentKey;

                // set day
                TextView blockTitle = new TextView(getActivity());
                // Unlike the weekday labels, the name is shown without removing colons.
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
                // Prefills from the schedule-day key, or shows empty when nothing is stored.
                blockName.setText(defaults.getString(key, ""));
                blockName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                blockHeight = 40f;
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (blockHeight * displayMetrics.density));
                blockName.setLayoutParams(params);
                blockName.setBackgroundColor(Color.WHITE);
                blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * displayMetrics.density);
                blockName.setMaxLines(1);
                // Same tag-based binding as the weekday rows, so each listener saves under this
                // row's own key.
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
                        // Saves on focus loss, as the weekday rows do.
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

        // 60-unit empty view after the last row, leaving blank space at the end of the list.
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
