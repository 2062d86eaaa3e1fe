/*
 * Turns parallel lists of class names and colors into list rows, matched by position. Each row
 * shows the name on a half-transparent version of its color next to an icon. Three exact color
 * values change that: black hides the icon, and two fixed ARGB values show the empty or selected
 * chooser image on black.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/* ClassListAdapter represents the data for a class list item */
public class ClassListAdapter extends ArrayAdapter<String> {

	private final Activity context;
	private final ArrayList<String> itemname;
	private final ArrayList<Integer> classcolor;

	/**
	 * Scales only alpha and rounds the result. For example, opaque red 0xFFFF0000 with factor 0.5
	 * gives alpha 128, which is 0x80FF0000.
	 */
	public int adjustAlpha(int color, float factor) {
	    int alpha = Math.round(Color.alpha(color) * factor);
	    int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    return Color.argb(alpha, red, green, blue);
	}
	
	/* constructor */
	public ClassListAdapter(Activity context, ArrayList<String> itemname,
			ArrayList<Integer> classcolor) {
		// The superclass holds itemname, so the row count follows the names list, and classcolor
		// must be at least as long.
		super(context, R.layout.sidebarlistitem, itemname);

		this.context = context;
		this.itemname = itemname;
		this.classcolor = classcolor;
	}
	
	/* subclass method to render the class name and color */
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call; the view argument is not reused.
		View rowView = inflater.inflate(R.layout.classlistitem, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
		txtTitle.setText(itemname.get(position));
        // This background may be overwritten by the branches below.
        txtTitle.setBackgroundColor(adjustAlpha(classcolor.get(position), 0.5f)); /* the 0.5f determines the color transparency */
		
        txtTitle.setTag(position);
		// These are exact integer comparisons, alpha included, so argb(255, 99, 99, 99) does not
		// match the argb(99, 99, 99, 99) case.
		if (classcolor.get(position) == Color.BLACK) {
			txtTitle.setBackgroundColor(Color.BLACK);
			txtTitle.setTextColor(Color.WHITE);

			ImageView infoView = (ImageView) rowView.findViewById(R.id.lvicon);
			infoView.setVisibility(View.GONE);
		} else if (classcolor.get(position) == Color.argb(99, 99, 99, 99)) { /* unmarked class --> empty circle. */
			txtTitle.setBackgroundColor(Color.BLACK);
			txtTitle.setTextColor(Color.WHITE);

			ImageView infoView = (ImageView) rowView.findViewById(R.id.lvicon);
			infoView.setBackgroundColor(Color.BLACK);
			infoView.setImageResource(R.drawable.chooserempty);
		} else if (classcolor.get(position) == Color.argb(88, 88, 88, 88)) { /* marked class --> checkmark */
			txtTitle.setBackgroundColor(Color.BLACK);
			txtTitle.setTextColor(Color.WHITE);

			ImageView infoView = (ImageView) rowView.findViewById(R.id.lvicon);
			infoView.setBackgroundColor(Color.BLACK);
			infoView.setImageResource(R.drawable.chooserselected);

		} else { /* class is set, display class color stripe with background */
			// Any other color draws the quick-info icon on the same half-transparent color as the
			// title.
			ImageView infoView = (ImageView) rowView.findViewById(R.id.lvicon);
			infoView.setImageResource(R.drawable.buttonquickinfo);
            infoView.setBackgroundColor(adjustAlpha(classcolor.get(position), 0.5f));
			infoView.setTag(position);

		}

		return rowView;
	}
}
