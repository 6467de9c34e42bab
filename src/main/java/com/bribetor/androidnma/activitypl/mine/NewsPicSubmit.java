/*
 * Callback asking its implementer to start an asynchronous task for a tag.
 */
package com.bribetor.androidnma.activitypl.mine;

public interface NewsPicSubmit {
    void asyncTask(String tag);
}
