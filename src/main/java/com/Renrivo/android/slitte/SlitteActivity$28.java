package com.Renrivo.android.slitte;

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;

class SlitteActivity$28 implements Runnable {
    final SlitteActivity this$0;

    SlitteActivity$28(SlitteActivity slitteActivity) {
        this.this$0 = slitteActivity;
    }

    @Override
    public void run() {
        this.this$0.slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
}
