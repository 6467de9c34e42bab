/*
 * Activity screen for creating or editing a work report: it collects a type, a period, a title,
 * content, checkers, copy recipients, sub report rows and attachments, then submits them through
 * ReportClient.addReport. A blank reportId means a new report; a non-blank one makes
 * ReportEditAsync load the stored report and fill the form first. The type code in strReportType
 * drives setTypeStringByReportType, which shows one of three period controls: a date picker, a
 * period spinner fed by ReportClient lists, or a start/end date pair. saveReport then turns the
 * chosen period into startTime, endTime and timeValue. Checkers and copy recipients come back from
 * ConDeptSelActivity through the shared Cache selection maps, and InitSelPerson flattens them into
 * comma separated ids and names. Sub reports and attachments round-trip through
 * ReportAddDetailActivity and FileUploadActivity via onActivityResult, with view tags linking each
 * row to its data object.
 */
package com.bribetor.androidnma.activitypl.report;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.ReportClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.SubReport;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ReportAddActivity extends BaseActivity
{
    /**
     * Blank or null means a new report. A non-blank id switches the title to edit mode, skips the
     * initial type setup in init and makes ReportEditAsync load the report; a REQUEST_NOT_WRITE
     * result replaces it.
     */
    private String reportId = "";

    /**
     * Read from the launching intent and only echoed back in the result intent after a successful
     * save.
     */
    private String subType;

    /**
     * Like subType, taken from the launching intent and passed back unchanged in the save result
     * intent.
     */
    private String orignalType;

    /**
     * Type code "0" to "5"; each value is also the position of its label in reportTypeArr, so
     * setSelection(n) and the code stay aligned. Defaults to "0" when the intent has no reportType
     * extra, and is sent as the report type to addReport.
     */
    private String strReportType;// 汇报类型
    
    private LinearLayout mAttacheLL; 

    private EditText reportType, pyUser, pyCopyUser, reportTitle, reportContent,
            reportStartTime, reportEndTime;

    /**
     * Period list for the current week, month, quarter or year type, as returned by ReportClient.
     * Each element's first key is a label, and saveReport splits that key's value at its first
     * space into a start and an end.
     */
    private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

    private Spinner reportTypeSpinner, reportDisplaySpinner;

    private TextView reportDisplay;

    private LinearLayout reportDisplayInfo, reportSatrtTimeInfo,
            reportEndTimeInfo;

    private ImageButton typeImageButton, displaytimeImageButton,
            starttimeImageButton, endtimeImageButton, checkerImageButton,
            copyerImageButton;

    /**
     * Labels in code order: position n of this array is selected for type code n.
     */
    private String reportTypeArr[] =
    { "日汇报", "周汇报", "月汇报", "季汇报", "年汇报", "其他汇报" };// 汇报类型

    /**
     * Snapshots of the form taken by saveReport or cancleReport and read by WorkplanSaveAsync.
     * saveState is "0" for the save button and "1" for the top bar button. timeValueDef holds the
     * default display value so cancleReport can tell whether the period was changed.
     */
    private String reportTitleVal, reportContentVal, reportDetailListVal,
            pyUserVal, pyCopyUserVal, startTime, endTime, timeKey, timeValue,
            timeValueDef, saveState = "0", reportTypeDef, reportDisplay_val;

    /**
     * Comma separated checker ids, built by InitSelPerson or loaded from PY_USER_ID; ids for
     * contacts outside Cache.ORG_ID carry an ACCOUNTUSER_ prefix.
     */
    private String checkerIds = "";

    private String checkerNames;

    /**
     * Comma separated copy recipient ids in the same format as checkerIds; saveReport refuses to
     * save when any id appears in both lists.
     */
    private String sharerIds = "";

    private String sharerNames;

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
     * stay distinct from the other request codes in this class.
     */
    private final int REQUEST_SUB_REPORT_ADD = 2465431;

    private final int REQUEST_SUB_REPORT_EDIT = 2546341;

    private final int REQUEST_PYCOPY = 2465423;

    private final int REQUEST_CHECKER = 2929329;

    private final int REQUEST_NOT_WRITE = 328473;

    private LinearLayout filesLayout;

    private ImageView fileIconImageView, fileDeleteBtn;

    private TextView fileNameTv;

    private final int REQUEST_CODE_FILE = 11111;

    /**
     * Count of children added to filesLayout by loadAttach, spacers included. Each added view is
     * tagged with the value before its increment, and removeAttach decrements it once per removed
     * view.
     */
    private int pos = 0;

    private ScrollView scrollView;

    /**
     * Attachments currently shown; when removeAttach empties it, objectId is cleared as well.
     */
    private List<FileInfo> fileList = new ArrayList<FileInfo>();

    /**
     * Attachment object id returned by FileUploadActivity or loaded as OBJECT_ID; it is passed to
     * the next upload and sent with the report.
     */
    private String objectId = "";
    
    /**
     * "1" or "0", mirrored from messageCheckBox; smsSend below mirrors smsCheckBox. Both start at
     * "1" and are sent to addReport as strings.
     */
    private String isMessageSend = "1";
    
    private String smsSend = "1";

    private TextView reportAddAttach;

    private Button reportAddSave;

    private CheckBox messageCheckBox;
    
    private CheckBox smsCheckBox;

    private LinearLayout reportAddSub;

    private ImageView reportAddSubAdd;

    /**
     * Running counter for sub report rows. addSubReportUI increments it before use, so the first
     * row gets 1, and derives from it the row's view ids and the llId that later finds the row
     * again.
     */
    private int subReportId = 0;

    /**
     * Writes picked dates back into the date fields in the same yyyy-MM-dd pattern the pickers use
     * to parse them.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Sub reports in row order. saveReport serializes this list, and editing a row temporarily
     * removes its entry while the detail screen is open.
     */
    private List<SubReport> subReportList = new ArrayList<SubReport>();

    private Button reportAddDrafts;
    
    private LayoutInflater inflater;

    /** 记忆选择树UI人员 */
    private Map<String, Contact> checkerSel = new HashMap<String, Contact>();

    /**
     * Per-organisation unit selections copied from Cache.conUnitSel after the checker picker
     * returns; the copy counterparts below hold the same data for copy recipients.
     */
    private Map<String, LinkedHashMap<String, Contact>> checkerUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();

    /**
     * Selected checkers keyed by organisation id, then by contact id. InitSelPerson flattens it
     * into checkerIds and checkerNames, and ReportEditAsync rebuilds it from the loaded report.
     */
    private Map<String, LinkedHashMap<String, Contact>> checkerPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();

    private Map<String, Contact> pyCopySel = new HashMap<String, Contact>();

    private Map<String, LinkedHashMap<String, Contact>> copyUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();

    private Map<String, LinkedHashMap<String, Contact>> copyPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();

    /**
     * Page requested by getNotWritePlan; nextPageNo holds the NEXT_PAGE value from its last
     * response.
     */
    private String pageNo = "1", nextPageNo = "";// 页码

    private int[] location;

    /**
     * Entries built by getNotWritePlan, each holding a display string under "show" and a report id
     * under "id".
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    /**
     * Set when a REQUEST_NOT_WRITE result loads a report; ReportEditAsync then disables the type,
     * period and checker controls.
     */
    private boolean bIfNotWrite = false;

    private String msg;

    private boolean bIfSwitch = true;// 是否初始化汇报类型和下拉框
    
    private TextView notWriteTextView; //未填写的汇报通知消息
    
    // 汇报接口
    private ReportClient reportClient = new ReportClient();

    /**
     * Reads the launch extras before init, because init chooses between new and edit setup from
     * reportId and strReportType. A missing reportType extra becomes "0", so the blank check only
     * catches an extra that is present but blank.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /** 隐去标题栏（应用程序的名字） */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.report_add);
        // Keeps the soft keyboard hidden when the window takes focus, so the form opens without
        // it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        activity = this;

        reportId = getIntent().getStringExtra("reportId");
        strReportType =
            getIntent().getStringExtra("reportType") == null ? "0" : getIntent().getStringExtra("reportType");
        subType = getIntent().getStringExtra("subType");
        orignalType = getIntent().getStringExtra("orignalType");
        // 参数不能为空
        if (StringHelper.isBlank(strReportType))
        {
            showToast(activity, "参数传递错误！",
                    com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
            finish();
        }
        if (StringHelper.isNotBlank(reportId))
        {
            initCommonTopBar("编辑汇报");
        }
        else
        {
            initCommonTopBar("新建汇报");
        }
        init();
    }

    /**
     * Looks up every view, wires the listeners and fills the type spinner. It then either applies
     * the default type for a new report or starts ReportEditAsync for an existing one. The type
     * spinner listener is attached after the initial setTypeStringByReportType call, and loading
     * an existing report starts last, so every view it fills is already bound.
     */
    private void init()
    {
        inflater = LayoutInflater.from(activity);
        
        reportType = (EditText)findViewById(R.id.report_type);// 汇报类型
        typeImageButton = (ImageButton)findViewById(R.id.report_add_type_img);
        reportDisplay = (TextView)findViewById(R.id.report_display_time);// 汇报显示时间
        reportDisplayInfo = (LinearLayout)findViewById(R.id.report_display_info);
        displaytimeImageButton =
            (ImageButton)findViewById(R.id.report_add_display_time_img);

        reportTitle = (EditText)findViewById(R.id.report_title); // 汇报主题

        // 审核人
        pyUser = (EditText)findViewById(R.id.py_user);

        // 抄送人
        pyCopyUser = (EditText)findViewById(R.id.py_copy_user);

        checkerImageButton =
            (ImageButton)findViewById(R.id.report_add_checker_img);
        copyerImageButton = (ImageButton)findViewById(R.id.report_add_copyer_img);

        reportContent = (EditText)findViewById(R.id.report_content);// 汇报内容

        reportTypeSpinner = (Spinner)findViewById(R.id.report_type_spinner);
        reportDisplaySpinner =
            (Spinner)findViewById(R.id.report_display_spinner);

        reportStartTime = (EditText)findViewById(R.id.report_start_time);// 开始时间
        starttimeImageButton =
            (ImageButton)findViewById(R.id.report_add_starttime_img);
        reportEndTime = (EditText)findViewById(R.id.report_end_time);// 结束时间
        endtimeImageButton =
            (ImageButton)findViewById(R.id.report_add_endtime_img);

        reportSatrtTimeInfo =
            (LinearLayout)findViewById(R.id.report_start_time_info);
        // 滚动条
        scrollView = (ScrollView)findViewById(R.id.report_add_scrollView);
        reportEndTimeInfo =
            (LinearLayout)findViewById(R.id.report_end_time_info);

        // 附件列表LL
        filesLayout = (LinearLayout)findViewById(R.id.report_file_list);
        mAttacheLL = (LinearLayout)findViewById(R.id.attach_ll);
        // Registering filesLayout for a context menu lets the attach label's performLongClick open
        // the photo, gallery and file choices built in onCreateContextMenu.
        registerForContextMenu(filesLayout);

        // 附件
        reportAddAttach = (TextView)findViewById(R.id.report_add_attach);

        reportAddSave = (Button)findViewById(R.id.report_add_save);
        // 汇报明细: 新增的明细(llId -100)在明细界面填写后加入列表
        reportAddSub = (LinearLayout)findViewById(R.id.report_add_sub_whole_ll);
        reportAddSubAdd = (ImageView)findViewById(R.id.report_add_sub_add);
        // A new sub report opens the detail screen with an empty SubReport, llId -100 and bIfAdd
        // true. An OK result arrives as REQUEST_SUB_REPORT_ADD, and addSubReportUI creates its
        // row; that branch never reads llId.
        reportAddSubAdd.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                intent = new Intent(activity, ReportAddDetailActivity.class);
                bundle = new Bundle();
                bundle.putSerializable("subReport", new SubReport());
                bundle.putInt("llId", -100);
                bundle.putBoolean("bIfAdd", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_SUB_REPORT_ADD);
            }
        });

        commonTopOptBtn.setBackgroundResource(R.drawable.r_p_save_normal);
        // Saves on ACTION_DOWN (action 0) with saveState "1", and on ACTION_UP (action 1) only
        // swaps the background back. Returning false leaves the event unconsumed.
        commonTopOptBtn.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == 0)
                {
                    commonTopOptBtn
                            .setBackgroundResource(R.drawable.mail_top_right_save_pressed);
                    saveState = "1";
                    saveReport();
                }
                else if (event.getAction() == 1)
                {
                    v.setBackgroundResource(R.drawable.r_p_save_normal);
                }
                return false;
            }
        });

        messageCheckBox = (CheckBox)findViewById(R.id.report_add_send_message);
        // Keeps isMessageSend in step with the box. When ReportEditAsync later sets the box from
        // MSG_FLAG and the state changes, this listener runs and rewrites the field the same way.
        messageCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked)
                    {
                        if (isChecked)
                        {
                            isMessageSend = "1";
                        }
                        else
                        {
                            isMessageSend = "0";
                        }
                    }
                });
        smsCheckBox = (CheckBox)findViewById(R.id.report_sms);
        smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    smsSend = "1";
                }
                else
                {
                    smsSend = "0";
                }
            }
        });

        // The top back button goes through cancleReport, so it applies the same confirm-or-finish
        // rule as the system back key.
        commonTopBackBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                cancleReport();
            }
        });
        // The save button sends with saveState "0". The top bar button uses "1"; WorkplanSaveAsync
        // then shows a different toast and refreshes unread counts only for "0".
        reportAddSave.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                saveState = "0";
                saveReport();

            }
        });
        // Opens the contact picker for checkers. The current checkerIds go to
        // addUserToCacheByUserId first. Choosing several units is allowed when Cache.MENU_LIST has
        // an entry of type "1900" whose unit is "1"; the loop stops at the first such entry.
        pyUser.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                addUserToCacheByUserId(checkerIds);
                intent =
                    new Intent(activity, ConDeptSelActivity.class);
                for (Map<String, String> map : Cache.MENU_LIST)
                {
                    if (map.get("type").equals("1900")
                            && map.get("unit").equals("1"))
                    {
                        intent.putExtra("bIfChooseMutiUnit", true);
                        break;
                    }
                }

                activity.startActivityForResult(intent,
                        REQUEST_CHECKER);
            }

        });

        // The icon only forwards to the checker field's click handler, as the copy icon below does
        // for the copy field.
        checkerImageButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                pyUser.performClick();
            }

        });

        // Same picker flow as the checker field, seeded with sharerIds and answered under
        // REQUEST_PYCOPY.
        pyCopyUser.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                addUserToCacheByUserId(sharerIds);
                intent =
                    new Intent(activity, ConDeptSelActivity.class);
                for (Map<String, String> map : Cache.MENU_LIST)
                {
                    if (map.get("type").equals("1900")
                            && map.get("unit").equals("1"))
                    {
                        intent.putExtra("bIfChooseMutiUnit", true);
                        break;
                    }
                }
                activity.startActivityForResult(intent,
                        REQUEST_PYCOPY);
            }

        });

        copyerImageButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                pyCopyUser.performClick();

            }

        });
        // 添加附件
        reportAddAttach.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                filesLayout.performLongClick();
            }
        });
        // 汇报类型
        reportType.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportTypeSpinner.performClick();
            }
        });
        // Tapping the type text or its icon opens the hidden type spinner; the spinner's listener
        // below then applies the choice.
        typeImageButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportTypeSpinner.performClick();
            }
        });
        // 汇报显示时间
        reportDisplay.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportDisplaySpinner.performClick();
            }
        });
        // The spinner-opening handler set on reportDisplay above is later replaced by
        // setTypeStringByReportType with a date picker or a period spinner. The icon forwards to
        // whichever handler is current.
        displaytimeImageButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportDisplay.performClick();
            }
        });
        // Spinner positions 0 to 5 carry the labels of codes "0" to "5"; setTypeStringByReportType
        // relies on this when it calls setSelection with the code's number.
        ArrayAdapter reportTypeAdapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    reportTypeArr) {};
        reportTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportTypeSpinner.setAdapter(reportTypeAdapter);
        // 修改不调用setTypeStringByReportType，新增要调用
        if (StringHelper.isBlank(reportId))
        {
            // A new report applies its default type now; an edited report applies its stored type
            // after ReportEditAsync has loaded it.
            setTypeStringByReportType(strReportType);
        }
        // 汇报类型下拉框监听
        reportTypeSpinner
                .setOnItemSelectedListener(new OnItemSelectedListener()
                {
                    // Maps the chosen label to its code and resets the period area to the single
                    // display row. It clears the display text so setTypeStringByReportType picks
                    // the new list's default. While bIfSwitch is false the fields change but the
                    // period controls are not rebuilt.
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id)
                    {
                        String rangType = (String)parent.getItemAtPosition(position);
                        reportDisplayInfo.setVisibility(View.VISIBLE);
                        reportSatrtTimeInfo.setVisibility(View.GONE);
                        reportEndTimeInfo.setVisibility(View.GONE);
                        if (rangType.equals("日汇报"))
                        {
                            reportType.setText("日汇报");
                            reportDisplay.setText("");
                            strReportType = "0";
                            if (bIfSwitch)
                            {
                                setTypeStringByReportType(strReportType);
                            }
                        }
                        else if (rangType.equals("周汇报"))
                        {
                            reportType.setText("周汇报");
                            reportDisplay.setText("");
                            strReportType = "1";
                            if (bIfSwitch)
                            {
                                setTypeStringByReportType(strReportType);
                            }
                        }
                        else if (rangType.equals("月汇报"))
                        {
                            reportType.setText("月汇报");
                            strReportType = "2";
                            reportDisplay.setText("");
                            if (bIfSwitch)
                            {
                                setTypeStringByReportType(strReportType);
                            }
                        }
                        else if (rangType.equals("季汇报"))
                        {
                            reportType.setText("季汇报");
                            strReportType = "3";
                            reportDisplay.setText("");
                            if (bIfSwitch)
                            {
                                setTypeStringByReportType(strReportType);
                            }
                        }
                        else if (rangType.equals("年汇报"))
                        {
                            reportType.setText("年汇报");
                            strReportType = "4";
                            reportDisplay.setText("");
                            if (bIfSwitch)
                            {
                                setTypeStringByReportType(strReportType);
                            }
                        }
                        else if (rangType.equals("其他汇报"))
                        {
                            reportType.setText("其他汇报");
                            strReportType = "5";
                            reportDisplayInfo.setVisibility(View.GONE);
                            reportSatrtTimeInfo.setVisibility(View.VISIBLE);
                            reportEndTimeInfo.setVisibility(View.VISIBLE);
                            
                            if (bIfSwitch)
                            {
                                setTypeStringByReportType(strReportType);
                            }
                            // These run after setTypeStringByReportType, so choosing the other
                            // type through this branch leaves both dates at today even if the
                            // fields held other dates.
                            reportStartTime.setText(TimeHelper.getCurrentDate());
                            reportEndTime.setText(TimeHelper.getCurrentDate());
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0)
                    {

                    }
                });
        // 当前是否是编辑状态
        if (StringHelper.isNotBlank(reportId))
        {
            // Started last so the listeners and adapters exist when its onPostExecute fills the
            // form.
            new ReportEditAsync().execute("");
        }

    }

    // 取消
    private void cancleReport()
    {
        // Decides whether leaving needs confirmation. An existing report always asks. A new one
        // finishes at once only if title, content, checkers and copy recipients are empty and the
        // period text still equals timeValueDef; sub reports and attachments are not part of that
        // check.
        reportTitleVal = reportTitle.getText().toString().trim();
        reportContentVal = reportContent.getText().toString().trim();
        timeValue = reportDisplay.getText().toString().trim();
        pyUserVal = pyUser.getText().toString().trim();
        pyCopyUserVal = pyCopyUser.getText().toString().trim();
        List<SubReport> subReportList = this.subReportList;
        if (reportId != null && !reportId.equals(""))
        {
            final AlertDialog dialog = new AlertDialog(activity);
            dialog.setTitle("提示").setIcon(R.drawable.common_tips)
                    .setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?")
                    .setLeftBtnText("确定").setRightBtnText("取消")
                    .setLeftBtnListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    }).setRightBtnListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
        }
        else if (reportTitleVal.equals("") && reportContentVal.equals("")
                && timeValue.equals(timeValueDef) && pyUserVal.equals("")
                && pyCopyUserVal.equals(""))
        {
            finish();
        }
        else
        {
            final AlertDialog dialog = new AlertDialog(activity);
            dialog.setTitle("提示").setIcon(R.drawable.common_tips)
                    .setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?")
                    .setLeftBtnText("确定").setRightBtnText("取消")
                    .setLeftBtnListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    }).setRightBtnListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Validates the form, resolves the period and starts WorkplanSaveAsync, which reads the fields
     * filled here. Checks run in the order title, checker, content; the first failure shows a
     * crouton anchored under that field and stops.
     */
    private void saveReport()
    {
        reportTitleVal = reportTitle.getText().toString().trim();
        reportContentVal = reportContent.getText().toString().trim();
        timeValue = reportDisplay.getText().toString().trim();
        pyUserVal = pyUser.getText().toString().trim();
        pyCopyUserVal = pyCopyUser.getText().toString().trim();
        startTime = reportStartTime.getText().toString().trim();
        endTime = reportEndTime.getText().toString().trim();
        // A daily report's start and end default to today; the dataList lookup below can still
        // replace them.
        if (strReportType.equals("0"))
        {
            startTime = endTime = TimeHelper.getCurrentDate();
        }
        List<SubReport> tempList = subReportList;
        if (reportTitleVal.equals(""))
        {
            reportTitle.requestFocus();
            showCrouton(createCrouton(activity, "请输入汇报主题!",
                    Style.ALERT, R.id.report_title_fl), 1000);
        }
        else if (pyUserVal.equals(""))
        {
            showCrouton(createCrouton(activity, "汇报审核人不能为空！",
                    Style.ALERT, R.id.py_user_fl), 1000);
        }
        else if (reportContentVal.equals(""))
        {
            reportContent.requestFocus();
            showCrouton(createCrouton(activity, "请输入汇报内容！",
                    Style.ALERT, R.id.report_content_fl), 1000);
        }
        else
        {
        	// 下拉框
            if (reportSatrtTimeInfo.getVisibility() == View.GONE)
            {
                // With the start/end rows hidden (types "0" to "4") the period comes from
                // dataList. The first entry that holds the display label as a key supplies a value
                // split at its first space, so "s e" gives startTime "s" and endTime "e". No match
                // resets both to today, and an empty dataList leaves them as read above.
                if (dataList != null && !dataList.isEmpty())
                {
                    Iterator iterator = null;
                    iterator = dataList.iterator();
                    String tempStr = "";
                    while (iterator.hasNext())
                    {
                        Map<String, String> item =
                            (Map<String, String>)iterator.next();
                        if (item.get(timeValue) != null
                                && !item.get(timeValue).equals(""))
                        {
                            tempStr = item.get(timeValue);
                            break;
                        }
                    }
                    if (tempStr != null && !tempStr.equals(""))
                    {
                        startTime =
                            tempStr.substring(0, tempStr.indexOf(" "));
                        endTime =
                            tempStr.substring(tempStr.indexOf(" ") + 1);
                    }
                    else
                    {
                        startTime = TimeHelper.getCurrentDate();
                        endTime = TimeHelper.getCurrentDate();
                    }
                }
            }
            else
            {
            	 // 时间日历
                if (!startTime.equals("") && !endTime.equals(""))
                {
                    // When both fields hold yyyy-MM-dd text, as the pickers write it, string order
                    // equals date order, so a start after the end stops the save. A blank start or
                    // end skips this check.
                    if( startTime.compareTo(endTime)>0){
                   	 showToast(activity, "开始时间不能大于结束时间！",
                                com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                   	 return;
                   }
                }
                // For the other type, the display value sent is the start date, the 至 separator,
                // then the end date.
                timeValue = startTime + "至" + endTime;
            }
            
            // Checked only when copy recipients exist. Any id present in both comma lists,
            // compared as plain strings, blocks the save. For checkerIds "a,b" and sharerIds
            // "b,c", the pair "b" matches.
            if (StringHelper.isNotBlank(sharerIds))
            {
                boolean isRepeat = false;
                for (String c : checkerIds.split(","))
                {
                    for (String s : sharerIds.split(","))
                    {
                        if (c.equals(s))
                        {
                            isRepeat = true;
                            break;
                        }
                    }
                }
                if (isRepeat)
                {
                    showToast(activity, "汇报审核人不能与抄送人重复！",
                            com.bribetor.util.Constants.TOAST_TYPE.INFO, 0);
                    return;
                }
            }
            // Sub reports are sent as a JSON array of {REPORT_DETAIL, REPORT_TARGET}. With no sub
            // reports, or if serialization throws, reportDetailListVal is sent as null.
            List<Map<String, String>> reportDetailList =
                new ArrayList<Map<String, String>>();
            final ObjectMapper mapper = new ObjectMapper();
            reportDetailListVal = null;
            if (tempList != null && !tempList.isEmpty())
            {
                for (SubReport cell : tempList)
                {
                    Map<String, String> reportMap = new HashMap<String, String>();
                    reportMap.put("REPORT_DETAIL", cell.getReportDetail());
                    reportMap.put("REPORT_TARGET", cell.getReportTarget());
                    reportDetailList.add(reportMap);
                }
                try
                {
                    reportDetailListVal =
                        mapper.writeValueAsString(reportDetailList);
                }
                catch (JsonGenerationException e)
                {
                    e.printStackTrace();
                }
                catch (JsonMappingException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Reached only when every check above passes; each early return leaves the form as it
            // is and sends nothing.
            new WorkplanSaveAsync().execute("");
        }
    }

    /**
     * Rebuilds the period controls for a type code and moves the type spinner to that code's
     * position for types "1" to "5". The parameter hides the field of the same name, so callers
     * pass the code explicitly.
     */
    public void setTypeStringByReportType(String strReportType)
    {

        reportDisplayInfo.setVisibility(View.VISIBLE);
        reportSatrtTimeInfo.setVisibility(View.GONE);
        reportEndTimeInfo.setVisibility(View.GONE);
        String reportDisplayVal = reportDisplay.getText().toString().trim();

        String startTime = reportStartTime.getText().toString().trim(); // 开始时间
        String endTime = reportEndTime.getText().toString().trim(); // 结束时间
        // 如果汇报里的显示时间不为null
        if (reportDisplay_val != null && reportDisplay_val.length() > 0)
        {
            // 显示的值要等于汇报显示值
            if (reportDisplayVal.equals(""))
            {
                // reportDisplay_val is used once: it fills an empty display text and is then
                // cleared, so later type switches fall back to each list's default.
                reportDisplayVal = reportDisplay_val;
                reportDisplay_val = "";
            }
        }
        // 日显示
        if (strReportType.equals("0"))
        {
            reportType.setText("日汇报");
            // Daily type: an empty display text becomes today's date, which also becomes
            // timeValueDef for cancleReport's comparison.
            if (reportDisplayVal.equals(""))
            {
                timeValueDef = TimeHelper.getCurrentDate();
                reportDisplay.setText(timeValueDef);
            }
            // Replaces any spinner-opening handler on reportDisplay with a date picker seeded from
            // the current text, parsed as yyyy-MM-dd; a blank text leaves the calendar at the
            // current time.
            reportDisplay.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Calendar cal = Calendar.getInstance();

                    if (StringHelper.isNotBlank(reportDisplay.getText()
                            .toString()))
                    {
                        cal.setTime(TimeHelper.convertDateTime("yyyy-MM-dd",
                                (reportDisplay.getText().toString())));
                    }

                    new DatePickerDialog(activity,
                            new DatePickerDialog.OnDateSetListener()
                            {
                                public void onDateSet(DatePicker view,
                                        int year, int monthOfYear,
                                        int dayOfMonth)
                                {
                                    // 更新控件日期
                                    cal.set(Calendar.YEAR, year);
                                    // DatePickerDialog months are zero based like Calendar.MONTH,
                                    // so the picked values are set without adjustment.
                                    cal.set(Calendar.MONTH, monthOfYear);
                                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    reportDisplay.setText(df.format(cal.getTime()));
                                }
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DATE)).show();
                }

            });

        }
        else if (strReportType.equals("1"))
        {
            reportType.setText("周汇报");
            reportTypeSpinner.setSelection(1, true);
            // Each list entry's first key is a label. Entry 0's label is the default when the
            // display text is empty, and setSpinnerClickListenter offers the entries from index 1
            // on.
            dataList = reportClient.getWeek();
            if (reportDisplayVal.equals(""))
            {
                reportDisplayVal = dataList.get(0).keySet().iterator().next();
            }

            setSpinnerClickListenter(reportDisplayVal, dataList);
        }
        else if (strReportType.equals("2"))
        {
            reportType.setText("月汇报");
            reportTypeSpinner.setSelection(2, true);
            dataList = reportClient.getMonth();
            if (reportDisplayVal.equals(""))
            {
                reportDisplayVal = dataList.get(0).keySet().iterator().next();
            }

            setSpinnerClickListenter(reportDisplayVal, dataList);
        }
        else if (strReportType.equals("3"))
        {
            reportType.setText("季汇报");
            reportTypeSpinner.setSelection(3, true);
            dataList = reportClient.getQuarter();
            if (reportDisplayVal.equals(""))
            {
                reportDisplayVal = dataList.get(0).keySet().iterator().next();
            }

            setSpinnerClickListenter(reportDisplayVal, dataList);
        }
        else if (strReportType.equals("4"))
        {
            reportType.setText("年汇报");
            reportTypeSpinner.setSelection(4, true);
            dataList = reportClient.getYear();
            if (reportDisplayVal.equals(""))
            {
                reportDisplayVal = dataList.get(0).keySet().iterator().next();
            }

            setSpinnerClickListenter(reportDisplayVal, dataList);
        }
        else if (strReportType.equals("5"))
        {
            // 开始时间-结束时间
            reportType.setText("其他汇报");
            reportTypeSpinner.setSelection(5, true);
            reportDisplayInfo.setVisibility(View.GONE);
            reportSatrtTimeInfo.setVisibility(View.VISIBLE);
            reportEndTimeInfo.setVisibility(View.VISIBLE);
            // Other type: an empty start becomes today. A non-empty start in edit mode is reset
            // from START_TIME in resInfo, the response ReportEditAsync stored. A non-empty start
            // for a new report is kept. The end date follows the same rule with END_TIME.
            if (startTime.equals(""))
            {
                reportStartTime.setText(TimeHelper.getCurrentDate());
            }
            else
            {
                if (StringHelper.isNotBlank(reportId))
                {
                    reportStartTime.setText(resInfo.getString("START_TIME"));
                }

            }

            if (endTime.equals(""))
            {
                reportEndTime.setText(TimeHelper.getCurrentDate());
            }
            else
            {
                if (StringHelper.isNotBlank(reportId))
                {
                    reportEndTime.setText(resInfo.getString("END_TIME"));
                }
            }
            // Each date field opens a picker seeded from its own yyyy-MM-dd text and writes the
            // choice back through df; the icons below forward to the fields.
            reportStartTime.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(TimeHelper.convertDateTime("yyyy-MM-dd",
                            (reportStartTime.getText().toString())));
                    new DatePickerDialog(activity,
                            new DatePickerDialog.OnDateSetListener()
                            {
                                public void onDateSet(DatePicker view,
                                        int year, int monthOfYear,
                                        int dayOfMonth)
                                {
                                    // 更新控件日期
                                    cal.set(Calendar.YEAR, year);
                                    cal.set(Calendar.MONTH, monthOfYear);
                                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                    reportStartTime.setText(df.format(cal.getTime()));

                                }
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DATE)).show();
                }

            });
            starttimeImageButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reportStartTime.performClick();
                }
            });
            reportEndTime.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(TimeHelper.convertDateTime("yyyy-MM-dd",
                            (reportEndTime.getText().toString())));
                    new DatePickerDialog(activity,
                            new DatePickerDialog.OnDateSetListener()
                            {
                                public void onDateSet(DatePicker view,
                                        int year, int monthOfYear,
                                        int dayOfMonth)
                                {
                                    // 更新控件日期
                                    cal.set(Calendar.YEAR, year);
                                    cal.set(Calendar.MONTH, monthOfYear);
                                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                    reportEndTime.setText(df.format(cal.getTime()));

                                }
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DATE)).show();
                }

            });
            endtimeImageButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reportEndTime.performClick();
                }
            });
        }
    }

    // 下拉框时间选择
    private void setSpinnerClickListenter(String dataDefault,
            List<Map<String, String>> dataList)
    {
        // Binds the period display to a spinner built from dataList without its first entry. For
        // keys [K0, K1, K2, K3] and dataDefault K2, the spinner shows [K1, K2, K3] with index 1
        // selected. A default found nowhere leaves index 0 selected while the text still shows the
        // default.
        reportDisplay.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportDisplaySpinner.performClick();
            }
        });
        int selectedId = 0;
        // One shorter than dataList because entry 0 is skipped.
        String[] dataArr = new String[dataList.size() - 1];
        for (int i = 1; i < dataList.size(); i++)
        {
            dataArr[i - 1] = dataList.get(i).keySet().iterator().next();
            if (dataDefault != null && dataDefault.equals((dataArr[i - 1])))
            {
                selectedId = i - 1;
            }
        }
        // Remembered so cancleReport can see whether the period was changed.
        timeValueDef = dataDefault;
        ArrayAdapter reportDisplayAdapter =
            new ArrayAdapter<String>(this, R.layout.report_add_spinner_item,
                    dataArr) {};
        reportDisplayAdapter
                .setDropDownViewResource(R.layout.report_add_spinner_dropdown_item);
        reportDisplaySpinner.setAdapter(reportDisplayAdapter);
        reportDisplaySpinner.setSelection(selectedId, true);
        reportDisplay.setText(dataDefault);
        // 给汇报显示日期绑定OnItemSelectedListener监听器
        reportDisplaySpinner
                .setOnItemSelectedListener(new OnItemSelectedListener()
                {
                    // Copies the picked label into the display text; onNothingSelected falls back
                    // to the first label.
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3)
                    {
                        String rangType = (String)arg0.getItemAtPosition(arg2);
                        reportDisplay.setText(rangType);
                    }

                    public void onNothingSelected(AdapterView<?> arg0)
                    {
                        String rangType = (String)arg0.getItemAtPosition(0);
                        reportDisplay.setText(rangType);
                    }
                });
    }

    /**
     * Sends the fields saveReport prepared through addReport on a worker thread and handles the
     * outcome on the UI thread. A response with success 0 counts as saved. Anything else, or an
     * exception, shows a toast and keeps the screen open.
     */
    private class WorkplanSaveAsync extends AsyncTask<String, Integer, Boolean>
    {

        @Override
        protected void onPreExecute()
        {
            // 得到对话框
            progressDialog =
                CustomProgressDialog.show(activity, "",
                        "正在保存数据,请稍候...", true);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Cleared first so a failure without a response is not judged by an earlier task's
            // result.
            resInfo = null;
            try
            {
                resInfo =
                    reportClient.addReport(reportId, reportTitleVal,
                            strReportType, saveState,
                            timeValue, startTime, endTime, checkerIds,
                            checkerNames, sharerIds, sharerNames,
                            reportContentVal, reportDetailListVal, objectId,smsSend,isMessageSend);
                if (resInfo != null)
                {
                    if (resInfo.getSuccess() == 0)
                    {

                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // onPostExecute checks msg before the server's message, so this text takes
                // precedence when the call throws.
                msg = "汇报保存失败！";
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
                    if (saveState.equals("0"))
                    {
                        showToast(activity, "发送汇报成功!",
                                com.bribetor.util.Constants.TOAST_TYPE.INFO, 0);

                        // 如果我是审批人，刷新未读数
                        if (("," + checkerIds + ",").contains("," + Cache.SID + ","))
                        {
                            // Runs when the current user is among the checkers. Wrapping both
                            // sides in commas makes the match whole-id only: for checkerIds "12,3"
                            // and SID "2" the test is whether ",12,3," contains ",2,", which it
                            // does not.
                            refreshUnread("1900", 1);
                        }
                    }
                    else
                    {
                        showToast(activity, "暂存汇报成功!",
                                com.bribetor.util.Constants.TOAST_TYPE.INFO, 0);
                    }
                    // The result tells the caller which list and type to show and whether this was
                    // a send or a temporary save.
                    intent =
                        new Intent();
                    intent.putExtra("listType", "00A");
                    intent.putExtra("reportType", strReportType);
                    intent.putExtra("subType", subType);
                    intent.putExtra("saveState", saveState);
                    intent.putExtra("orignalType", orignalType);
                    setResult(RESULT_OK, intent);
                    // 通知刷新
                    sendBroadcast(new Intent(
                            "com.bribetor.nma.action.NOTIFY_REFRESH"));
                    // The broadcast and finish happen only on success; on failure the form stays
                    // open so the user can try again.
                    finish();
                }
                else if (StringHelper.isNotBlank(msg))
                {
                    showToast(activity, msg,
                            com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                }
                else if (resInfo != null
                        && StringHelper.isNotBlank(resInfo.getMsg()))
                {
                    showToast(activity, resInfo.getMsg(),
                            com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                }
                else
                {
                    showToast(activity, "提交失败!",
                            com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast(activity, "提交失败!",
                        com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);

            }
            finally
            {
                // Dismissed in finally so the progress dialog closes on every outcome, including
                // an exception in the branches above.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    // 添加子汇报UI
    private void addSubReportUI(final SubReport subReport)
    {
        // Inflates one sub report row, appends it to reportAddSub and adds the object to
        // subReportList, so rows and list entries keep the same order. Rows for incomplete sub
        // reports, as judged by ReportAddDetailActivity.isFull, get a second line in dark red at
        // size 20.
        View view =
            (View)inflater.inflate(R.layout.report_add_detail_title,
                    null);
        LinearLayout ll =
            (LinearLayout)view.findViewById(R.id.report_add_sub_report_ll);
        TextView textView =
            (TextView)view.findViewById(R.id.report_add_detail_title_txt);
        textView.setText("点击编辑汇报明细信息");
        if (!ReportAddDetailActivity.isFull(subReport))
        {
            textView.append("\n");
            textView.append("(该汇报明细未填写完整)");
            String s = textView.getText().toString();
            // Both spans start at the opening parenthesis and run to the end of the text, covering
            // the whole note line.
            SpannableStringBuilder style = new SpannableStringBuilder(s);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.darkred)), s.indexOf("("), s.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            CharacterStyle span1 = new AbsoluteSizeSpan(20);
            style.setSpan(span1, s.indexOf("("), s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(style);
        }
        // subReportId is incremented before use, so for the first row the title id is 69757 + 1,
        // the icon id is 1 + 77758 and the container id is 1. The icon id and the counter are
        // stored as tags on the title so onActivityResult can find both views again.
        textView.setId(69757 + ++subReportId);
        textView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubReport subReport =
                    (SubReport)v.getTag(R.id.KEY_SUB_PLAN_DOMAIN);
                // The sub report is removed from the list before the detail screen opens. An OK or
                // cancelled edit result adds the returned object back, so the list holds one entry
                // per row again.
                subReportList.remove(subReport);
                intent =
                    new Intent(ReportAddActivity.this,
                            ReportAddDetailActivity.class);
                bundle = new Bundle();
                bundle.putSerializable("subReport", subReport);
                // llId is the row counter stored under KEY_SUB_PLAN_POS, which equals the
                // container's id, so the llId returned with the result finds this row.
                bundle.putInt("llId", Integer.parseInt(v.getTag(
                        R.id.KEY_SUB_PLAN_POS).toString()));
                // 是否是新增
                bundle.putBoolean("bIfAdd", false);
                intent.putExtras(bundle);
                startActivityForResult(intent,
                        REQUEST_SUB_REPORT_EDIT);
            }
        });
        // 图标的点击事件
        ImageView imageView =
            (ImageView)view.findViewById(R.id.report_add_detail_title_img);
        imageView.setId(subReportId + 77758);
        // Deleting asks first. On confirmation it drops the object from subReportList and removes
        // the whole row view stored under KEY_SUB_PLAN_VIEW; a failure is only printed, and the
        // dialog still closes.
        imageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final View v1 = v;
                final AlertDialog dialog = new AlertDialog(activity);
                dialog.setTitle("提示")
                        .setMsg("您确认要删除该汇报明细吗??")
                        .setLeftBtnText("确定")
                        .setRightBtnText("取消")
                        .setLeftBtnListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SubReport view =
                                        (SubReport)v1.getTag(R.id.KEY_SUB_PLAN_DOMAIN);
                                    subReportList.remove(view);
                                    reportAddSub.removeView((View)v1.getTag(R.id.KEY_SUB_PLAN_VIEW));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        })
                        .setRightBtnListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });
            }
        });
        // These tags tie the title, container, icon and row to the same SubReport and to each
        // other's ids; REQUEST_SUB_REPORT_EDIT results follow them from container to title to
        // icon.
        textView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport);
        textView.setTag(R.id.KEY_SUB_PLAN_IMAGEVIEW_ID,
                Integer.valueOf(subReportId + 77758));
        textView.setTag(R.id.KEY_SUB_PLAN_POS, Integer.valueOf(subReportId));
        ll.setTag(R.id.KEY_SUB_PLAN_TITLE_ID, Integer.valueOf(textView.getId()));
        ll.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport);
        ll.setId(subReportId);
        view.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport);
        view.setTag(R.id.KEY_SUB_PLAN_TITLE_ID, Integer.valueOf(textView.getId()));
        imageView.setTag(R.id.KEY_SUB_PLAN_VIEW, view);
        imageView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport);
        // 子汇报添加到list集合
        reportAddSub.addView(view);
        subReportList.add(subReport);
    }

    /**
     * Builds the attachment source menu shown for filesLayout; item ids 1 to 3 choose a source,
     * and 4 only closes the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, 1, 1, "手机拍照");
        menu.add(0, 2, 1, "本机相册");
        menu.add(0, 3, 2, "选择本地文件");
        menu.add(0, 4, 3, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items 1 and 2 fall through the empty statements into case 3, so all three open
        // FileUploadActivity and differ only in operType, which carries the item id. The current
        // objectId goes along, and the result's objectId replaces it.
        switch (item.getItemId())
        {
            case 1:
                ;
            case 2:
                ;
            case 3:
            {
            intent =
            new Intent(activity,
                   FileUploadActivity.class);
            intent.putExtra("operType", item.getItemId());
            intent.putExtra("objectId", objectId);
            intent.putExtra("uploadType", 1);
            intent.putExtra("appCode", "1900");
            startActivityForResult(intent, REQUEST_CODE_FILE);
            break;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Appends one attachment row to filesLayout. A spacer view goes before it when rows already
     * exist, so the children alternate row, spacer, row. Each added child takes the next pos value
     * as its tag.
     */
    private void loadAttach(FileInfo file)
    {
        try
        {
            if (filesLayout.getChildCount() > 0)
            {
                // A spacer precedes each row after the first; LP_FW_1_H, a shared layout params
                // object, gets 5 pixel top and bottom margins each time one is added.
                View view2 = new View(this);
                // 每个附件之间的间距
                LP_FW_1_H.setMargins(0, 5, 0, 5);
                view2.setTag("" + pos++);
                filesLayout.addView(view2, LP_FW_1_H);
            }
            LinearLayout view =
            (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.list_item_file_edit,
            null);
            fileIconImageView = (ImageView)view.findViewById(R.id.iv_icon);
            // The icon is chosen from the extension including its dot, so "a.pdf" gives ".pdf"; a
            // name without a dot gives an empty extension.
            fileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(file.getFileName().lastIndexOf(".") < 0 ? ""
            : file.getFileName().substring(file.getFileName().lastIndexOf("."))));
            fileNameTv = (TextView)view.findViewById(R.id.tv_title);
            fileDeleteBtn = (ImageView)view.findViewById(R.id.iv_delete);
            String displayName =
            file.getFileName() + " <font color='#245ebe'>("
            + file.getFileSize() + ")</span>";
            fileNameTv.setText(Html.fromHtml(displayName));
            // The FileInfo is stored as the delete icon's tag. confirmDelete reads it back, and
            // removeAttach uses the icon's parent to find the row.
            fileDeleteBtn.setTag(file);

            fileDeleteBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmDelete(v);
                }
            });
            view.setTag("" + pos++);
            filesLayout.addView(view, LP_FW);
            
            filesLayout.setVisibility(LinearLayout.VISIBLE);
            mAttacheLL.setVisibility(LinearLayout.VISIBLE);
            // 如果布局大于屏幕，自动滚动到最底部
            int[] location = new int[2];
            // Scrolls to the new row's screen coordinates so the latest attachment comes into
            // view.
            view.getLocationOnScreen(location);
            scrollView.scrollTo(location[0], location[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks before deleting, then removes the file on the server through FileClient on a worker
     * thread. The row and the fileList entry are dropped only when the server reports success 0.
     */
    private void confirmDelete(View v)
    {
        final FileInfo file = (FileInfo)v.getTag();
        final AlertDialog dialog = new AlertDialog(activity);
        dialog.setTitle("提示")
                .setMsg(
                        "您确定要删除该文件(" + file.getFileName().toString()
                                + ")吗？")
                .setLeftBtnText("确定").setRightBtnText("取消")
                .setLeftBtnListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        new AsyncTask<String, Integer, Exception>()
                        {
                            @Override
                            protected Exception doInBackground(String... params)
                            {
                                try
                                {
                                    FileClient fileClient = new FileClient();
                                    resInfo =
                                        fileClient.deleteFile(file.getFileId(), "1");
                                }
                                catch (Exception e)
                                {
                                    return e;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Exception error)
                            {
                                try
                                {
                                    if (error != null)
                                    {
                                        // Rethrowing the worker's exception sends it to the catch
                                        // below, which adds its message to the failure toast.
                                        throw error;
                                    }
                                    if (resInfo != null
                                            && resInfo.getSuccess() == 0)
                                    {
                                        // v is the delete icon handed to confirmDelete, not the
                                        // dialog button, so removeAttach can reach the attachment
                                        // row as its parent.
                                        removeAttach(file, v);
                                        showToast(activity, "删除附件成功!",
                                                com.bribetor.util.Constants.TOAST_TYPE.INFO, 0);
                                    }
                                    else
                                    {
                                        showToast(activity, resInfo.getMsg(),
                                                com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    showToast(activity, "删除附件失败!" + e.getMessage(),
                                            com.bribetor.util.Constants.TOAST_TYPE.INFO, 0);
                                }
                            }
                        }.execute("");
                        dialog.dismiss();
                    }
                }).setRightBtnListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Removes an attachment row and its neighbouring spacer, lowering pos once per removed view.
     * Once fileList is empty, it also clears objectId and hides the attachment area.
     */
    private void removeAttach(FileInfo file, View view)
    {
        try
        {
            // 清除文件前对应的分隔条
            if (filesLayout.getChildCount() > 1)
            {
                // The row's position in filesLayout gives its index. The separator before it sits
                // at p - 1, and for the first row (p = 0) the one after it sits at 1. With
                // [file0, sep1, file2], deleting either file removes index 1.
                int p = filesLayout.indexOfChild((View)view.getParent());
                filesLayout.removeView(filesLayout.getChildAt(p > 0 ? p - 1
                        : 1));
                pos--;
            }
            // 清除保存在activity中的附件对象信息
            if (fileList != null && fileList.size() > 0)
            {
                fileList.remove(file);
            }
            if (fileList != null && fileList.size() == 0)
            {
                objectId = "";
                filesLayout.setVisibility(LinearLayout.GONE);
                mAttacheLL.setVisibility(LinearLayout.GONE);
            }
            // 清除对应的文件显示
            filesLayout.removeView(((View)view.getParent()));
            // The row is removed last because the spacer's index was computed from the row's
            // position. With [file0, sep1, file2], removing file0 first would leave [sep1, file2],
            // and index 1 would then be file2.
            pos--;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Back does not close the screen directly; it asks for confirmation under the same rule as the
     * top back button.
     */
    @Override
    public void onBackPressed()
    {
        // 跟取消一样
        cancleReport();
    }

    /**
     * Handles results from the pickers and sub screens started here. OK results are dispatched by
     * request code; the only non-OK case handled is a cancelled edit of an existing sub report.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {

                case REQUEST_CODE_FILE:
                    filesLayout.setVisibility(LinearLayout.VISIBLE);
                    // The returned objectId replaces the current one, and the FileInfo is both
                    // recorded in fileList and drawn by loadAttach.
                    objectId = data.getStringExtra("objectId");
                    FileInfo file =
                        (FileInfo)data.getSerializableExtra("fileInfo");
                    fileList.add(file);
                    loadAttach(file);
                    break;
                case REQUEST_CHECKER:
                    // For every unit picked in the shared Cache.conUnitSel,
                    // getUserIdAndNameByDeptId is called with its organisation and dept code
                    // before the selections are copied into this screen's checker maps.
                    // InitSelPerson then turns checkerPerSel into checkerIds, checkerNames and the
                    // field text.
                    if (!Cache.conUnitSel.isEmpty())
                    {
                        for (Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet())
                        {
                            final String orgId = c.getKey();
                            for (Entry<String, Contact> entry : c.getValue().entrySet())
                            {
                                getUserIdAndNameByDeptId(orgId, entry.getValue().getDeptCode());
                            }
                        }
                    }
                    copyMapData(Cache.conUnitSel, checkerUnitSel, true);
                    copyMapData(Cache.conPersonSel, checkerPerSel, true);
                    new InitSelPerson().execute("checker");
                    break;
                case REQUEST_PYCOPY:
                    if (!Cache.conUnitSel.isEmpty())
                    {
                        for (Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet())
                        {
                            final String orgId = c.getKey();
                            for (Entry<String, Contact> entry : c.getValue().entrySet())
                            {
                                getUserIdAndNameByDeptId(orgId, entry.getValue().getDeptCode());
                            }
                        }
                    }
                    // Same steps for copy recipients, ending in sharerIds, sharerNames and the
                    // copy field text.
                    copyMapData(Cache.conUnitSel, copyUnitSel, true);
                    copyMapData(Cache.conPersonSel, copyPerSel, true);
                    new InitSelPerson().execute("pyCopy");
                    
                    break;
                case REQUEST_SUB_REPORT_ADD:
                    SubReport subReport2 =
                        (SubReport)data.getExtras().get("subReport");
                    addSubReportUI(subReport2);
                    break;
                case REQUEST_SUB_REPORT_EDIT:
                    SubReport subReport1 =
                        (SubReport)data.getExtras().get("subReport");
                    // Unlike an add, an edit puts the object back into subReportList here and
                    // reuses the existing row found by llId. It walks from container to title to
                    // icon through their id tags and retags each with the returned object.
                    subReportList.add(subReport1);
                    // 当前被编辑的布局
                    int llId = data.getExtras().getInt("llId");
                    LinearLayout ll =
                        (LinearLayout)reportAddSub.findViewById(llId);
                    ll.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport1);

                    TextView tv =
                        (TextView)reportAddSub.findViewById(Integer.parseInt(ll.getTag(
                                R.id.KEY_SUB_PLAN_TITLE_ID).toString()));
                    tv.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport1);
                    ImageView imageView =
                        (ImageView)reportAddSub.findViewById(Integer.parseInt(tv.getTag(
                                R.id.KEY_SUB_PLAN_IMAGEVIEW_ID).toString()));
                    imageView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport1);
                    // The label is rebuilt from scratch so an outdated incomplete note is dropped.
                    // Here completeness comes from getbIfProperty; the color span runs from after
                    // the opening parenthesis to before the last character, while the size span
                    // covers the whole note.
                    tv.setText("点击编辑汇报明细信息");
                    if (!subReport1.getbIfProperty())
                    {
                        tv.append("\n");
                        tv.append("(该汇报明细未填写完整)");
                        String s = tv.getText().toString();
                        SpannableStringBuilder style =
                            new SpannableStringBuilder(s);
                        style.setSpan(new ForegroundColorSpan(getResources().getColor(
                                R.color.darkred)), s.indexOf("(") + 1,
                                s.length() - 1,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        CharacterStyle span1 = new AbsoluteSizeSpan(20);
                        style.setSpan(span1, s.indexOf("("), s.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(style);
                    }
                    tv.getText().toString().trim();
                    // The icon keeps addSubReportUI's delete handler, which reads the tags set
                    // above when it is clicked.
                    break;
                // Loads a report chosen from the not-written list. Its id becomes reportId, the
                // shared and local selection maps and the copy text are cleared, and
                // ReportEditAsync reloads the form; bIfNotWrite makes that load lock the controls.
                case REQUEST_NOT_WRITE:
                    reportId = data.getStringExtra("id");
                    notWriteTextView.setVisibility(View.GONE);
                    bIfNotWrite = true;
                    Cache.conUnitSel.clear();
                    Cache.conPersonSel.clear();
                    checkerUnitSel.clear();
                    checkerPerSel.clear();
                    copyUnitSel.clear();
                    copyPerSel.clear();
                    pyCopyUser.setText("");
                    new ReportEditAsync().execute("");
                    break;
                default:
                    break;
            }
        }
        else if (resultCode == RESULT_CANCELED
                && requestCode == REQUEST_SUB_REPORT_EDIT
                && data != null
                && !data.getExtras().getBoolean("bIfAdd"))
        {
            // Restores the object the detail screen returned and retags the row, leaving its label
            // unchanged. The null check and bIfAdd false limit this to edits of existing rows.
            SubReport subReport1 =
                (SubReport)data.getExtras().get("subReport");
            subReportList.add(subReport1);
            // 当前被编辑的布局
            int llId = data.getExtras().getInt("llId");
            LinearLayout ll =
                (LinearLayout)reportAddSub.findViewById(llId);
            ll.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport1);

            TextView tv =
                (TextView)reportAddSub.findViewById(Integer.parseInt(ll.getTag(
                        R.id.KEY_SUB_PLAN_TITLE_ID).toString()));
            tv.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subReport1);
            ImageView imageView =
                (ImageView)reportAddSub.findViewById(Integer.parseInt(tv.getTag(
                        R.id.KEY_SUB_PLAN_IMAGEVIEW_ID).toString()));
            imageView.setTag(R.id.KEY_SUB_PLAN_DOMAIN,
                    subReport1);
        }
    }

    /**
     * Fetches an existing report by reportId and copies it into the form. Success means a response
     * with success 0. Anything else shows the best available message and closes the screen.
     */
    private class ReportEditAsync extends AsyncTask<String, Integer, Boolean>
    {

        @Override
        protected void onPreExecute()
        {
            progressDialog =
                CustomProgressDialog.show(activity, "", "正在加载数据,请稍候...",
                        true);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            resInfo = null;
            try
            {
                resInfo = reportClient.getReportView(reportId);
                if (resInfo != null)
                {
                    if (resInfo.getSuccess() == 0)
                    {

                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                msg = "读取汇报信息失败";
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
        
                    if (resInfo != null && !resInfo.equals(""))
                    {
                        // Ids and names come straight from the response here; choosing again
                        // through the contact picker replaces them with InitSelPerson's output.
                        checkerIds =
                            resInfo.getString("PY_USER_ID").toString();
                        sharerIds =
                            resInfo.getString("COPY_USER_ID").toString();
                        sharerNames =
                            resInfo.getString("COPY_USER").toString();
                        strReportType =
                            resInfo.getString("REPORT_TYPE").toString();
                        checkerNames =
                            resInfo.getString("PY_USER").toString();

                        reportDisplay.setText(resInfo.getString("DISPLAY_TIME"));
                        // Kept for setTypeStringByReportType, which uses it only if the display
                        // text is empty when the type is applied.
                        reportDisplay_val =
                            resInfo.getString("DISPLAY_TIME");
                        // 汇报信息
                        reportTitle.setText(resInfo.getString("REPORT_TITLE"));

                        reportStartTime.setText(resInfo.getString("START_TIME"));
                        reportEndTime.setText(resInfo.getString("END_TIME"));

                        // REPORT_CONTENT is treated as HTML and rendered into the content field.
                        reportContent.setText(Html.fromHtml(resInfo.getString("REPORT_CONTENT")));

                        // bIfSwitch is false while the stored type is applied, so a type spinner
                        // selection handled meanwhile skips rebuilding the period controls. It
                        // returns to true after the attachments are loaded.
                        bIfSwitch = false;
                        
                     // 表示该汇报为未填写汇报，设置许多控件为不可点击
                        if (bIfNotWrite)
                        {
                            // A not-written report keeps its type, period and checkers: their
                            // controls are disabled and the type spinner loses its listener. This
                            // block does not disable the title, content, copy recipient or
                            // attachment controls.
                            reportDisplay.setEnabled(false);
                            reportStartTime.setEnabled(false);
                            starttimeImageButton.setEnabled(false);
                            reportEndTime.setEnabled(false);
                            endtimeImageButton.setEnabled(false);
                            pyUser.setEnabled(false);
                            checkerImageButton.setEnabled(false);
                            reportTypeSpinner.setEnabled(false);
                            reportType.setEnabled(false);
                            typeImageButton.setEnabled(false);
                            displaytimeImageButton.setEnabled(false);
                            reportAddDrafts.setVisibility(View.GONE);
                            reportTypeSpinner.setOnItemSelectedListener(null);

                        }
                        // Runs after the display text and dates are filled, so the stored period
                        // is kept rather than replaced by a default.
                        setTypeStringByReportType(strReportType);
                        // 审核人
                        String users = resInfo.getString("PY_USER");
                        // Ids and names are paired by index into one map under Cache.ORG_ID, so
                        // every loaded checker counts as an own-organisation contact. For
                        // PY_USER_ID "u1,u2" and PY_USER "A,B" the result is {ORG_ID: {u1: A, u2:
                        // B}}. Fewer names than ids throws and ends in the catch, which closes the
                        // screen.
                        String[] tempIdArr =
                            resInfo.getString("PY_USER_ID").split(",");
                        String[] tempNameArr = users.split(",");
                        checkerPerSel.clear();
                        for (int i = 0; i < tempIdArr.length; i++)
                        {
                            if (checkerPerSel.get(Cache.ORG_ID) == null)
                            {
                                final Map<String, Contact> map =
                                    new LinkedHashMap<String, Contact>();
                                map.put(tempIdArr[i], new Contact(1,
                                        Cache.ORG_ID, tempIdArr[i], "",
                                        tempNameArr[i], ""));
                                checkerPerSel.put(Cache.ORG_ID,
                                        (LinkedHashMap<String, Contact>)map);
                            }
                            else
                            {
                                checkerPerSel.get(Cache.ORG_ID).put(
                                        tempIdArr[i],
                                        new Contact(1, Cache.ORG_ID,
                                                tempIdArr[i], "", tempNameArr[i], ""));
                            }
                        }
                        pyUser.setText(users);
                        // 抄送人
                        String copyUsers = resInfo.getString("COPY_USER");
                        String copyIds = resInfo.getString("COPY_USER_ID");
                        copyPerSel.clear();
                        // Copy recipients are rebuilt the same way, but only when COPY_USER is
                        // non-blank; otherwise copyPerSel stays empty and the field is left as it
                        // was.
                        if (StringHelper.isNotBlank(copyUsers))
                        {
                            String[] tempCopyIdArr = copyIds.split(",");
                            String[] tempCopyNameArr = copyUsers.split(",");
                            for (int i = 0; i < tempCopyIdArr.length; i++)
                            {
                                if (copyPerSel.get(Cache.ORG_ID) == null)
                                {
                                    final Map<String, Contact> map =
                                        new LinkedHashMap<String, Contact>();
                                    map.put(tempCopyIdArr[i], new Contact(1,
                                            Cache.ORG_ID, tempCopyIdArr[i], "",
                                            tempCopyNameArr[i], ""));
                                    copyPerSel.put(Cache.ORG_ID,
                                            (LinkedHashMap<String, Contact>)map);
                                }
                                else
                                {
                                    copyPerSel.get(Cache.ORG_ID).put(
                                            tempCopyIdArr[i],
                                            new Contact(1, Cache.ORG_ID,
                                                    tempCopyIdArr[i], "", tempCopyNameArr[i], ""));
                                }
                            }
                            pyCopyUser.setText(copyUsers);
                        }
                        
                        // SMS is checked only for "1", while messages are unchecked only for "0".
                        // setChecked also runs the checkbox listeners, which rewrite the same
                        // fields when the state changes.
                        smsSend = resInfo.getString("SMS_FLAG");
                        if(smsSend.equals("1")){
                        	smsCheckBox.setChecked(true);
                        }else{
                        	smsCheckBox.setChecked(false);
                        }
                        isMessageSend = resInfo.getString("MSG_FLAG");
                        if (isMessageSend.equals("0"))
                        {
                            messageCheckBox.setChecked(false);
                            
                        }
                        else
                        {
                            messageCheckBox.setChecked(true);
                        }
                        // Kept so new uploads and the next save carry the report's OBJECT_ID.
                        objectId = resInfo.getString("OBJECT_ID");

                        List<Map<String, String>> ls =
                            resInfo.getList("REPORT_FILE_LIST");
                        if (ls != null && ls.size() > 0)
                        {
                            // Each REPORT_FILE_LIST entry becomes a FileInfo that is recorded in
                            // fileList and drawn by loadAttach, so loaded attachments can be
                            // deleted in the same way as uploaded ones.
                            for (int i = 0; i < ls.size(); i++)
                            {
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.setFileId(ls.get(i).get(
                                        "REPORT_FILE_ID"));
                                fileInfo.setFileName(ls.get(i).get(
                                        "REPORT_FILE_TITLE"));
                                fileInfo.setFileType(ls.get(i).get(
                                        "REPORT_FILE_TYPE"));
                                fileInfo.setFileSize(ls.get(i).get(
                                        "REPORT_FILE_SIZE"));
                                fileInfo.setaUrl(ls.get(i).get(
                                        "REPORT_FILE_URL"));

                                fileList.add(fileInfo);
                                loadAttach(fileInfo);

                            }
                        }
                        bIfSwitch = true;
                    }
                }
                else
                {
                    if (StringHelper.isNotBlank(msg))
                    {
                        showToast(activity, msg,
                                com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                    }
                    else if (resInfo != null
                            && StringHelper.isNotBlank(resInfo.getMsg()))
                    {
                        showToast(activity, resInfo.getMsg(),
                                com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                    }
                    else
                    {
                        showToast(activity, "获取汇报信息失败！",
                                com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                    }
                    // With no loaded report the form cannot be edited, so each failure path closes
                    // the screen after its toast.
                    finish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast(activity, "获取汇报信息失败！",
                        com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                finish();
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

    // 审核人和抄送人初始化
    private class InitSelPerson extends
            AsyncTask<String, Integer, Boolean>
    {
        /**
         * Selection map chosen by the sign argument: checkerPerSel for "checker", copyPerSel for
         * "pyCopy". It is read on the worker thread.
         */
        Map<String, LinkedHashMap<String, Contact>> conMap;
        
        Map<String, Contact> map = null;

        String sign;

        StringBuffer ids;

        StringBuffer users;

        String names;

        String nameIds;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Fresh buffers for each run; every picker result starts a new task instance.
            ids = new StringBuffer();
            users = new StringBuffer();
        }

        /**
         * Flattens the selection map into comma lists. Contacts under Cache.ORG_ID contribute
         * their plain id and name. Others get an ACCOUNTUSER_ id prefix, and their organisation's
         * name from getOrgNameByDeptId in 【】 before their own name. For own-org u1 "A" and another
         * organisation's u2 "B", ids become "u1,ACCOUNTUSER_u2" and names "A,【org】B".
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean b = false;
            try
            {
                sign = params[0];
                if (sign.equals("checker"))
                {
                    conMap = checkerPerSel;
                }
                else if (sign.equals("pyCopy"))
                {
                    conMap = copyPerSel;
                }
                if (!conMap.isEmpty())
                {
                    for (Entry<String, LinkedHashMap<String, Contact>> c : conMap.entrySet())
                    {
                        for (Entry<String, Contact> cc : c.getValue().entrySet())
                        {
                            final String orgId = c.getKey();
                            if (orgId.equals(Cache.ORG_ID))
                            {
                                ids.append(cc.getValue().getDeptId()).append(
                                        ",");
                                users.append(cc.getValue().getDeptName()).append(
                                        ",");
                            }
                            else
                            {
                                ids.append("ACCOUNTUSER_").append(
                                        cc.getValue().getDeptId()).append(",");
                                users.append(
                                        "【" + getOrgNameByDeptId(orgId) + "】").append(
                                        cc.getValue().getDeptName()).append(",");
                            }
                        }
                    }
                    names = users.toString();
                    nameIds = ids.toString();

                    // The trailing comma is cut at its last index. If the map holds organisations
                    // but no contacts, there is no comma and substring throws, so the task returns
                    // false and nothing is updated.
                    names = names.substring(0, names.lastIndexOf(","));
                    nameIds = nameIds.substring(0, nameIds.lastIndexOf(","));
                }
                else
                {
                    // An empty selection yields empty lists, which onPostExecute writes into the
                    // fields as empty text.
                    names = "";
                    nameIds = "";
                }
                b = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (result)
            {
                // Only a successful run writes the ids and names; sign decides whether they become
                // the checkers or the copy recipients.
                if (sign.equals("checker"))
                {
                    checkerNames = names;
                    checkerIds = nameIds;
                    pyUser.setText(checkerNames);
                }
                else if (sign.equals("pyCopy"))
                {
                    sharerNames = names;
                    sharerIds = nameIds;
                    pyCopyUser.setText(sharerNames);
                }
                map = null;
            }
        }
    }

    // 获取未写汇报
    private class getNotWritePlan extends AsyncTask<String, Integer, Boolean>
    {

        /**
         * Fetches one page of reports the user is required to write but has not written, and
         * appends display entries to list.
         */
        @Override
        protected void onPreExecute()
        {
            progressDialog =
                CustomProgressDialog.show(activity, "",
                        "正在获取未写汇报,请稍候...", false);
        }

        @Override
        protected Boolean doInBackground(String... arg0)
        {
            try
            {
                // pageNo is sent as it is; the following page number is set only after a non-empty
                // response.
                resInfo = reportClient.getNotWriteList(pageNo);
                if (resInfo != null && resInfo.getSuccess() == 0)
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                msg = "获取未写汇报失败!";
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
                    List<Map<String, String>> tmpList =
                        resInfo.getList("REPORT_LIST");
                    nextPageNo = resInfo.getString("NEXT_PAGE");
                    if (tmpList != null && tmpList.size() > 0)
                    {
                        // After a non-empty page, pageNo becomes one more than pageNum.
                        pageNo = String.valueOf(Integer.parseInt(pageNum) + 1);
                        Iterator<Map<String, String>> it = tmpList.iterator();
                        while (it.hasNext())
                        {
                            Map<String, String> resMap = it.next();
                            // Each entry shows the report title followed by the RULE_CREATER value
                            // in parentheses, and keeps REPORT_ID under "id".
                            String show = resMap.get("REPORT_TITLE") + "  ("
                                    + resMap.get("RULE_CREATER") + "要求你写的汇报)";
                            Map<String, String> m = new HashMap<String, String>();
                            m.put("show", show);
                            m.put("id", resMap.get("REPORT_ID").toString());
                            list.add(m);
                        }
                    }
                    else
                    {
                        // An empty page only shows a toast and leaves pageNo unchanged.
                        showToast(activity, "您没有未写汇报!",
                                com.bribetor.util.Constants.TOAST_TYPE.INFO, 0);
                    }
                }
                else if (StringHelper.isNotBlank(msg))
                {
                    showToast(activity, msg,
                            com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                }
                else if (resInfo != null
                        && StringHelper.isNotBlank(resInfo.getMsg()))
                {
                    showToast(activity, resInfo.getMsg(),
                            com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                }
                else
                {
                    showToast(activity, "获取未写汇报失败!",
                            com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast(activity, "获取未写汇报失败!",
                        com.bribetor.util.Constants.TOAST_TYPE.ALERT, 0);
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
}
