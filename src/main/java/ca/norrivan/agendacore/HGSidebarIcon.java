/*
 * Shows one of a fixed set of icons in an ImageView, painting it with HGSchoolStyleKit routines
 * picked by the image field and tinted by color and iconColor. Code in the package sets those
 * three fields directly; a null image makes the switch in onDraw throw NullPointerException. Every
 * draw fills a newly allocated bitmap and sets it as the view's image, so the picture painted by
 * super.onDraw is the one from the previous pass.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

class HGSidebarIcon extends ImageView {

    /**
     * Of these 19 values only None lacks its own case, so it alone reaches the generic routine.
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
     * Null until set by other code in the package; onDraw switches on it without a check.
     */
    IconImage image;
    /**
     * Read only by routines that take a second color, for example Info and News.
     */
    int color;
    /**
     * Passed to every drawing routine, including the ones that take no other color.
     */
    int iconColor;

    public HGSidebarIcon(Context context) {
        super(context);
        init(null, 0);
    }

    public HGSidebarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HGSidebarIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Called by all three constructors; the attributes and style are not read.
     */
    private void init(AttributeSet attrs, int defStyle) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The drawing area is the clip bounds of the view's canvas, while pixels land in the
        // bitmap, so parts of the icon past the bitmap's size are lost.
        RectF rect = new RectF(canvas.getClipBounds());

        float dp = getResources().getDisplayMetrics().density;
        // Rounds density to an integer: a density of 2.625 becomes 3, giving a 120 by 120 pixel
        // bitmap.
        int dp_int = Math.round(dp);
        // Allocates a new bitmap on each draw.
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

        // Only None arrives here.
        default:
            HGSchoolStyleKit.drawButtonQuick(bmpcanvas, rect, HGSchoolStyleKit.ResizingBehavior.AspectFit, iconColor);
            break;
        }

        // Sets the new bitmap as the image; it is painted by super.onDraw on the next pass.
        setImageBitmap(bmp);


    }

}
