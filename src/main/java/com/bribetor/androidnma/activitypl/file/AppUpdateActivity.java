/*
 * Offers an upgrade package to the user, downloads it and hands it off to be opened. onCreate
 * reads the message, version, URL and size extras, and initLayout shapes the window and wires two
 * buttons. Confirming starts a worker thread (getFile, then getDataSource) that streams the
 * package to external storage. Progress goes through sendMsg to the handler, which updates the
 * views on the main thread, and the finished file is handed to ACTION_VIEW. Each outcome in
 * getDataSource ends in returnPreActivity, which maps a message and a path to a result code and
 * finishes.
 */
package com.bribetor.androidnma.activitypl.file;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * @description 升级包提示、下载
 */
@SuppressLint("HandlerLeak")
public class AppUpdateActivity extends BaseActivity {
	private Button submitbButton;
	private Button cancleButton;
	private TextView contentTextView;
	private ImageView loadImageView;
	private TextView percentTextView;
	private String updMsg;
	private String updVer;
	private String updUrl;
	private String updSize;
	private String fileSavePath = "";
	private String fileWhole = "";
	private String path;
	private Thread dthread;
	private int fileSize;
	private int downloadSize;
	/**
	 * Reacts to the what codes from sendMsg. 0 swaps the content panel for the loading panel and
	 * starts the spinner. 1 refreshes the progress text. -1 ends the activity with a failure
	 * message.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			// 下载应用程序错误停止下载
			case -1:
				returnPreActivity("客户端更新失败",""); 
				break;
			// 准备下载程序
			case 0:
				findViewById(R.id.file_app_update_loading_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.file_app_update_content_ll).setVisibility(View.GONE);
				Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(AppUpdateActivity.this, R.anim.loading);
                loadImageView.startAnimation(hyperspaceJumpAnimation);
                percentTextView.setText("正在下载升级包,请稍候...");
				break;
			// 下载中
			case 1:
				String temp = "正在下载升级包,请稍候..."+StringHelper.getPercent(downloadSize, fileSize, 0);
            	// Once every byte has arrived, the percentage text is replaced by a completion
            	// message.
            	if(downloadSize==fileSize){
            		temp = "升级包下载完成";
            	}
            	percentTextView.setText(temp);
				break;
			}
		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_app_update);
		updMsg = getIntent().getStringExtra("updMsg");
		updVer = getIntent().getStringExtra("updVer");
		updUrl = getIntent().getStringExtra("updUrl");
		updSize = getIntent().getStringExtra("updSize");
		initLayout();
	}
	
	/**
	 * Left empty so the back key does nothing; the screen is left only through the cancel button
	 * or a download outcome.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * description : 初始化页面数据
	 */
	private void initLayout(){
		initCommonTopBar("发现新版本["+updVer+"]"+(StringHelper.isBlank(updSize)?"":" ("+updSize+")"));
		
		Display d = this.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = this.getWindow().getAttributes();
		// Sizes the window to 70% of the display height and 90% of its width and centres it; for
		// example, a 1280x720 display gives a 896-high by 648-wide window.
		p.height =(int)(d.getHeight()*0.7);
		p.width = (int)(d.getWidth()*0.9);
		this.getWindow().setAttributes(p);
		this.getWindow().setGravity(Gravity.CENTER);
		
		// 隐藏顶部按钮
		((Button) findViewById(R.id.common_top_panel_left_btn)).setVisibility(View.GONE);
		((Button) findViewById(R.id.common_top_panel_right_btn)).setVisibility(View.GONE);
				
		submitbButton = (Button)findViewById(R.id.file_app_update_ok_btn);
		cancleButton = (Button)findViewById(R.id.file_app_update_cannel_btn);
		contentTextView = (TextView)findViewById(R.id.file_app_update_content_tv);
		loadImageView = (ImageView)findViewById(R.id.common_loading_dialog_iv);
		percentTextView = (TextView)findViewById(R.id.common_loading_dialog_tv);
		
		contentTextView.setText(Html.fromHtml(updMsg));
        
		// 升级包下载
		submitbButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The package is written under external storage, so an unmounted card ends the
				// activity with an error before any download starts.
				boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if(!sdCardExist){
					returnPreActivity("升级文件下载失败！请检查您的SD卡是否正常。","");
				}else if(bundle!=null){
					// Disabled so a second tap cannot start a second download thread.
					submitbButton.setEnabled(false);
					// The file name is the part of the URL after its last separator, so a URL
					// ending in "/dir/app.apk" is saved as "app.apk".
					fileWhole = updUrl.substring(updUrl.lastIndexOf(File.separator)+1, updUrl.length());
					fileSavePath = ConfigurationHelper.getPropertyByStr("client.filePath");
					getFile(updUrl);
				}   		
			}
		});
		
		// 取消
		cancleButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// Interrupting only sets the flag that the read loop in getDataSource checks
					// between chunks; the activity returns right away.
					if(dthread!=null&&dthread.isAlive()){
	        			dthread.interrupt();
	        		}
	        		returnPreActivity("","");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * @param url 下载地址
	 */
	private void getFile(final String url){
		try{
			// Checked before the thread starts, so an empty URL ends the activity with an error on
			// the calling thread.
			if(url.equals("")){
				returnPreActivity("下载地址不正确，文件下载失败！","");
				return;
			}
			Runnable r = new Runnable(){				
				@Override
				public void run() {
					// 远程打开连接
					getDataSource(url);
				}
			};
			dthread = new Thread(r);
			dthread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * @param url 请求地址
	 */
	private void getDataSource(String url){		
		try{
			if(!URLUtil.isNetworkUrl(url)){
				returnPreActivity("下载地址不正确，文件下载失败！","");
				return;
			}
			InputStream is;
			URL myUrl= null;
			URLConnection connection=null;	
			String errorMsg = "";
			// The target directory is the external storage root plus the configured
			// client.filePath, ending in a separator so fileWhole can be appended.
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+fileSavePath+File.separator;
			File file = new File(path);
			myUrl = new URL(url);
			connection = myUrl.openConnection();	
			// Both connecting and reading give up after 10 seconds, which surfaces as an exception
			// handled by the catches below.
			connection.setReadTimeout(10000);   
			connection.setConnectTimeout(10000);  
			connection.connect();  
			is = connection.getInputStream();
			if(is==null){
				errorMsg="服务器连接失败，请重试！";
			}
			// 获取文件大小
			fileSize = connection.getContentLength();
			// A missing or non-positive content length is treated as an error because the progress
			// text needs a known total.
			if(fileSize<=0){
				errorMsg="无法获知文件大小，请重试！";
			}
			if(!errorMsg.equals("")){
				returnPreActivity(errorMsg,"");
				return;
			}
			// 创建保存目录
			if (!file.exists()) {
				if (!file.mkdirs()) {// 如果创建目录失败
					returnPreActivity("文件目录创建失败！","");
					return;
				}
			}
			try{
			FileOutputStream fos = new FileOutputStream(path+fileWhole);
			try{
			int readedNumsOnce = 0;//每次下载的数据的大小
			downloadSize = 0;
			// Message 0 switches the screen to the progress view before the first chunk is read.
			sendMsg(0,"");	// 开始下载	
            byte[] buff = new byte[1024];
            while((readedNumsOnce = is.read(buff))!=-1){
            	// Checked once per 1 KB chunk. Returning here still runs both finally blocks,
            	// which close the output and input streams, and it skips openFile.
            	if (dthread.isInterrupted()) {
                    return;
                }
            	fos.write(buff,0,readedNumsOnce);
            	downloadSize += readedNumsOnce;
            	// One message per chunk, so the progress text is refreshed after every read of up
            	// to 1024 bytes.
            	sendMsg(1,"");	// 触发进度条            
            }
            fos.flush();
			}finally{
            fos.close();
			}
			}finally{
            is.close();
			}
            File ff = new File(path+fileWhole);
            openFile(ff);			
		}catch(UnknownHostException e){
			e.printStackTrace();
			returnPreActivity("远程地址无法解析，请检查网络后重试！","");
		}catch(SocketException e){
			e.printStackTrace();
			returnPreActivity("网络连接超时，请检查网络后重试！","");
		}catch(Exception e){
			e.printStackTrace();
			returnPreActivity(e.getMessage(),"");
		}
	}
	/**
	 * @param file 下载完成的文件
	 */
	private void openFile(File file){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The viewer is chosen by the MIME type that AndroidHelper derives from the file name.
		String type = AndroidHelper.getMIMEType(file.getName());// 获取文件file的MIME类型
		intent.setDataAndType(Uri.fromFile(file),type);
		startActivity(intent);
		// An empty message with the saved path produces result code 1001.
		returnPreActivity("",file.getAbsolutePath());
	}
	/**
	 * @param msg - 消息1
	 * @param order - 消息2
	 */
	private void returnPreActivity(String msg,String order){
		Intent intent = new Intent();
		Bundle bd = new Bundle();
		bd.putString("message",msg);
		bd.putString("order",order);
		intent.putExtras(bd);   
		// Result codes are 1000 when both are empty (cancel) and 1001 when only order, the saved
		// path, is set. Code 1002 is used whenever msg is non-empty, whatever order holds.
		// finish() runs in every case.
		if("".equals(msg)&&"".equals(order)){
			setResult(1000,intent); 
		} else if("".equals(msg)&&!"".equals(order)){
			setResult(1001,intent);  
		} else if(!"".equals(msg)){
			setResult(1002,intent); 
		}
		finish();
	}
	/**
	 * @description 触发进度条
	 * @param flag - 标记
	 * @param msg - 返回消息
	 */
	private void sendMsg(int flag,String msg){   
        Message msgMsg = new Message();
        msgMsg.what = flag;
        msgMsg.obj = msg;
        handler.sendMessage(msgMsg);
    }
}
