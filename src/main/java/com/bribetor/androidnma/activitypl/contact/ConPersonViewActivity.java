/*
 * Shows one contact's details, found through the "id" extra in a local contact database, and lets
 * the user call their numbers or start an email to them. onCreate opens a ContactDbHelper, then
 * initView reads the query rows once into string fields, fills the text views and sets click
 * handlers that read those same fields later. Before starting an ACTION_CALL intent, the phone
 * handlers check the number with RegexlUtils. The email path stores the contact in the shared
 * Cache.conPersonSel map and then opens MailAddActivity. The helper is reopened in onResume if it
 * is closed, and closed in onDestroy.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mail.MailAddActivity;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.RegexlUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConPersonViewActivity extends BaseActivity{

	private ContactDbHelper dbHelper;		
	private String phone;
	private String office;
	private String family;
	private String shortPhone;
	private String email;
	private String weibo;
	private String weixin;
	private String otherNum;
	private String orgId;
	private String post;
	private String img;
	private String name;
	private String id;
	private TextView phoneView;
	private TextView officeView;
	private TextView familyView;
	private TextView shortPhoneTextView;
	private TextView emailView;
	private TextView nameView;
	private TextView postView;
	private TextView weiboTextView;
	private TextView weixinTextView;
	private TextView otherNumTextView;
	private ImageView headImageView;
	private TextView toMsg;		
	private LinearLayout toPhone,toEmail;	
	
	/** 缓存中的权限信息集合 */
	private Map<String,String> map = new HashMap<String,String>();
	private Contact contact;
	
	
	/**
	 * 获得权限对应集合
	 */
	private void getRight(){
		for(Map<String,String> mapT:Cache.MENUS_RIGHT){
			// If two entries share a type, the later one overwrites the earlier.
			map.put(mapT.get("type"), mapT.get("unit"));
		}
	}
	
	/**
	 * 初始化方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_personal_view);
		activity = this;
		intent = getIntent();
		id = intent.getStringExtra("id");
		// A null or empty id shows a toast and finishes the activity without opening the database,
		// so dbHelper stays null.
		if(TextUtils.isEmpty(id)){
			showToast(activity, "参数传递错误", Constants.TOAST_TYPE.ALERT,0);
			finish();
		}else{
			dbHelper = new ContactDbHelper(this);
			dbHelper.open();
			this.initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes sure a helper exists and its database is open each time the activity resumes,
		// including when onCreate did not create one.
		if(dbHelper == null){
			dbHelper = new ContactDbHelper(this);
		}
		if(!dbHelper.bIfDBOpen()){
			dbHelper.open();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The helper is closed only if one was created.
		if(dbHelper != null){
			dbHelper.close();
		}
		super.onDestroy();
	}
	
	/**
	 * 初始化组件
	 */
	private void initView(){
		initCommonTopBar("联系人");
		commonTopOptBtn.setVisibility(View.GONE);
		// The query can return several rows. Only the first row sets the person fields, but every
		// row adds its dept_name to post.
		Cursor cursor = dbHelper.queryPersonByUserId(id);
		post = "";
		if(cursor!=null){
			int i = 0;
			while (cursor.moveToNext()) {
				if(i==0){
					phone = cursor.getString(cursor.getColumnIndex("user_phone"));
					office = cursor.getString(cursor.getColumnIndex("office_tel"));
					family = cursor.getString(cursor.getColumnIndex("home_tel"));
					shortPhone = cursor.getString(cursor.getColumnIndex("SHORT_NUM"));
					// A stored literal "null" string is treated as an empty short number.
					if("null".equals(shortPhone))
						shortPhone  = "";
					email = cursor.getString(cursor.getColumnIndex("user_email"));
					weibo = cursor.getString(cursor.getColumnIndex("weibo"));
					weixin = cursor.getString(cursor.getColumnIndex("weixin"));
					orgId = cursor.getString(cursor.getColumnIndex("org_id"));
					name = cursor.getString(cursor.getColumnIndex("user_name"));
					// Rows are joined with "\r\n", with none after the last row. For example, two
					// rows "A" and "B" give "A\r\nB".
					post = post + cursor.getString(cursor.getColumnIndex("dept_name"))+((i+1)==cursor.getCount()?"":"\r\n");
					img = cursor.getString(cursor.getColumnIndex("user_img"));
					otherNum = cursor.getString(cursor.getColumnIndex("other_num"));
					if("null".equals(otherNum))
						otherNum  = "";
				}else{
					post = post + cursor.getString(cursor.getColumnIndex("dept_name"))+((i+1)==cursor.getCount()?"":"\r\n");
				}
				i++;
			}
			cursor.close();
		}
		headImageView = (ImageView)findViewById(R.id.con_view_icon);
		if(!TextUtils.isEmpty(img)){
			// The image path is set as the view's tag before the asynchronous load starts.
			headImageView.setTag(img);
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			asyncImageLoader.loadDrawableLocaleFile(img, headImageView, false, new AsyncImageLoader.ImageCallback() {
			    @Override
			    public void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl) {
			    	// If no drawable loads, the view falls back to the default person icon.
			    	if(imageDrawable!=null){
			        	imageView.setBackgroundDrawable(imageDrawable);
			        }else{
			        	imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mine_person_infor_icon));
			        }
			    }
			},1);
		}
		nameView = (TextView)findViewById(R.id.con_view_name);
		nameView.setText(name);
		postView = (TextView)findViewById(R.id.con_view_post);
		postView.setText(post);
		phoneView = (TextView)findViewById(R.id.con_view_phone);
		// A field whose value is "lead" shows Constants.SIGN_AND_SO_ON instead of the raw value.
		// The same check applies to the other number fields.
		phoneView.setText("lead".equals(phone)?Constants.SIGN_AND_SO_ON:phone);
		officeView = (TextView)findViewById(R.id.con_view_office);
		officeView.setText("lead".equals(office)?Constants.SIGN_AND_SO_ON:office);
		familyView = (TextView)findViewById(R.id.con_view_family);
		familyView.setText("lead".equals(family)?Constants.SIGN_AND_SO_ON:family);
		shortPhoneTextView = (TextView)findViewById(R.id.con_view_short);
		shortPhoneTextView.setText("lead".equals(shortPhone)?Constants.SIGN_AND_SO_ON:shortPhone);
		emailView = (TextView)findViewById(R.id.con_view_email);
		emailView.setText(email);
		weiboTextView = (TextView)findViewById(R.id.con_view_weibo);
		weiboTextView.setText(weibo);
		weixinTextView = (TextView)findViewById(R.id.con_view_weixin);
		weixinTextView.setText(weixin);
		otherNumTextView = (TextView)findViewById(R.id.con_view_other_num);
		otherNumTextView.setText("lead".equals(otherNum)?Constants.SIGN_AND_SO_ON:otherNum);
		phoneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each handler reads the field when it is clicked, not the value it had when the
				// handler was set.
				toPhone(phone);
			}
		});
		officeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPhone(office);
			}
		});
		familyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPhone(family);
			}
		});
		shortPhoneTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPhone(shortPhone);
			}
		});
		toPhone = (LinearLayout)findViewById(R.id.con_view_tophone);
		toPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike toPhone(), this button shows a toast when the main phone number is
				// missing.
				if(phone != null && !phone.equals("")){
					boolean isPhoneNum = RegexlUtils.phoneValidate(phone);
					if(isPhoneNum){//合法性
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
						activity.startActivity(intent);
					}else{
						showToast(activity, "电话号码有误", Constants.TOAST_TYPE.INFO,0);
					}
				}else{
					showToast(activity, "该人员没有电话号码", Constants.TOAST_TYPE.INFO,0);
				}
			}
		});
		otherNumTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPhone(otherNum);
			}
		});
		toEmail = (LinearLayout)findViewById(R.id.con_view_tomail);
		toEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toEmail();
			}
		});
	}
	
	/**
	 * 打电话方法
	 * @param phoneNum
	 */
	private void toPhone(String phoneNum){
		// A null or empty number is ignored without any message. A number that fails
		// RegexlUtils.phoneValidate shows an error toast.
		if(phoneNum != null && !phoneNum.equals("")){
			boolean isPhoneNum = RegexlUtils.phoneValidate(phoneNum);
			if(isPhoneNum){//合法性
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNum));
				activity.startActivity(intent);
			}else{
				showToast(activity, "电话号码有误", Constants.TOAST_TYPE.INFO,0);
			}
		}
	}
	
	/**
	 * 发邮件方法
	 */
	private void toEmail(){
		// The cache entry is written before MailAddActivity starts.
		putPersonToCache();
		Intent intent = new Intent(activity,MailAddActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * 将人员放入缓存
	 */
	private void putPersonToCache(){
		// The outer map is keyed by orgId and each inner LinkedHashMap by user id. Adding the same
		// id again replaces that Contact in place, so each person appears at most once per org.
		if(Cache.conPersonSel.get(orgId)==null){
			Map<String,Contact> map = new LinkedHashMap<String,Contact>();
			map.put(id, new Contact(1,orgId,id,img,name,phone));
			Cache.conPersonSel.put(orgId,(LinkedHashMap<String,Contact>) map);
		}else{
			Cache.conPersonSel.get(orgId).put(id, new Contact(1,orgId,id,img,name,phone));
		}
	}
}
