/*
 * Measures every visible child with its margins, then runs one shared row-walking pass twice: once
 * while measuring, to learn the total height, and once during layout, to place each child. Both
 * passes use the measured sizes that onMeasure stores, so onLayout depends on measuring having run
 * first. Children marked GONE take no space. Every child must carry MarginLayoutParams, and the
 * layout-param overrides make sure it does.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit,
 * honouring each child's margins.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width is treated as unlimited, so rows wrap only when a real width is
        // given.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                // Tracks the widest single child, margins included. The reported width is that
                // plus padding, capped at the available width, and resolveSize then applies the
                // spec's mode.
                usedWidth = Math.max(usedWidth, child.getMeasuredWidth() + params.leftMargin + params.rightMargin);
            }
        }
        int height = placeChildren(width, false);
        setMeasuredDimension(resolveSize(Math.min(width, usedWidth + getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Placement uses the width the parent actually gave, which may differ from the one
        // measured against.
        placeChildren(right - left, true);
    }

    /**
     * Walks the children row by row within the given width, laying them out when asked, and
     * returns the height they take.
     */
    private int placeChildren(int width, boolean layout) {
        int maxX = width - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // Wraps when the child would cross the right padding edge, but never for a row's first
            // child, so a child wider than the row gets a row of its own instead of leaving an
            // empty one. Example: width 300 with padding 10 on each side gives maxX 290. Children
            // 120 wide with margins start at x 10 and 130. The third would end at 250+120=370,
            // past 290, so it starts the next row at x 10.
            if (x + childWidth > maxX && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                int childLeft = x + params.leftMargin, childTop = y + params.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // The last row's height is added here because y only grows when a following child wraps.
        return y + rowHeight + getPaddingBottom();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Only MarginLayoutParams pass, because measuring and placement both cast to that type.
        return params instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new MarginLayoutParams(params);
    }
}
