/*
 * Displays a month grid of day cells for the shared school calendar, labelling each day with its
 * number, day type and first event title, and opens day details or a local-event dialog.
 * onCreateView inflates the layout, attaches the swipe and tap listener and builds 40 reusable
 * cells once; showMonth then positions and fills the cells for the month of currentDate. Taps,
 * swipes and refresh all work through the shared PCoreFlexCalendar by calling date(), which the
 * grid also uses to read each day's data, so showMonth ends by pointing it back at currentDate.
 * The header in SchoolAppView.calendarModule is updated after each date change.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MonthView extends FragmentModule implements AdapterView.OnItemSelectedListener {

	View mView;
	PCoreFlexCalendar theCalendar;
	Calendar currentDate;
	/**
	 * Holds 50 slots but only indices 0 to 39 are created and used; day d of the month sits at
	 * index dayOffset + d, at most 6 + 31 = 37.
	 */
	BorderedTextView[] daysOfMonthViews = new BorderedTextView[50];
	Calendar actionDate;
	/**
	 * Cell index of the slot just before day 1, set by showMonth from the weekday of the 1st.
	 */
	int dayOffset = 0;
	/**
	 * Starts at 31 so the tap loops have a bound before the first showMonth call.
	 */
	int daysInMonth = 31;
	int appColor;
	int titleColor;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.month_view, container, false);
		mView = view;
		theCalendar = PCoreFlexCalendar.sharedCalendar();
		currentDate = theCalendar.currentDate;


		mView.setOnTouchListener(new OnFlingGestureListener() {

			@Override
			public boolean handleTap(MotionEvent e) {
				// Works on a copy so setting the day field does not alter currentDate before the
				// calendar accepts the new date.
				Calendar tempDate = (Calendar)currentDate.clone();
				boolean found = false;
				// Only the cells of the current month's days are hit-tested; the first cell whose
				// parent-relative hit rectangle holds the touch point selects that day, and the
				// tap is consumed only then.
				for(int i=1;i<=daysInMonth;i++) {
					Rect hitRect = new Rect();
					daysOfMonthViews[dayOffset+i].getHitRect(hitRect);
					if (hitRect.contains((int)e.getX(), (int)e.getY())) {
						tempDate.set(Calendar.DATE, i);
						theCalendar.date(tempDate);
						currentDate = theCalendar.currentDate;
						SchoolAppView.calendarModule.updateHeader(currentDate);
						found = true;
						break;
					}
				}
				return found;
			}

			@Override
			public void handleLongPress(MotionEvent e) {
				// Same hit test as a tap, but a matching day also opens its detail overlay.
				Calendar tempDate = (Calendar)currentDate.clone();
				for(int i=1;i<=daysInMonth;i++) {
					Rect hitRect = new Rect();
					daysOfMonthViews[dayOffset+i].getHitRect(hitRect);
					if (hitRect.contains((int)e.getX(), (int)e.getY())) {
						tempDate.set(Calendar.DATE, i);
						theCalendar.date(tempDate);
						currentDate = theCalendar.currentDate;
						SchoolAppView.calendarModule.updateHeader(currentDate);
						showDetail();
					}
				}
			}

			@Override
			public void onRightToLeft() { nextMonth(); }

			@Override
			public void onLeftToRight() { prevMonth(); }

			@Override
			public void onBottomToTop() {  }

			@Override
			public void onTopToBottom() {  }
		});

		buildMonthView(view, container);
		return view;
	}

	public void buildMonthView(View view, ViewGroup container) {
		FrameLayout monthLayout = (FrameLayout)view.findViewById(R.id.MonthViewLayout);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int statusBarHeight = 0;

		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		int daywidth = container.getWidth() / 7;
		// The initial 40 cells get provisional sizes from the container; showMonth replaces the
		// layout params of every visible cell.
		int dayheight = (container.getHeight() - 50) /6;

		for(int j=0; j < 40; j++) {
			//setup month view boxes
			BorderedTextView dayView = new BorderedTextView(getActivity());
			dayView.setText(String.valueOf(j));
			dayView.setTag(j);
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(daywidth, dayheight);
			// Cell j goes in column (j + 3) % 7 and row (j + 3) / 7; for example j = 10 lands in
			// column 6 of row 1. The left and top margins place it, while the params fix its size.
			layoutparams.setMargins((((j+3) % 7) * daywidth), ((j+3) / 7) * dayheight, (((j+3) % 7) + 1) * daywidth, ((j+3) / 7 + 1)  * dayheight);
			dayView.setLayoutParams(layoutparams);
			dayView.setEllipsize(TextUtils.TruncateAt.END);
			dayView.setMaxLines(4);
			dayView.setBackgroundColor(Color.parseColor("#eeeeee"));
			// These indices fall in columns 6 and 0, which showMonth uses for Saturday and Sunday,
			// so those columns get the darker shade.
			if (j % 7 == 3 || j % 7 == 4) {
				dayView.setBackgroundColor(Color.parseColor("#bbbbbb"));
			}
			dayView.borderWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 2,
					displaymetrics
			);
			dayView.setGravity(Gravity.CENTER);
			monthLayout.addView(dayView);
			daysOfMonthViews[j] = dayView;
		}
	}

	@Override
	public void refresh() {
		if (currentDate==null) {
			currentDate = Calendar.getInstance();
		}
		if (theCalendar==null) {
			theCalendar = PCoreFlexCalendar.sharedCalendar();
		}
		// After the guards above, the shown month follows the shared calendar's date.
		currentDate = theCalendar.currentDate;
		// Cell 10 is set only once buildMonthView has run, so this skips drawing before the cells
		// exist.
		if (daysOfMonthViews[10] != null) {
			showMonth();
		}
	}

	@Override
	public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible again the timetable is reloaded before redrawing so the grid
		// reflects current data.
		if (!hidden) {
			theCalendar.loadTimetable();
			refresh();
		}
	}

	/**
	 * Moves the HSV value toward full brightness: new V = 1 - (1 - V) * factor, so V 0.4 with
	 * factor 0.5 becomes 0.7; factor 1 leaves the color unchanged and 0 gives full value.
	 */
	public int lightenColor(int oldColor, float factor) {
		float[] hsv = new float[3];
		int color = oldColor;
		Color.colorToHSV(color, hsv);
		hsv[2] = 1 - (1-hsv[2])*factor;
		color = Color.HSVToColor(hsv);
		return color;
	}

	/**
	 * Scales only the alpha channel and rounds; an opaque color with factor 0.7 gets alpha
	 * round(255 * 0.7) = 179.
	 */
	public int adjustAlpha(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	public void nextMonth() {
		// Calendar.add carries over the year, so December plus one month gives January of the next
		// year.
		currentDate.add(Calendar.MONTH, 1);
		showMonth();
	}

	public void prevMonth() {
		currentDate.add(Calendar.MONTH, -1);
		showMonth();
	}

	public void showMonth() {
		Calendar thisDate = (Calendar)currentDate.clone();
		// Day 1 gives the weekday of the first cell and, through getActualMaximum, the month
		// length.
		thisDate.set(Calendar.DATE, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");
		int firstDayOfWeek = thisDate.get(Calendar.DAY_OF_WEEK);
		daysInMonth = thisDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		appColor = PCoreSchoolProfile.sharedSchoolProfile().appColor;
		titleColor = PCoreFlexCalendar.isLightColor(appColor) ? Color.BLACK : Color.WHITE;

		DisplayMetrics dm = SchoolAppView.appContext.getResources().getDisplayMetrics();
		int offset = 0;
		// Every cell is first reset to hidden, empty and default colors so the previous month
		// leaves nothing behind; the month's days are made visible again below.
		for (int i=0; i < 40; i++) {
			daysOfMonthViews[i].setVisibility(View.INVISIBLE);
			daysOfMonthViews[i].setText("");
			daysOfMonthViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * dm.density);
			daysOfMonthViews[i].setBackgroundColor(Color.parseColor("#eeeeee"));
			daysOfMonthViews[i].setTextColor(Color.BLACK);
			if (i % 7 == 3 || i % 7 == 4) {
				daysOfMonthViews[i].setBackgroundColor(Color.parseColor("#bbbbbb"));
			}
		}

		// Maps DAY_OF_WEEK (Sunday 1 to Saturday 7) so day 1 lands in the matching column: with
		// cell index dayOffset + 1, column (dayOffset + 4) % 7 equals DAY_OF_WEEK - 1, Sunday in
		// column 0. A month starting Wednesday (4) gives dayOffset 6, day 1 at index 7, column 3.
		dayOffset = (firstDayOfWeek+2) % 7;

		Calendar todaysDate = Calendar.getInstance();

		DisplayMetrics metrics=getResources().getDisplayMetrics();
		int width= SchoolAppView.calendarModule.getView().findViewById(R.id.calendar_page_container).getWidth();
		int height= SchoolAppView.calendarModule.getView().findViewById(R.id.calendar_page_container).getHeight();
		// Width uses the larger side of the container and height the smaller side less fixed
		// margins, divided by the number of week rows the month needs.
		int daywidth = ((width>height ? width : height)) / 7;
		int dayheight = ((width<=height ? width-70 : height)-120) / thisDate.getActualMaximum(Calendar.WEEK_OF_MONTH);
		offset = 0;
		// When dayOffset is 3 to 6 (months starting Sunday to Wednesday) day 1 falls in row 1, so
		// every cell is shifted up one row height to start at row 0; for Thursday to Saturday
		// starts (0 to 2) it is already in row 0.
		if (dayOffset>2) { offset=dayheight; } else { offset=0; }
		for(int i=1;i<=daysInMonth;i++) {
			daysOfMonthViews[dayOffset+i].setVisibility(View.VISIBLE);
			int cellIndex = dayOffset+i;
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(daywidth, dayheight);
			layoutparams.setMargins((((cellIndex+3) % 7) * daywidth), ((cellIndex+3) / 7) * dayheight - offset, (((cellIndex+3) % 7) + 1) * daywidth, ((cellIndex+3) / 7 + 1)  * dayheight);
			daysOfMonthViews[cellIndex].setLayoutParams(layoutparams);
			thisDate.set(Calendar.DATE, i);

			// The event list, day type and tag string read below come from the shared calendar
			// after it is pointed at this day, which moves its current date until it is reset
			// after the loop.
			theCalendar.date(thisDate);
			// A border in the app color marks days with at least one event, white otherwise.
			if (theCalendar.allEvents.size()>0) {
				daysOfMonthViews[dayOffset+i].borderColor = appColor;
			} else {
				daysOfMonthViews[dayOffset+i].borderColor = Color.WHITE;
			}

			SpannableString daynumber = new SpannableString(String.valueOf(i));
			SpannableString daytype = new SpannableString(" "+theCalendar.dayType);
			SpannableString evinfo = new SpannableString("\n");
			// Day type OT shows no label next to the number.
			if (theCalendar.dayType.equals("OT")) {
				daytype = new SpannableString(" ");
			}
			// Three or more events show the first title and a count of the rest, e.g. four events
			// give "+3 other events"; two give "+1 other event"; one shows just its title; none
			// leaves only a newline.
			if (theCalendar.allEvents.size()>2) {
				evinfo = new SpannableString("\n"+theCalendar.allEvents.get(0).title+"\n+"+String.valueOf(theCalendar.allEvents.size()-1)+" other events");
			} else if (theCalendar.allEvents.size()>1) {
				evinfo = new SpannableString("\n"+theCalendar.allEvents.get(0).title+"\n+1 other event");
			} else if (theCalendar.allEvents.size()==1) {
				evinfo = new SpannableString("\n"+theCalendar.allEvents.get(0).title);
			}
			// Number, day type and event text get sizes 1.10, 1.0 and 0.75 of the base text size
			// and black, gray and blue colors before being joined.
			daynumber.setSpan(new RelativeSizeSpan(1.10f), 0, daynumber.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			daynumber.setSpan(new ForegroundColorSpan(Color.BLACK), 0, daynumber.length(), 0);
			daytype.setSpan(new RelativeSizeSpan(1.0f), 0, daytype.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			daytype.setSpan(new ForegroundColorSpan(Color.GRAY), 0, daytype.length(), 0);
			evinfo.setSpan(new RelativeSizeSpan(0.75f), 0, evinfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			evinfo.setSpan(new ForegroundColorSpan(Color.BLUE), 0, evinfo.length(), 0);
			String dayViewString = String.valueOf(i)+"\n"+theCalendar.dayType;
			if (!theCalendar.tagString.isEmpty()) {
				dayViewString = dayViewString + "\n" + theCalendar.tagString;
			}
			if (theCalendar.allEvents.size()>1) {
				dayViewString = dayViewString + "\n+" + String.valueOf(theCalendar.allEvents.size()-1)+" other events";
			}
			daysOfMonthViews[i+dayOffset].setText( TextUtils.concat(daynumber, daytype, evinfo) );

			// Today's cell gets the app color at 70% alpha with text in black or white depending
			// on that color's lightness.
			if (thisDate.get(Calendar.MONTH)==todaysDate.get(Calendar.MONTH) &&
					thisDate.get(Calendar.DAY_OF_MONTH)==todaysDate.get(Calendar.DAY_OF_MONTH) &&
					thisDate.get(Calendar.YEAR)==todaysDate.get(Calendar.YEAR)) {
				daysOfMonthViews[i+dayOffset].setBackgroundColor(adjustAlpha(appColor, 0.7f));
				daysOfMonthViews[i+dayOffset].setTextColor(titleColor);
			}
		}
		// The loop left the shared calendar on the month's last day; this restores the selected
		// date before the header is refreshed.
		theCalendar.date(currentDate);
		SchoolAppView.calendarModule.updateHeader(currentDate);
	}

	/**
	 * Tests a raw screen point against the view's on-screen bounds, edges included.
	 */
	private boolean isViewContains(View view, float rx, float ry) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = view.getWidth();
		int h = view.getHeight();

		if (rx < x || rx > x + w || ry < y || ry > y + h) {
			return false;
		}
		return true;
	}

	public void showDetail() {
		String dayStatus = theCalendar.typeString;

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
		// Remembers the day the detail was opened for, which addLocalEvent uses as its target
		// date.
		actionDate = theCalendar.currentDate;
		String htmlString = PCoreSchoolProfile.htmlBodySmaller()+
				"<table width='100%%'><tr><td width='30%%' background='#ffffff' style='background: #fff; background-color: #fff;'>";
		// Left column: one row per zone Z1 to Z(zonesMax), tinted with the zone's color at 50%
		// opacity and labelled with that zone's block.
		for (long i=0; i < theCalendar.zonesMax; i++) {
			String zone = "Z"+String.valueOf(i+1);
			int zoneColor = theCalendar.colors.get(zone);
			htmlString = htmlString + "<div style='display: block; width: 100%%; color: #000; background-color: rgba("+Color.red(zoneColor)+","+Color.green(zoneColor)+","+Color.blue(zoneColor)+",0.5);  padding-right: 20px; padding-left: 20px; border-bottom: 1px dotted #000;'>"
					+"&nbsp;"+theCalendar.blocks.get(zone)
					+"</div>";
		}
		htmlString = htmlString + "</td><td width='65%%' valign='top'>";
		// The right column holds the calendar's own detail markup for the day, and the page is
		// shown as an overlay titled with the calendar's date string.
		htmlString = htmlString + theCalendar.dayDetailHTML(null);
		htmlString = htmlString +"</td></tr></table></body></html>";
		SchoolAppView.calendarModule.showOverlay(theCalendar.dateString, htmlString, false);
	}

	String localEventColor = "";

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// An item was selected. You can retrieve the selected item using
		// parent.getItemAtPosition(pos)
		if (pos>0) {
			// Masks off alpha and formats six hex digits, so 0xFF3366CC becomes "#3366CC";
			// position 0 leaves the color empty. The save handler reads this field.
			localEventColor = String.format("#%06X", (0xFFFFFF & HGACoreUtils.colorArray[pos]));
		} else {
			localEventColor = "";
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback
	}



	/**
	 * Needs actionDate set, as showDetail does, and points the shared calendar at that day before
	 * its localEvents list is shown in the deleter list and appended to on save.
	 */
	public void addLocalEvent() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		PreferenceManager.getDefaultSharedPreferences(getActivity());

		theCalendar.date(actionDate);
		View promptView;
		LayoutInflater factory = LayoutInflater.from(getActivity());
		promptView = factory.inflate(R.layout.localeventadder, null);
		String dateString = dateFormat.format(actionDate.getTime())+".LOCALEVENTS";
		Spinner ec = (Spinner) promptView.findViewById(R.id.eventColor);
		final EditText localEvent = (EditText) promptView.findViewById(R.id.localEvent);
		final TimePicker tp = (TimePicker) promptView.findViewById(R.id.timePickerLE);

		//set colors
		final ArrayList<String> listColors = new ArrayList<String>();
		String colorString[] = getResources().getStringArray(R.array.colorNames);
		listColors.addAll(Arrays.asList(colorString));

		ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(getActivity(), R.layout.color_spinner_rows, listColors, getResources());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ec.setAdapter(adapter);
		ec.setSelection(0);
		ec.setOnItemSelectedListener(this);

		//populate event deleter list
		ListView el = (ListView)promptView.findViewById(R.id.event_list);
		LocalEventAdapter la = new LocalEventAdapter(getActivity(), theCalendar.localEvents, theCalendar);
		el.setAdapter(la);

		final AlertDialog eventDialog;
		// The dark device-default dialog theme is used where the API level provides it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			eventDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			eventDialog = new AlertDialog.Builder(getActivity()).create();
		}
		//add fields to dialog
		eventDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_done), new DialogInterface.OnClickListener() {
			// The Done button runs no action of its own; the dialog closes on the button press.
			@Override
			public void onClick(DialogInterface dialog, int w) {

			}
		});

		eventDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_saveevent), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				// getHour and getMinute exist from API 23; older versions use getCurrentHour and
				// getCurrentMinute. The time is stored zero-padded as HH:mm, so 9:05 gives
				// "09:05".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					theCalendar.localEvents.add(
							new SchoolEvent(localEvent.getText().toString(), "", localEventColor, "", String.format("%02d:%02d", tp.getHour(), tp.getMinute()))
					);
				} else {
					theCalendar.localEvents.add(
							new SchoolEvent(localEvent.getText().toString(), "", localEventColor, "", String.format("%02d:%02d", tp.getCurrentHour(), tp.getCurrentMinute()))
					);
				}
				// Persisting and then redrawing the month makes the new event's title and border
				// appear in the grid.
				theCalendar.saveLocalEvents();
				showMonth();
			}
		});
		eventDialog.setView(promptView);
		eventDialog.show();
	}
}
