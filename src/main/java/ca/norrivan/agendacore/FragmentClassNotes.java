/*
 * Lets the user keep free-text notes for one class, stored in default preferences under className
 * plus "-NOTES". Saved text is loaded into the EditText before the TextWatcher is attached. From
 * then on each edit is written back at once and, when a share provider exists, the share intent is
 * rebuilt from the current text. onCreateOptionsMenu sets up the provider with an intent from
 * createShareIntent, which reads the same EditText.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import java.util.ArrayList;

public class FragmentClassNotes extends FragmentModule {

    ShareActionProvider mShareActionProvider;
    String className;

    ArrayList<String> myStringArray1;

    SharedPreferences defaults;
    String key;
    String key2;
    int index;
    View thisview;
    EditText input;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisview = inflater.inflate(R.layout.fragment_class_notes, container, false);

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        EditText notesView = (EditText) thisview.findViewById(R.id.notesFragText);
        notesView.setText(defaults.getString(className+"-NOTES", ""));
        TextWatcher onTextChanged = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saving on every change means no separate save step is needed: each keystroke
                // commits the whole text.
                saveNotes(null);

                // Text restored with the view comes before the menu; onCreateOptionsMenu then
                // shares it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && mShareActionProvider != null) {
                    mShareActionProvider.setShareIntent(createShareIntent());
                }

            }
        };
        // Attaching the watcher after setText means loading the stored notes does not trigger a
        // save or a share update.
        notesView.addTextChangedListener(onTextChanged);
        setHasOptionsMenu(true);

        return thisview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.getActivity().getMenuInflater().inflate(R.menu.notes, menu);

        // Locate MenuItem with ShareActionProvider
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            MenuItem menuItem = menu.findItem(R.id.menu_share);

            // Fetch and store ShareActionProvider
            mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
            // The intent holds the notes as they are now; later edits replace it through the
            // TextWatcher.
            Intent shareIntent = createShareIntent();
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from a started activity saves the current text.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            saveNotes(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // There is no break here: home saves the notes and then falls through, so the
                // superclass handles the item too.
                saveNotes(null);
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * commit() writes synchronously and overwrites the previous notes for this class. It finds the
     * EditText through thisview, so it needs onCreateView to have run.
     */
    public void saveNotes(View view) {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        EditText notesView = (EditText) thisview.findViewById(R.id.notesFragText);
        defaults.edit().putString(className+"-NOTES", notesView.getText().toString()).commit();
    }

    /**
     * Reads the EditText at call time, so each call gives an intent carrying the current notes,
     * with a subject of className followed by " Notes".
     */
    private Intent createShareIntent(){
        this.getView();
        //collect output
        EditText notesView = (EditText) thisview.findViewById(R.id.notesFragText);

        //set intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, className+" Notes");
        shareIntent.putExtra(Intent.EXTRA_TEXT, notesView.getText().toString());

        //return intent
        return shareIntent;
    }
}
