/*
 * Shows one survey, questionnaire or vote and lets the user answer it. SurveyDetailTask fetches
 * the record by id and type, sets the answered and expired flags, and updates the top bar. It then
 * sets the per-question fields and calls updateUI once per question, which inflates a radio,
 * checkbox or text block into surveyQuestionFrame. User edits are recorded in three per-type
 * result lists keyed by question id. On submit, resultsFormat either scrolls to the first
 * unanswered question or joins the answers into one string, which SurveySubmitTask sends. The two
 * flags must be set before updateTopUI and judgeViewEdit read them.
 */
package com.bribetor.androidnma.activitypl.survey;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.SurveyClient;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类说明： 调查详细内容
 */
@SuppressLint("InlinedApi")
public class SurveyViewActivity extends BaseActivity {
    /**
     * Created in onCreate and used by updateUI and addQuestionItem to inflate each question block.
     */
    private LayoutInflater inflater;
    private TextView titleView;
    private TextView instrctionView;
    private TextView timeView;
    private ScrollView scrollView;
    /**
     * Screen position filled by scrollTo and read later by the Runnable that scrollTo posts.
     */
    private int[] location;
    /**
     * Replaced by the "surveyId" extra in onCreate; a missing extra leaves it null, which ends the
     * activity.
     */
    private String surveyId = "";
    private SurveyClient client = new SurveyClient();
    /**
     * One-based position of the question being built; the SurveyDetailTask loop sets it before
     * each updateUI call, and it shows as "问题N".
     */
    public int item_order;// 调查项顺序编号
    /**
     * Type of the question being built ("0", "1" or "2"); the load loop writes it and updateUI
     * reads it, so it only holds meaning during that loop.
     */
    private String surveyQuestionType = "";// 调查项类型
    /**
     * The server's QUESTION_LIST, replaced on each load; resultsFormat walks it in this order to
     * find the first unanswered question.
     */
    private ArrayList<Map<String, Object>> surveyQuestionList = new ArrayList<Map<String, Object>>();
    /**
     * Options of the question currently being built; each loop iteration swaps it before updateUI
     * passes it to addQuestionItem.
     */
    private ArrayList<Map<String, Object>> surveyQuestionItemList = new ArrayList<Map<String, Object>>();
    private String surveyQuestionName = "";// 调查项内容
    private LinearLayout surveyQuestionFrame;
    /**
     * Answer string built by resultsFormat, with every entry ending in "(question)";
     * SurveySubmitTask strips the last one before sending.
     */
    private StringBuffer surveyAllAnwder;
    /**
     * Stored answer of the most recent type "2" question; setQuestionAnwder copies it into that
     * question's EditText.
     */
    private String surveyAnwder = "";
    private String surveyQuestionId = "";
    /**
     * Number of questions in the last load; resultsFormat compares it with the total size of the
     * three result lists.
     */
    private int questionCount;
    /*
     * surveyType：调查、问卷、投票详细类型 1:调查 surveyState:是否过期 questionState:是否作答
     */
    private String surveyType = "1";
    /**
     * One single-key map per answered radio question: question id to the checked button id, which
     * is the option's QUESTION_ITEM_ORDER.
     */
    private List<Map<String, String>> radiobuttonResultList = new ArrayList<Map<String, String>>();
    private List<String> checkboxTmpList = new ArrayList<String>();
    /**
     * One single-key map per checkbox question with at least one box ticked: question id to a
     * comma-separated list of ticked option orders, such as "1,3".
     */
    private List<Map<String, String>> checkboxResultList = new ArrayList<Map<String, String>>();
    /**
     * One single-key map per text question with non-empty input: question id to the current text.
     */
    private List<Map<String, String>> editTextResultList = new ArrayList<Map<String, String>>();
    private int postion = -1;
    /**
     * When true, leaving this screen through back() starts MainActivity before finishing.
     */
    private Boolean bIfFromHome = false;
    private Map<String, Boolean> mIsAnswer = new HashMap<String, Boolean>();
    /**
     * Answer state from the server ("0" means not yet answered); it stays null until the first
     * successful load sets it.
     */
    private String questionState;
    /**
     * Expiry state from the server as a string; the code only treats "false" as not expired.
     */
    private String surveyState;
    /**
     * Question id to that question's title TextView, used by resultsFormat to scroll to an
     * unanswered question.
     */
    private HashMap<String, Object> mViewId = new HashMap<String, Object>();
    private HashMap<String, HashMap<String, Object>> mViewIdWithtype = new HashMap<String, HashMap<String, Object>>();
    /*
     * SURVEY_QUESTION_TYPE： "0"--单选；"1"--多选；"2"--文本输入
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature below must run before setContentView, because Android rejects
        // window features once content has been set.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.survey_view);
        activity = this;
        inflater = LayoutInflater.from(this);
        Intent intent = getIntent();
        // A missing extra gives null here, which sends onCreate to the error toast and finish
        // branch.
        this.surveyId = intent.getStringExtra("surveyId");// 调查Id
        this.surveyType = intent.getStringExtra("surveyType");// 调查类型
        bIfFromHome = intent.getBooleanExtra("bIfFromHome", false);// 判断是否是首页跳转的
        if (bIfFromHome) {
            // The position is only read when the screen was opened from the home page; otherwise
            // it keeps -1.
            this.postion = intent.getIntExtra("postion", -1);
        }
        // init runs before the task so the views exist when onPostExecute fills them.
        if (surveyId != null) {
            init();
            new SurveyDetailTask().execute("");
        } else {
            showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
            finish();
        }
    }

    private void init() {
        // Sets the common top bar title, then binds the views that the detail task and scrollTo
        // fill or move.
        initCommonTopBar("调查详情");
        commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
        // 调查title
        scrollView = (ScrollView) this.findViewById(R.id.survey_view_sv);
        titleView = (TextView) this.findViewById(R.id.survey_view_title);
        // 调查说明
        instrctionView = (TextView) this.findViewById(R.id.survey_view_desc);

        // 结束时间
        timeView = (TextView) this.findViewById(R.id.survey_view_time);

        // 调查内容列表
        surveyQuestionFrame = (LinearLayout) this.findViewById(R.id.survey_sub_linerLayout);

        // The top-left button uses the same leave-confirmation path as the hardware back key.
        commonTopBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();

            }
        });
    }

    /**
     * Overlay shown behind the popup while it is open and hidden again by the popup's dismiss
     * listener.
     */
    private FrameLayout mCanversLayout;// 获取最底层framelayout
    private LayoutInflater mInflater;
    private View mPopView;
    private PopupWindow mPopupWindow;
    private LinearLayout llReFresh;
    private LinearLayout llSubmit;

    /**
     * Runs after every successful load, because the top-right button depends on the freshly loaded
     * answer and expiry states. Answered or expired surveys only get a refresh button; others get
     * a popup with refresh and submit entries.
     */
    public void updateTopUI() {
        // Neither state is null here, because the detail task defaults null values to "1" and
        // "true" before calling this method.
        if (questionState.equals("1") || surveyState.equals("true")) {// 已作答或是过期的调查,只能刷新
            setBtnRight(R.drawable.survey_refresh_normal);
            // Returning true from the touch listener consumes the event, so an earlier click
            // listener from the popup branch no longer fires on this button.
            commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // On press the popup is closed if present, a reload starts, and the pressed
                    // icon is shown; on release the normal icon comes back.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mPopupWindow != null) {
                            mPopupWindow.dismiss();
                        }
                        new SurveyDetailTask().execute("");
                        setBtnRight(R.drawable.survey_refresh_pressed);// 按下
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        setBtnRight(R.drawable.survey_refresh_normal);// 弹起
                    }
                    return true;
                }
            });
        } else {// 未作答且未过期,更新弹出窗口
            // The popup and its views are rebuilt on every reload; the final true in the
            // PopupWindow constructor makes the popup focusable.
            mInflater = LayoutInflater.from(activity);
            mPopView = mInflater.inflate(R.layout.survey_top_right, null);
            llReFresh = (LinearLayout) mPopView.findViewById(R.id.survey_list_ll_refresh);
            llSubmit = (LinearLayout) mPopView.findViewById(R.id.survey_list_ll_submit);
            mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);
            mPopupWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            setBtnRight(R.drawable.skin_conversation_title_right_btn);
            // Closing the popup by any route restores the button icon and hides the overlay.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBtnRight(R.drawable.skin_conversation_title_right_btn);
                    mCanversLayout.setVisibility(View.GONE);
                }
            });
            // 点击弹出popwindows
            commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPopWindow(mPopupWindow, commonTopOptBtn);
                    // Below API 11 the overlay colour is set explicitly before it is shown; newer
                    // versions only make it visible.
                    if (Build.VERSION.SDK_INT < 11) {
                        mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
                        mCanversLayout.setVisibility(View.VISIBLE);
                    } else {
                        mCanversLayout.setVisibility(View.VISIBLE);
                    }
                }

            });
            // 重新刷新数据
            llReFresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SurveyDetailTask().execute("");
                    mPopupWindow.dismiss();
                }
            });
            // 提交
            llSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // resultsFormat returns null when a question is unanswered, after it has
                    // already shown a toast and scrolled; only a complete set of answers starts
                    // the submit task.
                    surveyAllAnwder = resultsFormat();
                    if (surveyAllAnwder != null) {// 判断是否做完调查问卷
                        new SurveySubmitTask().execute("");
                    }
                    mPopupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Builds one question block from the fields set by the load loop. All three branches tag the
     * title with the question id, store it in mViewId and add the block to surveyQuestionFrame.
     * The title goes through Html.fromHtml, so "问题3: " is coloured and any markup in the question
     * name is rendered.
     */
    public void updateUI(String questionId) {
        if (surveyQuestionType.equals("0")) {
            View view = inflater.inflate(R.layout.survey_add_detail_radio, null);
            TextView surveyQuestionNameTV = (TextView) view.findViewById(R.id.survey_option_title_radio);
            surveyQuestionNameTV.setTag(questionId);
            mViewId.put(questionId, surveyQuestionNameTV);
            surveyQuestionNameTV.setText(Html.fromHtml("<font color=\"#18b4ed\">问题" + item_order + ": </font>" + surveyQuestionName));

            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.survey_view_radiogroup);
            // Options are added and pre-checked before the listener below is set, so answers
            // loaded from the server never enter radiobuttonResultList.
            addQuestionItem(surveyQuestionType, radioGroup, surveyQuestionItemList);

            // Each branch leaves exactly one entry for this question: an old entry is removed and
            // the new one is appended. Picking option 2 and then option 4 on question q1 leaves
            // {q1=4} at the end of the list.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (radiobuttonResultList.size() > 0) {
                        int pos = inList(radiobuttonResultList, group.getTag().toString());
                        if (pos != -1) {
                            radiobuttonResultList.remove(pos);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put(group.getTag().toString(), String.valueOf(checkedId));
                            radiobuttonResultList.add(map);
                        } else {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put(group.getTag().toString(), String.valueOf(checkedId));
                            radiobuttonResultList.add(map);
                        }

                    } else {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put(group.getTag().toString(), String.valueOf(checkedId));
                        radiobuttonResultList.add(map);
                    }
                }
            });
            // The group's tag is the question id that the listener reads back; user changes can
            // only happen after this line.
            radioGroup.setTag(questionId);
            surveyQuestionFrame.addView(view);

        } else if (surveyQuestionType.equals("1")) {
            View view = inflater.inflate(R.layout.survey_add_detail_checkbox, null);
            // The block's tag and the option container's tag both hold the question id; the
            // checkbox listener reads it from the container.
            view.setTag(questionId);
            TextView surveyQuestionNameTV = (TextView) view.findViewById(R.id.survey_option_title_checkbox);
            surveyQuestionNameTV.setTag(questionId);
            mViewId.put(questionId, surveyQuestionNameTV);
            surveyQuestionNameTV.setText(Html.fromHtml("<font color=\"#18b4ed\">问题" + item_order + ": </font>" + surveyQuestionName));
            LinearLayout checkboxLinearLayout = (LinearLayout) view.findViewById(R.id.checkbox_ll);
            checkboxLinearLayout.setTag(questionId);
            addQuestionItem(surveyQuestionType, checkboxLinearLayout, surveyQuestionItemList);

            surveyQuestionFrame.addView(view);

        } else if (surveyQuestionType.equals("2")) {
            View view = inflater.inflate(R.layout.survey_add_detail_edittext, null);
            // The text container is tagged with the question id so the text watcher can find which
            // answer it updates.
            view.setTag(questionId);
            TextView surveyQuestionNameTV = (TextView) view.findViewById(R.id.survey_option_title_edittext);
            surveyQuestionNameTV.setTag(questionId);
            mViewId.put(questionId, surveyQuestionNameTV);
            surveyQuestionNameTV.setText(Html.fromHtml("<font color=\"#18b4ed\">问题" + item_order + ": </font>" + surveyQuestionName));
            LinearLayout editTextLinearLayout = (LinearLayout) view.findViewById(R.id.editText_ll);
            editTextLinearLayout.setTag(questionId);
            addQuestionItem(surveyQuestionType, editTextLinearLayout, surveyQuestionItemList);
            surveyQuestionFrame.addView(view);
        }
    }

    /**
     * addQuestionItem 方法. 按问题类型添加选项或输入框
     * 
     * @param questionItemType
     * @param choiceOptions_LinearLayout
     * @param surveyQuestionItemList
     */
    @SuppressWarnings("deprecation")
    public void addQuestionItem(String questionItemType, ViewGroup choiceOptions_LinearLayout, List<Map<String, Object>> surveyQuestionItemList) {

        // Type "0" adds radio buttons, "1" adds checkboxes and "2" adds a single EditText; any
        // other type adds nothing.
        if (questionItemType.equals("0")) {
            for (int i = 0; i < surveyQuestionItemList.size(); i++) {

                View progressView = inflater.inflate(R.layout.survey_add_detail_progressbar, null);

                RadioButton radioButton = new RadioButton(this);
                // The option label is "order.content", for example "2.Yes".
                radioButton.setText(surveyQuestionItemList.get(i).get("QUESTION_ITEM_ORDER").toString() + "." + surveyQuestionItemList.get(i).get("QUESTION_ITEM_CONTENT").toString());
                // The saved answer is applied before any listener exists, so it only shows on
                // screen and is not recorded as a user answer.
                setQuestionAnwder(surveyQuestionItemList, questionItemType, radioButton, i);

                radioButton.setPadding(45, 20, 0, 20);
                radioButton.setTextColor(getResources().getColor(R.color.common_view_title));
                radioButton.setButtonDrawable(getResources().getDrawable(R.drawable.radio_button_custom));
                // Enablement depends on surveyType and the loaded states, so those states must
                // already be set at this point.
                judgeViewEdit(surveyType, radioButton);

                // The button id is the option order, which the RadioGroup listener reports as
                // checkedId; an order that is not a number throws NumberFormatException, which the
                // detail task's catch block turns into a toast.
                radioButton.setId(Integer.parseInt(surveyQuestionItemList.get(i).get("QUESTION_ITEM_ORDER").toString()));

                choiceOptions_LinearLayout.addView(radioButton);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the progress row spans the width
                // and wraps its height.
                progressView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                // Only type "3" adds a progress row under each option; its colour is chosen from
                // the option index.
                if (surveyType.equals("3")) {// 如果是投票
                    ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.ProgressBar);
                    ((TextView) progressView.findViewById(R.id.survey_count)).setText("10次");
                    progressBar.setProgress(10);
                    setProgressColor(progressBar, i);
                    choiceOptions_LinearLayout.addView(progressView);
                }

            }
        } else if (questionItemType.equals("1")) {
            for (int i = 0; i < surveyQuestionItemList.size(); i++) {
                View progressView = inflater.inflate(R.layout.survey_add_detail_progressbar, null);

                CheckBox checkBox = new CheckBox(this);
                checkBox.setPadding(45, 20, 0, 20);
                checkBox.setTextColor(getResources().getColor(R.color.common_view_title));
                checkBox.setText(surveyQuestionItemList.get(i).get("QUESTION_ITEM_ORDER").toString() + "." + surveyQuestionItemList.get(i).get("QUESTION_ITEM_CONTENT").toString());

                setQuestionAnwder(surveyQuestionItemList, questionItemType, checkBox, i);
                checkBox.setTextColor(getResources().getColor(R.color.black));
                checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.vote_check_selector));
                judgeViewEdit(surveyType, checkBox);

                // As with radios, the checkbox id is the option order, and the listener reads it
                // back as the answer value.
                checkBox.setId(Integer.parseInt(surveyQuestionItemList.get(i).get("QUESTION_ITEM_ORDER").toString()));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Reads the option order from the box's id and the question id from the
                        // parent container's tag set in updateUI.
                        checkboxTmpList.clear();
                        String order = String.valueOf(buttonView.getId());
                        LinearLayout checkboxLinearLayout = (LinearLayout) buttonView.getParent();
                        String questionId = checkboxLinearLayout.getTag().toString();
                        // Ticking rebuilds the list without this order and then appends it, so the
                        // list has no duplicates and the newest tick comes last. Ticking 2 on
                        // "1,3" gives "1,3,2".
                        if (isChecked) {
                            if (checkboxResultList.size() > 0) {// 判断是否存在选项结果
                                int pos = inList(checkboxResultList, questionId);

                                if (pos != -1) {// 如果已经添加了该调查项
                                    Map map = checkboxResultList.get(pos);

                                    String rstemp[] = map.get(questionId).toString().split(",");
                                    StringBuffer result = new StringBuffer();
                                    for (int j = 0; j < rstemp.length; j++) {
                                        if (!rstemp[j].equals(order)) {
                                            result.append(rstemp[j]).append(",");
                                        }
                                    }
                                    // The order is appended last, so the trailing-comma check
                                    // below never finds a comma here.
                                    result.append(order);
                                    String results = result.toString();
                                    if (results.endsWith(",")) {
                                        results = results.substring(0, (result.length() - 1));
                                    }
                                    map.put(questionId, results);

                                } else {// 如果未存在该调查项
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put(questionId, order);
                                    checkboxResultList.add(map);
                                }

                            } else {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put(questionId, order);
                                checkboxResultList.add(map);
                            }

                        } else {// 如果未选中
                            // Unticking drops this order from the list. "1,3" minus 3 becomes "1,"
                            // and then "1"; "1" minus 1 becomes empty, and the entry is removed,
                            // so the question counts as unanswered again.
                            if (checkboxResultList.size() > 0) {
                                int pos = inList(checkboxResultList, questionId);
                                if (pos != -1) {// 如果选项已存在，便在其中移除该项答案
                                    Map map = checkboxResultList.get(pos);

                                    String rstemp[] = map.get(questionId).toString().split(",");
                                    StringBuffer result = new StringBuffer();
                                    for (int j = 0; j < rstemp.length; j++) {
                                        if (!rstemp[j].equals(order)) {
                                            result.append(rstemp[j]).append(",");
                                        }
                                    }
                                    String results = result.toString();
                                    if (results.equals("") && checkboxResultList.size() > 0) {
                                        checkboxResultList.remove(pos);
                                    } else {
                                        results = results.substring(0, (result.length() - 1));
                                        map.put(questionId, results);
                                    }

                                }
                            }

                        }
                    }
                });
                choiceOptions_LinearLayout.addView(checkBox);
                progressView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                if (surveyType.equals("3")) {// 如果是投票
                    ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.ProgressBar);
                    ((TextView) progressView.findViewById(R.id.survey_count)).setText("10次");
                    progressBar.setProgress(10);
                    setProgressColor(progressBar, i);
                    choiceOptions_LinearLayout.addView(progressView);
                }

            }
        } else if (questionItemType.equals("2")) {
            // Text questions get one multi-line EditText with at least five lines and no option
            // list, so the item list is not read in this branch.
            EditText editText = new EditText(this);
            editText.setPadding(0, 10, 0, 10);
            editText.setBackgroundResource(R.drawable.common_edittext_change);
            editText.setGravity(Gravity.LEFT);
            editText.setTextColor(getResources().getColor(R.color.common_view_title));
            editText.setHintTextColor(getResources().getColor(R.color.common_view_content));
            editText.setSingleLine(false);
            editText.setMinLines(5);
            editText.setTextSize(14);
            editText.setHint("请输入回答内容");

            // Passes null because the text path only reads the surveyAnwder field; this runs
            // before the watcher is added, so prefilled text is not recorded.
            setQuestionAnwder(null, questionItemType, editText, 0);
            judgeViewEdit(surveyType, editText);

            // A final copy lets the anonymous watcher reach the EditText and its tagged parent
            // container.
            final EditText editTextTemp = editText;
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Non-empty text creates or updates this question's entry, and emptied text
                    // removes it. Typing "a" adds {q=a}; deleting it removes the entry.
                    LinearLayout edittextLinearLayout = (LinearLayout) editTextTemp.getParent();
                    String questionId = edittextLinearLayout.getTag().toString();
                    String text = s.toString();
                    if (editTextResultList.size() > 0 && !text.equals("")) {
                        int pos = inList(editTextResultList, edittextLinearLayout.getTag().toString());
                        if (pos != -1) {
                            Map<String, String> map = editTextResultList.get(pos);
                            map.put(questionId, text);
                        } else {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put(questionId, text);
                            editTextResultList.add(map);
                        }

                    } else {
                        if (editTextResultList.size() > 0 && text.equals("")) {// 内容清空时移除该答案
                            int pos = inList(editTextResultList, questionId);
                            if (pos != -1) {
                                editTextResultList.remove(pos);
                            }
                        } else {
                            if (!text.equals("")) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put(questionId, text);
                                editTextResultList.add(map);
                            }

                        }

                    }
                }
            });
            choiceOptions_LinearLayout.addView(editText);

        }
    }

    /**
     * judgeViewEdit 方法. 问卷类型且未作答、未过期时可编辑
     * 
     * @param surveyType
     * @param view
     */
    public void judgeViewEdit(String surveyType, View view) {

        // Only type "2" with answer state "0" and expiry state "false" gets enabled controls.
        // Every other combination, including types "1" and "3", disables them, so no user answers
        // are recorded for those types.
        if (surveyType.equals("1") || surveyType.equals("3")) {
            view.setEnabled(false);
        } else if (surveyType.equals("2")) {
            if (questionState.equals("0") && surveyState.equals("false")) {// 未作答
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }
        } else {
            view.setEnabled(false);
        }
    }

    /**
     * setQuestionAnwder 方法. 显示已经做好的答案
     * 
     * @param surveyQuestionItemList
     * @param questionType
     * @param view
     * @param order
     */
    public void setQuestionAnwder(List<Map<String, Object>> surveyQuestionItemList, String questionType, View view, int order) {
        // An option counts as answered only when its QUESTION_ITEM_ANWDER equals "checked"; a
        // missing key leaves the control untouched. For text, a null stored answer becomes an
        // empty string.
        if (questionType.equals("0")) {
            if (surveyQuestionItemList.get(order).get("QUESTION_ITEM_ANWDER") != null) {
                ((RadioButton) view).setChecked(surveyQuestionItemList.get(order).get("QUESTION_ITEM_ANWDER").toString().equals("checked") ? true : false);
            }
        } else if (questionType.equals("1")) {
            if (surveyQuestionItemList.get(order).get("QUESTION_ITEM_ANWDER") != null) {
                ((CheckBox) view).setChecked(surveyQuestionItemList.get(order).get("QUESTION_ITEM_ANWDER").toString().equals("checked") ? true : false);
            }
        } else if (questionType.equals("2")) {
            ((EditText) view).setText(surveyAnwder == null ? "" : surveyAnwder);
        }
    }

    /**
     * inList 方法. 判断是否存在调查结果列表中
     * 
     * @param list
     * @param compareVale
     * @return
     */
    public int inList(List<Map<String, String>> list, String compareVale) {
        // Linear scan returning the index of the first map that has the given question id as a
        // key, or -1. The listeners keep at most one map per question, so the first match is the
        // only match.
        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).containsKey(compareVale)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * resultsFormat 方法. 格式化答案，有未完成的题目时定位到该题目并返回 null
     * 
     * @return StringBuffer
     */
    public StringBuffer resultsFormat() {
        // The listeners keep one entry per answered question, so the total size equals the
        // answered count. With 5 questions and 2 radio, 1 checkbox and 1 text entry, 4 < 5 takes
        // the incomplete branch.
        if ((radiobuttonResultList.size() + checkboxResultList.size() + editTextResultList.size()) < questionCount) {// 如果有任意一条未选，进行布局的调整

            showToast(activity, "您还有未完成的题目!", Constants.TOAST_TYPE.INFO, 1);

            // Collects the question ids already answered, per type, from the keys of the result
            // maps.
            List<String> radioFinishList = new ArrayList<String>();
            List<String> checkBoxFinishList = new ArrayList<String>();
            List<String> textFinishList = new ArrayList<String>();

            for (int j = 0; j < radiobuttonResultList.size(); j++) {// 单选列表，已选择的问题list

                Map map = radiobuttonResultList.get(j);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();

                        radioFinishList.add(key);
                    }
                }

            }
            for (int j = 0; j < checkboxResultList.size(); j++) {// 多选列表，已选择的问题list

                Map map = checkboxResultList.get(j);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        checkBoxFinishList.add(key);
                    }
                }

            }
            for (int j = 0; j < editTextResultList.size(); j++) {// 文本列表，已编辑的问题list

                Map map = editTextResultList.get(j);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        textFinishList.add(key);
                    }
                }

            }
            // Walks the questions in server order and scrolls to the title of the first one that
            // is missing from its type's answered list, then stops. Types other than "0", "1" and
            // "2" are skipped.
            for (int i = 0; i < surveyQuestionList.size(); i++) {

                String questionType = (String) surveyQuestionList.get(i).get("QUESTION_TYPE");
                String questionId = (String) surveyQuestionList.get(i).get("QUESTION_ID");
                if (questionType.equals("0")) {
                    if (!radioFinishList.contains(questionId)) {// 如果该问题还未选择
                        View view = (View) mViewId.get(questionId);
                        if (view.getTag().equals(questionId)) {

                            scrollTo(view);// 定位未选择的问题
                        }
                        break;
                    } else {
                        continue;
                    }

                } else if (questionType.equals("1")) {

                    if (!checkBoxFinishList.contains(questionId)) {// 如果该问题还未选择
                        View view = (View) mViewId.get(questionId);
                        if (view.getTag().equals(questionId)) {
                            scrollTo(view);
                        }
                        break;
                    } else {
                        continue;
                    }
                } else if (questionType.equals("2")) {
                    if (!textFinishList.contains(questionId)) {// 如果该问题还未选择
                        View view = (View) mViewId.get(questionId);
                        if (view.getTag().equals(questionId)) {
                            scrollTo(view);
                        }
                        break;
                    } else {
                        continue;
                    }
                }
            }

            // Null tells the submit click handler not to start SurveySubmitTask.
            return null;
        } else {
            // Writes every entry as "id(answer)value(question)": radio answers first, then
            // checkbox, then text. For example:
            // "q1(answer)2(question)q2(answer)1,3(question)q3(answer)hi(question)".
            surveyAllAnwder = new StringBuffer();
            for (int i = 0; i < radiobuttonResultList.size(); i++) {

                Map map = radiobuttonResultList.get(i);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        surveyAllAnwder.append(key).append("(").append("answer").append(")").append(value);
                    }
                }
                surveyAllAnwder.append("(").append("question").append(")");
            }
            for (int i = 0; i < checkboxResultList.size(); i++) {

                Map map = checkboxResultList.get(i);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        surveyAllAnwder.append(key).append("(").append("answer").append(")").append(value);
                    }
                }
                surveyAllAnwder.append("(").append("question").append(")");

            }
            for (int i = 0; i < editTextResultList.size(); i++) {

                Map map = editTextResultList.get(i);
                Set<Map.Entry<String, String>> entries = map.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        surveyAllAnwder.append(key).append("(").append("answer").append(")").append(value);
                    }
                }
                surveyAllAnwder.append("(").append("question").append(")");
            }
            return surveyAllAnwder;
        }

    }

    /**
     * 类说明： 更换调查进度条颜色
     */
    public void setProgressColor(ProgressBar myProgressRadio, int MoudleId) {
        // Uses the option index modulo 5 to choose one of five drawables, so index 7 gets vote_03;
        // only non-negative indexes match a branch.
        if (MoudleId % 5 == 0) {
            myProgressRadio.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_drawable_vote_01));
        }
        if (MoudleId % 5 == 1) {
            myProgressRadio.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_drawable_vote_02));
        }
        if (MoudleId % 5 == 2) {
            myProgressRadio.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_drawable_vote_03));
        }
        if (MoudleId % 5 == 3) {
            myProgressRadio.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_drawable_vote_04));
        }
        if (MoudleId % 5 == 4) {
            myProgressRadio.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_drawable_vote_05));
        }

    }

    /**
     * onKeyDown 方法. 返回键时走离开确认流程
     * 
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) goes to back() and is consumed; repeats
        // and other keys go to the default handling.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * back 方法. 有已填写的答案时先确认再离开
     */
    private void back() {
        // Asks for confirmation only when the user has entered answers; prefilled answers are not
        // in these lists, so they never trigger the dialog.
        if ((radiobuttonResultList != null && radiobuttonResultList.size() > 0) || (checkboxResultList != null && checkboxResultList.size() > 0) || (editTextResultList != null && editTextResultList.size() > 0)) {

            final AlertDialog dialog = new AlertDialog(activity);
            // The left button ("确定") leaves and the right button ("取消") only closes the dialog.
            dialog.setTitle("提示").setMsg("离开后您填写的数据将会丢弃，您确定要离开吗？").setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finishing is posted as a Runnable; from the home page, MainActivity is
                    // started before this screen finishes.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            if (bIfFromHome) {
                                startActivity(new Intent(SurveyViewActivity.this, MainActivity.class));
                            }
                            finish();

                        }
                    });
                    dialog.dismiss();
                }
            }).setRightBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (bIfFromHome) {
                        startActivity(new Intent(SurveyViewActivity.this, MainActivity.class));
                    }
                    finish();

                }
            });
        }
    }

    /**
     * 类说明： 提交调查结果
     */
    private class SurveySubmitTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Toast text for onPostExecute; it stays empty when the server reports success without a
         * message.
         */
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is shared with the other tasks, so starting another task replaces the
            // reference that this task dismisses.
            progressDialog = CustomProgressDialog.show(SurveyViewActivity.this, "", "正在提交数据,请稍候...", false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Removes the last 10 characters, which are exactly the trailing "(question)" that
            // resultsFormat adds after each entry.
            try {
                // 去掉末尾的 "(question)"
                resInfo = client.surveySubmit(surveyId, surveyAllAnwder.toString().substring(0, surveyAllAnwder.toString().length() - 10));
                // A success code of 0 means the submit worked; a null response falls back to the
                // default failure text.
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    msg = resInfo.getMsg();
                    return true;
                } else {
                    msg = resInfo != null ? resInfo.getMsg() : "提交失败!";
                }
            } catch (Exception e) {
                msg = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    // An empty server message on success is replaced by the local success text.
                    if (msg.equals("")) {
                        showToast(activity, "提交成功!", Constants.TOAST_TYPE.INFO, 1);
                    } else {
                        showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
                    }

                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(SurveyViewActivity.this.activity, "提交失败!", Constants.TOAST_TYPE.INFO, 1);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // On success the caller gets RESULT_OK and this screen closes; on failure it stays
                // open so the user can retry.
                if (result) {

                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * 类说明： 删除
     */
    private class VoteDelTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Toast text; the success path in doInBackground does not change it.
         */
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = CustomProgressDialog.show(SurveyViewActivity.this, "", "正在删除数据,请稍候...", false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Asks the client to delete the record by surveyId; only a success code of 0
                // counts as success.
                resInfo = client.delVote(surveyId);
                if (resInfo != null && resInfo.getSuccess() == 0) {

                    return true;
                } else {
                    msg = resInfo != null ? resInfo.getMsg() : "删除失败!";
                }
            } catch (Exception e) {
                msg = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
                    // On success the screen closes after the toast; on failure it stays open.
                    finish();
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                showToast(SurveyViewActivity.this.activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 1);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * 类说明： 调查查询
     */
    private class SurveyDetailTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Loads the survey and rebuilds the whole screen, both at start and on each refresh.
         */
        private String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = CustomProgressDialog.show(SurveyViewActivity.this, "", "正在获取数据,请稍候...", false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Both the id and surveyType from the intent go to the client.
                resInfo = client.getSurveyView(surveyId, surveyType);
                if (resInfo != null && resInfo.getSuccess() == 0) {

                    return true;
                } else {
                    msg = resInfo != null ? resInfo.getMsg() : "获取数据失败!";
                }
            } catch (Exception e) {
                msg = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    // Adds the user name in parentheses when it is present, for example
                    // "Subject(name)".
                    String survey_subject = resInfo.getString("SURVEY_SUBJECT");
                    String survey_name = "";

                    if (null == resInfo.getString("SURVEY_USER_NAME")) {
                        survey_name = "";
                    } else {
                        survey_name = resInfo.getString("SURVEY_USER_NAME");
                    }
                    if (!"".equals(survey_name)) {
                        survey_subject = survey_subject + "(" + survey_name + ")";
                    }

                    titleView.setText(survey_subject);
                    // SURVEY_DESC,SURVEY_STATE,ANSWER_STATE,EXPIRATION_TIME
                    instrctionView.setText(resInfo.getString("SURVEY_DESC"));
                    timeView.setText(resInfo.getString("EXPIRATION_TIME"));
                    // Missing states default to answered ("1") and expired ("true"), which makes
                    // the screen read-only. These defaults must be set before updateTopUI and the
                    // build loop, because both read these states.
                    questionState = resInfo.getString("ANSWER_STATE");
                    // 是否作答
                    surveyState = resInfo.getString("EXPIRATION_STATE");// 是否过期
                    surveyState = (surveyState == null ? "true" : surveyState);
                    questionState = (questionState == null ? "1" : questionState);
                    updateTopUI();// 更新topbar的ui

                    surveyQuestionList = (ArrayList<Map<String, Object>>) resInfo.getList3("QUESTION_LIST");

                    // Answers are only complete when the answer count reaches this value.
                    questionCount = surveyQuestionList.size();

                    // On a refresh the old blocks and all recorded answers are cleared, so stale
                    // entries cannot count toward completion.
                    if (surveyQuestionFrame.getChildCount() > 0) {
                        surveyQuestionFrame.removeAllViews();
                        radiobuttonResultList.clear();
                        checkboxResultList.clear();
                        editTextResultList.clear();
                    }
                    for (int i = 0; i < questionCount; i++) {
                        // Sets the shared fields that updateUI reads for this question.
                        surveyQuestionType = (String) surveyQuestionList.get(i).get("QUESTION_TYPE");
                        // surveyAnwder only changes for text questions, and only text questions
                        // read it.
                        if (surveyQuestionType.equals("2")) {
                            surveyAnwder = (String) surveyQuestionList.get(i).get("QUESTION_ITEM_ANWDER");

                        }
                        surveyQuestionName = (String) surveyQuestionList.get(i).get("QUESTION_TITLE");

                        surveyQuestionId = (String) surveyQuestionList.get(i).get("QUESTION_ID");
                        Object resultTmp = (Object) surveyQuestionList.get(i).get("QUESTION_ITEM_LIST");
                        surveyQuestionItemList = (ArrayList<Map<String, Object>>) resultTmp;
                        // Question numbers shown to the user start at 1.
                        item_order = i + 1;
                        updateUI(surveyQuestionId);
                    }

                } else {
                    // A failed load returns RESULT_OK to the caller, shows a toast and closes the
                    // screen.
                    setResult(RESULT_OK);
                    showToast(SurveyViewActivity.this.activity, "该数据可能已不存在!", Constants.TOAST_TYPE.INFO, 1);
                    finish();
                }

            } catch (Exception e) {
                // Parse or cast failures during the build loop end up here; the blocks built
                // before the failure stay on screen.
                e.printStackTrace();
                showToast(SurveyViewActivity.this.activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 1);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    // 定位未选择的问题
    private void scrollTo(View view) {
        // Scrolls to the top first so that getLocationOnScreen measures the title at scroll offset
        // 0. The posted Runnable then scrolls so the title sits 200 pixels lower than its measured
        // screen position, and requests focus on it.
        final View mView = view;
        scrollView.scrollTo(0, 0);
        location = new int[2];
        view.getLocationOnScreen(location);
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                scrollView.scrollTo(location[0], location[1] - 200);
                mView.requestFocus();
            }
        });

    }

}
