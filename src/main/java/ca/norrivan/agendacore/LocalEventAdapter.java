/*
 * Shows a list of local events as rows that can be dragged sideways, and deletes an event when its
 * row is dragged far enough left. The adapter binds each row from itemlist, resets its offset, and
 * attaches a fresh swipe detector that holds that row's holder and position. While the finger
 * moves, the detector shifts the row's main view by changing its margins. On release it removes
 * the event through the calendar and saves, snaps the row back, or redraws the list. setListView
 * must be called before a drag can stop the list from scrolling.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LocalEventAdapter extends ArrayAdapter<String> {
 
	public int deleting = -1;
	private final Activity context;
	/**
	 * Drives getCount and the row titles. The base adapter is built with no items, so getCount
	 * reads this list instead.
	 */
	private final ArrayList<SchoolEvent> itemlist;
	/**
	 * Null until setListView is called. While it is null, a drag never asks the list to leave the
	 * gesture alone.
	 */
	private ListView listView;
	public PCoreFlexCalendar calender;
	private LayoutInflater inflater;
	
	public LocalEventAdapter(Activity context, ArrayList<SchoolEvent> items, PCoreFlexCalendar calender) {
	    		
	    super(context, R.layout.localevent_item);
	    		
	    this.context = context;
	    this.itemlist = items;
	    this.calender = calender;
	    this.inflater = context.getLayoutInflater();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
	    View rowView = view;
	    if (rowView == null) {
	      rowView = inflater.inflate(R.layout.localevent_item, null, true);
	    }
	    
	    LocalEventAdapter.LocalEventHolder holder = getLocalEventHolder(rowView);
	    TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
		
		txtTitle.setText(this.itemlist.get(position).title);
		
		// Reset any horizontal offset left over from a previous swipe
		RelativeLayout.LayoutParams myParams = (RelativeLayout.LayoutParams)holder.mainView.getLayoutParams();
		myParams.rightMargin = 0;
		myParams.leftMargin = 0;
		holder.mainView.setLayoutParams(myParams);
		// A new detector is bound each time because a recycled row now shows a different position,
		// and a stale detector would act on the wrong event.
		LocalEventSwipeDetector swipeDetector = new LocalEventSwipeDetector(holder, position);
		rowView.setOnTouchListener( swipeDetector );
		rowView.setOnClickListener( swipeDetector );
	    return rowView;
	  }

	@Override
	public int getCount()
	{
		return itemlist.size();
	}
	
	private LocalEventHolder getLocalEventHolder(View workingView) {
		Object tag = workingView.getTag();
		LocalEventHolder holder = null;
		 
		// If there is no ViewHolder for this View yet
		// create one and set it as the View's tag.
		if ((tag == null) || !(tag instanceof LocalEventHolder)) {
			holder = new LocalEventHolder();
			holder.mainView = (LinearLayout) workingView.findViewById(R.id.le_mainview);
			holder.deleteView = (RelativeLayout) workingView.findViewById(R.id.le_deleteview);
			workingView.setTag(holder);
		} else {
			holder = (LocalEventHolder) tag;
		}
		 
		return holder;
	}
	
	public static class LocalEventHolder {
	public LinearLayout mainView;
	public RelativeLayout deleteView;
	public RelativeLayout shareView;
	}
	
	public void setListView(ListView view) {
		listView = view;
	}
	
	public class LocalEventSwipeDetector implements View.OnTouchListener, View.OnClickListener {
		private static final int MIN_DISTANCE = 300;
		private static final int MIN_LOCK_DISTANCE = 30; // disallow motion intercept
        private float downX, upX;
        private LocalEventHolder holder;
        private int position;
        /**
         * Makes sure requestDisallowInterceptTouchEvent(true) is sent once per drag rather than on
         * every move.
         */
        private boolean motionInterceptDisallowed = false;
        
        public LocalEventSwipeDetector(LocalEventHolder h, int pos) {
        	holder = h;
        	position = pos;
        }

		@Override
		public void onClick(View v) {
			LocalEventAdapter.this.notifyDataSetChanged();
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                break;
            }
            // A cancelled gesture, such as the list taking it over, returns the row to rest and
            // reports the event as unhandled.
            case MotionEvent.ACTION_CANCEL: {
            	holder.deleteView.setVisibility(View.VISIBLE);
            	this.swipe(0);
            	motionInterceptDisallowed = false;
            	result = false;
            	break;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                // A positive value means the finger ended left of where it went down. For example,
                // down at 700 and up at 350 gives 350, which is above 300, so the event is
                // removed.
                float deltaX = downX - upX;

                // swipe horizontal?
                if (deltaX > MIN_DISTANCE) {
                    this.swipeRemove();
                    
                }
                
                // Swiping right
                else if (deltaX < 0 && (Math.abs(deltaX) > MIN_DISTANCE)) {
                	LocalEventAdapter.this.notifyDataSetChanged();
                }
                
                else if (deltaX < MIN_LOCK_DISTANCE) {
                	LocalEventAdapter.this.notifyDataSetChanged();
                }
                else{
                	this.swipe(0);
                }
                if(listView != null) {
                    listView.requestDisallowInterceptTouchEvent(false);
                    motionInterceptDisallowed = false;
                }
                holder.deleteView.setVisibility(View.VISIBLE);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                // For example, down at 500 and now at 380 gives 120. swipe(-120) then sets
                // leftMargin -120 and rightMargin 120, shifting the row 120 pixels left.
                float deltaX = downX - upX;
                if(Math.abs(deltaX) > MIN_LOCK_DISTANCE && listView != null) {
                	if(!motionInterceptDisallowed){
                    listView.requestDisallowInterceptTouchEvent(true);
                    motionInterceptDisallowed = true;
                	}
                }
                if(deltaX<0)
                {
                	holder.deleteView.setVisibility(View.GONE);
                }
                else
                {
                	holder.deleteView.setVisibility(View.VISIBLE);
                }
                this.swipe((int)-deltaX);
                
                break;
            }
			}
			return result;
		}
		
		
		
		private void swipe(int value)
		{
			View animationView = holder.mainView;
			RelativeLayout.LayoutParams myParams = (RelativeLayout.LayoutParams)animationView.getLayoutParams();
			// Opposite margins move the view sideways without changing its width, and a value of 0
			// restores the resting position.
			myParams.rightMargin = -value;
			myParams.leftMargin = value;
			animationView.setLayoutParams(myParams);
		}
		
		private void swipeRemove() {
			// Uses the position captured when the row was bound. The calendar's list is edited
			// here, not itemlist, and the change is saved before the redraw.
			calender.localEvents.remove(position);
            calender.saveLocalEvents();
            LocalEventAdapter.this.notifyDataSetChanged();
            
        }

	}
}
