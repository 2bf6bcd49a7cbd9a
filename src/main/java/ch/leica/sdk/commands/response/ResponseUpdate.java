/*
 * Collects the outcome of an update sequence: five step flags (update flag, write, CRC check,
 * activate, restart), a mode value, a block size kept as text, and a finished flag. Setters
 * override ones declared on Response, so a caller fills whichever fields a reply carries, and the
 * getters return them unchanged.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Types;

public final class ResponseUpdate extends Response {
    /**
     * Every flag starts false until its setter runs, so reading false can also mean the step was
     * never reported.
     */
    private boolean updateFlagSuccessful = false;
    private boolean writeSuccessful = false;
    private boolean CRCCheckSuccessful = false;
    private boolean activateSuccessful = false;
    private boolean restartSuccessful = false;
    /**
     * Starts at -1 rather than 0, so an unset mode differs from a 0 written through
     * setIsUpdateMode.
     */
    private int isUpdateMode = -1;
    /**
     * Stored as the String passed in, without parsing; it stays null until setUpdateBlocksize
     * runs.
     */
    private String updateBlocksize;
    private boolean isUpdateFinished = false;

    public ResponseUpdate(Types.Commands command) {
        super(command);
    }

    public boolean getActivateSuccessful() {
        return activateSuccessful;
    }

    public boolean getCRCCheckSuccessful() {
        return CRCCheckSuccessful;
    }

    public boolean getRestartSuccessful() {
        return restartSuccessful;
    }

    public boolean getUpdateFlagSuccessful() { return updateFlagSuccessful; }

    public int getIsUpdateMode() {
        return isUpdateMode;
    }

    @Override
    public void setIsUpdateMode(int isUpdateMode) {
        this.isUpdateMode = isUpdateMode;
    }

    public boolean getWriteSuccessful() {
        return writeSuccessful;
    }

    @Override
    public void setUpdateFlagSuccessful(boolean updateFlagSuccessful) {
        this.updateFlagSuccessful = updateFlagSuccessful;
    }

    @Override
    public void setUpdateWriteSuccessful(boolean writeSuccessful) {
        this.writeSuccessful = writeSuccessful;
    }

    @Override
    public void setUpdateCRCCheckSuccessful(boolean CRCCheckSuccessful) {
        this.CRCCheckSuccessful = CRCCheckSuccessful;
    }

    @Override
    public void setUpdateActivateSuccessful(boolean activateSuccessful) {
        this.activateSuccessful = activateSuccessful;
    }

    public String getUpdateBlocksize() { return updateBlocksize; }

    @Override
    public void setUpdateBlocksize(String updateBlocksize) {
        this.updateBlocksize = updateBlocksize;
    }

    /**
     * This reset setter writes restartSuccessful, which getRestartSuccessful reads.
     */
    @Override
    public void setUpdateResetSuccessful(boolean restartSuccessful) {
        this.restartSuccessful = restartSuccessful;
    }

    public boolean getIsUpdateFinished() {
        return isUpdateFinished;
    }

    @Override
    public void setIsUpdateFinished(boolean isUpdateFinished) {
        this.isUpdateFinished = isUpdateFinished;
    }
}
