/*
 * Callback contract for asking that the item at a given index be deleted.
 */
package com.bribetor.androidnma.activitypl.ecp;

public interface OnClickDeleteInterface {
	public void delete(int i);
}
