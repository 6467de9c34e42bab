package com.bribetor.androidnma.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.bribetor.components.CustomProgressDialog;

/**
 * Parses a comment with its pictures off the main thread, as the image getter downloads them. A
 * progress dialog is shown during the download and dismissed when the task ends. The text is set
 * only if the row still shows that comment (the view's tag).
 */
class CommentContentTask extends AsyncTask<Void, Void, Spanned> {
	private final TextView contentTextView;
	private final String commentContent;
	private final Html.ImageGetter imageGetter;
	private final Dialog progressDialog;

	CommentContentTask(Context context, TextView contentTextView, String commentContent, Html.ImageGetter imageGetter) {
		this.contentTextView = contentTextView;
		this.commentContent = commentContent;
		this.imageGetter = imageGetter;
		progressDialog = CustomProgressDialog.show(context, "", "正在加载图片，请稍候...", false);
	}

	@Override
	protected Spanned doInBackground(Void... params) {
		return Html.fromHtml(commentContent, imageGetter, null);
	}

	@Override
	protected void onPostExecute(Spanned text) {
		progressDialog.dismiss();
		if (commentContent.equals(contentTextView.getTag())) {
			contentTextView.setText(text);
		}
	}
}
