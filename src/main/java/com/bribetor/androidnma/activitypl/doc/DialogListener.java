/*
 * Declares one callback, refreshActivity, which hands the implementer an untyped object from its
 * caller.
 */
package com.bribetor.androidnma.activitypl.doc;

public interface DialogListener {
    void refreshActivity(Object obj);
}
