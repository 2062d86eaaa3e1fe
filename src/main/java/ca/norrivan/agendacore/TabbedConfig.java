/*
 * Shows a configuration screen with four action-bar tabs, each swapping its own fragment into
 * fragment_container. onCreate styles the action bar from the APPCOLOR and APPNAME intent extras,
 * choosing black or white title text by how light the color is. It then builds the tabs and
 * selects the first. Each tab's MyTabListener puts its fragment in the container on selection and
 * removes it on deselection. The home button closes the activity.
 */
package ca.norrivan.agendacore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabbedConfig extends Activity {

	ActionBar actionBar;

	ActionBar.Tab tabClass;
	ActionBar.Tab tabAm;
	ActionBar.Tab tabLunch;
	ActionBar.Tab tabPm;

	/**
	 * Each fragment is created once with the activity and reused every time its tab is selected.
	 */
	FragmentConfigClasses fragmentClassTab = new FragmentConfigClasses();
	FragmentConfigAm fragmentAmTab = new FragmentConfigAm();
	FragmentConfigLunch fragmentLunchTab = new FragmentConfigLunch();
	FragmentConfigPm fragmentPmTab = new FragmentConfigPm();

	int appColor;
	int titleColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tabbed_config);
		
		// Without the extra, the bar is black, which gives white title text and keeps the white
		// close icon.
		appColor = this.getIntent().getIntExtra("APPCOLOR", Color.BLACK);
		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(appColor));
		SpannableString titleText = new SpannableString(this.getIntent().getStringExtra("APPNAME"));
		if (PCoreFlexCalendar.isLightColor(appColor)) {
			titleColor = Color.BLACK;
		} else {
			titleColor = Color.WHITE;
		}
		// This span sets the sans-serif-light font and the title color. The AbsoluteSizeSpan
		// applied next sets the size to 30 dip across the whole title.
		titleText.setSpan(new TextAppearanceSpan("sans-serif-light",Typeface.NORMAL,-(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics())), ColorStateList.valueOf(titleColor), ColorStateList.valueOf(titleColor) ), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		titleText.setSpan(new AbsoluteSizeSpan(30,true), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(titleText);
		centerActionBarTitle();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The white close icon is set first as the default. The check below swaps in the dark
			// icon for light bar colors, so the order of these two calls matters.
			actionBar.setIcon(R.drawable.buttonclose_white);
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		if ( PCoreFlexCalendar.isLightColor(appColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			actionBar.setIcon(R.drawable.buttonclose);
		}

		// Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Add the tabs, specifying the tab's text and TabListener

		tabClass = actionBar.newTab()
				.setText(R.string.str_Classes);
		tabAm = actionBar.newTab()
				.setText(R.string.str_Mornings);
		tabLunch = actionBar.newTab()
				.setText(R.string.str_Lunch);
		tabPm = actionBar.newTab()
				.setText(R.string.str_Afternoons);

		// Each tab gets its own listener, bound to exactly one fragment.
		tabClass.setTabListener(new MyTabListener(fragmentClassTab));
		tabAm.setTabListener(new MyTabListener(fragmentAmTab));
		tabLunch.setTabListener(new MyTabListener(fragmentLunchTab));
		tabPm.setTabListener(new MyTabListener(fragmentPmTab));

		actionBar.addTab(tabClass);
		actionBar.addTab(tabAm);
		actionBar.addTab(tabLunch);
		actionBar.addTab(tabPm);

		// Makes the classes tab the selected one when the screen opens.
		actionBar.setSelectedNavigationItem(0);

	}

	private void centerActionBarTitle()
	{
		// Looks up the platform's own title view by resource name. If the id is 0 or no view is
		// found, the title is left unchanged.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		getResources().getIdentifier("action_bar_icon", "id", "android");
		TextView titleTextView = (TextView) findViewById(titleId);

		if(titleId>0 && titleTextView!=null)
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
			// Despite the method name, the title is stretched to the full screen width and aligned
			// left.
			txvPars.gravity = Gravity.LEFT;
			txvPars.width = metrics.widthPixels;
			txvPars.setMargins(0,0,0,0);
			titleTextView.setLayoutParams(txvPars);
			titleTextView.setGravity(Gravity.LEFT);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnVal = true;

		switch (item.getItemId()) {

			case android.R.id.home:

				finish();
				// finish runs first, and the superclass still receives the item afterwards.
				returnVal = super.onOptionsItemSelected(item);
				break;

			default:
				returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	public class MyTabListener implements ActionBar.TabListener {
		Fragment fragment;

		public MyTabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// replace clears whatever the container held, so only the selected tab's fragment is
			// shown.
			ft.replace(R.id.fragment_container, fragment);

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The fragment is also removed explicitly when its tab is deselected.
			ft.remove(fragment);
		}

	}
}
