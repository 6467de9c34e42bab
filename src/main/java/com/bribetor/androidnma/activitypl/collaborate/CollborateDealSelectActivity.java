/*
 * Lets the user pick which next workflow steps of a document to submit and who handles each, then
 * returns the picks as a JSON string. LoadDataTask fetches the step list in the background and
 * seeds mSelectedList, and then updateUI adds one row per step. Rows, sList, uList, mSelectedList
 * and mActivityList all share the same index. Clicking a row records mCurrentEt and mCurrentIndex,
 * selectUser opens a picker, and onActivityResult writes the picks into that index through
 * setDocActivity. On save, getDocActivity checks the picks against mSplitType and serializes the
 * checked steps, while the static Cache maps carry contact and step state to and from the pickers.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.Org;
import com.bribetor.androidnma.domain.User;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 选择环节
 */
public class CollborateDealSelectActivity extends BaseActivity {

	private String mDocId;// 单据ID
	private String mTaskId;// 单据任务编号
	private String mDocActivity;// 单据环节，包含用户信息
	private ObjectMapper op;
	/**
	 * Step maps from the server, each with ACTIVITY_CODE, ACTIVITY_NAME, USER_LIST and ORG_LIST,
	 * read by row position in every handler.
	 */
	private List mActivityList;// 返回环节列表
	/**
	 * Set by a row click and written by onActivityResult, so a result lands in the row that opened
	 * the picker.
	 */
	private EditText mCurrentEt;// 当前选中用户的EditText
	private String mCurrentnames;// 当前选中用户名
	private String mWorkflowId;// 流程Id
	/**
	 * Index of the row last clicked; selectUser, setDocActivity and clearCache all read it instead
	 * of taking a parameter.
	 */
	private int mCurrentIndex;// 当前环节索引
	/**
	 * Scratch reference to a step map; each method that uses it assigns it before reading.
	 */
	private Map mActivity;// 环节
	private String mSplitType;// 环节选择类型 ONL独占 AND无 XOR包含
	private String mChooseState;// 人员选择状态

	private LinearLayout layout;
	private CollborateClient mClient;
	private List mSelectedList; // 已选择环节列表,每个环节包含“活动编码”“活动名称”“用户列表”。
	/**
	 * Checkbox and EditText of each row, appended in row order, so index k matches mSelectedList
	 * index k.
	 */
	private List<CheckBox> sList;
	private List<EditText> uList;
	private Boolean mIsBack;

	private String relationState; // 为"1"时可选择多个单位

	private List<Map<String, String>> grpupList = new ArrayList<Map<String, String>>();  //用户混合选择情况下，保存选择结果
	
	public Map<String, Contact> selectedUser = new HashMap<String, Contact>();
	public Map<String, LinkedHashMap<String, Contact>> conUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	public Map<String, LinkedHashMap<String, Contact>> conPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();

	/**
	 * Request codes; onActivityResult chooses its parsing branch by which one came back.
	 */
	private final int REQUEST_CODE_USER = 1001;
	private final int REQUEST_CODE_CONTACT = 1002;
	private final int REQUEST_CODE_ORG = 1006;
	private final int REQUEST_CODE_GROUP_ALL = 1007;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_hand_sign_doc_flows);
		activity = this;
		mDocId = this.getIntent().getStringExtra("docId");// 单据ID
		mTaskId = this.getIntent().getStringExtra("taskId");// 单据任务编号
		mWorkflowId = this.getIntent().getStringExtra("workflowId");// 单据流程ID
		mSplitType = this.getIntent().getStringExtra("splitType");// 环节选择类型
		mChooseState = this.getIntent().getStringExtra("chooseState");// 人员选择状态
		String temp = this.getIntent().getStringExtra("isBack");
		// Any value other than the exact string "true", including a missing extra, leaves mIsBack
		// false.
		mIsBack = "true".equals(temp);
		// A missing relationState becomes "0", so the later equals("1") check never meets null.
		relationState = this.getIntent().getStringExtra("relationState")==null?"0":this.getIntent().getStringExtra("relationState");
		
		if (mDocId == null) {
			showToast(CollborateDealSelectActivity.this, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			this.finish();
		}
		op = new ObjectMapper();
		mClient = new CollborateClient();
		mSelectedList = new ArrayList();
		sList = new ArrayList<CheckBox>();
		uList = new ArrayList<EditText>();
		// 初始化布局信息
		initLayout();

		// Rows are built only after this task finishes, since addActivit indexes mActivityList and
		// mSelectedList, which the task fills.
		new LoadDataTask().execute("");
	}

	/**
	 * 初始化布局信息
	 */
	private void initLayout() {

		TextView  tvtitlename = (TextView) this.findViewById(R.id.common_top_panel_middle_tv);
		// In a return pass the title asks for users to handle the document instead of next-step
		// handlers.
		tvtitlename.setText(mIsBack ? "选择要办理用户" : "选择下一环节办理人");
		this.findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		layout = (LinearLayout) findViewById(R.id.layout_doc);

		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setId(R.id.common_top_panel_left_btn);
				// Delegates to forClick so this button and onBackPressed share one exit path.
				forClick(v);
			}
		});

	}

	/**
	 * 加载返回的result信息
	 */
	private void updateUI() {
		// Reads the same DOC_ACTIVITY key that filled mActivityList, so row i describes
		// mActivityList entry i.
		List<Map<String, String>> activityList = resInfo.getList("DOC_ACTIVITY");
		for (int i = 0; i < activityList.size(); i++) {
			String activityName = activityList.get(i).get("ACTIVITY_NAME");
			addActivit(activityName, i);
		}		
	}

	/**
	 * 添加界面信息
	 * 
	 * @param label
	 * @param position
	 */
	private void addActivit(String label, final int position) {

		// Each call inflates one row and registers its checkbox and EditText at index position of
		// sList and uList.
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.app_doc_deal_select, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_label);
		final EditText et = (EditText) view.findViewById(R.id.et_users);
		final CheckBox ckb = (CheckBox) view.findViewById(R.id.cb_activity);
		tv.setText("办理环节 ：" + label);
		// Under AND every step is submitted, so the checkbox is forced on and locked.
		if (mSplitType.equals("AND")) {
			ckb.setChecked(true);
			ckb.setEnabled(false);
		}		
		// A return pass has every step locked as checked, and the user list of the mSelectedList
		// entry at position is emptied.
		if (mIsBack) {
			((Map) mSelectedList.get(position)).put("userList", new ArrayList());
			ckb.setChecked(true);
			ckb.setEnabled(false);
		}
       
		// A step whose ACTIVITY_CODE is "-1" hides its picker controls; getDocActivity accepts it
		// without handlers.
		if ("-1".equals(((Map)mActivityList.get(position)).get("ACTIVITY_CODE"))){
			RelativeLayout layout_select = (RelativeLayout) view.findViewById(R.id.layout_select);
			layout_select.setVisibility(View.GONE);
		}
		

		/* 加入布局容器中 */
		sList.add(ckb);
		uList.add(et);
		// The field is read-only, so handlers are set only through the pickers.
		AndroidHelper.setEditTextReadOnly(et);

		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be set before selectUser, because selectUser and the later
				// onActivityResult read them to know which step is being edited.
				mCurrentEt = et;
				mCurrentIndex = position;
				sList.get(mCurrentIndex).setChecked(true);// 用户选择后环节则设置为选中

				// 选择ONL选中
				if (mSplitType.equals("ONL")) {
					// Under ONL only one step may be checked: every other row is unchecked, its
					// names are cleared, and Cache.colLs2 entries for other indexes are marked
					// "f".
					for (int k = 0; k < sList.size(); k++) {
						if (k != mCurrentIndex) {
							sList.get(k).setChecked(false);
							uList.get(k).setText("");
							clearCache("ONL");
						}
					}
				}
				selectUser();// 选择用户
			}
		});
		view.findViewById(R.id.btn_sel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button reuses the EditText's click handler so both go through the same
				// selection path.
				et.performClick();
			}
		});

		// 取消选中环节时清空该环节的用户
		ckb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentIndex = position;				
				// The click has already toggled the checkbox, so false here means the user just
				// unchecked it; the names are cleared, while the picks stored in mSelectedList
				// remain and getDocActivity skips them because the step is unchecked.
				if (!sList.get(mCurrentIndex).isChecked()) {
					uList.get(mCurrentIndex).setText("");
					clearCache("XOR");
				}

				// 选择ONL只选一个
				if (mSplitType.equals("ONL")) {
					// Same single-choice rule as the row click, applied when the checkbox itself
					// is clicked.
					for (int k = 0; k < sList.size(); k++) {
						if (k != mCurrentIndex) {
							sList.get(k).setChecked(false);
							uList.get(k).setText("");
							clearCache("ONL");
						}
					}
				}
			}
		});
		layout.addView(view, LP_FW);

	}

	/**
	 * 将缓存中相应环节的选中状态置为未选中
	 * 
	 * @param splitType
	 */
	private void clearCache(String splitType) {		
		// Entries in Cache.colLs2 carry a "currentIndex" string. With mCurrentIndex 2, ONL sets
		// "check" to "f" on the entries for "0" and "1" and keeps "2"; any other splitType sets it
		// only on the entry for "2".
		if (Cache.colLs2 != null && Cache.colLs2.size() > 0) {
			for (int i = 0; i < Cache.colLs2.size(); i++) {
				if (splitType.equals("ONL")) {
					if (!(String.valueOf(mCurrentIndex).equals(Cache.colLs2.get(i).get("currentIndex"))))
						Cache.colLs2.get(i).put("check", "f");
				} else {
					if (String.valueOf(mCurrentIndex).equals(Cache.colLs2.get(i).get("currentIndex"))) {
						Cache.colLs2.get(i).put("check", "f");
					}
				}
			}
		}
	}

	public void onBackPressed() {
		// A throwaway view carrying the back-button id sends the hardware back key through the
		// same path, returning RESULT_CANCELED with chooseState.
		View v  = new View(this);
		v.setId(R.id.common_top_panel_left_btn); 
	    forClick(v);
	}
	
	/**
	 * 选择用户
	 */
	@SuppressWarnings("unchecked")
	private void selectUser() {

		// The server step map decides the picker: both user and unit lists, only users, only
		// units, or neither.
		mActivity = (Map) mActivityList.get(mCurrentIndex);
		List ls = (List) mActivity.get("USER_LIST");
		List ls_org = (List) mActivity.get("ORG_LIST");
		// Cleared on each call so a group pick carries only this step's users followed by its
		// units.
		grpupList.clear();
        
		//若同时存在用户和单位数据，则跳转到CollborateSelectUserActivity
		if ((ls!=null && ls.size()>0) && (ls_org!=null && ls_org.size()>0)){
			for(int i=0; i< ls.size(); i++){				
				grpupList.add((Map) ls.get(i));
			}
			for (int i =0; i<ls_org.size(); i++){
				grpupList.add((Map)ls_org.get(i));				
			}
			
			// The three CollborateSelectUserActivity branches pass the same title, relationState
			// and currentIndex; only type, list and request code differ.
			intent = new Intent(CollborateDealSelectActivity.this,CollborateSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "groupAll");
			intent.putExtra("relationState", relationState);
			intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));
			//传递环节的用户、单位数据
			intent.putParcelableArrayListExtra("userList", (ArrayList) grpupList);
			startActivityForResult(intent,REQUEST_CODE_GROUP_ALL);
			
		}else
			
		if (ls != null && ls.size() > 0) {
						
			intent = new Intent(CollborateDealSelectActivity.this,CollborateSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "user");
			intent.putExtra("relationState", relationState);
			intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));
			intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) ls);
			startActivityForResult(intent,REQUEST_CODE_USER);

		} else if (ls_org != null && ls_org.size() > 0) {
			
			intent = new Intent(CollborateDealSelectActivity.this,CollborateSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "org");
			intent.putExtra("relationState", relationState);
			intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));
			intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) ls_org);
			startActivityForResult(intent,REQUEST_CODE_ORG);

		} else {
			// With no server lists, the contact tree picker is used. The EditText tag holds this
			// step's earlier contact picks, which are loaded back into Cache.conPersonSel. With no
			// tag, both caches are emptied so another step's picks do not show.
			if (mCurrentEt.getTag() != null) {
				this.copyMapData((Map<String, LinkedHashMap<String, Contact>>) mCurrentEt.getTag(),
						Cache.conPersonSel, false);
			} else {
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();
			}

			intent = new Intent(CollborateDealSelectActivity.this, ConDeptSelActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));			
			
			// Multi-unit choice is allowed only when relationState is "1".
			if (relationState.equals("1")){
				intent.putExtra("bIfChooseMutiUnit", true);
			}
			
			startActivityForResult(intent, REQUEST_CODE_CONTACT);			
		}
	}

	/**
	 * 设置单据环节选择的用户
	 * 
	 * @param userlistValue
	 */
	private void setDocActivity(List userlistValue, String type) {
		try {
			// Writes into the step map at mCurrentIndex: type "user" replaces userList and any
			// other value replaces orgList. An exception, such as an index beyond mSelectedList,
			// is logged and the picks are dropped.
			mActivity = (Map) mSelectedList.get(mCurrentIndex);
			if ("user".equals(type)) {
				mActivity.put("userList", userlistValue);
			} else {
				mActivity.put("orgList", userlistValue);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("nma_log", "setDocActivity 出错：" + e1.getMessage());
		}
	}

	/**
	 * 获取单据环节选择的用户组
	 * 
	 * @return
	 */
	private boolean getDocActivity() {
		try {
			boolean hasStep = false;// 是否有环节被选中
			boolean hasUser = false;// 用户是否选择成功
			// 判断环节选择情况
			for (CheckBox ckb : sList) {
				if (ckb.isChecked()) {
					hasStep = true;				
				}
			}
			if (hasStep) {
				for (int i = 0; i < mSelectedList.size(); i++) {
					// ONL and XOR pass as soon as one checked step has users or units, or needs no
					// handler. AND fails on the first checked step that has neither and needs a
					// handler. Any other split type leaves hasUser false.
					boolean noHandler = "-1".equals(((Map)mActivityList.get(i)).get("ACTIVITY_CODE"));
					if (sList.get(i).isChecked()
							&& (mSplitType.equals("ONL") || (mSplitType.equals("XOR")))) {
						mActivity = (Map)mSelectedList.get(i);
						// userList and orgList start as the server's USER_LIST and ORG_LIST from
						// initSelectedList, so a step with non-empty server lists passes before
						// any pick, except that a return pass has addActivit replace userList with
						// an empty list.
						List ls = (List) mActivity.get("userList");
						List ls_org = (List) mActivity.get("orgList");

						if ((ls != null && ls.size() > 0)|| (ls_org != null && ls_org.size() > 0) || noHandler) {
							hasUser = true;
							break;
						} else {
							hasUser = false;
						}
					} else if (sList.get(i).isChecked() && mSplitType.equals("AND")) {						
						mActivity = (Map)mSelectedList.get(i);
						List ls = (List)mActivity.get("userList");
						List ls_org = (List)mActivity.get("orgList");
						if ((ls == null || ls.size() <= 0) && (ls_org == null || ls_org.size() <= 0) && !noHandler) {
							hasUser = false;
							break;
						} else {
							hasUser = true;
						}
					}

				}
				
				if (!hasUser) {
					showToast(activity, "请选择办理环节的办理人!", Constants.TOAST_TYPE.INFO, 0);
					return false;
				} else {
					// Only checked steps are serialized, in row order, as a JSON array of maps
					// with activityCode, activityName, orgList and userList; forClick returns it
					// as the docActivity extra.
					List tempList = new ArrayList();
					for (int j = 0; j < sList.size(); j++) {
						if (sList.get(j).isChecked()) {
							Map map = (Map) mSelectedList.get(j);
							tempList.add(map);
						}
					}
					mDocActivity = op.writeValueAsString(tempList);
					return true;
				}
			} else {
				showToast(activity, "请选择提交的办理环节!", Constants.TOAST_TYPE.INFO, 0);
				return false;
			}
		} catch (Exception e) {
			// Any exception, including a serialization failure, counts as an invalid selection.
			e.printStackTrace();
			Log.e("nma_log", "getDocActivity 出错：" + e.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing; the names and stored picks stay as they were.
		if (resultCode == RESULT_OK) {
			// Names are joined with a trailing comma, so picks A and B show as "A,B,".
			mCurrentnames = "";
			List<User> userlist = new ArrayList<User>();
			List<Org> orglist = new ArrayList<Org>();
			if (requestCode == REQUEST_CODE_CONTACT) {
				// 如果说包含同属单位或者下级单位的情况，保存选择的单位信息
				if (!Cache.conUnitSel.isEmpty()) {
					// Each contact under each chosen unit is passed to getUserIdAndNameByDeptId
					// with its unit id and dept code.
					for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
						String orgId = c.getKey();
						for(Map.Entry<String, Contact> cc: c.getValue().entrySet()){	
							getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
						}
					}
					mCurrentEt.setTag(this.conUnitSel);
				}
				this.conPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
				// conPerSel is rebuilt from the picker's Cache.conPersonSel on every result, so
				// earlier picks for this step are replaced.
				copyMapData(Cache.conPersonSel, this.conPerSel, true);
				// 如果个人列表不为空，加载选择的个人联系人
				if (!this.conPerSel.isEmpty()) {
					userlist = new ArrayList<User>();
					for (Map.Entry<String, LinkedHashMap<String, Contact>> c : this.conPerSel.entrySet()) {
						String orgId = c.getKey();
						for (Map.Entry<String, Contact> cc:c.getValue().entrySet()) {
							String id = "";
							String name = "";
							// Contacts under Cache.ORG_ID keep their dept id and name. Others get
							// an "ACCOUNTUSER_" prefix and the org name in brackets: deptId "42"
							// under another org becomes id "ACCOUNTUSER_42" with a name of "【org
							// name】" followed by the dept name.
							if (orgId.equals(Cache.ORG_ID)) {
								id = cc.getValue().getDeptId();
								name = cc.getValue().getDeptName();
							} else{
								id = "ACCOUNTUSER_" + cc.getValue().getDeptId();
								name = "【" + getOrgNameByDeptId(orgId) + "】" + cc.getValue().getDeptName();
							}							
							mCurrentnames += name + ",";
							userlist.add(new User(id, name));
						}
					}
					// mSelectedList is rebuilt before use if it is empty.
					if (this.mSelectedList.size() < 1){
						initSelectedList();
					}
				}	
				// 保存选择的人员数据
				mCurrentEt.setTag(this.conPerSel);

				// Stored even when empty, which clears any users this step held before.
				this.setDocActivity(userlist, "user");
				mCurrentEt.setText(mCurrentnames);
				
				// An empty contact pick stores no users for this step, and under XOR also
				// unchecks this step.
				if (this.conPerSel.isEmpty() ){
				    if (mSplitType.equals("XOR")){
				    	sList.get(mCurrentIndex).setChecked(false);
				    }			
				}

			} else if (requestCode == REQUEST_CODE_USER){
				// The picker returns maps with "id" and "name"; each becomes a User.
				List ls = data.getParcelableArrayListExtra("selList");
				if (ls != null && !ls.isEmpty()) {
					// 记录是否有选择的用户
					userlist = new ArrayList<User>();
					for (int i = 0; i < ls.size(); i++) {
						Map m = (Map) ls.get(i);
						String id = (String) m.get("id");
						String name = (String) m.get("name");
						User user = new User(id, name);
						userlist.add(user);					
						mCurrentnames += name + ",";
					}
				} else {
					// Under XOR an empty pick unchecks the step; the empty list is still stored
					// below, clearing its users.
					if (mSplitType.equals("XOR"))
						sList.get(mCurrentIndex).setChecked(false);
				}
				this.setDocActivity(userlist, "user");
				mCurrentEt.setText(mCurrentnames);
			} else if (requestCode == REQUEST_CODE_ORG){
				// Maps here also carry "type" and become Org entries stored under orgList.
				List ls = data.getParcelableArrayListExtra("selList");
				if (ls != null && !ls.isEmpty()) {
					// 记录是否有选择的组织
					orglist = new ArrayList<Org>();
					for (int i = 0; i < ls.size(); i++) {
						Map m = (Map) ls.get(i);
						String id = (String) m.get("id");
						String name = (String) m.get("name");
						String type = (String) m.get("type");
						Org org = new Org(id, name, type);
						orglist.add(org);						
						mCurrentnames += name + ",";
					}
				} else {
					if (mSplitType.equals("XOR"))
						sList.get(mCurrentIndex).setChecked(false);
				}
				
				this.setDocActivity(orglist, "org");
				mCurrentEt.setText(mCurrentnames);
			} else if (requestCode == REQUEST_CODE_GROUP_ALL){
				// 根据type区分组织和用户
				List ls = data.getParcelableArrayListExtra("selList");
				if (ls != null && !ls.isEmpty()) {
					// 记录是否有选择的组织
					orglist = new ArrayList<Org>();
					userlist = new ArrayList<User>();
					for (int i = 0; i < ls.size(); i++) {
						Map m = (Map) ls.get(i);
						// A non-null "type" marks a unit and anything else a user, matching the
						// merged list selectUser sent.
						if (m.get("type") != null){
							String id = (String) m.get("id");
							String name = (String) m.get("name");
							String type = (String) m.get("type");
							Org org = new Org(id, name, type);
							orglist.add(org);						
							mCurrentnames += name + ",";
							this.setDocActivity(orglist, "org");
						
						} else {						
							String id = (String) m.get("id");
							String name = (String) m.get("name");
							User user = new User(id, name);
							userlist.add(user);					
							mCurrentnames += name + ",";
							this.setDocActivity(userlist, "user");
						}						
					}
					
					mCurrentEt.setText(mCurrentnames);
				} else {
					if (mSplitType.equals("XOR"))
						sList.get(mCurrentIndex).setChecked(false);
				}
				
				//赋值
				this.setDocActivity(orglist, "org");
				this.setDocActivity(userlist, "user");
				mCurrentEt.setText(mCurrentnames);
			}
			
		}
	}

	// 点击事件
	public void forClick(View v) {
		if (v.getId() == R.id.btn_save) {// 保存并确定
			// Save finishes only when getDocActivity accepts the picks; on failure it has already
			// shown a toast and the screen stays open.
			if (this.getDocActivity()) {
				intent = new Intent();
				intent.putExtra("docActivity", mDocActivity);
				setResult(RESULT_OK, intent);
				// Cache.colLs2 is emptied on both exits so step check state does not carry into
				// the next use.
				Cache.colLs2.clear();
				finish();
			}
		} else if (v.getId() == R.id.common_top_panel_left_btn) {// 返回
			intent = new Intent();
			intent.putExtra("chooseState", mChooseState);
			setResult(RESULT_CANCELED, intent);
			Cache.colLs2.clear();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The static contact caches are emptied so a later contact picker starts without this
		// screen's picks.
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		super.onDestroy();
	}
	
	
	/**
	 * 首次初始化“已选择环节列表”
	 */
	private void initSelectedList(){
		// Adds one map per server step in the same order, keyed activityCode, activityName,
		// orgList and userList, with the lists seeded from the server's candidate lists. It
		// appends, so its callers run it only while mSelectedList is empty.
		for (int i=0; i< mActivityList.size(); i++){
			Map m = new HashMap();
			mActivity = (Map) mActivityList.get(i);
			m.put("activityCode", mActivity.get("ACTIVITY_CODE"));
			m.put("activityName", mActivity.get("ACTIVITY_NAME"));
			m.put("orgList", mActivity.get("ORG_LIST"));
			m.put("userList", mActivity.get("USER_LIST"));			
			mSelectedList.add(m);
		}
	}

	/**
	 * Runs the server query off the main thread, then either builds the rows or shows a message
	 * and finishes.
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(CollborateDealSelectActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// 根据单据id获取环节及办理人列表
				resInfo = mClient.getUserList(mDocId, mTaskId, mWorkflowId, mIsBack);
				// Only success code 0 goes on to read the steps.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// IS_EXIST_DOC "-1" sets result code -2 for the caller and ends the screen
					// with the message that the record was already handled.
					if (resInfo.getString("IS_EXIST_DOC").equals("-1")) {
						msg = "该记录已被办理!";
						setResult(-2);
						return false;
					} else {
						mActivityList = resInfo.getList("DOC_ACTIVITY");
						//初始化“已选择环节列表”
						initSelectedList();
						return true;
					}
				} else {
					// A null response gives a generic retry message.
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception's message becomes the toast text.
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					updateUI();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				finish();
			} finally {
				// The dialog is dismissed in every outcome, including an exception in updateUI.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

	}

}
