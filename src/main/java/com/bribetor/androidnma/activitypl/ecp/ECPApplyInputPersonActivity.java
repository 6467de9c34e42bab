/*
 * Shows a dialog-sized screen that collects comma-separated phone numbers and hands them back to
 * its caller through setResult. The caller must supply the "size" and "str" extras; "ifMessage"
 * restricts input to mobile numbers and changes the title. Each entry is checked for format and
 * then against str. The first failure shows a toast and keeps the screen open; otherwise all
 * entries are returned under "result" with RESULT_OK.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.Constants;

public class ECPApplyInputPersonActivity extends BaseActivity {
    private EditText numberEditText;
    private boolean bIfMessage;
    private int size;
	private String str;
	private TextView titleTextView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 窗口属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_ecp_apply_input_person);
        activity = this;
        
        // -1 marks a missing "size"; together with a missing "str" it aborts the screen. Apart
        // from that check, size is not read here.
        size = getIntent().getIntExtra("size", -1);
        str = getIntent().getStringExtra("str");
        bIfMessage = getIntent().getBooleanExtra("ifMessage", false);
        if(size != -1 && str != null) {
        	init();
        } else {
            showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
            this.finish();
        }
    }

    private void init() {
        // 获取屏幕分辨率
        Display d = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window is sized from the display: a 1080x1920 display gives a window 1536 high and
        // 1026 wide, centred.
        p.height = (int) (d.getHeight() * 0.8);
        p.width = (int) (d.getWidth() * 0.95);
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER);
        
        numberEditText = (EditText) findViewById(R.id.ecp_apply_input_person_et_sign);
        
        // 加短信模块时，标题从新定义
        if(this.bIfMessage) {
        	titleTextView = (TextView) findViewById(R.id.ecp_apply_input_person_title);
        	titleTextView.setText("请输入手机号码，多个号码中间以英文逗号分隔。");
        }

    }

    public void forClick(View view) {
        switch(view.getId()) {
        
        // 保存
        case R.id.ecp_apply_input_person_btn_save:
        	
            String number = numberEditText.getText().toString();
            if(number.equals("")) {
            	//校验手机号码（短信）
				if(bIfMessage){
					showToast(activity, "请输入手机号码!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
				}else {
					showToast(activity, "请输入与会人员号码!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
				}
                
            }else {
            	// Full-width commas are turned into ASCII commas first, so
            	// "13812345678，13912345678" splits into two entries.
            	String[] arr_number = number.replaceAll("，", ",").split(",");
            	if(arr_number != null) {
            		boolean bIfExit = false;
            		for(String s:arr_number) {
            			// 判断输入手机和固话的格式正确性
            			if (!s.matches("((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}")) {
                			if(bIfMessage) {
								this.showToast(this.activity, "请输入正确的手机号码!", Constants.TOAST_TYPE.INFO,
										Toast.LENGTH_LONG);
								bIfExit = true;
								break;
							}
                			else {
                				// Landline pattern when mobile fails and ifMessage is off: 0, then
                				// 10 or 2x (x not 6) plus 8 digits, or 3–9 plus 9 or 10 digits.
                				// For example, 01012345678 matches.
                				if (!s.matches("0(((10|2[0-57-9])\\d{8})|([3-9]\\d{9,10}))")) {
                					this.showToast(this.activity, "请输入正确的手机或固话号码，" 
                							+ " 固话号码需要加区号!", Constants.TOAST_TYPE.INFO,
                							Toast.LENGTH_LONG);
                					bIfExit = true;
                					break;
                				}
                			}
            			}
            			
            			//判断手机是否存在于列表之中
            			if(str.indexOf(s) > -1) {
            				this.showToast(this.activity, "电话号码：" + s + "已经存在！", Constants.TOAST_TYPE.INFO, Toast.LENGTH_LONG);
            				bIfExit = true;
            				break;
            			}

            		}
            		//不存在以及格式正确情况时候，按要求返回到Activity
            		if(!bIfExit) {
						if (!bIfMessage) {
						}
						// Returns the whole array, including the entries already checked, to the
						// calling activity.
						intent = new Intent();
						intent.putExtra("result", arr_number);
						setResult(Activity.RESULT_OK, intent);
						this.finish();
					}
            	}
            }
            

            break;
        
        // 取消
        case R.id.ecp_apply_input_person_btn_cancel:
            // Cancel returns no data, so the caller sees RESULT_CANCELED.
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            break;
        }
    }
}
