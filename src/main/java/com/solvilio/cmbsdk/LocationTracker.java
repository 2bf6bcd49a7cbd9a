package com.solvilio.cmbsdk;

/**
 * Switch for following the location of found codes from frame to frame; the preview controller
 * turns it off when it configures the scanner.
 */
class LocationTracker {
    /**
     * On until setEnabled(false) is called.
     */
    boolean enabled = true;

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
