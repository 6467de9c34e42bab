/*
 * Lets the user compose a post from text, up to three images and a visibility range, then submits
 * it. The grid shows imagePathList and treats the cell after the last image as the add button,
 * which opens the camera or photo-wall popup; onActivityResult rebuilds the list from the results.
 * The range spinner picks own unit ("0") or custom ("1"), and custom launches ConDeptSelActivity,
 * whose selections come back through Cache and are turned into userId and names. save() validates
 * the input, uploads any images first, and only then runs SaveNewsAsync, which sets RESULT_OK and
 * finishes on success.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.adapter.ImageGridAdapter;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.components.multiPic.HttpMultipartPost;
import com.bribetor.components.multiPic.ui.PhotoWallActivity;
import com.bribetor.components.multiPic.utils.ScreenUtils;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileUtils;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PublishActivity extends BaseActivity {

	private MineClient mMineClient=new MineClient();
	private ArrayList<String> imagePathList;
    private ImageGridAdapter mGVadapter;
	private NewsDelPic itaskDelPic;
    private GridView mPhotoSelectedGV;
    private EditText mNewsContentET;
    
    /**
     * Camera shots are tracked apart from imagePathList so they survive when a gallery result
     * clears and rebuilds that list.
     */
    private ArrayList<String> imagePhotoList=new ArrayList<String>();  // 手机相册 缓存list
    private ArrayList<String> imageCameraList=new ArrayList<String>(); // 摄像头照相 缓存list
    
    private boolean isdel=false;
    private String mNewsContent;
    private String mNewsId="";
    
    private static final int REQUESTCODE_CAMRA=4;
    private static final int REQUEST_OPEN_GALLARY=2;
    private static final int REQUEST_CODE_USER=0 ;//谁来看
    private final String[] range_type={"本单位","自定义"};//公开范围：本单位、自定义
    private Spinner rangeSpinner;
    private ImageButton defineBtn;//公开范围
    private ImageButton publishRangeBtn;//公开范围
    private EditText rangeView;
    private EditText defineText;
    private TextView submitBtn;
    /**
     * Range code sent to the server: "0" for own unit, "1" for custom; save() and onActivityResult
     * branch on these exact strings.
     */
    private String publishRange="0";
    private RelativeLayout defineView;
    private boolean bIfRelativeNotice=false;
    /**
     * Local snapshots of the unit and person selections, exchanged with the Cache maps around each
     * trip to the selector activity.
     */
    private Map<String, LinkedHashMap<String, Contact>> conUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> conPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private String names = "本单位";
	/**
	 * Comma-joined ids for a custom range; save() refuses a custom range while this stays empty.
	 */
	private String userId = "";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_news_publish);
        activity = this;
		init();
        ScreenUtils.initScreen(this);
	}
    @SuppressLint("ResourceAsColor") 
    public void init(){
    	mPhotoSelectedGV = (GridView) findViewById(R.id.image_gv);
		mPhotoSelectedGV.setSelector(new ColorDrawable(0));
        mNewsContentET=(EditText)findViewById(R.id.content_et);
        
		// Deletion removes the path from both lists, so a deleted camera shot is not re-added by
		// the next gallery result.
		itaskDelPic=new NewsDelPic() {
			
			@Override
			public void delPic(int position) {
				if (imagePathList.get(position) != null) {
					imageCameraList.remove(imagePathList.get(position));
					imagePathList.remove(position);
				} else {
					Log.e("task","the Picture was delete");
				}
				mGVadapter.notifyDataSetChanged();
			}
		};
		imagePathList=new ArrayList<String>();
        mGVadapter = new ImageGridAdapter(activity,  null, true, imagePathList,itaskDelPic);
		mPhotoSelectedGV.setAdapter(mGVadapter);
		mPhotoSelectedGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mPhotoSelectedGV.getApplicationWindowToken(), 2);
		       
				// A position equal to the list size is the add cell; for example, with 3 images,
				// tapping position 3 shows the limit toast instead of the picker popup.
				if (position == imagePathList.size()) {
					if(  imagePathList.size() < 3){
						mPopupWindow = new PopupWindows(activity,mPhotoSelectedGV);
					}else{
						showToast(activity, "最多只能选三张图片!",Constants.TOAST_TYPE.INFO, 0);
					}
						
				} else {
					Intent intent = new Intent(activity, MineNewsPicViewActivity.class);
					intent.putExtra("PIC_RES",imagePathList);
					intent.putExtra("position", position);
				    startActivity(intent);
				}
			}
		});
		
		mPhotoSelectedGV
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Long press turns on delete badges only for image cells, not the add
						// cell, and the press is always consumed.
						isdel=true;
						if (position != imagePathList.size()) {
							long[] pattern = { 100, 400, 100 };
							vibrator.vibrate(pattern, -1);
							mGVadapter.setIsShowDelete(true);
						}
						return true;
					}
		});
		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();	
			}
		});
		submitBtn = (TextView) findViewById(R.id.common_top_panel_right_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	save();
			}
		});
		rangeView = (EditText) findViewById(R.id.range_view);
		this.rangeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rangeSpinner.performClick();
			}
		});
		rangeSpinner =(Spinner)findViewById(R.id.range_spinner);
		publishRangeBtn = (ImageButton) findViewById(R.id.range_btn);
		publishRangeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rangeSpinner.performClick();
			}
		});
		ArrayAdapter<String> rangeAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,range_type){
		};
		rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rangeSpinner.setAdapter(rangeAdapter);
		rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing the custom entry sends the local selections to Cache and opens the
				// selector for REQUEST_CODE_USER, so the chooser opens with the earlier picks.
				if(((String)parent.getItemAtPosition(position)).equals("本单位")){
					defineView.setVisibility(View.GONE);
					publishRange="0";
					rangeView.setText("本单位");
				}else{
					defineView.setVisibility(View.VISIBLE);
					publishRange="1";
					rangeView.setText("自定义");
					
					// Local maps go first here; onActivityResult passes them in the reverse order,
					// so a selection survives the round trip.
					copyMapData(conUnitSel,Cache.conUnitSel,false);
					copyMapData(conPerSel,Cache.conPersonSel,false);
					
					intent = new Intent();
					intent.setClass(activity, ConDeptSelActivity.class);
					if(bIfRelativeNotice){
						intent.putExtra("bIfChooseMutiUnit", true);
						intent.putExtra("bIflocalunit", true);
					}
					activity.startActivityForResult(intent, REQUEST_CODE_USER);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				publishRange="0";
				rangeView.setText("本单位");
			}
		});
		
		defineBtn=(ImageButton) findViewById(R.id.range_defin_btn);
		defineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				defineText.performClick();
			}
		});
		defineView=(RelativeLayout)findViewById(R.id.range_defin_view);
		defineText=(EditText)findViewById(R.id.range_defin_text);
		defineText.setCursorVisible(false);
		// With no input type and no cursor, the keyboard stays away and the field acts only as a
		// button that opens the selector.
		defineText.setInputType(InputType.TYPE_NULL);
		defineText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				copyMapData(conUnitSel,Cache.conUnitSel,false);
				copyMapData(conPerSel,Cache.conPersonSel,false);
				intent = new Intent();
				intent.setClass(activity, ConDeptSelActivity.class);
				if(bIfRelativeNotice){
					intent.putExtra("bIfChooseMutiUnit", true);
					intent.putExtra("bIflocalunit", true);
				}
				activity.startActivityForResult(intent, REQUEST_CODE_USER);
			}
		});
	}

	/**
	 * Blank text with no images is rejected, and so is a custom range with no chosen ids. Own unit
	 * resets names and userId so stale custom picks are not sent. When images exist,
	 * HttpMultipartPost uploads them first and its callback stores the returned biz id in mNewsId
	 * before the post is submitted; otherwise mNewsId is cleared so no image link is sent.
	 */
	private void save(){
		mNewsContent=mNewsContentET.getText().toString();
		
	    if (!StringHelper.isNotBlank(mNewsContent) && (imagePathList==null || imagePathList.size()<=0))
        {
	          showToast(activity,"请输入内容 或 选择图片!",Constants.TOAST_TYPE.INFO,1);
        }else if(publishRange.equals("1") && userId.equals("")){
        	defineText.requestFocus();
    		showCrouton(createCrouton(activity, "自定义范围不能为空", Style.ALERT,R.id.range_defin_text_fl), 1000);
        }else{
         	
        	if(publishRange.equals("0")){
        		names = "本单位";
        		userId = "";
        	}
        	if (imagePathList != null && imagePathList .size() > 0){//文件上传
    			HttpMultipartPost post = new HttpMultipartPost(PublishActivity.this,imagePathList,"8300","",new NewsPicSubmit() {

    				@Override
    				public void asyncTask(String biz_id) {
    					mNewsId=biz_id;
    					new SaveNewsAsync().execute("");
    				}
    			});
    			post.execute();
    		} else {
    			mNewsId="";
    			new SaveNewsAsync().execute("");
    		}
        }
    }
	
    
    /**
	 * 写入线程发表动态
	 */
	class SaveNewsAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// An earlier dialog, for example one left from the image upload, is dismissed before a
			// new one is shown, so only one stays on screen.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在提交动态信息,请稍候...", true);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Success means a non-null response with getSuccess() equal to 0. In every other case
			// msg holds the server message, a fallback text, or the exception message for
			// onPostExecute to show.
			try {
					
					resInfo = mMineClient.submitNews(mNewsContent,userId,names,publishRange,mNewsId);

					if (resInfo != null && resInfo.getSuccess() == 0) {
						msg = resInfo.getMsg();
						return true;
					} else {
						msg = resInfo != null ? resInfo.getMsg() : "发布动态失败！";
					}
			} catch (Exception e) {
				msg = e.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				// Success shows any server message, returns RESULT_OK to the caller and closes;
				// failure stays on screen so the user can retry. The finally block always
				// dismisses the dialog.
				if (result) {

					//显示消息
					if(StringHelper.isNotBlank(msg)){
						showToast(activity,msg, Constants.TOAST_TYPE.INFO, 0);
					}

					setResult(RESULT_OK);
					finish();
				} else {

					if(StringHelper.isNotBlank(msg)){
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					}else{
						showToast(activity, "发布动态失败！", Constants.TOAST_TYPE.INFO, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	public String getString(String text) {
		String result = null;
		if (text == null) {
			result = "";
		} else {
			for (int i = text.length() - 1; i > 0; i--) {
				text.charAt(i);
			}
		}
		return result;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Capture is refused when external storage is not mounted, because onActivityResult writes the
	 * photo to FileUtils.SDPATH.
	 */
	public void camera() {
		super.camera();
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showToast(activity, "未检测到SD卡！",Constants.TOAST_TYPE.INFO, 0);
			return;
		}
		
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		startActivityForResult(openCameraIntent, REQUESTCODE_CAMRA);
	}
	
	/**
	 * The current paths are passed so the photo wall can show what is already chosen; its result
	 * replaces the gallery part of the list.
	 */
	public void photoWall() {
	   super.photoWall();
	   Intent intent=new Intent(activity,PhotoWallActivity.class);
	   intent.putExtra("pathList", imagePathList);
	   startActivityForResult(intent, REQUEST_OPEN_GALLARY);
	   if (mPopupWindow!=null) {
			mPopupWindow.dismiss();
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results leave every list and selection untouched.
        if (resultCode==RESULT_OK) {
            switch (requestCode) {
            case REQUEST_OPEN_GALLARY:
            	// The list is rebuilt with camera shots first, then the returned paths, skipping
            	// duplicates. Example: camera [a] and paths [b, a] give [a, b].
            	ArrayList<String> paths = intent.getStringArrayListExtra("paths");
            	//清空动态图片地址缓存
            	imagePathList.clear();
          
            	if(imageCameraList.size()>0){
            		for(String s:imageCameraList){
            			if(!imagePathList.contains(s)){
            				imagePathList.add(s);
            			}
            		}
            	}
            	if (paths != null && paths.size()>0) {
            		for(String s:paths){
            			if(!imagePathList.contains(s))
                            imagePathList.add(s);
            		}
            	}
            	mGVadapter.setIsShowDelete(false);
            	break;
            // The small bitmap in the "data" extra is saved under a timestamp name, and the
            // recorded path joins the same directory and name.
            case REQUESTCODE_CAMRA:
            	// 生成位图 
            	File dir = new File(FileUtils.SDPATH);
    			if (!dir.exists() && !dir.isDirectory()) {
    				dir.mkdir();
    			}
            	String picName = String.valueOf(System.currentTimeMillis())+".jpg";
    			Bundle bundle = intent.getExtras();
                Bitmap bitmap = (Bitmap)bundle.get("data");
                FileUtils.saveBitmap(bitmap, picName);
                File file = new File(dir, picName);
                String path = file.getPath();
                imageCameraList.add(path);
                imagePathList.add(path);
                mGVadapter.setIsShowDelete(false);
            	break;
            }
            // Each selected unit is expanded by its org id and department code through
            // getUserIdAndNameByDeptId before the Cache selections are copied back into the local
            // maps.
            if(requestCode == REQUEST_CODE_USER){ //发布范围

			if(!Cache.conUnitSel.isEmpty()) {
				//获取所有选中联系人的userId
				for(Map.Entry<String, LinkedHashMap<String,Contact>> entry1:Cache.conUnitSel.entrySet()){
					String orgid = entry1.getKey();
					for(Map.Entry<String, Contact> entry2:entry1.getValue().entrySet()){
						getUserIdAndNameByDeptId(orgid, entry2.getValue().getDeptCode());
					}
				}
			}
        	copyMapData(Cache.conUnitSel,conUnitSel,true);
        	copyMapData(Cache.conPersonSel,conPerSel,true);
        	// Contacts of Cache.ORG_ID add their plain dept id; others get an "ACCOUNTUSER_"
        	// prefix, and their org name in brackets before the name. Each entry ends with a
        	// comma, which is stripped at the end. Example: local ids 11 and 12 build "11,12," and
        	// userId becomes "11,12".
        	if(!conPerSel.isEmpty()) {
				StringBuffer ids=new StringBuffer();
				StringBuffer users=new StringBuffer();
        		for(Map.Entry<String, LinkedHashMap<String,Contact>> entry1:conPerSel.entrySet()){
        			String orgid = entry1.getKey();
        			for(Map.Entry<String, Contact> entry2:entry1.getValue().entrySet()){
        				if (orgid.equals(Cache.ORG_ID)){
							ids.append(entry2.getValue().getDeptId()).append(",");
							users.append(entry2.getValue().getDeptName()).append(",");
         				}else{
         					ids.append("ACCOUNTUSER_").append(entry2.getValue().getDeptId()).append(",");
         					users.append("【").append(getOrgNameByDeptId(orgid)).append("】");
         					users.append(entry2.getValue().getDeptName()).append(",");

         				}
					}
        		}
				userId=ids.toString();
				names=users.toString();
				if(publishRange.equals("1")) {
            		names=names.substring(0,names.length()-1);
            	}	
            	else {
					names="本单位";
				}
				userId=userId.substring(0,userId.length()-1);

            	defineText.setText(names);
        	}else{
            	names="本单位";
            	defineText.setText("");
            	userId="";
            }
            }
        }
    }
    
	@Override
	public void onBackPressed() {
		back();
	}
	
	/**
	 * Finishing without setResult leaves the caller with RESULT_CANCELED.
	 */
	public void back() {
		finish();
	}
	
	
}
