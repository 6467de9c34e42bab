/*
 * Shows the activation-success screen. Its confirm button opens ECPApplyMeetingStep2Activity with
 * the extras this screen was started with, then closes this screen. The back key and the top-left
 * button only close it.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/** 
 * 
 * 功能说明：激活成功说明界面
 */
public class ECPActivatePlanStep3Activity extends BaseActivity {
    /**
     * Extras handed on from step 2. They may be null and are forwarded unchanged.
     */
    private Bundle bundle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 窗口属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_ecp_activate_plan_step3);
        activity = this;
        
        bundle = getIntent().getExtras();
        // 初试化
        init();
    }

    private void init() {
    	TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(this.getResources().getString(R.string.ecp_activate_plan_title));
    	Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
							
					public void onClick(View arg0) {
						activity.finish();
					}
		});
    }

    public void forClick(View view) {
        switch(view.getId()) {
        // 知道了
        case R.id.ecp_activate_plan_step3_btn:
            Intent intent = new Intent(activity, ECPApplyMeetingStep2Activity.class);
            // Extras are copied only when some arrived, so a start without extras still opens the
            // next screen.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
            activity.finish();
            break;
        
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
}
