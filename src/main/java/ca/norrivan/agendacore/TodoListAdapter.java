package ca.norrivan.agendacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class TodoListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    /**
     * Must be set by the caller before any tap or swipe, because every toggle and delete is
     * written through it.
     */
    public TodoProvider provider;
    public int deleting = -1;
    private LayoutInflater inflater;
    private ArrayList<String> courseList;
    /**
     * Rows in display order; with the Activity constructor, each course's header entry is followed
     * by its tasks, and the swipe detector's positions index this list.
     */
    private ArrayList<TodoItem> itemlist;
    private ArrayList<TodoItem> rawlist;
    private ListView listView;
    /**
     * Course value that marks an itemlist entry as a section header rather than a task; getView
     * checks it to pick the header layout.
     */
    static final String SECTION_HEADER = "SECTION_HEADER";
    /**
     * Example: raw tasks Math/A, bio/B, Math/C and one task with an empty course give courseList
     * [bio, Math] and itemlist [bio header, B, Math header, A, C]; the task with an empty course
     * gets no row.
     */
    public TodoListAdapter (Activity con,ArrayList<TodoItem> rawList) {
        super(con, R.layout.todolistitem);
        this.context = con;
        this.rawlist = rawList;
        inflater = con.getLayoutInflater();
        courseList = new ArrayList<String>();
        for (TodoItem todo : rawlist) {
            // contains and equals are exact, so 'Math' and 'math' become two separate sections.
            if (courseList.contains(todo.course)== false && todo.course.length()>0){courseList.add(todo.course);}
        }
        itemlist = new ArrayList<TodoItem>();
        // Only the order of sections ignores case; matching tasks to a section below is still
        // exact.
        Collections.sort(courseList, String.CASE_INSENSITIVE_ORDER);
        for (String courseName : courseList) {
            itemlist.add(new TodoItem(courseName,false,0,SECTION_HEADER));
            for (TodoItem todo : rawlist) {
                // Tasks keep their rawlist order within a section.
                if (todo.course.equals(courseName)) {itemlist.add(todo);}
            }
        }
    }


    /**
     * Groups tasks by course the same way as the Activity constructor but inserts no header
     * entries, so every row built from this adapter is a task row.
     */
    public TodoListAdapter (Fragment con, ArrayList<TodoItem> rawList) {
        super(SchoolAppView.appContext, R.layout.todolistitem);
        this.context = con.getActivity();
        // itemlist starts empty, so getCount returns 0 when rawList cannot be read.
        this.itemlist = new ArrayList<TodoItem>();
        try {
            this.rawlist = rawList;
            inflater = con.getActivity().getLayoutInflater();
            courseList = new ArrayList<String>();
            for (TodoItem todo : rawlist) {
                if (courseList.contains(todo.course) == false && todo.course.length() > 0) {
                    courseList.add(todo.course);
                }
            }

            itemlist = new ArrayList<TodoItem>();
            Collections.sort(courseList, String.CASE_INSENSITIVE_ORDER);
            for (String courseName : courseList) {

                for (TodoItem todo : rawlist) {
                    if (todo.course.equals(courseName)) {
                        itemlist.add(todo);
                    }
                }
            }
        } catch (Exception err) {
            // The error is logged, and the adapter shows whatever itemlist holds at the moment of
            // the failure.
            Log.e("ToDoAdapter",err.getMessage());
        }


    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final View rowView;
        // Each call inflates a fresh row instead of reusing the recycled view passed in, so the
        // holder lookup below always builds a new holder.
        if (itemlist.get(position).course.equals(SECTION_HEADER)) {
        rowView= inflater.inflate(R.layout.todolistheader , null, true);
            //create an object which will hold the reference to the view
            getTodoObjectHolder(rowView);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
            txtTitle.setText(itemlist.get(position).title);
            // The empty listener makes header taps do nothing.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        } else {
            rowView = inflater.inflate(R.layout.todolistitem , null, true);
            final TodoObjectHolder holder = getTodoObjectHolder(rowView);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.tv);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.lvicon);
            txtTitle.setText(itemlist.get(position).title);
            // Density is rounded to a whole factor: 2.625 becomes 3, giving a 120 by 135 pixel
            // checkbox bitmap; 1.5 becomes 2, giving 80 by 90.
            float displayDensity = context.getResources().getDisplayMetrics().density;
            int density = Math.round(displayDensity);

            Bitmap bmp = Bitmap.createBitmap(40*density,45*density, Bitmap.Config.ARGB_8888);
            Canvas bmpcanvas = new Canvas(bmp);

            if (itemlist.get(position).checked) {
                HGSchoolStyleKit.drawCheckBoxSelected(bmpcanvas, new RectF(0, 0, 40 * density, 45 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.BLACK);
                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bmp));
            } else {
                HGSchoolStyleKit.drawCheckBoxEmpty(bmpcanvas, new RectF(0, 0, 40 * density, 45 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.BLACK);
                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bmp));
            }
            // A new row starts with zero side margins, the same unshifted position that swipe(0)
            // restores.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
            params.rightMargin = 0;
            params.leftMargin = 0;
            holder.mainView.setLayoutParams(params);

            //one detector handles both touch (swipe) and click on each row
            TodoSwipeDetector tdsd = new TodoSwipeDetector(holder, position);
            rowView.setOnTouchListener(tdsd);
            rowView.setOnClickListener(tdsd);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        // The row count comes from itemlist, the list that getView and the detector index, not
        // from ArrayAdapter's own storage.
        return itemlist.size();
    }
    /**
     * Holds the views a swipe acts on: mainView is shifted by its margins, and deleteView is shown
     * or hidden by drag direction.
     */
    public static class TodoObjectHolder {
        public LinearLayout mainView;
        public RelativeLayout deleteView;
        public RelativeLayout shareView;
    }
    /**
     * Reuses a holder stored in the view's tag, or else finds mainView and deleteView by id and
     * stores a new holder there; shareView is not set here.
     */
    private TodoObjectHolder getTodoObjectHolder(View workingView) {

        Object tag = workingView.getTag();
        TodoObjectHolder holder;

        if ( tag == null || !(tag instanceof TodoObjectHolder)) {
            holder = new TodoObjectHolder();
            holder.mainView = (LinearLayout)workingView.findViewById( R.id.todo_mainview);
            holder.deleteView = (RelativeLayout)workingView.findViewById( R.id.todo_deleteview);
            workingView.setTag( holder );
        } else {
            holder = (TodoObjectHolder) tag;
        }

        return holder;
    }
    /**
     * Handles gestures for one task row. Its position is fixed when the row is built, which is why
     * each removal from itemlist is followed by notifyDataSetChanged, so the rows are rebuilt with
     * current positions.
     */
    public class TodoSwipeDetector implements View.OnTouchListener, View.OnClickListener {

        /**
         * Horizontal travel in raw pixels that counts as a full swipe in either direction.
         */
        private static final int MIN_DISTANCE = 300;
        private static final int MIN_LOCK_DISTANCE= 30; // disallow motion intercept
        /**
         * Set when the list is told to stop intercepting, so that request goes out once per
         * gesture; it is cleared again on release or cancel.
         */
        private boolean motionInterceptDisallowed = false;
        private int position;
        private float downX, upX;
        private TodoObjectHolder holder;

        public TodoSwipeDetector(TodoObjectHolder h, int pos) {
            this.holder = h;
            this.position = pos;
        }

        /**
         * Flips the in-memory checked flag, writes the task back under its id and redraws; the tap
         * and right-swipe branches of onTouch repeat these steps.
         */
        @Override
        public void onClick(View v) {
            itemlist.get(position).checked = !itemlist.get(position).checked;
            provider.updateTask(itemlist.get(position).title,itemlist.get(position).checked,itemlist.get(position).todo_id,itemlist.get(position).course);
            notifyDataSetChanged();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for down, up and move keeps the whole gesture with this row; only
            // cancel returns false.
            boolean consumed = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    // Positive deltaX means the finger moved left. Down 500 and up 150 gives 350,
                    // which asks to delete; down 100 and up 450 gives -350, which toggles; down
                    // 200 and up 190 gives 10, which toggles as a tap; down 200 and up 300 gives
                    // -100, which also lands in the tap branch; down 200 and up 100 gives 100,
                    // which only snaps back.
                    float deltaX = downX - upX;

                    // long swipe to the left asks to delete the task
                    if(deltaX > MIN_DISTANCE){
                        swipeRemove();
                    } else if(deltaX < 0 && Math.abs(deltaX) > MIN_DISTANCE) {
                    /* RIGHT SWIPE */
                        itemlist.get(position).checked = !itemlist.get(position).checked;
                        provider.updateTask(itemlist.get(position).title,itemlist.get(position).checked,itemlist.get(position).todo_id,itemlist.get(position).course);
                        // Redrawing rebuilds the row at zero offset, so this branch needs no
                        // swipe(0).
                        notifyDataSetChanged();
                    } else if (deltaX < MIN_LOCK_DISTANCE) {
                    /* short movement counts as a tap */
                        itemlist.get(position).checked = !itemlist.get(position).checked;
                        provider.updateTask(itemlist.get(position).title,itemlist.get(position).checked,itemlist.get(position).todo_id,itemlist.get(position).course);
                        notifyDataSetChanged();
                    }
                    else { swipe(0); }

                        // Gives touch interception back to the list so it can scroll again.
                        if (listView != null) {
                            listView.requestDisallowInterceptTouchEvent(false);
                            motionInterceptDisallowed = false;
                        }

                        // Restores deleteView, which a rightward drag had hidden.
                        holder.deleteView.setVisibility(View.VISIBLE);
                        break;
                    }

                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled drag puts the row back and hands interception back to the list.
                    this.swipe(0);
                    if (listView != null) {
                        listView.requestDisallowInterceptTouchEvent(false);
                        motionInterceptDisallowed = false;
                    }
                    holder.deleteView.setVisibility(View.VISIBLE);
                    consumed = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    upX = event.getX();
                    float deltaX = downX - upX;

                    // Once the finger has moved more than 30 pixels sideways, the list is asked
                    // not to intercept, so it cannot take over the gesture as a vertical scroll.
                    if(Math.abs(deltaX) > MIN_LOCK_DISTANCE && listView != null && !motionInterceptDisallowed) {
                        listView.requestDisallowInterceptTouchEvent(true);
                        motionInterceptDisallowed = true;
                    }

                    if ( deltaX < 0 ) {
                        holder.deleteView.setVisibility(View.GONE);
                    } else {
                        holder.deleteView.setVisibility(View.VISIBLE);
                    }
                    // The row follows the finger: a drag 50 pixels left gives deltaX 50 and
                    // swipe(-50), which shifts the row 50 pixels left.
                    swipe( -(int)deltaX );
                    break;
                }
            } //end switch()

            return consumed;

        }

        /**
         * Shifts mainView sideways by distance pixels, positive to the right, by setting opposite
         * left and right margins whose sum stays zero.
         */
        private void swipe( int distance ) {
            View animationView = holder.mainView;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)animationView.getLayoutParams();
            params.rightMargin = -distance;
            params.leftMargin = distance;
            animationView.setLayoutParams( params );
        }

        /**
         * Asks for confirmation before deleting. show returns at once, so the redraw after it runs
         * while the dialog is open and puts the dragged row back in place.
         */
        private void swipeRemove() {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Delete task:");
            alert.setMessage(itemlist.get(position).title );
            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the stored row by the item's id, removes the entry at this position,
                    // and rebuilds the rows so that later positions shift down by one.
                    provider.deleteTask(itemlist.get(position).todo_id);
                    itemlist.remove(position);
                    notifyDataSetChanged();

                }
            });
            alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                    notifyDataSetChanged();
                }
            });

             alert.show();
            notifyDataSetChanged();

        } //end swipeRemove()
    } //end class SwipeDetector

    /**
     * Without this call listView stays null, and the detector never stops the list from
     * intercepting horizontal drags.
     */
    public void setListView(ListView view) {this.listView = view;}

}
