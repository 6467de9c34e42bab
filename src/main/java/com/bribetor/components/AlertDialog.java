/*
 * The constructor inflates alert_dialog, wires all three buttons through click() and shows the
 * dialog, so every setter afterwards changes a dialog that is already visible. Each button reads
 * its listener field only at click time, so a listener set after showing still applies. A button
 * with no listener dismisses the dialog; a button with a listener leaves dismissing to that
 * listener. Visibility of the icon and buttons is switched on only by their setters.
 */
package com.bribetor.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

/**
 * 应用自己的提示框: 图标、标题、内容和最多三个按钮(左、中、右)。
 * 构造时就显示出来, 之后的 set 方法直接改显示的内容, 都返回自身以便连写。
 * 按钮设置了文字才显示; 没有设置监听的按钮点击后关闭对话框。
 */
public class AlertDialog extends Dialog {

	private ImageView mIconView;
	private TextView mTitleView;
	private TextView mMsgView;
	private Button mLeftBtn;
	private Button mMiddleBtn;
	private Button mRightBtn;

	/**
	 * Null until a setter runs; null means the button just closes the dialog.
	 */
	private View.OnClickListener mLeftListener;
	private View.OnClickListener mMiddleListener;
	private View.OnClickListener mRightListener;

	public AlertDialog(Context context) {
		super(context, R.style.CustomDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		mIconView = (ImageView) view.findViewById(R.id.alert_dialog_icon_iv);
		mTitleView = (TextView) view.findViewById(R.id.alert_dialog_title_tv);
		mMsgView = (TextView) view.findViewById(R.id.alert_dialog_content_tv);
		mLeftBtn = (Button) view.findViewById(R.id.alert_dialog_left_btn);
		mMiddleBtn = (Button) view.findViewById(R.id.alert_dialog_middle_btn);
		mRightBtn = (Button) view.findViewById(R.id.alert_dialog_right_btn);
		setContentView(view);

		// The wrapper reads the field at click time instead of capturing a listener now, which is
		// why setLeftBtnListener can be called after construction.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click(mLeftListener, v);
			}
		});
		mMiddleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click(mMiddleListener, v);
			}
		});
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click(mRightListener, v);
			}
		});

		// Defaults allow closing with back and with an outside touch; isCancelable and
		// isCancelableOnTouchOutside can turn these off afterwards.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Showing here means callers must not call show() again for the dialog to appear.
		show();
	}

	/**
	 * A given listener replaces the default close, so it must call dismiss() itself if the dialog
	 * should go away.
	 */
	private void click(View.OnClickListener listener, View v) {
		if (listener != null) {
			listener.onClick(v);
		} else {
			dismiss();
		}
	}

	public AlertDialog setTitle(String title) {
		mTitleView.setText(title);
		return this;
	}

	public AlertDialog setIcon(int resId) {
		mIconView.setImageResource(resId);
		// The icon view is made visible only here, so it stays as the layout sets it unless an
		// icon is given.
		mIconView.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		mMsgView.setText(msg);
		return this;
	}

	public AlertDialog setLeftBtnText(String text) {
		mLeftBtn.setText(text);
		// Setting text is what reveals a button, so an unset button keeps its layout visibility.
		mLeftBtn.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMiddleBtnText(String text) {
		mMiddleBtn.setText(text);
		mMiddleBtn.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setRightBtnText(String text) {
		mRightBtn.setText(text);
		mRightBtn.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setLeftBtnListener(View.OnClickListener listener) {
		mLeftListener = listener;
		return this;
	}

	public AlertDialog setMiddleBtnListener(View.OnClickListener listener) {
		mMiddleListener = listener;
		return this;
	}

	public AlertDialog setRightBtnListener(View.OnClickListener listener) {
		mRightListener = listener;
		return this;
	}

	/** 能否用返回键关闭 */
	public AlertDialog isCancelable(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}

	/** 点对话框外面能否关闭 */
	public AlertDialog isCancelableOnTouchOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
		return this;
	}
}
