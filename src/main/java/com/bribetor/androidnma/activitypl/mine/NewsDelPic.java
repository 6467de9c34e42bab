/*
 * Callback asking its implementer to delete the picture at a position.
 */
package com.bribetor.androidnma.activitypl.mine;

/**
 * 删除图片资源
 */
public interface NewsDelPic {
    void delPic(int position);
}
