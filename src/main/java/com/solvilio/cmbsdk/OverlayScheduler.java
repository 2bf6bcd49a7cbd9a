package com.solvilio.cmbsdk;

import ui.UiDispatcher;

/**
 * Carries the sizes LayoutUpdater worked out (texture and container) to the OverlayRefresher it
 * runs on the main thread.
 */
class OverlayScheduler implements Runnable {
    final LayoutUpdater layoutUpdater;
    final double layoutWidth;
    final double measuredWidth;
    final double layoutHeight;
    final double measuredHeight;

    /**
     * The layout sizes arrive as float and are widened to double; the measured sizes are stored as
     * given.
     */
    OverlayScheduler(LayoutUpdater layoutUpdater, float layoutWidth, double measuredWidth, float layoutHeight, double measuredHeight) {
        this.layoutUpdater = layoutUpdater;
        this.layoutWidth = layoutWidth;
        this.measuredWidth = measuredWidth;
        this.layoutHeight = layoutHeight;
        this.measuredHeight = measuredHeight;
    }

    @Override
    public void run() {
        // Each run posts a new refresher with these sizes to the main thread, so run can be called
        // from any thread.
        UiDispatcher.runOnUiThread(new OverlayRefresher(this));
    }
}
