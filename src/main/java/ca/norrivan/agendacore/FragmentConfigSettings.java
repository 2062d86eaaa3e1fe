package ca.norrivan.agendacore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements the dialog and item-click interfaces itself, so the fragment can be passed
 * directly as the edit dialog's OK listener.
 */
public class FragmentConfigSettings extends FragmentModule implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    // variables used to keep track of parent views or data
    View mView;
    /**
     * Shared school profile: its timetableXCDayList supplies the extra rows after Friday, and
     * exportClasses fetches it again and counts semesters from semesterChanges.
     */
    PCoreSchoolProfile schoolProfile;

    // variables used to keep track of settings/inputs
    int currentStudent;
    /**
     * Default preferences, assigned in onCreateView; onItemClick and onClick use this field, so
     * they depend on the view having been created first.
     */
    SharedPreferences defaults;

    // variables used to keep track of morning activities
    ArrayList<String> myStringArray1;
    /**
     * Suffix added to every per-student preference key, e.g. for student 2 Monday's activity is
     * stored under AM-Monday_STUDENT2.
     */
    String studentKey;
    /**
     * Row position from the last onItemClick; onClick writes the new text back at this position,
     * so it must follow the row order built in onCreateView.
     */
    int index;
    /**
     * Preference key being edited, built in onItemClick and written in onClick.
     */
    String key;
    /**
     * Display prefix of the edited row; onClick rebuilds the row as this prefix plus the new
     * value, the same form onCreateView uses.
     */
    String key2;
    /**
     * Text field of the open edit dialog, replaced on each onItemClick and read when OK is
     * pressed.
     */
    EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before loadSettings because loadSettings finds every control through mView.
        mView = inflater.inflate(R.layout.fragment_config_settings, container, false);
        // Runs before any listener is attached, so setting the boxes and radio buttons from stored
        // values does not fire saveSettings or rewrite the AppSettings fields.
        loadSettings();

        // What onItemClick and onClick use: the preferences, the current student's key suffix (none
        // for student 0), the profile's extra cycle days and the morning-activity rows, Monday to
        // Friday and then those days, each its display prefix and the stored activity.
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentStudent = defaults.getInt("CurrentStudent", 0);
        // For example, currentStudent 3 gives "_STUDENT3", which is appended to each AM- key
        // below.
        studentKey = currentStudent > 0 ? String.format("_STUDENT%d", currentStudent) : "";
        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
        myStringArray1 = new ArrayList<String>();
        String[] weekdays = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
        int[] weekdayNames = {R.string.str_Monday, R.string.str_Tuesday, R.string.str_Wednesday, R.string.str_Thursday, R.string.str_Friday};
        for (int day = 0; day < weekdays.length; day++) {
            // Weekday rows join the localized day name and the stored activity with no separator;
            // onItemClick uses the same bare day name as key2, so an edited row keeps the same
            // form.
            myStringArray1.add(getString(weekdayNames[day]) + defaults.getString("AM-" + weekdays[day] + studentKey, ""));
        }
        for (String xcday : schoolProfile.timetableXCDayList) {
            // Extra days are shown as "name: activity"; their order here fixes positions 5 onward,
            // which onItemClick maps back with index - 5.
            myStringArray1.add(xcday + ": " + defaults.getString("AM-" + xcday + studentKey, ""));
        }

        // go through all the checkboxes & add listeners that save on change
        ((CheckBox)mView.findViewById(R.id.showBlockTimes)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any single checkbox change stores all seven checkbox states at once, not just
                // the one that changed.
                saveSettings();
            }
        });
        ((CheckBox)mView.findViewById(R.id.showBlockNames)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });
        ((CheckBox)mView.findViewById(R.id.darkModeAlways)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });
        ((CheckBox)mView.findViewById(R.id.darkModeAuto)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });
        ((CheckBox)mView.findViewById(R.id.showNotesTag)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });
        ((CheckBox)mView.findViewById(R.id.showTodosTag)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });
        ((CheckBox)mView.findViewById(R.id.showPhotosTag)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings();
            }
        });

        // go through radio groups & options - first class info default view
        ((RadioGroup)mView.findViewById(R.id.classinfoGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to an info preference; an id matching none of the three
                // keeps the old value, and saveSettings then persists whatever is current.
                if (checkedId == R.id.classinfoTodo)
                    AppSettings.sharedSettings().infoPreference = AppSettings.InfoPreference.TODO;
                else if (checkedId == R.id.classInfoNotes)
                    AppSettings.sharedSettings().infoPreference = AppSettings.InfoPreference.NOTES;
                else if (checkedId == R.id.classinfoPhoto)
                    AppSettings.sharedSettings().infoPreference = AppSettings.InfoPreference.PHOTO;
                saveSettings();
            }
        });

        // go through radio groups & options - second landscape duration preference
        ((RadioGroup)mView.findViewById(R.id.landscapeGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first three buttons store their own number; landscape30 stores 99, the value
                // loadSettings checks to reselect that button.
                if (checkedId == R.id.landscape1)
                    AppSettings.sharedSettings().landscapePreference = 1;
                else if (checkedId == R.id.landscape5)
                    AppSettings.sharedSettings().landscapePreference = 5;
                else if (checkedId == R.id.landscape7)
                    AppSettings.sharedSettings().landscapePreference = 7;
                else if (checkedId == R.id.landscape30)
                    AppSettings.sharedSettings().landscapePreference = 99;
                saveSettings();
            }
        });

        // if this isn't MySchoolDay itself & MSD is installed, show "transfer to MSD" option
        String thispackage = getActivity().getPackageName();
        // The button is wired only when that package is present and this app is not that package;
        // otherwise it is removed from the layout with GONE.
        if (isMySchoolDayInstalled() && !thispackage.equals("ca.norrivan.hgschoolapp")) {
            ((Button)mView.findViewById(R.id.transferToMSD)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportInfo();
                }
            });
        } else {
            ((Button)mView.findViewById(R.id.transferToMSD)).setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * Updates the UI to reflect the stored app data
     */
    void loadSettings() {
        AppSettings settings = AppSettings.sharedSettings();
        ((CheckBox)mView.findViewById(R.id.showBlockTimes)).setChecked(settings.showBlockTimes);
        ((CheckBox)mView.findViewById(R.id.showBlockNames)).setChecked(settings.showBlockNames);
        ((CheckBox)mView.findViewById(R.id.darkModeAlways)).setChecked(settings.darkModeAlways);
        ((CheckBox)mView.findViewById(R.id.darkModeAuto)).setChecked(settings.darkModeAuto);
        ((CheckBox)mView.findViewById(R.id.showNotesTag)).setChecked(settings.showNotesTag);
        ((CheckBox)mView.findViewById(R.id.showTodosTag)).setChecked(settings.showTodosTag);
        ((CheckBox)mView.findViewById(R.id.showPhotosTag)).setChecked(settings.showPhotosTag);

        // Each group is set by separate ifs, so a stored value matching no button checks nothing
        // and leaves that group's buttons as the layout defines them.
        if (settings.infoPreference == AppSettings.InfoPreference.TODO)
            ((RadioButton)mView.findViewById(R.id.classinfoTodo)).setChecked(true);
        if (settings.infoPreference == AppSettings.InfoPreference.NOTES)
            ((RadioButton)mView.findViewById(R.id.classInfoNotes)).setChecked(true);
        if (settings.infoPreference == AppSettings.InfoPreference.PHOTO)
            ((RadioButton)mView.findViewById(R.id.classinfoPhoto)).setChecked(true);
        if (settings.landscapePreference == 1)
            ((RadioButton)mView.findViewById(R.id.landscape1)).setChecked(true);
        if (settings.landscapePreference == 5)
            ((RadioButton)mView.findViewById(R.id.landscape5)).setChecked(true);
        if (settings.landscapePreference == 7)
            ((RadioButton)mView.findViewById(R.id.landscape7)).setChecked(true);
        // 99 selects the landscape30 button, mirroring the landscapeGroup listener.
        if (settings.landscapePreference == 99)
            ((RadioButton)mView.findViewById(R.id.landscape30)).setChecked(true);
    }

    /**
     * Stores the UI settings into saved app data
     */
    void saveSettings() {
        AppSettings settings = AppSettings.sharedSettings();
        // Only the checkboxes are read here; infoPreference and landscapePreference are set on
        // AppSettings by the radio listeners before they call this method.
        settings.showBlockTimes = ((CheckBox)mView.findViewById(R.id.showBlockTimes)).isChecked();
        settings.showBlockNames = ((CheckBox)mView.findViewById(R.id.showBlockNames)).isChecked();
        settings.darkModeAlways = ((CheckBox)mView.findViewById(R.id.darkModeAlways)).isChecked();
        settings.darkModeAuto = ((CheckBox)mView.findViewById(R.id.darkModeAuto)).isChecked();

        settings.showNotesTag = ((CheckBox)mView.findViewById(R.id.showNotesTag)).isChecked();
        settings.showTodosTag = ((CheckBox)mView.findViewById(R.id.showTodosTag)).isChecked();
        settings.showPhotosTag = ((CheckBox)mView.findViewById(R.id.showPhotosTag)).isChecked();

        // Called after every field is copied, so one call persists the whole screen's state.
        settings.saveSettings();
    }

    /**
     * Used to determine whether to show the "transfer to MySchoolDay" option or not
     * @return
     * True if MySchoolDay is installed; false otherwise
     */
    private boolean isMySchoolDayInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // absence is detected; the returned info is not used.
            pm.getPackageInfo("ca.norrivan.hgschoolapp", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Runs the process of exporting info from this app to MySchoolDay
     */
    void exportInfo() {
        Toast.makeText(getActivity(), "Starting transfer...", Toast.LENGTH_SHORT).show();
        // When permission is missing this shows a prompt and returns false, so nothing is exported
        // and the user must tap the button again once permission is granted.
        if(isStoragePermissionGranted()) {
            // Photo notes go to the media library first, then the four JSON files are written;
            // each JSON writer catches its own IOException, so one failed write does not stop the
            // next.
            exportInfoPhotos();
            exportChannels();
            exportTodos();
            exportNotes();
            exportClasses();

            // getLaunchIntentForPackage returns null when the package has no launchable activity;
            // the files are then still written, but nothing is started.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("ca.norrivan.hgschoolapp");
            if (intent != null) {
                // The launch carries the extra key "myschoolday:" with value "import"; all
                // transfer files have already been written by this point.
                intent.putExtra("myschoolday:", "import");
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Exports all photo notes to the standard android photo library, using the original name of the file
     */
    void exportInfoPhotos() {
        // Source is the app-specific external files directory; only its top-level entries are
        // scanned, and subdirectories are skipped.
        File targetDirectory = getActivity().getExternalFilesDir(null);
        Toast.makeText(getActivity(), "Exporting photo notes...", Toast.LENGTH_LONG).show();

        File[] files = targetDirectory.listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                // A file counts as a photo note when its name contains _PHOTONOTE_; the bitmap is
                // decoded fully into memory, and the file name becomes both the title and the
                // description of the new media entry.
                if (file.getName().contains("_PHOTONOTE_")) {
                    MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), BitmapFactory.decodeFile(file.getAbsolutePath()), file.getName(), file.getName());
                }
            }
        }
    }

    /**
     * Exports channels as an array of Strings to Download/myschoolday_xfer_channels.json
     */
    void exportChannels() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Toast.makeText(getActivity(), "Exporting channels...", Toast.LENGTH_LONG).show();

        JSONArray channelsJ = new JSONArray();
        // Channels are kept as one string in list form such as "[math, art]"; when the key is
        // missing, the default is "[]".
        String selChannels = defaults.getString("Channels", "[]");

        // Drops the first and last characters, then splits on commas: "[math, art]" gives "math"
        // and " art", which trim turns into "art"; the default "[]" gives a single empty string,
        // so the array holds one empty entry.
        String[] channels = selChannels.substring(1, selChannels.length() - 1).split(",");
        for (String channel : channels)
            channelsJ.put(channel.trim());

        File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(targetDirectory.getAbsolutePath() + "/myschoolday_xfer_channels" + ".json");

        try {
            // FileWriter replaces any earlier file of this name, so each export overwrites the
            // previous one; if write throws, close is skipped and the error is only printed.
            Writer output = new BufferedWriter(new FileWriter(file));
            output.write(channelsJ.toString());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Exports todos as an array of TodoItems to Download/myschoolday_xfer_todo.json
     */
    void exportTodos() {
        TodoProvider provider = new TodoProvider(getActivity(), "");
        ArrayList<TodoItem> todoItems = provider.findAll();
        Toast.makeText(getActivity(), "Exporting todo items...", Toast.LENGTH_LONG).show();

        JSONArray todoItemsJ = new JSONArray();

        try {
            for (TodoItem todo : todoItems) {
                JSONObject todoJ = new JSONObject();
                todoJ.put("checked", todo.checked);
                todoJ.put("title", todo.title);
                todoJ.put("todo_id", todo.todo_id);
                todoJ.put("course", todo.course);

                todoItemsJ.put(todoJ);
            }
        } catch (JSONException e) {

        }

        File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(targetDirectory.getAbsolutePath() + "/myschoolday_xfer_todo" + ".json");

        try {
            Writer output = new BufferedWriter(new FileWriter(file));
            output.write(todoItemsJ.toString());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Exports all preference entries whose key contains "-NOTES" as a JSON object (key to note text)
     * to Download/myschoolday_xfer_notes.json
     */
    void exportNotes() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Toast.makeText(getActivity(), "Exporting notes...", Toast.LENGTH_LONG).show();

        ArrayList<String> noteKeys = new ArrayList<>();
        // getAll returns every stored preference entry; only keys containing -NOTES are kept for
        // export.
        Map<String, ?> keys = defaults.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().contains("-NOTES"))
                noteKeys.add(entry.getKey());
        }

        JSONObject notesJ = new JSONObject();

        try {
            for (String noteKey : noteKeys) {
                // Keys are kept whole, so the exported object maps each full preference key to its
                // note text, using "" when a value is missing.
                notesJ.put(noteKey, defaults.getString(noteKey, ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(targetDirectory.getAbsolutePath() + "/myschoolday_xfer_notes" + ".json");

        try {
            Writer output = new BufferedWriter(new FileWriter(file));
            output.write(notesJ.toString());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports information about all the classes to Download/myschoolday_xfer_classes.json
     * This includes information about all five students
     * Includes class names, class colors, morning/lunch/afternoon activities and student names
     */
    void exportClasses() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Toast.makeText(getActivity(), "Exporting classes...", Toast.LENGTH_LONG).show();

        // The NUMCLASSES value, 8 when unset, is only a starting value; it is replaced by the
        // number of semester-1 block names in the current timetable.
        int numclasses = defaults.getInt("NUMCLASSES", 8);
        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
        String xkey;

        JSONObject classesJ = new JSONObject();

        try {
            // If the timetable lacks semesters, semester1 or blocknames, the JSONException skips
            // everything below, classesJ stays empty, and "{}" is written.
            JSONObject sems = PCoreFlexCalendar.sharedCalendar().currentTimetable.getJSONObject("semesters");
            JSONObject sem1 = sems.getJSONObject("semester1");
            JSONArray blocknames = sem1.getJSONArray("blocknames");
            numclasses = blocknames.length();

            String studentKeyEx;

            // Exports students 0 to 4; each is stored under its number as a string key, "0" to
            // "4", and student 0 uses no key suffix.
            for (int exportStudent = 0; exportStudent < 5; exportStudent++) {
                if (exportStudent > 0) {
                    studentKeyEx = String.format("_STUDENT%d", exportStudent);
                } else {
                    studentKeyEx = "";
                }

                JSONObject studentJ = new JSONObject();

                // There are semesterChanges.size() + 1 semesters; the key offset is 0 for the
                // first and 100 + sem * 100 after that, so with 8 blocks semester 0 gives CLASS1
                // to CLASS8, semester 1 gives CLASS201 to CLASS208 and semester 2 gives CLASS301
                // to CLASS308.
                for (int sem = 0; sem < schoolProfile.semesterChanges.size() + 1; sem++) {
                    int semindex = 0;
                    if (sem > 0)
                        semindex = 100 + sem * 100;

                    for (int blockIndex = 0; blockIndex < numclasses; blockIndex++) {
                        JSONObject thisClass = new JSONObject();

                        xkey = "CLASS" + (blockIndex + 1 + semindex);
                        // The timetable's block name for the same key is the default used when the
                        // student has no saved class name.
                        String classname = PCoreFlexCalendar.sharedCalendar().dictBlockNames.get("CLASS" + (blockIndex + 1 + semindex));
                        // Output keys drop the student suffix, so every student object uses the
                        // same CLASSn names; the colour is stored as a string and exported as an
                        // int, 0 when unset.
                        studentJ.put(xkey, defaults.getString(xkey + studentKeyEx, classname));
                        studentJ.put(xkey + "color", Integer.parseInt(defaults.getString(xkey + studentKeyEx + "color", "0")));
                    }
                }

                // Morning, lunch and afternoon activities all follow this pattern: read with the
                // student suffix, written without it, and empty when unset.
                studentJ.put("AM-Monday", defaults.getString("AM-Monday" + studentKeyEx, ""));
                studentJ.put("AM-Tuesday", defaults.getString("AM-Tuesday" + studentKeyEx, ""));
                studentJ.put("AM-Wednesday", defaults.getString("AM-Wednesday" + studentKeyEx, ""));
                studentJ.put("AM-Thursday", defaults.getString("AM-Thursday" + studentKeyEx, ""));
                studentJ.put("AM-Friday", defaults.getString("AM-Friday" + studentKeyEx, ""));

                // Extra days are included only when the profile's timetableXCDays flag is set,
                // whereas onCreateView lists timetableXCDayList regardless of the flag.
                if (schoolProfile.timetableXCDays) {
                    for (String xcday : schoolProfile.timetableXCDayList) {
                        studentJ.put("AM-" + xcday, defaults.getString("AM-" + xcday + studentKeyEx, ""));
                    }
                }

                studentJ.put("LUNCH-Monday", defaults.getString("LUNCH-Monday" + studentKeyEx, ""));
                studentJ.put("LUNCH-Tuesday", defaults.getString("LUNCH-Tuesday" + studentKeyEx, ""));
                studentJ.put("LUNCH-Wednesday", defaults.getString("LUNCH-Wednesday" + studentKeyEx, ""));
                studentJ.put("LUNCH-Thursday", defaults.getString("LUNCH-Thursday" + studentKeyEx, ""));
                studentJ.put("LUNCH-Friday", defaults.getString("LUNCH-Friday" + studentKeyEx, ""));

                if (schoolProfile.timetableXCDays) {
                    for (String xcday : schoolProfile.timetableXCDayList) {
                        studentJ.put("LUNCH-" + xcday, defaults.getString("LUNCH-" + xcday + studentKeyEx, ""));
                    }
                }

                studentJ.put("PM-Monday", defaults.getString("PM-Monday" + studentKeyEx, ""));
                studentJ.put("PM-Tuesday", defaults.getString("PM-Tuesday" + studentKeyEx, ""));
                studentJ.put("PM-Wednesday", defaults.getString("PM-Wednesday" + studentKeyEx, ""));
                studentJ.put("PM-Thursday", defaults.getString("PM-Thursday" + studentKeyEx, ""));
                studentJ.put("PM-Friday", defaults.getString("PM-Friday" + studentKeyEx, ""));

                if (schoolProfile.timetableXCDays) {
                    for (String xcday : schoolProfile.timetableXCDayList) {
                        studentJ.put("PM-" + xcday, defaults.getString("PM-" + xcday + studentKeyEx, ""));
                    }
                }

                classesJ.put(String.valueOf(exportStudent), studentJ);
            }

            // Student names are written once at the top level beside the "0" to "4" objects; only
            // Student1 to Student4 are read, each defaulting to its own key text.
            classesJ.put("Student1", defaults.getString("Student1", "Student1"));
            classesJ.put("Student2", defaults.getString("Student2", "Student2"));
            classesJ.put("Student3", defaults.getString("Student3", "Student3"));
            classesJ.put("Student4", defaults.getString("Student4", "Student4"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file is written even after a JSONException, so a partial or empty object can replace
        // the previous file.
        File file = new File(targetDirectory.getAbsolutePath() + "/myschoolday_xfer_classes" + ".json");

        try {
            Writer output = new BufferedWriter(new FileWriter(file));
            output.write(classesJ.toString());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the storage permission for the app is granted or not
     * @return
     * True if the storage permission is granted (or no runtime check is needed)
     * False if it's not granted; the user is then prompted to allow it
     */
    public boolean isStoragePermissionGranted() {
        // Runtime permission checks exist only from Android M (API 23); on earlier versions the
        // permission is granted at install, so true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog comes first; the system permission request is sent only when
            // the user presses OK.
            AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
            explDialog.setMessage("Allowing the app to write files is needed to export photo notes. Please select 'allow' when it asks for permission, then try again.");
            explDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Requests write access through the support library with request code
                            // 46467.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 46467);
                        }
                    });
            explDialog.show();
            // Returns false without waiting for the user, because the request is asynchronous; the
            // export does not resume on its own.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A generic dialog that allows user to edit morning activities
        index = position;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        switch (index) {
            // Positions 0 to 4 are the weekdays, in the order onCreateView added them.
            case 0:
                key = "AM-Monday" + studentKey;
                key2 = getString(R.string.str_Monday);
                alert.setTitle(getString(R.string.str_MondayMorningActivity));
                break;
            case 1:
                key = "AM-Tuesday" + studentKey;
                key2 = getString(R.string.str_Tuesday);
                alert.setTitle(getString(R.string.str_TuesdayMorningActivity));
                break;
            case 2:
                key = "AM-Wednesday" + studentKey;
                key2 = getString(R.string.str_Wednesday);
                alert.setTitle(getString(R.string.str_WednesdayMorningActivity));
                break;
            case 3:
                key = "AM-Thursday" + studentKey;
                key2 = getString(R.string.str_Thursday);
                alert.setTitle(getString(R.string.str_ThursdayMorningActivity));
                break;
            case 4:
                key = "AM-Friday" + studentKey;
                key2 = getString(R.string.str_Friday);
                alert.setTitle(getString(R.string.str_FridayMorningActivity));
                break;
            default:
                // Positions from 5 on index timetableXCDayList at position - 5, so position 6 is
                // the second extra day; key2 gets a ": " separator to match that row.
                key = "AM-" + schoolProfile.timetableXCDayList.get(index - 5) + studentKey;
                key2 = schoolProfile.timetableXCDayList.get(index - 5) + ": ";
                alert.setTitle(schoolProfile.timetableXCDayList.get(index - 5) + " morning activity");
                break;
        }

        input = new EditText(getActivity());
        // Prefilled with the stored value, or empty if there is none.
        input.setText(defaults.getString(key, ""));
        input.setHint("enter activity");

        alert.setView(input);
        // The fragment itself is the OK listener, so onClick below handles the button using the
        // fields just set.
        alert.setPositiveButton("Ok", this);

        alert.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Sets the preference & updates the display
        String value = input.getText().toString();
        // apply writes to storage asynchronously, and the in-memory row is updated right after
        // from the same value.
        defaults.edit().putString(key, value).apply();

        // Rebuilds the row in prefix-plus-value form, e.g. extra day "Day A" with "Choir" becomes
        // "Day A: Choir".
        myStringArray1.set(index, key2 + value);
    }
}
