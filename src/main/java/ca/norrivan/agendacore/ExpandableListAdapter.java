/*
 * Adapts a list of group labels, and a map from each label to its channel names, for an
 * ExpandableListView, using platform row layouts. Group rows show the label. Child rows are
 * checkable and take their checked state from the shared selected list. The adapter reads that
 * list but never changes it, so a caller that edits it must refresh the list to show the change.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The channel picker: channels grouped by their description, each checked when it is selected.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final Activity context;
    private final List<String> groups;
    /**
     * Every group label must be a key here, since getChildrenCount and getChild look it up without
     * a null check.
     */
    private final Map<String, List<String>> children;
    /**
     * Holds channel names without the private suffix, which getChildView strips before comparing.
     */
    private final ArrayList<String> selected;

    public ExpandableListAdapter(Activity context, List<String> groups, Map<String, List<String>> children,
                                 ArrayList<String> selected) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.selected = selected;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are plain positions, not derived from content, which is why hasStableIds reports false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list view attaches the returned row itself.
            convertView = context.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(groups.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The checked state is set on every call, recycled row or not, because a reused row still
        // carries the previous channel's state.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        String channel = (String) getChild(groupPosition, childPosition);
        CheckedTextView row = (CheckedTextView) convertView;
        row.setText(channel);
        // A private channel is listed with " (private)" after the name it is selected under.
        row.setChecked(selected.contains(channel.replace(" (private)", "")));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
