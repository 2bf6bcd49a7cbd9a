/*
 * Redraws the scanner overlay after a layout pass. It recomputes the native scanning rectangles
 * and scrolls the oversized preview so its centre shows. It then re-attaches the overlay to the
 * texture view at its new size and, in CMB overlay mode, adds the viewfinder. Finally it unpauses
 * the overlay and requests a new layout.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

class OverlayRefresher implements Runnable {
    final OverlayScheduler scheduler;

    OverlayRefresher(OverlayScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // If clearViews has already run, the views are gone and the overlay is not touched.
        if (this.scheduler.layoutUpdater.controller.rootLayout != null) {

            this.scheduler.layoutUpdater.controller.updateTargetRect();
            // The scroll offset is half the difference between the scheduler's layout size and
            // measured size. With 1316 and 1080 the x offset is 118, which centres the cropped
            // preview.
            this.scheduler.layoutUpdater.controller.scrollView.scrollTo((int) (this.scheduler.layoutWidth / 2 - this.scheduler.measuredWidth / 2),
                    (int) (this.scheduler.layoutHeight / 2 - this.scheduler.measuredHeight / 2));
            // The overlay is removed first so that adding it again measures the texture view's
            // current size.
            this.scheduler.layoutUpdater.controller.connector.overlay.removeOverlay();

            this.scheduler.layoutUpdater.controller.connector.overlay.addOverlay(this.scheduler.layoutUpdater.controller.connector.context.getResources().getDisplayMetrics(),
                    this.scheduler.layoutUpdater.controller.textureView);
            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB
                    && this.scheduler.layoutUpdater.controller.scannerLayout != null) {

                this.scheduler.layoutUpdater.controller.connector.overlay.addViewFinderToView(this.scheduler.layoutUpdater.controller.scannerLayout,
                        this.scheduler.layoutUpdater.controller.connector.useDialog);
            }

            // The overlay is unpaused only after it has been re-attached.
            this.scheduler.layoutUpdater.controller.connector.overlay.setPaused(false);

            this.scheduler.layoutUpdater.controller.rootLayout.requestLayout();
        }
    }
}
