/*
 * Checks TextDrawableHelper's width cache: the first call measures, a change to the paint alone
 * does not change the cached value, and a stale flag or a new appearance forces a fresh
 * measurement. The delegate counts onTextSizeChange calls.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.material.resources.TextAppearance;
import com.news.mma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes measureText return real, size-dependent widths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawableHelperTest {
    /**
     * Number of onTextSizeChange calls received from the helper.
     */
    private int refreshes;

    private final TextDrawableHelper.TextDrawableDelegate delegate = new TextDrawableHelper.TextDrawableDelegate() {
        @Override
        public int[] getState() {
            return new int[0];
        }

        @Override
        public boolean onStateChange(int[] state) {
            return false;
        }

        @Override
        public void onTextSizeChange() {
            refreshes++;
        }
    };

    @Test
    public void widthIsMeasuredOnceThenAgainWhenStaleOrANewAppearanceArrives() {
        Context context = RuntimeEnvironment.getApplication();
        TextDrawableHelper helper = new TextDrawableHelper(delegate);
        helper.getTextPaint().setTextSize(10);
        // The flag starts dirty, so this first call measures at size 10.
        float small = helper.getTextWidth("Headline");

        helper.getTextPaint().setTextSize(40);
        // Changing the size alone keeps the cached width from size 10.
        assertEquals(small, helper.getTextWidth("Headline"), 0f);

        helper.setTextWidthDirty(true);
        // Once marked stale, the text is measured again at size 40.
        float large = helper.getTextWidth("Headline");
        assertTrue(large > small);

        helper.setTextAppearance(new TextAppearance(context, R.style.TextAppearance_AppCompat_Caption), context);
        // One notification: the appearance is non-null and new, and no font callback has fired
        // yet.
        assertEquals(1, refreshes);
        // The caption appearance changed the paint and marked the width stale, so a fresh value
        // comes back.
        assertNotEquals(large, helper.getTextWidth("Headline"), 0f);
    }
}
