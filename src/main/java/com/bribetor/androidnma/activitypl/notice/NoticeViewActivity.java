/*
 * Shows the detail screen for one notice. It reads the notice id and navigation flags from the
 * launching Intent, loads the notice in a background task, and fills in the title, date, HTML
 * body, attachments, audit note and comment bar from the response. The comment and audit
 * permission flags in that response set what the top-right button does: open the comment list,
 * open the audit dialog, show a popup menu with both, or hide itself. Audit decisions and comments
 * are each sent by their own AsyncTask through shared fields such as mAuditContent and the
 * inherited resInfo. Leaving the screen either starts MainActivity or returns RESULT_OK with the
 * current type position.
 */
package com.bribetor.androidnma.activitypl.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.service.AppWidgetService;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * @description 公告详情
 */
public class NoticeViewActivity extends BaseActivity
{
    
    /**
     * Comes from the "noticeId" extra. On a normal in-app launch it must be non-null and
     * non-empty, otherwise the activity shows an error toast and finishes. Every client call in
     * this class sends it.
     */
    private String noticeId;
    
    // 是否为未读公告
    private boolean unReadFlag;
    
    /**
     * Replaced by the "state" extra in onCreate, so it can become null. NoticeViewAsy compares it
     * against a literal only after a null check.
     */
    private String state = "";
    
    // 显示条目title名称
    private String titleName = "";
    
    private Button bottomButton;
    
    private EditText bottomEditText;
    
    private LinearLayout bottomLL;
    
    private NoticeClient client;
    
    private TextView noticeTitle;
    
    private TextView noticeDate;
    
    private TextView noticeAuditTit;
    
    private TextView noticeAuditCon;
    
    private TextView noticeIssue;
    
    private TextView noticeRange;
    
    private ScrollView noticeLayout;
    
    private WebView noticeContent;
    
    private LinearLayout fileView;
    
    private LinearLayout fileContains;
    
    private TextView clickTimes;
    
    /**
     * Filled by NoticeViewAsy with one FileInfo per entry of the response's INFO_FILE_LIST. It is
     * shown only when it holds at least one entry.
     */
    private List<FileInfo> fileList = new ArrayList<FileInfo>();
    
    /**
     * Comes from the "bIfFromHome" extra. When true, the "postion" extra is read, and
     * onBackPressed finishes without setting a result.
     */
    private boolean bIfFromHome;
    
    private String msg;
    
    private LayoutInflater mInflater;
    
    private boolean bIfBackToMain;// 从首页跳转则回到首页
    
    /**
     * Holds the raw AUDIT_RIGHT string from the response. Only the value "1" adds the audit entry.
     * SaveAsync sets it to "0" after a successful audit so that the entry disappears.
     */
    private String strAllAudit; // 审核权限标志
    
    /**
     * Holds the raw ALLOW_COMMENT string. Only the value "1" adds the comment menu entry and shows
     * the bottom comment bar.
     */
    private String allowCommont; // 允许评论标志
    
    private AlertDialog dialog;
    
    private AlertDialog.Builder builder;
    
    /**
     * Set by save or nOSave just before SaveAsync starts. The background task sends it, and
     * onPostExecute shows it as the audit note.
     */
    private String mAuditContent;
    
    /**
     * "1" marks an approval (save) and "2" a rejection (nOSave). It is sent with mAuditContent.
     */
    private String mAuditState;
    
    /**
     * Created only when both menu entries exist. In the single-comment case it can still be null,
     * which is why that touch handler checks for null before dismissing it.
     */
    private PopupWindow mPopupWindow;
    
    private FrameLayout mCanversLayout;
    
    private View mPopView;
    
    /**
     * Raw list of PopMenu entries that topRightMenu rebuilds on every call. Its size picks the
     * button mode, and SaveAsync reads it afterwards.
     */
    private List ls = new ArrayList();
    
    private String from;// 从widget跳转
    
    /**
     * Stays -1 unless the launch came from home. It is sent with the office-list refresh broadcast
     * after a load.
     */
    private int postion = -1;
    
    private String count;
    
    /**
     * Sent as "typeId" with the unread-count decrement broadcast, so the receiver knows which
     * category lost an unread item.
     */
    private String mTypeId;
    
    /**
     * Echoed back as "currentPos" in the RESULT_OK intent when the screen is left without going to
     * MainActivity.
     */
    private int mCurrentTypePos = 0;
    
    /**
     * Holds the final HTML passed to the WebView: the table style prefix followed by the rewritten
     * notice body.
     */
    String content;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.nitice_view);
        // Keeps the soft keyboard closed on open, even though the layout contains the comment
        // EditText.
        this.getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        activity = this;
        noticeId = getIntent().getStringExtra("noticeId");
        titleName = getIntent().getStringExtra("titleName");
        mTypeId = getIntent().getStringExtra("typeId");
        // Starts from the same extra as bIfFromHome. The widget branch below can later force it to
        // true.
        bIfBackToMain = this.getIntent().getBooleanExtra("bIfFromHome", false);
        bIfFromHome = this.getIntent().getBooleanExtra("bIfFromHome", false);
        mCurrentTypePos = getIntent().getIntExtra("currentPos", 0);
        if (bIfFromHome)
        {
            // Only home launches carry a list position, so other launches leave postion at -1.
            postion = getIntent().getIntExtra("postion", -1);
        }
        unReadFlag = getIntent().getBooleanExtra("unReadFlag", false);
        // 公告状态标识
        state = getIntent().getStringExtra("state");
        from = this.getIntent().getStringExtra("from");
        // 头部右侧按钮
        commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
        // A blank "from" means an in-app launch, which needs a noticeId. A non-blank "from" is a
        // widget launch, which loads only when a session id is already cached. If it is not,
        // neither initView nor the task runs.
        if (StringHelper.isBlank(from))
        {
            if (noticeId != null && !noticeId.equals(""))
            {
                // 判断session是否为空
                if (StringHelper.isBlank(Cache.SESSION_ID))
                {
                    // With no cached session id, assignCacheData is tried first. If it returns
                    // true, the page loads. If it returns false, the user sees a not-logged-in
                    // toast and the activity finishes.
                    if (assignCacheData())
                    {
                        initView();
                        new NoticeViewAsy().execute("");
                    }
                    else
                    {
                        showToast(activity, "您还没有登录!", Constants.TOAST_TYPE.ALERT,
                                0);
                        finish();
                    }
                }
                else
                {
                    initView();
                    new NoticeViewAsy().execute("");
                }
            }
            else
            {
                showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
                finish();
            }
        }
        else
        {
            // 从widget跳转，session不为空时加载详情
            if (!StringHelper.isBlank(Cache.SESSION_ID))
            {
                // Widget launches always return to MainActivity on back, whatever the extras said.
                bIfBackToMain = true;
                initView();
                new NoticeViewAsy().execute("");
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // There are three outcomes. If bIfBackToMain is set, MainActivity is started and this
        // activity finishes. If only bIfFromHome is set, it just finishes. Otherwise it finishes
        // with RESULT_OK and "currentPos". For example, a list launch with currentPos 3 returns 3
        // to the caller.
        if (bIfBackToMain || bIfFromHome)
        {
            if (bIfBackToMain)
            {
                intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
                finish();
            }
            else
            {
                finish();
            }
        }
        else
        {
            intent = new Intent();
            intent.putExtra("currentPos", mCurrentTypePos);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
    
    /**
     * @Title: initView
     * @Description:初始化页面
     * @return: void
     */
    private void initView()
    {
        // Called only after the launch checks pass. It must run before NoticeViewAsy, because
        // onPostExecute writes into the views found here. A blank title falls back to the default
        // heading.
        if (StringHelper.isBlank(titleName))
        {
            titleName = "公告详情";
        }
        initCommonTopBar(titleName);
        noticeTitle = (TextView) findViewById(R.id.noitce_view_title);
        // Lets a long title scroll inside its TextView instead of being cut off.
        noticeTitle.setMovementMethod(ScrollingMovementMethod.getInstance());
        noticeDate = (TextView) findViewById(R.id.notice_view_date_content);
        noticeAuditTit = (TextView) findViewById(R.id.notice_view_audit_title);
        noticeAuditCon = (TextView) findViewById(R.id.notice_view_audit_content);
        noticeContent = (WebView) findViewById(R.id.notice_view_content);
        // The server's HTML body is rendered with JavaScript turned off.
        noticeContent.getSettings().setJavaScriptEnabled(false);
        noticeIssue = (TextView) findViewById(R.id.notice_view_issue_content);
        noticeRange = (TextView) findViewById(R.id.notice_view_range_content);
        fileView = (LinearLayout) findViewById(R.id.file_view);
        fileContains = (LinearLayout) findViewById(R.id.file_contains);
        clickTimes = (TextView) findViewById(R.id.notice_view_click_time);
        bottomLL = (LinearLayout) findViewById(R.id.nitice_view_bottom_ll);
        bottomEditText = (EditText) findViewById(R.id.nitice_view_bottom_edt);
        bottomButton = (Button) findViewById(R.id.nitice_view_bottom_btn);
        bottomButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Input is trimmed before it is checked. Blank text is rejected, and so is any
                // text containing '<' or '>'. For the angle brackets, the first occurrence is
                // selected so the user can see it: for "a<b" the selection is 1 to 2.
                String content = bottomEditText.getText().toString().trim();
                if (StringHelper.isBlank(content))
                {
                    showToast(activity, "请输入评论内容!", Constants.TOAST_TYPE.ALERT, 0);
                }
                else if (content.indexOf("<") > -1)
                {
                    showToast(activity, "请不要输入特殊字符!",
                            Constants.TOAST_TYPE.ALERT, 0);
                    bottomEditText.setSelection(content.indexOf("<"),
                            content.indexOf("<") + 1);
                }
                else if (content.indexOf(">") > -1)
                {
                    showToast(activity, "请不要输入特殊字符!",
                            Constants.TOAST_TYPE.ALERT, 0);
                    bottomEditText.setSelection(content.indexOf(">"),
                            content.indexOf(">") + 1);
                }
                else
                {
                    // The task reads the text again from bottomEditText on its background thread,
                    // not from this local variable.
                    new submitCommentAsync().execute("");
                }
            }
        });
        
        // 后退事件
        commonTopBackBtn.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
                // Unlike onBackPressed, this checks only bIfBackToMain. Any launch not forced to
                // MainActivity returns RESULT_OK with "currentPos", and finish runs in both cases.
                if (bIfBackToMain)
                {
                    intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                }
                else
                {
                    intent = new Intent();
                    intent.putExtra("currentPos", mCurrentTypePos);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });
    }
    
    /**
     * 
     * @Title: noticeTile
     * @Description: 控制公告标题栏显示
     * @param @param title
     * @return void 返回类型
     * @throws
     */
    private void noticeTile(String title)
    {
        // Titles longer than 30 characters get a fixed height of 100. Shorter titles keep their
        // layout height.
        if (title.length() > 30)
        {
            noticeTitle.setHeight(100);
        }
    }
    
    /**
     * 
     * @Title: topRightMenu
     * @Description: 选择头部右图标
     * @return void 返回类型
     * @throws
     */
    @SuppressWarnings("unchecked")
    public void topRightMenu()
    {
        // Entry id 2 is the comment list and id 3 is audit. Each is added only when its flag is
        // exactly "1", so the list holds zero, one or two entries.
        ls = new ArrayList();
        if (StringHelper.isNotBlank(allowCommont)
                && allowCommont.equals("1"))
        {
            ls.add(new PopMenu(2, "    评论",
                    R.drawable.comment_list_pressed));
        }
        if (StringHelper.isNotBlank(strAllAudit))
        {
            if (strAllAudit.equals("1"))
            {
                ls.add(new PopMenu(3, "    审核",
                        R.drawable.comment_list_pressed));
            }
        }
        // With exactly one entry, the button acts directly and needs no popup. The click listener
        // is cleared first so that only the touch listener reacts. allowCommont is checked again
        // to find out which entry it is.
        if (ls.size() == 1)
        {
            commonTopOptBtn.setOnClickListener(null);
            if (StringHelper.isNotBlank(allowCommont)
                    && allowCommont.equals("1"))
            {
                commonTopOptBtn
                        .setBackgroundResource(R.drawable.comment_list_normal);
                commonTopOptBtn.setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // The comment list starts on ACTION_DOWN, and the pressed drawable stays
                        // until ACTION_UP restores the normal one. Returning false leaves the
                        // event unconsumed.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            if (mPopupWindow != null)
                            {
                                mPopupWindow.dismiss();
                            }
                            v.setBackgroundResource(R.drawable.comment_list_pressed);
                            Intent intent = new Intent();
                            intent.setClass(activity,
                                    NoticeCommentListActivity.class);
                            intent.putExtra("noticeId", noticeId);
                            startActivity(intent);
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            v.setBackgroundResource(R.drawable.comment_list_normal);
                        }
                        return false;
                    }
                });
            }
            else
            {
                commonTopOptBtn
                        .setBackgroundResource(R.drawable.audit_top_normal);
                commonTopOptBtn.setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Same press pattern for audit: the dialog opens on ACTION_DOWN, and
                        // ACTION_UP restores the normal drawable.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.setBackgroundResource(R.drawable.audit_top_pressed);
                            audit();
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            v.setBackgroundResource(R.drawable.audit_top_normal);
                        }
                        return false;
                    }
                });
            }
        }
        else if (ls.size() > 1)
        {
            // With two entries, a popup menu is built from its own layout. The rl_canvers frame is
            // an overlay shown while the popup is open.
            mInflater = LayoutInflater.from(activity);
            mPopView = mInflater.inflate(R.layout.notice_view_menu, null);
            mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);
            // The popup is created focusable, with full width and content height.
            mPopupWindow = new PopupWindow(mPopView,
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            setBtnRight(R.drawable.skin_conversation_title_right_btn);
            // However the popup closes, this listener hides the overlay and resets the right
            // button's icon.
            mPopupWindow.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    mCanversLayout.setVisibility(View.GONE);
                    setBtnRight(R.drawable.skin_conversation_title_right_btn);
                }
            });
            commonTopOptBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setPopWindow(mPopupWindow, commonTopOptBtn);
                    // Below API level 11 the overlay's background colour is set from resources
                    // before it is shown. On newer versions it is only made visible.
                    if (android.os.Build.VERSION.SDK_INT < 11)
                    {
                        mCanversLayout.setBackgroundColor(getResources()
                                .getColor(R.color.common_zhezhao_color));
                        mCanversLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCanversLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            mPopView.findViewById(R.id.notice_view_comment)
                    .setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Both popup entries dismiss the popup and hide the overlay before
                            // acting, so the overlay does not stay over the next screen or dialog.
                            mPopupWindow.dismiss();
                            mCanversLayout.setVisibility(View.GONE);
                            Intent intent = new Intent();
                            intent.setClass(activity,
                                    NoticeCommentListActivity.class);
                            intent.putExtra("noticeId", noticeId);
                            startActivity(intent);
                        }
                    });
            mPopView.findViewById(R.id.notice_view_audit)
                    .setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mPopupWindow.dismiss();
                            mCanversLayout.setVisibility(View.GONE);
                            audit();
                        }
                    });
        }
        else
        {
            // With no entries, the right button is hidden.
            commonTopOptBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * 
     * @Title: save
     * @Description: 审核通过功能
     * @return void 返回类型
     * @throws
     */
    public void save(String strAuditContent)
    {
        mAuditContent = "";
        // Only the exact empty string gets the default approval text. Any other input, even
        // whitespace, is sent as typed. For example, "" becomes the default text, while "ok" stays
        // "ok".
        if (strAuditContent.equals(""))
        {
            strAuditContent = "审核通过！";
            mAuditContent = strAuditContent;
        }
        else
        {
            mAuditContent = strAuditContent;
        }
        mAuditState = "1";
        new SaveAsync().execute("");
    }
    
    /**
     * The rejection twin of save: the same empty-string defaulting but with the rejection text,
     * and mAuditState "2" instead of "1".
     */
    public void nOSave(String strAuditContent)
    {
        mAuditContent = "";
        if (strAuditContent.equals(""))
        {
            strAuditContent = "审核不通过！";
            mAuditContent = strAuditContent;
        }
        else
        {
            mAuditContent = strAuditContent;
        }
        mAuditState = "2";
        new SaveAsync().execute("");
    }
    
    /**
     * 
     * @Title: audit
     * @Description: 审核功能入口
     * @return void 返回类型
     * @throws
     */
    public void audit()
    {
        // Reuses the sign-edit dialog layout as an audit form. The submit button becomes "pass"
        // and calls save, the middle button is shown as "reject" and calls nOSave, and cancel just
        // closes the dialog.
        mInflater = LayoutInflater.from(activity);
        final View view = mInflater.inflate(R.layout.mine_person_infor_modify_sign,
                null);
        ((TextView) view.findViewById(R.id.alert_dialog_title_tv))
                .setText("审核意见");
        final EditText mUserSignET = (EditText) view
                .findViewById(R.id.mine_person_infor_modify_sign_et);
        mUserSignET.setHint("");
        Button signSubmit = (Button) view
                .findViewById(R.id.mine_person_infor_modify_submit);
        signSubmit.setText("通过");
        Button signCancel = (Button) view
                .findViewById(R.id.mine_person_infor_modify_cancel);
        signCancel.setText("取消");
        Button middleButton = (Button) view
                .findViewById(R.id.mine_person_infor_modify_middle);
        middleButton.setVisibility(View.VISIBLE);
        middleButton.setText("不通过");
        signSubmit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String mUserSignTemp = mUserSignET.getText().toString();
                save(mUserSignTemp);
                // The dialog field is assigned below, before show(), so it is set by the time any
                // button can be pressed.
                dialog.dismiss();
            }
        });
        middleButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                String mUserSignTemp = mUserSignET.getText().toString();
                nOSave(mUserSignTemp);
                dialog.dismiss();
            }
        });
        signCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // Each call makes a new builder and dialog and replaces both fields. The button handlers
        // always dismiss the latest dialog.
        builder = new AlertDialog.Builder(activity);
        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
    }
    
    /**
     * <p>
     * Title: SaveAsync
     * </p>
     * <p>
     * Description:保存审核结果
     * </p>
     * 
     */
    private class SaveAsync extends AsyncTask<String, Integer, Boolean>
    {
        
        @Override
        protected void onPreExecute()
        {
            // 提交前进行处理操作
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            progressDialog = CustomProgressDialog.show(activity, "",
                    "正在保存意见，请稍候...", false);
        }
        
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                NoticeClient noticeClient = new NoticeClient();
                // Success code 0 is the only result that returns true. A null response or any
                // other code falls through to false.
                resInfo = noticeClient.submitAudit(noticeId, mAuditContent, mAuditState);
                if (resInfo != null && resInfo.getSuccess() == 0)
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast(activity, "审核失败!", Constants.TOAST_TYPE.ALERT, 0);
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                // On false, nothing on screen changes apart from dismissing the progress dialog in
                // finally.
                if (result)
                {
                    noticeAuditTit.setVisibility(View.VISIBLE);
                    noticeAuditCon.setVisibility(View.VISIBLE);
                    noticeAuditCon.setText(mAuditContent);
                    // Decides whether audit was the only remaining option. For example, with both
                    // flags "1", ls has two entries, so the else branch sets strAllAudit to "0"
                    // and the rebuilt menu becomes a direct comment button. With audit alone, ls
                    // has one entry and strAllAudit is "1", so the else branch runs and the
                    // rebuild finds no entries and hides the button.
                    if (ls.size() < 2 && strAllAudit.equals("0")
                            && allowCommont.equals("0"))
                    {
                        commonTopOptBtn.setVisibility(View.GONE);
                    }
                    else
                    {
                        strAllAudit = "0";
                        topRightMenu();
                    }
                    showToast(activity, "审核成功！", Constants.TOAST_TYPE.INFO, 0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast(activity, "审核失败!", Constants.TOAST_TYPE.ALERT, 0);
            }
            finally
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * 
     * @ClassName: NoticeViewAsy
     * @Description: 查询公告内容
     */
    private class NoticeViewAsy extends AsyncTask<String, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress dialog is stored in the shared progressDialog field, which
            // onPostExecute dismisses in finally.
            progressDialog = CustomProgressDialog.show(activity, "",
                    "正在获取公告详情,请稍候...");
        }
        
        @Override
        protected Boolean doInBackground(String... params)
        {
            client = new NoticeClient();
            try
            {
                // Returns true whenever noticeView does not throw, even when the response is null
                // or reports failure. onPostExecute handles those cases.
                resInfo = client.noticeView(noticeId);
                if (unReadFlag)
                {
                    // Only an unread notice sends NOTIFY_REFRESH after it has been fetched.
                    sendBroadcast(new Intent(
                            "com.bribetor.nma.action.NOTIFY_REFRESH"));
                }
                else
                {
                    if (state != null && state.equals("未读"))
                    {
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            try
            {
                // After any fetch that did not throw, this sends the office-list refresh with
                // postion and starts AppWidgetService. For an unread notice it also sends an
                // unread-count change of -1 for mTypeId.
                if (result)
                {
                    // 通知列表刷新
                    Intent noticeIntent = new Intent(
                            "com.bribetor.REFRESH_OFFICE_LIST");
                    noticeIntent.putExtra("postion", postion);
                    sendBroadcast(noticeIntent);
                    
                    startService(new Intent(getApplicationContext(),
                            AppWidgetService.class));
                    
                    // 如果变成已读通知分类中的未读数量发生变化
                    // 1.先检查此公告是否为未读
                    // 2.发送广播
                    if (unReadFlag)
                    {
                        Intent unreadIntent = new Intent(
                                "com.bribetor.REFRESH_TYPE_UNREAD");
                        unreadIntent.putExtra("num", -1);
                        unreadIntent.putExtra("typeId", mTypeId);
                        sendBroadcast(unreadIntent);
                    }
                    
                    if (resInfo != null
                            && resInfo.getSuccess() == 0)
                    {
                        noticeTitle.setText(resInfo.getString("BULLETIN_TITLE"));
                        noticeDate.setText(resInfo.getString("SEND_TIME"));
                        String audit_state = resInfo.getString("AUDIT_STATE");
                        allowCommont = resInfo.getString("ALLOW_COMMENT");
                        strAllAudit = resInfo.getString("AUDIT_RIGHT");
                        // This style rule is placed before the body so that tables in the notice
                        // draw with collapsed 2px borders.
                        String contentStyle = "<style type=text/css> table{ border-collapse:collapse;}   th, td{   border: 2px solid ;} </style>";
                        content = resInfo.getString("BULLENIN_CONTENT");
                        // 行高为0时改为20px显示
                        content = content.replaceAll(
                                "style=\"line-height: 0px;\"",
                                "style=\"line-height: 20px;\"");
                        content = content.replaceAll(
                                "style'line-height: 0px;'",
                                "style='line-height: 20px;'");
                        // Image paths relative to "../../" are made absolute by putting getOaUrl()
                        // in front. For example, src="../../img/a.png" becomes
                        // src="<getOaUrl()>/../../img/a.png". In the replacement string, each
                        // backslash-dot gives a plain dot.
                        String t_content = content.replaceAll(
                                "src=\"\\.\\./\\.\\./", "src=\"" + getOaUrl()
                                        + "/\\.\\./\\.\\./");
                        content = contentStyle + t_content;
                        // With a null base URL, only the absolute paths made above can load.
                        noticeContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                        noticeContent.setScrollBarStyle(0);
                        noticeContent.setVisibility(View.VISIBLE);
                        noticeIssue.setText(resInfo.getString("SEND_PERSON"));
                        noticeRange.setText(resInfo.getString("SCOPE_STATE"));
                        clickTimes.setText(resInfo.getString("CLICK_NUM"));
                        // This local list hides the ls field that holds the menu entries. The
                        // field is not changed here.
                        List<Map<String, String>> ls = resInfo
                                .getList("INFO_FILE_LIST");
                        if (ls != null && ls.size() > 0)
                        {
                            // Each attachment map becomes one FileInfo read by key. A key that is
                            // missing leaves that property null.
                            for (int i = 0; i < ls.size(); i++)
                            {
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.setFileId(ls.get(i).get(
                                        "INFO_FILE_ID"));
                                fileInfo.setFileName(ls.get(i).get(
                                        "INFO_FILE_TITLE"));
                                fileInfo.setFileType(ls.get(i).get(
                                        "INFO_FILE_TITLE"));
                                fileInfo.setFileSize(ls.get(i).get(
                                        "INFO_FILE_SIZE"));
                                fileInfo.setaUrl(ls.get(i).get("INFO_FILE_URL"));
                                fileList.add(fileInfo);
                            }
                        }
                        if (fileList != null && fileList.size() > 0)
                        {
                            fileView.setVisibility(View.VISIBLE);
                            setFileRowView(fileContains, activity, fileList, 1);
                        }
                        // A non-empty AUDIT_STATE makes the audit title and content visible.
                        // Otherwise they keep their layout visibility.
                        if (audit_state != null && !audit_state.equals(""))
                        {
                            noticeAuditTit.setVisibility(View.VISIBLE);
                            noticeAuditCon.setVisibility(View.VISIBLE);
                            noticeAuditCon.setText(resInfo
                                    .getString("AUDIT_STATE"));
                        }
                        if (StringHelper.isNotBlank(allowCommont)
                                && allowCommont.equals("1"))
                        {
                            bottomLL.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            bottomLL.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Only the text after the first colon is kept. For example, "E01:Not
                        // found" becomes "Not found". With no response at all, a fixed failure
                        // message is used.
                        String errorMsg = resInfo != null ? resInfo.getMsg() : "获取公告详情失败！";
                        if (errorMsg.contains(":"))
                        {
                            errorMsg = errorMsg.substring(
                                    errorMsg.indexOf(":") + 1,
                                    errorMsg.length());
                        }
                        showToast(activity, errorMsg, Constants.TOAST_TYPE.ALERT, 0);
                    }
                    // Runs for both the success and the failure response. On failure the flags
                    // keep their earlier values, which are null on the first load, so the button
                    // ends up hidden.
                    topRightMenu();
                }
                else
                {
                    showToast(activity, "获取公告详情失败！",
                            Constants.TOAST_TYPE.ALERT, 0);
                    // A failed load that started from the widget sends the user to MainActivity
                    // instead of leaving an empty detail page.
                    if (StringHelper.isNotBlank(from)
                            && from.equals("widget"))
                    {
                        startActivity(new Intent(NoticeViewActivity.this,
                                MainActivity.class));
                    }
                }
            }
            catch (Exception e)
            {
                if (StringHelper.isNotBlank(from)
                        && from.equals("widget"))
                {
                    startActivity(new Intent(NoticeViewActivity.this,
                            MainActivity.class));
                }
                e.printStackTrace();
            }
            finally
            {
                // Runs on every path, so the loading dialog from onPreExecute always closes.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * <p>
     * Title: submitCommentAsync
     * </p>
     * <p>
     * Description:底部提交评论异步线程
     * </p>
     * 
     */
    class submitCommentAsync extends AsyncTask<String, Integer, Boolean>
    {
        
        @Override
        protected void onPreExecute()
        {
            // Disabling the button stops duplicate submissions while the request runs. The finally
            // block in onPostExecute always enables it again.
            bottomButton.setEnabled(false);
        }
        
        @Override
        protected Boolean doInBackground(String... arg0)
        {
            client = new NoticeClient();
            try
            {
                // Sends the trimmed text again. A success code of 0 is the only result that
                // returns true.
                resInfo = client.addComment(noticeId, bottomEditText.getText()
                        .toString().trim());
                if (resInfo != null && resInfo.getSuccess() == 0)
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // msg is set only when an exception is thrown. A plain failed response leaves it
                // unchanged, and the generic message is shown when it is blank.
                msg = "提交评论失败!";
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if (result)
                {
                    showToast(activity, "发表评论成功!", Constants.TOAST_TYPE.INFO,
                            0);
                    // The input is cleared only after a successful post, so failed text stays for
                    // a retry.
                    bottomEditText.setText("");
                }
                else
                {
                    if (StringHelper.isNotBlank(msg))
                    {
                        showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 0);
                    }
                    else
                    {
                        showToast(activity, "提交评论失败!",
                                Constants.TOAST_TYPE.ALERT, 0);
                    }
                }
            }
            catch (Exception e)
            {
                showToast(activity, "提交评论失败!", Constants.TOAST_TYPE.ALERT, 0);
            }
            finally
            {
                bottomButton.setEnabled(true);
            }
        }
        
    }
}
