/*
 * The panel's position comes from the state alone. getCurrentSlideOffset maps the state to 0–1,
 * and onLayout turns that into the top of each child after the first; the first child keeps the
 * area above the peek. Touch handling notes a down on the drag or rounded view, takes over the
 * gesture once it moves past the touch slop, and on release moves the state one step.
 */
package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the main content (first child) and a panel (second child) that slides up over it: collapsed only its
 * peek shows at the bottom, expanded it stands at the offset its owner sets (where the panel shows the camera), in
 * search it covers the whole layout. A vertical swipe that starts on the drag view or the rounded view moves the panel
 * one state up or down; a click on the handle opens or folds it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, SEARCH, NONINFOCENTER
    }

    public interface PanelStateListener {
        void onPanelStateChanged(PanelState state);
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private final int peekHeight;
    private final int touchSlop;
    private PanelStateListener panelStateListener;
    private View dragView;
    private View roundedView;
    private float downY;
    /**
     * Defaults to 1, so until the owner sets it the expanded panel sits where the search panel
     * does.
     */
    private float expandedOffset = 1f;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 64 dp peek in pixels; at density 2.5 that is 160 px.
        peekHeight = Math.round(64 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        boolean changed = state != panelState;
        panelState = state;
        // Layout is requested even when the state is unchanged, but the listener is called only on
        // a change.
        requestLayout();
        if (changed && panelStateListener != null) {
            panelStateListener.onPanelStateChanged(state);
        }
    }

    public void setPanelStateListener(PanelStateListener listener) {
        panelStateListener = listener;
    }

    public float getCurrentSlideOffset() {
        if (panelState == PanelState.EXPANDED) {
            // Values above 1 are capped; COLLAPSED and NONINFOCENTER give 0.
            return Math.min(1f, expandedOffset);
        }
        return panelState == PanelState.SEARCH ? 1f : 0f;
    }

    /** The slide offset of the expanded state (0 folded, 1 search). */
    public void setExpandedOffset(float offset) {
        expandedOffset = offset;
        requestLayout();
    }

    public void setDragView(View dragView) {
        this.dragView = dragView;
    }

    public void setRoundedView(View roundedView) {
        this.roundedView = roundedView;
    }

    /** A click on the handle: a folded panel opens, an open one folds. */
    public void handleClick() {
        // COLLAPSED or NONINFOCENTER opens to EXPANDED; EXPANDED or SEARCH folds to COLLAPSED.
        setPanelState(panelState == PanelState.COLLAPSED || panelState == PanelState.NONINFOCENTER ? PanelState.EXPANDED : PanelState.COLLAPSED);
    }

    private static boolean isUnder(View view, MotionEvent event) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        // Screen coordinates match the raw event coordinates, so the view may sit anywhere inside
        // the panel; hidden or unset views never match.
        view.getLocationOnScreen(location);
        return event.getRawX() >= location[0] && event.getRawX() < location[0] + view.getWidth()
                && event.getRawY() >= location[1] && event.getRawY() < location[1] + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
            // Each new gesture decides anew whether it may drag the panel.
            dragging = isUnder(dragView, event) || isUnder(roundedView, event);
        }
        // Only a move farther than the touch slop is taken from the children, so taps still reach
        // them.
        return dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getRawY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
            dragging = false;
            // Only the direction counts, not the distance.
            boolean up = event.getRawY() < downY;
            if (panelState == PanelState.SEARCH) {
                // SEARCH: up stays, down goes to EXPANDED; EXPANDED: up goes to SEARCH, down to
                // COLLAPSED; any other state: up goes to EXPANDED, down stays.
                setPanelState(up ? PanelState.SEARCH : PanelState.EXPANDED);
            } else if (panelState == PanelState.EXPANDED) {
                setPanelState(up ? PanelState.SEARCH : PanelState.COLLAPSED);
            } else {
                setPanelState(up ? PanelState.EXPANDED : panelState);
            }
        }
        // Returning true while dragging keeps the gesture's later events coming here.
        return dragging;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // The first child is measured peek-height shorter, so the peek never covers it; each
            // other child gets the full height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(i == 0 ? height - peekHeight : height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Top = (height − peek) × (1 − offset): with height 1000 and peek 160, offset 0 gives
            // 840 so only 160 px show, 0.5 gives 420, and 1 gives 0, the full layout.
            int top = i == 0 ? 0 : Math.round((height - peekHeight) * (1 - getCurrentSlideOffset()));
            child.layout(0, top, r - l, top + child.getMeasuredHeight());
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params.width, params.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Any other params are converted by generateLayoutParams(ViewGroup.LayoutParams), which
        // keeps only width and height.
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
