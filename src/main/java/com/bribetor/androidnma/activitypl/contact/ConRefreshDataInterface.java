/*
 * Declares callbacks for querying unit data, querying all persons, and refreshing data from name
 * strings.
 */
package com.bribetor.androidnma.activitypl.contact;

public interface ConRefreshDataInterface {
	public void queryUnitData(String unitId,String type,int level);
	public void queryAllPersons(String userId, String okUnitId,String personName);
	public void refreshData(String okNameStr,String personName,String delNameStr,String user);
}
