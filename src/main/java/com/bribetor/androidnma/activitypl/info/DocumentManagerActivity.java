/*
 * Shows a browsable list of document folders and files for one of three groups, with search,
 * folder creation, upload, open/download, and batch move and delete. Every list load runs through
 * DocumentManagerAsync, which reads the shared fields id, group and searchTitle, pushes the folder
 * onto the idOrder stack and refills dmliArrayList for the adapter. Navigation pushes ids on
 * folder taps and pops them in pressReturn, while path mirrors the stack as a slash-separated
 * label. Batch operations move through moveState "0" (browse), "1" (choose items) and "2" (choose
 * target), and each server change ends by resetting the panels and reloading the list.
 */
package com.bribetor.androidnma.activitypl.info;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.adapter.DocumentManagerAdapter;
import com.bribetor.androidnma.client.DocumentManagerClient;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.domain.DocumentManagerListInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 描述： 我的文档
 */
public class DocumentManagerActivity extends BaseActivity {

    /**
     * Upper bound on a new folder name, compared with String.length() in the new-folder dialog, so
     * a 17-character name is rejected.
     */
    private static int FILE_NAME_LENGTH = 16;

    private Button myButton, unitButton;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private EditText newFolderEditText; // 新建文件夹 弹出框编辑文本
    private String newFolderName; // 新建文件夹名称
    private TextView newFolderTitle; // 新建文件夹 弹出框标题
    private Button newFolderBtnOk; // 新建文件夹 弹出框ok按钮
    private Button newFolderBtnCancel; // 新建文件夹 弹出框cancel按钮
    /**
     * Folder the next DocumentManagerAsync asks the server for; its onPreExecute pushes it onto
     * idOrder unless a search is active or the id is already on the stack.
     */
    private String id = "-1";// -1是根目录
    /**
     * Passed as-is to getDocumentList; initBeforeFirstRequest and initAfterMoveRequest set it,
     * together with the button styling and panel visibility.
     */
    private String group = "1";// 本地文档“1” 单位文档“0” 共享文档“docum_share”
    private String title = "我的文档"; // 标题
    /**
     * Display label for the current folder: a folder tap appends the folder name plus "/", and
     * pressReturn strips the last segment, so it matches idOrder only while both are changed
     * together.
     */
    private String path = "/我的文档/"; // 文档管理路径
    private DocumentManagerAdapter adapter;
    /**
     * Non-empty while search results are shown: the list request then carries it as a filter,
     * onPreExecute stops pushing ids, and pressReturn first leaves the search instead of going up
     * a folder.
     */
    private String searchTitle = "";// 搜索条件，空时为可浏览状态
    private TextView pathTextView; // 绝对路径框
    private ImageButton searchIB; // 搜索框清空按钮
    private TextView searchTV; // 搜索确定按钮
    private EditText searchEditText; // 搜索输入框
    private LinearLayout newLL, uploadLL, moveLL, deleteLL; // 新建， 上传，移动， 删除按钮
    private LinearLayout optionLL; // 上传按钮布局，设置长按菜单用
    private LinearLayout rightLL, moveLL2, moveCancleLL; // 按钮面板，
    private LinearLayout moveLLBottom; // 移动面板
    private Button moveToButton, allLL, reverseLL, submitLL, cancleLL; // 移动,
    private RelativeLayout rightRL;// 整个底部区域
    private View bottomView; // 底部整行显示区域
    private RelativeLayout topReturnRL;
    /**
     * Backing list for the adapter. Every reload clears and refills this same instance and then
     * calls notifyDataSetChanged; the item click handler and the batch operations index into it
     * directly.
     */
    private ArrayList<DocumentManagerListInfo> dmliArrayList = new ArrayList<DocumentManagerListInfo>();
    /**
     * Error text written by the background step of each task and shown as a toast in
     * onPostExecute; after an exception it holds the exception message.
     */
    private String msg;
    private DocumentManagerClient client = new DocumentManagerClient();
    private View viewLin;
    private final int REQUEST_DOCUMENT_OPTION = 13579; // 打开或下载标记号
    // 用来记录进入子目录的id，用返回时再返回到上一层时,追加进去，在返回时，用于请求的id
    private Stack<String> idOrder = new Stack<String>();
    private FileClient fileClient = new FileClient();
    /**
     * 移动状态 "0"：初始状态 "1"：移动源目录(移动，删除文件批量操作) "2":移动操作第二步
     */
    private String moveState = "0";
    /**
     * Ids of the checked items, each followed by a comma, for example "12,34,"; sent to
     * moveDocument and used to stop entering one of the selected folders while choosing a target.
     */
    private String moveParam = ""; // 移动传递参数
    /**
     * Top of idOrder when the move started; a target equal to it is refused unless the selection
     * came from a search.
     */
    private String moveSourceId = ""; // 移动源id
    private String moveTargetId = ""; // 移动目标id

    /**
     * Id, name and type of the file tapped last, kept across the option screen so its result can
     * start the download; cleared when the download screen returns.
     */
    private String downloadOrOpenId, downloadOrOpenName, downloadOrOpenType; // 点击后
    // 的打开或下载用
    private int[] pos; // 删除选中项存储数组
    /**
     * The three request codes differ so onActivityResult can tell the option, download and upload
     * screens apart.
     */
    private final int REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN = 147258; // 打开或下载返回的标志
    private final int REQUEST_DOCUMENT_UPLOAD = 239342; // 上传后返回的标志
    /**
     * Set when the target step of a move began from search results; moveAsync, the move-cancel
     * button and initBeforeFirstRequest clear it.
     */
    private Boolean ifSearchMove = false; // 是否为搜索后移动标志
    private String mPullOrUp = "00A";
    private String pageUpNum = "2";

    /**
     * When true, the next list load shows a progress dialog and clears the flag, so only the first
     * load after initBeforeFirstRequest or initAfterMoveRequest blocks with a dialog; later loads,
     * including pull-to-refresh, do not.
     */
    private boolean isDisplayLoadding = true;
    /**
     * Raw rows of the last successful list response; the finally block of DocumentManagerAsync
     * reads its size to decide whether to attach the empty view.
     */
    private List<Map<String, String>> listResult = new ArrayList<Map<String, String>>();

    /** 判定是否显示底部的批量操作面板 */
    private boolean ifShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws; the soft
        // keyboard is kept hidden when the screen opens.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.info_document_manager);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // activity, mPullToRefreshListView and mListViewNoDataLL are inherited fields that the
        // tasks and the showToast calls below rely on.
        activity = this;
        mPullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.pull_to_refresh_listview);
        mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
        // BOTH enables pulling from either end; the finally block of each list load resets the
        // mode from pageNextNum.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // init has to run first: it finds the views the labels and tasks use and calls
        // initBeforeFirstRequest("1"), which sets id to "-1" with an empty idOrder so the load
        // below pushes the root.
        init();

        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        ILoadingLayout endLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        startLabels.setPullLabel("松手刷新...");
        new DocumentManagerAsync().execute();
        // Both pull directions run the same request with the current id, group and searchTitle, so
        // a pull-up reloads the whole folder rather than fetching a further page.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // 更新“下拉刷新”最后刷新数据时间
                String label = DateUtils.formatDateTime(
                        getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // The last-updated label shows the current date and time in abbreviated form.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                new DocumentManagerAsync().execute();
            }
        });
    }


    /**
     * 初始化界面
     */
    private void init() {
        //设置标题
        title = getResources().getString(R.string.top_title_document_my);
        // The top-left button goes up a level or leaves a search; onResume sets the same listener
        // again.
        this.findViewById(R.id.common_top_two_panel_top_left_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                pressReturn();
            }
        });

        viewLin = findViewById(R.id.info_document_view);

        pathTextView = (TextView) findViewById(R.id.info_document_manager_path);

        // 包含 我的文档 单位文档 按钮
        myButton = (Button) this.findViewById(R.id.common_top_two_panel_left_btn);
        myButton.setOnClickListener(clickListener);
        unitButton = (Button) this.findViewById(R.id.common_top_two_panel_right_btn);
        unitButton.setOnClickListener(clickListener);
        // When the cache flag is "true", the left button is styled as selected;
        // initBeforeFirstRequest at the end of init restyles both buttons again for the chosen
        // group.
        if (Cache.IS_HAVE_RELATIVEORG != null) {
            if (Cache.IS_HAVE_RELATIVEORG.equals("true")) {
                myButton.setBackgroundResource(R.drawable.common_btn_left_pressed);
                unitButton.setBackgroundResource(R.drawable.common_btn_middle_normal);
                myButton.setTextColor(getResources().getColor(R.color.white));
                unitButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
            }
        }

        rightRL = (RelativeLayout) this.findViewById(R.id.document_manager_bottom_rl);
        rightLL = (LinearLayout) this.findViewById(R.id.document_manager_bottom_ll);

        newLL = (LinearLayout) this.findViewById(R.id.document_manager_ll_new);
        newLL.setOnClickListener(clickListener);
        uploadLL = (LinearLayout) this.findViewById(R.id.document_manager_ll_upload);
        uploadLL.setOnClickListener(clickListener);
        moveLL = (LinearLayout) this.findViewById(R.id.document_manager_ll_move);
        moveLL.setOnClickListener(clickListener);
        deleteLL = (LinearLayout) this.findViewById(R.id.document_manager_ll_delete);
        deleteLL.setOnClickListener(clickListener);

        allLL = (Button) this.findViewById(R.id.common_bottom_del_all);
        allLL.setOnClickListener(clickListener);
        reverseLL = (Button) this.findViewById(R.id.common_bottom_del_reverse);
        reverseLL.setOnClickListener(clickListener);
        submitLL = (Button) this.findViewById(R.id.common_bottom_del_del);
        submitLL.setOnClickListener(clickListener);
        cancleLL = (Button) this.findViewById(R.id.common_bottom_del_cancel);
        cancleLL.setOnClickListener(clickListener);

        // moveToButton looks up the same view id as submitLL, so relabeling it for move or delete
        // changes the submit button itself, and a click on it reaches the common_bottom_del_del
        // case.
        moveToButton = (Button) this.findViewById(R.id.common_bottom_del_del);

        moveLLBottom = (LinearLayout) this.findViewById(R.id.document_manager_bottom_ll2);
        moveLL2 = (LinearLayout) this.findViewById(R.id.document_manager_ll_move2);
        moveLL2.setOnClickListener(clickListener);
        moveCancleLL = (LinearLayout) this.findViewById(R.id.document_manager_ll_move_cancle);
        moveCancleLL.setOnClickListener(clickListener);

        topReturnRL = (RelativeLayout) this.findViewById(R.id.document_back_parent);
        topReturnRL.setOnClickListener(clickListener);

        optionLL = (LinearLayout) this.findViewById(R.id.layout_file_list);
        // Registering this layout for a context menu lets the upload button open the menu through
        // performLongClick.
        registerForContextMenu(optionLL);

        bottomView = findViewById(R.id.info_document_manager_bottom);

        // 搜索
        searchEditText = (EditText) findViewById(R.id.common_search_et);
        // The watcher reads searchTV and searchIB, which are assigned further down;
        // initBeforeFirstRequest at the end of init already calls setText("") on this field, which
        // fires the watcher, so those assignments must stay before that call.
        searchEditText.addTextChangedListener(new TextWatcher() {
            CharSequence tmp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                tmp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the search and clear buttons; non-empty text shows them only
                // when they are hidden, so further typing leaves them as they are.
                if (tmp.length() == 0) {
                    searchTV.setVisibility(View.GONE);
                    searchIB.setVisibility(View.GONE);
                } else if (searchTV.getVisibility() == View.GONE) {
                    searchTV.setVisibility(View.VISIBLE);
                    searchIB.setVisibility(View.VISIBLE);
                }
            }

        });

        searchTV = (TextView) findViewById(R.id.common_search_tv);
        searchTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Blank or whitespace-only input is refused with a toast and no request.
                if (searchEditText.getText().toString().trim().equals("")) {
                    showToast(activity, "请输入查询内容!", Constants.TOAST_TYPE.INFO, 0);
                } else {

                    // adapter exists whenever the list holds items, because the tasks that fill
                    // the list also create the adapter.
                    if (dmliArrayList.size() > 0) {
                        dmliArrayList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    searchTitle = searchEditText.getText().toString().trim();

                    // pageNum is an inherited field, reset to "1" for the new query.
                    pageNum = "1";
                    // onPreExecute pushes no id while searchTitle is set, so a search leaves
                    // idOrder unchanged and pressReturn can go back to the same folder.
                    new DocumentManagerAsync().execute();


                    InputMethodManager im = (InputMethodManager) searchEditText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        searchIB = (ImageButton) findViewById(R.id.common_search_clear_ib);
        searchIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides both search buttons;
                // searchTitle and the shown list stay as they were.
                searchEditText.setText("");
            }
        });
        // Starts on the "1" group with a fresh root stack; onCreate issues the first request
        // itself.
        initBeforeFirstRequest("1");
    }

    /**
     * One listener serves every button in the top bar and in the bottom panels, dispatching on the
     * view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 包含 我的文档 单位文档 按钮
                case R.id.common_top_two_panel_left_btn:
                    // Tags 1 and 2 map to groups "1" and "0"; each switch resets the stack to the
                    // root and reloads.
                    sortBtnPressed(1);
                    break;
                case R.id.common_top_two_panel_right_btn:
                    sortBtnPressed(2);
                    break;
                case R.id.document_manager_ll_new: //新建
                    // The new-folder dialog reuses another screen's layout, retitled and given a
                    // new hint.
                    View view = LayoutInflater.from(DocumentManagerActivity.this).inflate(R.layout.mine_person_infor_modify_sign, null);
                    newFolderTitle = (TextView) view.findViewById(R.id.alert_dialog_title_tv);
                    newFolderTitle.setText("新建文件夹");
                    newFolderEditText = (EditText) view.findViewById(R.id.mine_person_infor_modify_sign_et);
                    newFolderEditText.setSingleLine(true);
                    newFolderEditText.setHint("请输入文件夹名称");

                    newFolderBtnOk = (Button) view.findViewById(R.id.mine_person_infor_modify_submit);
                    newFolderBtnCancel = (Button) view.findViewById(R.id.mine_person_infor_modify_cancel);

                    newFolderBtnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            newFolderName = newFolderEditText.getText().toString().trim();
                            String toastMsg = "";

                            Boolean ifSuccess = true;
                            // One pattern of letters, digits, underscore and CJK ideographs from 一
                            // to 龥, checked by ifMeetRequire after the empty and length checks.
                            String[] reg = {"^[a-zA-Z0-9_一-龥]+$"};
                            if (newFolderName.equals("")) {
                                ifSuccess = false;
                                toastMsg = "请输入文件夹名称";
                            } else if (newFolderName.length() > FILE_NAME_LENGTH) {
                                ifSuccess = false;
                                toastMsg = "文件名称不能超过" + FILE_NAME_LENGTH + "个字符";
                            } else if (!ifMeetRequire(newFolderName, reg)) {
                                ifSuccess = false;
                                toastMsg = "文件名称只能包含中文，英文、数字和下划数,";
                            }

                            // The duplicate check compares against the folders listed now and runs
                            // even after an earlier check failed, so its message replaces the
                            // earlier one; a file with the same name does not count.
                            for (DocumentManagerListInfo d : dmliArrayList) {
                                if (d.getExtension().equals("folder")) {
                                    if (d.getName().equals(newFolderName)) {
                                        ifSuccess = false;
                                        toastMsg = "已经有存在的文件名，请重新命名！";
                                    }
                                }
                            }
                            // Dialog.dismiss() returns early while the private mShowing field is
                            // false, so forcing it to false keeps the invalid dialog open for
                            // correction; the success and cancel paths set it back to true so
                            // dismiss closes it. If the reflective lookup throws, the trace is
                            // printed and dismiss behaves as usual.
                            if (!ifSuccess) {
                                showToast(activity, toastMsg, Constants.TOAST_TYPE.INFO, 0);
                                try {
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 将mShowing变量设为false，使dismiss不关闭对话框
                                    field.set(dialog, false);
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            } else {
                                // The folder is created under the top of idOrder with
                                // newFolderName, and the dialog closes while the task runs.
                                new addFolderAsync().execute();

                                try {
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 将mShowing变量设为true，使dismiss能关闭对话框
                                    field.set(dialog, true);
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                    newFolderBtnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为true，使dismiss能关闭对话框
                                field.set(dialog, true);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                            dialog.dismiss();
                        }
                    });

                    // A new builder and dialog are made on each tap; the button listeners above
                    // reach the dialog through the field, which they read at click time, after
                    // this assignment.
                    builder = new AlertDialog.Builder(activity);
                    dialog = builder.create();

                    dialog.setView(view, 0, 0, 0, 0);

                    dialog.show();


                    // Width is set to 90% of the display after show(); for example, a display 720
                    // pixels wide gives a 648-pixel dialog.
                    WindowManager windowManager = getWindowManager();
                    Display display = windowManager.getDefaultDisplay();
                    WindowManager.LayoutParams lp = dialog.getWindow()
                            .getAttributes();
                    lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
                    dialog.getWindow().setAttributes(lp);
                    break;
                case R.id.document_manager_ll_upload:
                    // Opens the context menu registered on optionLL, whose choices lead to
                    // onContextItemSelected.
                    optionLL.performLongClick();
                    break;
                case R.id.document_manager_ll_move:
                    // Only with a non-empty list: the normal panel and the return bar are hidden,
                    // every item shows a checkbox, and the shared submit button is relabeled for
                    // moving; moveSourceId records the folder the items come from.
                    if (dmliArrayList.size() > 0) {
                        topReturnRL.setVisibility(View.GONE);
                        rightRL.setVisibility(View.GONE);
                        rightLL.setVisibility(View.VISIBLE);
                        moveLLBottom.setVisibility(View.GONE);
                        bottomView.setVisibility(View.VISIBLE);

                        for (DocumentManagerListInfo dmli : dmliArrayList) {
                            dmli.setIfShow(true);
                        }
                        adapter.notifyDataSetChanged();
                        moveToButton.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                getResources().getDrawable(
                                        R.drawable.document_btn_move), null,
                                null);
                        moveToButton.setText("移动至");
                        moveState = "1";
                        moveSourceId = idOrder.peek();
                    }
                    break;
                // Same panel switch as move, but moveState stays "0" and ifShow is set so list
                // reloads keep the checkboxes; the submit button becomes a confirm button.
                case R.id.document_manager_ll_delete:
                    if (dmliArrayList.size() > 0) {
                        topReturnRL.setVisibility(View.GONE);
                        rightRL.setVisibility(View.GONE);
                        rightLL.setVisibility(View.VISIBLE);
                        moveLLBottom.setVisibility(View.GONE);
                        bottomView.setVisibility(View.VISIBLE);

                        for (DocumentManagerListInfo dmli : dmliArrayList) {
                            dmli.setIfShow(true);
                        }
                        ifShow = true;
                        adapter.notifyDataSetChanged();
                        moveToButton.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                getResources().getDrawable(
                                        R.drawable.document_btn_submit), null,
                                null);
                        moveToButton.setText("确定");
                    }
                    break;
                // checkAll and reverse act on the adapter's items; the list is redrawn after each.
                case R.id.common_bottom_del_all: //全选
                    adapter.checkAll();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.common_bottom_del_reverse: // 反选
                    adapter.reverse();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.common_bottom_del_cancel:
                    // 取消
                    for (DocumentManagerListInfo dmli : dmliArrayList) {
                        dmli.setIfShow(false);
                        dmli.setIfChecked(false);
                    }
                    bottomView.setVisibility(View.VISIBLE);
                    rightRL.setVisibility(View.VISIBLE);
                    rightLL.setVisibility(View.GONE);
                    moveLLBottom.setVisibility(View.GONE);
                    bottomView.setVisibility(View.VISIBLE);
                    if (idOrder.size() > 1) {
                        topReturnRL.setVisibility(View.VISIBLE);
                    }
                    moveState = "0";
                    adapter.notifyDataSetChanged();
                    ifShow = false;
                    break;
                case R.id.common_bottom_del_del:
                    // 删除 & 移动
                    bottomView.setVisibility(View.VISIBLE);
                    // Collects the checked items in list order. For example, checked items with
                    // ids 5 and 8 under parent -1 give fileids "5,8,", trailing comma kept, and
                    // parentids "-1,-1", trailing comma trimmed; moveParam takes the same id
                    // string. pos records the checked indexes only in delete mode.
                    Boolean ifChecked = false;
                    pos = new int[dmliArrayList.size()];
                    for (int i = 0; i < pos.length; i++) {
                        pos[i] = -1;
                    }
                    String param = "";
                    String parentIds = "";
                    int j = 0;
                    moveParam = "";
                    Boolean ifHasFolder = false;
                    for (int i = 0; i < dmliArrayList.size(); i++) {
                        if (dmliArrayList.get(i).getIfChecked()) {
                            ifChecked = true;
                            if (moveState.equals("0")) {
                                pos[j++] = i;
                            }
                            param = param + dmliArrayList.get(i).getId() + ",";
                            parentIds = parentIds + dmliArrayList.get(i).getPid() + ",";
                            moveParam = param;

                            // Any checked folder switches the confirm text to the warning that the
                            // folder's contents are deleted too.
                            if (dmliArrayList.get(i).getExtension().equals("folder")) {
                                ifHasFolder = true;
                            }
                        }
                    }
                    final String fileids = param;
                    if (parentIds.length() > 0) {
                        parentIds = parentIds.substring(0,
                                parentIds.length() - 1);
                    }
                    final String parentids = parentIds;
                    if (ifChecked) {
                        // Delete mode: the confirm button runs deleteAsync with the parent ids,
                        // the item ids and "1".
                        if (moveState.equals("0")) {
                            String tips = "";
                            if (ifHasFolder) {
                                tips = "删除操作将会删除文件夹下的所有内容，您确认要删除选中项吗?";
                            }

                            final com.bribetor.components.AlertDialog mDialog = new com.bribetor.components.AlertDialog(DocumentManagerActivity.this);
                            mDialog.setTitle("提示")
                                    .setIcon(R.drawable.common_tips)
                                    .setMsg(ifHasFolder ? tips : "您确认要删除选中项吗?")
                                    .setLeftBtnText("确定").setRightBtnText("取消")
                                    .setLeftBtnListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            new deleteAsync().execute(
                                                    parentids, fileids, "1");
                                            mDialog.dismiss();
                                        }
                                    }).setRightBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    mDialog.dismiss();
                                }
                            });
                        } else if (moveState.equals("1")) {
                            // End of the first move step: switch to state "2", hide the selection,
                            // and reload the root so the user can browse to a target. The path
                            // label is reset to the "我的文档" root text.
                            path = "/我的文档/";
                            pathTextView.setText(path);
                            rightRL.setVisibility(View.GONE);
                            rightLL.setVisibility(View.GONE);
                            moveLLBottom.setVisibility(View.VISIBLE);
                            moveState = "2";
                            topReturnRL.setVisibility(View.GONE);
                            for (DocumentManagerListInfo d : dmliArrayList) {
                                d.setIfShow(false);
                                d.setIfChecked(false);
                            }
                            dmliArrayList.clear();
                            // Pops down to the "-1" root that the first load placed at the bottom;
                            // with a single entry the stack is already at the root. moveParam
                            // still holds the chosen ids.
                            if (idOrder.size() != 1) {
                                while (!idOrder.peek().equals("-1")) {
                                    idOrder.pop();
                                }
                            }
                            // A move started from search results clears the search and records
                            // ifSearchMove, so the target check below lets the source folder
                            // through.
                            if (!searchTitle.equals("")) {
                                searchTitle = "";
                                searchEditText.setText("");
                                ifSearchMove = true;
                            }
                            // id becomes the root, and the reload lists it for choosing a target.
                            id = idOrder.peek();
                            new DocumentManagerAsync().execute();
                        }
                    } else {
                        if (moveState.equals("0")) {
                            showToast(activity, "请选择要删除的文件夹或文档!",
                                    Constants.TOAST_TYPE.INFO, 0);
                        } else if (moveState.equals("1")) {
                            showToast(activity, "请选择要移动的文档!",
                                    Constants.TOAST_TYPE.INFO, 0);
                        }
                    }
                    break;
                case R.id.document_manager_ll_move2:
                    // 移动至
                    moveTargetId = idOrder.peek();
                    id = moveTargetId;
                    // Moving into the folder the items came from is refused with a toast, unless
                    // ifSearchMove is set, in which case the move goes ahead.
                    if (moveTargetId.equals(moveSourceId)) {
                        if (ifSearchMove) {

                        } else {
                            showToast(activity, "请选择不同的文件夹进行移动操作!",
                                    Constants.TOAST_TYPE.INFO, 0);
                            break;
                        }
                    }
                    moveTargetId = idOrder.peek();
                    new moveAsync().execute();
                    break;
                case R.id.document_manager_ll_move_cancle:
                    // Cancels the move at any step: state and flags go back to browse and checks
                    // are cleared, but idOrder and path stay where the user browsed to.
                    bottomView.setVisibility(View.VISIBLE);
                    rightRL.setVisibility(View.VISIBLE);
                    rightLL.setVisibility(View.GONE);
                    moveLLBottom.setVisibility(View.GONE);
                    moveState = "0";
                    for (DocumentManagerListInfo d : dmliArrayList) {
                        d.setIfChecked(false);
                        d.setIfShow(false);
                    }
                    adapter.notifyDataSetChanged();
                    ifSearchMove = false;
                    break;
                case R.id.document_back_parent:// 顶部返回
                    pressReturn();
                    break;
            }

        }

    };


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Four entries; ids 1 to 3 are passed on as the upload operation type, and 4 only closes
        // the menu.
        menu.add(0, 1, 1, "手机拍照");
        menu.add(0, 2, 1, "本机相册");
        menu.add(0, 3, 2, "选择本地文件");
        menu.add(0, 4, 3, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
            case 2:
            case 3:
                // The upload screen gets the current folder from idOrder and groupId "1"; its OK
                // result reloads this folder in onActivityResult.
                intent = new Intent(this, FileUploadActivity.class);
                intent.putExtra("operType", item.getItemId());
                intent.putExtra("uploadType", 3); //3 文档管理
                intent.putExtra("parent", idOrder.peek());
                intent.putExtra("groupId", "1");
                startActivityForResult(intent, REQUEST_DOCUMENT_UPLOAD);
                break;
            case 4:
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void startSearch() { // 开始搜索

        if (searchEditText.getText().toString().trim().equals("")) {
            showToast(activity, "请输入查询内容!", Constants.TOAST_TYPE.INFO, 0);
        } else {
            searchTitle = searchEditText.getText().toString().trim();
            pathTextView.setText("搜索结果");
            // 原id不变，重新查询一次
            dmliArrayList.clear();
            if (group.equals("1")) {
                newLL.setVisibility(View.INVISIBLE);
                uploadLL.setVisibility(View.INVISIBLE);
            } else if (group.equals("0")) {
                rightRL.setVisibility(View.VISIBLE);
                rightLL.setVisibility(View.GONE);
                moveLLBottom.setVisibility(View.GONE);
                newLL.setVisibility(View.VISIBLE);
                uploadLL.setVisibility(View.VISIBLE);
            } else {
                rightLL.setVisibility(View.GONE);
                moveLLBottom.setVisibility(View.GONE);
                newLL.setVisibility(View.VISIBLE);
                uploadLL.setVisibility(View.VISIBLE);
            }

            new DocumentManagerAsync().execute();
            InputMethodManager im = (InputMethodManager) searchEditText.getContext().getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * 切换文档分组（1：我的文档 2：单位文档 3：共享文档）并重新加载列表
     */
    private void sortBtnPressed(int tag) {

        // Group switches reset state through initBeforeFirstRequest, then one load lists the new
        // group's root; an unknown tag skips the reset but still reloads.
        switch (tag) {
            case 1:
                initBeforeFirstRequest("1");
                break;
            case 2:
                initBeforeFirstRequest("0");
                break;
            case 3:
                initBeforeFirstRequest("docum_share");
                break;
            default:
                break;
        }
        new DocumentManagerAsync().execute();

    }


    /**
     * 退出搜索或返回上一级目录
     */
    private void pressReturn() {
        // A search is left first: the folder on top of idOrder is reloaded under the normal path
        // label, and new and upload are shown again for group "1".
        if (!searchTitle.equals("")) {
            searchTitle = "";
            searchEditText.setText("");
            dmliArrayList.clear();
            pathTextView.setText(path);
            if (idOrder.size() == 1) {
                topReturnRL.setVisibility(View.GONE);
            }
            id = idOrder.peek();
            new DocumentManagerAsync().execute();
            if (group.equals("1")) {
                newLL.setVisibility(View.VISIBLE);
                uploadLL.setVisibility(View.VISIBLE);
            }
        } else if (!moveState.equals("1")) {
            // Outside a search, going up is ignored while items are being chosen in state "1". The
            // pop drops the current folder; an empty stack means the root was left, so the screen
            // closes.
            idOrder.pop();
            if (idOrder.size() == 1) {
                topReturnRL.setVisibility(View.GONE);
            }
            if (idOrder.size() == 0) {
                finish();
            } else {
                id = idOrder.peek();
                dmliArrayList.clear();
                new DocumentManagerAsync().execute();
                // Strips the last segment: "/我的文档/a/b/" becomes "/我的文档/a/b" and then "/我的文档/a/".
                String tmp = path.substring(0, path.length() - 1);
                tmp = tmp.substring(0, tmp.lastIndexOf("/") + 1);
                path = tmp;
                pathTextView.setText(tmp);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through pressReturn only below the root or during a search; otherwise the
        // default handling runs. A repeat count of 0 ignores auto-repeat from a held key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && (idOrder.size() > 1 || !searchTitle.equals(""))) {
            pressReturn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The option screen returns operType "open" or another value; "open" asks the download
            // screen to open the file and anything else downloads it, using the id, type and name
            // saved at tap time.
            if (requestCode == REQUEST_DOCUMENT_OPTION) {
                intent = new Intent(this, FileDownloadActivity.class);
                intent.putExtra("downloadType", 4);
                intent.putExtra("fileId", downloadOrOpenId);
                intent.putExtra("fileType", downloadOrOpenType);
                if (data.getExtras().getString("operType").equals("open")) {
                    intent.putExtra("isOpen", true);
                } else {
                    intent.putExtra("isOpen", false);
                }
                intent.putExtra("fileName", downloadOrOpenName);
                startActivityForResult(intent, REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN);
            } else if (requestCode == REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN) {
                downloadOrOpenId = "";
                downloadOrOpenName = "";
                downloadOrOpenType = "";
            } else if (requestCode == REQUEST_DOCUMENT_UPLOAD) {
                // After an upload the current folder is cleared and reloaded.
                dmliArrayList.clear();
                id = idOrder.peek();
                new DocumentManagerAsync().execute();
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Whether the download screen ends with OK or cancelled, the saved file fields are
            // cleared.
            if (requestCode == REQUEST_DOCUMENT_DOWNLOAD_OR_OPEN) {
                downloadOrOpenId = "";
                downloadOrOpenName = "";
                downloadOrOpenType = "";
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 异步任务区
     */

    private class deleteAsync extends AsyncTask<String, Integer, Boolean> {

        String deleteIds;

        protected void onPreExecute() {
            msg = "";
            resInfo = null;
            progressDialog = CustomProgressDialog.show(DocumentManagerActivity.this,
                    "", "正在删除，请稍候...");
        }

        protected Boolean doInBackground(String... arg0) {
            boolean result = false;
            try {
                // The second argument holds the item ids. Success means a non-null response whose
                // getSuccess() is 0; otherwise msg gets the server message, a fixed text or the
                // exception message, the same rule the other tasks follow.
                deleteIds = arg0[1];
                resInfo = client.deleteDocument(arg0[0], "1", deleteIds);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    result = true;
                } else {
                    if (resInfo != null) {
                        msg = resInfo.getMsg();
                    } else {
                        msg = "删除失败";
                    }
                }
            } catch (Exception e) {
                msg = e.getMessage();
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            try {
                // On success the panels return to browse state for group "1", then the finally
                // block clears the list and reloads the same folder; on failure the selection
                // stays as it was.
                if (result) {
                    initAfterMoveRequest("1");
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "删除失败！", Constants.TOAST_TYPE.INFO, 0);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    if (result) {
                        dmliArrayList.clear();
                        new DocumentManagerAsync().execute();
                    }
                }
            }
        }

    }

    private class moveAsync extends AsyncTask<String, Integer, Boolean> {

        protected void onPreExecute() {
            // Search, move state and ifSearchMove are cleared before the request, so the panels
            // end in browse state whatever the result.
            resInfo = null;
            searchTitle = "";
            moveState = "0";
            ifSearchMove = false;
            progressDialog = CustomProgressDialog.show(DocumentManagerActivity.this,
                    "", "正在移动，请稍候...");
        }

        protected Boolean doInBackground(String... arg0) {
            boolean result = false;
            try {
                // Sends the comma-terminated moveParam ids and the target folder id.
                resInfo = client.moveDocument(moveParam, moveTargetId);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    result = true;
                } else {
                    msg = resInfo != null ? resInfo.getMsg() : "移动失败";
                }
            } catch (Exception e) {
                msg = e.getMessage();
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            try {
                // Success and failure both reset the panels; the finally block then reloads id,
                // which the move-to handler set to the target folder.
                if (result) {
                    initAfterMoveRequest("1");
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                    initAfterMoveRequest("1");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "移动失败！", Constants.TOAST_TYPE.INFO, 0);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    new DocumentManagerAsync().execute();
                }
            }
        }

    }

    private class addFolderAsync extends AsyncTask<String, Integer, Boolean> {

        protected void onPreExecute() {
            msg = "";
            resInfo = null;
            progressDialog = CustomProgressDialog.show(DocumentManagerActivity.this,
                    "", "正在新建文件夹，请稍候...");
        }

        protected Boolean doInBackground(String... arg0) {
            boolean result = false;
            try {
                // Creates newFolderName under the folder on top of idOrder; the response carries
                // the refreshed DOCUMENT_LIST, so no separate reload is run.
                resInfo = client.addDocumentFolder(idOrder.peek(),
                        newFolderName);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    result = true;
                } else {
                    if (resInfo != null) {
                        msg = resInfo.getMsg();
                    } else {
                        msg = "文件夹新建失败";
                    }
                }
            } catch (Exception e) {
                msg = e.getMessage();
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    // Rebuilds the list from that response; REALSIZE is joined to an empty string,
                    // so a missing value becomes the text "null" rather than an exception.
                    List<Map<String, String>> listResult = resInfo.getList("DOCUMENT_LIST");
                    dmliArrayList.clear();
                    for (Map<String, String> map : listResult) {
                        DocumentManagerListInfo dmli = new DocumentManagerListInfo();
                        dmli.setId(map.get("ID"));
                        dmli.setPid(map.get("PID"));
                        dmli.setExtension(map.get("EXTENSION"));
                        dmli.setName(map.get("NAME"));
                        dmli.setRealSize("" + map.get("REALSIZE"));
                        dmli.setUserName(map.get("USERNAME"));
                        dmli.setIfShow(false);
                        dmli.setIfChecked(false);
                        dmliArrayList.add(dmli);
                    }

                    if (adapter == null) {
                        adapter =new DocumentManagerAdapter(DocumentManagerActivity.this, dmliArrayList);
                        mPullToRefreshListView.setAdapter(adapter);

                    } else {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    if (resInfo != null) {
                        showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                    } else {
                        showToast(activity, "新建文件夹失败!", Constants.TOAST_TYPE.INFO, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "新建文件夹失败!", Constants.TOAST_TYPE.INFO, 0);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

    }

    /**
     * Loads one folder or one search result into dmliArrayList; it is the reload path used after
     * navigation, group switch, refresh, search, delete, move and upload.
     */
    private class DocumentManagerAsync extends AsyncTask<String, Integer, Boolean> {

        protected void onPreExecute() {
            // 点进更深层
            if (searchTitle.equals("") && idOrder.indexOf(id) == -1) {
                idOrder.push(id);
            }
            if (searchTitle.equals("")) {
                pathTextView.setText(path);
            }
            mListViewNoDataLL.setVisibility(View.GONE);

            // A dialog still open from another task is dismissed before the new one is shown.
            if (isDisplayLoadding) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = CustomProgressDialog.show(activity, "",
                        "正在获取列表,请稍候...", true);
                isDisplayLoadding = false;
            }
        }

        @Override
        protected Boolean doInBackground(String... paramArrayOfParams) {


            boolean result = false;
            try {
                // Fetches the children of id in group, filtered by searchTitle when it is
                // non-empty.
                resInfo = client.getDocumentList(id, group, searchTitle);
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    result = true;
                } else {
                    if (resInfo != null) {
                        msg = resInfo.getMsg();
                    } else {
                        msg = "列表获取失败";
                    }
                }
            } catch (Exception e) {
                msg = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    listResult = resInfo.getList("DOCUMENT_LIST");
                    // The return bar shows during a search or below the root.
                    if (searchTitle.equals("") && idOrder.size() <= 1) {
                        // 根目录，隐藏返回按钮
                        topReturnRL.setVisibility(View.GONE);
                    } else {
                        topReturnRL.setVisibility(View.VISIBLE);
                    }
                    dmliArrayList.clear();
                    for (Map<String, String> map : listResult) {
                        DocumentManagerListInfo dmli = new DocumentManagerListInfo();
                        dmli.setId(map.get("ID"));
                        dmli.setPid(map.get("PID"));
                        dmli.setExtension(map.get("EXTENSION"));
                        dmli.setName(map.get("NAME"));
                        dmli.setRealSize(map.get("REALSIZE").toString());
                        dmli.setUserName(map.get("USERNAME"));
                        map.get("IS_HAVE_RELATIVEORG");
                        // Items take the batch-selection flag, so a reload during delete mode
                        // keeps the checkboxes and the selection panel; checks start cleared.
                        dmli.setIfShow(ifShow);
                        if (ifShow) {
                            rightLL.setVisibility(View.VISIBLE);
                            rightRL.setVisibility(View.GONE);
                        }
                        dmli.setIfChecked(false);
                        dmliArrayList.add(dmli);
                    }
                    if (adapter == null) {
                        adapter =new DocumentManagerAdapter(DocumentManagerActivity.this, dmliArrayList);
                        mPullToRefreshListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    if (searchTitle.equals("")) {
                        ArrayList<DocumentManagerListInfo> tt = new ArrayList<DocumentManagerListInfo>();
                        for (DocumentManagerListInfo d : dmliArrayList) {
                            tt.add(d);
                        }
                    }
                    // The click listener is set again after each successful load; it reads the
                    // fields at click time, so it acts on the current list and state.
                    mPullToRefreshListView
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(
                                        AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                                    // The clicked position is one past the item's index in
                                    // dmliArrayList, hence arg2 - 1.
                                    DocumentManagerListInfo dmli = dmliArrayList
                                            .get(arg2 - 1);

                                    // In selection mode a tap toggles the item's check instead of
                                    // opening it.
                                    if (dmli.getIfShow()) {
                                        ((DocumentManagerListInfo) dmliArrayList
                                                .get(arg2 - 1))
                                                .setIfChecked(!dmli
                                                        .getIfChecked());
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        if (dmli.getExtension().equals(
                                                "folder")) {

                                            id = dmli.getId();
                                            // 文件管理 自己的文件夹移动到子文件夹问题
                                            if (group.equals("1")) {

                                                // In the target step, a folder whose id appears in
                                                // moveParam cannot be entered. With moveParam
                                                // "12,34," the search string is ",12,34,"; tapping
                                                // folder 34 finds ",34," and is refused, while
                                                // folder 3 looks for ",3," and is allowed. The
                                                // leading comma stops 34 from matching 134.
                                                if (moveState.equals("2")
                                                        && ("," + moveParam)
                                                        .indexOf("," + id + ",") >= 0) {
                                                    showToast(activity,
                                                            "不能将父级目录移动到它的子级!",
                                                            Constants.TOAST_TYPE.INFO,
                                                            0);
                                                    return;
                                                }
                                            } else if (group
                                                    .equals("docum_share")) {
                                                if (moveState.equals("2")
                                                        && ("," + moveParam)
                                                        .indexOf("," + id + ",") >= 0) {
                                                    showToast(activity,
                                                            "不能将父级目录移动到它的子级!",
                                                            Constants.TOAST_TYPE.INFO,
                                                            0);
                                                    return;
                                                }
                                            }

                                            // Entering a folder extends the path label, ends any
                                            // search and reloads; onPreExecute then pushes the new
                                            // id.
                                            path = path
                                                    + dmli.getName()
                                                    + "/";
                                            searchTitle = "";
                                            dmliArrayList.clear();
                                            adapter.notifyDataSetChanged();
                                            new DocumentManagerAsync().execute();
                                        } else {
                                            // Files open only in browse state; online-edit files
                                            // are refused with a long toast.
                                            if (moveState.equals("0")) {
                                                if (!dmli
                                                        .getExtension()
                                                        .equals(
                                                                "onlineFile")) {

                                                    intent = new Intent(
                                                            DocumentManagerActivity.this,
                                                            DocumentManagerOptionActivity.class);

                                                    // The tapped file's id, type and name are saved
                                                    // before the option screen starts, because its
                                                    // result arrives later in onActivityResult.
                                                    downloadOrOpenId = "";
                                                    downloadOrOpenType = "";
                                                    downloadOrOpenName = "";
                                                    downloadOrOpenId = dmli.getId();
                                                    downloadOrOpenType = dmli.getType();
                                                    downloadOrOpenName = dmli.getName();
                                                    startActivityForResult(intent, REQUEST_DOCUMENT_OPTION);
                                                } else {
                                                    showToast(activity, "请在PC端查看在线编辑类型的文档！", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
                                                }
                                            }
                                        }
                                    }

                                }
                            });
                } else {
                    // On failure the list is left as it was and msg is shown.
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "获取列表失败!", Constants.TOAST_TYPE.INFO, 0);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Ends the pull animation whatever the outcome; the empty view is attached when
                // the last rows were empty, and pull-up is allowed only while the inherited
                // pageNextNum is non-empty.
                mPullToRefreshListView.onRefreshComplete();
                if (listResult.size() < 1) {
                    mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
                }
                if (pageNextNum.equals("")) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
        }
    }

    /**
     * 初始化查询列表中第一层的变量值
     */
    private void initBeforeFirstRequest(String group) {
        // Full reset for a group's root: browse state, a dialog on the next load, id "-1" and a
        // new empty stack, so the next load pushes the root as the bottom entry.
        ifShow = false;
        moveState = "0";
        ifSearchMove = false;
        isDisplayLoadding = true;

        id = "-1";
        idOrder = new Stack<String>();
        // The adapter exists whenever the list has items, since the tasks that fill the list
        // create it.
        if (dmliArrayList.size() > 0) {
            dmliArrayList.clear();
            adapter.notifyDataSetChanged();
        }
        topReturnRL.setVisibility(View.GONE);
        this.group = group;
        // Styling, path root and panels depend on the cache flag and the group: only group "1"
        // shows the bottom panels and the divider view, and groups other than "1" and "0" are
        // styled as shared documents only when the flag is "true".
        if ("true".equals(Cache.IS_HAVE_RELATIVEORG)) {
            if (group.equals("1")) {
                path = "/我的文档/";
                myButton.setBackgroundResource(R.drawable.common_btn_left_pressed);
                unitButton.setBackgroundResource(R.drawable.common_btn_right_normal);
                myButton.setTextColor(getResources().getColor(R.color.white));
                unitButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                viewLin.setVisibility(View.VISIBLE);
            } else if (group.equals("0")) {
                path = "/单位文档/";
                myButton.setBackgroundResource(R.drawable.common_btn_left_normal);
                unitButton.setBackgroundResource(R.drawable.common_btn_right_pressed);
                myButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
                unitButton.setTextColor(getResources().getColor(R.color.white));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                viewLin.setVisibility(View.GONE);
            } else {
                path = "/共享文档/";
                myButton.setBackgroundResource(R.drawable.common_btn_left_normal);
                unitButton.setBackgroundResource(R.drawable.common_btn_middle_normal);
                myButton.setTextColor(getResources().getColor(R.color.white));
                unitButton.setTextColor(getResources().getColor(R.color.white));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);

            }

        } else {
            if (group.equals("1")) {
                path = "/我的文档/";
                myButton.setBackgroundResource(R.drawable.common_btn_left_pressed);
                unitButton.setBackgroundResource(R.drawable.common_btn_right_normal);
                myButton.setTextColor(getResources().getColor(R.color.white));
                unitButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                viewLin.setVisibility(View.VISIBLE);
            } else if (group.equals("0")) {
                path = "/单位文档/";
                myButton.setBackgroundResource(R.drawable.common_btn_left_normal);
                unitButton.setBackgroundResource(R.drawable.common_btn_right_pressed);
                myButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
                unitButton.setTextColor(getResources().getColor(R.color.white));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);

                viewLin.setVisibility(View.GONE);
            }
        }
        // Every group ends with the search cleared and the browse panel shown.
        searchTitle = "";
        searchEditText.setText("");
        rightLL.setVisibility(View.GONE);
        moveLLBottom.setVisibility(View.GONE);
        newLL.setVisibility(View.VISIBLE);
        uploadLL.setVisibility(View.VISIBLE);
    }

    // 移动后刷新至初始状态
    private void initAfterMoveRequest(String group) {
        // Returns the panels to browse state after delete or move without touching id, idOrder or
        // path, so the reload that follows stays in the current folder.
        isDisplayLoadding = true;
        ifShow = false;
        topReturnRL.setVisibility(View.GONE);
        this.group = group;


        if ("true".equals(Cache.IS_HAVE_RELATIVEORG)) {
            if (group.equals("1")) {
                myButton.setBackgroundResource(R.drawable.common_btn_left_pressed);
                unitButton.setBackgroundResource(R.drawable.common_btn_right_normal);
                myButton.setTextColor(getResources().getColor(R.color.white));
                unitButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                viewLin.setVisibility(View.VISIBLE);
            } else if (group.equals("0")) {
                myButton.setBackgroundResource(R.drawable.common_btn_left_normal);
                unitButton.setBackgroundResource(R.drawable.common_btn_right_pressed);
                unitButton.setTextColor(getResources().getColor(R.color.option_text_color));
                myButton.setTextColor(getResources().getColor(R.color.white));
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                viewLin.setVisibility(View.GONE);
            }
        } else {
            if (group.equals("1")) {
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);

                viewLin.setVisibility(View.VISIBLE);
            } else if (group.equals("0")) {
                myButton.setText("我的文档");
                unitButton.setText("单位文档");
                rightRL.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);

                viewLin.setVisibility(View.GONE);
            }
        }

        searchTitle = "";
        searchEditText.setText("");
        rightLL.setVisibility(View.GONE);
        moveLLBottom.setVisibility(View.GONE);
        newLL.setVisibility(View.VISIBLE);
        uploadLL.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // Reapplies the title text and the top-left listener each time the screen comes back to
        // the front.
        title = getResources().getString(R.string.top_title_document_my);
        findViewById(R.id.common_top_two_panel_top_left_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                pressReturn();
            }
        });
        super.onResume();
    }

}
