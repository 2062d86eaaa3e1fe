/*
 * Turns an array of drawable resource ids into drawables once, in the constructor, and passes them
 * to ArrayAdapterWithDrawables alongside the labels in the same order.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog rows of a label with the drawable resource beside it.
 */
public class ArrayAdapterWithIcon extends ArrayAdapterWithDrawables {

    public ArrayAdapterWithIcon(Activity activity, String[] items, Integer[] images) {
        super(activity, Arrays.asList(items), drawables(activity, images));
    }

    /**
     * Loads each resource in array order, so images[i] becomes the icon of items[i].
     */
    private static List<Drawable> drawables(Activity activity, Integer[] images) {
        List<Drawable> icons = new ArrayList<Drawable>();
        for (Integer image : images) {
            icons.add(activity.getResources().getDrawable(image));
        }
        return icons;
    }
}
