/*
 * Stores one event note per block for the date shown in the shared calendar and opens the device
 * calendar to add a reminder for the class. refresh builds the preference key from the shown date
 * and blockKey, fills the spinner with the teacher entries for that weekday followed by fixed
 * event types, and loads any saved text. addBlockEvent and deleteBlockEvent write or remove that
 * key, so refresh must run first; onActivityCreated calls it once the view exists. setReminder
 * hands the calendar app a draft event from 8 to 9 AM.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FragmentClassReminders extends FragmentModule {

	int index;
	String className;
	String key,key2;
	String blockKey = "";
	String blockeventStorageKey;
	View thisview;
	CourseInfo courseInfoMgr;	
	SharedPreferences defaults;
	String appName;
	Spinner eventSpinner;
	EditText eventText;
	ShareActionProvider mShareActionProvider;


	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    thisview = inflater.inflate(R.layout.fragment_class_reminders, container, false);
		    defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    appName = PCoreSchoolProfile.sharedSchoolProfile().appName;
		    Button btn1 = (Button) thisview.findViewById(R.id.addReminderButton);
		    btn1.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                setReminder(v);
	            }
	        });
		    Button btn2 = (Button) thisview.findViewById(R.id.saveEventButton);
		    btn2.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                addBlockEvent();
	            }
	        });
		    Button btn3 = (Button) thisview.findViewById(R.id.deleteEventButton);
		    btn3.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                deleteBlockEvent();
	            }
	        });

	    	return thisview;
	  }

	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		refresh();
	}
	  
	public void refresh() {    
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		// Does nothing until onCreateView has set thisview.
		if (thisview != null) {
		    if (blockKey.isEmpty()) {
		    	// Defaults to Z1 before the key and the loop, which needs a "Z" followed by a number
		    	// to split.
		    	blockKey = "Z1";
		    }

			// Key is the shown date as yyyy-MM-dd, then .EVENT. and the block key, so each pair of
			// date and block has its own saved event.
			blockeventStorageKey = formatter.format(PCoreFlexCalendar.sharedCalendar().currentDate.getTime()) + ".EVENT."+blockKey;
		
			eventSpinner = (Spinner) thisview.findViewById(R.id.eventSpinner);
			eventText = (EditText) thisview.findViewById(R.id.eventUserEntered);
		
		
		    // Spinner Drop down elements
		    ArrayList<String> list = new ArrayList<String>();
		    String weekDay = "";
		    Calendar ecalendar = PCoreFlexCalendar.sharedCalendar().currentDate;
		    int dayOfWeek = ecalendar.get(Calendar.DAY_OF_WEEK);
		    // The weekday name forms the lookup key, e.g. a Tuesday reads eventlist_Tuesday.
		    if (Calendar.MONDAY == dayOfWeek) {
		    	weekDay = "Monday";
		    } else if (Calendar.TUESDAY == dayOfWeek) {
		    	weekDay = "Tuesday";
		    } else if (Calendar.WEDNESDAY == dayOfWeek) {
		    	weekDay = "Wednesday";
		    } else if (Calendar.THURSDAY == dayOfWeek) {
		    	weekDay = "Thursday";
		    } else if (Calendar.FRIDAY == dayOfWeek) {
		    	weekDay = "Friday";
		    } else if (Calendar.SATURDAY == dayOfWeek) {
		    	weekDay ="Saturday";
		    } else if (Calendar.SUNDAY == dayOfWeek) {
		    	weekDay = "Sunday";
		    }
		    
		    String dayref = "eventlist_" + weekDay;
	
		    String[] teacherlist = new String[0];
		    try {
		    	// Entries are separated by $$; a weekday with no list gives null from get, the
		    	// split throws, and the catch leaves the teacher list empty.
		    	teacherlist = PCoreSchoolProfile.sharedSchoolProfile().eventLists.get(dayref).split("\\$\\$");
		    }
		    catch (Exception ex) {
		    	// do nothing here if for some reason we get a lookup failure
		    }
	
		    for (String teacherentry : teacherlist) {
		    	// The number after Z is the column to read, e.g. Z2 gives 2; field 0 of each
		    	// comma-separated entry is the teacher, so Teacher,Lab,Quiz gives Teacher: Quiz.
		    	Integer blockindex = Integer.valueOf(blockKey.split("Z")[1]);
		    	// The -1 limit keeps trailing empty fields, so an empty last column still passes
		    	// the length check and shows as a blank event.
		    	String[] tblocks = teacherentry.split(",",-1);
		    	if (tblocks.length > blockindex) 
		    	{
		    		String teacher = tblocks[0];
		    		String tevent = tblocks[blockindex];
		    		list.add(teacher + ": " + tevent);
		    	}
		    }
	
	
		    String[] eventlist = new String[] {
		    	getString(R.string.str_elist_assignment), 
		    	getString(R.string.str_elist_test), 
		    	getString(R.string.str_elist_quiz), 
		    	getString(R.string.str_elist_exam), 
		    	getString(R.string.str_elist_review), 
		    	getString(R.string.str_elist_practice), 
		    	getString(R.string.str_elist_rehearsal), 
		    	getString(R.string.str_elist_performance),
				getString(R.string.str_elist_assembly),
				getString(R.string.str_elist_fieldtrip),
				getString(R.string.str_elist_none)};
		                    
		    // Fixed event types follow the teacher entries in the spinner.
		    for (String listitem : eventlist) {
		    	list.add(listitem);
		    }  
		    
		    
		    // Creating adapter for spinner
		    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.event_spinner_item, list);
		
		    // attaching data adapter to spinner
		    eventSpinner.setAdapter(dataAdapter);
		
		    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(AppSettings.sharedSettings().context);
		    // The text box shows the stored event for this date and block, or stays empty if there
		    // is none.
		    eventText.setText(defaults.getString(blockeventStorageKey, ""));
		}
	}

	
	public void addBlockEvent() {
		
		// Typed text, when not blank, replaces the spinner choice.
		String event = String.valueOf(eventSpinner.getSelectedItem()).trim();

		String uevent = eventText.getText().toString().trim();
				
		if (uevent.isEmpty() == false) {
			event = uevent;
		}

		// A blank event or the literal -- NONE -- removes the stored entry instead, and the
		// deleted dialog is shown in place of the saved one.
		if (event.isEmpty() || event.equals("-- NONE --")) {
			// remove the entry from prefs
			deleteBlockEvent();
			return;
		} else {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(AppSettings.sharedSettings().context);
			// commit writes synchronously, so the value is stored before the confirmation appears.
			defaults.edit().putString(blockeventStorageKey, event).commit();
		}
		
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Event Saved");
        alertDialog.setMessage(event);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();				
	
	}
	
	public void deleteBlockEvent() {
		
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(AppSettings.sharedSettings().context);
		// Removes the key even when nothing was stored, and the deleted dialog is shown either
		// way.
		defaults.edit().remove(blockeventStorageKey).commit();
		
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Event Deleted");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();				
	
	}
	
	public void setReminder(View view) {
		
		TextView chref = (TextView) view;
		
		Intent intent;

		try
		{

			// Cloned so that setting the time leaves the shared calendar's shown date untouched.
			Calendar beginTime = (Calendar) PCoreFlexCalendar.sharedCalendar().currentDate.clone();

			// HOUR is the 12-hour field, so AM_PM is set as well; the draft runs from 8:00 to 9:00
			// AM on the shown date.
			beginTime.set(Calendar.HOUR, 8);
			beginTime.set(Calendar.MINUTE, 0);
			beginTime.set(Calendar.AM_PM, Calendar.AM);
			Calendar endTime = (Calendar) beginTime.clone();
			endTime.add(Calendar.HOUR, 1);

			// ACTION_EDIT on the events URI opens the calendar app's editor filled with the class
			// name as title and appName.className as description; nothing is saved until the user
			// saves it there.
			intent = new Intent(Intent.ACTION_EDIT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
				.putExtra(CalendarContract.Events.TITLE, className)
				.putExtra(CalendarContract.Events.DESCRIPTION, appName + "." + className);

			startActivity(intent);

		}
		catch (ActivityNotFoundException ex)
		{

			// Reached when no installed app handles the calendar edit intent.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage("Unable to add reminder - check calendar settings");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			alert.show();
		}


	}


}
