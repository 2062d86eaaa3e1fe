/*
 * Reads the photo's dimensions first without decoding any pixels. It then picks a power-of-two
 * sample size from the screen's longer side and decodes the reduced bitmap into a full-screen,
 * centred ImageView.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo, the file at the extra "imagepath", on the app colour ("APPCOLOR").
 */
public class ImageViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(getIntent().getIntExtra("APPCOLOR", Color.BLACK));

        // A camera photo is far larger than the screen, so it is read at a fraction of its size.
        String path = getIntent().getStringExtra("imagepath");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        // The size doubles while the image would still be at least screen-sized after another
        // halving. A 4000 px side on a 1920 px screen gives 4000 / 2 = 2000 ≥ 1920, so the size
        // becomes 2. Then 4000 / 4 = 1000 < 1920 stops the loop, and the photo decodes at 2000 px.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screen) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        image.setImageBitmap(BitmapFactory.decodeFile(path, options));
        setContentView(image);
    }
}
