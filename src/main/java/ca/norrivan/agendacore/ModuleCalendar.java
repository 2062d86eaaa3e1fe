/*
 * Hosts the school calendar screen in a fragment. The screen has a dated header in the school
 * colour, four selectors that swap among day, five-day, seven-day and month page fragments, four
 * quick-action buttons the user can assign, and a popup area for HTML or fragment overlays. The
 * shared PCoreFlexCalendar holds the date on show. Header taps, the date picker, upcoming-event
 * links and student switches all set that date, then call updateHeader and refresh the selected
 * page. Page switching runs through highlightSelectedIcon, which records the tapped icon, and
 * changeFragment, which maps that icon to a page and hides or shows fragments. Quick-action codes
 * live in each button's view tag and are read from and written to the default preferences.
 */
package ca.norrivan.agendacore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.norrivan.agendacore.HGSchoolStyleKit.ResizingBehavior;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Owns the page fragments, the quick buttons and the popup container of its own view. onCreateView
 * must run before the other methods, because nearly all of them reach views through getView() or
 * use the fields it fills.
 */
public class ModuleCalendar extends FragmentModule implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Request code that both photo-note methods pass with the camera intent to
	 * startActivityForResult.
	 */
	static final int REQUEST_TAKE_PHOTO = 101;

	/**
	 * Names offered by switchStudent. Index 0 is the Default entry and 1 to 4 come from the
	 * Student1 to Student4 preferences, so a row index equals the number stored as CurrentStudent.
	 */
	CharSequence studentArray[];
	/**
	 * Page currently on screen. changeFragment saves it before switching, and every date change
	 * made in this class refreshes it.
	 */
	FragmentModule selectedPageFragment;
	/**
	 * Selector icon last passed to highlightSelectedIcon. changeFragment compares it by identity
	 * with the four page icons below to decide which page to show.
	 */
	ImageView selectedPageIcon;
	ImageView pageIconDay;
	ImageView pageIcon5Day;
	ImageView pageIcon7Day;
	ImageView pageIconMonth;
	/**
	 * Pages in a fixed order: 0 DayView, 1 a WeekView with its default daysToShow, 2 a WeekView
	 * set to 7 days, 3 MonthView. changeFragment indexes this list by position, so the two must
	 * stay in step.
	 */
	ArrayList<FragmentModule> calendarPageFragments;
	ChannelEvents channelEventsMgr;
    CourseInfo courseInfoMgr;
    PCoreSchoolProfile schoolProfile;
    /**
     * The four quick buttons in on-screen order, built on the first setQuickActionIcons call. Each
     * view's tag holds the Integer action code that quickAction switches on and chooseQuickAction
     * rewrites. closeOverlay reads all four entries, so it relies on this list already being
     * built.
     */
    ArrayList<ImageView> quickButtons;

	/**
	 * Fragment shown by the latest showFragmentOverlay. It is static, so the close listener
	 * removes whichever popup fragment was set last.
	 */
	public static FragmentModule popupFragment;
	/**
	 * News HTML shown as soon as the news overlay opens, before LoadNews delivers fresh content.
	 * Within this class it only changes through the null and empty fallbacks in showNews.
	 */
	String newsContent;
	/**
	 * Labels for the notification dropdown: three fixed entries, then the saved channel names.
	 * NotificationsDropdown reads positions 0 to 2 as the fixed filters and any later position as
	 * a channel name.
	 */
	ArrayList<String> notificationFilters;
    /**
     * Labels for the news dropdown: two fixed entries, then the saved channel names. NewsDropdown
     * reads them by position.
     */
    ArrayList<String> newsFilters;
    /**
     * Path of the last file made by createImageFile, kept with a file: prefix.
     */
    String mCurrentPhotoPath;

    /**
     * Builds the view once. It wires the four selectors, builds the page list, colours and sizes
     * the header, and attaches the header gestures. No page fragment is added here;
     * onActivityCreated makes the first selection once the activity exists.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Let layout handle landscape and portrait
		View view = inflater.inflate(R.layout.module_calendar, container, false);

		ImageView iv;
		// Each selector becomes selectedPageIcon just long enough for clearSelectedIcon to paint
		// its unselected image. After the fourth block the month icon stays recorded until
		// onActivityCreated picks a page.
		iv = (ImageView) view.findViewById(R.id.calendarSelectorDay);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ModuleCalendar.this.calendarDay(v);
			}
		});
        pageIconDay = iv;
		selectedPageIcon = iv;
		clearSelectedIcon();
		
		iv = (ImageView) view.findViewById(R.id.calendarSelector5Day);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ModuleCalendar.this.calendar5Day(v);
			}
		});
        pageIcon5Day = iv;
		selectedPageIcon = iv;
		clearSelectedIcon();
		
		iv = (ImageView) view.findViewById(R.id.calendarSelector7Day);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ModuleCalendar.this.calendar7Day(v);
			}
		});
        pageIcon7Day = iv;
		selectedPageIcon = iv;
		clearSelectedIcon();
		
		iv = (ImageView) view.findViewById(R.id.calendarSelectorMonth);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ModuleCalendar.this.calendarMonth(v);
			}
		});
        pageIconMonth = iv;
		selectedPageIcon = iv;
		clearSelectedIcon();

		schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();

        calendarPageFragments = new ArrayList<FragmentModule>(4);
        calendarPageFragments.add(new DayView());
        calendarPageFragments.add(new WeekView());
        // The seven-day page is a second WeekView that differs from index 1 only in daysToShow.
        WeekView weekView = new WeekView();
        weekView.daysToShow = 7;
        calendarPageFragments.add(weekView);
        calendarPageFragments.add(new MonthView());

        // Pages call back into this module through calendarModule, and changeFragment sets the
        // same link again before every switch.
        for (FragmentModule page : calendarPageFragments) {
            page.calendarModule = this;
        }

        // Density is rounded to a whole factor so pixel sizes stay integers. A density of 1.5
        // gives 2, so a 50 dp header becomes 100 px; 2.625 gives 3, or 150 px.
        float dpfactor = this.getResources().getDisplayMetrics().density;
        int dpfactori = Math.round(dpfactor);

        // Header layout
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Hide day selector in portrait mode
            view.findViewById(R.id.calendarSelector).setVisibility(View.GONE);
        }
        else
        {
            // Header height in landscape mode
            LayoutParams headerparams;

            // In landscape the header gets 50 times the factor here. onActivityCreated then sets
            // 45 for a landscape start, and onConfigurationChanged uses 50 for landscape and 55
            // for portrait.
            headerparams = view.findViewById(R.id.module_calendar_header).getLayoutParams();
            headerparams.height = 50 * dpfactori;
            view.findViewById(R.id.module_calendar_header).setLayoutParams(headerparams);
        }
        view.findViewById(R.id.module_calendar_header).setBackgroundColor(schoolProfile.appColor);
        // isLightColor picks black text on a light school colour and white text otherwise.
        // updateHeader and setQuickActionIcons make the same choice, so header text and icons
        // always match.
        if (PCoreFlexCalendar.isLightColor(schoolProfile.appColor)) {
            ((TextView) view.findViewById(R.id.header_portrait_date)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.header_portrait_month)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.header_portrait_year)).setTextColor(Color.BLACK);
        } else {
            ((TextView) view.findViewById(R.id.header_portrait_date)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.header_portrait_month)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.header_portrait_year)).setTextColor(Color.WHITE);
        }
        // Handle fling events
        view.findViewById(R.id.module_calendar_header).setOnTouchListener(new OnFlingGestureListener() {
            // Swipes in any direction are ignored; only taps and long presses on the header act.
            public void onLeftToRight() {}
            public void onRightToLeft () {}
            public void onTopToBottom () {}
            public void onBottomToTop () {}
            // A tap moves the shared calendar back to today, redraws the header for that date and
            // refreshes the visible page. It then returns false to OnFlingGestureListener.
            public boolean handleTap(MotionEvent event) {
                PCoreFlexCalendar.sharedCalendar().date(Calendar.getInstance());
                updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
                selectedPageFragment.refresh();
                return false;
            }

            // A long press opens the date picker, seeded with the date on show.
            public void handleLongPress(MotionEvent event) {
               ModuleCalendar.this.chooseDate();
            }
        });

        // Day page is set as the current page because changeFragment calls save() on the outgoing
        // page first. That page must not be null when onActivityCreated makes the first switch.
        selectedPageFragment = calendarPageFragments.get(0);
        updateHeader(Calendar.getInstance());

		// Registers this module as the app's calendar module; refresh sets the same link again
		// each time it runs.
		SchoolAppView.calendarModule = this;

		return view;
	}

	/**
	 * Chooses the first page once both the view and the activity exist. In landscape the saved
	 * landscapePreference decides: 1 day, 5 five-day, 7 seven-day, 99 month; any other value
	 * switches nothing here. Portrait always starts on the day page, because its selector row is
	 * hidden.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        float dpfactor = this.getResources().getDisplayMetrics().density;
        int dpfactori = Math.round(dpfactor);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getView().findViewById(R.id.calendarSelector).setVisibility(View.VISIBLE);
            LayoutParams headerparams;

            headerparams = this.getView().findViewById(R.id.module_calendar_header).getLayoutParams();
            headerparams.height = 45 * dpfactori;
            this.getView().findViewById(R.id.module_calendar_header).setLayoutParams(headerparams);
            switch (AppSettings.sharedSettings().landscapePreference) {
                case 1:
                    this.calendarDay(this.getView().findViewById(R.id.calendarSelectorDay));
                    break;
                case 5:
                    this.calendar5Day(this.getView().findViewById(R.id.calendarSelector5Day));
                    break;
                case 7:
                    this.calendar7Day(this.getView().findViewById(R.id.calendarSelector7Day));
                    break;
                case 99:
                    this.calendarMonth(this.getView().findViewById(R.id.calendarSelectorMonth));
                    break;
            }
        } else {
            this.calendarDay(this.getView().findViewById(R.id.calendarSelectorDay));
        }

        // This first refresh builds the quick buttons and redraws the header and page after the
        // switch above.
        this.refresh();
	}

	/**
	 * When the module is shown again, the timetable is reloaded before the page refresh so the
	 * page draws from current data. The quick-action icons are redrawn as well.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden == false) {
            updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
            PCoreFlexCalendar.sharedCalendar().loadTimetable();
            selectedPageFragment.refresh();
            setQuickActionIcons();
        }
	}

	/**
	 * Redraws the header for the shared calendar's date and rebuilds the quick-action icons. The
	 * page refresh is skipped while no page is selected.
	 */
	public void refresh() {
		SchoolAppView.calendarModule = this;
        updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
        setQuickActionIcons();
        // The page shows the day again, with what a school update has just brought.
        if (selectedPageFragment != null) selectedPageFragment.refresh();
	}

    /**
     * Draws the four quick-action icons from their tag codes. On the first call it also finds the
     * buttons, loads each code from the QuickButton1 to QuickButton4 preferences (defaults 99, 1,
     * 2 and 90) and attaches tap and long-press handlers. Later calls only redraw.
     */
    public void setQuickActionIcons() {
        Activity act = this.getActivity();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        if (quickButtons == null) {
            quickButtons = new ArrayList<ImageView>();
            quickButtons.add((ImageView) ModuleCalendar.this.getView().findViewById(R.id.buttonQuick1));
            if (act != null) quickButtons.get(0).setTag(defaults.getInt("QuickButton1", 99));
            else quickButtons.get(0).setTag(99);
            quickButtons.add((ImageView) ModuleCalendar.this.getView().findViewById(R.id.buttonQuick2));
            if (act != null) quickButtons.get(1).setTag(defaults.getInt("QuickButton2", 1));
            else quickButtons.get(0).setTag(1);
            quickButtons.add((ImageView) ModuleCalendar.this.getView().findViewById(R.id.buttonQuick3));
            if (act != null) quickButtons.get(2).setTag(defaults.getInt("QuickButton3", 2));
            else quickButtons.get(0).setTag(2);
            quickButtons.add((ImageView) ModuleCalendar.this.getView().findViewById(R.id.buttonQuick4));
            if (act != null) quickButtons.get(3).setTag(defaults.getInt("QuickButton4", 90));
            else quickButtons.get(0).setTag(90);

            float dpfactor = this.getResources().getDisplayMetrics().density;

            for (ImageView qb : quickButtons) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                }
                // A tap runs the button's action and a long press opens the chooser. Returning
                // true from the long press consumes it, so the same press doesn't also fire the
                // tap.
                qb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ModuleCalendar.this.quickAction(v);
                    }
                });
                qb.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {
                        ModuleCalendar.this.chooseQuickAction(v);
                        return true;
                    }
                });
            }
        }
        float dpfactor = this.getResources().getDisplayMetrics().density;
        int dpfactori = Math.round(dpfactor);
        Bitmap bitmap;
        Canvas drawcanvas;

        int iconColor;
        // Icons are white on a dark school colour and black on a light one, matching the header
        // text.
        iconColor = Color.WHITE;
        if (PCoreFlexCalendar.isLightColor(PCoreSchoolProfile.sharedSchoolProfile().appColor)) {
            iconColor = Color.BLACK;
        }

        for (ImageView qb : quickButtons) {
            int qa = (Integer) qb.getTag();

            // Each button gets a fresh 40 by 40 dp bitmap scaled by the rounded factor, for
            // example 80 px square at factor 2.
            bitmap = Bitmap.createBitmap(40 * dpfactori, 40 * dpfactori, Bitmap.Config.ARGB_8888);
            drawcanvas = new Canvas(bitmap);
            switch (qa) {
                case 0: {
                    HGSchoolStyleKit.drawButtonQuickNews(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 1: {
                    HGSchoolStyleKit.drawButtonQuickUpcoming(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 8: {
                    HGSchoolStyleKit.drawButtonQuickWeather(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 2: {
                    HGSchoolStyleKit.drawButtonQuickTodo(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 6: {
                    HGSchoolStyleKit.drawButtonQuickPhoto(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 3: {
                    HGSchoolStyleKit.drawButtonQuickNotifications(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 5: {
                    HGSchoolStyleKit.drawButtonQuickWebsite(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 4: {
                    HGSchoolStyleKit.drawButtonQuickChannels(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 7: {
                    HGSchoolStyleKit.drawButtonQuickStudents(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                case 99: {
                    HGSchoolStyleKit.drawButtonQuickHelp(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
                default: {
                    // Default icon, can select
                    HGSchoolStyleKit.drawButtonQuick(drawcanvas, new RectF(0, 0, 40 * dpfactori, 40 * dpfactori), ResizingBehavior.AspectFit, iconColor);
                    qb.setImageBitmap(bitmap);
                    break;
                }
            }
        }
    }

    /**
     * Runs the action coded in the tapped button's tag. closeOverlay first clears any open overlay
     * and every button's notch. Then this button alone gets the notched background that marks it
     * as the owner of the overlay now opening.
     */
    public void quickAction(View v) {
        this.closeOverlay();
        float dpfactor = this.getResources().getDisplayMetrics().density;
        int dpfactori = Math.round(dpfactor);
        Bitmap bitmap;
        Canvas drawcanvas;

        // Notched background
        bitmap = Bitmap.createBitmap(40*dpfactori, 45*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickNotch(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit);
        v.setBackground(new BitmapDrawable(getResources(), bitmap));

        int qa = (Integer) v.getTag();
        switch (qa) {
            case 5:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + schoolProfile.website));
                startActivity(browserIntent);
                closeOverlay();
                break;
            case 4:
                break;
            case 0:
                this.showNews();
                break;
            case 8:
                showWeather();
                break;
            case 2:
                this.showFragmentOverlay(new AllTodos(),"","",false);
                break;
            case 1:
                this.showUpcoming();
                break;
            // The camera runs as a separate activity. The notch is cleared and the page refreshed
            // straight away, not after the photo has been taken.
            case 6:
                addPhotoNote();
                closeOverlay();
                selectedPageFragment.refresh();
                break;
            case 3:
                showNotifications();
                break;
            // closeOverlay here only removes the notch; the student dialog stays open by itself.
            case 7:
                this.switchStudent();
                this.closeOverlay();
                break;
            // Help is HTML read from the app's assets; an unreadable file shows an empty overlay.
            case 99:
                showOverlay("",loadTextFile("help.html"),false);
                break;
            // Codes with no action, such as 98 or 90, open the chooser on a plain tap as well.
            default:
                // Long press to change
                this.chooseQuickAction(v);
                break;
        }
    }

    /**
     * Shows a dark list of actions with white icons and stores the pick in the button's tag and
     * its preference key. Dialog positions are not action codes: positions 0 to 3 map to codes 0
     * to 3, and 4 to 6 map to 5 to 7. Position 7 is weather (code 8) when the school has a weather
     * value, or Nothing (98) when it doesn't. Any later position is Nothing. Code 4 is never
     * offered.
     */
    public void chooseQuickAction(View v) {
        this.closeOverlay();
        float dpfactor = this.getResources().getDisplayMetrics().density;
        int dpfactori = Math.round(dpfactor);
        Bitmap bitmap;
        Canvas drawcanvas;

        int qa = (Integer)v.getTag();
        // The order of these labels fixes the dialog positions decoded in the click handler below,
        // and iconList must be filled in the same order.
        ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(getString(R.string.str_qb_news),
                getString(R.string.str_qb_upcoming),getString(R.string.str_qb_todos),
                getString(R.string.str_qb_notifications),getString(R.string.str_qb_website),
                getString(R.string.str_qb_photo),getString(R.string.str_qb_student)));
        ArrayList<Drawable> iconList = new ArrayList<Drawable>();

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickNews(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickUpcoming(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickTodo(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickNotifications(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickWebsite(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickPhoto(drawcanvas, new RectF(0, 0, 40 * dpfactori, 45 * dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuickStudents(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        // Weather is offered only when the school profile's weather value is non-empty. That moves
        // the Nothing row from position 7 to position 8.
        if (!schoolProfile.weather.isEmpty()) {
            itemList.add(getString(R.string.str_school_weather));
            bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
            drawcanvas = new Canvas(bitmap);
            HGSchoolStyleKit.drawButtonQuickWeather(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE, Color.WHITE);
            iconList.add(new BitmapDrawable(getResources(), bitmap));
        }

        itemList.add(getString(R.string.str_qb_nothing));
        bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
        drawcanvas = new Canvas(bitmap);
        HGSchoolStyleKit.drawButtonQuick(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit, Color.WHITE);
        iconList.add(new BitmapDrawable(getResources(), bitmap));

        // Held in a final local so the dialog listener can update the long-pressed button after
        // this method has returned.
        final ImageView currentQuickIcon;
        currentQuickIcon = (ImageView) v;
        
        ListAdapter adapter = new ArrayAdapterWithDrawables(getActivity(), itemList, iconList);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        
        // With weather present, tapping the ninth row (position 8) reaches default and stores 98.
        // Without weather, the eighth row (position 7) is Nothing and also stores 98.
        alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int item) {
        	    switch (item) {
                    case 0: {
                        currentQuickIcon.setTag(0);
                        break;
                    }
                    case 1: {
                        currentQuickIcon.setTag(1);
                        break;
                    }
                    case 2: {
                        currentQuickIcon.setTag(2);
                        break;
                    }
                    case 3: {
                        currentQuickIcon.setTag(3);
                        break;
                    }
                    case 4: {
                        currentQuickIcon.setTag(5);
                        break;
                    }
                    case 5: {
                        currentQuickIcon.setTag(6);
                        break;
                    }
                    case 6: {
                        currentQuickIcon.setTag(7);
                        break;
                    }
                    case 7: {
                        if (schoolProfile.weather.isEmpty()) {
                            currentQuickIcon.setTag(98);
                        } else {
                            currentQuickIcon.setTag(8);
                        }
                        break;
                    }
                    default: {
                        currentQuickIcon.setTag(98);
                        break;
                    }
                 }
                 // Redraws every icon from its tag so the changed button shows its new icon at
                 // once.
                 setQuickActionIcons();

                 // Save position in prefs
                 SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
                 // The button is matched by view identity to pick its preference key, so each of
                 // the four keeps its own choice across restarts. setQuickActionIcons reads these
                 // keys back on its first call.
                 if (currentQuickIcon == ModuleCalendar.this.getView().findViewById(R.id.buttonQuick1)) {
                     defaults.edit().putInt("QuickButton1",(Integer)currentQuickIcon.getTag()).apply();
                 }
                 if (currentQuickIcon == ModuleCalendar.this.getView().findViewById(R.id.buttonQuick2)) {
                     defaults.edit().putInt("QuickButton2",(Integer)currentQuickIcon.getTag()).apply();
                 }
                 if (currentQuickIcon == ModuleCalendar.this.getView().findViewById(R.id.buttonQuick3)) {
                     defaults.edit().putInt("QuickButton3",(Integer)currentQuickIcon.getTag()).apply();
                 }
                 if (currentQuickIcon == ModuleCalendar.this.getView().findViewById(R.id.buttonQuick4)) {
                     defaults.edit().putInt("QuickButton4",(Integer)currentQuickIcon.getTag()).apply();
                 }
        		 ModuleCalendar.this.closeOverlay();
        	}
        });
        alertDialog.show();
    }
    
    /**
     * Reads an asset into one string, joining lines with no separator, so line breaks in the file
     * are lost. Any failure, including a missing asset, is logged and yields an empty string.
     */
    public String loadTextFile(String filename) {
    	  String result = "";
    	  String line;
    	  BufferedReader reader = null;

    	  try {
    	    InputStream is = getActivity().getAssets().open(filename);
    	    reader = new BufferedReader(new InputStreamReader(is));

    	    // Read until end of file
    	    while ((line = reader.readLine()) != null) {
                result += line;
    	    }
    	    
    	    reader.close();
    	    return result;
    	  } catch (FileNotFoundException e) {
    	     e.printStackTrace();    	     
    	  } catch (IOException e) {
    	     e.printStackTrace();
    	  } catch (Exception e) {
              e.printStackTrace();
          }
    	return "";
    }
    
	/**
	 * Paints selectedPageIcon in its unselected state: the no-notch background on Jelly Bean and
	 * later, and its tab image in white. Only the four page icons get an image; any other view is
	 * given a blank bitmap.
	 */
	public void clearSelectedIcon() {
		float dpfactor = this.getResources().getDisplayMetrics().density;
		int dpfactori = Math.round(dpfactor);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchnone));
          }
		Canvas drawcanvas;
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
		drawcanvas = new Canvas(bitmap);

		if (selectedPageIcon == pageIconDay) {
			HGSchoolStyleKit.drawTabIconWeek1(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, Color.WHITE);
		} else if (selectedPageIcon == pageIcon5Day) {
			HGSchoolStyleKit.drawTabIconWeek5(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, Color.WHITE);
		} else if (selectedPageIcon == pageIcon7Day) {
			HGSchoolStyleKit.drawTabIconWeek7(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, Color.WHITE);
		} else if (selectedPageIcon == pageIconMonth) {
			HGSchoolStyleKit.drawTabIconMonth(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, Color.WHITE);
		}
		selectedPageIcon.setImageBitmap(bitmap);
    }
    
    /**
     * Moves the selection. The old icon is cleared first, while selectedPageIcon still points to
     * it. The new view then becomes selectedPageIcon and is drawn with the light notch and the
     * app's accent colour resource. changeFragment depends on selectedPageIcon being set here.
     */
    public void highlightSelectedIcon(View view) {
    	clearSelectedIcon();

    	selectedPageIcon = (ImageView) view;
		float dpfactor = this.getResources().getDisplayMetrics().density;
		int dpfactori = Math.round(dpfactor);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    	    selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchlight));
        }
		Canvas drawcanvas;
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(40*dpfactori, 40*dpfactori, Bitmap.Config.ARGB_8888);
		drawcanvas = new Canvas(bitmap);

		if (selectedPageIcon == pageIconDay) {
			HGSchoolStyleKit.drawTabIconWeek1(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
		} else if (selectedPageIcon == pageIcon5Day) {
			HGSchoolStyleKit.drawTabIconWeek5(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
		} else if (selectedPageIcon == pageIcon7Day) {
			HGSchoolStyleKit.drawTabIconWeek7(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
		} else if (selectedPageIcon == pageIconMonth) {
			HGSchoolStyleKit.drawTabIconMonth(drawcanvas, new RectF(0, 0, 40*dpfactori, 40*dpfactori), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
		}
		selectedPageIcon.setImageBitmap(bitmap);
    }
    
    /**
     * The four selector handlers differ only in the view they pass. The page is chosen from that
     * view inside changeFragment, so passing another selector's view shows that selector's page.
     */
    public void calendarDay(View view) {
    	highlightSelectedIcon(view);
    	changeFragment();
    }
    
    public void calendar5Day(View view) {
    	highlightSelectedIcon(view);
    	changeFragment();
    }
    
    public void calendar7Day(View view) {
    	highlightSelectedIcon(view);
    	changeFragment();
    }
    
    public void calendarMonth(View view) {
    	highlightSelectedIcon(view);
    	changeFragment();
    }
    
    /**
     * Saves the outgoing page, then picks the page matching selectedPageIcon. It hides every page
     * whose tag differs from the new one, then shows the new page, adding it under its tag on
     * first use. Each step commits its own transaction. Any exception is logged and the switch
     * stops where it failed.
     */
    private void changeFragment() {
        selectedPageFragment.save();
        try {
            for (FragmentModule page : calendarPageFragments) {
                page.calendarModule = this;
            }

            String configTag = "";

            if (selectedPageIcon == pageIconDay) {
                selectedPageFragment = calendarPageFragments.get(0);
                configTag = "calendarDay";
            } else if (selectedPageIcon == pageIcon5Day) {
                selectedPageFragment = calendarPageFragments.get(1);
                configTag = "calendar5Day";
            } else if (selectedPageIcon == pageIcon7Day) {
                selectedPageFragment = calendarPageFragments.get(2);
                configTag = "calendar7Day";
            } else if (selectedPageIcon == pageIconMonth) {
                selectedPageFragment = calendarPageFragments.get(3);
                configTag = "calendarMonth";
            }

            FragmentManager fragmentManager = getFragmentManager();

            // Hide all except selected
            for (FragmentModule frag : calendarPageFragments) {
                // Pages never added have a null tag and are hidden too. configTag.equals(null) is
                // simply false, so this loop doesn't throw for them.
                if (!configTag.equals(frag.getTag())) {
                    fragmentManager.beginTransaction().hide(frag).commit();
                }
            }
            // Add selected fragment if it doesn't already exist
            if (fragmentManager.findFragmentByTag(configTag) != null) {
                // A tag the manager already knows marks a page added earlier. A hidden page keeps
                // its view, so it only needs showing plus a refresh. A newly added page gets no
                // refresh call here.
                fragmentManager.beginTransaction().show(selectedPageFragment).commit();
                selectedPageFragment.refresh();
            } else {
                fragmentManager.beginTransaction().add(R.id.calendar_page_container, selectedPageFragment, configTag).commit();
                fragmentManager.beginTransaction().show(selectedPageFragment).commit();
            }
        } catch (Exception ex) {
            Log.d("ChangeFragment::", ex.getMessage());
        }
    }

    /**
     * Writes the given date's day number, full weekday name, full month name and year in the
     * device locale. It re-applies the school colour with the matching text colour and redraws the
     * quick-action icons. It does nothing while the fragment has no view.
     */
    public void updateHeader(Calendar date) {
        if (this.getView() != null) {
            ((TextView) this.getView().findViewById(R.id.header_portrait_date)).setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
            ((TextView) this.getView().findViewById(R.id.header_portrait_weekday)).setText(date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
            ((TextView) this.getView().findViewById(R.id.header_portrait_month)).setText(date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            ((TextView) this.getView().findViewById(R.id.header_portrait_year)).setText(String.valueOf(date.get(Calendar.YEAR)));
            View v = this.getView();
            v.findViewById(R.id.module_calendar_header).setBackgroundColor(schoolProfile.appColor);
            if (PCoreFlexCalendar.isLightColor(schoolProfile.appColor)) {
                ((TextView) v.findViewById(R.id.header_portrait_date)).setTextColor(Color.BLACK);
                ((TextView) v.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.BLACK);
                ((TextView) v.findViewById(R.id.header_portrait_month)).setTextColor(Color.BLACK);
                ((TextView) v.findViewById(R.id.header_portrait_year)).setTextColor(Color.BLACK);
            } else {
                ((TextView) v.findViewById(R.id.header_portrait_date)).setTextColor(Color.WHITE);
                ((TextView) v.findViewById(R.id.header_portrait_weekday)).setTextColor(Color.WHITE);
                ((TextView) v.findViewById(R.id.header_portrait_month)).setTextColor(Color.WHITE);
                ((TextView) v.findViewById(R.id.header_portrait_year)).setTextColor(Color.WHITE);
            }
            this.setQuickActionIcons();
        }
    }

    /**
     * The picker opens on the shared calendar's date, and DateSetListener applies the choice.
     * Calendar and DatePickerDialog both count months from 0, so the month passes through
     * unchanged.
     */
    public void chooseDate() {
        DatePickerDialog dialog = new DatePickerDialog(this.getActivity(), new DateSetListener(), PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.YEAR), PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.MONTH), PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	
	}

	/**
	 * Re-applies the layout for the new orientation. Landscape shows the selector row with a 50 dp
	 * header and switches to the saved landscapePreference page. Portrait hides the row, forces
	 * the day page because the others can't be chosen there, and uses a 55 dp header. Both cases
	 * end with refresh.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        float dpfactor = this.getResources().getDisplayMetrics().density;
        int dpfactori = Math.round(dpfactor);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getView().findViewById(R.id.calendarSelector).setVisibility(View.VISIBLE);
            LayoutParams headerparams;

            headerparams = this.getView().findViewById(R.id.module_calendar_header).getLayoutParams();
            headerparams.height = 50 * dpfactori;
            this.getView().findViewById(R.id.module_calendar_header).setLayoutParams(headerparams);
            switch (AppSettings.sharedSettings().landscapePreference) {
                case 1:
                    this.calendarDay(this.getView().findViewById(R.id.calendarSelectorDay));
                    break;
                case 5:
                    this.calendar5Day(this.getView().findViewById(R.id.calendarSelector5Day));
                    break;
                case 7:
                    this.calendar7Day(this.getView().findViewById(R.id.calendarSelector7Day));
                    break;
                case 99:
                    this.calendarMonth(this.getView().findViewById(R.id.calendarSelectorMonth));
                    break;
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Hide day selector in portrait mode
            this.getView().findViewById(R.id.calendarSelector).setVisibility(View.GONE);

            // Switch to day view
            this.calendarDay(this.getView().findViewById(R.id.calendarSelectorDay));

            LayoutParams headerparams;

            headerparams = this.getView().findViewById(R.id.module_calendar_header).getLayoutParams();
            headerparams.height = 55*dpfactori;
            this.getView().findViewById(R.id.module_calendar_header).setLayoutParams(headerparams);
        }
        this.refresh();
    }


	public void showUpcoming() {
		showOverlay(getActivity().getResources().getString(R.string.str_upcomingevents), PCoreFlexCalendar.sharedCalendar().getUpcomingHtml(true), false);
	}
	
	/**
	 * The overlay opens first with a placeholder, because LoadWeather is handed the overlay's
	 * popupContent WebView, and that view exists only once showOverlay has inserted it.
	 */
	public void showWeather() {
		showOverlay(getActivity().getResources().getString(R.string.str_school_weather), "getting forecasts...", false);

        new LoadWeather(this.getActivity(), (WebView) this.getView().findViewById(R.id.popupContent),this.getActivity()).execute();
	}

	/**
	 * Either opens the school's news link in a browser, or shows the news overlay with cached text
	 * and starts LoadNews into the overlay's WebView. In the overlay case the title is replaced by
	 * a dropdown: the news label, a no-channels entry, then each saved channel.
	 */
	public void showNews() {
        // A school profile may link directly to its news
        if (schoolProfile.newslinkdirect) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolProfile.newslink));
            startActivity(browserIntent);
        } else
        {

            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A null newsContent becomes "..." and is shown as it is. Only an empty string falls
            // back to the NewsCache preference, and to a waiting message when nothing is cached.
            if (newsContent == null) newsContent = "...";
            if (newsContent.length() <= 0) {
                newsContent = defaults.getString("NewsCache", "retrieving news...");
            }
            showOverlay(getActivity().getResources().getString(R.string.str_News), newsContent, false);
            // The WebView found here belongs to the overlay just opened, because showOverlay
            // inserts each new overlay ahead of any older one.
            new LoadNews(getActivity(), true, true, "", true, (WebView) this.getView().findViewById(R.id.popupContent),
                    this.getActivity()).execute();

            newsFilters = new ArrayList<String>();
            newsFilters.add(getActivity().getResources().getString(R.string.str_News));
            newsFilters.add(getActivity().getResources().getString(R.string.str_news_no_channels));
            String selChannels;
            selChannels = defaults.getString("Channels", "[]");
            // Channels is stored as a bracketed, comma-separated list. For example, "[Sports,
            // Band, Sports]" loses its brackets, splits into three pieces, is trimmed, and adds
            // Sports and Band once each. "[]" leaves one empty piece, which is skipped.
            String temp[] = selChannels.substring(1, selChannels.length() - 1).split(",");

            for (int i = 0; i < temp.length; i++) {
                String chan = temp[i].trim();
                if (chan.length() > 0) {
                    if (!newsFilters.contains(chan)) {
                        newsFilters.add(chan);
                    }
                }
            }
            ((TextView) this.getView().findViewById(R.id.popupTitle)).setVisibility(View.GONE);

            // The spinner takes the title's place, and its listener reloads news for the filter
            // the user picks.
            final Spinner spinner = (Spinner) this.getView().findViewById(R.id.popupSpinner);
            spinner.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_spinner_item, newsFilters.toArray(new String[newsFilters.size()]));
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new NewsDropdown());
        }
	}

    /**
     * Follows the news overlay's pattern. Cached HTML from NotificationsCache shows at once while
     * LoadNotifications fetches into the new overlay's WebView, and the title becomes a dropdown
     * of three fixed filters followed by the saved channels. The same loader is handed to
     * NotificationsDropdown, so filter changes work through it.
     */
    public void showNotifications() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String notificationContent = defaults.getString("NotificationsCache", "retrieving notifications...");
        showOverlay(getActivity().getResources().getString(R.string.str_Notifications), notificationContent, false);
        LoadNotifications notificationLoader = new LoadNotifications(getActivity(),
                (WebView) this.getView().findViewById(R.id.popupContent), this.getActivity());
        notificationLoader.execute();

        notificationFilters = new ArrayList<String>();
        notificationFilters.add(getActivity().getResources().getString(R.string.str_Notifications));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_allpublic));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_nochannels));
        String selChannels;
        selChannels = defaults.getString("Channels", "[]");
        // Parsed exactly like the news channel list: brackets stripped, split on commas, trimmed,
        // with empties and duplicates dropped. A channel equal to one of the fixed labels is
        // dropped too.
        String[] temp = selChannels.substring(1, selChannels.length() - 1).split(",");

        for (int i = 0; i < temp.length; i++) {
            String chan = temp[i].trim();
            if (chan.length() > 0) {
                if (!notificationFilters.contains(chan)) {
                    notificationFilters.add(chan);
                }
            }
        }

        ((TextView) this.getView().findViewById(R.id.popupTitle)).setVisibility(View.GONE);

        final Spinner spinner = (Spinner) this.getView().findViewById(R.id.popupSpinner);
        spinner.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_spinner_item, notificationFilters.toArray(new String[notificationFilters.size()]));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new NotificationsDropdown(notificationLoader));
    }

	/**
	 * Variant that passes the caller's school and district flags to LoadNews and adds no filter
	 * dropdown. Here an empty newsContent falls back to NewsCache with an empty default.
	 */
	public void showNews(boolean school, boolean district) {
        // A school profile may link directly to its news
        if (schoolProfile.newslinkdirect) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolProfile.newslink));
            startActivity(browserIntent);
        } else {
            if (newsContent == null) newsContent = "...";
            if (newsContent.length() <= 0) {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
                newsContent = defaults.getString("NewsCache", "");
            }
            showOverlay(getActivity().getResources().getString(R.string.str_News), newsContent, false);

            new LoadNews(getActivity(), school, district, "", true, (WebView) this.getView().findViewById(R.id.popupContent),
                    this.getActivity()).execute();
        }
	}

	/**
	 * Shorthand for showOverlayToggle with the toggle off, so the title stays visible.
	 */
	public void showOverlay(String title,String content,Boolean dark) {
		showOverlayToggle(title,content,dark,false,"",false);
	}
	
	/**
	 * Inflates an HTML popup, loads the content as wrapped by AppSettings.wrapHTML, and inserts
	 * the popup over the page inside calendar_page_popup. Each opening pushes 99 onto the app's
	 * module stack.
	 */
	public void showOverlayToggle(String title,String content,Boolean dark,Boolean showToggle,String toggleTitle,Boolean toggle) {
		SchoolAppView.instance.moduleStack.push(99);

		LayoutInflater vi = (LayoutInflater) SchoolAppView.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout overlayLayout = (RelativeLayout) vi.inflate(R.layout.popup_html, null);

		TextView titleView = (TextView) overlayLayout.findViewById(R.id.popupTitle);
		WebView webView = (WebView) overlayLayout.findViewById(R.id.popupContent);

        titleView.setVisibility(View.VISIBLE);
        // This lookup runs on the fragment's view before the new popup is attached, so it hides
        // the spinner of an overlay already on screen, if any. Callers that want the new popup's
        // spinner show it afterwards.
        final Spinner spinner = (Spinner) this.getView().findViewById(R.id.popupSpinner);
        if (spinner != null) spinner.setVisibility(View.GONE);
		titleView.setText(title);
        // With a toggle, the title is made invisible but keeps its space in the layout.
        if (showToggle) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }

		// Content and file access stay on so the wrapped HTML can load asset files by relative
		// path. From Jelly Bean on, pages loaded from file URLs are denied access to other files
		// and origins.
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new HgaWebViewClient());

        DisplayMetrics metrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
        // On screens denser than 2.0 the initial scale is the density in percent: 3.0 gives 300,
        // and 2.625 gives 263 (262.5 rounded). At 2.0 or below the WebView default applies.
        if (metrics.density > 2.0f) {
            int scale = Math.round(metrics.density*100);
            webView.setInitialScale(scale);
        }

        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);
		webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(content), "text/html", "utf-8", null);
		Log.d(">:>:>:>:>:>:>:>",content);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		ImageView closeButton = (ImageView) overlayLayout.findViewById(R.id.popupCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ModuleCalendar.this.closeOverlay(v);
			}
		});

		ViewGroup insertPoint = (ViewGroup) this.getView().findViewById(R.id.calendar_page_popup);
		// Index 0 places the newest popup first among the container's children. The findViewById
		// calls made right after this, as in showNews, showNotifications and showWeather,
		// therefore reach its popupContent and popupSpinner before any older popup's.
		insertPoint.addView(overlayLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		overlayLayout.setVisibility(View.VISIBLE);

		this.getView().requestLayout();
	}
	
	public void closeOverlay(View v) {
		closeOverlay();
	}
	
	/**
	 * Resets all four quick buttons to the unnotched background, drawn once and wrapped in four
	 * drawables. It then removes the first view with id popupLayout from the popup container. With
	 * nothing open, only the buttons change. It reads quickButtons, so setQuickActionIcons must
	 * have run first.
	 */
	public void closeOverlay() {
		float dpfactor = this.getResources().getDisplayMetrics().density;
		int dpfactori = Math.round(dpfactor);
		Bitmap bitmap;
		Canvas drawcanvas;
		bitmap = Bitmap.createBitmap(40*dpfactori, 45*dpfactori, Bitmap.Config.ARGB_8888);
		drawcanvas = new Canvas(bitmap);
		HGSchoolStyleKit.drawButtonQuickNoNotch(drawcanvas, new RectF(0, 0, 40*dpfactori, 45*dpfactori), ResizingBehavior.AspectFit);
		quickButtons.get(0).setBackground(new BitmapDrawable(getResources(), bitmap));
		quickButtons.get(1).setBackground(new BitmapDrawable(getResources(), bitmap));
		quickButtons.get(2).setBackground(new BitmapDrawable(getResources(), bitmap));
		quickButtons.get(3).setBackground(new BitmapDrawable(getResources(), bitmap));
		
		FrameLayout container = (FrameLayout) this.getView().findViewById(R.id.calendar_page_popup);
		if (container != null) {
			RelativeLayout overlayLayout = (RelativeLayout)  this.getView().findViewById(R.id.popupLayout);
			if (overlayLayout != null) {
				container.removeView(overlayLayout);
			}
		}
	}
	
    /**
     * Fragment popup without a toggle, so the title stays visible.
     */
    public void showFragmentOverlay(FragmentModule frag, String title,String content,Boolean dark) {
        showFragmentOverlay(frag, title,content,dark,false,"",false);
    }

	/**
	 * Shows a fragment inside a generic popup. It records the fragment in popupFragment, pushes 98
	 * onto the module stack, and inserts the popup first in calendar_page_popup. It then adds the
	 * fragment into the popup's popupContent under the tag popup_generic. The add comes after the
	 * popup is attached because the fragment manager has to find that container in the view
	 * hierarchy.
	 */
	public void showFragmentOverlay(FragmentModule fragment, String title,String content,Boolean dark,Boolean showToggle,String toggleTitle,Boolean toggle) {
		popupFragment = fragment;
		SchoolAppView.instance.moduleStack.push(98);
		
		LayoutInflater vi = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout overlayLayout = (RelativeLayout) vi.inflate(R.layout.popup_generic, null);

		TextView tv = (TextView) overlayLayout.findViewById(R.id.popupTitle);
		tv.setText(title);
        if (showToggle) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }

		
		ImageView closeButton = (ImageView) overlayLayout.findViewById(R.id.popupCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The popup fragment is removed before its popup view, so the fragment isn't left
                // attached to a container that has gone.
                getFragmentManager().beginTransaction().remove(popupFragment).commit();
				ModuleCalendar.this.closeOverlay(v);
			}
		});
		
		ViewGroup insertPoint = (ViewGroup) this.getView().findViewById(R.id.calendar_page_popup);
		insertPoint.addView(overlayLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		overlayLayout.setVisibility(View.VISIBLE);

		this.getView().requestLayout();

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().add(R.id.popupContent, popupFragment, "popup_generic").commit();
        fragmentManager.beginTransaction().show(popupFragment).commit();
        popupFragment.refresh();
	}

	/**
	 * Lists Default plus four editable names, with the current student checked. A pick is saved as
	 * CurrentStudent with a synchronous commit and set on the shared calendar. Then the timetable
	 * is reloaded, the date reset to today, and the header and page redrawn. Edit names opens
	 * editStudents, which reopens this dialog after saving.
	 */
	public void switchStudent() {
        ArrayList<String> items = new ArrayList<String>();
        items.add("Default");

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        items.add(defaults.getString("Student1","Student1"));
        items.add(defaults.getString("Student2","Student2"));
        items.add(defaults.getString("Student3","Student3"));
        items.add(defaults.getString("Student4","Student4"));
        studentArray = items.toArray(new CharSequence[items.size()]);

        // The checked row is currentStudent, so 0 means Default and 1 to 4 mean the named
        // students. The row picked is written back as the same index.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.str_selectstudent)).setSingleChoiceItems(studentArray, PCoreFlexCalendar.sharedCalendar().currentStudent, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                defaults.edit().putInt("CurrentStudent", which).commit();
                PCoreFlexCalendar.sharedCalendar().currentStudent = which;
                PCoreFlexCalendar.sharedCalendar().loadTimetable();
                PCoreFlexCalendar.sharedCalendar().date(Calendar.getInstance());
                updateHeader(PCoreFlexCalendar.sharedCalendar().currentDate);
                selectedPageFragment.refresh();
                dialog.dismiss();
            }
        });
        // If "edit student names" is clicked
        alert.setPositiveButton(getString(R.string.str_editnames), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                editStudents();
            }
        });

        alert.show();
	}

    /**
     * Opens a dialog with four fields filled from Student1 to Student4, each defaulting to its own
     * key name. Ok saves all four names and then reopens switchStudent, so its list shows the new
     * names. Only an Ok button is set, so leaving without saving means dismissing the dialog.
     */
    public void editStudents() {
        // Dialog with an EditText for each student name
        LayoutInflater factory = LayoutInflater.from(getActivity());

        View textEntryView = factory.inflate(R.layout.edit_students, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.create();
        final EditText studentInput1, studentInput2, studentInput3, studentInput4;

        studentInput1 = (EditText) textEntryView.findViewById(R.id.editStudent1);
        studentInput2 = (EditText) textEntryView.findViewById(R.id.editStudent2);
        studentInput3 = (EditText) textEntryView.findViewById(R.id.editStudent3);
        studentInput4 = (EditText) textEntryView.findViewById(R.id.editStudent4);

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());

        // Select last saved setting from prefs
        studentInput1.setText(defaults.getString("Student1","Student1"), TextView.BufferType.EDITABLE);
        studentInput2.setText(defaults.getString("Student2","Student2"), TextView.BufferType.EDITABLE);
        studentInput3.setText(defaults.getString("Student3","Student3"), TextView.BufferType.EDITABLE);
        studentInput4.setText(defaults.getString("Student4","Student4"), TextView.BufferType.EDITABLE);

        alert.setTitle("Edit Student Names");
        alert.setView(textEntryView);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(ModuleCalendar.this.getActivity().getApplicationContext());
                defaults.edit().putString("Student1",studentInput1.getText().toString()).apply();
                defaults.edit().putString("Student2",studentInput2.getText().toString()).apply();
                defaults.edit().putString("Student3",studentInput3.getText().toString()).apply();
                defaults.edit().putString("Student4",studentInput4.getText().toString()).commit();
                ModuleCalendar.this.switchStudent();
           }
        });
        alert.show();
    }

    /**
     * Returns true below Android 6, where these permissions are granted at install. From Android 6
     * on, if either permission is missing, an explanation is shown whose OK requests both, and
     * false is returned at once. The method doesn't wait for the user's answer, so callers stop
     * and the user has to start the action again after granting.
     */
    public boolean isCameraPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // >= 23 has to check for dangerous permissions at runtime. To take photos we need the CAMERA
            // plus WRITE_EXTERNAL_STORAGE.
            if ((this.getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) || (this.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {

                // If permission has not been granted, show dialog to explain what's going on
                AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
                explDialog.setMessage("Allowing the app to store files and access the camera will let it store photo notes. No other files will be accessed. Please select 'allow' when asked for permission.");
                explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(ModuleCalendar.this.getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                57575);
                    }
                });
                explDialog.show();

                return false;
            }
        }

        return true;
    }
    /**
     * Same pattern for write access alone. It returns true below Android 6 or when write access is
     * held. Otherwise it shows an explanation whose OK requests write access, and returns false at
     * once.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((this.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {

                // If permission has not been granted, show dialog to explain what's going on
                AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
                explDialog.setMessage("Allowing the app to write files will let it save the photo notes it takes. Please select 'allow' when it asks for permission.");
                explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(ModuleCalendar.this.getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                57576);
                    }
                });
                explDialog.show();

                return false;
            }
        }

        return true;
    }

    /**
     * Takes a photo note for the class running now. It moves the shared calendar to today, reads
     * today's block times and classes, finds the block containing the current minute, and restores
     * the date on show. It then launches the camera with a file named after that class. If no
     * class matches, a dialog asks the user to tap a class instead.
     */
    public void addPhotoNote() {

        if (isCameraPermissionGranted() == false) return;

        // Find current class
        // Look at today's timetable
        // Find what block we're currently at
        // Look up class name and use that in the photo name

        Calendar nowCalendar = Calendar.getInstance();
        int hourNow = nowCalendar.get(Calendar.HOUR_OF_DAY);
        int minutesNow = nowCalendar.get(Calendar.MINUTE);

        // Current time in minutes since midnight; 14:05 gives 845.
        int now = (hourNow * 60) + minutesNow;

        PCoreFlexCalendar theCalendar = PCoreFlexCalendar.sharedCalendar();
        Calendar visibleDate = theCalendar.currentDate;
        // Block tables follow the calendar's current date, so the date is set to today for the
        // search. The date held in visibleDate is put back after the loop, before any camera or
        // dialog appears.
        theCalendar.date(Calendar.getInstance());

        String currentLabel = "";
        for (int i = 0; i < theCalendar.blocks.size(); i++) {
            // Blocks are keyed Z1, Z2 and so on, the index plus one.
            String key = String.format("Z%d", i + 1);
            String starttime = theCalendar.blockStart.get(key);
            String endtime = theCalendar.blockEnd.get(key);

            // The first block's window is stretched back to 01:00 and ends at the second block's
            // start. The last block runs from the previous block's end to 23:59. Early and late
            // times therefore still fall inside a class.
            if (i == 0) {
                // This is first block
                starttime = "01:00";
                endtime = theCalendar.blockStart.get("Z2"); // Start of 2nd block
            } else if (i == theCalendar.blocks.size() - 1) {
                // This is last block
                starttime = theCalendar.blockEnd.get(String.format("Z%d", i));
                endtime = "23:59";
            }

            // Blocks whose times lack a colon are skipped, and so are blocks with no class
            // assigned.
            if (starttime.contains(":") && endtime.contains(":")) {
                // Only do normal blocks
                if (theCalendar.classForBlock.get(key).length() > 0) {
                    String startcomponents[] = starttime.split(":");
                    String endcomponents[] = endtime.split(":");

                    int starthour = Integer.parseInt(startcomponents[0].trim());
                    int startminute = Integer.parseInt(startcomponents[1].trim());

                    int endhour = Integer.parseInt(endcomponents[0].trim());
                    int endminute = Integer.parseInt(endcomponents[1].trim());

                    // Hours below 6 in any block but the first are read as afternoon and get 12
                    // added: "1:30" becomes 13:30, which is 810 minutes. The first block is
                    // exempt, so its 01:00 start stays in the early morning.
                    if (starthour < 6 && i > 0) {
                        starthour += 12;
                    }
                    if (endhour < 6 && i > 0) {
                        endhour += 12;
                    }

                    int starttotal = (starthour * 60) + startminute;
                    int endtotal = (endhour * 60) + endminute;

                    // Both ends are inclusive, and a later block overwrites an earlier match, so a
                    // minute shared by one block's end and the next block's start picks the later
                    // block. For example, 845 falls in a block from 13:30 to 14:20 (810 to 860).
                    if ((starttotal <= now) && (now <= endtotal)) {
                        // We're in the current class
                        currentLabel = theCalendar.classForBlock.get(key);
                    }
                }
            }

        }

        // Puts the date on show back, so the visible page isn't left on today.
        theCalendar.date(visibleDate);

        // Have label for current class, open camera

        if (currentLabel.length() > 0) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // resolveActivity returns null when no app can handle the capture intent, and then
            // nothing happens.
            if (takePictureIntent.resolveActivity(this.getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;

                // A failure creating the file leaves photoFile null, and the camera isn't started.
                try {
                    photoFile = createImageFile(currentLabel);
                } catch (IOException ex) {

                } catch (Exception unknownex) {

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI;
                    // From Android 6 the file is shared as a content Uri from FileProvider. The
                    // authority is the package name plus .provider, with read and write grants so
                    // the camera app can write the image. Earlier versions get a plain file Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoURI = FileProvider.getUriForFile(SchoolAppView.appContext,
                                SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider",
                                photoFile);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        photoURI = Uri.fromFile(photoFile);
                    }
                    // EXTRA_OUTPUT makes the camera save the full-size image into the prepared
                    // file.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    this.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        } else {
            // Cannot find current class, advise user to tap a class instead
            AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
            explDialog.setMessage("Unable to find a class for the current date/time. Tap on a class to save a photo for it.");
            explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            explDialog.show();
        }

    }

    // Takes a photo note for the given class
    public void addPhotoNoteForClass(String classname) {
        // Same flow as addPhotoNote, but with the class supplied by the caller. An empty name does
        // nothing, and the file is always passed as a plain file Uri.
        if (isCameraPermissionGranted() == false) return;

        if (classname.length() > 0) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(this.getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(classname);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("addPhotoNoteForClass", "Error creating file " + ex.toString());
                } catch (Exception genericEx) {
                    Log.e("JSON Parse", "Unknown exception " + genericEx.toString());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    this.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }

    }

    /**
     * Creates an empty .jpg in the app's external files directory, named from the app name, the
     * class name, PHOTONOTE and a yyyyMMdd_HHmmss stamp. createTempFile adds random characters
     * before the suffix, so two photos in the same second still get distinct files. The class name
     * goes into the file name unchanged.
     */
    private File createImageFile(String classname) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = PCoreSchoolProfile.sharedSchoolProfile().appName + "_" + classname + "_PHOTONOTE_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path of the new image
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

	
	/**
	 * Handles every link tapped in an HTML overlay. Returning true cancels the WebView's own
	 * navigation for every URL; only the branch that calls loadUrl keeps a page inside the
	 * overlay.
	 */
	class HgaWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link starting with the upcoming scheme closes the overlay and moves the calendar
            // to the date the link carries.
            if (url.indexOf("didtap://upcoming") == 0) {
                closeOverlay();
                String[] parts = url.split("/");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    dateFormat.parse(parts[3]);
                    // After parse, the format's own Calendar holds the parsed day. It becomes both
                    // the shared calendar's date and the header's date.
                    Calendar currentDate = dateFormat.getCalendar();
                    PCoreFlexCalendar.sharedCalendar().date(currentDate);
                    updateHeader(currentDate);
                    selectedPageFragment.refresh();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
			else if(url.contains ("somePartOfYourUniqueUrl"))
			{
				view.loadUrl(url);
			}
			else
			{
				// Any other URL opens in an external app through ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			return true;
		}
	}

	/**
	 * Re-filters notifications through the loader given at construction. It shows the working
	 * state, processes the notifications with flags chosen by position, then shows the result.
	 * Positions follow notificationFilters: 0, 1 and 2 are the fixed filters, and later positions
	 * pass the selected channel name.
	 */
	class NotificationsDropdown implements AdapterView.OnItemSelectedListener
	{
		LoadNotifications notificationLoader;

		public NotificationsDropdown(LoadNotifications loader) {
			notificationLoader = loader;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			notificationLoader.showWorking();
			if (i == 0) {
				notificationLoader.processNotificationJson(false, true, "");
			} else if (i == 1) {
				notificationLoader.processNotificationJson(true, true, "");
			} else if (i == 2) {
				notificationLoader.processNotificationJson(false, false, "");
			} else {
				notificationLoader.processNotificationJson(false, false, adapterView.getItemAtPosition(i).toString());
			}
			notificationLoader.show();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	/**
	 * Starts a new LoadNews into the overlay's WebView on each pick. Positions follow newsFilters:
	 * 0 and 1 both pass true for the first two flags and differ only in the fifth argument. Later
	 * positions pass both flags false along with the chosen channel name.
	 */
	class NewsDropdown implements AdapterView.OnItemSelectedListener
	{
		LoadNotifications notificationLoader;

		public NewsDropdown() {
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

			if (i == 0) {
				new LoadNews(getActivity(), true, true, "", true, (WebView) ModuleCalendar.this.getView().findViewById(R.id.popupContent), ModuleCalendar.this.getActivity()).execute();
            } else if (i == 1) {
                new LoadNews(getActivity(), true, true, "", false, (WebView) ModuleCalendar.this.getView().findViewById(R.id.popupContent), ModuleCalendar.this.getActivity()).execute();
            } else {
                new LoadNews(getActivity(), false, false, adapterView.getItemAtPosition(i).toString(), true, (WebView) ModuleCalendar.this.getView().findViewById(R.id.popupContent), ModuleCalendar.this.getActivity()).execute();
            }
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

    /**
     * Applies a date picked in chooseDate. It starts from now, so the time of day is the current
     * one, replaces the year, month and day, then updates the shared calendar, the header and the
     * page. The month arrives 0-based as Calendar expects, so picking March gives 2, which is
     * Calendar.MARCH.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
          public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
              Calendar currentDate = Calendar.getInstance();
              currentDate.set(Calendar.YEAR, selectedYear);
              currentDate.set(Calendar.MONTH, selectedMonth);
              currentDate.set(Calendar.DAY_OF_MONTH, selectedDay);
              PCoreFlexCalendar.sharedCalendar().date(currentDate);
              updateHeader(currentDate);
              selectedPageFragment.refresh();
          }
    }
}
