package ca.norrivan.agendacore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Easy Access to Application StyleKit
 * extended by additional module declarations
 */
class MyStyleKit extends HGSchoolStyleKit {

    /**
     * module content icon
     */
    public static void drawModuleIcon2Letter(Canvas canvas, Context context, RectF targetFrame, ResizingBehavior resizing, String _2letter) {
        //cosmetics
        Paint paint = CacheForModuleIcon2Letter.paint;
        // This save pairs with the final restore, leaving the caller's canvas as it was. Paint,
        // paths and layout are shared statics rewritten on every call, so draws must not overlap.
        canvas.save();

        //calculation for direction based size adjustment
        RectF resizedFrame = CacheForModuleIcon2Letter.resizedFrame;
        resizingBehaviorApply(resizing, CacheForModuleIcon2Letter.originalFrame, targetFrame, resizedFrame);
        canvas.translate(resizedFrame.left, resizedFrame.top);
        // Shapes use a 25×25 design space; this scale maps it onto the resized frame, e.g. a 50×50
        // frame scales by 2.
        canvas.scale(resizedFrame.width() / 25.0f, resizedFrame.height() / 25.0f);

        //rectangle declaration 5
        CacheForModuleIcon2Letter.bezier5Rect.set(4.88f, 26.19f, 25.13f, 26.19f);
        Path bezier5Path = CacheForModuleIcon2Letter.bezier5Path;
        bezier5Path.reset();
        bezier5Path.moveTo(4.88f, 26.19f);
        // Both strokes lie at y≈26.2 and y≈30.5, below the 25-unit square, and nothing clips them
        // there.
        bezier5Path.cubicTo(29.88f, 26.19f, 24.68f, 26.19f, 24.68f, 26.19f);


        //rectangle drawing 5
        //reset paint
        paint.reset();
        //init paint
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1f);
        paint.setStrokeMiter(10.0f);
        //save canvas stack to allow clipping
        canvas.save();
        //define path
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff000000);
        canvas.drawPath(bezier5Path, paint);
        //return to the saved previous state
        canvas.restore();

        //rectangle declaration 6
        CacheForModuleIcon2Letter.bezier6Rect.set(4.95f, 30.51f, 27.21f, 30.59f);
        Path bezier6Path = CacheForModuleIcon2Letter.bezier6Path;
        bezier6Path.reset();
        bezier6Path.moveTo(4.95f, 30.51f);
        bezier6Path.cubicTo(32.44f, 30.51f, 26.72f, 30.59f, 26.72f, 30.59f);


        //rectangle drawing 6
        //reset paint
        paint.reset();
        //init paint
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1f);
        paint.setStrokeMiter(10.0f);
        //save canvas stack to allow clipping
        canvas.save();
        //define path
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff000000);
        canvas.drawPath(bezier6Path, paint);
        //return to the saved previous state
        canvas.restore();


        //module content declaration
        RectF textRect = CacheForModuleIcon2Letter.textRect;
        textRect.set(0.1f, -0.06f, 25.1f, 24.81f);
        TextPaint textTextPaint = CacheForModuleIcon2Letter.textTextPaint;
        // The shared paint is reset on every call so settings from an earlier draw do not carry
        // over.
        textTextPaint.reset();
        textTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textTextPaint.setColor(0xff000000);
        textTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Text size is in design units and scales with the canvas.
        textTextPaint.setTextSize(16.0f);

        StaticLayout textStaticLayout = CacheForModuleIcon2Letter.textStaticLayout.get((int) textRect.width(), Layout.Alignment.ALIGN_CENTER, _2letter, textTextPaint);

        //text drawing
        //save canvas stack to allow clipping
        canvas.save();
        canvas.clipRect(textRect);
        // Centers the text vertically: top + (rect height − layout height) / 2.
        canvas.translate(textRect.left, textRect.top + (textRect.height() - textStaticLayout.getHeight()) / 2.0f);
        textStaticLayout.draw(canvas);
        //return to the saved previous state
        canvas.restore();

        canvas.restore();
    }

    /**
     * Cached drawing objects for the module content icon
     */
    private static class CacheForModuleIcon2Letter {
        //cosmetics globals
        private static Paint paint = new Paint();

        //local globals
        private static RectF originalFrame = new RectF(0.0f, 0.0f, 25.0f, 25.0f);
        private static RectF resizedFrame = new RectF();

        //path globals
        private static RectF bezier5Rect = new RectF();
        private static Path bezier5Path = new Path();

        //path globals
        private static RectF bezier6Rect = new RectF();
        private static Path bezier6Path = new Path();

        //module content globals
        private static RectF textRect = new RectF();
        private static TextPaint textTextPaint = new TextPaint();
        private static PaintCodeStaticLayout textStaticLayout = new PaintCodeStaticLayout();
    }

}
