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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextWidthCacheTest {
    private int refreshes;

    private final w_2.b_2 delegate = new w_2.b_2() {
        @Override
        public int[] getState() {
            return new int[0];
        }

        @Override
        public boolean onStateChange(int[] state) {
            return false;
        }

        @Override
        public void a() {
            refreshes++;
        }
    };

    @Test
    public void widthIsMeasuredOnceThenAgainWhenStaleOrANewAppearanceArrives() {
        Context context = RuntimeEnvironment.getApplication();
        w_2 helper = new w_2(delegate);
        helper.f().setTextSize(10);
        float small = helper.g("Headline");

        helper.f().setTextSize(40);
        assertEquals(small, helper.g("Headline"), 0f);

        helper.k(true);
        float large = helper.g("Headline");
        assertTrue(large > small);

        helper.j(new TextAppearance(context, R.style.TextAppearance_AppCompat_Caption), context);
        assertEquals(1, refreshes);
        assertNotEquals(large, helper.g("Headline"), 0f);
    }
}
