/*
 * Shows one calendar schedule entry fetched by its id, lets the user open it for editing, and
 * deletes it remotely and then locally. onCreate reads the launch extras and, given a calendarId,
 * wires the views and starts CalViewTask; its background step fills the shared string fields,
 * which initData then writes into the views. Editing goes through CalendarEditActivity: forClick
 * packs the fields into extras, and onActivityResult reloads them from the returned bundle before
 * calling initData again. Deletion runs a confirmation dialog, then deleteRemoteTask, and on
 * success deleteLocal prunes Cache.calendarList. The bIfFromHome flag decides whether leaving
 * returns to MainActivity or hands a result to the caller.
 */
package com.bribetor.androidnma.activitypl.calendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.androidnma.db.CalendarDBHelper;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.Map;

/**日程管理查看
 *
 */
public class CalendarViewActivity extends BaseActivity {
    private LinearLayout categoryLL;
    private CalendarDBHelper dbHelper;
    private View categoryView;
    /**
     * Set from the edit screen's returned bundle; when true, the top-left button reports RESULT_OK
     * and sends the refresh broadcast on exit.
     */
    private boolean edit = false;
    //标题
    private TextView titleTv;
    //正文
    private TextView contentTv;
    //日程分类
    private TextView categoryTextView;
    /**开始时间*/
    private TextView startTimeTv;
    /**结束时间*/
    private TextView endTimeTv;
    private TextView endDateTv;
    /**是否重要*/
    private TextView importTv;
    /**提醒类型*/
    private TextView remindTypeTv;
    /**提醒时间*/
    private TextView remindTimeTv;

    private Button editButton;
    /**请求码*/
    private static final int TRANSFER = 1;
    /**
     * Read from the "ID" extra, -1 when absent, and passed to deleteLocal.
     */
    private int id;
    /**
     * List position from the "pos" extra (-1 when absent), returned in the result intent after a
     * delete when the screen was not opened from home.
     */
    private int pos;
    // 用于接收返回的结果
    private Map<String, String> calDetail;
    /**
     * 日历ID
     */
    private String calendarId;
    /**
     * 取出来的标题
     */
    private String title;
    /**
     *内容
     */
    private String content;
    /**
     * 分类ID
     */
    private String categoryId;
    /**
     * 分类名称
     */
    private String categoryName;
    /**
     * 提醒类型
     */
    private String remindType;
    /**
     * 提醒时间-->跟remindType关联
     */
    private String remindTime;
    /**
     * 开始时间
     */
    private String startTime;
    /**
     * 结束时间
     */
    private String endTime;
    /**
     * 是否重要
     */
    private String isImport;
    private String cId;
    private CalendarClient client;
    /**
     * True when launched with "bIfFromHome"; leaving then starts MainActivity instead of only
     * setting a result for the caller.
     */
    private boolean bIfFromHome = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app_calendar_view);
        // Stored in the inherited activity field, which every showToast call in this class uses as
        // its context.
        activity = CalendarViewActivity.this;  
        Intent intent = getIntent();
        id = intent.getIntExtra("ID", -1);
        this.pos = intent.getIntExtra("pos", -1);
        bIfFromHome = intent.getBooleanExtra("bIfFromHome", false);
        calendarId = intent.getStringExtra("calendarId");
        // Without a calendarId nothing is loaded: client, dbHelper and the views stay unset, the
        // toast explains why, and the screen closes.
        if (calendarId == null) {
            showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
            finish();
        } else {
            client = new CalendarClient();
            dbHelper = new CalendarDBHelper(this);
            this.initLayout();
        }

        // Only when initLayout did not run does this listener go on the top-left button; otherwise
        // initLayout's listener stays in place.
        if (calendarId == null)
        findViewById(R.id.common_top_panel_left_btn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        back();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the views and the two top-bar buttons, then starts loading the detail; it runs only
     * when onCreate received a calendarId.
     */
    private void initLayout() {
        //标题
        TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
        tvtitlename.setText(getResources().getString(R.string.top_title_calendar_view));

        //右侧按钮
        commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
        commonTopOptBtn.setBackgroundResource(R.drawable.common_top_del);
        commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                delete();
            }
        });
        titleTv = (TextView) findViewById(R.id.tv_title);
        contentTv = (TextView) findViewById(R.id.tv_content);
        categoryTextView = (TextView) findViewById(R.id.tv_category);
        categoryLL = (LinearLayout) findViewById(R.id.calendar_view_category_ll);
        categoryView = (View) findViewById(R.id.calendar_view_category_view);
        //编辑按钮
        editButton = (Button) findViewById(R.id.btn_edit);
        startTimeTv = (TextView) findViewById(R.id.tv_startTime);
        endTimeTv = (TextView) findViewById(R.id.tv_endTime);
        importTv = (TextView) findViewById(R.id.tv_isImport);
        remindTypeTv = (TextView) findViewById(R.id.tv_remindType);
        remindTimeTv = (TextView) findViewById(R.id.tv_remindTime);
        Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
        // Both setResult calls can run; the later RESULT_OK wins over RESULT_CANCELED whenever an
        // edit was saved, so the caller refreshes only after a change.
        ivback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!bIfFromHome) {
                    setResult(RESULT_CANCELED);
                }
                if (edit) { //如果有编辑（修改成功）数据,再给返回值
                    setResult(RESULT_OK, new Intent());
                    CalendarViewActivity.this.sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
                }
                finish();
            }
        });
        //获取详细数据的接口
        new CalViewTask().execute("");
    }
    //请求接口后给各个数据对象赋值
    private void initData() {
        try {
            if (calendarId != null) {
                editButton.setVisibility(View.VISIBLE);
                titleTv.setText(content);
                startTimeTv.setText(startTime);
                endTimeTv.setText(endTime);
                // Only the exact string "1" counts as important; any other non-null value shows
                // the ordinary label.
                importTv.setText(isImport.equals("1") ? "重要" : "一般");
                // Both lookups fall back to the first text entry when the stored value matches
                // nothing, so an unknown code still shows some label.
                remindTypeTv.setText(getRemindType(remindType));
                remindTimeTv.setText(getRemindTime(remindTime));
                if (!StringHelper.isBlank(remindType)) {
                    findViewById(R.id.layout_end_date).setVisibility(View.VISIBLE);
                } else
                    findViewById(R.id.layout_end_date).setVisibility(View.VISIBLE);
            } else {
                // Reached when the fetched detail had no CALENDAR_ID, because CalViewTask
                // overwrites calendarId with that map entry.
                showToast(activity, "该日程还没有同步过,请手动同步后查看!", Constants.TOAST_TYPE.ALERT, 0);
                finish();
            }
        } catch (Exception e) {
            showToast(activity, "日程类型出错!", Constants.TOAST_TYPE.ALERT, 0);
            finish();
        }
    }

    /**
     * Only the edit button is handled here; the current field values go to the editor as extras so
     * it opens pre-filled.
     */
    public void forClick(View v) {
        if (v.getId() == R.id.btn_edit) {
            this.intent = new Intent(this, CalendarEditActivity.class);
            intent.putExtra("bIfEdit", true);
            intent.putExtra("calendarId", calendarId);
            intent.putExtra("remindStatus", remindType);
            // A blank remindTime or isImport (a schedule saved without them) opens the edit
            // screen at its default, 0; any other value must be a numeric string.
            intent.putExtra("remindTime", StringHelper.isBlank(remindTime) ? 0 : Integer.parseInt(remindTime));
            intent.putExtra("isImport", StringHelper.isBlank(isImport) ? 0 : Integer.parseInt(isImport));
            intent.putExtra("content", content);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            // TRANSFER is the request code that onActivityResult checks before reading the
            // returned bundle.
            startActivityForResult(intent, TRANSFER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK for TRANSFER, data is taken to be non-null; every field is replaced from
        // its extras, so a key the editor leaves out becomes null.
        if (resultCode == RESULT_OK && requestCode == TRANSFER) {
            Bundle bundle = data.getExtras();
            calendarId = bundle.getString("calendarId");
            remindType = bundle.getString("remindType");
            remindTime = bundle.getString("remindTime");
            isImport = bundle.getString("isImport");
            content = bundle.getString("content");
            startTime = bundle.getString("startTime");
            endTime = bundle.getString("endTime");
            edit = bundle.getBoolean("edit");
            this.initData();
        }
    }

    /**
     * 返回提醒类型的提示文字
     *
     * @param type
     * @return
     */
    private String getRemindType(String type) {
        // Finds the position of type in remind_type_value and returns the entry at the same
        // position in remind_type_text, so the two arrays must be parallel. Example: type equal to
        // value[2] returns text[2]; a null or unmatched type leaves index at 0.
        int index = 0;
        String[] value = getResources().getStringArray(R.array.remind_type_value);
        for (int i = 0; i < value.length; i++) {
            if (value[i].equals(type)) {
                index = i;
                break;
            }
        }
        return getResources().getStringArray(R.array.remind_type_text)[index];
    }

    /**
     * Same parallel-array lookup over remind_time_value and remind_time_text; String.valueOf turns
     * a null time into "null" rather than throwing, so a missing time falls to entry 0.
     */
    private String getRemindTime(String time) {
        int index = 0;
        String[] value = getResources().getStringArray(R.array.remind_time_value);
        for (int i = 0; i < value.length; i++) {
            if (String.valueOf(time).equals(value[i])) {
                index = i;
                break;
            }
        }
        return getResources().getStringArray(R.array.remind_time_text)[index];
    }

    /**
     * The left "确定" button starts the remote delete and closes the dialog; the right "取消" button
     * only closes it, leaving the entry untouched.
     */
    private void delete() {
        final AlertDialog dialog = new AlertDialog(this);
        dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要删除本条日程吗？")
                .setLeftBtnText("确定").setRightBtnText("取消")
                .setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        new deleteRemoteTask()
                                .execute("");
                        dialog.dismiss();
                    }
                })
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Unlike the top-left button, this path never reports RESULT_OK, even after an edit.
     */
    @Override
    public void onBackPressed() {
        if (!bIfFromHome) {
            setResult(RESULT_CANCELED);
        }
        CalendarViewActivity.this.finish();
    }

    /**
     * Removes every cached entry whose CALENDAR_ID equals the current calendarId; whatever happens
     * there, the finally block still sets the result or goes home, and closes the screen.
     */
    private void deleteLocal(int id) {
        try {
            if (Cache.calendarList != null && Cache.calendarList.size() > 0) {
                for (int i = 0; i < Cache.calendarList.size(); i++) {
                    // A cached map without CALENDAR_ID throws here; the catch shows the message
                    // instead of crashing.
                    if (Cache.calendarList.get(i).get("CALENDAR_ID").equals(calendarId)) {
                        Cache.calendarList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
        } finally {
            // Callers that expect a result get RESULT_OK with pos so they can drop that row; a
            // launch from home instead goes back through back().
            if (!bIfFromHome) {
                intent = new Intent();
                intent.putExtra("pos", pos);
                setResult(RESULT_OK, intent);
            } else {
                back();
            }
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is consumed here; repeats from a held key fall through to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posted through the inherited handler, so it runs after the current callback finishes; when
     * opened from home, MainActivity is started before this screen finishes.
     */
    private void back() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bIfFromHome) {
                    startActivity(new Intent(CalendarViewActivity.this, MainActivity.class));
                }
                CalendarViewActivity.this.finish();
            }
        });
    }

    /**
     * Deletes the entry on the server; a success code of 0 counts as a successful delete, and any
     * other outcome leaves a message for the toast.
     */
    private class deleteRemoteTask extends AsyncTask<String, Integer, Boolean> {
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = CustomProgressDialog.show(CalendarViewActivity.this, "",
                    "正在删除数据,请稍候...", true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                // resInfo is an inherited field shared with CalViewTask; onPostExecute reads it
                // again for the success message.
                resInfo = client.delete(calendarId);

                if (resInfo != null && resInfo.getSuccess() == 0) {
                    return true;
                }
                // A null response gets a fixed failure text; a response with a non-zero code keeps
                // the server's own message.
                msg = resInfo != null ? resInfo.getMsg() : "日程删除失败";
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    deleteLocal(id);
                    // After a success, the server's message is shown when it has one; an empty
                    // message is replaced by a default success text.
                    msg = resInfo.getMsg();
                    if ("".equals(msg)) {
                        msg = "日程删除成功！";
                    }
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                    CalendarHelper.DATA_CHANGED = true;
                    refreshUnread("2700", -1);
                    // 重点,发广播,
                    sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
                    finish();
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
            } finally {
                // Done in finally so the progress dialog closes on success, failure, or an
                // exception in the block above.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Fetches the entry's detail and copies the CALENDAR map's values into the shared fields,
     * which initData then displays on the UI thread.
     */
    private class CalViewTask extends AsyncTask<String, Integer, Boolean> {
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = CustomProgressDialog.show(CalendarViewActivity.this, "",
                    "正在获取详情,请稍候...", true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                // The fields below are written on the background thread and read only after
                // onPostExecute runs, which orders the write before the read.
                resInfo = client.getView(calendarId);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    calDetail = resInfo.getMap("CALENDAR");
                    calendarId = calDetail.get("CALENDAR_ID");
                    content = calDetail.get("CONTENT");
                    startTime = calDetail.get("STARTTIME");
                    endTime = calDetail.get("ENDTIME");
                    isImport = calDetail.get("IMPORT");
                    remindType = calDetail.get("REMIND_STATUS");
                    remindTime = calDetail.get("REMIND_TIME");
                    return true;
                }
                msg = resInfo != null ? resInfo.getMsg() : "获取日程详情出错!";
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    initData();
                } else {
                    // An empty msg falls back to the response's own message before the alert is
                    // shown.
                    if ("".equals(msg)) {
                        msg = resInfo.getMsg();
                    }
                    showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
