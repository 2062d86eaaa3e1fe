/*
 * Caches one StaticLayout and returns it for as long as the width, alignment, text and paint match
 * the previous call, so repeated draws skip re-measuring the text.
 */
package ca.norrivan.agendacore;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Keeps the last text layout a style kit drew, rebuilding it only when its arguments change.
 */
class PaintCodeStaticLayout {
    private StaticLayout layout;
    private int width;
    private Layout.Alignment alignment;
    private CharSequence text;
    private TextPaint paint;

    StaticLayout get(int width, Layout.Alignment alignment, CharSequence text, TextPaint paint) {
        // Text is compared with equals but the paint by identity, so a different TextPaint with
        // the same settings still forces a rebuild. A null text throws here.
        if (layout == null || width != this.width || alignment != this.alignment
                || !text.equals(this.text) || paint != this.paint) {
            this.width = width;
            this.alignment = alignment;
            this.text = text;
            this.paint = paint;
            layout = new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false);
        }
        return layout;
    }
}
