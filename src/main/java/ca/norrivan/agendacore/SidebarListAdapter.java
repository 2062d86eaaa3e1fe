/*
 * Builds sidebar rows that pair each item name with the HGSidebarIcon image at the same position,
 * and shows an unread badge on the news row. The names and the icon array are indexed together, so
 * the array must be at least as long as the list.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SidebarListAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final ArrayList<String> itemname;
	private final HGSidebarIcon.IconImage[] imgid;

	public SidebarListAdapter(Activity context, ArrayList<String> itemname, HGSidebarIcon.IconImage[] imgid) {
		super(context, R.layout.sidebarlistitem, itemname);

		this.context=context;
		this.itemname=itemname;
		this.imgid=imgid;
	}

	@Override
	public View getView(int position,View view,ViewGroup parent) {
		LayoutInflater inflater=context.getLayoutInflater();
		// A new row is inflated on every call; the recycled view argument is never reused.
		View rowView=inflater.inflate(R.layout.sidebarlistitem, null,true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
		HGSidebarIcon imageView = (HGSidebarIcon) rowView.findViewById(R.id.lvicon);
		TextView txtCount = (TextView) rowView.findViewById(R.id.count);

		txtTitle.setText(itemname.get(position));
		imageView.color = Color.WHITE;
		imageView.iconColor = Color.WHITE;
		imageView.image = imgid[position];

		// setHeight takes pixels, so each row is 100 pixels tall regardless of screen density.
		txtTitle.setHeight(100);
		txtTitle.setMinHeight(100);

		// Show the unread count badge on the news entry
		if (imgid[position] == HGSidebarIcon.IconImage.News && ModuleSidebar.newsCountCombined > 0) {
			// Single-digit counts get a trailing space. For example, 5 shows as "5 " while 12
			// shows as "12".
			if (ModuleSidebar.newsCountCombined > 9) {
				txtCount.setText(String.valueOf(ModuleSidebar.newsCountCombined));
			} else {
				txtCount.setText(String.valueOf(ModuleSidebar.newsCountCombined) + " ");
			}

			txtCount.setBackgroundResource(R.drawable.newsdot);
		} else {
			// Every other row clears both the text and the background, so no badge appears on it.
			txtCount.setText("");
			txtCount.setBackgroundResource(android.R.color.transparent);
		}

		return rowView;

	};
}
