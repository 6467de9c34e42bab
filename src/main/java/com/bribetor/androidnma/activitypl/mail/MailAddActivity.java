/*
 * Lets the user write a new mail, forward or reply to one, or edit a stored one, and then send it
 * or save it as a draft through MailClient. onCreate reads the intent extras, resets the static
 * recipient selection maps in MailClient and builds the views. It then fills the form from the
 * passed mail map or the contact selection, and starts MailDetailTask when a mailId remains. The
 * recipient pickers exchange selections with this screen through the static maps in Cache and
 * MailClient; onActivityResult copies the results back and InitSelPerson rebuilds the comma-joined
 * id and name strings. Attachments come back from FileUploadActivity as rows in filesLayout, and
 * their ids are collected in filesIdList for MailSaveTask.
 */
package com.bribetor.androidnma.activitypl.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MailAddActivity extends BaseActivity {

	private String msg = "";
	private String mailId = "";
	private String objectId = "";

	private LayoutInflater mInflater;

	private String title = "";
	private String content = "";
	/**
	 * Comma-joined ids of the main recipients, passed unchanged to saveMail. InitSelPerson gives
	 * contacts from another organization an "ACCOUNTUSER_" prefix.
	 */
	private String mainSendIds = "";
	/**
	 * Set only by MailDetailTask and empty otherwise; leave() compares them with the current id
	 * strings to detect recipient changes.
	 */
	private String orignalIds = "";
	private String orignalCopyIds = "";
	/**
	 * Comma-joined display names shown in mainSendET; leave() compares this with the field text.
	 */
	private String mainRevicer = "";
	private String copySendIds = "";
	private String copyRevicer = "";
	/**
	 * Used only by the reply-all case, to add the original sender to the main recipients.
	 */
	private String sendUserId = "";
	private String userId;
	private String userName;
	/**
	 * Holds "1" or "0"; the checkbox listener changes it, and a loaded mail overwrites it.
	 */
	private String isSmsSend = "1";// 1需要发送 0 不需要
	private String isMessageSend = "1";// 1需要发送 0 不需要
	private String orgId;
	private String code;
	/**
	 * Set only while mailType is not "301". leave() uses it because the attachment rows are not
	 * part of the text comparison.
	 */
	private Boolean attachChanged = false;// 标志附件是否发生了变化

	private EditText titleEt;
	private EditText contentEt;
	private EditText mainSendET;
	private EditText copySendET;
	private CheckBox smsCheckBox;
	private CheckBox messageCheckBox;
	private TextView fileNameTv;
	private ImageView fileDeleteBtn;
	private ImageView fileIcon;

	/**
	 * In the forward and reply cases this is replaced by MailClient.fileList itself, so later adds
	 * and removes change that shared list.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();// 存储附件列表
	private Map mail;
	private String mailBox;

	private ScrollView scrollView;
	private LinearLayout filesLayout;

	/**
	 * onActivityResult branches on these codes; the file result is tested against the literal
	 * 1005, which equals REQUEST_CODE_FILE.
	 */
	private final int REQUEST_CODE_MAIN = 1001;// 从主送部门选择返回值
	private final int REQUEST_CODE_COPY = 1002;// 从抄送部门选择返回值
	private final int REQUEST_CODE_OPTION = 1003;
	private final int REQUEST_CODE_FILE = 1005;
	/**
	 * initDefaultValue also handles 3 (reply), 5 (reply with original), 6 (reply to all) and 7. A
	 * value of 4 picks the send-box title and, when saving a draft, mailType "303".
	 */
	private int optType;// 操作类型 1 新建 2 转发

	private int[] location;
	/**
	 * Both separator views and file rows take a tag from this counter, and removeAttach decrements
	 * it once per removed view. This keeps it equal to the child count of filesLayout.
	 */
	private int pos = 0; // 记录view在容器中的位置
	private boolean bIfFromCon;
	private boolean bIfDept;
	/**
	 * Set by forClick before save() runs. The untitled-mail prompt and MailSaveTask's result
	 * handling read it.
	 */
	private Boolean bIfSaveDraft = false;// 标志是否是保存草稿

	/** mailStep 邮件步骤 */
	private String mailStep = "3";
	/** isSave 是否保存到发件箱 */
	private String isSave = "1";
	/** isRecipet 是否回执 */
	private String isReceipt = "0";
	/** mailType 邮件类型 */
	private String mailType;
	private MailClient mailClient = new MailClient();
	/**
	 * 记录保存邮件的文件id
	 */
	private List<String> filesIdList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The extras bundle is read before setContentView; onCreate reads it again below to get
		// the mail map.
		bundle = getIntent().getExtras();
		setContentView(R.layout.mail_add);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		activity = this;
		mailId = getIntent().getStringExtra("mailId");
		mailBox = getIntent().getStringExtra("mailbox");
		optType = getIntent().getIntExtra("opt", 1);
		filesIdList = new ArrayList<String>();
		// When forwarding, both ids are cleared, so no stored mail is loaded and saveMail receives
		// an empty mailId.
		if (optType == 2) {
			// 转发时清空objectId和mailId
			objectId = "";
			mailId = "";
		}
		bundle = getIntent().getExtras();
		if (bundle != null) {
			mail = (Map) bundle.getSerializable("mail");
		}
		bIfFromCon = getIntent().getBooleanExtra("ifFromCon", false);
		// 初始化主送和抄送的所有已选择联系人
		MailClient.mainSendUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
		MailClient.mainSendPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
		MailClient.copySendUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
		MailClient.copySendPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
		// The views must exist before getJoiner and initDefaultValue run, because both write
		// recipient text into the fields.
		initLayout();
		// Contact extras are read only when the screen is opened from the address book. getJoiner
		// runs before initDefaultValue, which reads Cache.conUnitSel and conPersonSel when no mail
		// map was passed.
		if (bIfFromCon) {// 如果是从通信录选择过来
			userId = getIntent().getStringExtra("userId");
			bIfDept = getIntent().getBooleanExtra("bIfDept", false);
			userName = getIntent().getStringExtra("name");
			orgId = getIntent().getStringExtra("orgId");
			code = getIntent().getStringExtra("code");
			getJoiner(bIfDept, orgId, code, userId, userName, "");// 获取参与人，处理联系人
		}
		initDefaultValue();
		// Only a non-empty mailId triggers the server load. Forward and reply-type openings use
		// only the passed map, because those paths clear mailId.
		if (mailId != null && !mailId.equals("")) {
			MailDetailTask detailTask = new MailDetailTask();
			detailTask.execute("");
		}
	}

	/* 界面销毁时清空联系人ID和单位ID缓存 */
	@Override
	protected void onDestroy() {
		// These shared static maps are emptied so the next screen that uses them starts with no
		// selection.
		MailClient.mainSendUnitSel.clear();
		MailClient.mainSendPerSel.clear();
		MailClient.copySendUnitSel.clear();
		MailClient.copySendPerSel.clear();
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		super.onDestroy();
	}

	/**
	 * 根据optType来设置title
	 */
	private void initTitle() {
		// Option values 1, 7 and any unlisted value fall through to the "new mail" title.
		switch (optType) {
		case 2:
			this.initCommonTopBar(getResources().getString(R.string.top_title_mail_add_resend));
			break;
		case 3:
			this.initCommonTopBar(getResources().getString(R.string.top_title_mail_add_reply));
			break;
		case 4:
			this.initCommonTopBar(getResources().getString(R.string.top_title_mail_add_sendbox));
			break;
		case 5:
			this.initCommonTopBar("带原文回复");
			break;
		case 6:
			this.initCommonTopBar("回复所有人");
			break;
		default:
			this.initCommonTopBar(getResources().getString(R.string.top_title_mail_add_new));
		}
	}

	private void initLayout() {
		initTitle();
		mInflater = LayoutInflater.from(this);
		// leave() asks for confirmation before the screen closes whenever there is unsaved input.
		commonTopBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
		titleEt = (EditText) findViewById(R.id.mail_add_title);
		contentEt = (EditText) findViewById(R.id.mail_add_content);
		mainSendET = (EditText) findViewById(R.id.mail_add_main_receiver);
		copySendET = (EditText) findViewById(R.id.mail_add_copy_receiver);
		smsCheckBox = (CheckBox) findViewById(R.id.mail_add_send_sms);
		smsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isSmsSend = "1";
				} else {
					isSmsSend = "0";
				}
			}
		});
		messageCheckBox = (CheckBox) findViewById(R.id.mail_add_send_message);
		messageCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isMessageSend = "1";
				} else {
					isMessageSend = "0";
				}
			}
		});
		this.commonTopBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});

		// The recipient fields only display names; TYPE_NULL stops the soft keyboard from opening,
		// so recipients can be changed only through the pickers.
		mainSendET.setCursorVisible(false);
		mainSendET.setInputType(InputType.TYPE_NULL);

		copySendET.setCursorVisible(false);
		copySendET.setInputType(InputType.TYPE_NULL);

		filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		// The upload button calls performLongClick on this layout, and that opens the context menu
		// listing the attachment sources.
		registerForContextMenu(filesLayout);
		scrollView = (ScrollView) findViewById(R.id.mail_add_sv);
	}

	private void initDefaultValue() {
		// With a mail map, the form is prefilled according to optType. Without one, the main
		// recipients are built from the contacts selected in Cache.
		if (mail != null) {
			title = (String) mail.get("MAIL_TITLE");
			content = (String) mail.get("MAIL_CONTENT");
			switch (optType) {
			case 2:// 转发
				title = "转发：" + title;
				// The leading break puts an empty line above the quoted body, and setSelection(0)
				// places the cursor there.
				content = "<br/>" + content;
				contentEt.setText(Html.fromHtml(content));
				contentEt.requestFocus();
				contentEt.setSelection(0);
				// The attachments of the mail being forwarded come from MailClient.fileList, and
				// each one is shown as a row.
				if (MailClient.fileList != null && MailClient.fileList.size() > 0) {
					fileList = MailClient.fileList;
					for (int i = 0; i < fileList.size(); i++) {
						loadAttach(fileList.get(i));
					}
				}
				break;
			case 3:// 回复
				title = "回复：" + title;
				mainSendIds = (String) mail.get("ADDRESSER");
				mainRevicer = (String) mail.get("SEND_USER_NAME");
				mainSendET.setText(mainRevicer);
				// Clearing mailId makes the reply be saved with no existing mail id.
				mailId = "";// 设置状态为新建
				break;
			case 5:// 带原文回复
				title = "回复：" + title;
				content = "<br/>" + content;
				contentEt.setText(Html.fromHtml(content));
				contentEt.requestFocus();
				contentEt.setSelection(0);
				mainSendIds = (String) mail.get("ADDRESSER");
				mainRevicer = (String) mail.get("SEND_USER_NAME");
				mainSendET.setText(mainRevicer);
				mailId = "";// 设置状态为新建
				if (MailClient.fileList != null && MailClient.fileList.size() > 0) {
					fileList = MailClient.fileList;
					for (int i = 0; i < fileList.size(); i++) {
						loadAttach(fileList.get(i));
					}
				}
				break;
			case 6:// 回复所有人
				content = "<br/>" + content;
				contentEt.setText(Html.fromHtml(content));
				contentEt.requestFocus();
				contentEt.setSelection(0);
				title = "回复：" + title;
				sendUserId = (String) mail.get("ADDRESSER");
				mainSendIds = (String) mail.get("ADDRESSEE");
				mainRevicer = (String) mail.get("ADDR_TEXT");
				copySendIds = (String) mail.get("COPY_PERSON");
				copyRevicer = (String) mail.get("COPY_TEXT");

				// The original sender and the current user (Cache.SID) are added to the main
				// recipients when missing. Presence is tested against the single ids of the
				// comma-joined id string.
				if (!containsId(mainSendIds, sendUserId)) {
					mainSendIds = mainSendIds + "," + sendUserId;
				}
				if (!containsId(mainSendIds, Cache.SID)) {
					mainSendIds = mainSendIds + "," + Cache.SID;
				}

				// The combined ids are loaded into Cache and copied into the main selection maps.
				// InitSelPerson(true) then rebuilds mainSendIds and mainRevicer from
				// mainSendPerSel.
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();

				addUserToCacheByUserId(mainSendIds);
				copyMapData(Cache.conUnitSel, MailClient.mainSendUnitSel, true);
				copyMapData(Cache.conPersonSel, MailClient.mainSendPerSel, false);

				new InitSelPerson().execute(true);

				if (!TextUtils.isEmpty(copySendIds)) {
					String copySendString = "";
					// Copy recipients already in the main list are dropped. For example,
					// COPY_PERSON "b,d" against main "a,b,c" leaves "d,".
					for (String s : copySendIds.split(",")) {
						if (!containsId(mainSendIds, s)) {
							copySendString = copySendString + s + ",";
						}
					}

					if (!TextUtils.isEmpty(copySendString)) {
						Cache.conPersonSel.clear();
						addUserToCacheByUserId(copySendString);
						copyMapData(Cache.conPersonSel, MailClient.copySendPerSel, true);

						new InitSelPerson().execute(false);
					} else {
						// When every copy id was already a main recipient, the copy ids are
						// emptied.
						copySendIds = "";
					}
				}

				mailId = "";// 设置状态为新建
				if (MailClient.fileList != null && MailClient.fileList.size() > 0) {
					fileList = MailClient.fileList;
					for (int i = 0; i < fileList.size(); i++) {
						loadAttach(fileList.get(i));
					}
				}

				break;
			case 7:// 回复
				title = "回复：" + title;
				content = "<br/>" + content;
				contentEt.setText(Html.fromHtml(content));
				contentEt.requestFocus();
				contentEt.setSelection(0);
				if (MailClient.fileList != null && MailClient.fileList.size() > 0) {
					fileList = MailClient.fileList;
					for (int i = 0; i < fileList.size(); i++) {
						loadAttach(fileList.get(i));
					}
				}
				break;
			}
			// The title is written for every optType, so options 1 and 4 show the mail's title
			// without a prefix.
			titleEt.setText(title);
		} else {
			// 将选择数据转换为邮件类型
			// 循环处理单位下的联系人
			if (!Cache.conUnitSel.isEmpty()) {
				// Each unit selected in the address book is resolved through
				// getUserIdAndNameByDeptId with its organization key and department code.
				for (Entry<String, LinkedHashMap<String, com.bribetor.androidnma.domain.Contact>> c : Cache.conUnitSel
						.entrySet()) {
					String orgId = c.getKey();
					for (Entry<String, com.bribetor.androidnma.domain.Contact> cc : c.getValue().entrySet()) {
						getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
					}
				}
			}
			// 将其他联系人转化为类型并赋值
			if (!Cache.conPersonSel.isEmpty()) {
				mainSendIds = "";
				mainRevicer = "";
				copyMapData(Cache.conUnitSel, MailClient.mainSendUnitSel, true);
				copyMapData(Cache.conPersonSel, MailClient.mainSendPerSel, true);

				// Each selected contact contributes its id and name with a trailing comma. For
				// example, two contacts give ids "u1,u2," and the same pattern for names.
				StringBuffer ids = new StringBuffer("");
				StringBuffer names = new StringBuffer("");
				for (Entry<String, LinkedHashMap<String, Contact>> c : MailClient.mainSendPerSel.entrySet()) {
					for (Entry<String, Contact> cc : c.getValue().entrySet()) {
						ids.append(cc.getValue().getDeptId()).append(",");
						names.append(cc.getValue().getDeptName()).append(",");
					}
				}
				mainSendIds = ids.toString();
				mainRevicer = names.toString();
				mainSendET.setText(mainRevicer);
			}
		}
	}

	/**
	 * Called after MailDetailTask has filled the fields. It writes them into the views and adds a
	 * row for each loaded attachment, which also fills filesIdList.
	 */
	private void updateUI() {
		if (mail != null) {
			try {
				titleEt.setText(title);
				contentEt.setText(Html.fromHtml(content));
				mainSendET.setText(mainRevicer);
				copySendET.setText(copyRevicer);
				if (fileList != null && fileList.size() > 0) {
					for (FileInfo file : fileList) {
						loadAttach(file);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Send passes submit=true, which makes save() require main recipients. Save as draft skips
	 * that check.
	 */
	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.mail_add_btn_upload:
			filesLayout.performLongClick();
			break;
		case R.id.mail_add_btn_option:
			mailOption();
			break;
		case R.id.mail_add_btn_send:
			bIfSaveDraft = false;
			save(true);
			break;
		case R.id.mail_add_btn_save:
			bIfSaveDraft = true;
			save(false);
			break;
		}
	}

	/**
	 * The current options are passed in, and the option screen returns them under the same keys,
	 * read in onActivityResult.
	 */
	private void mailOption() {
		intent = new Intent(this, MailAddOptionActivity.class);
		intent.putExtra("isSave", isSave);
		intent.putExtra("isReceipt", isReceipt);
		intent.putExtra("mailStep", mailStep);
		startActivityForResult(intent, REQUEST_CODE_OPTION);
	}

	/**
	 * Cache is reset and seeded with the current main selection, so the picker opens showing the
	 * recipients already chosen.
	 */
	public void mainSend(View v) {
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		copyMapData(MailClient.mainSendUnitSel, Cache.conUnitSel, false);
		addUserToCacheByUserId(mainSendIds);
		intent = new Intent(this, ConDeptSelActivity.class);

		// Multi-unit choice is enabled when any menu entry has type "1000" and unit "1". The loop
		// stops at the first match.
		for (Map<String, String> map : Cache.MENU_LIST) {
			if (map.get("type").equals("1000") && map.get("unit").equals("1")) {
				intent.putExtra("bIfChooseMutiUnit", true);
				break;
			}
		}

		startActivityForResult(intent, REQUEST_CODE_MAIN);
	}

	public void copySend(View v) {
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		copyMapData(MailClient.copySendUnitSel, Cache.conUnitSel, false);
		addUserToCacheByUserId(copySendIds);
		intent = new Intent(this, ConDeptSelActivity.class);

		for (Map<String, String> map : Cache.MENU_LIST) {
			if (map.get("type").equals("1000") && map.get("unit").equals("1")) {
				intent.putExtra("bIfChooseMutiUnit", true);
				break;
			}
		}

		startActivityForResult(intent, REQUEST_CODE_COPY);
	}

	private void save(final boolean submit) {
		title = titleEt.getText().toString().trim();
		content = contentEt.getText().toString().trim();

		// Stripping commas also rejects id strings that hold only separators. For example, ",,"
		// becomes "" and counts as no recipient.
		if (submit && (StringHelper.isBlank(mainSendIds) || StringHelper.isBlank(mainSendIds.replaceAll(",", "")))) {
			copySendET.requestFocus();
			mainSendET.requestFocus();
			scrollTo(mainSendET);
			showCrouton(createCrouton(activity, "请选择邮件主送人!", Style.ALERT, R.id.mail_mainsend_fl), 1000);
		} else {
			// Checks run in order: an empty title asks for confirmation, a title over 128
			// characters is rejected, and then a title with "<" or ">" has its first such
			// character selected and marked.
			if (title == null || title.equals("")) {
				AlertDialog dialog = new AlertDialog(this);
				dialog.setTitle("提示").setIcon(R.drawable.common_tips)
						.setMsg("没有填写主题," + "确定要" + (bIfSaveDraft ? "保存吗?" : "发送吗?")).setLeftBtnText("确定")
						.setRightBtnText("取消").setLeftBtnListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// mailType is chosen only while it is empty and then kept for
								// later saves. Send gives "301"; a draft with optType 4 gives
								// "303"; any other draft gives "302".
								if (mailType == null || mailType.equals("")) {// 临时处理方案
									mailType = (submit ? "301" : (optType == 4 ? "303" : "302"));
								}
								// Sending, or working from a mailbox other than "CN", sends an
								// empty mailId to saveMail.
								if (submit) {
									mailId = "";
								}
								if (!TextUtils.isEmpty(mailBox) && !mailBox.equals("CN")) {
									mailId = "";
								}
								new MailSaveTask().execute("");
								dialog.dismiss();
							}
						}).setRightBtnListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			} else if (title.length() > 128) {
				contentEt.requestFocus();
				titleEt.requestFocus();
				titleEt.setError("邮件主题过长!");
			} else if (title.indexOf("<") != -1) {
				contentEt.requestFocus();
				titleEt.requestFocus();
				titleEt.setSelection(title.indexOf("<"), title.indexOf("<") + 1);
				titleEt.setError("请不要输入非法字符!");
			} else if (title.indexOf(">") != -1) {
				contentEt.requestFocus();
				titleEt.requestFocus();
				titleEt.setSelection(title.indexOf(">"), title.indexOf(">") + 1);
				titleEt.setError("请不要输入非法字符!");
			} else {
				if (mailType == null || mailType.equals("")) {// 临时处理方案
					mailType = (submit ? "301" : (optType == 4 ? "303" : "302"));
				}
				if (submit) {
					mailId = "";
				}
				if (!TextUtils.isEmpty(mailBox) && !mailBox.equals("CN")) {
					mailId = "";
				}
				new MailSaveTask().execute("");
			}
		}
	}

	/**
	 * Converts the view's screen position into scrollView content coordinates. For example, a view
	 * at y=900 on screen, with the scroll view top at 200 and scrollY 300, gives 1000.
	 */
	private void scrollTo(View view) {
		location = new int[2];
		view.getLocationOnScreen(location);
		int[] origin = new int[2];
		scrollView.getLocationOnScreen(origin);
		location[0] = location[0] - origin[0] + scrollView.getScrollX();
		location[1] = location[1] - origin[1] + scrollView.getScrollY();

		if (view.getId() == R.id.mail_add_sv) {
			location[1] = 0;
		}

		scrollView.scrollTo(location[0], location[1]);
		view.requestFocus();
	}

	/**
	 * Wrapping both sides in commas matches whole ids only. For example, ids "12,3" and id "2"
	 * give ",12,3," and ",2,", so there is no match.
	 */
	private boolean containsId(String ids, String id) {
		return ("," + ids + ",").indexOf("," + id + ",") >= 0;
	}

	@Override
	public void onBackPressed() {
		leave();
	}

	/**
	 * 离开之前判断是否填写了信息，如果有，则询问是否真的要离开
	 */
	private void leave() {
		boolean canLeave = true;
		if ("301".equals(mailType)) {
			if (!"".equals(title) || !"".equals(content) || !"".equals(mainSendIds) || !"".equals(copySendIds)
					|| fileList.size() > 0) {
				canLeave = false;
			}
		} else {
			// Example: for a new mail with an empty snapshot, typing a title makes title differ
			// from the field, so the confirmation dialog is shown instead of finishing.
			if (!mainRevicer.trim().equals(mainSendET.getText().toString().trim())
					|| !orignalIds.equals(mainSendIds)
					|| !orignalCopyIds.equals(copySendIds)
					|| !title.equals(titleEt.getText().toString().trim())
					|| !content.trim().equals(contentEt.getText().toString().trim()) || attachChanged) {
				canLeave = false;
			}
		}
		if (canLeave) {
			this.finish();
		} else {
			final AlertDialog alert = new AlertDialog(activity);
			alert.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?")
					.setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.dismiss();
							MailAddActivity.this.finish();
						}
					}).setRightBtnListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.dismiss();
						}
					});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are passed as operType to FileUploadActivity; item 4 only closes the
		// menu.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: // 手机拍照
		case 2: // 本机相册
		case 3: // 选择本地文件
			intent = new Intent(this, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			// The current objectId is passed so that further uploads join the same object. The
			// result returns an objectId, which replaces this one.
			intent.putExtra("objectId", objectId);
			intent.putExtra("uploadType", 1);
			intent.putExtra("appCode", "1000");
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, so cancelling a picker keeps the previous recipients and
		// options.
		if (resultCode == Activity.RESULT_OK) {// 如果resultCode == RESULT_OK
			if (requestCode == REQUEST_CODE_MAIN) {// 选择主送的联系人
				// The previous recipients are cleared, units are resolved into contacts, and the
				// Cache selection is copied into the main maps. InitSelPerson then rebuilds the
				// strings in the background.
				mainSendIds = "";
				mainRevicer = "";

				if (!Cache.conUnitSel.isEmpty()) {
					for (Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
						String orgId = c.getKey();
						for (Entry<String, com.bribetor.androidnma.domain.Contact> cc : c.getValue().entrySet()) {
							getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
						}
					}
				}

				copyMapData(Cache.conUnitSel, MailClient.mainSendUnitSel, true);
				copyMapData(Cache.conPersonSel, MailClient.mainSendPerSel, true);

				new InitSelPerson().execute(true);
			} else if (requestCode == REQUEST_CODE_COPY) {// 选择抄送的联系人
				copySendIds = "";
				copyRevicer = "";

				if (!Cache.conUnitSel.isEmpty()) {
					for (Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
						String orgId = c.getKey();
						for (Entry<String, Contact> cc : c.getValue().entrySet()) {
							getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
						}
					}
				}

				copyMapData(Cache.conUnitSel, MailClient.copySendUnitSel, true);
				copyMapData(Cache.conPersonSel, MailClient.copySendPerSel, true);

				new InitSelPerson().execute(false);
			} else if (requestCode == REQUEST_CODE_OPTION) {
				isSave = data.getStringExtra("isSave");
				isReceipt = data.getStringExtra("isReceipt");
				mailStep = data.getStringExtra("mailStep");
			} else if (requestCode == 1005) {
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				// A returned file is added to fileList and then shown as a row, which also adds
				// its id to filesIdList.
				fileList.add(file);
				if (!"301".equals(mailType)) {
					attachChanged = true;
				}
				loadAttach(file);
			}
		}
	}

	/**
	 * 把附件添加到附件列表中
	 * 
	 * @param file
	 */
	private void loadAttach(FileInfo file) {
		// Every row after the first is preceded by a separator. For example, with two files the
		// tags are row "0", separator "1" and row "2".
		if (filesLayout.getChildCount() > 0) {
			View view2 = new View(this);
			view2.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
			LP_FW_1_H.setMargins(0, 10, 0, 10);
			view2.setTag(pos++ + "");
			filesLayout.addView(view2, LP_FW_1_H);
		}
		filesIdList.add(file.getFileId());
		LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.list_item_file_edit, null);
		this.fileIcon = (ImageView) view.findViewById(R.id.iv_icon);
		this.fileNameTv = (TextView) view.findViewById(R.id.tv_title);
		this.fileNameTv.setTag(file);
		this.fileNameTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Open and download are offered only when forwarding or editing a stored mail. A
				// size of "0.00KB" or a name without a dot shows an error toast instead.
				if (optType == 2 || !mailId.equals("")) {
					final FileInfo fi = (FileInfo) v.getTag();
					if (!fi.getFileSize().equals("0.00KB") && fi.getFileName().lastIndexOf(".") != -1) {
						new Intent(MailAddActivity.this, FileDownloadActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						final AlertDialog dialog = new AlertDialog(MailAddActivity.this);
						dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("请选择文件操作类型：")
								.setLeftBtnText("打开").setMiddleBtnText("下载").setRightBtnText("取消")
								.setLeftBtnListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										final Intent intent = new Intent(MailAddActivity.this,
												FileDownloadActivity.class);
										intent.putExtra("url", fi.getaUrl());
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("fileId", fi.getFileId());
										intent.putExtra("fileName", fi.getFileName());
										intent.putExtra("isOpen", true);
										intent.putExtra("downloadType", fi.getFileType());
										MailAddActivity.this.startActivity(intent);
									}
								}).setMiddleBtnListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										final Intent intent = new Intent(MailAddActivity.this,
												FileDownloadActivity.class);
										intent.putExtra("url", fi.getaUrl());
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("fileId", fi.getFileId());
										intent.putExtra("fileName", fi.getFileName());
										intent.putExtra("isOpen", false);
										intent.putExtra("downloadType", fi.getFileType());
										MailAddActivity.this.startActivity(intent);
									}
								}).setRightBtnListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
					} else {
						Toast.makeText(MailAddActivity.this, "该文件已损坏，或未知类型文件！", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		this.fileDeleteBtn = (ImageView) view.findViewById(R.id.iv_delete);
		// 展示的文件后面加上文件大小
		String displayName = file.getFileName() + "(" + file.getFileSize() + ")";
		this.fileNameTv.setText(Html.fromHtml(displayName));
		this.fileDeleteBtn.setTag(file);
		this.fileDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		// The icon is chosen by the lowercased extension, from the last dot to the end. For
		// example, "Report.PDF" gives ".pdf".
		if (file.getFileName().lastIndexOf(".") != -1) {
			String ext = file.getFileName().substring(file.getFileName().lastIndexOf("."), file.getFileName().length())
					.toLowerCase();
			int resid = AndroidHelper.getTypePic(ext);
			fileIcon.setBackgroundResource(resid);
		}
		view.setTag(pos++ + "");
		filesLayout.addView(view, LP_FW);
		filesLayout.setVisibility(View.VISIBLE);

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		scrollView.scrollTo(location[0], location[1]);
	}

	private void confirmDelete(final View v) {
		final FileInfo file = (FileInfo) v.getTag();

		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示").setIcon(R.drawable.common_tips)
				.setMsg("您确定要删除该文件(" + file.getFileName().toString() + ")吗？").setLeftBtnText("确定")
				.setRightBtnText("取消").setLeftBtnListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							FileClient fileClient = new FileClient();
							String strDelFileId = file.getFileId();
							// When forwarding, the attachment is only removed from the screen and
							// the lists. Otherwise deleteFile runs on a background thread, and the
							// row is removed only when the response has success 0.
							if (optType == 2) {// 转发时直接从本地删除
								removeAttach(file, v);
								showToast(activity, "删除附件成功!", TOAST_TYPE.INFO, 0);
								if (filesIdList.contains(strDelFileId)) {
									filesIdList.remove(strDelFileId);
								} else {
									showToast(activity, resInfo.getMsg(), TOAST_TYPE.INFO, 0);
								}
							} else {
								// 网络请求放到后台线程执行
								new AsyncTask<String, Integer, ResponseObject>() {
									@Override
									protected ResponseObject doInBackground(String... params) {
										try {
											return fileClient.deleteFile(strDelFileId, "1");
										} catch (Exception e) {
											e.printStackTrace();
											return null;
										}
									}

									@Override
									protected void onPostExecute(ResponseObject res) {
										if (res == null) {
											showToast(activity, "删除附件失败!", TOAST_TYPE.INFO, 0);
										} else if (res.getSuccess() == 0) {
											removeAttach(file, v);
											showToast(activity, "删除附件成功!", TOAST_TYPE.INFO, 0);
											if (filesIdList.contains(strDelFileId)) {
												filesIdList.remove(strDelFileId);
											}
										}
									}
								}.execute("");
							}
							// attachChanged is set as soon as the delete is confirmed, before any
							// server response arrives.
							if (!"301".equals(mailType)) {
								attachChanged = true;
							}
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
							showToast(activity, "删除附件失败!", TOAST_TYPE.INFO, 0);
						}
					}
				}).setRightBtnListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
	}

	private void removeAttach(FileInfo file, View view) {
		try {
			// The row's tag is its child index, and the separator before it is at p-1 and is
			// removed first. For the first row (p=0), the separator after it at index 1 is
			// removed. A lone row has no separator.
			if (filesLayout.getChildCount() > 1) {
				int p = Integer.parseInt(((View) view.getParent()).getTag().toString());
				filesLayout.removeView(filesLayout.getChildAt((p > 0 ? p - 1 : 1)));
				pos--;
			}

			if (fileList != null && fileList.size() > 0) {
				fileList.remove(file);
			}
			// When the last attachment is gone, objectId is cleared so the next upload starts a
			// new object, and the list is hidden.
			if (fileList != null && fileList.size() == 0) {
				objectId = "";
				filesLayout.setVisibility(View.GONE);
			}
			filesLayout.removeView((View) view.getParent());
			pos--;
			// Tags are renumbered from 0 so that later removals find the correct separator. For
			// example, deleting row "2" from [0,1,2] leaves one row tagged "0".
			for (int i = 0; i < filesLayout.getChildCount(); i++) {
				filesLayout.getChildAt(i).setTag(i + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the stored mail by mailId and mailBox. On failure it shows the message and closes the
	 * screen.
	 */
	private class MailDetailTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(MailAddActivity.this, "", "正在加载数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mailClient.getMailView(mailId, mailBox);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mail = (Map) resInfo.getData();
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					title = (String) mail.get("MAIL_TITLE");
					content = (String) mail.get("MAIL_CONTENT");
					mainSendIds = (String) mail.get("ADDRESSEE");
					mainRevicer = (String) mail.get("ADDR_TEXT");
					copySendIds = (String) mail.get("COPY_PERSON");
					copyRevicer = (String) mail.get("COPY_TEXT");
					mailStep = (String) mail.get("MAIL_STEP");
					isReceipt = (String) mail.get("IS_RECEIPT");
					isSmsSend = (String) mail.get("IS_SMS_SEND");
					isMessageSend = (String) mail.get("IS_PUSH_MESSAGE");

					// Only a "0" changes a checkbox, and its listener then sets the matching flag.
					if (isSmsSend.equals("0")) {
						smsCheckBox.setChecked(false);
					}

					if (isMessageSend.equals("0")) {
						messageCheckBox.setChecked(false);
					}

					// A trailing comma is cut, for example "a,b," becomes "a,b", so the comparison
					// in leave() matches the stored ids.
					if (mainSendIds.endsWith(",")) {
						mainSendIds = mainSendIds.substring(0, mainSendIds.length() - 1);
					}
					if (copySendIds.endsWith(",")) {
						copySendIds = copySendIds.substring(0, copySendIds.length() - 1);
					}
					// The loaded main and copy recipients are kept so leave() can tell whether they
					// were changed.
					orignalIds = mainSendIds;
					orignalCopyIds = copySendIds;
					// 加载附件列表
					List<Map<String, String>> ls = resInfo.getList("MAIL_FILE_LIST");
					if (ls != null && ls.size() > 0) {
						for (int i = 0; i < ls.size(); i++) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(ls.get(i).get("MAIL_FILE_ID"));
							fileInfo.setFileName(ls.get(i).get("MAIL_FILE_TITLE"));
							fileInfo.setFileType(ls.get(i).get("MAIL_FILE_TYPE"));
							fileInfo.setFileSize(ls.get(i).get("MAIL_FILE_SIZE"));
							fileInfo.setaUrl(ls.get(i).get("MAIL_FILE_URL"));
							fileList.add(fileInfo);
						}
					}
					updateUI();
				} else {
					showToast(activity, msg, TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), TOAST_TYPE.INFO, 0);
				return;
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private class MailSaveTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(MailAddActivity.this, "", "正在提交数据,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				/** objectIdStr 文件id串 多个文件以逗号区分 */
				String strFilesId = "";
				// The attachment ids are joined with commas and the final comma is cut. For
				// example, ["f1","f2"] gives "f1,f2", and an empty list gives "".
				for (int i = 0; i < filesIdList.size(); i++) {
					strFilesId = strFilesId + filesIdList.get(i) + ",";
				}
				if (strFilesId.length() > 0) {
					strFilesId = strFilesId.substring(0, strFilesId.length() - 1);
				}
				content = StringHelper.dealSpecial(content);
				// Non-breaking spaces (U+00A0) from the edit field are sent as the "&nbsp;"
				// entity.
				content = content.replaceAll("\\u00A0", "&nbsp;");

				resInfo = mailClient.saveMail(mailId, objectId, mainSendIds, copySendIds, mailStep, title, content,
						isSave, mailType, isReceipt, strFilesId, isSmsSend, isMessageSend);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : (mailType.equals("301") ? "发送失败！" : "保存失败！");
					if (msg.startsWith(": ")) {
						msg = msg.substring((": ").length() - 1);
					}
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					msg = (mailType.equals("301") ? "发送成功！" : "保存成功！");
					showToast(activity, msg, TOAST_TYPE.INFO, 0);
					// A draft returns the saveDraft extra to the caller. A sent mail that lists
					// the current user as a main or copy recipient also calls refreshUnread before
					// the broadcast.
					if (bIfSaveDraft) {
						intent = new Intent();
						intent.putExtra("saveDraft", true);
						setResult(RESULT_OK, intent);
					} else {
						if (containsId(mainSendIds, Cache.SID) || containsId(copySendIds, Cache.SID)) {
							refreshUnread("com.bribetor.nma.action.NOTIFY_REFRESH", 1);
						}
						setResult(Activity.RESULT_OK);
					}
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				} else {
					setResult(Activity.RESULT_OK);
					showToast(activity, msg, TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				showToast(activity, e.getMessage(), TOAST_TYPE.INFO, 0);
				return;
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Runs with true for the main recipients and false for the copy recipients. doInBackground
	 * builds the strings, and onPostExecute writes them to the views on the UI thread.
	 */
	private class InitSelPerson extends AsyncTask<Boolean, Integer, Integer> {
		StringBuffer ids;
		StringBuffer names;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ids = new StringBuffer();
			names = new StringBuffer();
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			int result = 0;
			boolean bIfHasValue = false;
			try {
				if (params[0]) {
					if (!MailClient.mainSendPerSel.isEmpty()) {
						for (Entry<String, LinkedHashMap<String, Contact>> c : MailClient.mainSendPerSel.entrySet()) {
							String orgId = c.getKey();
							for (Entry<String, Contact> cc : c.getValue().entrySet()) {
								bIfHasValue = true;
								// Contacts from Cache.ORG_ID keep their plain id. Others get an
								// "ACCOUNTUSER_" id and an organization-prefixed name. For
								// example, A from this org and B from org X give
								// "u1,ACCOUNTUSER_u2" and "A,【X】B".
								if (orgId.equals(Cache.ORG_ID)) {
									ids.append(cc.getValue().getDeptId()).append(",");
									names.append(cc.getValue().getDeptName()).append(",");
								} else {
									ids.append("ACCOUNTUSER_").append(cc.getValue().getDeptId()).append(",");
									names.append("【" + getOrgNameByDeptId(orgId) + "】").append(cc.getValue().getDeptName())
											.append(",");
								}
							}
						}
					}
					if (bIfHasValue) {
						mainSendIds = ids.toString();
						mainRevicer = names.toString();
						// Cutting at the last comma removes the trailing separator that the loop
						// appended.
						mainSendIds = mainSendIds.substring(0, mainSendIds.lastIndexOf(","));
						mainRevicer = mainRevicer.substring(0, mainRevicer.lastIndexOf(","));
						result = 1;
					} else {
						result = -1;
					}
				} else {
					if (!MailClient.copySendPerSel.isEmpty()) {
						bIfHasValue = true;
						for (Entry<String, LinkedHashMap<String, Contact>> c : MailClient.copySendPerSel.entrySet()) {
							String orgId = c.getKey();
							for (Entry<String, Contact> cc : c.getValue().entrySet()) {
								bIfHasValue = true;
								if (orgId.equals(Cache.ORG_ID)) {
									ids.append(cc.getValue().getDeptId()).append(",");
									names.append(cc.getValue().getDeptName()).append(",");
								} else {
									ids.append("ACCOUNTUSER_").append(cc.getValue().getDeptId()).append(",");
									names.append("【" + getOrgNameByDeptId(orgId) + "】").append(cc.getValue().getDeptName())
											.append(",");
								}
							}
						}
					}
					if (bIfHasValue) {
						copySendIds = ids.toString();
						copyRevicer = names.toString();
						copySendIds = copySendIds.substring(0, copySendIds.lastIndexOf(","));
						copyRevicer = copyRevicer.substring(0, copyRevicer.lastIndexOf(","));
						result = 2;
					} else {
						result = -2;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 1 and 2 show the rebuilt names. -1 and -2 clear the strings and selection maps for
			// that recipient kind. 0, returned after an exception, changes nothing.
			switch (result) {
			case 1:// 将主送人员信息填充到mainSendET中
				mainSendET.setText(mainRevicer);
				mainSendET.setError(null);
				break;

			case 2:// 将抄送人员信息填充到copySendET中
				copySendET.setText(copyRevicer);
				copySendET.setError(null);
				break;

			case -1:// 主送人员没有
				mainSendIds = "";
				mainRevicer = "";
				MailClient.mainSendUnitSel.clear();
				MailClient.mainSendPerSel.clear();
				mainSendET.setText("");
				break;

			case -2:// 抄送人员没有
				copySendIds = "";
				copyRevicer = "";
				MailClient.copySendUnitSel.clear();
				MailClient.copySendPerSel.clear();
				copySendET.setText("");
				break;
			}
		}
	}

}
