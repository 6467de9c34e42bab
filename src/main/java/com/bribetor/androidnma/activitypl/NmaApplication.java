/*
 * Sets up process-wide services when the app starts: the location client and its listener, crash
 * handling, push debug output, statistics reporting, the file directories, a connectivity receiver
 * and the shared image loader. The listener turns each location result into a "lat,lng" string in
 * locationStr, shows an address in mTv when a screen has set that field, and passes the string to
 * the registered ShakeLocationInterface when the shake-to-sign screen is in front. Screens share
 * state with it through its public fields, getWindowParams and init.
 */
package com.bribetor.androidnma.activitypl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.bribetor.androidnma.activitypl.shake.ShakeLocationInterface;
import com.bribetor.androidnma.notification.NmaConnectivityReceiver;
import com.bribetor.util.FileHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.util.SDKLogger;

public class NmaApplication extends Application {

    public LocationClient mLocationClient = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    private BroadcastReceiver connectivityReceiver;

    public TextView mTv;
    public String locationStr;
    /**
     * One layout-params object is kept for the whole process and handed out by getWindowParams, so
     * every caller shares and changes the same instance.
     */
    private WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    public ShakeLocationInterface shakeLocationInterface;

    public static IYXAPI api;

    public WindowManager.LayoutParams getWindowParams() {
        return params;
    }

    @Override
    public void onCreate() {
        //声明LocationClient类
        mLocationClient = new LocationClient(this);
        // The listener is attached before super.onCreate(); the client is not started in this
        // method.
        mLocationClient.registerLocationListener(myListener);

        super.onCreate();

        XGPushConfig.enableDebug(this, false);
        initMAT();
        NmaExceptionHandler.getInstance().init(this.getApplicationContext());
        FileHelper.initDir();

        // Kept in a field because unregisterConnectivityReceiver must pass the same receiver
        // instance that was registered.
        connectivityReceiver = new NmaConnectivityReceiver();
        registerConnectivityReceiver();

        SDKLogger.setOpenInfoLogger(true);

        initImageLoader(this.getApplicationContext());

    }

    /**
     * Statistics reporting: debug output on, native crash capture, periodic sending every 5 * 60 =
     * 300 minutes, and at most 5 send retries.
     */
    private void initMAT() {
        //debug开关
        StatConfig.setDebugEnable(true);
        //crash捕获开关
        StatConfig.initNativeCrashReport(this.getApplicationContext(), null);
        //启动方式开关
        StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
        //设置启动时间间隔
        StatConfig.setSendPeriodMinutes(5 * 60);
        //在debug模式下，可以指定在一定数量的情况下重试
        StatConfig.setMaxSendRetryCount(5);
    }

    public void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    public void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Receives location results from LocationClient and writes them into the application's shared
     * fields.
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //防止出现空指针异常
            if (location == null) {
                return;
            }
            // Only GPS and network results count; e.g. latitude 39.9 and longitude 116.4 give
            // "39.9,116.4". Any other type stores the fixed failure text.
            if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                locationStr = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
            } else {
                locationStr = "定位失败";

            }
            // mTv shows the failure text, or else the province, city, district and street joined
            // with no separator.
            if (mTv != null) {
                if (locationStr.equals("定位失败")) {
                    mTv.setText(locationStr);
                } else {
                    mTv.setText(location.getProvince() + location.getCity() + location.getDistrict() + location.getStreet());
                }
            }

            // The string is passed on only when the front activity is the shake-to-sign screen;
            // init must have set shakeLocationInterface beforehand.
            String runningActivity = getRunningActivityName();
            if (runningActivity.equals("com.bribetor.androidnma.activitypl.shake.ShakeToSignActivity")) {
                shakeLocationInterface.submitData(locationStr);
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }
    }

    /**
     * getRunningTasks(1) asks for at most one task, the one in front, and its top activity's class
     * name is returned.
     */
    private String getRunningActivityName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        return runningActivity;
    }

    public void init(ShakeLocationInterface shakeLocationInterface) {
        this.shakeLocationInterface = shakeLocationInterface;
    }

    /**
     * Must run before ImageLoader.getInstance() is used elsewhere. Worker threads get priority 5 -
     * 2 = 3, below normal, so loading yields to the UI thread; LIFO serves the newest request
     * first, and disk cache files are named by MD5.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(0, 0)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

}
