/*
 * One-method callback that hands a result string, here a location fix, to its implementer.
 */
package com.bribetor.androidnma.activitypl.shake;

public interface ShakeLocationInterface {
	public void submitData(String strResult );
}
