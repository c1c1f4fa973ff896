package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

/**
 * Measures text with a paint whose settings come from a text appearance and caches the result. The
 * delegate is only weakly held, so every use checks it for null.
 */
public class w_2 {
    private float c;

    private float d;

    private com.google.android.material.resources.TextAppearance g;

    // true while the cached text width has to be measured again
    private boolean e = true;

    private WeakReference f = new WeakReference((Object) null);

    private final TextPaint a = new TextPaint(1);

    /**
     * Either font callback marks the width stale and asks the delegate to refresh.
     * onFontRetrieved does this only when its flag is false.
     */
    private final com.google.android.material.resources.TextAppearanceFontCallback b = new com.google.android.material.resources.TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int i) {
            w_2.this.e = true;
            b_2 drawableDeletegate = (b_2) w_2.this.f.get();
            if (drawableDeletegate != null) {
                drawableDeletegate.a();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean flag) {
            if (!flag) {
                w_2.this.e = true;
                b_2 drawableDeletegate = (b_2) w_2.this.f.get();
                if (drawableDeletegate != null) {
                    drawableDeletegate.a();
                }
            }
        }
    };

    public interface b_2 {
        int[] getState();

        boolean onStateChange(int[] state);

        void a();
    }

    public w_2(b_2 drawableDeletegate) {
        i(drawableDeletegate);
    }

    /**
     * Returns the ascent of the current font whatever the string holds. Only a null string gives
     * 0.
     */
    private float c(String str) {
        if (str == null) {
            return 0.0f;
        }
        return Math.abs(this.a.getFontMetrics().ascent);
    }

    private float d(CharSequence charSequence) {
        if (charSequence == null) {
            return 0.0f;
        }
        return this.a.measureText(charSequence, 0, charSequence.length());
    }

    private void h(String str) {
        this.c = d(str);
        this.d = c(str);
        this.e = false;
    }

    public com.google.android.material.resources.TextAppearance e() {
        return this.g;
    }

    public TextPaint f() {
        return this.a;
    }

    public float g(String str) {
        if (!this.e) {
            return this.c;
        }
        h(str);
        return this.c;
    }

    public void i(b_2 drawableDeletegate) {
        this.f = new WeakReference(drawableDeletegate);
    }

    /**
     * The same instance is ignored. A null appearance clears g without marking the width stale,
     * but the delegate is still notified.
     */
    public void j(com.google.android.material.resources.TextAppearance textAppearance, Context context) {
        if (this.g != textAppearance) {
            this.g = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, this.a, this.b);
                b_2 drawableDeletegate = (b_2) this.f.get();
                if (drawableDeletegate != null) {
                    // The paint's drawable state is copied from the delegate between the
                    // updateMeasureState and updateDrawState calls, so updateDrawState runs with
                    // the delegate's current state.
                    this.a.drawableState = drawableDeletegate.getState();
                }
                textAppearance.updateDrawState(context, this.a, this.b);
                this.e = true;
            }
            b_2 drawableDeletegate2 = (b_2) this.f.get();
            if (drawableDeletegate2 != null) {
                drawableDeletegate2.a();
                drawableDeletegate2.onStateChange(drawableDeletegate2.getState());
            }
        }
    }

    public void k(boolean dirty) {
        this.e = dirty;
    }

    /**
     * Needs j to have set a non-null appearance first.
     */
    public void l(Context context) {
        this.g.updateDrawState(context, this.a, this.b);
    }
}
