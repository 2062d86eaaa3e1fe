/*
 * Paints one of a fixed set of icons onto an ImageButton through HGSchoolStyleKit drawing
 * routines, chosen by the package-visible image field and tinted by color and iconColor. The image
 * field must be set before the first draw, since a switch on a null enum throws
 * NullPointerException. Each onDraw renders the chosen icon into a new bitmap and passes it to
 * setImageBitmap. Because super.onDraw runs first, the bitmap on screen during a pass is the one
 * set by the pass before it.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

class HGQuickButton extends ImageButton {

    /**
     * Holds 19 values; every value except None has its own case in onDraw, and None falls to the
     * default routine.
     */
    public enum IconImage {
        Alerts,
        Handbook,
        Settings,
        Students,
        Upcoming,
        Feedback,
        Links,
        Links2,
        Info,
        Close,
        News,
        Notifications,
        ToDo,
        Calendar,
        Channels,
        Website,
        Help,
        Photo,
        None;

    }

    /**
     * Starts null and is read without a check in onDraw.
     */
    IconImage image;
    /**
     * Passed only to routines that take two colors, such as Handbook and Students; iconColor goes
     * to every routine.
     */
    int color;
    int iconColor;

    public HGQuickButton(Context context) {
        super(context);
        init(null, 0);
    }

    public HGQuickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HGQuickButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Receives the attributes and style from each constructor but reads neither.
     */
    private void init(AttributeSet attrs, int defStyle) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The target rect comes from the view's clip bounds, not from the bitmap, so any drawing
        // beyond the bitmap's edge is cut off.
        RectF rect = new RectF(canvas.getClipBounds());

        float dp = getResources().getDisplayMetrics().density;
        // Density is rounded to a whole number: 1.5 gives 2 and an 80-pixel bitmap, while 0.75
        // gives 1 and a 40-pixel bitmap.
        int dp_int = Math.round(dp);

        // A fresh bitmap is allocated on every draw call.
        Bitmap bmp  = Bitmap.createBitmap(40 * dp_int, 40 * dp_int, Bitmap.Config.ARGB_8888);
        Canvas bmpcanvas = new Canvas(bmp);

        switch (image) {
        case Alerts:
            HGSchoolStyleKit.drawButtonQuickAlerts(bmpcanvas, rect, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case Handbook:

            HGSchoolStyleKit
                    .drawButtonQuickHandbook(bmpcanvas, rect, HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Settings:
            HGSchoolStyleKit.drawButtonQuickSettings(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case Students:
            HGSchoolStyleKit.drawButtonQuickStudents(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Upcoming:
            HGSchoolStyleKit.drawButtonQuickUpcoming(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Feedback:
            HGSchoolStyleKit.drawButtonQuickFeedback(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case Links:
            HGSchoolStyleKit.drawButtonQuickLinks(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Links2:
            HGSchoolStyleKit.drawButtonQuickLinks2(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case Info:
            HGSchoolStyleKit.drawButtonQuickInfo(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Close:
            HGSchoolStyleKit.drawButtonQuickClose(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case News:
            HGSchoolStyleKit.drawButtonQuickNews(bmpcanvas, rect,
            HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Notifications:
            HGSchoolStyleKit.drawButtonQuickNotifications(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case ToDo:
            HGSchoolStyleKit.drawButtonQuickTodo(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Calendar:
            HGSchoolStyleKit.drawButtonQuickCalendar(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case Channels:
            HGSchoolStyleKit.drawButtonQuickChannels(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        case Website:
            HGSchoolStyleKit.drawButtonQuickWebsite(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Help:
            HGSchoolStyleKit.drawButtonQuickHelp(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;
        case Photo:
            HGSchoolStyleKit.drawButtonQuickPhoto(bmpcanvas, rect,
                    HGSchoolStyleKit.ResizingBehavior.AspectFit, color, iconColor);
            break;

        // Reached only by None.
        default:
            HGSchoolStyleKit.drawButtonQuick(bmpcanvas, rect, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        }

        // Hands the new bitmap to the button, replacing the one drawn by super.onDraw above.
        setImageBitmap(bmp);
    }

}
