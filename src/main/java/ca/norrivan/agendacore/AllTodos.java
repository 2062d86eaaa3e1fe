package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;

import java.util.ArrayList;

public class AllTodos extends FragmentModule {
    private EditText etNewTask;
    private ListView taskView;
    private TodoListAdapter adapter;
    private TodoProvider provider;
    private SwipeDetector swipeDetector;
    LinearLayout container;
    SharedPreferences defaults;
    String className;
    String key;
    EditText input;
    String key2;
    ShareActionProvider mShareActionProvider;
    ArrayList<String> myStringArray1;
    int index;
    int titleColor;
    int appColor;
    ArrayList<ListView> taskViews;
    ArrayList<TodoListAdapter> adapters;
    ArrayList<TodoProvider> providers;
    ArrayList<String> classnames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
	/* Render the todo list layout */
        View v = inflater.inflate(R.layout.all_todos, container, false);
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        className="";

        /* access the db storage for this class */
        provider = new TodoProvider(getActivity(), className);

        /* Configure the list layout */
        taskView = (ListView) v.findViewById(R.id.taskListf);
        // taskView has to be assigned before this call, because renderTodos sets its adapter and
        // click listener.
        renderTodos();
        return v;
    }

    /* reload view with latest db contents */
    public void refresh() {
        // provider is set only in onCreateView, so a refresh that comes before the view exists
        // does nothing instead of failing on a null provider.
        if (provider != null) {
            this.renderTodos();
        }
    }

    public void renderTodos() {
        // The list is final because the click listener reads it by position. Each render builds
        // the adapter and the listener from this same list, so positions line up.
        final ArrayList<TodoItem> todos = provider.findAll();

        if (!todos.isEmpty()) {
            adapter = new TodoListAdapter(this, todos);
            adapter.deleting = -1;
            taskView.setAdapter(adapter);
            adapter.setListView(taskView);
            adapter.provider = provider;
            taskView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Writes the opposite checked value back with the same title and id. For
                    // example, an unchecked item at position 2 is stored as checked. The list is
                    // then re-rendered so a new adapter shows the stored state.
                    provider.updateTask(todos.get(position).title, !todos.get(position).checked, todos.get(position).todo_id);
                    renderTodos();
                }
            });
        } else {
            /* if all tasks have been closed, render an empty list */
            taskView.setVisibility(View.GONE);
            // An empty list still gets its own adapter, so any adapter left from an earlier
            // render, with rows that no longer exist, is replaced.
            adapter = new TodoListAdapter(this, todos);
            taskView.setAdapter(adapter);
            taskView.setVisibility(View.VISIBLE);
            Log.d("todolist", "no tasks found");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_FIRST_USER closes the provider; any other result leaves storage open.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            /* save todos on dialog dismissal */
            saveTodos(null);
        }
    }

    /* close the db storage */
    public void saveTodos(View view) {
        // The view parameter is never read, which is why onActivityResult can pass null.
        provider.close();
    }
}
