/*
 * Hosts a class's notes panel: a row of five tab icons above a container that holds one of five
 * page fragments (to-dos, text notes, photos, info and reminders), plus a title and a close
 * button. The caller sets className and blockKey before the view is built. onCreateView then
 * creates fresh pages, gives them those values and opens the page chosen by preference or the app
 * settings. A tab tap runs highlightSelectedIcon, which repaints the old and new icons, and then
 * changeFragment, which saves the outgoing page, hides the others and adds or shows the chosen one
 * under a fixed tag.
 */
package ca.norrivan.agendacore;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.util.ArrayList;

public class TabbedNotes extends FragmentModule {

    /**
     * Points back at this fragment so the close button's listener can remove it.
     */
    TabbedNotes instance;
    View mView;
    int appColor, titleColor;
    /**
     * Shown as the panel title and copied into the pages; set it before the view is created, or
     * call refresh afterwards.
     */
    String className;
    ImageView pageIconTodo;
    ImageView pageIconText;
    ImageView pageIconPhotos;
    ImageView pageIconInfo;
    ImageView pageIconReminder;

    FragmentClassNotes fragmentClassNotes = new FragmentClassNotes();
    FragmentClassPhotos fragmentClassPhotos = new FragmentClassPhotos();
    FragmentClassToDos fragmentClassTodos= new FragmentClassToDos();
    FragmentClassInfo fragmentClassInfo= new FragmentClassInfo();
    FragmentClassReminders fragmentClassReminder= new FragmentClassReminders();

    ArrayList<FragmentModule> notesPageFragments;

    /**
     * Tab that is currently open. changeFragment picks the page by comparing this reference with
     * the five icon fields, so it must be set before that call.
     */
    ImageView selectedPageIcon;
    /**
     * changeFragment calls save() on this page before switching, so it must not be null when a tab
     * is chosen.
     */
    FragmentModule selectedPageFragment;

    /**
     * Request code that onActivityResult matches to re-render the photos page.
     */
    static final int REQUEST_TAKE_PHOTO = 101;

    int preference=-99;

    ShareActionProvider mShareActionProvider;

    /**
     * Handed to the reminders page; it stays empty until the caller sets it.
     */
    String blockKey = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_notes, container, false);
        mView = view;
        instance = this;

        pageIconTodo = (ImageView)view.findViewById(R.id.notesSelectorTodo);
        pageIconTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesTodo(v);
            }
        });
        // Each icon becomes the selection just long enough for clearSelectedIcon to paint its
        // unselected look, because that method only draws selectedPageIcon.
        selectedPageIcon = pageIconTodo;
        clearSelectedIcon();

        pageIconText = (ImageView)view.findViewById(R.id.notesSelectorText);
        pageIconText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesText(v);
            }
        });
        selectedPageIcon = pageIconText;
        clearSelectedIcon();


        pageIconPhotos = (ImageView)view.findViewById(R.id.notesSelectorPhoto);
        pageIconPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesPhotos(v);
            }
        });
        selectedPageIcon = pageIconPhotos;
        clearSelectedIcon();

        pageIconInfo = (ImageView)view.findViewById(R.id.notesSelectorInfo);
        pageIconInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesInfo(v);
            }
        });
        selectedPageIcon = pageIconInfo;
        clearSelectedIcon();

        pageIconReminder = (ImageView)view.findViewById(R.id.notesSelectorReminder);
        pageIconReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesReminder(v);
            }
        });
        selectedPageIcon = pageIconReminder;
        clearSelectedIcon();



        ImageView closeNotesButton = (ImageView) view.findViewById(R.id.notesCloseButton);
        closeNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each page is removed in its own transaction before the panel itself is removed.
                for (FragmentModule frag: notesPageFragments) {
                    getActivity().getFragmentManager().beginTransaction().remove(frag).commit();
                }
                getActivity().getFragmentManager().beginTransaction().remove(instance).commit();
            }
        });

        final float displayDensity = getResources().getDisplayMetrics().density;
        // Rounding the density keeps the bitmap at whole multiples of 40 px: a density of 2.625
        // rounds to 3 and gives 120 by 120, and 1.5 rounds to 2 and gives 80 by 80.
        final int density = Math.round(displayDensity);
        Bitmap bmp = Bitmap.createBitmap(40 * density, 40 * density, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);
        HGSchoolStyleKit.drawButtonClose(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);

        closeNotesButton.setImageBitmap(bmp);

        // Fresh pages replace the field-initialised ones each time the view is built, so the list
        // below and the close button act on this set.
        fragmentClassNotes = new FragmentClassNotes();
        fragmentClassPhotos= new FragmentClassPhotos();
        fragmentClassTodos= new FragmentClassToDos();
        fragmentClassInfo= new FragmentClassInfo();
        fragmentClassReminder= new FragmentClassReminders();

        // Only the reminders page receives blockKey; all five receive className.
        fragmentClassReminder.blockKey = blockKey;

        fragmentClassInfo.className = className;
        fragmentClassNotes.className = className;
        fragmentClassPhotos.className = className;
        fragmentClassTodos.className = className;
        fragmentClassReminder.className = className;

        notesPageFragments = new ArrayList<FragmentModule>();
        notesPageFragments.add(fragmentClassNotes);
        notesPageFragments.add(fragmentClassTodos);
        notesPageFragments.add(fragmentClassPhotos);
        notesPageFragments.add(fragmentClassInfo);
        notesPageFragments.add(fragmentClassReminder);

        int cameraPermissionCheck =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        // Camera permission is checked, but no action is taken when it is missing
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            getActivity();
        }


        // Must be set before the changeFragment call in the switch below, which calls save() on
        // the current page.
        selectedPageFragment = fragmentClassNotes;


        TextView noteTitle = (TextView) view.findViewById(R.id.notesTitle);
        noteTitle.setText(className);

        // With no preference set, the panel defaults to to-dos, and the stored info preference may
        // switch it to notes or photos; any other setting value leaves 0.
        if (preference < 0) {
            preference = 0;
            if (AppSettings.sharedSettings().infoPreference == AppSettings.InfoPreference.TODO) {
                preference = 0;
            }
            if (AppSettings.sharedSettings().infoPreference == AppSettings.InfoPreference.NOTES) {
                preference = 1;
            }
            if (AppSettings.sharedSettings().infoPreference == AppSettings.InfoPreference.PHOTO) {
                preference = 2;
            }
        }

        switch (preference) {
            case 0:
                notesTodo(view.findViewById(R.id.notesSelectorTodo));
                break;
            case 1:
                notesText(view.findViewById(R.id.notesSelectorText));
                break;
            case 2:
                notesPhotos(view.findViewById(R.id.notesSelectorPhoto));
                break;
            case 3:
                notesInfo(view.findViewById(R.id.notesSelectorInfo));
                break;
            case 4:
                // All five notes methods do the same thing and the page is chosen from the icon
                // passed in, so handing over the reminder icon opens the reminders page.
                notesText(view.findViewById(R.id.notesSelectorReminder));
                break;
            default:
                notesText(view.findViewById(R.id.notesSelectorText));
                break;
        }

        return view;


    }

    @Override
    public void refresh() {
        // Pushes className to four pages and blockKey to the reminders page, then retitles the
        // panel; the pages are not refreshed here. getView() is null before onCreateView, so an
        // earlier call throws.
        fragmentClassInfo.className = className;
        fragmentClassNotes.className = className;
        fragmentClassPhotos.className = className;
        fragmentClassTodos.className = className;
        fragmentClassReminder.blockKey = blockKey;
        TextView noteTitle = (TextView) getView().findViewById(R.id.notesTitle);
        noteTitle.setText(className);



    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the panel becomes visible again, the timetable is reloaded, and the title and the
        // open page are refreshed.
        if (!hidden) {
            PCoreFlexCalendar.sharedCalendar().loadTimetable();
            TextView noteTitle = (TextView) getView().findViewById(R.id.notesTitle);
            noteTitle.setText(className);
            selectedPageFragment.refresh();
        }
    }

    /**
     * Repaints selectedPageIcon in its unselected look: a plain notch background and a white glyph
     * chosen by reference. An icon that matches none of the five fields gets a blank, transparent
     * bitmap.
     */
    public void clearSelectedIcon() {
        final float displayDensity = getResources().getDisplayMetrics().density;
        final int density = Math.round(displayDensity);

        // setBackground needs API 16, so older versions keep their background and only the glyph
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchnone));
        }

        Bitmap bmp = Bitmap.createBitmap(40 * density, 40 * density, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);


        if (selectedPageIcon == pageIconTodo) {
            HGSchoolStyleKit.drawTabIconTodo(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIconText) {
            HGSchoolStyleKit.drawTabIconNotes(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIconPhotos) {
            HGSchoolStyleKit.drawTabIconPhotos(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIconInfo){
            HGSchoolStyleKit.drawTabIconInfo(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (selectedPageIcon == pageIconReminder) {
            HGSchoolStyleKit.drawTabIconReminder(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        }


        selectedPageIcon.setImageBitmap(bmp);
    }

    /**
     * Unpaints the previous tab first, then takes v as the new selection and draws it with the
     * light notch and the app colour. A view that is not an ImageView fails the cast.
     */
    public void highlightSelectedIcon(View v) {
        clearSelectedIcon();

        selectedPageIcon = (ImageView) v;

        final float displayDensity = getResources().getDisplayMetrics().density;
        final int density = Math.round(displayDensity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            selectedPageIcon.setBackground(getActivity().getResources().getDrawable(R.drawable.tabiconnotchlight));
        }

        Bitmap bmp = Bitmap.createBitmap(40 * density, 40 * density, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);


        if (selectedPageIcon == pageIconTodo) {
            HGSchoolStyleKit.drawTabIconTodo(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIconText) {
            HGSchoolStyleKit.drawTabIconNotes(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIconPhotos) {
            HGSchoolStyleKit.drawTabIconPhotos(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIconInfo) {
            HGSchoolStyleKit.drawTabIconInfo(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (selectedPageIcon == pageIconReminder) {
            HGSchoolStyleKit.drawTabIconReminder(bmpcanvas, new RectF(0, 0, 40 * density, 40 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, getActivity().getResources().getColor(R.color.norrivan_color));
        }



        selectedPageIcon.setImageBitmap(bmp);
    }

    /**
     * Each tab handler highlights first and switches second, because changeFragment reads the
     * selectedPageIcon that highlightSelectedIcon sets.
     */
    public void notesTodo(View v) {
        highlightSelectedIcon(v);
        changeFragment();
    }

    public void notesText(View v) {
        highlightSelectedIcon(v);
        changeFragment();
    }

    public void notesPhotos(View v) {
        highlightSelectedIcon(v);
        changeFragment();
    }

    public void notesInfo(View v) {
        highlightSelectedIcon(v);
        changeFragment();
    }

    public void notesReminder(View v) {
        highlightSelectedIcon(v);
        changeFragment();
    }

    private void changeFragment() {
        // The outgoing page saves before any page is hidden or swapped.
        selectedPageFragment.save();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A focused view supplies the window token, so the keyboard is hidden only when one
        // exists.
        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }


        String configTag = "";

        // Maps the selected icon to its page and tag; these tags are the same strings passed to
        // removePagesLeftUnder and identify each page in the fragment manager.
        if (selectedPageIcon == pageIconTodo) {
            selectedPageFragment = fragmentClassTodos;
            configTag = "notesTodo";
        } else if (selectedPageIcon == pageIconText) {
            selectedPageFragment = fragmentClassNotes;
            configTag = "notesText";
        } else if (selectedPageIcon == pageIconPhotos) {
            selectedPageFragment = fragmentClassPhotos;
            configTag = "notesPhotos";
        } else if (selectedPageIcon == pageIconInfo) {
            selectedPageFragment = fragmentClassInfo;
            configTag = "notesInfo";
        } else if (selectedPageIcon == pageIconReminder) {
            selectedPageFragment = fragmentClassReminder;
            configTag = "notesReminders";
        }



        FragmentManager fragmentManager = getFragmentManager();

        removePagesLeftUnder(new String[] {"notesTodo", "notesText", "notesPhotos", "notesInfo", "notesReminders"}, notesPageFragments);

        for (FragmentModule frag : notesPageFragments) {
            // Every page except the one with the target tag is hidden, each in a separate commit.
            if (!configTag.equals(frag.getTag())) {
                fragmentManager.beginTransaction().hide(frag).commit();
            }
        }


        // A page of this panel that was already added is shown and refreshed. A newly added page
        // is not refreshed here.
        if (fragmentManager.findFragmentByTag(configTag) == selectedPageFragment) {
            fragmentManager.beginTransaction().show(selectedPageFragment).commit();
            selectedPageFragment.refresh();
        } else {
            // The first visit adds the page to notes_container under its tag, so later visits find
            // it by that tag and take the show-and-refresh branch.
            fragmentManager.beginTransaction().add(R.id.notes_container, selectedPageFragment, configTag).commit();
            fragmentManager.beginTransaction().show(selectedPageFragment).commit();
        }
    }




    /**
     * Forwards to the to-do page built in onCreateView, or to the field-initialised one if the
     * view has not been built yet.
     */
    public void addTodo(View view) {
        fragmentClassTodos.addTodo(view);
    }

    public void addPhoto(View view) {
        fragmentClassPhotos.addPhoto(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for REQUEST_TAKE_PHOTO re-renders the photos page; cancelled results
        // and other request codes go to the superclass instead.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {


            fragmentClassPhotos.renderPhotos();


        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


}
