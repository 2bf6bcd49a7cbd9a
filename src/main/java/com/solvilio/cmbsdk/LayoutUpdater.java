/*
 * Sizes the camera preview so it covers the host container without distorting the camera's aspect
 * ratio, and lines up the controls with the part that stays visible. The scroll view and root
 * layout get exactly the container size and act as a viewport. The preview layout and texture view
 * get the larger "cover" size, so the excess overflows past the viewport. In legacy overlay mode
 * the flash, zoom and close buttons are offset by half that overflow. Otherwise the inflated
 * scanner layout is sized to the container. The indicator is placed near the bottom of the visible
 * area, and an OverlayScheduler is posted with the computed and container sizes.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

/**
 * Every view and setting it reads comes from the controller passed in.
 * PreviewController.postLayoutUpdate runs it on the UI thread.
 */
class LayoutUpdater implements Runnable {
    final PreviewController controller;

    LayoutUpdater(PreviewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // rootLayout is null until buildViews has built the view tree, and clearViews sets it back
        // to null, so a run that arrives late does nothing.
        if (controller.rootLayout != null && controller.container != null) {

            Display display = controller.container.getDisplay();
            // A view has no Display until it is attached to a window, and before that its measured
            // size is not meaningful, so nothing is resized.
            if (display == null) {
                return;
            }
            final double containerWidth;
            final double containerHeight;

            containerWidth = controller.container.getMeasuredWidth();
            containerHeight = controller.container.getMeasuredHeight();

            // The ratio is preview height over preview width. A previewSize of 720 x 1280 gives
            // 1280 / 720 ≈ 1.778, so filling a 1080 px wide container needs 1080 * 1.778 = 1920 px
            // of height.
            final double cameraRatio = (float) controller.connector.previewSize.y / (float) controller.connector.previewSize.x;
            double desiredHeight = containerWidth * cameraRatio;

            float newHeight;
            float newWidth;

            // The fitting side is chosen so the preview always covers the container. For a 1080 x
            // 1920 container the desired height is 1920 >= 1920, so the size is 1080 x 1920 with
            // nothing cut off. For 1080 x 2340 it is 1920 < 2340, so the width becomes 2340 /
            // 1.778 ≈ 1316, giving 1316 x 2340 with 236 px overflowing horizontally.
            if (desiredHeight >= containerHeight) {
                newHeight = Math.round(desiredHeight);
                newWidth = Math.round(containerWidth);
            } else {
                double desiredWidth = containerHeight / cameraRatio;
                newWidth = Math.round(desiredWidth);
                newHeight = Math.round(containerHeight);
            }

            // The scroll view is given exactly the container size, so it shows only a
            // container-sized window onto the larger preview. The root layout is then matched to
            // the same size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) Math.round(containerWidth), (int) Math.round(containerHeight));
            controller.scrollView.setLayoutParams(layoutParams);

            // Any exception while copying the size onto the root layout is dropped, so the rest of
            // the layout pass still runs. A root without layout params is left as it is.
            try {
                ViewGroup.LayoutParams rootLayoutParams = controller.rootLayout.getLayoutParams();

                if (rootLayoutParams != null) {
                    rootLayoutParams.width = layoutParams.width;
                    rootLayoutParams.height = layoutParams.height;
                    controller.rootLayout.setLayoutParams(rootLayoutParams);
                }
            } catch (Exception ignored) {
            }

            // The preview layout and the texture view both take the full cover size, which can be
            // larger than the scroll view around them.
            FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(Math.round(newWidth), Math.round(newHeight));

            controller.previewLayout.setLayoutParams(newLayoutParams);

            RelativeLayout.LayoutParams textureLayoutParams = new RelativeLayout.LayoutParams(Math.round(newWidth), Math.round(newHeight));

            controller.textureView.setLayoutParams(textureLayoutParams);

            RelativeLayout.LayoutParams buttonParams;

            // In legacy mode the controls are ImageButtons added directly to the preview layout,
            // so they need margins. In any other mode a single inflated scanner layout carries the
            // controls.
            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {

                if (controller.connector.flashAllowed && controller.flashButton != null) {

                    int padding = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 6, controller.displayMetrics);
                    buttonParams = (RelativeLayout.LayoutParams) controller.flashButton
                            .getLayoutParams();

                    // The buttons are aligned to the edges of the oversized preview, so each
                    // margin adds half the overflow to bring them back into the visible corner.
                    // With a 1316 x 2340 preview in a 1080 x 2340 container, the top margin is
                    // (2340 - 2340) / 2 = 0 and the right margin is (1316 - 1080) / 2 = 118 px,
                    // plus 6 dp of padding.
                    double topMargin = ((newHeight / 2f) - (containerHeight / 2)) * 1.0;
                    double rightMargin = ((newWidth - containerWidth) / 2) * 1.0;

                    buttonParams.topMargin = (int) topMargin + padding;
                    buttonParams.rightMargin = (int) rightMargin + padding;

                    controller.flashButton.setLayoutParams(buttonParams);
                }

                if (controller.connector.zoomAllowed && controller.zoomButton != null) {

                    buttonParams = (RelativeLayout.LayoutParams) controller.zoomButton
                            .getLayoutParams();
                    int padding = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 6, controller.displayMetrics);

                    // This is the same offset as for the flash button, but from the left, because
                    // buildViews aligns the zoom button to the parent's left edge.
                    double topMargin = ((newHeight - containerHeight) / 2) * 1.0;
                    double leftMargin = ((newWidth - containerWidth) / 2) * 1.0;

                    buttonParams.topMargin = (int) topMargin + padding;
                    buttonParams.leftMargin = (int) leftMargin + padding;

                    controller.zoomButton.setLayoutParams(buttonParams);
                }

                if (controller.connector.closeButtonEnabled || controller.connector.useDialog) {

                    if (controller.closeButton != null) {

                        buttonParams = (RelativeLayout.LayoutParams) controller.closeButton
                                .getLayoutParams();
                        int padding = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 6, controller.displayMetrics);

                        double topMargin = ((newHeight - containerHeight) / 2) * 1.0;
                        double rightMargin = ((newWidth - containerWidth) / 2) * 1.0;

                        // The close button is moved from the top to the bottom of the visible
                        // area: half the overflow, plus the container height, minus the button
                        // size and padding. It subtracts the width because buildViews creates the
                        // button square at 50 dp on each side.
                        buttonParams.topMargin = (int) (topMargin + containerHeight)
                                - buttonParams.width
                                - padding;
                        buttonParams.rightMargin = (int) rightMargin + padding;

                        controller.closeButton.setLayoutParams(buttonParams);
                    }
                }
            } else {

                // The scanner layout is sized to the container, not the preview, and centred in
                // the preview layout, so it matches the centred visible window.
                if (controller.scannerLayout != null) {
                    RelativeLayout.LayoutParams overlayLayoutParams = (RelativeLayout.LayoutParams) controller.scannerLayout.getLayoutParams();
                    overlayLayoutParams.height = (int) containerHeight;
                    overlayLayoutParams.width = (int) containerWidth;
                    overlayLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    controller.scannerLayout.setLayoutParams(overlayLayoutParams);
                }
            }

            // indicator

            if (controller.indicatorView != null) {

                int padding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 6, controller.displayMetrics);
                buttonParams = (RelativeLayout.LayoutParams) controller.indicatorView
                        .getLayoutParams();

                // The indicator ends up 80 dp above the bottom of the visible area, plus 6 dp of
                // padding. With no vertical overflow and a 2340 px container on a density of 3,
                // the top margin is 18 + 0 + 2340 - 240 = 2118 px.
                double topMargin = padding + (((newHeight - containerHeight) / 2) + containerHeight)
                        - (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 80,
                        controller.displayMetrics);
                buttonParams.topMargin = (int) topMargin;

                controller.indicatorView.setLayoutParams(buttonParams);
            }

            // Handler() is bound to the calling thread's looper, so the OverlayScheduler runs on
            // that looper after this layout pass has returned. It receives both the cover size and
            // the container size.
            new Handler().postDelayed(new OverlayScheduler(this, newWidth, containerWidth, newHeight, containerHeight), 1);
        }
    }
}
