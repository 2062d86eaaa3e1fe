/*
 * Holds app-wide display preferences in a single shared instance backed by the default
 * SharedPreferences. loadSettings(ctx) remembers the context and reads every field; saveSettings
 * writes them back. Until a context has been supplied, loading and saving do nothing and the cache
 * getters return an empty string. isDarkModeOn combines the always and automatic flags with the
 * current hour. wrapHTML uses that result to choose a light or dark HTML prefix around the given
 * content.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AppSettings {
	public ArrayList<String> subscribedChannels;
	public boolean showBlockNames; /* show block name instead of time in timeline display */
	public boolean showBlockTimes; /* show block times on timeline display */
	public int landscapePreference; /* what elements to show in the landscape view */
	public boolean showNotesTag; /* show/hide menu tag for notes display */
	public boolean showTodosTag; /* show/hide menu tag for todos display */
	public boolean showPhotosTag; /* show/hide menu tag for photos display */
	public enum InfoPreference { TODO, NOTES, PHOTO }; /* show todos, notes or photos */
	public InfoPreference infoPreference; /* what info panel to show by default */
	public boolean darkModeAlways; /* dark mode toggle */
	public boolean darkModeAuto; /* toggle dark mode automatically based on time */
	public Context context; /* used for persistent settings storage (settings, cached info) */
	/**
	 * Any other instance made with this constructor keeps its own fields and context, apart from
	 * the shared instance.
	 */
	public AppSettings() {
	}

	/**
	 * Created eagerly with a null context, so callers must call loadSettings(ctx) once before
	 * settings have any effect.
	 */
	private static final AppSettings instance = new AppSettings();
	public static AppSettings sharedSettings() {
		return instance;
	}

	public void loadSettings() {
		// Reloads using the context kept from an earlier call; with none, it does nothing.
		loadSettings(null);
	}

	public void loadSettings(Context ctx) {
		if (ctx != null) {
			context = ctx;
		}

		if (context != null) {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
			subscribedChannels = new ArrayList<String>();
			String selChannels = defaults.getString("Channels", "[]");
			// Channels is stored as bracketed, comma-separated text. The first and last characters
			// are cut off, then each piece is trimmed, and empty or repeated names are skipped.
			// For example, "[math, art, math]" gives [math, art], and the default "[]" gives an
			// empty list.
			String[] temp = selChannels.substring(1, selChannels.length()-1).split(",");
			for (int i = 0; i < temp.length; i++) {
				String chan = temp[i].trim();
				if ( chan.length() > 0 ) {
					if ( !subscribedChannels.contains(chan) ) {
						subscribedChannels.add(chan);
					}
				}
			}

			// Toggles for showing block names and times in the timeline
			showBlockNames = defaults.getBoolean("ShowBlockNames", false);
			showBlockTimes = defaults.getBoolean("ShowBlockTimes", true);
			// Only 0, 1 and 2 are mapped. Any other stored number leaves infoPreference as it was
			// before, which is null on a first load.
			switch (defaults.getInt("InfoPreference", 0)) {
				case 0:
					infoPreference = InfoPreference.TODO;
					break;
				case 1:
					infoPreference = InfoPreference.NOTES;
					break;
				case 2:
					infoPreference = InfoPreference.PHOTO;
					break;
			}
			// Defaults to 5 when the key has never been saved.
			landscapePreference = defaults.getInt("LandscapePreference", 5);
			showNotesTag = defaults.getBoolean("ShowNotesTag", false);
			showTodosTag = defaults.getBoolean("ShowTodosTag", false);
			showPhotosTag = defaults.getBoolean("ShowPhotosTag", false);
			darkModeAlways = defaults.getBoolean("DarkModeAlways", false);
			darkModeAuto = defaults.getBoolean("DarkModeAuto", false);
		}
	}

	/**
	 * Each key is committed in its own edit. subscribedChannels is not written here; only the
	 * other fields are.
	 */
	public void saveSettings() {
		if (context != null) {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
			defaults.edit().putBoolean("ShowBlockNames", showBlockNames).commit();
			defaults.edit().putBoolean("ShowBlockTimes", showBlockTimes).commit();
			// If infoPreference is null, none of these three branches runs and the stored
			// InfoPreference stays unchanged.
			if ( infoPreference == InfoPreference.TODO ) {
				defaults.edit().putInt("InfoPreference", 0).commit();
			}
			if ( infoPreference == InfoPreference.NOTES ) {
				defaults.edit().putInt("InfoPreference", 1).commit();
			}
			if ( infoPreference == InfoPreference.PHOTO ) {
				defaults.edit().putInt("InfoPreference", 2).commit();
			}
			defaults.edit().putInt("LandscapePreference", landscapePreference).commit();
			defaults.edit().putBoolean("ShowNotesTag", showNotesTag).commit();
			defaults.edit().putBoolean("ShowTodosTag", showTodosTag).commit();
			defaults.edit().putBoolean("ShowPhotosTag", showPhotosTag).commit();
			defaults.edit().putBoolean("DarkModeAlways", darkModeAlways).commit();
			defaults.edit().putBoolean("DarkModeAuto", darkModeAuto).commit();
		}
	}

	public String newsCache() {
		if (context != null) {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
			// The placeholder text is returned until something has stored NewsCache.
			return defaults.getString("NewsCache", "retrieving news...");
		}
		return "";
	}
	public String notificationsCache() {
		if (context != null) {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
			return defaults.getString("NotificationsCache", "retrieving notifications...");
		}
		return "";
	}

	/**
	 * darkModeAlways wins outright. With only darkModeAuto set, hours 21 to 23 and 0 to 6 count as
	 * dark. So 20:59 (hour 20) is light, 21:00 is dark, 6:59 is dark and 7:00 is light.
	 */
	public boolean isDarkModeOn() {
		boolean darkmode = darkModeAlways;
		if ( !darkModeAlways && darkModeAuto ) {
			Calendar currentTime = Calendar.getInstance();
			if ( currentTime.get(Calendar.HOUR_OF_DAY) > 20 || currentTime.get(Calendar.HOUR_OF_DAY) < 7 ) {
				darkmode = true;
			}
		}

		return darkmode;
	}

	public String wrapHTML(String html,boolean trailingbr) {
		// trailingbr appends six line breaks before the closing body and html tags; the prefix
		// comes from PCoreSchoolProfile, chosen by dark mode.
		return !isDarkModeOn() ? PCoreSchoolProfile.htmlBodyLight() + html + (trailingbr ? "<br /><br /><br /><br /><br /><br />" : "") + "</body></html>" :
				PCoreSchoolProfile.htmlBody() + html + (trailingbr ? "<br /><br /><br /><br /><br /><br />" : "") + "</body></html>";
	}

	public String wrapHTML(String html) {
		// Always appends the six breaks, the same as wrapHTML(html, true).
		return !isDarkModeOn() ? PCoreSchoolProfile.htmlBodyLight() + html + "<br /><br /><br /><br /><br /><br /></body></html>" :
				PCoreSchoolProfile.htmlBody() + html + "<br /><br /><br /><br /><br /><br /></body></html>";
	}

}
