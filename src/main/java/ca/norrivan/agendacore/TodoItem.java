/*
 * Holds one to-do entry: its title, checked state, numeric id and, when given, a course name.
 */
package ca.norrivan.agendacore;

public class TodoItem {
    public boolean checked;
    public String title;
    /**
     * Stays null when one of the three-argument constructors is used.
     */
    public String course;
    public int todo_id;

    public TodoItem(String itemTitle, boolean isChecked, int theid) {
        checked = isChecked;
        title = itemTitle;
        todo_id = theid;
    }

    public TodoItem (String itemTitle, String isChecked, int theid) {
        // Only the exact, case-sensitive "yes" counts as checked, so "Yes" or "true" give false,
        // and a null string throws.
        if (isChecked.equals("yes")) {
            checked = true;
        } else {
            checked = false;
        }
        title = itemTitle;
        todo_id = theid;
    }

    public TodoItem(String itemTitle, boolean isChecked, int theid, String courseName) {
        checked = isChecked;
        title = itemTitle;
        todo_id = theid;
        course = courseName;
    }

    public TodoItem (String itemTitle, String isChecked, int theid, String courseName) {
        if (isChecked.equals("yes")) {
            checked = true;
        } else {
            checked = false;
        }
        title = itemTitle;
        todo_id = theid;
        course = courseName;
    }
}
