package com.solvilio.cmbsdk.readerdevice;

import java.util.ArrayList;

/** The read results of one trigger, with the XML they came in (null when there was none). */
public class ReadResults {
    private final ArrayList<ReadResult> results;
    private final String xml;

    /**
     * The list is kept, not copied, so later changes to it show in getCount and getResultAt.
     */
    public ReadResults(ArrayList<ReadResult> results, String xml) {
        this.results = results;
        this.xml = xml;
    }

    public int getCount() {
        return results.size();
    }

    /**
     * Index runs from 0 to getCount() - 1; outside that, ArrayList throws
     * IndexOutOfBoundsException.
     */
    public ReadResult getResultAt(int index) {
        return results.get(index);
    }

    public String getXml() {
        return xml;
    }
}
