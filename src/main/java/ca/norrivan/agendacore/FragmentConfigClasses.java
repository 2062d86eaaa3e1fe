/*
 * Builds a settings page where the user names and colors each timetable block, one row per block
 * and per semester, and keeps every choice in the default SharedPreferences. showClasses rebuilds
 * all rows from preferences and the shared calendar, and fills three parallel lists that share one
 * row index. Tapping a row's block title runs onItemClick, which opens a dialog to rename the
 * class, pick its color and link a course found by search, and shows that course's details in a
 * WebView. The course link is stored under the class name, not the block, so renaming a class
 * carries the link to the new name only when it is saved. Row spinners and the dialog spinner both
 * report to onItemSelected, which saves the pick under the spinner's tag.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own spinner listener for every color spinner; onItemClick is reached from
 * block-title taps and showClassEditor rather than from a list.
 */
public class FragmentConfigClasses extends FragmentModule implements  OnItemClickListener, OnItemSelectedListener {

	public String appName;
	
	ListView classList;
	View mView;
	Spinner spinner;
	/**
	 * Index of the last color picked in any spinner; onItemClick sets it to -1 before showing the
	 * dialog, so the dialog's save handlers can tell whether a color was picked.
	 */
	int colorindex = 0;
	
	// dialog for class
	String key;
	/**
	 * key and blockkey are overwritten for each row by showClasses and reset by onItemClick for
	 * the chosen class; the dialog's handlers read them later, so they hold the values of
	 * whichever of the two ran last.
	 */
	String blockkey;
	EditText input;
	Dialog dialog;
	Activity activity;
	/**
	 * Value of the CurrentStudent preference; 0 means no per-student suffix on keys.
	 */
	int currentStudent;
	String studentKey;
	/**
	 * Class number of the row being edited, such as 3 or 201, read from myClassRefs.
	 */
	int classIndex;

	/**
	 * These three lists get exactly one entry per row in the same loop pass, so one position
	 * indexes the same row in all of them.
	 */
	ArrayList <String> myStringArray1;
	ArrayList <Integer> myColorArray;
	ArrayList <Integer> myClassRefs;
	/**
	 * Row position of the class open in the dialog, used by the dialog handlers to update the
	 * lists.
	 */
	int index;
	
	// vars for course data
	int courseId = 0;
	HashMap <String, String> courseList;
	/**
	 * Filled together from the same search text, so entry n of the names matches entry n of the
	 * IDs.
	 */
	String[] courseListNames;
	Integer [] courseListIDs;
	CourseInfo courseInfoMgr;
	SharedPreferences defaults;
	PCoreSchoolProfile schoolProfile;
	/**
	 * classname is the calendar's block name; classnameReal is the user's name for the class, and
	 * the course link is keyed by it.
	 */
	String classname;
	String classnameReal;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fragment_class_tab, container, false);
		mView = view;
		activity = getActivity();
		// Rows are built before course info loads; course info is only needed once a dialog opens.
		showClasses();

		courseInfoMgr = CourseInfo.sharedCourseInfo();
		courseInfoMgr.LoadInfo();
		courseInfoMgr.LoadUpdates();

	    return view;
	}
	
	void showClasses() {
		
		defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
		// The default of 8 is kept only when the timetable JSON lookup below fails.
		int numclasses = defaults.getInt("NUMCLASSES", 8);

		currentStudent = defaults.getInt("CurrentStudent", 0);
		if (currentStudent > 0) {
			// For example, student 2 gives "_STUDENT2", so names and colors are kept per student
			// while block titles, keyed by blockkey without the suffix, are shared.
			studentKey = String.format("_STUDENT%d",currentStudent);
		} else { 
			studentKey = "";
		}
		// number of classes comes from the first semester's block names
		try {
			JSONObject sems = PCoreFlexCalendar.sharedCalendar().currentTimetable.getJSONObject("semesters");
			JSONObject sem1 = sems.getJSONObject("semester1");
			JSONArray blocknames = sem1.getJSONArray("blocknames");
			numclasses = blocknames.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		myStringArray1 = new ArrayList<String>();
		myColorArray = new ArrayList <Integer>();
		myClassRefs = new ArrayList <Integer>();
		schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
		appName = schoolProfile.appName;

		DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();

		LinearLayout parentLayout = (LinearLayout) mView.findViewById(R.id.classConfigLayout);
		// Clearing the layout and recreating the lists lets this method run again on resume or
		// refresh without duplicating rows.
		parentLayout.removeAllViews();

		String[] colorarray = getResources().getStringArray(R.array.colorNames);
		ArrayList<String> colorList = new ArrayList<String>();
		colorList.addAll( Arrays.asList(colorarray) );
		// The checkbox writes its state straight to preferences on each toggle, with no save step.
		if (schoolProfile.hasAltSchedule) {
			CheckBox usingAltSchedule = new CheckBox(getActivity());
			
			usingAltSchedule.setChecked(defaults.getBoolean("usingAltSchedule", false));
			usingAltSchedule.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			usingAltSchedule.setButtonDrawable(R.drawable.schoolapp_checkbox);
			usingAltSchedule.setTextColor(Color.WHITE);
			usingAltSchedule.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * displayMetrics.density);
		    usingAltSchedule.setText(schoolProfile.altScheduleName);
		    usingAltSchedule.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
		        	defaults.edit().putBoolean("usingAltSchedule", isChecked).apply();
		        }
		    });
		    parentLayout.addView(usingAltSchedule);

		}
		// build list by changes

		for (int sem = 0; sem < schoolProfile.semesterChanges.size()+1; sem++) {
			int semindex = 0;
			if (sem > 0) {
				// Semester 0 uses offset 0, semester 1 uses 200 and semester 2 uses 300, so the
				// first class of semester 1 has the key CLASS201.
				semindex = sem * 100 + 100;
			}
			if (schoolProfile.semesterChanges.size() > 0) {
				LinearLayout semBlock = new LinearLayout(getActivity());
				semBlock.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				semBlock.setOrientation(LinearLayout.VERTICAL);
				View semSep = new View(getActivity());
				semSep.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (6*displayMetrics.density)));
				semBlock.addView(semSep);
				View semSep1 = new View(getActivity());
				semSep1.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
				semSep1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1*displayMetrics.density)));
				semBlock.addView(semSep1);
				TextView semTitle = new TextView(getActivity());
				semTitle.setText(schoolProfile.semesterName + " " + String.valueOf(sem+1));
				semTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				semTitle.setTextColor(Color.WHITE);
				semTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * displayMetrics.density);
				semTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				semBlock.addView(semTitle);
				View semSep2 = new View(getActivity());
				semSep2.setBackgroundColor(getResources().getColor(R.color.norrivan_color));
				semSep2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1*displayMetrics.density)));
				semBlock.addView(semSep2);
				View semSep3 = new View(getActivity());
				semSep3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (6*displayMetrics.density)));
				semBlock.addView(semSep3);
				parentLayout.addView(semBlock);
			}

		// create a row of title, color spinner and edit box for each class
		for (int i = 0; i < numclasses; i++) {
			LinearLayout theLayout = new LinearLayout(getActivity());
			theLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			theLayout.setOrientation(LinearLayout.HORIZONTAL);
			theLayout.setPadding(0, 0, 0, (int) (4*displayMetrics.density));

			// The class name key carries the student suffix, while the block title key does not.
			key = "CLASS"+(i+1+semindex)+studentKey;
			blockkey = "CLASS"+(i+1+semindex)+".BLOCKNAME";
			// This local classname, the calendar's name for the block, is the fallback for both
			// the title and the class name.
			String classname = PCoreFlexCalendar.sharedCalendar().dictBlockNames.get("CLASS"+(i+1+semindex));
			
			TextView blockTitle = new TextView(getActivity());
			blockTitle.setText(defaults.getString(blockkey, classname));
			blockTitle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			blockTitle.setLayoutParams(new LayoutParams((int) (50*displayMetrics.density), LayoutParams.MATCH_PARENT));
			blockTitle.setTextColor(Color.parseColor("#cccccc"));
			blockTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * displayMetrics.density);
			blockTitle.setPadding(0, 0, (int) (4*displayMetrics.density), 0);
			
			theLayout.addView(blockTitle);
			// A tap on the block title opens the class editor (onItemClick) for this row.
			final int position = myClassRefs.size();
			// position was read before this add, so it is this row's index in myClassRefs and also
			// in myStringArray1 and myColorArray, which get their entries later in this pass.
			myClassRefs.add(i+1+semindex);
			blockTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(null, v, position, 0);
				}
			});
			
			Spinner spinner = new Spinner(getActivity());
			spinner.setLayoutParams(new LayoutParams((int) (40*displayMetrics.density), LayoutParams.MATCH_PARENT));

			ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(getActivity(), R.layout.color_spinner_rows, colorList, getResources());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// The tag is the preference key that onItemSelected writes the chosen index to.
			spinner.setTag(key+"color");

			Integer thiscolor;
			try {
				// The color is stored as the text of an index into HGACoreUtils.colorArray, for
				// example "3" gives entry 3, which also selects the spinner's fourth item.
				thiscolor = Integer.parseInt(defaults.getString(key+"color", "0"));
			} catch (ClassCastException exception) {
				// older versions stored the color as an int
				thiscolor = defaults.getInt(key+"color", 0);
			}
			spinner.setSelection(thiscolor);
			spinner.setBackgroundColor(HGACoreUtils.colorArray[thiscolor]);
			spinner.setOnItemSelectedListener(this);
			// Row label in the form "block title: class name", later replaced by the dialog's save
			// handlers.
			myStringArray1.add(defaults.getString(blockkey, classname) + ": " + defaults.getString(key, classname));
			myColorArray.add(HGACoreUtils.colorArray[thiscolor]);
			theLayout.addView(spinner);
			
			View semSep = new View(getActivity());
			semSep.setLayoutParams(new LayoutParams((int) (4*displayMetrics.density), LayoutParams.MATCH_PARENT));
			theLayout.addView(semSep);
			
			EditText blockName = new EditText(getActivity());
			blockName.setText(defaults.getString(key, classname));
			blockName.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			blockName.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			blockName.setBackgroundColor(Color.WHITE);
			blockName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * displayMetrics.density);
			blockName.setMaxLines(1);
			blockName.setTag(key);
			blockName.setPadding((int) (4*displayMetrics.density), 0, 0, 0);
			blockName.setImeOptions(EditorInfo.IME_ACTION_DONE);
			blockName.setSingleLine();
			blockName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done hides the keyboard and saves the text under the field's tag; returning
					// true consumes the action, while false leaves other actions to the default
					// handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)getActivity().
								getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						EditText field = (EditText) v;
						SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
						defaults.edit().putString((String) v.getTag(), field.getText().toString()).apply();
						return true;
					}
					return false;
				}
			});
			// update the dictionary when the field loses focus
			blockName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == false) {
						EditText field = (EditText) v;
						SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
						defaults.edit().putString((String) v.getTag(), field.getText().toString()).apply();
					}
				}
			});
			theLayout.addView(blockName);

			parentLayout.addView(theLayout);

		} }

	}
	
	/**
	 * Passes a null view, which onItemClick never reads, and the original id, which is only passed
	 * back when the editor reopens.
	 */
	public void showClassEditor(int position, long id) {
			// function for redirecting back to class editor after search
			onItemClick(null, null, position, id);
	}
	// for class color popup
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			final long id1) {
		// Kept in a field because the dialog's click handlers run later and need this row's
		// position.
		index = position;
		classIndex = 0;
		try {
			// A position outside myClassRefs throws and falls back to 0, so no dialog opens.
			classIndex =  myClassRefs != null ? myClassRefs.get(position) : 0;
			} catch (Exception exception) {
			classIndex = 0;
		}
		if (classIndex > 0) {
			// get blockkey and edit prompt for block edit box
			key = "CLASS"+(classIndex)+studentKey;
			blockkey = "CLASS"+(classIndex)+".BLOCKNAME";
			classname = PCoreFlexCalendar.sharedCalendar().dictBlockNames.get("CLASS"+(classIndex));
			// Name lookup order: the user's class name, then the block title override, then the
			// calendar's block name.
			classnameReal = defaults.getString(key, defaults.getString(blockkey, classname));
			
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View promptView = layoutInflater.inflate(R.layout.classlistdialog, null);
			final AlertDialog promptDialog = new AlertDialog.Builder(getActivity()).create();
			promptDialog.setTitle(getString(R.string.str_blockinfotitle)+" "+defaults.getString(blockkey, classname));
			input = (EditText) promptView.findViewById(R.id.classname);
			input.setText(classnameReal);

			
			spinner = (Spinner) promptView.findViewById(R.id.colors);
			
			String[] colorarray = getResources().getStringArray(R.array.colorNames);
			ArrayList<String> colorList = new ArrayList<String>();
			colorList.addAll( Arrays.asList(colorarray) );
			ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(getActivity(), R.layout.color_spinner_rows, colorList, getResources());
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinner.setAdapter(adapter);
			// Preselects the saved color index, with "0" when none was saved.
			spinner.setSelection(Integer.parseInt(defaults.getString(key+"color", "0")));
			// onItemSelected saves the pick under the spinner's tag, as for the page's row spinners.
			spinner.setTag(key+"color");
			spinner.setOnItemSelectedListener(this);

			
			// With no known courses the search button is hidden, so the course selector cannot
			// open.
			if (courseInfoMgr.AllCourseNames().length < 1) {
				TextView button = (TextView) promptView.findViewById(R.id.searchCoursesButton);
				button.setVisibility(View.GONE);
			} else {
			final OnClickListener listener = 
			(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Saves name and color like OK does, but without the course link, before the
                	// editor is closed for the course selector.
                	String value = input.getText().toString();
					defaults.edit().putString(key, value).apply();
					// The course picked next is linked under this new name.
					classnameReal = value;
					myStringArray1.set(index, defaults.getString(blockkey, classname) + ": " + value);
                    if (colorindex>-1) {
						defaults.edit().putString(key+"color", String.valueOf(colorindex)).apply();
					}
					myColorArray.set(index, HGACoreUtils.colorArray[colorindex]);
					promptDialog.dismiss();
					// open course selector here
					// Get course data for entry from user.

					LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
					final View courseView = layoutInflater.inflate(R.layout.course_selector, null);
					final AlertDialog dialog;
					// The constructor that takes a theme exists from Honeycomb on; older systems
					// get the default dialog.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
					} else {
						dialog = new AlertDialog.Builder(getActivity()).create();
					}
					dialog.setTitle("Select Course");
					final ListView courseListView = (ListView) courseView.findViewById(R.id.resultsList);
					
					((TextView) courseView.findViewById(R.id.searchtext)).setText(input.getText());
					((TextView) courseView.findViewById(R.id.searchtext)).setTextColor(Color.WHITE);

					// The first search uses the class name as it was typed in the editor.
					courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
					courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));

					((TextView) courseView.findViewById(R.id.searchtext)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Pressing an editor action reruns the search and rebinds the list;
							// returning false keeps the default action handling.
							courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
							courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
							
							final ListView courseListView = (ListView) courseView.findViewById(R.id.resultsList);
							ArrayAdapter<String> courseListAdapter =  new ArrayAdapter<String>(
									getActivity(), 
									R.layout.courselistitem,  
									R.id.courseEntry,
									courseListNames);
							courseListView.setAdapter(courseListAdapter);
							return false;
						}

					});


					((TextView) courseView.findViewById(R.id.searchButton)).setOnClickListener(new OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	courseListNames = courseInfoMgr.getCourseList(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
							courseListIDs = courseInfoMgr.getCourseIds(String.valueOf(((TextView) courseView.findViewById(R.id.searchtext)).getText()));
		                	
							final ListView courseListView = (ListView) courseView.findViewById(R.id.resultsList);
							ArrayAdapter<String> courseListAdapter =  new ArrayAdapter<String>(
									getActivity(), 
									R.layout.courselistitem,  
									R.id.courseEntry,
									courseListNames);
							courseListView.setAdapter(courseListAdapter);
		                }
					});
					((TextView) courseView.findViewById(R.id.cancelButtonT)).setOnClickListener(new OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	dialog.dismiss();
		                	// Reopening the editor reloads the saved name, color and course link
		                	// from preferences.
		                	showClassEditor(index, id1);
		                }
					});
					
					final ArrayAdapter<String> courseListAdapter =  new ArrayAdapter<String>(
							getActivity(), 
							R.layout.courselistitem,  
							R.id.courseEntry,
							courseListNames);
					courseListView.setAdapter(courseListAdapter);
					
					
					courseListView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								android.view.View view, int courseposition, long id) {
							((TextView) view).getText().toString();
							dialog.dismiss();
							
							// set course link here.
							
							int newCourseId = courseListIDs[courseposition];
							// IDs are parallel to the names shown, so the tapped row picks the
							// matching ID; it is stored under the current class name, for example
							// "Biology-COURSE".
							defaults.edit().putInt(classnameReal+"-COURSE", newCourseId).apply();
							courseId = newCourseId;
							// The editor reopens and reads this link back from preferences to show
							// the course details.
							showClassEditor(index, id);

						} } );
					dialog.setView(courseView);
					dialog.show();
                }
            });
			((TextView) promptView.findViewById(R.id.searchCoursesButton)).setOnClickListener(listener);

			}
			
			((TextView) promptView.findViewById(R.id.dialogButtonOK)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	String value = input.getText().toString();
					// Saved under key, the class name preference for this block and student.
					defaults.edit().putString(key, value).apply();
					myStringArray1.set(index, defaults.getString(blockkey, classname) + ": " + value);
                    if (colorindex>-1) {
						defaults.edit().putString(key+"color", String.valueOf(colorindex)).apply();
					}
					myColorArray.set(index, HGACoreUtils.colorArray[colorindex]);
					// Stores the current courseId under the typed name, so a renamed class gets
					// the link at save time.
					defaults.edit().putInt(value+"-COURSE", courseId).apply();

					// The page's rows are rebuilt with the new name and color.
					showClasses();
					promptDialog.dismiss();
                }
            });
			
			WebView info = (WebView) promptView.findViewById(R.id.detailHtml);
			// Because the link is keyed by class name, two blocks with the same class name show
			// the same course.
			courseId = defaults.getInt(classnameReal+"-COURSE", 0);
			updateClassInfo(info, courseId);
			
			// When the class still has only its block title as its name, the linked course's name
			// is filled in and the link is also stored under that name.
			if (defaults.getString(blockkey, classname).equals(input.getText().toString())) {
				HashMap<String, String> courseInfo = courseInfoMgr.infoForCourseId(courseId);
				if (courseInfo != null && courseInfo.get("name") != null) {
					input.setText(courseInfo.get("name"));
					// commit writes synchronously, unlike the apply calls elsewhere in this class.
					defaults.edit().putInt(courseInfo.get("name") + "-COURSE", courseId).commit();
				}
			}
			
			promptDialog.setView(promptView);
			// Set after the spinner setup, so the save handlers only write a color when the user
			// picks one after the dialog opens.
			colorindex = -1;
			promptDialog.show();
		} else if (classIndex == -2) {
			// Flips the alt schedule preference and shows the new state through the row's color.
			Boolean toggle = defaults.getBoolean("usingAltSchedule", false);
			defaults.edit().putBoolean("usingAltSchedule", !toggle).apply();
			
			if (defaults.getBoolean("usingAltSchedule", false)) {
				myColorArray.set(index, Color.argb(88, 88, 88, 88));
			} else {
				myColorArray.set(index, Color.argb(99, 99, 99, 99));
			}
			classList.invalidateViews();
		}
	}
	
	public void updateClassInfo(WebView info, int courseId) {
		String html = PCoreSchoolProfile.htmlBodyLight();
		HashMap <String, String> courseInfo = courseInfoMgr.infoForCourseId(courseId);
		// A course map with fewer than 10 entries is shown as having no info.
		if (courseInfo.size() < 10) {
			html += "<em>no course info available</em>";
		} else {
			html += "<strong>"+getString(R.string.str_ci_namenumber)+"</strong><br />" +
					courseInfo.get("name") + "<br />" + 
					courseInfo.get("number") +
					"<hr /><strong>"+getString(R.string.str_ci_teacher)+"</strong><br />" +
					courseInfo.get("teacher") +
					"<hr /><strong>"+getString(R.string.str_ci_location)+"</strong><br />" +
					courseInfo.get("location") +
					"<hr /><strong>"+getString(R.string.str_ci_description)+"</strong><br />" +
					courseInfo.get("summary");
					// Email, phone, link and social sections are added only when their text is
					// non-empty.
					if (! courseInfo.get("email").isEmpty()) {
						html += "<hr /><strong>"+getString(R.string.str_ci_email)+"</strong><br />" +
								courseInfo.get("email");
					}
					if (! courseInfo.get("phone").isEmpty()) {
						html += "<hr /><strong>"+getString(R.string.str_ci_phone)+"</strong><br />" +
								courseInfo.get("phone");
					}
					if (! courseInfo.get("link").isEmpty()) {
						html += "<hr /><strong>"+getString(R.string.str_ci_link)+"</strong><br />" +
								courseInfo.get("link");
					}
					if (! courseInfo.get("social").isEmpty()) {
						html += "<hr /><strong>"+getString(R.string.str_ci_social)+"</strong><br />" +
								courseInfo.get("social");
					}
		}
		html += "</body></html>";
		// The page is loaded as a UTF-8 HTML string made of the profile's body opening, the course
		// fields and the closing tags.
		info.loadData(html, "text/html", "utf-8");
		// A transparent background lets the dialog show through behind the page.
		info.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Shared by every color spinner; the tag decides which class's color is written.
		colorindex = pos;
		parent.setBackgroundColor(HGACoreUtils.colorArray[pos]);
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
		// Writes at once, so a row spinner's change is kept without any save button.
		defaults.edit().putString((String) parent.getTag(), String.valueOf(pos)).apply();
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }
	// end class color popup
    
	@Override
	public void onResume(){
	    super.onResume();
	    // this will cause a refresh
	    showClasses();
	}
	
	@Override
	public void refresh() {
		// mView is null until onCreateView runs, and showClasses needs it to find the layout.
		if (mView!=null) {
			showClasses();
		}
	}

	
}
