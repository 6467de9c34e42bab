/*
 * Adapter for the navigation items shown in a SpanVariableGridView, with one recycled drag_item
 * cell per Navigation. Each cell shows the item's name and an icon chosen by getMenuIcon from the
 * item's type string. The selected flag fixed in the constructor picks the cell style for all
 * cells. When it is set, cells take a span of one; when it is not, cells are made non-clickable
 * and given the app_more_background drawable.
 */
package com.bribetor.androidnma.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.cooldraganddrop.SpanVariableGridView;
import com.bribetor.components.navigation.Navigation;

import java.util.List;

public class NavConfigAdapter extends BaseAdapter implements SpanVariableGridView.CalculateChildrenPosition {

    private Context mContext;
    private List<Navigation> menuList;
    /**
     * The flag is only assigned in the constructor, so every cell, recycled or not, goes through
     * the same branch in getView.
     */
    private boolean mSelected;

    public NavConfigAdapter(Context context,  List<Navigation> menuList,boolean selected) {
        this.mContext = context;
        this.menuList = menuList;
        this.mSelected = selected;
    }

    public int getCount() {
        return menuList.size();
    }

    public Object getItem(int position) {
        return menuList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

     @SuppressLint("ResourceAsColor")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        // Inflating with the parent and false gives the cell layout params from the grid without
        // attaching it. Those params are what the span branch copies later.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.drag_item, parent, false);
            itemViewHolder = new ItemViewHolder();

            itemViewHolder.itemTitle = (TextView) convertView.findViewById(R.id.txt_userAge);
            
            itemViewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.imageView_ItemImage);
            
            itemViewHolder.appItemLayout = (LinearLayout) convertView.findViewById(R.id.app_lin_background);
            
            convertView.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ItemViewHolder) convertView.getTag();
        }

        // The icon is set on every bind, not only on inflate, so a recycled cell never keeps the
        // previous item's icon.
        itemViewHolder.itemIcon.setBackgroundResource(getMenuIcon(position));
       
        itemViewHolder.itemTitle.setText(menuList.get(position).getName());
        
        if(mSelected){
            // New grid layout params are built from the cell's current ones, with the span forced
            // to one so each item fills a single column.
            SpanVariableGridView.LayoutParams lp = new SpanVariableGridView.LayoutParams(
            		convertView.getLayoutParams());
            lp.span = 1;
            convertView.setLayoutParams(lp);
        }else{
        	// Clickable and background are set on each bind, even on recycled cells; since every
        	// cell takes this branch, they stay the same.
        	convertView.setClickable(false);
        	itemViewHolder.appItemLayout.setBackgroundResource(R.drawable.app_more_background);
        }
        return convertView;
    }

    @Override
    public void onCalculatePosition(View view, int position, int row, int column) {
    }

    private final class ItemViewHolder {
        public ImageView itemIcon;
        public TextView itemTitle;
        public LinearLayout appItemLayout;
    }
    
    /**
     * 根据导航项的类型获取对应的ICON
     * @param position
     * @return
     */
    private int getMenuIcon(int position){
    	// Any type not matched below keeps this default drawable.
    	int icon = R.drawable.main_app_calendar_item;
    	// The type must be non-null, because equals is called on it and a null type throws.
    	String  type = menuList.get(position).getType();
	    //首页系统功能导航
    	if(type.equals("1000")){//邮件收发
    		icon = R.drawable.main_app_mail_item;
    	}else if(type.equals("1100")){//通知公告
    		icon = R.drawable.main_app_notice_item;
    	}else if(type.equals("1200")){//办公文档
    		icon = R.drawable.main_app_document_item;
    	}else if(type.equals("1300")){//集团视频会议
    		icon = R.drawable.main_app_meeting_item;
    	}else if(type.equals("1501")){//收文管理
    		icon = R.drawable.main_app_docin_item;
    	}else if(type.equals("1502")){//发文管理
    		icon = R.drawable.main_app_docout_item;
    	}else if(type.equals("1503")){//阅文管理
    		icon = R.drawable.main_app_docread_item;
    	}else if(type.equals("1600")){//集团通信录
    		icon = R.drawable.main_app_coll_item;
    	}else if(type.equals("1700")){//任务管理
    		icon = R.drawable.main_app_mission_item;
    	}else if(type.equals("1900")){//工作总结
			icon = R.drawable.main_app_report_item; 
    	}else if(type.equals("2200")){//考勤签到
			 icon = R.drawable.main_app_attendance_item; 
		}else if(type.equals("1800")){//工作计划
			icon = R.drawable.main_app_plan_item;
		}else if(type.equals("2300")){//投票调查
			icon = R.drawable.main_app_vote_item;
		}else if(type.equals("2400")){//民意反馈
			icon = R.drawable.main_app_survey_item;   
		}else if(type.equals("ecp")){//ECP
			icon = R.drawable.main_app_ecp_item;
		}else if(type.equals("2000")){//短信托收箱
			icon = R.drawable.main_app_sms_item;
		}else if(type.equals("experience")){//体验专区
			icon = R.drawable.main_app_experience_item;
		}else if(type.equals("189mail")){//189邮箱
			icon = R.drawable.main_app_189mail_item; 
		}
    	return icon;
    }
}
