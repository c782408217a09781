/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: the
 * options of a LocationClient (only the report interval).
 */
package com.baidu.location;

/** Options for LocationClient. */
public class LocationClientOption {
    private int scanSpan;

    public LocationClientOption() {
    }

    /**
     * Interval between reports, in milliseconds. 0 or less (the default): one report per start().
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
