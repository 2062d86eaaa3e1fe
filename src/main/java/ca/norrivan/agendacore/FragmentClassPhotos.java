/*
 * Shows the photo notes for one class in a grid, takes new ones with the device camera and deletes
 * them on a long press. renderPhotos lists the app's external files directory, keeps files whose
 * names contain appName_className_PHOTONOTE_, and passes each path to ImageAdapter, which stores
 * it in arrPath at its grid position and decodes a thumbnail. The add button calls
 * addPhotoNoteForClass, which checks permissions, makes a file through createImageFile with that
 * same name pattern and starts the camera. onActivityResult then calls renderPhotos so the new
 * photo appears. arrPath is shared between the adapter and the click listeners, which map grid
 * positions to file paths.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentClassPhotos extends FragmentModule {

    /**
     * Request code for the camera intent; onActivityResult re-renders the grid only for this code
     * together with RESULT_OK.
     */
    static final int REQUEST_TAKE_PHOTO = 101;
    static final int REQUEST_PICK_PHOTO = 102;
    int index;
    ImageAdapter myImageAdapter;
    String className;
    String key, key2;
    int appColor, titleColor;
    EditText input;
    String mCurrentPhotoPath;
    View thisView;
    String appName;
    ShareActionProvider mShareActionProvider;
    /**
     * Absolute paths in grid order: ImageAdapter.add writes slot n for the n-th matching file, so
     * a clicked position indexes straight into it.
     */
    private String[] arrPath;
    private boolean[] thumbnailsselection;
    private Bitmap[] thumbnails;
    private int count;
    ArrayList<String> myStringArray1;
    SharedPreferences defaults;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        thisView = inflater.inflate(R.layout.fragment_class_photos, container, false);

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // appName is part of every photo file name, so it must match the name createImageFile used
        // for existing photos to show up.
        appName = PCoreSchoolProfile.sharedSchoolProfile().appName;
        appColor = PCoreSchoolProfile.sharedSchoolProfile().appColor;

        // renderPhotos sizes it again to the number of files it finds.
        arrPath = new String[100];

        setHasOptionsMenu(true);


        GridView gridview = (GridView) thisView.findViewById(R.id.gridview);

        // Fills the grid and arrPath before the listeners are attached, since the click handlers
        // below read paths from arrPath.
        renderPhotos();

        ImageView view = (ImageView)thisView.findViewById(R.id.addButtonf);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opens the tapped photo in the viewer, passing its path from arrPath and the app
                // color.
                Intent i = new Intent(getActivity(), ImageViewer.class);
                i.putExtra("APPCOLOR", appColor);
                i.putExtra("imagepath", arrPath[position]);
                startActivity(i);
            }
        });

        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle("");

                // The dialog numbers images from 1, so position 0 reads as Image 1.
                alertDialog.setMessage("Delete Image " + String.valueOf(position+1));
                alertDialog.setCancelable(false);

                // The positive button is labelled Cancel and only closes the dialog; deletion sits
                // on the negative button.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "DELETE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the file at the long-pressed position, then rebuilds the
                                // adapter and arrPath from disk, so every later photo moves down
                                // one position.
                                File del = new File(arrPath[position]);
                                del.delete();
                                renderPhotos();
                            }
                        });

                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                alertDialog.show();

               // Returning true consumes the long press so the normal click does not also open the
               // viewer.
               return true;
            }
        });

        thisView.findViewById(R.id.addButtonf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photos are taken for className, the same name renderPhotos filters on.
                addPhotoNoteForClass(className);
            }
        });

        return thisView;

    }


    /**
     * Each call makes a new adapter and a new arrPath, filled from index 0.
     */
    public void renderPhotos() {

        // A fresh adapter replaces the old one and its thumbnails, so repeated calls never stack
        // duplicate entries.
        myImageAdapter = new ImageAdapter(getActivity());

        GridView gridview = (GridView) thisView.findViewById(R.id.gridview);

        gridview.setAdapter(myImageAdapter);


        File targetDirectory = getActivity().getExternalFilesDir(null);

        File[] files = targetDirectory.listFiles();
        // One slot per file, so add() has room for every matching path.
        arrPath = new String[files.length];

        for (File file : files) {
            // Substring match on appName_className_PHOTONOTE_; for example appName App and class
            // Math match App_Math_PHOTONOTE_ followed by createImageFile's timestamp and suffix.
            // Directories and other files are skipped, so arrPath can keep empty slots at its end.
            if ((file.isDirectory() == false) && (file.getName().contains(appName + "_" + className + "_PHOTONOTE_")) ) {
                myImageAdapter.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Takes a photo labelled with whichever calendar block contains the current time of day,
     * rather than with className.
     */
    public void addPhotoNote() {

        if (isCameraPermissionGranted() && isStoragePermissionGranted()) {

            Calendar c = Calendar.getInstance();
            int hourNow = c.get(Calendar.HOUR_OF_DAY);
            int minutesNow = c.get(Calendar.MINUTE);
            // Current time as minutes since midnight, e.g. 13:05 gives 13*60+5 = 785.
            int now = (hourNow * 60) + minutesNow;

            PCoreFlexCalendar theCalendar = PCoreFlexCalendar.sharedCalendar();
            Calendar visibleDate = theCalendar.currentDate;
            Calendar nowCalendar = Calendar.getInstance();
            // Points the shared calendar at today so its block tables describe the current day;
            // the date shown before is passed back after the loop.
            theCalendar.date(nowCalendar);

            String currentLabel = "";

            for (int b = 0; b < theCalendar.blocks.size(); b++) {

                // Blocks are keyed Z1, Z2 and so on, so loop index b maps to key Z(b+1).
                String blockName = String.format("Z%d", (b + 1));
                String bs = theCalendar.blockStart.get(blockName);
                String be = theCalendar.blockEnd.get(blockName);
                String bl = theCalendar.blocks.get(blockName);

                // The first block is stretched to start at 01:00 and end where Z2 starts, so early
                // morning times fall into it.
                if (b == 0) {
                    bs = "01:00";
                    be = theCalendar.blockStart.get("Z2");
                }
                else if (b == (theCalendar.blocks.size()-1)) {
                    // With b the format gives the previous block's key, so the last block runs
                    // from the end of the block before it until 23:59.
                    String lastZ = String.format("Z%d",b);
                    bs = theCalendar.blockEnd.get(lastZ);
                    be = "23:59";
                }

                // Blocks whose start or end has no colon, or whose label is empty, are skipped and
                // cannot match.
                if ((bs.contains(":") == false) || (be.contains(":") == false) || (bl.length() == 0)) {
                    continue;
                }

                String[] bsa = bs.split(":");
                String[] bea = be.split(":");

                int startHour = Integer.parseInt(bsa[0].trim());
                int startMin = Integer.parseInt(bsa[1].trim());
                int endHour = Integer.parseInt(bea[0].trim());
                int endMin = Integer.parseInt(bea[1].trim());

                // hours before 6 are taken as afternoon times, except in the first block
                if ((startHour < 6) && (b > 0))
                {
                    startHour += 12;
                }

                if ((endHour < 6) && (b > 0)) {
                    endHour += 12;
                }

                // For example a start of 1:30 in any block after the first becomes 13:30, so
                // blockStart is 13*60+30 = 810.
                int blockStart = (startHour * 60) + startMin;
                int blockEnd = (endHour * 60) + endMin;

                // Both bounds are inclusive and a later match overwrites an earlier one, so on a
                // shared boundary minute the later block's label wins.
                if ((blockStart <= now) && (now <= blockEnd)) {

                    currentLabel = theCalendar.blocks.get(blockName);
                }
            }

            theCalendar.date(visibleDate);

            // If no labelled block contains the current time, no camera is started and nothing is
            // shown to the user.
            if (currentLabel.length() > 0) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(currentLabel);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("addPhotoNote", "Error creating file " + ex.toString());
                    } catch (Exception e) {
                        Log.e("addPhotoNote", "Unknown exception " + e.toString());
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // This path hands the camera a plain file URI on every SDK level.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }

        }

    }

    /**
     * Same camera flow as addPhotoNote, but the file is named for the class passed in; an empty
     * name starts nothing.
     */
    public void addPhotoNoteForClass(String classname) {

        if (isCameraPermissionGranted() && isStoragePermissionGranted()) {

            if (classname.length() > 0) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(classname);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("addPhotoNoteForClass", "Error creating file " + ex.toString());
                    } catch (Exception e) {
                        Log.e("JSON Parse", "Unknown exception " + e.toString());
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {

                        Uri photoUri;

                        // From API level M on, the camera gets a FileProvider content URI with
                        // authority packageName.provider plus read and write grants so it can
                        // write the photo; older levels get a plain file URI.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            photoUri = FileProvider.getUriForFile(SchoolAppView.appContext,
                                    SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider",
                                    photoFile);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        else {
                            photoUri = Uri.fromFile(photoFile);
                        }

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // The outcome comes back to onActivityResult under REQUEST_TAKE_PHOTO.
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }

            }

        }

    }

    /**
     * Builds the prefix appName_classname_PHOTONOTE_ followed by a yyyyMMdd_HHmmss timestamp and
     * an underscore; createTempFile adds its own unique digits and .jpg, so two photos taken in
     * the same second still get separate files.
     */
    private File createImageFile(String classname) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());


        String imageFileName = PCoreSchoolProfile.sharedSchoolProfile().appName + "_" + classname + "_PHOTONOTE_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.photos, menu);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

            final MenuItem shareItem = menu.findItem(R.id.menu_share);

            createShareIntent();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful camera result refreshes the grid; cancelled captures and other request
        // codes go to the superclass.
        if ((requestCode == REQUEST_TAKE_PHOTO) && (resultCode == Activity.RESULT_OK)) {
            renderPhotos();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            case android.R.id.home:
                saveTodos(null);
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void addPhoto(View view) {
        // Ignores the view and starts the block-labelled photo flow of addPhotoNote.
        addPhotoNote();
    }

    public void saveTodos(View view) {

    }

    private Intent createShareIntent() {

        // Plain-text send intent whose subject is the class name plus Notes; the
        // clear-when-task-reset flag removes the receiving activity from this task when the task
        // is reset.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, className + " Notes");

        return shareIntent;
    }

    /**
     * Below API level M it returns true at once. Otherwise, if camera access is missing, it
     * returns false immediately and shows an explanation whose OK button requests the permission,
     * so the user has to tap add again after granting.
     */
    public boolean isCameraPermissionGranted() {

        boolean alreadygrantedcamera = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                alreadygrantedcamera = false;

                AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
                explDialog.setMessage("Allowing the app to access the camera will let it store photo notes. Please select 'allow' when it asks for permission.");
                explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{android.Manifest.permission.CAMERA},
                                        46464);

                            }
                        });
                explDialog.show();
            }
        }

        return alreadygrantedcamera;
    }

    /**
     * Works like isCameraPermissionGranted for external storage writes. Callers test camera first
     * with &&, so this dialog only appears once camera access is granted.
     */
    public boolean isStoragePermissionGranted() {

        boolean grantedstoragewrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                grantedstoragewrite = false;

                AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
                explDialog.setMessage("Allowing the app to write files will let it save the photo notes it takes. Please select 'allow' when it asks for permission.");
                explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            46465);
                            }
                        });
                explDialog.show();

            }

        }

        return grantedstoragewrite;
    }

    /**
     * Grid adapter keeping paths and pre-decoded thumbnails in two parallel lists that share
     * indices.
     */
    public class ImageAdapter extends BaseAdapter {

        ArrayList<String> itemList = new ArrayList<String>();
        ArrayList<Bitmap> thumbnailList = new ArrayList<Bitmap>();

        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * Writes into the fragment's arrPath at the current count before appending, so arrPath[n]
         * matches getItem(n); arrPath must already be sized for every file.
         */
        void add(String pathitem) {

            arrPath[itemList.size()] = pathitem;

            itemList.add(pathitem);
            // Thumbnails are decoded here once per photo rather than in getView, so scrolling
            // reads no files; a file BitmapFactory cannot decode leaves a null entry.
            thumbnailList.add(decodeSampledBitmapFromUri(pathitem, 200, 200));

        }

        public int getCount() {
            return itemList.size();
        }

        public Object getItem(int position) {
            return itemList.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0; the listeners work from position.
            return 0;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled view only gets its bitmap swapped; center-crop scaling is set once when a
            // view is first created.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            Bitmap bm = thumbnailList.get(position);
            imageView.setImageBitmap(bm);

            return imageView;
        }

        private Context mContext;


        /**
         * The first pass with inJustDecodeBounds only fills the size fields. The second pass
         * always decodes at one eighth of each side, e.g. a 4000x3000 photo gives a 500x375
         * thumbnail.
         */
        public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {
            Bitmap bm = null;

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = 8;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, options);

            return bm;
        }

        /**
         * Expects options filled by a bounds-only decode. It returns the ratio of the image's
         * shorter side to the requested size, rounded, or 1 if the image already fits; e.g.
         * 4000x3000 against 200x200 gives round(3000/200) = 15.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                if (width > height) {
                    inSampleSize = Math.round((float) height / (float) reqHeight);
                } else {
                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }
            }

            return inSampleSize;
        }

    }


}
