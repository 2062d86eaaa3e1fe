package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentClassToDos extends FragmentModule {

    private ListView taskView;
    private TodoProvider provider;
    private EditText etNewTask;
    private TodoListAdapter adapter;
    private SwipeDetector swipeDetector;

    int titleColor;
    int appColor;
    SharedPreferences defaults;
    EditText input;
    String className;
    String key;
    String key2;
    int index;
    // views and view utilities
    ShareActionProvider mShareActionProvider;
    ArrayList<String> myStringArray1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_todos, container, false);
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Without this call onCreateOptionsMenu is never called, so the share action would never
        // be set up.
        setHasOptionsMenu(true);

        // Initialize list view
        provider = new TodoProvider(getActivity(), className);

        taskView = (ListView) view.findViewById(R.id.taskListf);
        etNewTask = (EditText) view.findViewById(R.id.newItemf);

        // The field starts empty with its hint, the same state each add puts it back into.
        etNewTask.setText("");
        etNewTask.setHint(R.string.str_newtodo);

        // renderTodos reads both taskView and provider, so it can only run once both are assigned
        // above.
        renderTodos();

        // setup the add button
        final ImageView view1 = (ImageView) view.findViewById(R.id.addButtonf);

        etNewTask.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter comes as a key down and a key up; only the down, or the
                // keyboard's action (no event), adds the typed task, and an empty field adds none.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && !etNewTask.getText().toString().trim().isEmpty()) {
                    provider.addTask(etNewTask.getText().toString(), false);
                    etNewTask.setText("");
                    etNewTask.setHint(R.string.str_newtodo);
                    renderTodos();
                }
                // Returning false leaves the action unconsumed, so the editor's own handling of it
                // still runs after the task is added.
                return false;
            }
        });

        // setup and draw HGSchoolStyleKit buttons
        float displayDensity  = getResources().getDisplayMetrics().density;
        // The density is rounded to a whole number, e.g. 2.625 becomes 3, which makes the button
        // bitmap 120 by 120 pixels; AspectFit draws the add shape inside that square.
        int density = Math.round(displayDensity);
        Bitmap bmp = Bitmap.createBitmap(40 * density, 40 * density, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);

        HGSchoolStyleKit.drawButtonAdd(bmpcanvas, new RectF(0.0f, 0.0f, 40*density, 40*density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.BLACK);

        // This is the same view as view1; the drawn bitmap replaces the image from the layout, and
        // its click goes through addTodo.
        ImageView iv = (ImageView) view.findViewById(R.id.addButtonf);
        iv.setImageBitmap(bmp);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTodo(v);
            }
        });

        return view;

    }

    private void renderTodos() {

        // The item listener below indexes into this list as loaded now; every click re-renders, so
        // the rows and this list stay matched.
        final ArrayList<TodoItem> todos = provider.findAll();

        if (!todos.isEmpty()) {
            adapter = new TodoListAdapter(this, todos);
            adapter.deleting = -1;
            taskView.setAdapter(adapter);
            adapter.setListView(taskView);
            adapter.provider = provider;
            taskView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                        long arg3) {
                    // A click flips only the checked flag and keeps the title and id, e.g. a
                    // checked task is stored unchecked and the list is reloaded.
                    provider.updateTask(todos.get(position).title, !todos.get(position).checked, todos.get(position).todo_id);
                    renderTodos();
                }
            });

        } else {
            // An empty list still gets an adapter, so the rows of an earlier render disappear once
            // the last task is gone, and the observer below has an adapter to attach to.
            taskView.setVisibility(View.GONE);
            adapter = new TodoListAdapter(this, todos);
            taskView.setAdapter(adapter);
            taskView.setVisibility(View.VISIBLE);
            Log.d("todolist", "no tasks found");
        }
        // The share action, once the menu has made it, carries the tasks as they are now, and
        // again after a row toggles or deletes its task.
        DataSetObserver shareTasks = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mShareActionProvider != null) {
                    mShareActionProvider.setShareIntent(createShareIntent());
                }
            }
        };
        // Each render makes a new adapter, so the observer is registered on it again; calling
        // onChanged at once refreshes the share text even if no later change comes.
        adapter.registerDataSetObserver(shareTasks);
        shareTasks.onChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.notes, menu);
        // set up the share intent
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            MenuItem menuItem = menu.findItem(R.id.menu_share);
            mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
            Intent shareIntent = createShareIntent();
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_FIRST_USER result closes the provider; otherwise onDestroyView closes it.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            saveTodos(null);
        }

    }

    public void addTodo(View view) {
        // As with the keyboard's action, an empty field adds no task.
        if (etNewTask.getText().toString().trim().isEmpty()) {
            return;
        }
        provider.addTask(etNewTask.getText().toString(), false);
        etNewTask.setText("");
        etNewTask.setHint(R.string.str_newtodo);
        renderTodos();
    }

    public void saveTodos(View view) {
        // The view argument is not read; onActivityResult passes null.
        provider.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView opens a new provider for the next view.
        provider.close();
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // With this flag, the activity that receives the share is cleared from the task when the
        // task is reset, for example when it is relaunched from the home screen.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Share as text/plain
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, className + " Notes");
        // The body lists the class's tasks, one a line.
        String tasks = "";
        for (TodoItem todo : provider.findAll()) {
            // Each title is followed by a newline, e.g. "Read ch. 4" and "Quiz" give "Read ch.
            // 4\nQuiz\n"; with no tasks the body is empty.
            tasks += todo.title + "\n";
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, tasks);

        return shareIntent;
    }

}
