/*
 * Shows, in a grid, the people behind the current contact selection held in Cache.conUnitSel and
 * Cache.conPersonSel, and lets the user remove one person or clear everything. init sets up the
 * grid and then starts getDataAsync, which runs getData off the main thread to fill list from the
 * database; onPostExecute then wraps that same list in MyAdapter. The adapter loads head images at
 * once on the first pass or while the finger is dragging, and otherwise queues them until
 * scrolling stops. Removals edit the shared Cache maps directly, and the finish button returns
 * RESULT_OK while back returns RESULT_CANCELED.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 查看已选人员
 * @ClassName: ConViewSelectedActivity
 * @PackageName com.bribetor.androidnma.activitypl.contact
 */
public class ConViewSelectedActivity extends BaseActivity {
    private static final String TITLE = "查看已选人员";
    private GridView gridView;
    private MyAdapter adapter;
    private int width;
    /**
     * Rows read from the database, one map per person; the adapter gets this same list object as
     * mList, so removals through the adapter also change it and list.size() stays accurate for the
     * title count.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private ContactDbHelper mDbHelper;
    /**
     * Error text set by the background task when getData throws; onPostExecute shows it in
     * preference to resInfo's message.
     */
    private String msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_view_selected);
        // With both selection maps empty there is nothing to query, so the screen closes without
        // building the grid or opening the database helper.
        if (Cache.conUnitSel.isEmpty() && Cache.conPersonSel.isEmpty()) {
            showToast(activity, "还没有已选择人员!", Constants.TOAST_TYPE.ALERT, 1);
            finish();
        } else {
            activity = this;
            mDbHelper = new ContactDbHelper(this);
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mDbHelper is only created in onCreate's non-empty branch, so it is created here if
        // needed and reopened on every return to the foreground; onDestroy closes it again.
        if (mDbHelper == null) {
            mDbHelper = new ContactDbHelper(this);
        }
        if (!mDbHelper.bIfDBOpen()) {
            mDbHelper.open();
        }
    }

    @Override
    protected void onDestroy() {
        if (mDbHelper != null && mDbHelper.bIfDBOpen()) {
            mDbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Last visible window reported by onScroll, used when scrolling settles to decide which queued
     * head images to load.
     */
    private int mFirstCount = 0;
    private int mVisibleCount = 0;

    private void init() {
        initCommonTopBar(TITLE);
        commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        commonTopOptBtn.setVisibility(View.GONE);
        Display d = getWindowManager().getDefaultDisplay();
        // Column count is the usable width divided by 100, capped at 4: a 480 px display gives 470
        // / 100 = 4 columns, a 320 px display gives 310 / 100 = 3.
        width = d.getWidth() - 10;
        gridView = (GridView) findViewById(R.id.con_view_selected_gridview);
        gridView.setNumColumns(width / 100 > 4 ? 4 : width / 100);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstCount = firstVisibleItem;
                mVisibleCount = visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the queued images inside the last visible window are
                    // loaded.
                    adapter.onLazyLoad(mFirstCount, mFirstCount + mVisibleCount);
                }
                // The first drag by the finger ends first-load mode, after which images for views
                // bound during a fling are queued rather than loaded.
                if (adapter.isFirstLoad() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    adapter.setFirstLoad(false);
                }
                adapter.setScrollState(scrollState);
            }
        });
        // The parameter is not read by doInBackground; execute just starts the load.
        new getDataAsync().execute("");
    }

    private void back() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * 按钮处理
     *
     * @param view
     */
    public void forClick(View view) {
        switch (view.getId()) {
            case R.id.con_view_selected_finish://完成
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.con_view_selected_clear://清除
                // The confirmation is only offered when there is at least one person shown.
                if (list != null && list.size() > 0) {
                    final AlertDialog dialog = new AlertDialog(activity);
                    dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要清除所有已选人员?")
                            .setLeftBtnText("确定").setRightBtnText("取消")
                            .setLeftBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Both selection maps and the grid's rows are emptied
                                    // together, and the title is reset without a count.
                                    Cache.conUnitSel.clear();
                                    Cache.conPersonSel.clear();
                                    adapter.mList.clear();
                                    adapter.notifyDataSetChanged();
                                    initCommonTopBar(TITLE);
                                    dialog.dismiss();
                                }
                            }).setRightBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取数据
     */
    private void getData() {

        // For each selected unit, getUserIdAndNameByDeptId is called once per contact in that
        // unit's map, using the unit's org id and that contact's dept code.
        if (!Cache.conUnitSel.isEmpty()) {
            for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
                String orgId = c.getKey();
                for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
                    getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
                }
            }
        }

        StringBuilder sb = new StringBuilder("");
        if (!Cache.conPersonSel.isEmpty()) {
            for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conPersonSel.entrySet()) {
                for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
                    // Builds a quoted, comma-separated id list from each selected person's
                    // getDeptId value: two persons with u1 and u2 give "'u1','u2',", and the
                    // trailing comma is trimmed below. With no persons the query receives an empty
                    // string.
                    sb.append("'").append(cc.getValue().getDeptId()).append("'").append(",");
                }
            }
        }
        String ids = sb.toString();
        if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
        }
        Cursor cursor = mDbHelper.getSelectedUserInfoByIds(ids);
        if (cursor != null) {
            // Each cursor row becomes a map with the keys id, orgId, name, img, phone and code,
            // which getView and the delete handler read back.
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", cursor.getString(cursor.getColumnIndex("user_id")));
                map.put("orgId", cursor.getString(cursor.getColumnIndex("org_id")));
                map.put("name", cursor.getString(cursor.getColumnIndex("user_name")));
                map.put("img", cursor.getString(cursor.getColumnIndex("user_img")));
                map.put("phone", cursor.getString(cursor.getColumnIndex("user_phone")));
                map.put("code", cursor.getString(cursor.getColumnIndex("dept_code")));
                list.add(map);
            }
            cursor.close();
        }
    }


    /**
     * Removes from Cache.conUnitSel the unit selections under orgId that cover the given person,
     * so that deleting one person also drops any whole-unit selection that included them. The unit
     * keys are matched against the codes returned for userId, or against deptCode when no codes
     * come back.
     */
    public void delAllByOrgIdAndDeptCode(String orgId, String deptCode, String userId) {

        //根据该人员 查询出方案中的code
        String codes = mDbHelper.getCodesByUserIds(userId);
        String listCodes[] = null;
        if (!TextUtils.isEmpty(codes)) {
            listCodes = codes.split(",");
        }
        Map<String, Contact> mapUnit = Cache.conUnitSel.get(orgId);
        String unitStr = "";
        if (mapUnit != null) {
            for (String key : mapUnit.keySet()) {
                if (listCodes == null) {
                    // Substring test: with deptCode "0102", a unit key "01" matches and is removed
                    // while "0103" does not; the extra "a" also lets a key ending in "a", such as
                    // "0102a", match.
                    if (deptCode.contains(key) || (deptCode + "a").contains(key)) {
                        unitStr += key + ",";
                    }
                } else {
                    for (String s : listCodes) {
                        if (s.contains(key) || (s + "a").contains(key)) {
                            unitStr += key + ",";
                        }
                    }
                }
            }
            // Matching keys are collected first and removed only after the keySet loop ends,
            // because removing from the map while iterating its keySet would throw
            // ConcurrentModificationException. A key matched by several codes appears more than
            // once, and removing it a second time has no effect.
            if (!TextUtils.isEmpty(unitStr)) {
                unitStr = unitStr.substring(0, unitStr.length() - 1);
                String[] arrUnit = unitStr.split(",");
                for (String aStr : arrUnit) {
                    mapUnit.remove(aStr);
                }
            }
        }
    }

    /**
     * 适配器
     */
    private class MyAdapter extends BaseAdapter {
        private int DEFAULT_HEAD_RESOURCE = R.drawable.mine_person_infor_icon;
        private Context mContext;
        private List<Map<String, String>> mList;
        /**
         * Head image views waiting to be loaded, keyed by adapter position; filled in getView and
         * emptied by onLazyLoad.
         */
        private SparseArray<ImageView> mLazyImgs = new SparseArray<ImageView>();
        private GridView mGridView;
        private boolean isFirstLoad;
        private int mCurrentScrollState;

        public MyAdapter(Context context, List<Map<String, String>> list, GridView gridView) {
            this.mContext = context;
            this.mList = list;
            this.mGridView = gridView;
        }

        public void onLazyLoad(int first, int last) {
            // Loads queued images from two positions before the visible window to two after it:
            // first 8 with 12 visible covers positions 6 to 21. The whole queue is then cleared,
            // so views queued outside that range keep the default head.
            for (int i = first - 2; i < last + 2; i++) {
                ImageView img = mLazyImgs.get(i);
                if (img != null) {
                    displayImage(img);
                }
            }
            mLazyImgs.clear();
        }

        public void displayImage(ImageView img) {
            // The view's tag holds the image name set in getView. A drawable returned at once is
            // applied directly; otherwise the callback applies it later only if the view's tag
            // still equals the loaded name, so a recycled view now showing someone else is not
            // overwritten.
            String imgName = (String) img.getTag();
            //从本地获取
            Drawable icon = AsyncImageLoader.getInstance().loadDrawableLocaleFile(imgName,
                    img, false, new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl) {
                            String url = (String) imageView.getTag();
                            if (imageDrawable != null && url.equals(imageUrl)) {
                                imageView.setBackgroundDrawable(imageDrawable);
                            }
                        }
                    }, 1);
            if (icon != null) {
                img.setBackgroundDrawable(icon);
            }
        }

        public void setFirstLoad(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        public boolean isFirstLoad() {
            return isFirstLoad;
        }

        public void resetFirstLoad() {
            isFirstLoad = true;
        }

        public void setScrollState(int state) {
            this.mCurrentScrollState = state;
        }

        public boolean isTouchScroll() {
            return mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        }

        @Override
        public void notifyDataSetChanged() {
            // Any data change restores first-load mode, so the images of the rows drawn next are
            // loaded directly instead of waiting for a scroll to stop.
            resetFirstLoad();
            super.notifyDataSetChanged();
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            Map<String, String> map = mList.get(position);
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = View.inflate(mContext, R.layout.contact_view_selected_item, null);
                holder.headImageView = (ImageView) view.findViewById(R.id.con_view_selected_item_head);
                holder.imageView = (ImageView) view.findViewById(R.id.con_view_selected_item_image);
                holder.textView = (TextView) view.findViewById(R.id.con_view_selected_item_name);
                holder.view = view;
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            if (!TextUtils.isEmpty(map.get("img"))) {
                holder.headImageView.setTag(map.get("img"));
                holder.headImageView.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
                // Images load straight away on the first pass or while the finger is dragging;
                // during a fling, or after first-load mode has ended, the view is queued by
                // position until scrolling stops.
                if (isFirstLoad() || isTouchScroll()) {
                    displayImage(holder.headImageView);
                } else {
                    mLazyImgs.append(position, holder.headImageView);
                }
            } else {
                // A recycled view with no image is taken out of the lazy queue so it cannot later
                // receive the image of the person it showed before.
                holder.headImageView.setTag("");
                holder.headImageView.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
                int lazyIndex = mLazyImgs.indexOfValue(holder.headImageView);
                if (lazyIndex >= 0) {
                    mLazyImgs.removeAt(lazyIndex);
                }
            }
            holder.textView.setText(map.get("name"));
            // The position is kept on the delete icon so the click handler knows which row to
            // remove.
            holder.imageView.setTag(position);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final int pos = Integer.parseInt(v.getTag().toString());

                    final AlertDialog dialog = new AlertDialog(activity);
                    dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要删除该人员?")
                            .setLeftBtnText("确定").setRightBtnText("取消")
                            .setLeftBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String id = mList.get(pos).get("id");
                                    String org_id = mList.get(pos).get("orgId");
                                    String code = mList.get(pos).get("code");
                                    // Unit selections covering this person are removed first, then
                                    // the person's own entry under their org, then the row itself;
                                    // the title count follows because mList and list are the same
                                    // object.
                                    delAllByOrgIdAndDeptCode(org_id, code, id);
                                    Cache.conPersonSel.get(org_id).remove(mList.get(pos).get("id"));//清除个人
                                    mList.remove(pos);
                                    MyAdapter.this.notifyDataSetChanged();
                                    initCommonTopBar(TITLE + "(" + list.size() + ")");
                                    dialog.dismiss();
                                }
                            }).setRightBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return holder.view;
        }

        public class Holder {
            private ImageView headImageView;
            private ImageView imageView;
            private TextView textView;
            private View view;
        }
    }

    /**
     * 获取数据
     */
    private class getDataAsync extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = CustomProgressDialog.show(activity, "", "正在读取数据,请稍候...", false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean b;
            try {
                // Any exception from the query is caught here, turning the result into false with
                // a failure message instead of ending the task.
                getData();
                b = true;
            } catch (Exception e) {
                e.printStackTrace();
                msg = "数据读取失败!";
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    // The adapter starts in first-load mode so the first screen of head images
                    // loads without waiting for a scroll.
                    adapter = new MyAdapter(activity, list, gridView);
                    adapter.setFirstLoad(true);
                    gridView.setAdapter(adapter);
                    initCommonTopBar(TITLE + "(" + list.size() + ")");
                } else if (!TextUtils.isEmpty(msg)) {
                    showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 1);
                } else if (resInfo != null && !TextUtils.isEmpty(resInfo.getMsg())) {
                    showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.ALERT, 1);
                } else {
                    showToast(activity, "数据读取失败!", Constants.TOAST_TYPE.ALERT, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "数据读取失败!", Constants.TOAST_TYPE.ALERT, 1);
            } finally {
                // The progress dialog is dismissed on every path, including when building the
                // adapter throws.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
