package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 说明：空间信息上报的评论数据列表Adapter
 * 类型：Class
 */
public class ReportCommentListAdapter extends BaseAdapter{
	
	private List<Map<String, String>> mList;
	private Context mContext;

	//渲染布局
	private LayoutInflater inflater;
	
	public ReportCommentListAdapter(Context mContext, List<Map<String, String>> mList){
		this.mList = mList;
		this.mContext = mContext;
		this.inflater = LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		Map<String, String> map = mList.get(position);
		try{
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.report_comment_list_item, null);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.report_comment_list_item_name);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.report_comment_list_item_time);
				holder.contentTextView = (TextView) convertView.findViewById(R.id.report_comment_list_item_content);
				// Makes links inside the HTML comment clickable. It is set once at inflate, since
				// recycled rows keep it.
				holder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
				holder.view = convertView;
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.nameTextView.setText(map.get("COMMON_USER"));
			holder.timeTextView.setText(map.get("COMMON_TIME"));
			String commentContent=map.get("COMMON_CONTENT");
			
			// Blank content skips the rewrite. Otherwise every "../../" becomes Cache.OA_URL +
			// "/", so "../../up/a.png" becomes OA_URL + "/up/a.png".
			if (StringHelper.isNotBlank(commentContent)) {
				commentContent = commentContent.replaceAll("\\.\\./\\.\\./", Cache.OA_URL+"/");
			}
			// Html.fromHtml calls imageGetter for each img tag, which downloads the picture, so a
			// comment with pictures is parsed again in the background. Until then, and for a
			// recycled row that shows another comment by then, the row keeps the plain text.
			commentContent = commentContent == null ? "" : commentContent;
			holder.contentTextView.setTag(commentContent);
			holder.contentTextView.setText(Html.fromHtml(commentContent));
			if (commentContent.toLowerCase().contains("<img")) {
				new CommentContentTask(mContext, holder.contentTextView, commentContent, imageGetter).execute();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return holder.view;
	}
	
	/**
	 * Only http and https sources are fetched; anything else yields null. The drawable gets bounds
	 * of twice its intrinsic size, so 100x50 becomes 200x100. Any exception leaves the result null.
	 */
	final Html.ImageGetter imageGetter = new Html.ImageGetter() {  
        @Override  
        public Drawable getDrawable(String source) {  
            Drawable drawable = null;
            try {
				URL url = new URL(source);
				String protocol = url.getProtocol();
				if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
					return null;
				}
				InputStream is = url.openStream();
				try {
					drawable = Drawable.createFromStream(is, "");
				} finally {
					is.close();
				}
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 2,drawable.getIntrinsicHeight() * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;  
        }  
    };  

	
	/**
	 * Caches a row's child views, stored as the row view's tag.
	 */
	public class Holder{
		private TextView nameTextView;// 名称
		private TextView timeTextView;  // 时间
		private TextView contentTextView;// 评论内容
		private View view;
	}
}
