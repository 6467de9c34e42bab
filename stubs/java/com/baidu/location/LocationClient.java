/*
 * Stand-in for the Baidu location SDK's LocationClient: a location device that reports the fix
 * named by the system property "nma.location" (set by tests or on the command line):
 *   "lat,lng"                                  a GPS fix at those coordinates, or
 *   "lat,lng,province,city,district,street"    the same with its address parts.
 * When the property is unset or cannot be read, it reports a fix of a failure type (neither GPS
 * nor network). The fix is posted to the registered listeners on the main thread once start()
 * or requestLocation() is called; calls made while a fix is still pending share that one fix.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String FIX_PROPERTY = "nma.location";

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;
    private boolean fixPending;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            postFix();
        }
    }

    public void requestLocation() {
        if (started) {
            postFix();
        }
    }

    private void postFix() {
        if (fixPending) {
            return;
        }
        fixPending = true;
        mainHandler.post(new Runnable() {
            public void run() {
                fixPending = false;
                BDLocation location = readFix(System.getProperty(FIX_PROPERTY));
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private static BDLocation readFix(String setting) {
        if (setting != null) {
            String[] parts = setting.split(",", -1);
            if (parts.length >= 2) {
                try {
                    double lat = Double.parseDouble(parts[0].trim());
                    double lng = Double.parseDouble(parts[1].trim());
                    return new BDLocation(BDLocation.TypeGpsLocation, lat, lng,
                            part(parts, 2), part(parts, 3), part(parts, 4), part(parts, 5));
                } catch (NumberFormatException e) {
                    // falls through to the failure fix
                }
            }
        }
        return new BDLocation(BDLocation.TYPE_NO_FIX, 0, 0, "", "", "", "");
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index].trim() : "";
    }
}
