/*
 * Shows a school week as seven day columns, Sunday through Saturday, each with a day title, an
 * event summary and one coloured label per zone. onCreateView builds the label grid and wires the
 * taps and swipes, and showWeek fills it day by day through the shared PCoreFlexCalendar. That
 * calendar is moved to each day in turn and its fields are read back, so the week is drawn one day
 * at a time. Tapping a day moves currentDate there, opens a detail overlay and records actionDate,
 * which addLocalEvent later reads to attach a user event to that day.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class WeekView extends FragmentModule implements AdapterView.OnItemSelectedListener {

	View mView;
	/**
	 * Column layout IDs indexed Sunday = 0 through Saturday = 6, matching the index passed to
	 * showInfoForDate.
	 */
	int[] dayLayoutIds = new int[8];
	/**
	 * Chooses the five-day or seven-day layout in onCreateView, but all seven columns are still
	 * filled either way.
	 */
	int daysToShow = 5;
	/**
	 * One list per column (index 0 = Sunday), each holding that day's zonesMax zone TextViews in
	 * zone order.
	 */
	ArrayList zoneDays;
	ArrayList zoneLabels;
	Calendar currentDate;
	Calendar displayStartDate;
	TextView currentDay;
	TextView currentZ1;
	TextView currentZ2;
	TextView currentZ3;
	TextView currentZ4;
	TextView currentZ5;
	TextView currentZ6;
	TextView currentZ7;
	TextView currentZ8;
	TextView currentZ9;
	PCoreSchoolProfile schoolProfile;
	PCoreFlexCalendar theCalendar;
	/**
	 * Day last tapped in showWeekdayInfo and read by addLocalEvent, so it stays null until a day
	 * has been tapped.
	 */
	Calendar actionDate;
	/**
	 * Either "#RRGGBB" or empty when the first spinner entry is chosen; onItemSelected sets it and
	 * the save button reads it.
	 */
	String localEventColor = "";
	int titleColor;
	int appColor;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		if (daysToShow == 5) {
			mView = inflater.inflate(R.layout.week_view_5, container, false);	
		} else {
			mView = inflater.inflate(R.layout.week_view_7, container, false);
		}
		
		schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();

        currentDate = Calendar.getInstance();

	    // Formatting to yyyy-MM-dd and parsing back drops the time of day, leaving midnight of
	    // today.
	    SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
	    String dateString = dfDate.format(currentDate.getTime());
	    
	    try {
			currentDate.setTime(dfDate.parse(dateString));
		} catch (ParseException e) {
			// this probably should never happen since what we're parsing is built in this method
			currentDate = Calendar.getInstance();
		}
	    
	    theCalendar = PCoreFlexCalendar.sharedCalendar();
	    // The shared calendar's date replaces the local one; both now refer to the same Calendar
	    // object, so later add() calls on currentDate change it too.
	    currentDate = theCalendar.currentDate;

		
		zoneDays = new ArrayList(7);
		dayLayoutIds[0] = R.id.weekSunday;
		dayLayoutIds[1] = R.id.weekMonday;
		dayLayoutIds[2] = R.id.weekTuesday;
		dayLayoutIds[3] = R.id.weekWednesday;
		dayLayoutIds[4] = R.id.weekThursday;
		dayLayoutIds[5] = R.id.weekFriday;
		dayLayoutIds[6] = R.id.weekSaturday;

        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();

		// Both layouts are searched for all seven day IDs here, so each layout must contain every
		// column, or parLayout is null.
		for (int i=0; i<7; i++) {

			zoneLabels = new ArrayList(theCalendar.zonesMax);
			
			LinearLayout parLayout = (LinearLayout)mView.findViewById(dayLayoutIds[i]);
			
			for (int z=0; z<theCalendar.zonesMax; z++) {
				// Placeholder text only; showInfoForDate overwrites it with the block text stored
				// under the "Z" keys.
				String key = "CLASS" + (z + 1);
				
				TextView zoneText = new TextView(getActivity());
				zoneText.setText(key);

                zoneText.setEllipsize(TextUtils.TruncateAt.END);
                zoneText.setMaxLines(1);
				zoneText.setTextColor(Color.BLACK);
                // 14 times density, in pixels, gives the same size as 14 dp; showInfoForDate later
                // shrinks it to 12.
                zoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*displayMetrics.density);
				zoneText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Weight 1 gives every zone label an equal share of the column's spare space.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				zoneText.setLayoutParams(params);
				zoneLabels.add(zoneText);
				
				parLayout.addView(zoneText);
			}
			
			zoneDays.add(zoneLabels);
			
			// Sunday views are defaults that the switch replaces for each index from 0 to 6.
			TextView tView = (TextView)mView.findViewById(R.id.Sunday);
			TextView eText = (TextView)mView.findViewById(R.id.SundayEv);
			
			switch (i) {
			case 0:
				tView = (TextView)mView.findViewById(R.id.Sunday);
				eText = (TextView)mView.findViewById(R.id.SundayEv);
				break;
			case 1:
				tView = (TextView)mView.findViewById(R.id.Monday);
				eText = (TextView)mView.findViewById(R.id.MondayEv);
				break;
			case 2:
				tView = (TextView)mView.findViewById(R.id.Tuesday);
				eText = (TextView)mView.findViewById(R.id.TuesdayEv);
				break;
			case 3:
				tView = (TextView)mView.findViewById(R.id.Wednesday);
				eText = (TextView)mView.findViewById(R.id.WednesdayEv);
				break;
			case 4:
				tView = (TextView)mView.findViewById(R.id.Thursday);
				eText = (TextView)mView.findViewById(R.id.ThursdayEv);
				break;
			case 5:
				tView = (TextView)mView.findViewById(R.id.Friday);
				eText = (TextView)mView.findViewById(R.id.FridayEv);
				break;
			case 6:
				tView = (TextView)mView.findViewById(R.id.Saturday);
				eText = (TextView)mView.findViewById(R.id.SaturdayEv);
				break;
			}
			
			// Title and event text both go to showWeekdayInfo, which tells the days apart by
			// comparing the view with each column's views.
			tView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	showWeekdayInfo(view);
		        }
		     });

			eText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	showWeekdayInfo(view);
		        }
		     });
		}
		
		// A right-to-left swipe moves one week forward and left-to-right one week back; other
		// gestures are ignored.
		mView.setOnTouchListener(new OnFlingGestureListener() {
			 
			@Override
			public void onRightToLeft() {
				nextDay(null); 
			}
			 
			@Override
			public void onLeftToRight() {
	            prevDay(null);
			}
			 
			@Override
			public void onTopToBottom() {}
			 
			@Override
			public void onBottomToTop() {}
	 
			@Override
			public void handleLongPress(MotionEvent e) {
				
			}
	 
			@Override
			public boolean handleTap(MotionEvent e) {
				return false;
			}
		});

		// The watermark is only loaded when an app name is set; a missing asset is logged and the
		// logo view is left as it was.
		if (AgendaApplication.appname.length() > 0) {
			AssetManager assetManager = getActivity().getAssets();
            InputStream is = null;
            try {
                is = assetManager.open(AgendaApplication.filePrefix() + "watermark.png" );
                ImageView iv = (ImageView) mView.findViewById(R.id.WeekLogoView);
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                iv.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mView;
    }
	
	@Override
	public void refresh() {
		if (currentDate == null) {
			currentDate = Calendar.getInstance();
		}
		
		if (theCalendar == null) {
			theCalendar = PCoreFlexCalendar.sharedCalendar();	    		
		}

		if (schoolProfile == null) {
			schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
		}
		  
		currentDate = theCalendar.currentDate;
		showWeek();
	}
	
	@Override
	public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden);
		// Redrawing when the fragment is shown again picks up date changes made while it was
		// hidden.
		if (hidden == false) {
			refresh();
		}
	}
		
	public void showWeek() {
		
		// Sunday moves forward to the following Monday; Tuesday to Saturday step back to the Monday
		// of their own week.
		displayStartDate = adjustToMonday(currentDate);
		appColor = schoolProfile.appColor;
		// Today's header uses black text on a light app colour and white otherwise, so the title
		// stays readable.
		titleColor = PCoreFlexCalendar.isLightColor(appColor) ? Color.BLACK : Color.WHITE;

		if (SchoolAppView.calendarModule != null) {
			SchoolAppView.calendarModule.updateHeader(currentDate);		
		}

		Calendar date = (Calendar) displayStartDate.clone();
		Calendar date2 = (Calendar) displayStartDate.clone();
		SimpleDateFormat dfDate = new SimpleDateFormat("MMM d");
		// Starting one day before the Monday puts the Sunday before it in column 0, so the loop
		// below covers Sunday through Saturday.
		date.add(Calendar.DAY_OF_MONTH, -1);
		String dateString = dfDate.format(date.getTime());

		date2.add(Calendar.DAY_OF_MONTH, 5);
		String dateString2 = dfDate.format(date2.getTime());

		// Without a view only the header is updated; the columns are filled once mView exists.
		if (mView != null) {
			for (int i=0; i<7; i++) {

				showInfoForDate(date, i);
				date.add(Calendar.DAY_OF_MONTH, 1);
			}

			// The loop left the shared calendar on Saturday, so this moves it back to currentDate
			// for the code that reads it next.
			theCalendar.date(currentDate);	
		}
	}

	/**
	 * Returns a copy, so the caller's Calendar is not changed; for example a Thursday goes back
	 * three days to that week's Monday.
	 */
	public Calendar adjustToMonday(Calendar date) {
		Calendar newDate = (Calendar) date.clone();
		
		int weekDay = newDate.get(Calendar.DAY_OF_WEEK);
			
			switch (weekDay) {
			case Calendar.SUNDAY:
				// today is sunday, move to the following monday
				newDate.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case Calendar.MONDAY:
				// today is monday, we want this day, so adjust by zero
				break;
			case Calendar.TUESDAY:
				newDate.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case Calendar.WEDNESDAY:
				newDate.add(Calendar.DAY_OF_MONTH, -2);
				break;
			case Calendar.THURSDAY:
				newDate.add(Calendar.DAY_OF_MONTH, -3);
				break;
			case Calendar.FRIDAY:
				newDate.add(Calendar.DAY_OF_MONTH, -4);
				break;
			case Calendar.SATURDAY:
				newDate.add(Calendar.DAY_OF_MONTH, -5);
				break;
			}

		return newDate;
	}
	
	private void showInfoForDate(Calendar newDate, int index) {
		// The event list, type string, blocks and colours read below are taken from the shared
		// calendar after it has been moved to newDate.
		theCalendar.date(newDate);
		
		TextView tView = (TextView)mView.findViewById(R.id.Monday);
		String dayname = "";
		TextView eText = (TextView)mView.findViewById(R.id.MondayEv);
		
		switch (index) {
		case 0:
			tView = (TextView)mView.findViewById(R.id.Sunday);
			dayname = getResources().getString(R.string.Sun);
			eText = (TextView)mView.findViewById(R.id.SundayEv);
			break;
		case 1:
			tView = (TextView)mView.findViewById(R.id.Monday);
			dayname = getResources().getString(R.string.Mon);
			eText = (TextView)mView.findViewById(R.id.MondayEv);
			break;
		case 2:
			tView = (TextView)mView.findViewById(R.id.Tuesday);
			dayname = getResources().getString(R.string.Tue);
			eText = (TextView)mView.findViewById(R.id.TuesdayEv);
			break;
		case 3:
			tView = (TextView)mView.findViewById(R.id.Wednesday);
			dayname = getResources().getString(R.string.Wed);
			eText = (TextView)mView.findViewById(R.id.WednesdayEv);
			break;
		case 4:
			tView = (TextView)mView.findViewById(R.id.Thursday);
			dayname = getResources().getString(R.string.Thu);
			eText = (TextView)mView.findViewById(R.id.ThursdayEv);
			break;
		case 5:
			tView = (TextView)mView.findViewById(R.id.Friday);
			dayname = getResources().getString(R.string.Fri);
			eText = (TextView)mView.findViewById(R.id.FridayEv);
			break;
		case 6:
			tView = (TextView)mView.findViewById(R.id.Saturday);
			dayname = getResources().getString(R.string.Sat);
			eText = (TextView)mView.findViewById(R.id.SaturdayEv);
			break;
		}

		SpannableString localEvents = new SpannableString("");

        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();

        // Three events give the first title followed by "+2 other events"; two give "+1 other
        // event"; one shows only its title; none leaves the text empty.
        if (theCalendar.allEvents.size() > 2) {
			localEvents = new SpannableString(theCalendar.allEvents.get(0).title+"\n+"+String.valueOf(theCalendar.allEvents.size()-1)+" other events");
		} else if (theCalendar.allEvents.size() > 1) {
			localEvents = new SpannableString(theCalendar.allEvents.get(0).title+"\n+1 other event");
		} else if (theCalendar.allEvents.size() == 1) {
			localEvents = new SpannableString(theCalendar.allEvents.get(0).title);
		} else {
			localEvents = new SpannableString("");
		}
		
		localEvents.setSpan(new RelativeSizeSpan(0.8f), 0, localEvents.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		eText.setText(localEvents);
		eText.setTextColor(Color.BLUE);
        eText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15*displayMetrics.density);
		ViewGroup.LayoutParams evl = eText.getLayoutParams();
		// The event text grows with the number of lines.
		evl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		eText.setLayoutParams(evl);
		
		// The title is the short day name, a hyphen and the day of the month, followed by the day
		// type in parentheses in a smaller grey font.
		SpannableString d1 = new SpannableString(dayname+"-"+theCalendar.currentDate.get(Calendar.DAY_OF_MONTH));
		d1.setSpan(new RelativeSizeSpan(1.0f), 0, d1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		d1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, d1.length(), 0);
		SpannableString d2 = new SpannableString(" ("+theCalendar.typeString+")");
		d2.setSpan(new RelativeSizeSpan(0.8f), 0, d2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		d2.setSpan(new ForegroundColorSpan(Color.GRAY), 0, d2.length(), 0);
		tView.setText(TextUtils.concat(d1,d2));
		
		Calendar today = Calendar.getInstance();
		SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
		String lookupString1 = dfDate_day.format(today.getTime());
		String lookupString2 = dfDate_day.format(newDate.getTime());
		// Comparing yyyy-MM-dd strings ignores the time of day, so only the column for today's
		// calendar date gets the app-colour highlight.
		if (lookupString1.equals(lookupString2)) {
			tView.setTextColor(titleColor);
			tView.setBackgroundColor(appColor);
		} else {
			tView.setTextColor(Color.BLACK);
			tView.setBackgroundColor(Color.TRANSPARENT);
		}

        for (int i=0; i<theCalendar.zonesMax; i++) {
			//here set the zones so it can be updated every time.
			ArrayList day = (ArrayList)zoneDays.get(index);
			TextView block = (TextView)day.get(i);
			String key = "Z" + (i + 1);
			block.setText(theCalendar.blocks.get(key));
			// colors must hold an entry for every key from Z1 to Z(zonesMax), because the value is
			// unboxed to an int here.
			block.setBackgroundColor(theCalendar.colors.get(key));

            block.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*displayMetrics.density);
		}
	}
	
	/**
	 * Compares raw screen coordinates with the view's on-screen bounds, edges included; a 100 px
	 * wide view at x = 50 contains rawX values from 50 to 150.
	 */
	private boolean isViewContains(View view, float rawX, float rawY) {
	    int[] location = new int[2];
	    view.getLocationOnScreen(location);
	    int x = location[0];
	    int y = location[1];
	    int w = view.getWidth();
	    int h = view.getHeight();

	    if (rawX < x || rawX > x + w || rawY < y || rawY > y + h) { 
	        return false; 
	    }
	    return true;
	}
	
	public void showToday(View view) {
		// Uses the current time as well as today's date; showWeek only needs the day to find its
		// Monday.
		currentDate = Calendar.getInstance();
		showWeek();
	}
	
	public void showWeekdayInfo(View view) {

		// The tapped column's offset is added to this Monday; Sunday is -1, matching column 0 in
		// showWeek. If currentDate is a Sunday, this Monday is the next day, so the Sunday column
		// maps back to currentDate itself.
		Calendar date = adjustToMonday(currentDate);

        Log.d("monday adjusted: ", date.toString());

		if (view == mView.findViewById(R.id.Monday) || view == mView.findViewById(R.id.MondayEv)) {
		} else if (view == mView.findViewById(R.id.Tuesday) || view == mView.findViewById(R.id.TuesdayEv)) {
			date.add(Calendar.DATE, 1);
		} else if (view == mView.findViewById(R.id.Wednesday) || view == mView.findViewById(R.id.WednesdayEv)) {
			date.add(Calendar.DATE, 2);
		} else if (view == mView.findViewById(R.id.Thursday) || view == mView.findViewById(R.id.ThursdayEv)) {
			date.add(Calendar.DATE, 3);
		} else if (view == mView.findViewById(R.id.Friday) || view == mView.findViewById(R.id.FridayEv)) {
			date.add(Calendar.DATE, 4);
		} else if (view == mView.findViewById(R.id.Saturday) || view == mView.findViewById(R.id.SaturdayEv)) {
			date.add(Calendar.DATE, 5);
		} else if (view == mView.findViewById(R.id.Sunday) || view == mView.findViewById(R.id.SundayEv)) {
			date.add(Calendar.DATE, -1);
		}

        Log.d("final: ", date.toString());

        // actionDate keeps the tapped day for addLocalEvent, and the shared calendar is moved
        // there so the HTML below describes that day.
        actionDate = date;
		theCalendar.date(date);
		
		currentDate = date;
		if (SchoolAppView.calendarModule != null) {
			SchoolAppView.calendarModule.updateHeader(currentDate);
		}

		String titleText = theCalendar.typeString;
		if (theCalendar.dayType.equals("X")) {
		}
		if (theCalendar.dayType.equals("NIS")) {
		}
		if (theCalendar.dayType.equals("PD")) {
		}
		if (theCalendar.dayType.equals("EX")) {
		}
		if (theCalendar.dayType.equals("DA")) {
		}
		if (theCalendar.dayType.equals("RC")) {
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);	
		} else {
			new AlertDialog.Builder(getActivity());
		}

        // The left cell lists each zone's block text over its zone colour at half opacity; the
        // right cell holds the day detail HTML.
        String htmlString = PCoreSchoolProfile.htmlBodySmaller() + "<table width='100%%'><tr><td width='30%%' background='#ffffff' style='background: #fff; background-color: #fff;'>";
        String colorString = "";

        for (long i = 0; i < theCalendar.zonesMax; i++) {

            String key = "Z" + (1 + i);

            int bgColorInt = theCalendar.colors.get(key);

            colorString = colorString + "<div style='display: block; width: 100%%; color: #000; background-color: rgba(" + Color.red(bgColorInt) + "," + Color.green(bgColorInt) + "," + Color.blue(bgColorInt) + ",0.5);  padding-right: 20px; padding-left: 20px; border-bottom: 1px dotted #000;'>&nbsp;" + theCalendar.blocks.get(key) + "</div>";
        }

        htmlString = htmlString + colorString + "</td><td width='65%%' valign='top'>";
        htmlString = htmlString + theCalendar.dayDetailHTML(null) + "</td></tr></table></body></html>";

        if (SchoolAppView.calendarModule != null) {
            SchoolAppView.calendarModule.showOverlay(theCalendar.dateString, htmlString, false);
        }

        // The week is redrawn because currentDate now points to the tapped day.
        showWeek();
	}
	
	public void nextDay(View view) {
        // Seven days keeps the same weekday, so showWeek's Monday moves by exactly one week;
        // prevDay does the same in reverse.
        currentDate.add(Calendar.DAY_OF_MONTH,7);
        theCalendar.date(currentDate);

        showWeek();
	}
	
	public void prevDay(View view) {
        currentDate.add(Calendar.DAY_OF_MONTH,-7);
        theCalendar.date(currentDate);

        showWeek();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (pos > 0) {
			// Keeps only the low 24 bits and writes them as six uppercase hex digits, so
			// 0xFF336699 becomes "#336699"; position 0 means no colour.
			localEventColor = String.format("#%06X", (0xFFFFFF & HGACoreUtils.colorArray[pos]));			
		} else {
			localEventColor = "";
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
    	// do nothing...
	}

	/**
	 * actionDate must already be set by a tap in showWeekdayInfo, because it is formatted here and
	 * the shared calendar is moved to it before the dialog lists that day's local events.
	 */
	public void addLocalEvent() {
		
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    PreferenceManager.getDefaultSharedPreferences(getActivity());
	    
	    theCalendar.date(actionDate);
	    
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View promptView = layoutInflater.inflate(R.layout.localeventadder, null);
		
		String s=formatter.format(actionDate.getTime());
		s=s+".LOCALEVENTS";

		Spinner eventColor = (Spinner)promptView.findViewById(R.id.eventColor);
		EditText eventText = (EditText)promptView.findViewById(R.id.localEvent);
		TimePicker eventTime = (TimePicker)promptView.findViewById(R.id.timePickerLE);

		ArrayList<String> colorList = new ArrayList<String>();
		
		String[] colorarray = getResources().getStringArray(R.array.colorNames);
		
	    colorList.addAll(Arrays.asList(colorarray));

	    ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(
	    									getActivity(),
	    									R.layout.color_spinner_rows, colorList,
	    									getResources());
	    
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventColor.setAdapter(adapter);		  
		
        eventColor.setSelection(0);

        // This fragment listens for spinner changes so that onItemSelected updates localEventColor
        // before the user saves.
        eventColor.setOnItemSelectedListener(this);
		
		ListView eventDeleter = (ListView) promptView.findViewById(R.id.event_list);
		
		LocalEventAdapter deleteAdapter = new LocalEventAdapter(getActivity(), theCalendar.localEvents, theCalendar);

		eventDeleter.setAdapter(deleteAdapter);
		
		AlertDialog eventDialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			eventDialog = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			eventDialog =  new AlertDialog.Builder(getActivity()).create();
		}
		
		eventDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.str_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		
		eventDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.str_saveevent), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		            PreferenceManager.getDefaultSharedPreferences(getActivity());
			    	
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            	// The time is stored as two-digit hours and minutes, so 9:05 becomes
		            	// "09:05"; API 23 and later use getHour, earlier versions getCurrentHour.
		            	theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(),"",localEventColor,"", String.format("%02d:%02d", eventTime.getHour(),eventTime.getMinute())));
		            } else {
		            	theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(),"",localEventColor,"", String.format("%02d:%02d", eventTime.getCurrentHour(),eventTime.getCurrentMinute())));
		            }
		            
		            // The event list is saved after the event is added, and the week is redrawn so
		            // the new event appears in that day's summary.
		            theCalendar.saveLocalEvents();
		            showWeek();
		        }
			});
			  
		eventDialog.setView(promptView);
		eventDialog.show();
	}
}
