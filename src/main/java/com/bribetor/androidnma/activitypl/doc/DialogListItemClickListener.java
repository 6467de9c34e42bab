/*
 * Declares a single no-argument callback, ChangeDialogState, that implementers supply to react
 * when a dialog's state should change.
 */
package com.bribetor.androidnma.activitypl.doc;

public interface DialogListItemClickListener {
    /**
     * 改变弹窗状态
     */
    public void ChangeDialogState();
}
