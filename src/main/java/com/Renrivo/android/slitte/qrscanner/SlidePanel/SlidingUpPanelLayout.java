package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the main content (first child) and a panel (second child) that slides up over it: collapsed only its
 * peek shows at the bottom, expanded it covers the whole layout.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, SEARCH, NONINFOCENTER
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private final int peekHeight;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        peekHeight = Math.round(64 * context.getResources().getDisplayMetrics().density);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        panelState = state;
        requestLayout();
    }

    public float getCurrentSlideOffset() {
        return panelState == PanelState.EXPANDED || panelState == PanelState.SEARCH ? 1f : 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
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
            int top = i == 0 ? 0 : Math.round((height - peekHeight) * (1 - getCurrentSlideOffset()));
            child.layout(0, top, r - l, top + child.getMeasuredHeight());
        }
    }
}
