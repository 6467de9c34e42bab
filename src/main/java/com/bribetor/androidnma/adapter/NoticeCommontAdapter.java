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

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 说明：通知评论列表Adapter
 * 类型：Class
 */
public class NoticeCommontAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<Map<String, String>> mList;
	//渲染布局
	private LayoutInflater inflater;
	
	public NoticeCommontAdapter(Context mContext, List<Map<String, String>> mList){
		this.mContext = mContext;
		this.mList = mList;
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
				convertView = inflater.inflate(R.layout.nitice_commont_list_item, null);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nitice_commont_list_item_name);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.nitice_commont_list_item_time);
				holder.contentTextView = (TextView) convertView.findViewById(R.id.nitice_commont_list_item_content);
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
			// Every "../../" in the comment HTML becomes Cache.OA_URL + "/". For example,
			// "../../up/a.png" becomes OA_URL + "/up/a.png".
			commentContent = commentContent == null ? "" : commentContent.replaceAll("\\.\\./\\.\\./", Cache.OA_URL+"/");
			// Html.fromHtml calls imageGetter for each img tag, which downloads the picture, so a
			// comment with pictures is parsed again in the background. Until then, and for a
			// recycled row that shows another comment by then, the row keeps the plain text.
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
