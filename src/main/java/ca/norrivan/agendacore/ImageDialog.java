/*
 * Shows a sequence of help images, moving to the next on each tap and closing after the last.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ImageDialog extends Activity {
	
	private ImageView mDialog;

	/**
	 * Counts the image shown, starting at 1 for the layout's first image; it rises before the
	 * switch, so taps one to five show help2 to help6.
	 */
	int helpState = 1;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_dialog);
    }

	/**
	 * Public with a View parameter, which fits a click handler named in the layout XML.
	 */
	public void onTap(View v) {
		
		ImageView image = (ImageView) findViewById(R.id.help_image);

		int resID;
		
		helpState += 1;
		
		switch (helpState) {
        case 2: 
        	// Looks the drawable up by name at run time; getIdentifier returns 0 when no such
        	// resource exists.
        	resID = getResources().getIdentifier("help2" , "drawable", getPackageName());
        	image.setImageResource(resID);
            break;
        case 3: 
        	resID = getResources().getIdentifier("help3" , "drawable", getPackageName());
        	image.setImageResource(resID);
            break;
        case 4: 
        	resID = getResources().getIdentifier("help4" , "drawable", getPackageName());
        	image.setImageResource(resID);
            break;
        case 5: 
        	resID = getResources().getIdentifier("help5" , "drawable", getPackageName());
        	image.setImageResource(resID);
            break;
        case 6: 
        	resID = getResources().getIdentifier("help6" , "drawable", getPackageName());
        	image.setImageResource(resID);
            break;
        // The sixth tap makes helpState 7 and closes the activity.
        default:
    		finish();
        }
		
		
	}
}
