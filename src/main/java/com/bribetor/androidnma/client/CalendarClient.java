/*
 * Talks to the calendar service over HTTP and works out, on the device, which days a cached
 * schedule falls on. syncCalendar fills the shared Cache.calendarList and the static agent fields
 * on CalendarHelper. The static query methods then read only that cache. They first narrow entries
 * by their REMIND_STATUS repeat rule and date span, then expand daily, weekly and monthly repeats
 * into concrete dates. queryByMonthList yields the set of dates in a month that have a schedule;
 * queryByDayList yields the entries due on one day, each marked with an ICON drawable. The other
 * instance methods each build the common request parameters, post to one endpoint and pass the
 * reply to getResult.
 */
package com.bribetor.androidnma.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.calendar.CalendarHelper;
import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * 日程安排接口
 */
public class CalendarClient extends BaseClient {

    /**
     * 同步日程
     *
     * @param context
     * @return @
     */
    public ResponseObject syncCalendar(final Context context) throws Exception {

        // Any failure here, including a network or parse error, is rethrown as a plain Exception
        // that carries only the message, so callers lose the original exception type.
        try {
            List<BasicNameValuePair> params = createReqParam();
            // The whole SCHEDULE list from this reply replaces the cache below.
            params.add(new BasicNameValuePair("GET_ALL", "0"));
            resultJSON = HttpClient.post("/resources/calendar/list", params);
            resInfo = getResult(resultJSON);

            // A success code of 0 marks a good reply. Only then are the agent flags and the cache
            // touched, so a failed sync leaves the previous cache in place.
            if (resInfo != null && resInfo.getSuccess() == 0) {

                List<Map<String, String>> ls = resInfo.getList("SCHEDULE");
                String agentFlag = resInfo.getString("AGENT_FLAG");
                // AGENT_ID is taken only when the flag is exactly "00Y". Otherwise CAN_AGENT drops
                // to false, but AGENT_ID keeps whatever it held before, and getAgentUser later
                // sends that value.
                if (!TextUtils.isEmpty(agentFlag) && agentFlag.equals("00Y")) {
                    CalendarHelper.AGENT_ID = resInfo.getString("AGENT_ID");
                    CalendarHelper.CAN_AGENT = true;
                } else {
                    CalendarHelper.CAN_AGENT = false;
                }

                // The cache is cleared before refilling, so an empty or missing SCHEDULE list
                // leaves it empty rather than stale. The static query methods read this list
                // directly.
                Cache.calendarList.clear();
                if (ls != null && ls.size() > 0) {
                    for (int i = 0; i < ls.size(); i++) {
                        Cache.calendarList.add(ls.get(i));
                    }
                }

            } else {
                // resInfo is null when getResult produced no response, so the message is guarded
                // before logging.
                String msg = resInfo != null ? resInfo.getMsg() : null;
                Log.e("nma_log", "同步日程-查询数据出错:" + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("同步日程数据出错:" + e.getMessage());
        }

        // Returns the shared resInfo field even when its success code is non-zero, so callers must
        // check the code themselves.
        return resInfo;

    }

    /**
     * 根据月份计算该月的所有计划
     *
     * @param month
     * @return
     * @throws Exception
     */
    public static Set<String> queryByMonthList(String month) throws Exception {

        Set<String> set = new HashSet<String>();
        List<Map> ls = new ArrayList<Map>();
        List<Map> results = new ArrayList<Map>();

        List<Map> cacheLs = Cache.calendarList;  //从缓存中获取所有日程

        // month must be "yyyy-MM": splitting on the dash gives year and month to TimeHelper, whose
        // result becomes the day part of the end string. For example "2014-07" with 31 gives start
        // "2014-07-01" and end "2014-07-31".
        int endDate = TimeHelper.getMaxDayByYearMonth(Integer.parseInt(month
                .split("-")[0]), Integer.parseInt(month.split("-")[1]));

        String start = month + "-01";  //计算起始日期
        String end = month + "-" + endDate;  //计算结束时间

        // Each cached entry needs STARTTIME and ENDTIME of at least ten characters and a non-null
        // REMIND_STATUS; otherwise this method throws. Entries whose status is not "0" to "3" are
        // dropped.
        if (cacheLs != null && cacheLs.size() > 0) {
            for (int i = 0; i < cacheLs.size(); i++) {

                Calendar c = Calendar.getInstance();
                String startTime = ((String) cacheLs.get(i).get("STARTTIME")).substring(0,
                        10);  // 数据库中存储的开始时间
                String endTime = ((String) cacheLs.get(i).get("ENDTIME")).substring(0,
                        10);  // 数据库中存储的结束时间
                String remindType = (String) cacheLs.get(i).get("REMIND_STATUS");  // 提醒类型

                // A one-off entry is kept only if its start date lies between the month's first
                // and last day, both included.
                if (remindType.equals("0")) {  //不重复
                    if (TimeHelper.compareToDate(startTime, start, "yyyy-MM-dd") >= 0
                            && TimeHelper.compareToDate(startTime, end, "yyyy-MM-dd") <= 0) {
                        ls.add(cacheLs.get(i));
                    }
                } else if (remindType.equals("1")) { //每天，开始时间 <= 结束时间 && 结束时间 >= 开始时间
                    // A daily entry is kept when its span overlaps the month. For example,
                    // 2014-06-20 to 2014-07-03 overlaps July because it starts before 07-31 and
                    // ends after 07-01.
                    if (TimeHelper.compareToDate(startTime, end, "yyyy-MM-dd") <= 0
                            && TimeHelper.compareToDate(endTime, start, "yyyy-MM-dd") >= 0)
                        ls.add(cacheLs.get(i));
                } else if (remindType.equals("2")) { //每周
                    // Weekly and monthly keep an entry whose start or end date lies within the
                    // month, its first and last day included, or whose span strictly encloses the
                    // month.
                    if (TimeHelper.compareToDate(startTime, start, "yyyy-MM-dd") >= 0
                            && TimeHelper.compareToDate(startTime, end, "yyyy-MM-dd") <= 0
                            || TimeHelper.compareToDate(endTime, start, "yyyy-MM-dd") >= 0
                            && TimeHelper.compareToDate(endTime, end, "yyyy-MM-dd") <= 0) {
                        ls.add(cacheLs.get(i));
                    } else if (TimeHelper.compareToDate(startTime, start, "yyyy-MM-dd") < 0
                            && TimeHelper.compareToDate(endTime, end, "yyyy-MM-dd") > 0) {
                        ls.add(cacheLs.get(i));
                    }

                } else if (remindType.equals("3")) { //每月
                    // Uses the same window test as the weekly case.
                    if (TimeHelper.compareToDate(startTime, start, "yyyy-MM-dd") >= 0
                            && TimeHelper.compareToDate(startTime, end, "yyyy-MM-dd") <= 0
                            || TimeHelper.compareToDate(endTime, start, "yyyy-MM-dd") >= 0
                            && TimeHelper.compareToDate(endTime, end, "yyyy-MM-dd") <= 0) {
                        ls.add(cacheLs.get(i));
                    } else if (TimeHelper.compareToDate(startTime, start, "yyyy-MM-dd") < 0
                            && TimeHelper.compareToDate(endTime, end, "yyyy-MM-dd") > 0) {
                        ls.add(cacheLs.get(i));
                    }

                }

            }
        }

        //计算重复日程
        results = ls;
        // The prefiltered entries are expanded into concrete dates. The result is a set of date
        // strings, so two schedules on one day give one element.
        set = calcScheduleByMonth(month, results);

        return set;
    }

    /**
     * 查询出指定日期的日程
     *
     * @param date
     * @return
     * @throws Exception
     */
    public static List<Map> queryByDayList(String date) throws Exception {

        // Despite their names, start holds the day's last second and end its first. The test below
        // therefore keeps entries that begin no later than the end of the day and finish no
        // earlier than its start, that is, entries whose span touches the day.
        String start = date + " 23:59:59";
        String end = date + " 00:00:00";

        List<Map> ls = new ArrayList<Map>();
        List<Map> results = new ArrayList<Map>();
        List<Map> cacheLs = Cache.calendarList;

        ls.clear();
        if (cacheLs != null && cacheLs.size() > 0) {
            for (int i = 0; i < cacheLs.size(); i++) {
                // Here STARTTIME and ENDTIME must parse with seconds, as "yyyy-MM-dd HH:mm:ss".
                String startTime = (String) cacheLs.get(i).get("STARTTIME");  // 数据库中存储的开始时间
                String endTime = (String) cacheLs.get(i).get("ENDTIME");  // 数据库中存储的结束时间
                if (TimeHelper.compareToDate(startTime, start,
                        "yyyy-MM-dd HH:mm:ss") <= 0
                        && TimeHelper.compareToDate(endTime, end,
                        "yyyy-MM-dd HH:mm:ss") >= 0) {
                    // The cached maps themselves are collected, not copies, so the ICON that
                    // calcScheduleByDate writes later also lands in Cache.calendarList.
                    ls.add(cacheLs.get(i));
                } else if (TimeHelper.compareToDate(startTime.substring(0, 10),
                        date, "yyyy-MM-dd") == 0) {
                    // Fallback: an entry whose start date equals the requested day is kept even
                    // when the full-timestamp overlap test fails.
                    ls.add(cacheLs.get(i));
                }

            }
        }

        //计算重复日程
        results = ls;
        // The span filter alone keeps a weekly entry on every day its span covers. This step keeps
        // only the entries whose repeat rule actually hits the date.
        results = calcScheduleByDate(date, results);

        return results;
    }

    /**
     * @param content
     * @param startTime
     * @param endTime
     * @param isImport
     * @return
     * @throws Exception
     */
    public ResponseObject save(String calendarId, String content,
                               String startTime, String endTime, Integer isImport, String remindType, Integer remindTime, String mandatoryId)
            throws Exception {

        List<BasicNameValuePair> params = createReqParam();
        params.add(new BasicNameValuePair("CALENDAR_ID", calendarId));
        params.add(new BasicNameValuePair("CONTENT", content));
        params.add(new BasicNameValuePair("STARTTIME", startTime));
        params.add(new BasicNameValuePair("ENDTIME", endTime));
        // String.valueOf on a null Integer gives the text "null", so a missing isImport or
        // remindTime is sent as that string.
        params.add(new BasicNameValuePair("IMPORT", String.valueOf(isImport)));
        params.add(new BasicNameValuePair("REMIND_STATUS", remindType));
        params.add(new BasicNameValuePair("REMIND_TIME",String.valueOf(remindTime)));
        params.add(new BasicNameValuePair("USER_ID", mandatoryId));

        resultJSON = HttpClient.post("/resources/calendar/save", params);
        return getResult(resultJSON);
    }

    /**
     * 根据编号删除日程信息
     *
     * @return
     * @throws Exception
     */
    public ResponseObject delete(String id) throws Exception {
        List<BasicNameValuePair> params = createReqParam();
        params.add(new BasicNameValuePair("CALENDAR_ID", id));
        resultJSON = HttpClient.post("/resources/calendar/delete", params);
        return getResult(resultJSON);
    }

    /**
     * 查询是否可以做为代理查询
     *
     * @return @
     */
    public ResponseObject canAgent() throws Exception {
        // Sends only the common parameters. The reply is returned as is and, unlike syncCalendar,
        // does not update CalendarHelper.
        List<BasicNameValuePair> params = createReqParam();
        resultJSON = HttpClient.post("/nma/mbe/schedule_agent", params);
        return getResult(resultJSON);
    }

    /**
     * 获取代理用户
     *
     * @return @
     */
    public ResponseObject getAgentUser() throws Exception {
        List<BasicNameValuePair> params = createReqParam();
        // AGENT_ID comes from the static field that syncCalendar fills, so this call relies on an
        // earlier sync that saw the "00Y" flag.
        params.add(new BasicNameValuePair("AGENT_ID", CalendarHelper.AGENT_ID));
        resultJSON = HttpClient.post("/resources/calendar/agent_list", params);
        return getResult(resultJSON);
    }

    /**
     * 获取日程详情
     *
     * @param id
     * @return @
     */
    public ResponseObject getView(String id) throws Exception {
        List<BasicNameValuePair> params = createReqParam();
        params.add(new BasicNameValuePair("CALENDAR_ID", id));
        resultJSON = HttpClient.post("/resources/calendar/detail", params);
        return getResult(resultJSON);
    }

    /**
     * 根据月份计算有日程的日期
     *
     * @param month
     * @param ls
     * @return
     */
    public static Set<String> calcScheduleByMonth(String month, List<Map> ls) {

        Set<String> set = new HashSet<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            for (Map m : ls) {
                // step stays 0 for one-off and monthly entries, which are settled directly. A step
                // of 1 or 7 drives the date walk below for daily and weekly entries.
                int step = 0;
                String remindType = (String) m.get("REMIND_STATUS"); // 类型
                String startTime = (String) m.get("STARTTIME"); // 开始时间
                String endTime = (String) m.get("ENDTIME");  // 结束时间
                Date startDate = TimeHelper.convertToDate(startTime.substring(0, 10)); //转换开始时间
                Date endDate = TimeHelper.convertToDate(endTime.substring(0, 10));  //转换结束时间
                // tmps and tmpe bound the walk to the month, with day 31 as the upper end whatever
                // the month's length.
                Date tmps = TimeHelper.convertToDate(month.substring(0, 7) + "-01");  //转换当前时间,如2014-07-01
                Date tmpe = TimeHelper.convertToDate(month.substring(0, 7) + "-31");  //转换当前时间,如2014-07-31

                if (remindType.equals("0")) {  //不重复，只累计开始日期
                    // A one-off entry counts only if its year-month equals month exactly.
                    if (startTime.substring(0, 7).equals(month)) {
                        set.add(startTime.substring(0, 10));
                    }
                } else if (remindType.equals("3")) {  //按月，只累计开始时间
                    // In the month the repeat ends, the start's day of month must not fall after
                    // the end's day. For example, start 2014-05-20, end 2014-07-10 and month
                    // 2014-07 give 07-20, which is after 07-10, so nothing is added.
                    if (month.equals(endTime.substring(0, 7))) {  //结束时间为当前时间
                        tmps = TimeHelper.convertToDate(month + "-"
                                + startTime.substring(8, 10));
                        tmpe = TimeHelper.convertToDate(month + "-"
                                + endTime.substring(8, 10));
                        if (tmps.after(tmpe)) {
                            continue;
                        }
                    }
                    // Adds month followed by everything in STARTTIME after its year-month part, so
                    // the added string keeps the start's day and any text that follows it.
                    set.add(month + startTime.substring(7));
                } else if (remindType.equals("1")) {  //每天
                    step = 1;
                } else if (remindType.equals("2")) {  //每周
                    step = 7;
                }

                if(step>0) {  //只针对每天-每周这种情况
                    // Walks from the start date in steps until it passes the end date, adding each
                    // visited date that falls inside the month. Weekly 2014-06-25 to 2014-07-20
                    // for 2014-07 visits 06-25 (outside), then 07-02, 07-09 and 07-16, and stops
                    // at 07-23.
                    while (startDate.before(endDate) || startDate.equals(endDate)) {

                        if ((startDate.after(tmps) || startDate.equals(tmps))
                                && (startDate.before(endDate) || startDate
                                .equals(endDate))
                                && (startDate.before(tmpe) || startDate
                                .equals(tmpe))) {  //在当前时间范围内
                            String sd = formatter.format(startDate);
                            set.add(sd); // 添加计划开始时间
                        }

                        startDate = addDay(startDate, step);
                    }
                }

            }
        } catch (Exception e) {
            // One try block wraps the whole loop, so a single malformed entry stops processing,
            // and the dates gathered so far are returned.
            e.printStackTrace();
            Log.d("nma", "计算重复日程出错：" + e.getMessage());
        }

        return set;
    }

    /**
     * 计算该日期的日程
     *
     * @param date
     * @return
     */
    public static List<Map> calcScheduleByDate(String date, List<Map> source) {

        List<Map> list = new ArrayList<Map>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            for (Map m : source) {
                int step = 0;
                String remindType = (String) m.get("REMIND_STATUS"); // 类型
                String startTime = (String) m.get("STARTTIME"); // 开始时间
                String endTime = (String) m.get("ENDTIME");  // 结束时间
                Date startDate = TimeHelper.convertToDate(startTime.substring(0, 10)); //转换开始时间
                Date endDate = TimeHelper.convertToDate(endTime.substring(0, 10));  //转换结束时间
                // The walk window is the date's whole month, a coarser bound than the single date
                // checked below.
                Date tmps = TimeHelper.convertToDate(date.substring(0, 7) + "-01");  //转换当前时间,如2014-07-01
                Date tmpe = TimeHelper.convertToDate(date.substring(0, 7) + "-31");  //转换当前时间,如2014-07-31

                if (remindType.equals("0")) {  //不重复，只累计开始日期
                    // A one-off entry matches only on its exact start date.
                    if (startTime.substring(0, 10).equals(date)) {
                        // STARTTIME is rewritten with its own value. The ICON drawable is set on
                        // the shared map itself, not on a copy.
                        m.put("STARTTIME", startTime);  //有提醒则修改图标
                        m.put("ICON", R.drawable.app_icon_ring);
                        list.add(m);
                    }
                } else if (remindType.equals("3")) {  //按月，只累计开始时间
                    // A monthly entry matches on day of month alone. When called from
                    // queryByDayList, the span has already been checked there.
                    if (date.substring(8, 10).equals(startTime.substring(8, 10))) {
                        m.put("STARTTIME", startTime);  //有提醒则修改图标
                        m.put("ICON", R.drawable.app_icon_ring);
                        list.add(m);
                    }
                } else if (remindType.equals("1")) {  //每天
                    step = 1;
                } else if (remindType.equals("2")) {  //每周
                    step = 7;
                }

                if(step>0){  //只针对每天-每周这种情况
                    while (startDate.before(endDate) || startDate.equals(endDate)) {

                        if ((startDate.after(tmps) || startDate.equals(tmps))
                                && (startDate.before(endDate) || startDate.equals(endDate))
                                && (startDate.before(tmpe) || startDate.equals(tmpe))) {  //在当前时间范围内
                            String sd = formatter.format(startDate);
                            // A weekly entry starting 2014-07-01, checked for 2014-07-15, visits
                            // 07-01 and 07-08, then matches 07-15. The break ends the walk so the
                            // entry is added only once.
                            if (sd.equals(date)) {
                                m.put("STARTTIME", startTime);  //有提醒则修改图标
                                m.put("ICON", R.drawable.app_icon_ring);
                                list.add(m);
                                break;
                            }
                        }
                        startDate = addDay(startDate, step);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // As in calcScheduleByMonth, any exception ends the loop and the partial list is
            // returned.
            Log.d("nma", "计算重复日程出错：" + e.getMessage());

        }
        return list;
    }

    /**
     * 日期加几天
     *
     * @param source 日期
     * @return
     */
    private static Date addDay(Date source, int day) {

        Calendar c = Calendar.getInstance();
        c.setTime(source);
        // Calendar.add rolls over into the next month and year, so 2014-07-29 plus 7 gives
        // 2014-08-05. The result uses the default time zone.
        c.add(Calendar.DATE, day);
        return c.getTime();

    }

    /**
     * 根据关键字查询
     *
     * @param searchKey
     * @param list
     * @return
     */
    public static List<Map> searchByKeyWord(String searchKey, List<Map> list) {

        List<Map> ls = new ArrayList<Map>();
        for (int i = 0; i < list.size(); i++) {

            String content = (String) list.get(i).get("CONTENT");
            // A plain, case-sensitive substring match. An empty key matches every entry, and an
            // entry without CONTENT throws.
            if (content.indexOf(searchKey) >= 0) {
                ls.add(list.get(i));
                // The ICON is set in place on the matching maps in the caller's list.
                list.get(i).put("ICON", R.drawable.app_icon_ring);  //修改有提醒的图标
            }

        }

        return ls;
    }


}
