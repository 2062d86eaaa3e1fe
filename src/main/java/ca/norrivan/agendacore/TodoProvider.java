package ca.norrivan.agendacore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TodoProvider {
    /**
     * Raising this number makes the helper call onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 5;
    private static final String DB_NAME = "tasks";
    private static final String TABLE_NAME = "tasks";
    private String className;
    private SQLiteDatabase storage;
    private SQLiteOpenHelper helper;

    public TodoProvider(Context ctx, String cName) {
        this.className = cName;
        this.helper = new SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION ) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only an upgrade to version 5 changes the schema, by adding the checked column;
                // existing rows get 'no'.
                if(newVersion == 5) {
                    db.execSQL("ALTER TABLE tasks ADD checked VARCHAR NOT NULL DEFAULT 'no';");

                }
            }

            @Override
            public void onCreate(SQLiteDatabase db) {

 // A new database is created directly at the current schema, checked column included, so onUpgrade
 // does not run for it.
 String DB_CREATE_QUERY = "CREATE TABLE " + TABLE_NAME + " (id integer primary key autoincrement, class text not null, title text not null, checked varchar not null default 'no');";
 db.execSQL(DB_CREATE_QUERY);

            }
        };

        try {
            // If opening fails, storage stays null, and the find methods return empty lists
            // because their catch absorbs the failure.
            storage = helper.getWritableDatabase();
        } catch (Exception e) {
            storage = null;
        }
    }

    public void close() {
        storage.close();
    }

    public ArrayList<TodoItem> findAll() {
        ArrayList<TodoItem> tasks = new ArrayList<TodoItem>();
        try {
            Cursor c;

            // An empty className lists every task of every class; otherwise only tasks of that
            // class are read.
            if (className.length() > 0) {
                // The projection order fixes the indexes read below: 0 is id, 1 is title, 2 is
                // checked, 3 is class.
                c = storage.query(TABLE_NAME, new String[]{"id", "title", "checked", "class",}, "class=?", new String[]{className}, null, null, null);
            } else {
                c = storage.query(TABLE_NAME, new String[]{"id", "title", "checked", "class",}, null, null, null, null, null);
            }
            if (c != null) {

                // On an empty result, isAfterLast is already true, so the loop adds nothing.
                c.moveToFirst();
                while (c.isAfterLast() == false) {

                    TodoItem newItem = new TodoItem(c.getString(1), c.getString(2), c.getInt(0), c.getString(3));
                    tasks.add(newItem);
                    c.moveToNext();
                }
                c.close();

            }
        } catch (Exception err) {

        }
        return tasks;
    }

    /**
     * Unlike findAll(), an empty newcname is not widened to all classes; it matches only rows
     * whose class is empty.
     */
    public ArrayList<TodoItem> findAll(String newcname) {
        ArrayList<TodoItem> tasks = new ArrayList<TodoItem>();
        try {
        Cursor c = storage.query(TABLE_NAME, new String[]{"id", "title", "checked", "class",}, "class=?", new String[]{newcname}, null, null, null);
        if (c != null) {

            c.moveToFirst();
            while (c.isAfterLast() == false) {

                TodoItem newItem = new TodoItem(c.getString(1), c.getString(2), c.getInt(0), c.getString(3));
                tasks.add(newItem);
                c.moveToNext();
             }
            c.close();

          }
       } catch (Exception err) {

        }
        return tasks;
 }

public ArrayList<TodoItem> findIncomplete(String newcname) {
    ArrayList<TodoItem> tasks = new ArrayList<TodoItem>();
    // An empty class name returns an empty list without running a query.
    if (newcname.isEmpty() == false) {
        try {
            // Only tasks still stored as 'no' are read.
            Cursor c = storage.query(TABLE_NAME, new String[]{"id", "title", "checked", "class",}, "class=? and checked='no'", new String[]{newcname}, null, null, null);
            if (c != null) {

                c.moveToFirst();
                while (c.isAfterLast() == false) {

                    TodoItem newItem = new TodoItem(c.getString(1), c.getString(2), c.getInt(0), c.getString(3));
                    tasks.add(newItem);
                    c.moveToNext();
                }
                c.close();

            }
        } catch (Exception err) {

        }
    }
    return tasks;
}
    /**
     * The id is left out, so the table assigns the next autoincrement value; the class comes from
     * className.
     */
    public void addTask(String title, boolean ischecked){
        ContentValues data = new ContentValues();
        data.put("title", title);
        data.put("class", this.className);
        if (ischecked) {data.put("checked", "yes");}
        else {data.put("checked", "no");}
        storage.insert(TABLE_NAME, null, data);
    }

    public void addTask(String title,String course, boolean ischecked){
        ContentValues data = new ContentValues();
        data.put("title", title);
        data.put("class", course);
        if (ischecked) {data.put("checked", "yes");}
        else {data.put("checked", "no");}
        storage.insert(TABLE_NAME, null, data);
    }

    /**
     * Deletes every row in className with this title, so two tasks that share a title are both
     * removed.
     */
    public void deleteTask(String title){
        storage.delete(TABLE_NAME, "title=? and  class=?", new String[]{title, this.className});
    }


    public void deleteTask(String title,String courseName){
        storage.delete(TABLE_NAME, "title=? and  class=?", new String[]{title, courseName});
    }

    /**
     * replace is INSERT OR REPLACE on the primary key: the row with id theid is overwritten in
     * full with these values, or inserted under that id if none exists.
     */
    public void updateTask(String title, boolean ischecked,int theid){
        ContentValues data = new ContentValues();
        data.put("title", title);
        data.put("class", this.className);
        // for boolean flag values
        if (ischecked) {data.put("checked", "yes");}
        else {data.put("checked", "no");}
        data.put("id",theid);
        storage.replace(TABLE_NAME, null, data);
    }

    /**
     * Same replace with an explicit class; the list adapter uses this form when a task is toggled.
     */
    public void updateTask(String title, boolean ischecked,int theid,String courseName){
        ContentValues data = new ContentValues();
        data.put("title", title);
        data.put("class", courseName);
        // for boolean flag values
        if (ischecked) {data.put("checked", "yes");}
        else {data.put("checked", "no");}
        data.put("id",theid);
        storage.replace(TABLE_NAME, null, data);
    }
    /**
     * The numeric id is joined into the where clause as text, and no other column is matched.
     */
    public void deleteTask(long id){
        storage.delete(TABLE_NAME, "id=" + id, null);
    }
}
