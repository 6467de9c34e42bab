/*
 * Binds a list of news posts to rows that show the publisher's avatar, name, range and time,
 * collapsible text, a picture grid, file attachments, and praise and comment sections. getView
 * fills a recycled row through a view holder and rebuilds the attachment and comment child rows on
 * every bind. Row actions go through a popup opened from the publish icon. Toggling praise edits
 * the item's praise list in place and reports to MineNewsInterface, commenting reveals the comment
 * bar the interface supplied, and deleting removes the item and reports its id. The adapter shares
 * the caller's list and the interface's comment bar, and the popup reads mCurrentItemPos, which
 * the icon click must set before opening it.
 */
package com.bribetor.androidnma.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.activitypl.mine.MineNewsActivity;
import com.bribetor.androidnma.activitypl.mine.MineNewsInterface;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.MineNewsCommentListInfo;
import com.bribetor.androidnma.domain.MineNewsListInfo;
import com.bribetor.components.MyGridView;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * mContext is cast to Activity for screen width and to BaseActivity for attachment toasts, so the
 * Context passed in must be an Activity of that kind.
 */
public class MineNewsListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Receives save and delete requests for praises, comments and news, and supplies the comment
     * bar and its edit text, which every row shares.
     */
    private MineNewsInterface mMineNewsInterface;
    private LayoutInflater mInflater;
    /**
     * This is the same list object the caller passed in, not a copy, so removals and praise edits
     * made here also change the caller's data.
     */
    private ArrayList<MineNewsListInfo> mListInfos;

    /**
     * Only one popup is tracked, so clicking any publish icon while it shows dismisses it instead
     * of opening a second one.
     */
    private PopupWindow mPopupWindow;
    private int mPopupWindowHeight;
    private int mPopupWindowWidth;

    /**
     * Index of the row whose publish icon was tapped last. initPopuptWindow reads it, so it must
     * be set before that call.
     */
    private int mCurrentItemPos;
    /**
     * Each getView that binds a non-empty praise list overwrites this field, so it only reflects
     * the most recently bound such row.
     */
    private List<MineNewsCommentListInfo> mPriseList;
    /**
     * Each getView that binds a non-empty comment list overwrites this field in the same way.
     */
    private List<MineNewsCommentListInfo> mCommentList;

    /**
     * Both attachment dialog options reuse this field, and each click stores a fresh Intent in it.
     */
    private Intent intent;

    /**
     * Comment input bar shared with the interface. Row taps hide it and the popup's comment action
     * shows it.
     */
    private LinearLayout mMineNewsCommentLL;

    private EditText mMineNewsCommentET;

    /**
     * Shared by commentOptDialog and attachmentOptDialog. Each call replaces both fields, and the
     * item listeners dismiss whichever dialog is held when they fire.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder builder;

    /**
     * Display options passed to the image loader when avatars load.
     */
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Drawable newsDrawable;

    private MineNewsGirdViewAdapter gridViewAdapter;

    /**
     * The interface's getters are called right away, so mineNewsInterface must be non-null and
     * able to return its comment views at construction time.
     */
    public MineNewsListAdapter(Context context, ArrayList<MineNewsListInfo> mineNewsListInfos, MineNewsInterface mineNewsInterface) {
        this.mContext = context;
        this.mListInfos = mineNewsListInfos;
        this.mInflater = LayoutInflater.from(mContext);
        this.mMineNewsInterface = mineNewsInterface;
        this.mMineNewsCommentLL = mineNewsInterface.getCommentLL();
        this.mMineNewsCommentET = mineNewsInterface.getCommentET();
    }

    public int getmCurrentItemPos() {
        return mCurrentItemPos;
    }

    /**
     * The publish icon click calls this before it builds the popup.
     */
    public void setmCurrentItemPos(int mCurrentItemPos) {
        this.mCurrentItemPos = mCurrentItemPos;
    }

    public List<MineNewsCommentListInfo> getmPriseList() {
        return mPriseList;
    }

    public void setmPriseList(List<MineNewsCommentListInfo> mPriseList) {
        this.mPriseList = mPriseList;
    }

    public List<MineNewsCommentListInfo> getmCommentList() {
        return mCommentList;
    }

    public void setmCommentList(List<MineNewsCommentListInfo> mCommentList) {
        this.mCommentList = mCommentList;
    }

    @Override
    public int getCount() {
        // The count comes straight from the shared list, so anyone who changes that list must call
        // notifyDataSetChanged.
        return mListInfos.size();
    }

    @Override
    public MineNewsListInfo getItem(int position) {
        return mListInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is reused when the ListView supplies one, and its holder comes from the tag
        // set at inflation.
        View view = convertView;
        final MineNewsListHolder holder;

        final int pos = position;
        String praisePerson = "";

        // The click listeners below capture info, so their state changes go to this item rather
        // than to whatever the recycled view shows later.
        final MineNewsListInfo info = mListInfos.get(position);

        if (view == null) {
            holder = new MineNewsListHolder();
            view = mInflater.inflate(R.layout.mine_news_list_item, null);

            holder.userNameTV = (TextView) view.findViewById(R.id.mine_news_user_name_tv);
            holder.userIcon = (ImageView) view.findViewById(R.id.mine_news_user_icon_iv);
            holder.userNewsTV = (TextView) view.findViewById(R.id.mine_news_user_talk_tv);
            holder.userNewsContentMoreTV = (TextView) view.findViewById(R.id.mine_news_user_talk_more_tv);
            holder.userNewsContentUpTV = (TextView) view.findViewById(R.id.mine_news_user_talk_up_tv);
            holder.unitTV = (TextView) view.findViewById(R.id.mine_news_comments_unit_tv);
            holder.commentDateTV = (TextView) view.findViewById(R.id.mine_news_comments_date_tv);
            holder.mPublishIV = (ImageView) view.findViewById(R.id.mine_news_publish_icon_iv);
            holder.praiseTV = (TextView) view.findViewById(R.id.mine_news_comments_praise_tv);
            holder.mineNewsPicLL = (MyGridView) view.findViewById(R.id.mine_news_pic_ll);
            holder.commentDialogLL = (LinearLayout) view.findViewById(R.id.mine_news_comments_dialog);
            holder.praiseLL = (LinearLayout) view.findViewById(R.id.mine_news_comments_praise_ll);
            holder.commentsLL = (LinearLayout) view.findViewById(R.id.mine_news_comments_reply_ll);
            holder.mPublishLL = (LinearLayout) view.findViewById(R.id.mine_news_publish_icon_ll);
            holder.mMineNewsItem = (LinearLayout) view.findViewById(R.id.mine_news_list_item_ll);
            holder.commentV = view.findViewById(R.id.mine_news_comments_v);
            holder.mineNewsAttachmentLL = (LinearLayout) view.findViewById(R.id.mine_news_attachment_ll);
            holder.mineNewsAttachmentItemLL = (LinearLayout) view.findViewById(R.id.mine_news_attachment_item_ll);
            // The holder is stored as the tag so later binds skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (MineNewsListHolder) view.getTag();
        }
        // Each section container is tagged with the bound item's news id. The visibility checks
        // further down compare against this tag.
        holder.mineNewsPicLL.setTag(info.getNewsId());
        holder.mineNewsAttachmentLL.setTag(info.getNewsId());
        holder.commentDialogLL.setTag(info.getNewsId());
        final LinearLayout publishLL = holder.mPublishLL;
        final ImageView publishIV = holder.mPublishIV;
        // The listener is replaced on every bind so that pos refers to the row this recycled view
        // currently shows.
        holder.mPublishIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindowHeight = publishLL.getMeasuredHeight();
                mPopupWindowWidth = publishLL.getMeasuredWidth();
                // Popup width is 72 percent of the screen width and replaces the measured width
                // read just above. For example, a 1000 px screen gives 720.
                mPopupWindowWidth = (int) (0.72 * AndroidHelper.getEqumentWidth((Activity) mContext));
                int xoff = publishIV.getMeasuredWidth();
                int yoff = publishIV.getMeasuredHeight();
                setmCurrentItemPos(pos);
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    // The width leaves out the icon, and a negative x offset of the same size
                    // pulls the popup left so it ends at the icon. With 720 and a 60 px icon this
                    // gives width 660 and xoff -660. yoff is the icon height, which is negated
                    // again when the popup is shown.
                    initPopuptWindow(view, mPopupWindowWidth - xoff, mPopupWindowHeight, -(mPopupWindowWidth - xoff), yoff);
                }
            }

        });
        holder.mMineNewsItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on a row closes an open comment bar and hides the keyboard
                // attached to the edit text's window.
                if (mMineNewsCommentLL.getVisibility() == View.VISIBLE) {
                    mMineNewsCommentLL.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mMineNewsCommentET.getWindowToken(), 0);
                }
            }
        });
        try {
            // The avatar URL is kept only up to the first '&', so a stored value 'abc&def' becomes
            // 'abc'. A value with no '&' counts as no avatar and shows the default icon.
            String url = ContactDbHelper.getImageUrl(info.getNewsPublishUserId());
            if (url.indexOf("&") != -1) {
                url = url.substring(0, url.indexOf("&"));
            } else {
                url = "";
            }
            final String imgUrl = url;
            if (StringHelper.isNotBlank(imgUrl)) {
                // This custom ViewAware ignores drawables and only sets decoded bitmaps on the
                // row's avatar view.
                imageLoader.displayImage(imgUrl, new ViewAware(holder.userIcon) {
                            @Override
                            protected void setImageDrawableInto(Drawable drawable, View view1) {
                            }

                            @Override
                            protected void setImageBitmapInto(Bitmap bitmap, View view1) {
                                ((ImageView) view1).setImageBitmap(bitmap);
                            }
                        }, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                ((ImageView) view).setImageResource(R.drawable.mine_news_user_icon_default);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        }, null);
            } else {
                holder.userIcon.setImageResource(R.drawable.mine_person_infor_icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String newsConent = info.getNewsContent();
        if (StringHelper.isNotBlank(newsConent)) {
            holder.userNewsTV.setVisibility(View.VISIBLE);
            // The length test uses the content after fiterHtmlTag with 'img'. Only content over
            // 200 characters gets the expand and collapse controls.
            String tempNewsContent = MineNewsActivity.fiterHtmlTag(newsConent,"img");
            if (StringHelper.isNotBlank(tempNewsContent) && tempNewsContent.length() > 200) {
                final TextView newsContentMoreTV = holder.userNewsContentMoreTV;
                final TextView newsContentUpTV = holder.userNewsContentUpTV;
                // Both toggles hold the content TextView as their tag, and both listeners read it
                // back from the more toggle.
                newsContentMoreTV.setTag(holder.userNewsTV);
                newsContentUpTV.setTag(holder.userNewsTV);
                // isNewsContentMore set to true means collapsed: 5 lines with the more toggle
                // shown. False means expanded to 200 lines with the up toggle shown. The flag
                // lives on the item, so a recycled view restores the right state.
                if (info.isNewsContentMore()) {
                    holder.userNewsContentMoreTV.setVisibility(View.VISIBLE);
                    holder.userNewsContentUpTV.setVisibility(View.GONE);
                    holder.userNewsTV.setMaxLines(5);
                } else {
                    holder.userNewsContentMoreTV.setVisibility(View.GONE);
                    holder.userNewsContentUpTV.setVisibility(View.VISIBLE);
                    holder.userNewsTV.setMaxLines(200);
                }
                newsContentMoreTV.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView userNewsTV = (TextView) newsContentMoreTV.getTag();
                        userNewsTV.setMaxLines(200);
                        newsContentMoreTV.setVisibility(View.GONE);
                        newsContentUpTV.setVisibility(View.VISIBLE);
                        // The text is set again after the line limit changes, and the item flag is
                        // flipped so the next bind keeps the chosen state.
                        initNewsContent(newsConent, userNewsTV);
                        info.setNewsContentMore(false);
                    }
                });
                newsContentUpTV.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView userNewsTV = (TextView) newsContentMoreTV.getTag();
                        userNewsTV.setMaxLines(5);
                        newsContentUpTV.setVisibility(View.GONE);
                        newsContentMoreTV.setVisibility(View.VISIBLE);
                        initNewsContent(newsConent, userNewsTV);
                        info.setNewsContentMore(true);
                    }
                });
            } else {
                holder.userNewsContentMoreTV.setVisibility(View.GONE);
                holder.userNewsContentUpTV.setVisibility(View.GONE);
                // Short content is shown with no line limit, which undoes any limit a recycled row
                // carried.
                holder.userNewsTV.setMaxLines(Integer.MAX_VALUE);
            }
            // All non-blank content has its text set here, after the line limit has been chosen.
            initNewsContent(newsConent, holder.userNewsTV);
        } else {
            holder.userNewsContentMoreTV.setVisibility(View.GONE);
            holder.userNewsContentUpTV.setVisibility(View.GONE);
            holder.userNewsTV.setVisibility(View.GONE);
        }
        holder.userNameTV.setText(info.getNewsPublishUserName());
        holder.unitTV.setText(info.getNewsPublishRange());
        holder.commentDateTV.setText(info.getNewsPublishTime());

        // Attachments are rendered only for a non-empty list. Otherwise the section is hidden, so
        // a recycled row shows none of the previous item's files.
        if (info.getAttachmentList() != null && info.getAttachmentList().size() > 0 && holder.mineNewsAttachmentLL.getTag().equals(info.getNewsId())) {
            List<FileInfo> attachmentList = info.getAttachmentList();
            initAttachmentView(holder.mineNewsAttachmentLL, holder.mineNewsAttachmentItemLL, attachmentList, position);
        } else {
            holder.mineNewsAttachmentLL.setVisibility(View.GONE);
        }

        // Because && binds tighter than ||, the news id tag check only applies together with the
        // comment-list test. A non-empty praise list alone is enough to show the section.
        if ((info.getPraiseList() != null && info.getPraiseList().size() > 0) || (info.getCommentList() != null && info.getCommentList().size() > 0) && holder.commentDialogLL.getTag().equals(info.getNewsId())) {
            // The divider between praises and comments shows only when both lists are non-empty.
            if (info.getPraiseList() != null && info.getPraiseList().size() > 0 && info.getCommentList() != null && info.getCommentList().size() > 0) {
                holder.commentV.setVisibility(View.VISIBLE);
            } else {
                holder.commentV.setVisibility(View.GONE);
            }
            if (info.getPraiseList() != null && info.getPraiseList().size() > 0) {
                mPriseList = new ArrayList<MineNewsCommentListInfo>();
                mPriseList = info.getPraiseList();
                // Names are joined with '、', and the last name is followed by a suffix holding the
                // total count. For praises by A, B and C the text starts 'A、B、C' and the suffix
                // carries 3.
                for (int i = 0; i < mPriseList.size(); i++) {
                    if (i == mPriseList.size() - 1) {
                        praisePerson += mPriseList.get(i).getCommentUserName() + "等" + mPriseList.size() + "人觉得很赞";
                    } else {
                        praisePerson += mPriseList.get(i).getCommentUserName() + "、";
                    }
                }
                holder.praiseTV.setText(praisePerson);
                holder.praiseLL.setVisibility(View.VISIBLE);
            } else {
                holder.praiseLL.setVisibility(View.GONE);
            }
            if (info.getCommentList() != null && info.getCommentList().size() > 0) {
                mCommentList = new ArrayList<MineNewsCommentListInfo>();
                mCommentList = info.getCommentList();
                // Comment rows are rebuilt from the item's list on each bind.
                initCommentView(holder.commentsLL, mCommentList, position);
                holder.commentsLL.setVisibility(View.VISIBLE);
            } else {
                holder.commentsLL.setVisibility(View.GONE);
            }
            holder.commentDialogLL.setVisibility(View.VISIBLE);
        } else {
            holder.commentDialogLL.setVisibility(View.GONE);
        }
        if (info.getPicList() != null && info.getPicList().size() > 0 && holder.mineNewsPicLL.getTag().equals(info.getNewsId())) {
            List<HashMap<String, String>> newsPicList = new ArrayList<HashMap<String, String>>();
            newsPicList = info.getPicList();
            int picCount = newsPicList.size();
            // One picture gets a single column half the screen wide. Four pictures get a 2 by 2
            // grid, and any other count gets three columns. In both multi-picture cases each
            // column is a quarter of the screen, for example 270 px on a 1080 px screen.
            if (picCount == 1) {
                holder.mineNewsPicLL.setNumColumns(1);
                holder.mineNewsPicLL.setColumnWidth(AndroidHelper.getEqumentWidth((Activity) mContext) / 2);
            } else if (picCount == 4) {
                holder.mineNewsPicLL.setNumColumns(2);
                holder.mineNewsPicLL.setColumnWidth(AndroidHelper.getEqumentWidth((Activity) mContext) / 4);
            } else {
                holder.mineNewsPicLL.setNumColumns(3);
                holder.mineNewsPicLL.setColumnWidth(AndroidHelper.getEqumentWidth((Activity) mContext) / 4);
            }
            holder.mineNewsPicLL.setVisibility(View.VISIBLE);
            // When no grid adapter is held, each bind sets a new adapter over this item's picture
            // list.
            if (gridViewAdapter == null) {
                MineNewsGirdViewAdapter adapter = new MineNewsGirdViewAdapter(mContext, newsPicList);
                holder.mineNewsPicLL.setAdapter(adapter);
            } else {
                gridViewAdapter.notifyDataSetChanged();
            }
        } else {
            holder.mineNewsPicLL.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * View holder cached in each row's tag. It keeps the row's views so rebinding needs no
     * lookups.
     */
    class MineNewsListHolder {
        public LinearLayout mMineNewsItem;
        public LinearLayout mPublishLL;
        public ImageView mPublishIV;
        public TextView userNameTV;
        public ImageView userIcon;
        public TextView userNewsTV;
        public TextView userNewsContentMoreTV;
        public TextView userNewsContentUpTV;
        public TextView unitTV;
        public TextView commentDateTV;
        public TextView praiseTV;
        public MyGridView mineNewsPicLL;
        public LinearLayout commentDialogLL;
        public LinearLayout praiseLL;
        public LinearLayout commentsLL;
        public View commentV;
        public LinearLayout mineNewsAttachmentLL;
        public LinearLayout mineNewsAttachmentItemLL;
    }

    @SuppressWarnings("static-access")
    private void initCommentView(LinearLayout parentLayout, List<MineNewsCommentListInfo> commentList, final int positon) {

        if (parentLayout.getChildCount() > 0) {
            parentLayout.removeAllViews();
        }
        final List<MineNewsCommentListInfo> commentlist = commentList;

        for (int i = 0; i < commentList.size(); i++) {
            View child = mInflater.inflate(R.layout.mine_news_list_item_comment, null);
            TextView commentUserTV = (TextView) child.findViewById(R.id.mine_news_comments_reply_ll2_tv1);
            TextView commentContentTV = (TextView) child.findViewById(R.id.mine_news_comments_reply_ll2_tv2);
            commentUserTV.setText(commentList.get(i).getCommentUserName() + ":");
            commentContentTV.setText(commentList.get(i).getCommentContent());
            // Only comments whose user id equals Cache.SID get a click handler. Every comment's
            // user id must be non-null, since equals is called on it.
            if (commentList.get(i).getCommentUserId().equals(Cache.SID)) {
                final int position = i;
                final String commentId = commentlist.get(position).getCommentId();
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A row with a blank comment id opens no dialog, even when it belongs to
                        // the current user.
                        if (StringUtil.isNotBlank(commentId)) {
                            // The dialog receives the whole list and this row's index and passes
                            // both on to the interface for deletion.
                            commentOptDialog(mContext, commentlist, position);


                        }
                    }
                });
            }
            parentLayout.addView(child);
        }
    }

    /**
     * 新闻附件 容器设置
     *
     * @param parentLayout
     * @param childLayout
     * @param attachList
     */
    private void initAttachmentView(LinearLayout parentLayout, LinearLayout childLayout, List<FileInfo> attachList, int postion) {
        // Rows are removed from the inner container only. The outer container is made visible once
        // a row has been added.
        if (childLayout.getChildCount() > 0) {
            childLayout.removeAllViews();
        }


        for (int i = 0; i < attachList.size(); i++) {
            View child = mInflater.inflate(R.layout.mine_news_list_item_attachment, null);
            ImageView attachmentTypeIV = (ImageView) child.findViewById(R.id.mine_news_attachment_type_iv);
            TextView attachmentTitleTV = (TextView) child.findViewById(R.id.mine_news_attachment_title_tv);

            // These values are copied into finals so this row's click listener can use them.
            final FileInfo fileInfo = attachList.get(i);
            final String fileSize = fileInfo.getFileSize();
            final String fileName = fileInfo.getFileName();
            // AndroidHelper picks the icon from the file type. The title reads name(size).
            attachmentTypeIV.setBackgroundResource(AndroidHelper.getTypePicDocument(fileInfo.getFileType()));
            attachmentTitleTV.setText(fileInfo.getFileName() + "(" + fileInfo.getFileSize() + ")");

            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //判断文件是否损坏 true是损坏的
                    if (fileSize.equals("0.00K")) {
                        ((BaseActivity) mContext).showToast((Activity) mContext, "该文件已损坏，不能打开！", Constants.TOAST_TYPE.ALERT, 1);
                    } else {
                        //判断文件类型
                        if (fileName.indexOf(".") < 0) {
                            //没有扩展名的文件不能打开
                            ((BaseActivity) mContext).showToast((Activity) mContext, "未知文件类型,不能操作!", Constants.TOAST_TYPE.ALERT, 1);
                        } else {
                            new Intent(mContext, FileDownloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Only a file whose size string is not '0.00K' and whose name contains
                            // a '.' reaches the open and download dialog.
                            attachmentOptDialog(mContext, fileInfo);

                        }
                    }

                }
            });
            childLayout.addView(child);
            // Orientation is set on each pass, and the outer container becomes visible as soon as
            // the first row is added.
            childLayout.setOrientation(LinearLayout.VERTICAL);
            if (childLayout != null && childLayout.getChildCount() > 0) {
                parentLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Builds a fresh popup on every call with praise, comment and delete actions. mCurrentItemPos
     * is read once into pos, so every action targets that row.
     */
    private void initPopuptWindow(View parent, int width, int height, int xoff, int yoff) {
        View popupWindowView = mInflater.inflate(R.layout.mine_news_pupop_window, null);

        LinearLayout mPraiseLL = (LinearLayout) popupWindowView.findViewById(R.id.mine_news_pupop_praise_ll);

        LinearLayout mCommentLL = (LinearLayout) popupWindowView.findViewById(R.id.mine_news_pupop_comment_ll);
        LinearLayout mDeleteLL = (LinearLayout) popupWindowView.findViewById(R.id.mine_news_pupop_delete_ll);
        final TextView mPraiseTV = (TextView) popupWindowView.findViewById(R.id.mine_news_pupop_praise_tv);
        final int pos = getmCurrentItemPos();
        // The label names the action a tap would take, based on the item's praise state.
        if (mListInfos.get(pos).isPraiseState()) {
            mPraiseTV.setText("取消");
        } else {
            mPraiseTV.setText("赞");
        }

        mPraiseLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches dismiss the popup first, change the item, and then call
                // notifyDataSetChanged so the praise line is rebuilt from the edited list.
                if (mListInfos.get(pos).isPraiseState()) {
                    mPopupWindow.dismiss();
                    List<MineNewsCommentListInfo> praiseList = new ArrayList<MineNewsCommentListInfo>();
                    praiseList = mListInfos.get(pos).getPraiseList();
                    // The user's own praise is the first entry whose name matches Cache.USER_NAME.
                    // The delete request is sent and the entry removed only when such an entry
                    // exists. "1" matches the praise comment type set when saving, while the
                    // comment dialog passes "0".
                    int praiseIndex = -1;
                    if (praiseList != null) {
                        for (int i = 0; i < praiseList.size(); i++) {
                            if (Cache.USER_NAME != null && Cache.USER_NAME.equals(praiseList.get(i).getCommentUserName())) {
                                praiseIndex = i;
                                break;
                            }
                        }
                    }
                    if (praiseIndex >= 0) {
                        mMineNewsInterface.delMineNewsComment(praiseList, praiseIndex, "1");
                        praiseList.remove(praiseIndex);
                    }
                    // The state flag is cleared even when no matching entry was found, so the
                    // label returns to praise.
                    mListInfos.get(pos).setPraiseState(false);
                    mPraiseTV.setText("赞");
                    notifyDataSetChanged();
                } else {
                    mPopupWindow.dismiss();

                    // The new praise entry uses biz type '8300', the current Cache.SID and
                    // Cache.USER_NAME, and the item's biz id. It is placed at the head of the list
                    // so its name shows first.
                    MineNewsCommentListInfo praiseListInfo = new MineNewsCommentListInfo();
                    praiseListInfo.setBizId(mListInfos.get(pos).getBizId());
                    praiseListInfo.setBizType("8300");
                    praiseListInfo.setCommentType("1");
                    praiseListInfo.setCommentUserId(Cache.SID);
                    praiseListInfo.setCommentUserName(Cache.USER_NAME);

                    // A null praise list is replaced by a new list holding just this entry.
                    if (mListInfos.get(pos).getPraiseList() != null) {
                        mListInfos.get(pos).getPraiseList().add(0, praiseListInfo);
                    } else {
                        List<MineNewsCommentListInfo> praiseList = new ArrayList<MineNewsCommentListInfo>();
                        praiseList.add(0, praiseListInfo);
                        mListInfos.get(pos).setPraiseList(praiseList);
                    }
                    // The interface is asked to save only after the local list already holds the
                    // entry.
                    mMineNewsInterface.saveMineNewsComment(praiseListInfo);
                    mListInfos.get(pos).setPraiseState(true);
                    mPraiseTV.setText("取消");
                    notifyDataSetChanged();
                }
            }
        });

        mCommentLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard, then shows the shared comment bar and gives its edit
                // text focus. Sending the comment happens outside this adapter.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                mPopupWindow.dismiss();
                mMineNewsCommentLL.setVisibility(View.VISIBLE);
                mMineNewsCommentET.setFocusableInTouchMode(true);
                mMineNewsCommentET.requestFocus();
            }
        });

        mDeleteLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                // The news id is reported to the interface, then the item at pos is removed from
                // the shared list. pos is the index the row had when the popup opened.
                String newsId = mListInfos.get(pos).getNewsId();
                mMineNewsInterface.delMineNews(newsId);
                mListInfos.remove(pos);
                notifyDataSetChanged();
            }
        });

        // The popup size is the width and height passed in by the caller.
        mPopupWindow = new PopupWindow(popupWindowView, width, height);

        mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        mPopupWindow.setFocusable(true);
        // The popup is focusable and has a non-null background, so a touch outside it or the back
        // key dismisses it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is anchored to the clicked icon. The negated y offset lifts it by the icon
        // height so it sits level with the icon.
        mPopupWindow.showAsDropDown(parent, xoff, -yoff);
    }

    /**
     * 初始化评论 弹出框
     */
    private void commentOptDialog(final Context context, final List<MineNewsCommentListInfo> list, final int postion) {
        // There is only one option, delete, so position 0 is the only case acted on.
        ArrayList<String> listName = new ArrayList<String>();
        listName.add("删除");


        final ListView view = new ListView(context);
        MineCustomDialogListAdapter adapter = new MineCustomDialogListAdapter(context, listName);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {

                    case 0://删除
                        dialog.dismiss();

                        // Deletion is handed to the interface with the list and the index. This
                        // adapter neither removes the entry nor refreshes the view here.
                        mMineNewsInterface.delMineNewsComment(list, postion, "0");

                        break;
                    default:
                        break;
                }
            }
        });

        // The dialog field is assigned after the item listener is attached but before show, so it
        // is set by the time any item is tapped.
        builder = new AlertDialog.Builder(mContext);
        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
    }


    /**
     * 新闻 图片 特殊处理
     */
    private void initNewsContent(String newsContent, TextView textView) {
        // Every '<img ...>' tag is dropped by regex, so 'hi<img src=x>there' becomes 'hithere'.
        // Link movement lets links in the text respond to taps.
        String tmpNewsContent = newsContent.replaceAll("<img ([^>]*)>", "");
        textView.setText(tmpNewsContent);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows open, download and cancel for one attachment. Open and download both start
     * FileDownloadActivity with the same extras, except isOpen is true for open and false for
     * download.
     */
    private void attachmentOptDialog(final Context context, final FileInfo fileInfo) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("打开");
        list.add("下载");
        list.add("取消");

        final ListView view = new ListView(context);
        MineCustomDialogListAdapter adapter = new MineCustomDialogListAdapter(context, list);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0://打开
                        dialog.dismiss();
                        intent = new Intent(context, FileDownloadActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not
                        // an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("fileId", fileInfo.getFileId());
                        intent.putExtra("fileName", fileInfo.getFileName());
                        intent.putExtra("isOpen", true);
                        // downloadType carries the file type, and url carries the file's aUrl
                        // value.
                        intent.putExtra("downloadType", fileInfo.getFileType());
                        intent.putExtra("url", fileInfo.getaUrl());
                        context.startActivity(intent);

                        break;
                    case 1://下载
                        dialog.dismiss();
                        intent = new Intent(context, FileDownloadActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("fileId", fileInfo.getFileId());
                        intent.putExtra("fileName", fileInfo.getFileName());
                        intent.putExtra("isOpen", false);
                        intent.putExtra("downloadType", fileInfo.getFileType());
                        intent.putExtra("url", fileInfo.getaUrl());
                        context.startActivity(intent);

                        break;

                    // Cancel only closes the dialog.
                    case 2:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        builder = new AlertDialog.Builder(mContext);
        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
    }
}
