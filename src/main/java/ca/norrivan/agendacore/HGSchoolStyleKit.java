/*
 * Draws every icon by first fitting a fixed design frame into the caller's target rectangle with
 * resizingBehaviorApply, then painting into the fitted rectangle. Most public methods pass a word
 * and colours to drawLabelled, either through drawQuick (round buttons on the 40 by 40 frame) or
 * through drawTab (rounded squares on the 25 by 25 frame). The checkbox and panel backgrounds draw
 * their own shapes on the 40 by 45 frame. All drawing shares one static Paint, and each method
 * resets it and sets every property it needs rather than relying on an earlier call.
 */
package ca.norrivan.agendacore;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * The app's drawn icons. The art is missing, so each icon is a plain placeholder: one solid
 * shape in the colours passed in, with a word naming the button, fitted into the target rect.
 */
class HGSchoolStyleKit {

    /**
     * Only AspectFit exists, and resizingBehaviorApply ignores the value: every design is fitted
     * whole and centred.
     */
    public enum ResizingBehavior {
        AspectFit
    }

    /**
     * Sizes in design units. Only their proportions matter, since each frame is scaled into the
     * target before anything is drawn.
     */
    private static final RectF BUTTON_FRAME = new RectF(0, 0, 40, 40);
    private static final RectF TAB_FRAME = new RectF(0, 0, 25, 25);
    private static final RectF NOTCH_FRAME = new RectF(0, 0, 40, 45);
    /**
     * Shared by all drawings. Each one begins with reset, so no colour, style or transfer mode
     * carries over from the previous icon.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Scales originalFrame to sit centred in targetFrame, as large as fits, into resultOut. */
    static void resizingBehaviorApply(ResizingBehavior behavior, RectF originalFrame, RectF targetFrame, RectF resultOut) {
        // Taking the smaller ratio makes the whole design fit. A 40 by 45 frame in a 100 by 90
        // target gives min(2.5, 2) = 2, so the result is 80 by 90, centred with 10 px margins left
        // and right.
        float scale = Math.min(targetFrame.width() / originalFrame.width(), targetFrame.height() / originalFrame.height());
        float halfWidth = originalFrame.width() * scale / 2, halfHeight = originalFrame.height() * scale / 2;
        resultOut.set(targetFrame.centerX() - halfWidth, targetFrame.centerY() - halfHeight,
                targetFrame.centerX() + halfWidth, targetFrame.centerY() + halfHeight);
    }

    /** A filled circle (or rounded square) in color with the word across it in wordColor. */
    private static void drawLabelled(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, RectF design,
                                     boolean round, int color, int wordColor, String word) {
        // Fitting into a new RectF leaves the caller's target rectangle unchanged.
        RectF frame = new RectF();
        resizingBehaviorApply(resizing, design, targetFrame, frame);
        // A 5 percent inset on each side keeps the antialiased edge inside the target: a 40 px
        // frame loses 2 px a side, leaving 36 px.
        float inset = frame.width() * 0.05f;
        frame.inset(inset, inset);
        // reset also clears the antialias flag given to the constructor, so the flag is set again
        // here.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        if (round) {
            canvas.drawOval(frame, paint);
        } else {
            // The corner radius is a sixth of the width: 6 px on a 36 px square.
            canvas.drawRoundRect(frame, frame.width() / 6, frame.width() / 6, paint);
        }
        // A word in the shape's own colour would not show: it takes the readable one instead.
        paint.setColor(wordColor == color ? wordOn(color) : wordColor);
        // A transparent word is cut out of the shape, so that it still reads when the icon is tinted.
        if (wordColor == Color.TRANSPARENT) {
            // This mode stays on the shared paint until the next drawing calls reset.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        paint.setTextAlign(Paint.Align.CENTER);
        // Setting size 1 first makes measureText return the word's width per unit of text size.
        // The final size then fills at most 30 percent of the height and 80 percent of the width.
        // For a word measuring 2.5 in a 36 px frame: min(10.8, 28.8 / 2.5 = 11.52) = 10.8.
        paint.setTextSize(1);
        paint.setTextSize(Math.min(frame.height() * 0.3f, frame.width() * 0.8f / paint.measureText(word)));
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the middle of the glyphs sits on the frame's centre.
        canvas.drawText(word, frame.centerX(), frame.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /** The word's colour on a shape of one colour: black on light colours, white on dark ones. */
    private static int wordOn(int color) {
        return PCoreFlexCalendar.isLightColor(color) ? Color.BLACK : Color.WHITE;
    }

    /**
     * A round button with its own word colour. When iconColor equals color, drawLabelled swaps the
     * word to black or white.
     */
    private static void drawQuick(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor, String word) {
        drawLabelled(canvas, targetFrame, resizing, BUTTON_FRAME, true, color, iconColor, word);
    }

    /**
     * A round button filled with iconColor, with its word in the contrasting black or white.
     */
    private static void drawQuick(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor, String word) {
        drawLabelled(canvas, targetFrame, resizing, BUTTON_FRAME, true, iconColor, wordOn(iconColor), word);
    }

    /**
     * A rounded square on the smaller tab frame, its word always in the contrasting colour.
     */
    private static void drawTab(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, String word) {
        drawLabelled(canvas, targetFrame, resizing, TAB_FRAME, false, color, wordOn(color), word);
    }

    public static void drawButtonQuickNews(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "News");
    }

    public static void drawButtonQuickUpcoming(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Upcoming");
    }

    public static void drawButtonQuickWeather(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Weather");
    }

    public static void drawButtonQuickTodo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Todo");
    }

    public static void drawButtonQuickPhoto(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Photo");
    }

    public static void drawButtonQuickNotifications(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Notices");
    }

    public static void drawButtonQuickWebsite(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Website");
    }

    public static void drawButtonQuickStudents(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Students");
    }

    public static void drawButtonQuickHelp(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Help");
    }

    public static void drawButtonQuickHandbook(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Handbook");
    }

    public static void drawButtonQuickLinks(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Links");
    }

    public static void drawButtonQuickInfo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, color, iconColor, "Info");
    }

    /**
     * The buttons from here on take a single colour: the circle is filled with it and the word
     * contrasts with it.
     */
    public static void drawButtonQuickAlerts(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Alerts");
    }

    public static void drawButtonQuickSettings(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Settings");
    }

    public static void drawButtonQuickFeedback(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Feedback");
    }

    public static void drawButtonQuickLinks2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "More");
    }

    public static void drawButtonQuickClose(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Close");
    }

    public static void drawButtonQuickCalendar(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Calendar");
    }

    public static void drawButtonQuickChannels(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Channels");
    }

    /** The empty quick button, which opens the chooser. */
    public static void drawButtonQuick(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int iconColor) {
        drawQuick(canvas, targetFrame, resizing, iconColor, "Choose");
    }

    /**
     * Add and Close draw the same round shape as the single-colour quick buttons, filled with
     * color.
     */
    public static void drawButtonAdd(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawQuick(canvas, targetFrame, resizing, color, "Add");
    }

    public static void drawButtonClose(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawQuick(canvas, targetFrame, resizing, color, "Close");
    }

    /** An empty checkbox is an outline; a selected one is filled and ticked. */
    public static void drawCheckBoxEmpty(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        RectF frame = new RectF();
        resizingBehaviorApply(resizing, NOTCH_FRAME, targetFrame, frame);
        // unit is one design unit in pixels, so the offsets are positions on the 40 by 45 frame.
        // The box spans 10 to 30 across and 12.5 to 32.5 down: a 20-unit square centred in the
        // frame.
        float unit = frame.width() / 40;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The 2-unit stroke is centred on the outline, so it reaches 1 unit outside the square,
        // out to 9 and 31 across.
        paint.setStrokeWidth(2 * unit);
        paint.setColor(color);
        canvas.drawRect(frame.left + 10 * unit, frame.top + 12.5f * unit, frame.left + 30 * unit, frame.top + 32.5f * unit, paint);
    }

    public static void drawCheckBoxSelected(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        RectF frame = new RectF();
        resizingBehaviorApply(resizing, NOTCH_FRAME, targetFrame, frame);
        float unit = frame.width() / 40;
        // The 9-to-31 rectangle matches the outer edge of the empty box's stroke. drawLabelled's 5
        // percent inset then trims 1.1 units a side, so the fill covers about 10.1 to 29.9, and
        // the tick is drawn as a text glyph.
        drawLabelled(canvas, new RectF(frame.left + 9 * unit, frame.top + 11.5f * unit, frame.left + 31 * unit,
                frame.top + 33.5f * unit), resizing, TAB_FRAME, false, color, wordOn(color), "\u2713");
    }

    /** The selected quick button's background, notched at the bottom towards its overlay. */
    public static void drawButtonQuickNotch(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
        RectF frame = new RectF();
        resizingBehaviorApply(resizing, NOTCH_FRAME, targetFrame, frame);
        // The notch is a triangle 12 units wide, cut 6 units up into the bottom edge at the
        // centre, with its point aimed into the panel.
        float unit = frame.width() / 40;
        Path path = new Path();
        path.moveTo(frame.left, frame.top);
        path.lineTo(frame.right, frame.top);
        path.lineTo(frame.right, frame.bottom);
        path.lineTo(frame.centerX() + 6 * unit, frame.bottom);
        path.lineTo(frame.centerX(), frame.bottom - 6 * unit);
        path.lineTo(frame.centerX() - 6 * unit, frame.bottom);
        path.lineTo(frame.left, frame.bottom);
        path.close();
        paint.reset();
        paint.setAntiAlias(true);
        // An opaque grey; this background's colour is fixed rather than passed in.
        paint.setColor(0xff9e9e9e);
        canvas.drawPath(path, paint);
    }

    /** An unselected quick button's background: a faint plain panel. */
    public static void drawButtonQuickNoNotch(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
        RectF frame = new RectF();
        resizingBehaviorApply(resizing, NOTCH_FRAME, targetFrame, frame);
        paint.reset();
        // An alpha of 0x22 is 34 of 255, about 13 percent, so the panel only slightly darkens what
        // lies beneath it.
        paint.setColor(0x22000000);
        canvas.drawRect(frame, paint);
    }

    public static void drawModuleIconWeather(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
        // A black rounded square with its word passed as transparent, so drawLabelled erases the
        // letters out of the shape.
        drawLabelled(canvas, targetFrame, resizing, TAB_FRAME, false, Color.BLACK, Color.TRANSPARENT, "Wx");
    }

    public static void drawTabIconTodo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Todo");
    }

    public static void drawTabIconNotes(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Notes");
    }

    public static void drawTabIconPhotos(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Photos");
    }

    public static void drawTabIconInfo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Info");
    }

    public static void drawTabIconReminder(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Remind");
    }

    public static void drawTabIconWeek1(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Day");
    }

    public static void drawTabIconWeek5(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "5 Day");
    }

    public static void drawTabIconWeek7(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "7 Day");
    }

    public static void drawTabIconMonth(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Month");
    }

    public static void drawTabIconClasses2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Classes");
    }

    public static void drawTabIconMorning2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "AM");
    }

    public static void drawTabIconLunch2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Lunch");
    }

    public static void drawTabIconAfternoon2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "PM");
    }

    public static void drawTabIconSettings2(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {
        drawTab(canvas, targetFrame, resizing, color, "Settings");
    }
}
