/*
 * Spaces and divides RecyclerView items in a linear list, vertical or horizontal. getItemOffsets
 * reserves room for padding, edge offsets and the divider's thickness, and onDraw paints the
 * divider into the leading part of that room; both consult isDividerVisible and skip position 0,
 * so the reserved space and the drawn line match. The divider drawable comes from the theme's
 * listDivider attribute, and the padding from the material_padding dimension.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration that draws a divider before an item only when its view holder enables it
 * through the DividerVisibilityProvider interface; other items fall back to dividerByDefault.
 * Also applies padding at the list edges.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * View holders implement this to decide, per item, whether a divider precedes them.
     */
    public static interface DividerVisibilityProvider {
        public boolean isDividerEnabled();
    }

    /**
     * Either LinearLayoutManager.VERTICAL or HORIZONTAL; the constructor rejects anything else.
     */
    private int orientation;
    private Drawable divider;
    /**
     * paddingSize is added before each item that has a divider; edgeOffset, equal to it, is added
     * at the leading and trailing ends of the list.
     */
    private int paddingSize;
    private int edgeOffset;
    /**
     * skipFirstItem moves the leading edge offset from position 0 to position 1; dividerByDefault
     * is never assigned here, so holders without the interface get no divider.
     */
    private boolean skipFirstItem;
    private boolean dividerByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // listDivider is resolved through the context's theme; the offset and draw code call
        // getIntrinsicHeight or getIntrinsicWidth on the result, so the theme must supply a
        // drawable.
        final TypedArray attributes = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        skipFirstItem = true;
        paddingSize = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = paddingSize * 1;
        this.orientation = orientation;
    }

    /**
     * Asks the holder when it implements DividerVisibilityProvider, otherwise falls back to
     * dividerByDefault.
     */
    private boolean isDividerVisible(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(child);
        if (childViewHolder instanceof DividerVisibilityProvider) {
            return ((DividerVisibilityProvider) childViewHolder).isDividerEnabled();
        } else {
            return dividerByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // getAdapter is used without a null check, so the decoration must only be attached while
        // an adapter is set.
        final int adapterItemCount = adapter.getItemCount();

        // apply edge offset
        int start = 0, end = 0;
        // With skipFirstItem true, position 1 gets the leading edge offset; the trailing offset
        // goes to the last position only when it is not that same item, so in a two-item list
        // position 1 gets the start offset only.
        if (itemPosition == (skipFirstItem ? 1 : 0)) {
            start = edgeOffset;
        } else if (itemPosition == adapterItemCount - 1) {
            end = edgeOffset;
        }
        // Example with paddingSize 16 and a 1 px divider in a vertical list: a middle item gets
        // top 16 + 1 = 17, position 1 also gets the edge offset for a top of 16 + 16 + 1 = 33, and
        // the last item gets 17 on top and 16 at the bottom.
        if (itemPosition > 0 && isDividerVisible(view, parent)) {
            //add padding and line thickness
            start += paddingSize;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
            }
        } else {
            //no divider, just padding
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Position 0 and items without a divider get only their edge offsets, which are
                // zero for items in the middle.
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the parent's width inside its padding and sits at each child's decorated
        // top minus its top margin, which is the start of the space getItemOffsets reserved.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // As in getItemOffsets, position 0 never draws a divider, whatever child index it has.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds a positive translation to the nearest
                    // pixel, so 2.6 becomes 3, and the line follows items while they animate.
                    final int dividerY = (int) (child.getTranslationY() + .5f);
                    final int top = parent.getLayoutManager().getDecoratedTop(child) - params.topMargin + dividerY;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal lists mirror the vertical case, drawing a vertical line of the divider's
            // intrinsic width at each child's decorated left edge.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    final int dividerX = (int) (child.getTranslationX() + .5f);
                    final int left = parent.getLayoutManager().getDecoratedLeft(child) - params.leftMargin + dividerX;
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
