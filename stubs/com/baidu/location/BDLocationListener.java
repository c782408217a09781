/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: the
 * listener that LocationClient reports each location to.
 */
package com.baidu.location;

/** Receives locations from a LocationClient, on the main thread. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
