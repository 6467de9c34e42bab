/*
 * Lets the user edit the horizontal navigation menu using two grids: a store of unused items and a
 * drag-and-drop grid of chosen items. initMenuData reads the saved settings, stored as JSON lists
 * of Navigation under keys suffixed with Cache.SID. Tapping an item moves it between the two
 * lists; a long press starts dragging and a drop reorders the chosen list. Save writes the lists
 * back as JSON and finishes with result -1, cancel finishes with 0, and a save error finishes with
 * 1.
 */
package com.bribetor.androidnma.activitypl;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.bribetor.androidnma.adapter.NavConfigAdapter;
import com.bribetor.components.cooldraganddrop.CoolDragAndDropGridView;
import com.bribetor.components.navigation.Navigation;
import com.bribetor.util.Cache;
import com.bribetor.util.Configure;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class DragGridViewActivity extends BaseActivity implements CoolDragAndDropGridView.DragAndDropListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Saved settings map with the keys sid_, all_menu_ and my_menu_, each followed by Cache.SID.
	 */
	private Map menu;
	private static List<Navigation> navs = new ArrayList<Navigation>();
	private List<Navigation> menuList = new ArrayList<Navigation>();
	private List<Navigation> myMenuList = new ArrayList<Navigation>();
	private List<Map<String,String>> ls = new ArrayList<Map<String,String>>();

	// 定义控件
	private TextView saveTextView;
	private TextView cancelButton;
	private Button mCancelBtn;
	private CoolDragAndDropGridView myMenuGridView;
	private GridView menuGridView;
	private NavConfigAdapter menuAdapter;
	private NavConfigAdapter myMenuAdapter;

	TranslateAnimation left;
	TranslateAnimation right; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drag_item_view);
		activity = this;
		Configure.init(this);

		// Must run before the adapters are created, because it replaces menuList and myMenuList
		// with new lists that the adapters then bind to.
		initMenuData();

		// 保存按钮初始化
		saveTextView = (TextView) findViewById(R.id.nma_main_right_img);
		saveTextView.setOnClickListener(saveOnClickListener);

		// 返回按钮初始化
		cancelButton = (TextView) findViewById(R.id.nma_main_left_img);
		cancelButton.setOnClickListener(cancelOnClickListener);

		// 取消按钮事件关联
		mCancelBtn = (Button) findViewById(R.id.app_cancel_btn);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				cancelButton.performClick();
			}
		});

		menuGridView = (GridView) findViewById(R.id.gridView_menustore);
		myMenuGridView = (CoolDragAndDropGridView) findViewById(R.id.gridview);

		menuAdapter = new NavConfigAdapter(this, menuList, false);
		menuGridView.setAdapter(menuAdapter);
		menuGridView.setOnItemClickListener(addMenuOnClickListener);

		myMenuAdapter = new NavConfigAdapter(this, myMenuList, true);
		myMenuGridView.setAdapter(myMenuAdapter);
		myMenuGridView.setDragAndDropListener(this);
		myMenuGridView.setOnItemClickListener(this);
		myMenuGridView.setOnItemLongClickListener(this);
	}

	private AdapterView.OnItemClickListener addMenuOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int positoin, long id) {
			// opt 1 moves the tapped store item to the end of the chosen list.
			refreshView(positoin, 1);
		}
	};

	private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			activity.setResult(0);
			activity.finish();
		}
	};

	private View.OnClickListener saveOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				clearMenuParams();
				menu.put("sid_" + Cache.SID, Cache.SID);
				// Stores the full menu set, not the current store list, so the next load finds the
				// store again as all items minus the chosen ones.
				menu.put("all_menu_" + Cache.SID, mapper.writeValueAsString(Cache.MENUS_RIGHT));
				menu.put("my_menu_" + Cache.SID, mapper.writeValueAsString(myMenuList));

				saveMenuParams(menu);

				// -1 matches Activity.RESULT_OK and 0 matches RESULT_CANCELED; 1 is set when
				// saving throws.
				activity.setResult(-1);
			} catch (Exception e) {
				activity.setResult(1);
				Log.e("nma_log", "保存横向导航菜单配置出错：" + e.getMessage());
			}
			activity.finish();
		}
	};

	public boolean isDragAndDropEnabled(int position) {
		return true;
	}

	public void onDragItem(int from) {

	}

	public void onDraggingItem(int from, int to) {

	}

	public void onDropItem(int from, int to) {
		if (from != to) {
			// Remove, then insert at the target: [A,B,C,D] with from 0 and to 2 becomes [B,C,D],
			// then [B,C,A,D].
			myMenuList.add(to, myMenuList.remove(from));
			myMenuAdapter.notifyDataSetChanged();
		}
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View v, int positoin, long id) {
		myMenuGridView.startDragAndDrop();
		return false;
	}

	public void onItemClick(AdapterView<?> arg0, View v, int positoin, long id) {
		// Tapping a chosen item sends it back to the store (opt -1).
		refreshView(positoin, -1);
	}


	@SuppressWarnings("unchecked")
	public void initMenuData() {
		menu = getMenuParams();
		try {
			// When a chosen list was saved, both lists are parsed and the chosen items are removed
			// from the full set, which relies on Navigation equality. Otherwise every item starts
			// as chosen and the store stays empty. A parse error is logged, and any list already
			// assigned stays as it is.
			if (StringHelper.isNotBlank((String) menu.get("my_menu_" + Cache.SID))) {
				menuList = mapper.readValue((String) menu.get("all_menu_" + Cache.SID), new TypeReference<List<Navigation>>() {
				});
				myMenuList = mapper.readValue((String) menu.get("my_menu_" + Cache.SID), new TypeReference<List<Navigation>>() {
				});
				menuList.removeAll(myMenuList);
			} else {
				myMenuList = mapper.readValue((String) menu.get("all_menu_" + Cache.SID), new TypeReference<List<Navigation>>() {
				});
			}
		} catch (Exception e) {
			Log.e("nma_log", "初始化菜单数据出错：" + e.getMessage());
			e.printStackTrace();
		}
	}

	// 刷新view数据
	private void refreshView(int pos, int opt) {
		if (-1 == opt) {
			// At least one item must stay chosen; with one left, removal only shows an alert
			// toast.
			if (myMenuList.size() <= 1) {
				showToast(activity, "菜单数目太少,不能移除!", Constants.TOAST_TYPE.ALERT, 0);
			} else {
				menuList.add(myMenuList.get(pos));
				myMenuList.remove(pos);
				menuAdapter.notifyDataSetChanged();
				myMenuAdapter.notifyDataSetChanged();
			}
		} else if (1 == opt) {
			myMenuList.add(menuList.get(pos));
			menuList.remove(pos);
			menuAdapter.notifyDataSetChanged();
			myMenuAdapter.notifyDataSetChanged();
		}
	}
}
