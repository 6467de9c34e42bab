/*
 * An unchangeable record for one preview image: an id, a local path or network URL, and whether to
 * show the thumbnail strip. It is Parcelable, so it can travel in an Intent or Bundle.
 * writeToParcel and CREATOR must keep the same field order: two strings, then one int.
 */
package com.bribetor.components.imagepreview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 预览的一张图片: 编号 (如签批意见的编号), 地址 (本地路径或网络地址), 是否显示底部的缩略图条。
 */
public class ImagePriviewBean implements Parcelable {
	private String imageId;
	private String imageUrl;
	private boolean showBottom;

	public ImagePriviewBean(String imageId, String imageUrl, boolean showBottom) {
		this.imageId = imageId;
		this.imageUrl = imageUrl;
		this.showBottom = showBottom;
	}

	public String getImageId() {
		return imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isShowBottom() {
		return showBottom;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageId);
		dest.writeString(imageUrl);
		// The boolean is written as 1 or 0, and is read back as true only for 1.
		dest.writeInt(showBottom ? 1 : 0);
	}

	public static final Parcelable.Creator<ImagePriviewBean> CREATOR = new Parcelable.Creator<ImagePriviewBean>() {
		public ImagePriviewBean createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads run in write order: id, URL,
			// flag.
			return new ImagePriviewBean(in.readString(), in.readString(), in.readInt() == 1);
		}

		public ImagePriviewBean[] newArray(int size) {
			return new ImagePriviewBean[size];
		}
	};
}
