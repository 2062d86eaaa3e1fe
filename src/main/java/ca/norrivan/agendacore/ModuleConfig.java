/*
 * Hosts five configuration pages behind a row of tab icons and switches between them inside one
 * container. onCreateView wires each icon, draws every icon unselected, builds the page fragments
 * in the same order as the icons, and opens the first page. A tab tap first repaints the icons
 * through highlightSelectedIcon, which sets selectedPageIcon. changeFragment then uses that field
 * to pick the page, records the page being left on the app's back stack, saves it, and shows the
 * new page while hiding the others. The fragments are kept between switches, so each page is
 * reused rather than rebuilt.
 */
package ca.norrivan.agendacore;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ca.norrivan.agendacore.HGSchoolStyleKit.ResizingBehavior;

import java.util.ArrayList;

public class ModuleConfig extends FragmentModule implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	/**
	 * Holds the icon of the current tab. clearSelectedIcon, highlightSelectedIcon and
	 * changeFragment all choose a glyph or page by comparing it by identity with the five icon
	 * fields.
	 */
	ImageView selectedPageIcon;
	ImageView pageIconClass;
	ImageView pageIconAM;
	ImageView pageIconLunch;
	ImageView pageIconPM;
	ImageView pageIconSettings;
	PCoreSchoolProfile schoolProfile;
    ChannelEvents channelEventsMgr;
    CourseInfo courseInfoMgr;
    /**
     * Indexed 0 to 4 in the order classes, mornings, lunch, afternoons, settings. changeFragment,
     * the tag array and the 70-based stack codes all rely on this order.
     */
    ArrayList<FragmentModule> configPageFragments;
    FragmentModule selectedPageFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.module_config, container, false);
		ImageView imageView;
		
		imageView = (ImageView)view.findViewById(R.id.configSelectorClass);
		imageView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        configClasses(v);
		    }
		});
		pageIconClass = imageView;
        // clearSelectedIcon draws whichever icon is in selectedPageIcon, so the field is pointed
        // at each icon in turn to paint all five unselected.
        selectedPageIcon = pageIconClass;
        clearSelectedIcon();
		
        imageView = (ImageView)view.findViewById(R.id.configSelectorAM);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                configMornings(v);
            }
        });
        pageIconAM = imageView;
        selectedPageIcon = pageIconAM;
        clearSelectedIcon();
		
        imageView = (ImageView)view.findViewById(R.id.configSelectorLunch);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                configLunches(v);
            }
        });
        pageIconLunch = imageView;
        selectedPageIcon = pageIconLunch;
        clearSelectedIcon();
        
        imageView = (ImageView)view.findViewById(R.id.configSelectorPM);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                configAfternoons(v);
            }
        });
        pageIconPM = imageView;
        selectedPageIcon = pageIconPM;
        clearSelectedIcon();
        
        imageView = (ImageView)view.findViewById(R.id.configSelectorSettings);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                configSettings(v);
            }
        });
        pageIconSettings = imageView;
        selectedPageIcon = pageIconSettings;
        clearSelectedIcon();
        
        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
        
        configPageFragments = new ArrayList<FragmentModule>( 5 );
        configPageFragments.add( new FragmentConfigClasses() );
        configPageFragments.add( new FragmentConfigAm() );
        configPageFragments.add( new FragmentConfigLunch() );
        configPageFragments.add( new FragmentConfigPm() );
        configPageFragments.add( new FragmentConfigSettings() );
        // This page is not added yet, so the changeFragment call below pushes nothing onto the
        // back stack.
        selectedPageFragment = configPageFragments.get(0);
        
        // Highlights the classes icon and shows its page at start.
        configClasses( view.findViewById(R.id.configSelectorClass ));
        // changeFragment has already refreshed this page, so it is refreshed twice on creation.
        selectedPageFragment.refresh();
        
        return view;
	}
	public void clearSelectedIcon() {
		// Icons are 40 density units square, with density rounded to a whole multiplier. A density
		// of 2.625 rounds to 3 and gives 120 by 120 pixels; 1.5 rounds to 2 and gives 80 by 80.
		float scale = getResources().getDisplayMetrics().density;
		int scale_i = Math.round(scale);
		// setBackground exists only from API 16, so older devices keep the background they already
		// have.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchnone));
        }
        Bitmap bmp = Bitmap.createBitmap(scale_i * 40, scale_i * 40, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);
        if(selectedPageIcon == pageIconClass) {
        	HGSchoolStyleKit.drawTabIconClasses2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, Color.WHITE);
        }
        else if(selectedPageIcon == pageIconAM) {
        	HGSchoolStyleKit.drawTabIconMorning2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, Color.WHITE);
        }
        else if(selectedPageIcon == pageIconLunch) {
        	HGSchoolStyleKit.drawTabIconLunch2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, Color.WHITE);
        }
        else if(selectedPageIcon == pageIconPM) {
        	HGSchoolStyleKit.drawTabIconAfternoon2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, Color.WHITE);
        }
        else if(selectedPageIcon == pageIconSettings) {
        	HGSchoolStyleKit.drawTabIconSettings2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, Color.WHITE);
        }
        selectedPageIcon.setImageBitmap(bmp);
	}
	public void highlightSelectedIcon(View v) {
		// Clearing before reassigning repaints the previously selected icon in white before the
		// new one is drawn in the accent color.
		clearSelectedIcon();
		selectedPageIcon = (ImageView)v;
		float scale = getResources().getDisplayMetrics().density;
		int scale_i = Math.round(scale);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchdark));
        }
		Bitmap bmp = Bitmap.createBitmap(scale_i * 40, scale_i * 40, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);
        if(selectedPageIcon == pageIconClass) {
        	HGSchoolStyleKit.drawTabIconClasses2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }
        else if(selectedPageIcon == pageIconAM) {
        	HGSchoolStyleKit.drawTabIconMorning2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }
        else if(selectedPageIcon == pageIconLunch) {
        	HGSchoolStyleKit.drawTabIconLunch2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }
        else if(selectedPageIcon == pageIconPM) {
        	HGSchoolStyleKit.drawTabIconAfternoon2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }
        else if(selectedPageIcon == pageIconSettings) {
        	HGSchoolStyleKit.drawTabIconSettings2(bmpcanvas, new RectF(0, 0, scale_i * 40, scale_i * 40), ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }
        selectedPageIcon.setImageBitmap(bmp);
	}
	
	/**
	 * Each tab switches through changeFragment, which pushes the page being left onto moduleStack.
	 */
	public void configClasses(View v) {
		highlightSelectedIcon(v);
		changeFragment();
	}
	
	public void configMornings(View v) {
		highlightSelectedIcon(v);
		changeFragment();
	}
	
	public void configLunches(View v) {
		highlightSelectedIcon(v);
		changeFragment();
	}
	
	public void configAfternoons(View v) {
		highlightSelectedIcon(v);
		changeFragment();
	}
	
	public void configSettings(View v) {
		highlightSelectedIcon(v);
		changeFragment();
	}
	
	private void changeFragment() {
		// Back returns to the page shown until now (70 to 74); the first page shown pushes nothing.
		if (selectedPageFragment.isAdded()) {
			// For example, leaving the lunch page at index 2 pushes 72.
			SchoolAppView.instance.moduleStack.push(70 + configPageFragments.indexOf(selectedPageFragment));
		}
		// The save runs before selectedPageFragment is reassigned, so it is the page being left
		// that is saved.
		selectedPageFragment.save();
        // If no icon matches, this tag stays empty and the selected page stays the same.
        String configTag = "";
        if(selectedPageIcon == pageIconClass) {
            selectedPageFragment = configPageFragments.get( 0 );
            configTag = "configClasses";
        }
        else if(selectedPageIcon == pageIconAM) {
            selectedPageFragment = configPageFragments.get( 1 );
            configTag = "configAM";
        }
        else if(selectedPageIcon == pageIconLunch) {
            selectedPageFragment = configPageFragments.get( 2 );
            configTag = "configLunch";
        }
        else if(selectedPageIcon == pageIconPM) {
            selectedPageFragment = configPageFragments.get( 3 );
            configTag = "configPM";
        }
        else if(selectedPageIcon == pageIconSettings) {
            selectedPageFragment = configPageFragments.get( 4 );
            configTag = "configSettings";
        }
        FragmentManager fragmentManager = getFragmentManager();
        
        // The tags are listed in the same order as configPageFragments, so tag i belongs to
        // fragment i.
        removePagesLeftUnder( new String[] { "configClasses", "configAM", "configLunch", "configPM", "configSettings" }, configPageFragments );
        
        // This page, found under its tag, was added earlier, so it is only shown.
        if( fragmentManager.findFragmentByTag( configTag ) == selectedPageFragment )
        {
        	// Only a hidden page needs a show transaction.
        	if(!selectedPageFragment.isVisible()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.show( selectedPageFragment ).commit();
        	}
        }
        // Otherwise add the fragment if it hasn't been added yet, and show it.
        else if(!selectedPageFragment.isAdded())
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag given here is what findFragmentByTag matches on the next visit to this tab.
            transaction.add( R.id.config_page_container, selectedPageFragment, configTag ).commit();
            transaction = fragmentManager.beginTransaction();
            transaction.show( selectedPageFragment ).commit();
        }
        
        // Every other visible page is hidden, so only the selected page stays on screen in the
        // shared container.
        for( FragmentModule frag : configPageFragments )
        {
        	if( !configTag.equals( frag.getTag() ) && frag.isVisible() ) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide( frag ).commit();
        	}
        }
		selectedPageFragment.refresh();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}

    @Override
    public void refresh() {
        // Guards against a refresh before onCreateView has built the pages, and skips a page that
        // is not on screen.
        if( selectedPageFragment != null && selectedPageFragment.isVisible() )
            selectedPageFragment.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        }
    }
    
    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
          // Returning true below means the WebView never loads a link by itself. URLs containing
          // this text are reloaded in the same view, and all others go to another app through an
          // ACTION_VIEW intent started from this fragment.
          if (url.contains("somePartOfYourUniqueUrl")) {
              view.loadUrl(url);
          } else {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(intent);
          }
          return (true);
        }
    
    }
}
