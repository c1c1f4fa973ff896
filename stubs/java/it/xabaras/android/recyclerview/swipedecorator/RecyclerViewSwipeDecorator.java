// Small working replacement for the RecyclerViewSwipeDecorator library (not served here), written
// for this app: while a list row is swiped, it draws, in the strip the row uncovers, a background
// in the colour given for that direction, the icon given (a drawable resource, centred vertically
// at a margin from the edge) and the label given, in the theme's primary text colour at 14sp.
// Only the members the app calls exist.
package it.xabaras.android.recyclerview.swipedecorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fewer options than the library: no icon tints, label colours, corner radius or shared background
 * setters.
 */
public class RecyclerViewSwipeDecorator {

    private static final float ICON_MARGIN_DP = 16f;
    private static final float DEFAULT_ICON_SIZE_DP = 24f;
    private static final float LABEL_SIZE_SP = 14f;

    private final Canvas mCanvas;
    private final RecyclerView mRecyclerView;
    private final RecyclerView.ViewHolder mViewHolder;
    private final float mDX;
    private final int mActionState;

    // "Left" is a swipe towards the left (dX < 0), which uncovers the right end of the row;
    // "right" is a swipe towards the right (dX > 0), which uncovers its left end.
    private Integer mLeftBackgroundColor;
    private int mLeftIconId;
    private String mLeftLabel;
    private Integer mRightBackgroundColor;
    private int mRightIconId;
    private String mRightLabel;

    private RecyclerViewSwipeDecorator(Canvas canvas, RecyclerView recyclerView,
                                       RecyclerView.ViewHolder viewHolder, float dX, int actionState) {
        mCanvas = canvas;
        mRecyclerView = recyclerView;
        mViewHolder = viewHolder;
        mDX = dX;
        mActionState = actionState;
    }

    /** Draws the decoration for the current swipe offset; does nothing when no row is swiped. */
    public void decorate() {
        if (mActionState != ItemTouchHelper.ACTION_STATE_SWIPE || mDX == 0f
                || mCanvas == null || mViewHolder == null) {
            return;
        }
        View item = mViewHolder.itemView;
        int top = item.getTop();
        int bottom = item.getBottom();
        int shift = Math.round(Math.min(Math.abs(mDX), item.getWidth()));
        if (shift == 0) {
            return;
        }
        Context context = mRecyclerView != null ? mRecyclerView.getContext() : item.getContext();
        if (mDX > 0) {
            Rect uncovered = new Rect(item.getLeft(), top, item.getLeft() + shift, bottom);
            draw(context, uncovered, mRightBackgroundColor, mRightIconId, mRightLabel, true);
        } else {
            Rect uncovered = new Rect(item.getRight() - shift, top, item.getRight(), bottom);
            draw(context, uncovered, mLeftBackgroundColor, mLeftIconId, mLeftLabel, false);
        }
    }

    private void draw(Context context, Rect area, Integer backgroundColor, int iconId, String label,
                      boolean fromLeftEdge) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_MARGIN_DP, metrics));

        mCanvas.save();
        try {
            mCanvas.clipRect(area);

            if (backgroundColor != null) {
                Paint background = new Paint();
                background.setStyle(Paint.Style.FILL);
                background.setColor(backgroundColor);
                mCanvas.drawRect(area, background);
            }

            // Where the label starts (from the left edge) or ends (from the right edge).
            int labelX = fromLeftEdge ? area.left + margin : area.right - margin;

            Drawable icon = iconId != 0 ? ContextCompat.getDrawable(context, iconId) : null;
            if (icon != null) {
                int defaultSize = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ICON_SIZE_DP, metrics));
                int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : defaultSize;
                int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : defaultSize;
                int iconTop = area.top + (area.height() - height) / 2;
                int iconLeft = fromLeftEdge ? area.left + margin : area.right - margin - width;
                icon.setBounds(iconLeft, iconTop, iconLeft + width, iconTop + height);
                icon.draw(mCanvas);
                labelX = fromLeftEdge ? iconLeft + width + margin / 2 : iconLeft - margin / 2;
            }

            if (label != null && !label.isEmpty()) {
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setColor(primaryTextColor(context));
                text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SIZE_SP, metrics));
                text.setTextAlign(fromLeftEdge ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float baseline = area.exactCenterY() - (text.ascent() + text.descent()) / 2f;
                mCanvas.drawText(label, labelX, baseline, text);
            }
        } finally {
            mCanvas.restore();
        }
    }

    private static int primaryTextColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return attributes.getColor(0, Color.GRAY);
        } finally {
            attributes.recycle();
        }
    }

    public static class Builder {
        private final RecyclerViewSwipeDecorator mDecorator;

        public Builder(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
            mDecorator = new RecyclerViewSwipeDecorator(canvas, recyclerView, viewHolder, dX, actionState);
        }

        /** Background behind a row swiped towards the left. */
        public Builder addSwipeLeftBackgroundColor(int color) {
            mDecorator.mLeftBackgroundColor = color;
            return this;
        }

        /** Icon (drawable resource id) shown for a row swiped towards the left. */
        public Builder addSwipeLeftActionIcon(int drawableId) {
            mDecorator.mLeftIconId = drawableId;
            return this;
        }

        /** Label shown for a row swiped towards the left. */
        public Builder addSwipeLeftLabel(String label) {
            mDecorator.mLeftLabel = label;
            return this;
        }

        /** Background behind a row swiped towards the right. */
        public Builder addSwipeRightBackgroundColor(int color) {
            mDecorator.mRightBackgroundColor = color;
            return this;
        }

        /** Icon (drawable resource id) shown for a row swiped towards the right. */
        public Builder addSwipeRightActionIcon(int drawableId) {
            mDecorator.mRightIconId = drawableId;
            return this;
        }

        /** Label shown for a row swiped towards the right. */
        public Builder addSwipeRightLabel(String label) {
            mDecorator.mRightLabel = label;
            return this;
        }

        public RecyclerViewSwipeDecorator create() {
            return mDecorator;
        }
    }
}
