/*
 * Measures text with one anti-aliased TextPaint and keeps the measured width until it is marked
 * stale, and applies a TextAppearance to that same paint. getTextWidth runs refreshTextDimens only
 * while the dirty flag is set; setTextAppearance, setTextWidthDirty and both font callbacks set
 * the flag again. The delegate is held through a WeakReference and is told through
 * onTextSizeChange whenever the text size may have changed.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
    /**
     * Last measured width; it stays valid only while textWidthDirty is false.
     */
    private float textWidth;

    /**
     * Ascent of the paint's font, stored together with the width; nothing in this class reads it
     * back.
     */
    private float textHeight;

    /**
     * Appearance last applied by setTextAppearance; it is null until then.
     */
    private TextAppearance textAppearance;

    // true while the cached text width has to be measured again
    private boolean textWidthDirty = true;

    /**
     * The helper does not keep the delegate alive, so each use calls get() and checks for null
     * first.
     */
    private WeakReference delegate = new WeakReference(null);

    /**
     * The one paint that is both measured and configured; getTextPaint hands out this same
     * instance, so callers' changes to it affect later measurements.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Either font callback marks the width stale and asks the delegate to refresh.
     * onFontRetrieved does this only when its flag is false.
     */
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int i) {
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = (TextDrawableDelegate) TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean flag) {
            // The callback does nothing when the flag is true.
            if (!flag) {
                TextDrawableHelper.this.textWidthDirty = true;
                TextDrawableDelegate delegate = (TextDrawableDelegate) TextDrawableHelper.this.delegate.get();
                if (delegate != null) {
                    delegate.onTextSizeChange();
                }
            }
        }
    };

    public interface TextDrawableDelegate {
        int[] getState();

        boolean onStateChange(int[] state);

        void onTextSizeChange();
    }

    /**
     * Only the delegate is stored; the paint has no appearance until setTextAppearance is called.
     */
    public TextDrawableHelper(TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }

    /**
     * The string only selects the null case; otherwise the result depends on the paint's font
     * alone.
     */
    private float calculateTextHeight(String str) {
        if (str == null) {
            return 0.0f;
        }
        // Android reports ascent as a negative offset above the baseline, so abs turns it into a
        // positive height.
        return Math.abs(this.textPaint.getFontMetrics().ascent);
    }

    /**
     * A null text measures as 0 rather than throwing.
     */
    private float calculateTextWidth(CharSequence charSequence) {
        if (charSequence == null) {
            return 0.0f;
        }
        return this.textPaint.measureText(charSequence, 0, charSequence.length());
    }

    /**
     * Width and height are refreshed together, and the flag is cleared last so that both values
     * stay in step.
     */
    private void refreshTextDimens(String str) {
        this.textWidth = calculateTextWidth(str);
        this.textHeight = calculateTextHeight(str);
        this.textWidthDirty = false;
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * While the flag is clear, the cached width is returned whatever string is passed. For
     * example, after measuring "Headline", asking for "A" returns the width of "Headline" until
     * the flag is set again.
     */
    public float getTextWidth(String str) {
        if (!this.textWidthDirty) {
            return this.textWidth;
        }
        refreshTextDimens(str);
        return this.textWidth;
    }

    /**
     * This replaces the reference, so a delegate that was set earlier is no longer notified.
     */
    public void setDelegate(TextDrawableDelegate delegate) {
        this.delegate = new WeakReference(delegate);
    }

    /**
     * The same instance is ignored. A null appearance clears it without marking the width stale,
     * but the delegate is still notified.
     */
    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        // Setting the same instance again skips both the paint update and the notifications.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, this.textPaint, this.fontCallback);
                TextDrawableDelegate delegate = (TextDrawableDelegate) this.delegate.get();
                if (delegate != null) {
                    // The paint's drawable state is copied from the delegate between the
                    // updateMeasureState and updateDrawState calls, so updateDrawState runs with
                    // the delegate's current state.
                    this.textPaint.drawableState = delegate.getState();
                }
                textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
                // The width is marked stale only after both paint updates, so the next measurement
                // uses the new font and size.
                this.textWidthDirty = true;
            }
            // This is read again from the weak reference, because the earlier delegate variable
            // exists only inside the non-null branch.
            TextDrawableDelegate delegate2 = (TextDrawableDelegate) this.delegate.get();
            if (delegate2 != null) {
                delegate2.onTextSizeChange();
                // The delegate's own state is passed back to it, and the boolean result is
                // ignored.
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean dirty) {
        this.textWidthDirty = dirty;
    }

    /**
     * Needs setTextAppearance to have set a non-null appearance first.
     */
    public void updateTextPaintDrawState(Context context) {
        // Only the draw state is reapplied; the width flag is left as it is.
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }
}
