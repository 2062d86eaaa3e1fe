/*
 * A TextView that can draw a border line and a colored bar along its bottom edge. Callers set the
 * public borderColor and borderWidth; a width of 0 draws only the plain text view. The BORDER_*
 * constants are distinct powers of two, so they can be combined with bitwise OR.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderedTextView extends TextView {
    private Paint paint = new Paint();

    public final static int BORDER_TOP = 1;
    public final static int BORDER_RIGHT = 2;
    public final static int BORDER_BOTTOM = 4;
    public final static int BORDER_LEFT = 8;

    public int borderColor = Color.BLACK;
    public int borderWidth = 0;

    public BorderedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderedTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // onDraw resets color and stroke width before each line it draws, so these values only
        // hold until the first bordered draw.
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	
        if ( borderWidth != 0 ) {
			paint.setColor(Color.WHITE);
			// Integer division: a borderWidth of 4 gives a white stroke of 2, and 1 gives 0.
			paint.setStrokeWidth((borderWidth) / 2);
            canvas.drawLine(0, 0, this.getWidth(), 0, paint);
			canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), paint);
			canvas.drawLine(0, 0, 0, this.getHeight(), paint);
			canvas.drawLine(0, this.getHeight(), this.getWidth(), this.getHeight(), paint);

			if ( borderColor != Color.WHITE ) { /* for white highlighted border, don't show another box on the bottom */
				paint.setColor(borderColor);
				// With borderWidth 4 the bar is 8 wide and centred 4 pixels above the bottom, so
				// it covers the last 8 rows. It is inset by 2 at each end.
				paint.setStrokeWidth((borderWidth) * 2);
				canvas.drawLine((borderWidth)/2, this.getHeight()-(borderWidth), this.getWidth()-(borderWidth)/2, this.getHeight()-(borderWidth), paint);
			}
        }
    }
}
