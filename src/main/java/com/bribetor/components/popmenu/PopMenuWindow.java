/*
 * A PopupWindow that lists PopMenu items in a ListView through the inner MenuAdapter. A tap
 * dismisses the window first, then hands the anchor and the chosen PopMenu to the listener. Every
 * dismissal, whether by tap, outside touch or back key, calls changeImage when an
 * ImageChangeInterface was given. The width is fixed at MENU_WIDTH_DP in pixels, and
 * showPopDownMenu can right-align the menu with its anchor.
 */
package com.bribetor.components.popmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mission.ImageChangeInterface;

import java.util.List;

/**
 * 弹出菜单: 一列带图标的菜单项。点一项后菜单关闭, 再把该项交给 OnPopMenuClickListener。
 * 菜单关闭时(无论怎样关闭)调用 ImageChangeInterface, 让按钮恢复原来的图标。
 */
public class PopMenuWindow extends PopupWindow {

	private static final int MENU_WIDTH_DP = 160;

	private View mAnchor;
	private List<PopMenu> mItems;
	private OnPopMenuClickListener mListener;
	private String mPosition;
	private int mWidth;

	/**
	 * @param anchor 打开菜单的 View
	 * @param items 菜单项
	 * @param listener 点击监听
	 * @param position 下拉时的对齐方式: "right" 与 anchor 右边对齐, 其它与左边对齐
	 * @param imageChange 菜单关闭时的回调, 可为 null
	 */
	public PopMenuWindow(View anchor, List<PopMenu> items, OnPopMenuClickListener listener,
			String position, final ImageChangeInterface imageChange) {
		super(anchor.getContext());
		Context context = anchor.getContext();
		mAnchor = anchor;
		mItems = items;
		mListener = listener;
		mPosition = position;

		// Inflated with a null root, because the popup window holds the content view.
		View content = LayoutInflater.from(context).inflate(R.layout.pop_menu_popup_window, null);
		// The layout must contain a ListView with the id android.R.id.list.
		ListView listView = (ListView) content.findViewById(android.R.id.list);
		listView.setAdapter(new MenuAdapter(context));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing first means changeImage runs before the listener's onClick.
				dismiss();
				if (mListener != null) {
					mListener.onClick(mAnchor, mItems.get(position));
				}
			}
		});
		setContentView(content);

		// Converts the dp width to pixels. For example, 160dp at density 1.5 gives 240px.
		mWidth = (int) (MENU_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		setWidth(mWidth);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 有背景才能点外面或按返回键关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable, so the back key and taps reach the popup rather than the window beneath.
		setFocusable(true);
		setOutsideTouchable(true);
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				if (imageChange != null) {
					imageChange.changeImage();
				}
			}
		});
	}

	/** 在 anchor 下方弹出 */
	public void showPopDownMenu() {
		int xoff = 0;
		if ("right".equals(mPosition)) {
			// Negative when the menu is wider than the anchor, shifting it left so the right edges
			// line up. For example, a 100px anchor and a 240px menu give -140.
			xoff = mAnchor.getWidth() - mWidth;
		}
		showAsDropDown(mAnchor, xoff, 0);
	}

	/** 在 parent 所在窗口的指定位置弹出, 参数同 PopupWindow.showAtLocation */
	public void showAtLocationOwn(View parent, int gravity, int x, int y) {
		showAtLocation(parent, gravity, x, y);
	}

	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		MenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The item's own id, which onItemClick then receives as its id argument.
			return mItems.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.pop_menu_list_item, parent, false);
			}
			PopMenu item = mItems.get(position);
			ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
			TextView title = (TextView) convertView.findViewById(android.R.id.text1);
			// Both branches set visibility, so a recycled row never keeps the icon state of
			// another item.
			if (item.getIcon() != 0) {
				icon.setImageResource(item.getIcon());
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			title.setText(item.getTitle());
			return convertView;
		}
	}
}
