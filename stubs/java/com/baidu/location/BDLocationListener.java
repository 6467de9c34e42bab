/*
 * Stand-in for the Baidu location SDK's BDLocationListener: the callback that a LocationClient
 * calls on the main thread with each fix it reports.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation poiLocation);
}
