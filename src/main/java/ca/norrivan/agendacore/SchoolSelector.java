/*
 * Lets the user pick a school from a region, district and school hierarchy stored in the asset
 * school_list.json, then saves the school's key and opens SchoolAppView. onCreate skips the picker
 * when AgendaApplication.appname is already set, or when the asset is missing or empty. Otherwise
 * selectProvince, selectDistrict and selectSchool each re-read the asset and show a sorted
 * single-choice dialog. Each pick stores its name in a field and opens the next level, and Cancel
 * at the district or school level steps back one level. The final pick reaches confirmSchool,
 * whose button saves the key and calls launchApp.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolSelector extends Activity {
	/**
	 * Set by the region and district dialogs and read by the next level to find its JSON object.
	 * Reset to empty on each create.
	 */
	String selectedRegion;
	String selectedDistrict;
	String selectedSchool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schoolselector);
		this.selectedRegion = "";
		this.selectedDistrict = "";
		this.selectedSchool = "";
		// A non-empty app name means a school was chosen earlier, so the picker is bypassed.
		if (AgendaApplication.appname.length() > 0) {
			launchApp();
			return;
		}

		// Load and parse the school list json here.
		String json = loadTextFile("school_list.json");

		// When the asset has content, the activity stays open and nothing more happens until
		// selectProvince runs.
		if (json.length() == 0) {
			// We don't have a school list, so just launch.
			launchApp();
		}
	}

	public void launchApp() {
		// Extras from the starting intent are forwarded unchanged, so SchoolAppView receives
		// whatever this activity was launched with. finish then closes the selector.
		Bundle extras = getIntent().getExtras();
		Intent intent = new Intent(this, SchoolAppView.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
		finish();
	}

	public void selectProvince(View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

		// Hiding the confirm button and clearing its text discards any earlier selection when the
		// user starts over.
		final Button confButton = (Button) findViewById(R.id.confirm_school);
		confButton.setVisibility(View.GONE);
		TextView confText = (TextView) findViewById(R.id.confirm_school_text);
		confText.setText("");


		String json = loadTextFile("school_list.json");

		if (json.length() > 0) {

			try {
				JSONObject schoolList = new JSONObject(json);

				ArrayList<String> regions = new ArrayList<String>();
				// Top-level keys are region names. For example, {"A":{"D1":{"S":"k"}}} yields the
				// single region "A".
				Iterator<String> iter = schoolList.keys();
				while(iter.hasNext()){
					String key = iter.next();
					regions.add(key);
				}

				// Sorting ignores case, so list order depends neither on JSON key order nor on
				// capitalization.
				Collections.sort(regions, String.CASE_INSENSITIVE_ORDER);
				for (String r : regions) {
					arrayAdapter.add(r);
				}

				builder.setTitle("Select Region")
						.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								selectedRegion = arrayAdapter.getItem(which);
								dialog.dismiss();
								// Passes null as the View, since the next step never reads it.
								selectDistrict(null);
							}
						})
						.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				builder.show();
			} catch (JSONException e) {
				// A malformed asset only logs the error, and no dialog appears.
				e.printStackTrace();
			}
		}
	}

	public void selectDistrict(View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

		// Load and parse the school list json here.
		String json = loadTextFile("school_list.json");

		if (json.length() > 0) {

			try {
				JSONObject schoolList = new JSONObject(json);
				// getJSONObject throws if the stored region is missing or is not an object. That
				// lands in the catch below and no dialog is shown.
				JSONObject province = schoolList.getJSONObject(selectedRegion);

				ArrayList<String> districts = new ArrayList<String>();
				Iterator<String> iter = province.keys();
				while(iter.hasNext()){
					String key = iter.next();
					districts.add(key);
				}
				Collections.sort(districts, String.CASE_INSENSITIVE_ORDER);

				for (String r : districts) {
					arrayAdapter.add(r);
				}

				builder.setTitle("Select District")
						.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								selectedDistrict = arrayAdapter.getItem(which);
								dialog.dismiss();
								selectSchool(null);
							}
						})
						.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Cancel here reopens the region list instead of just closing the
								// dialog.
								selectProvince(null);
							}
						});

						builder.show();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void selectSchool(View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

		// Load and parse the school list json here.
		String json = loadTextFile("school_list.json");

		if (json.length() > 0) {

			try {
				JSONObject schoolList = new JSONObject(json);
				JSONObject province = schoolList.getJSONObject(selectedRegion);
				// The district object maps each school name to its app key string, and only the
				// names are listed. It is final so the click listener can read it.
				final JSONObject district = province.getJSONObject(selectedDistrict);

				ArrayList<String> schools = new ArrayList<>();
				Iterator<String> iter = district.keys();
				while(iter.hasNext()){
					String key = iter.next();
					schools.add(key);
				}
				Collections.sort(schools, String.CASE_INSENSITIVE_ORDER);

				for (String r : schools) {
					arrayAdapter.add(r);
				}


				builder.setTitle("Select School")
						.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {

								selectedSchool = arrayAdapter.getItem(which);

								dialog.dismiss();

								try {
									// Looks up the key for the picked name. For example, a
									// district {"North High":"nh01"} gives "nh01" when "North
									// High" is picked.
									final String appKey = district.getString(selectedSchool);

									confirmSchool(selectedSchool, appKey);


								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						})
						.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Cancel returns to the district list for the same region.
								selectDistrict(null);
							}
						});

				builder.show();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void confirmSchool(String schoolname, String appid) {
		// Copied into a final local so the anonymous listener can capture it.
		final String appKey = appid;
		final Button confButton = (Button) findViewById(R.id.confirm_school);
		confButton.setVisibility(View.VISIBLE);
		TextView confText = (TextView) findViewById(R.id.confirm_school_text);
		confText.setVisibility(View.VISIBLE);
		confText.setText("You have selected " +
						schoolname +
						" as your school. " +
						"To confirm your selection, tap the 'Confirm' button below." +
						" To change your selection, tap the 'start' button above to start again.");

				// Setting a listener on a later selection replaces the earlier one, so only the
				// latest key is saved.
				confButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// commit writes synchronously before the switch to the next activity.
						// Setting appname makes any later onCreate skip the picker.
						defaults.edit().putString("CURRENTSCHOOL", appKey).commit();
						AgendaApplication.appname = appKey;
						launchApp();

					}
				});
	}

	/**
	 * Reads an asset into one string, joining its lines with no separator. Any failure, including
	 * a missing file, logs the error and returns an empty string, which callers treat as having no
	 * school list.
	 */
	public String loadTextFile(String fileName) {
		String result = "";
		//Create a InputStream to read the file into
		InputStream iS;

		try {
			// get input stream for text
			iS = getAssets().open(fileName);

			// prepare the file for reading
			InputStreamReader iSr = new InputStreamReader(iS);
			BufferedReader buffreader = new BufferedReader(iSr);
			String line;

			// read every line of the file into the line-variable, on line at the time
			do {
				line = buffreader.readLine();
				if (line != null) {
					result = result + line;
				}
			} while (line != null);

			buffreader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return result;
	}
}
