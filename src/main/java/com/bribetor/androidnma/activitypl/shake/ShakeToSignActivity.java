/*
 * Runs a shake-to-sign-in screen. When the network is connected, a shake registers a new
 * SubmitData callback with the application, plays an animation, a sound and a vibration, and stops
 * shake detection. 1400 ms later it starts a location request and shows a waiting dialog.
 * SubmitData takes the location string and either launches SaveAsync, which sends it through
 * ShakeClient.saveLocation with the current result type, or reports failure. The waiting and
 * submitting dialogs share the one progressDialog field, which display_local, the handler,
 * SubmitData and SaveAsync all check and reset. An out-of-area reply offers to resubmit the same
 * location with result type "1".
 */
package com.bribetor.androidnma.activitypl.shake;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.NmaApplication;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.ShakeClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.NetworkHelper;
import com.bribetor.util.StringHelper;

import java.util.HashMap;

import static com.bribetor.util.Constants.TOAST_TYPE.INFO;

/**
 * 摇一摇签到
 */
public class ShakeToSignActivity extends BaseActivity {
    /* 震动器 */
    Vibrator mVibrator;
    /* 摇动监听器 */
    ShakeListener mShakeListener = null;
    /* 声音池 */
    private SoundPool mSoundPool;
    /* 声音池放音流ID map集 */
    private HashMap<Integer, Integer> mSoundHashMap = new HashMap<Integer, Integer>();

    /* 摇动图片-上 */
    private RelativeLayout mImgUp;
    /* 摇动图片-下 */
    private RelativeLayout mImgDn;
    /* 标题 */
    private RelativeLayout mTitle;
    /* 双线-上 */
    private View mLineViewUp;
    /* 双线-下 */
    private View mLineViewDown;
    /* 底部居中文本 */
    private TextView mPostionTextView;
    /* 定位客户端 */
    private LocationClient mLocationClient;

    /**
     * Builder and dialog for the GPS-off prompt; the prompt's button listeners read the dialog
     * field, which is assigned before the dialog is shown.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private ShakeClient client;
    /**
     * Callback for the current shake sequence. It is replaced on each shake and set to null after
     * a failed fix or a save attempt.
     */
    ShakeLocationInterface shakeLocationInterface;
    /**
     * Last usable location string from SubmitData; SaveAsync sends it, and submitNotAreaData sends
     * it again unchanged.
     */
    private String strLoactionResult;
    private Button btnBack;
    /**
     * Sent as the save's result type: empty for a normal sign-in, "1" after submitNotAreaData. It
     * is cleared only when a save succeeds.
     */
    private String mResutlType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
        setContentView(R.layout.shake_to_sign_view_layout);
        activity = this;
        // Lets homePressReceiver finish the screen when Home is pressed; onDestroy unregisters it.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, homeFilter);

        initCommonTopBar("摇一摇签到");
        // Uses the location client held by the application rather than creating one; getPosition
        // shows a toast if it is null.
        mLocationClient = ((NmaApplication) getApplication()).mLocationClient;
        // The check looks only at the GPS provider, so the prompt appears whenever GPS is off,
        // even if other location sources are on.
        if (!GPSIfOpened()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.gps_activity, null, false);
            // This button only closes the prompt; the shake flow still works without GPS.
            Button b1 = (Button) view.findViewById(R.id.gps_manager_attendance_search_search);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Despite its id, this button opens the system location settings, passing request code
            // 888.
            Button b2 = (Button) view.findViewById(R.id.gps_manager_attendance_search_cancel);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //打开系统定位设置界面
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(myIntent, 888);
                    dialog.dismiss();
                }
            });
            // The dialog has no title and uses the inflated view with zero padding on every side.
            builder = new AlertDialog.Builder(this);
            dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);
            dialog.show();

        }

        // 初始化SoundPool对象
        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 5);
        mSoundHashMap.put(1, mSoundPool.load(this, R.raw.shake_sound_male, 1));// 声音文件加载
        mSoundHashMap.put(2, mSoundPool.load(this, R.raw.shake_match, 1));
        mSoundHashMap.put(3, mSoundPool.load(this, R.raw.shake_nomatch, 1));

        client = new ShakeClient();
        mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        mImgUp = (RelativeLayout) findViewById(R.id.shakeImgUp);
        mImgDn = (RelativeLayout) findViewById(R.id.shakeImgDown);
        mTitle = (RelativeLayout) findViewById(R.id.shake_title_bar);
        mLineViewUp = (View) findViewById(R.id.shake_to_sign_line_up);
        mLineViewDown = (View) findViewById(R.id.shake_to_sign_line_down);
        mPostionTextView = (TextView) findViewById(R.id.shake_bottom_txt);
        commonTopOptBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_list));
        // Opening the list screen stops shake detection so shakes made there do nothing; onResume
        // starts it again on return.
        commonTopOptBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent();
                intent.setClass(ShakeToSignActivity.this, ShakeToSignListActivity.class);
                intent.putExtra("isDisplayLoadding", true);
                startActivity(intent);
                if (mShakeListener != null) {
                    mShakeListener.stop();
                }

            }
        });
        // ShakeListener初始化
        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            public void onShake() {
                // When offline, only the toast appears. Detection keeps running, so the user can
                // shake again.
                if (NetworkHelper.isConnected(ShakeToSignActivity.this)) {
                    mLineViewDown.setVisibility(View.VISIBLE);
                    mLineViewUp.setVisibility(View.VISIBLE);
                    // A new callback for each shake, so the result goes to this sequence's
                    // SubmitData.
                    shakeLocationInterface = new SubmitData();
                    ((NmaApplication) getApplication()).init(shakeLocationInterface);
                    startAnim(); //开始 摇一摇手机动画
                    playSound(1, 0);//播放提示音
                    // Stopped so further shakes cannot restart the sequence. It restarts on a
                    // failed fix, a save's outcome other than the out-of-area prompt, the
                    // out-of-area cancel button, or onResume.
                    mShakeListener.stop();
                    startVibrato(); //开始 震动
                    // 1400 ms covers both the animation, which ends at 700 + 500 = 1200 ms, and
                    // the vibration pattern, which lasts 300 + 200 + 300 + 200 = 1000 ms, before
                    // the lines hide and locating starts.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mVibrator.cancel();
                            mLineViewDown.setVisibility(View.GONE);
                            mLineViewUp.setVisibility(View.GONE);
                            // A screen closed during the wait (Back or Home) neither locates nor
                            // opens the dialog.
                            if (isFinishing()) {
                                return;
                            }
                            //得到坐标结果
                            getPosition();
                            display_local();
                        }
                    }, 1400);
                } else {
                    showToast(activity, "网络已断开,请连网后签到!", INFO, 0);
                }

            }
        });

        // Cancels any vibration still in progress before leaving, in the same way as
        // onBackPressed.
        commonTopBackBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mVibrator != null) {
                    mVibrator.cancel();
                }
                finish();
            }
        });
    }

    /**
     * 开始摇一摇动画
     */
    public void startAnim() {
        // Up half: it moves up half its own height over 500 ms, then a second translation starting
        // at 700 ms moves it back down the same amount over 500 ms. AnimationSet(true) gives both
        // translations one shared interpolator.
        AnimationSet animup = new AnimationSet(true);
        TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.5f);
        mytranslateanimup0.setDuration(500);
        TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mytranslateanimup1.setDuration(500);
        mytranslateanimup1.setStartOffset(700);
        animup.addAnimation(mytranslateanimup0);
        animup.addAnimation(mytranslateanimup1);
        mImgUp.startAnimation(animup);
        // Down half mirrors the up half: it moves down half its height, then back up from 700 ms,
        // so the two halves part and close together.
        AnimationSet animdn = new AnimationSet(true);
        TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mytranslateanimdn0.setDuration(500);
        TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.5f);
        mytranslateanimdn1.setDuration(500);
        mytranslateanimdn1.setStartOffset(700);
        animdn.addAnimation(mytranslateanimdn0);
        animdn.addAnimation(mytranslateanimdn1);
        mImgDn.startAnimation(animdn);

    }

    /**
     * 开始震动
     */
    public void startVibrato() {
        // The pattern alternates off and on, starting with a wait: 300 ms off, 200 ms on, 300 ms
        // off, 200 ms on. That is 400 ms of vibration over 1000 ms.
        mVibrator.vibrate(new long[]{300, 200, 300, 200}, -1);     //第一个｛｝里面是节奏数组，
        // 第二个参数是重复次数，-1为不重复，0为一直震动
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts detection on the first resume and restarts it after returning from the list
        // screen or settings.
        if (mShakeListener != null) {
            mShakeListener.start();
        }

    }

    //此广播接收者类是监听 Home键的
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
        // Extra key and value that the system puts on the close-dialogs broadcast when Home is
        // pressed.
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            //判断是否是android.intent.action.CLOSE_SYSTEM_DIALOGS 即关闭系统任务框
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                //得到告诉我们需要关闭的原因（即要跳转到什么界面去）系统关键原因
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // 按下 Home键进行过滤
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    // Finishing here is why the delayed runnable in onShake checks isFinishing
                    // before locating.
                    finish(); // finish当前activity
                }

            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (homePressReceiver != null) {
            // A failed unregister is logged rather than thrown, so teardown carries on to stop the
            // shake listener.
            try {
                unregisterReceiver(homePressReceiver);
            } catch (Exception e) {
                Log.e("com.bribetor.androidnma.activitypl", "unregisterReceiver homePressReceiver failure :" + e.getCause());
            }
        }
        if (mShakeListener != null) {
            mShakeListener.stop();
        }

    }

    @Override
    public void onBackPressed() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        finish();
        super.onBackPressed();
    }

    /**
     * 成功获取位置后返回位置坐标
     */
    public String getLocationCoordinateFromBD() {
        return "";
    }

    /**
     * 初始化定位 option
     */
    private void initLocationClientOption() {
        // Options are set again on every request. The 500 ms scan span asks the client to repeat
        // the fix at that interval once started.
        LocationClientOption lco = new LocationClientOption();
        lco.disableCache(true); // 禁用缓存
        lco.setAddrType("all");// 设置地址信息
        lco.setCoorType("bd09ll");// 设置坐标系
        lco.setProdName("nma"); // 设置定位使用的产品名称
        lco.setScanSpan(500);// 设置定时定位 毫秒
        lco.setOpenGps(true);// 设置打开GPS及基站定位
        lco.setPriority(1);
        mLocationClient.setLocOption(lco);
    }

    /**
     * 获取当前位置信息
     */
    private void getPosition() {
        // Order here: start the client, apply options, then request a fix. submitData is the only
        // method in this class that takes a result string.
        if (mLocationClient != null) {
            mLocationClient.start();
            initLocationClientOption();
            mLocationClient.requestLocation();
        } else {
            showToast(activity, "定位发起失败!", INFO, 0);
        }

    }

    /**
     * 检测GPS是否打开
     *
     * @return
     */
    private boolean GPSIfOpened() {
        LocationManager alm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * 播放声音
     *
     * @param sound
     * @param number
     */
    public void playSound(int sound, int number) {
        // Both channel volumes are set to the media stream's current volume index, not its
        // maximum. The number argument is the loop count, where 0 plays once. A key other than 1
        // to 3 gets null from the map and throws when unboxed.
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC); // 返回媒体音量的当前值
        Log.e("volume",audioMaxVolumn + "");
        mSoundPool.play(mSoundHashMap.get(sound), audioMaxVolumn, audioMaxVolumn, 1, number, 1.0f);
    }

    /**
     * 显示自定义 dialog(用于获取定位信息)
     */
    public void display_local() {
        // Creates the dialog only when none exists, so repeated calls don't stack dialogs.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.show(this, "", "正在获取位置信息...", true);
        }
    }

    /**
     * Posts to the main-thread handler. Only flag 2 closes the dialog; any other flag reaches the
     * handler and changes nothing.
     */
    public void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    /**
     * 加载进度
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Returns early when no dialog exists, so a late flag 2 is harmless. For example,
            // SaveAsync's success path sends flag 2, but its finally block clears progressDialog
            // before the message is handled.
            if (!Thread.currentThread().isInterrupted()) {
                //更新进度
                if (progressDialog == null) {
                    return;
                }
                switch (msg.what) {
                    case 2:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        break;

                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 提交非区域内数据
     */
    public void submitNotAreaData() {
        // Reuses strLoactionResult from the fix that got the out-of-area reply; no new location is
        // requested.
        mResutlType = "1";    //非区域签到
        new SaveAsync().execute();

    }

    /**
     * Receives the location result. A blank string or the literal failure text counts as no fix.
     */
    class SubmitData implements ShakeLocationInterface {

        @Override
        public void submitData(String strResult) {
            if (progressDialog != null) {
                // Flag 1 matches no case in the handler. With a fix the waiting dialog is replaced
                // in SaveAsync's onPreExecute; a failed fix closes it below with flag 2.
                sendMsg(1);
            }
            if (StringHelper.isNotBlank(strResult) && !strResult.equals("定位失败")) {
                strLoactionResult = strResult;
                new SaveAsync().execute();
            } else {
                // Failed fix: plays the no-match sound, closes the waiting dialog with flag 2,
                // drops the callback and re-enables shaking.
                playSound(3, 0);
                showToast(activity, "定位失败，请重试!", INFO, 1);
                sendMsg(2);
                shakeLocationInterface = null;
                mShakeListener.start();
            }

        }

    }

    /**
     * 保存数据
     */
    private class SaveAsync extends AsyncTask<String, Integer, Boolean> {
        private String msg = "";

        @Override
        protected void onPreExecute() {
            // Swaps the location-waiting dialog for a submitting dialog in the same field.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = CustomProgressDialog.show(ShakeToSignActivity.this, "", "正在提交数据,请稍候...", true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Runs off the main thread. A success code of 0 is the only outcome that returns
                // true; a null response, any other code or an exception returns false.
                resInfo = client.saveLocation(strLoactionResult, mResutlType);
                shakeLocationInterface = null;
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                msg = "提交数据失败！";
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            try {
                // On success, the result type resets to normal and shaking resumes before the
                // sound and the server's message.
                if (result) {
                    mShakeListener.start();
                    mResutlType = "";
                    sendMsg(2);
                    playSound(2, 0);
                    showToast(activity, resInfo.getMsg(), INFO, 1);

                } else {
                    if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
                        // The out-of-area case is recognised only by this exact server message
                        // text.
                        if (resInfo.getMsg().equals("签到失败,不在签到区域内")) {
                            final com.bribetor.components.AlertDialog mDialog = new com.bribetor.components.AlertDialog(ShakeToSignActivity.this);
                            mDialog.setTitle("提示")
                                    .setIcon(android.R.drawable.ic_menu_revert)
                                    .setMsg("您当前不在签到区域,是否提交当前位置信息?")
                                    .setLeftBtnText("确定").setRightBtnText("取消")
                                    .setLeftBtnListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Resubmits as out-of-area. The new SaveAsync decides
                                            // later whether shaking resumes.
                                            submitNotAreaData();
                                            mDialog.dismiss();
                                        }
                                    }).setRightBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mShakeListener.start();
                                    mDialog.dismiss();
                                }
                            });
                        } else {
                            // For any other server message, the message is shown as-is and shaking
                            // resumes.
                            playSound(3, 0);
                            showToast(activity, resInfo.getMsg(), INFO, 1);
                            mShakeListener.start();
                        }
                    } else {
                        playSound(3, 0);
                        showToast(activity, "提交签到数据失败!", INFO, 1);
                        mShakeListener.start();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                playSound(3, 0);
                showToast(activity, "保存签到数据失败!", INFO, 0);
                shakeLocationInterface = null;
            } finally {
                // Runs for every outcome, so no submitting dialog outlives the task.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

}
