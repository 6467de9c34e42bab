/*
 * Wraps the server's work-plan endpoints and builds date-range choices for plan forms. Each
 * request method starts from the inherited createReqParam list, appends its own named fields,
 * posts them to one fixed path with HttpClient.post, stores the raw reply in the inherited
 * resultJSON field and returns getResult of that reply, so each call overwrites the previous
 * reply. The get-day, week, month, quarter and year helpers make no network call; they read the
 * current date from Calendar.getInstance and return lists of one-entry maps from a display label
 * to a "start end" string, where the list order carries the meaning.
 */
package com.bribetor.androidnma.client;

import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 工作计划客户端
 */
public class WorkplanClient extends BaseClient{
	
	/**待审批**/
	public static final String LIST_TYPE_SEE = "00D";
	/**待阅**/
	public static final String LIST_TYPE_UNSEE = "00C";
	/**待提交**/
	public static final String LIST_TYPE_UNSUB = "00E";
	/**草稿**/
	public static final String LIST_TYPE_DRAFTS = "00B";
	/**我发起的**/
    public static final String LIST_TYPE_SENT = "00A";
    
    public static final String WORKPLAN_TYPE_ALL = "";
    /**日计划**/
    public static final String WORKPLAN_TYPE_DAY = "0";
    /**周计划**/
    public static final String WORKPLAN_TYPE_WEEK = "1";
    /**月计划**/
    public static final String WORKPLAN_TYPE_MONTH = "2";
    /**季计划**/
    public static final String WORKPLAN_TYPE_JI = "3";
    /**年计划**/
    public static final String WORKPLAN_TYPE_YEAR = "4";
    /**其他类型**/
    public static final String WORKPLAN_TYPE_OTHER = "5";
	
	/**
	 * 获取计划概览列表
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getPlanList(String LIST_TYPE,String SUB_TYPE,String PLAN_TYPE,String SEARCH_WORD,String PAGE_NO) throws Exception{
		// Page size is not a parameter: the inherited pageSize is sent as PAGE_SIZE, so callers
		// only choose the page number; LIST_TYPE and PLAN_TYPE go out exactly as passed, and the
		// constants above hold such codes.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("LIST_TYPE", LIST_TYPE));
		reqParam.add(new BasicNameValuePair("SUB_TYPE", SUB_TYPE));
		reqParam.add(new BasicNameValuePair("PLAN_TYPE", PLAN_TYPE));
		reqParam.add(new BasicNameValuePair("SEARCH_WORD", SEARCH_WORD));
		reqParam.add(new BasicNameValuePair("PAGE_NO", PAGE_NO));
		reqParam.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		// The raw reply is kept in the shared resultJSON field before conversion; any exception
		// from the post or from getResult reaches the caller unchanged.
		resultJSON = HttpClient.post("/resources/plan/list", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 获取计划详情
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getPlanView(String PLAN_ID,String IN_TYPE) throws Exception{
		// PLAN_ID and IN_TYPE are both sent as given to the view path; nothing here checks them.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		reqParam.add(new BasicNameValuePair("IN_TYPE", IN_TYPE));
		resultJSON = HttpClient.post("/resources/plan/view", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 获取未填计划详情
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getNotWritePlanView(String RULEINFOM_ID) throws Exception{
		// Keyed by RULEINFOM_ID rather than PLAN_ID, and posted under the /nma/mbe path family
		// instead of /resources/plan.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("RULEINFOM_ID", RULEINFOM_ID));
		resultJSON = HttpClient.post("/nma/mbe/plan_not_sub_view", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 获取待审批详情
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getExaminePlanView(String PLAN_ID) throws Exception{
		// Same single PLAN_ID field as the view call, but posted to the audit path.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		resultJSON = HttpClient.post("/resources/plan/audit", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 计划总结
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject createReport(String PLAN_ID) throws Exception{
		// Sends only the plan id; the reply from the create_report path is returned through
		// getResult like every other call.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		resultJSON = HttpClient.post("/resources/plan/create_report", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 计划取消
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject cancelPlan(String PLAN_ID) throws Exception{
		// Posts the id to the path spelled "cancle"; the path string must match the server
		// exactly, so keep that spelling.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		resultJSON = HttpClient.post("/resources/plan/cancle", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 新增计划
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject addPlan(String PLAN_ID,String PLAN_TITLE,String PLAN_TYPE,String STATE,String DISPLAY_TIME,String START_TIME,String END_TIME,
			String PY_IDS,String PY_NAMES,String COPY_IDS,String COPY_NAMES,String PLAN_CONTENT,String PLAN_DETAIL,String PLAN_TARGET,
			String OBJECT_ID,String SMS_FLAG,String MSG_FLAG) throws Exception{
		// All seventeen values are sent as given, in this fixed order, including PLAN_ID, the
		// recipient id and name strings and the SMS and message flags; no field is checked or
		// defaulted here.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		reqParam.add(new BasicNameValuePair("PLAN_TITLE", PLAN_TITLE));
		reqParam.add(new BasicNameValuePair("PLAN_TYPE", PLAN_TYPE));
		reqParam.add(new BasicNameValuePair("STATE", STATE));
		reqParam.add(new BasicNameValuePair("DISPLAY_TIME", DISPLAY_TIME));
		reqParam.add(new BasicNameValuePair("START_TIME", START_TIME));
		reqParam.add(new BasicNameValuePair("END_TIME", END_TIME));
		reqParam.add(new BasicNameValuePair("PY_IDS", PY_IDS));
		reqParam.add(new BasicNameValuePair("PY_NAMES", PY_NAMES));
		reqParam.add(new BasicNameValuePair("COPY_IDS", COPY_IDS));
		reqParam.add(new BasicNameValuePair("COPY_NAMES", COPY_NAMES));
		reqParam.add(new BasicNameValuePair("PLAN_CONTENT", PLAN_CONTENT));
		reqParam.add(new BasicNameValuePair("PLAN_DETAIL", PLAN_DETAIL));
		reqParam.add(new BasicNameValuePair("PLAN_TARGET", PLAN_TARGET));
		reqParam.add(new BasicNameValuePair("OBJECT_ID", OBJECT_ID));
		reqParam.add(new BasicNameValuePair("SMS_FLAG", SMS_FLAG));
		reqParam.add(new BasicNameValuePair("MSG_FLAG", MSG_FLAG));
		resultJSON = HttpClient.post("/resources/plan/add", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 计划删除
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject delPlan(String PLAN_IDS) throws Exception{
		// PLAN_IDS travels as one string field; how several ids are joined is left to the caller.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_IDS", PLAN_IDS));
		resultJSON = HttpClient.post("/resources/plan/delete", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 获取评论
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getCommentList(String PLAN_ID,String PAGE_NO) throws Exception{
		// Comment paging follows the plan list: caller-chosen PAGE_NO plus the inherited pageSize.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		reqParam.add(new BasicNameValuePair("PAGE_NO", PAGE_NO));
		reqParam.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post("/nma/mbe/plan_comment", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 计划评论
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject addComment(String PLAN_ID,String PLAN_COMMENT_CONTENT) throws Exception{
		// The comment text goes out unmodified under PLAN_COMMENT_CONTENT.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PLAN_ID", PLAN_ID));
		reqParam.add(new BasicNameValuePair("PLAN_COMMENT_CONTENT", PLAN_COMMENT_CONTENT));
		resultJSON = HttpClient.post("/nma/mbe/plan_comment_add", reqParam);
		return getResult(resultJSON);
	}
	
	/**
	 * 获取未填计划列表
	 * @return
	 * @throws Exception 
	 */
	public ResponseObject getNotWriteList(String PAGE_NO) throws Exception{
		// Only paging fields are sent here, so the server alone decides which unwritten plans
		// belong to this user.
		List<BasicNameValuePair> reqParam = createReqParam();
		reqParam.add(new BasicNameValuePair("PAGE_NO", PAGE_NO));
		reqParam.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post("/nma/mbe/plan_not_write", reqParam);
		return getResult(resultJSON);
	}
	
	
	
	
	/**日计划**/
	public List<Map<String, String>> getDay(){
		// The day plan offers one choice, today, taken from the device clock in the default time
		// zone.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		List<Map<String, String>> l = new ArrayList<Map<String,String>>();
		Map<String, String> m = new HashMap<String, String>();
		// Key and both halves of the value are the same yyyy-MM-dd string, so the range starts and
		// ends on today.
		m.put(sdf.format(c.getTime()), sdf.format(c.getTime())+" "+sdf.format(c.getTime()));
		l.add(m);
		return l;
	}
	/**周计划**/
	public List<Map<String, String>> getWeek(){
        Calendar cc = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format1 = new SimpleDateFormat("MM月dd日");
        List<Map<String, String>> l = new ArrayList<Map<String,String>>();
        Map<String, String> m = new HashMap<String, String>();
        // Each label below reads the year of its week's Saturday, matching the month.
        cc.setTime(new Date());
        // With Sunday as the first day, DAY_OF_WEEK 1 (Sunday) and 7 (Saturday) bound one week,
        // and this setting also decides which week WEEK_OF_MONTH counts below.
        cc.setFirstDayOfWeek(Calendar.SUNDAY);
        // Moves to Sunday of the week that holds the current date; on a Wednesday this lands three
        // days back.
        cc.set(Calendar.DAY_OF_WEEK, 1);
        String s1 = format.format(cc.getTime());
        String s1s = format1.format(cc.getTime());
        // Moving to Saturday of the same week leaves the calendar there, so the year, month and
        // week-of-month in the label are read from Saturday.
        cc.set(Calendar.DAY_OF_WEEK, 7);
        String s2 = format.format(cc.getTime());
        String s2s = format1.format(cc.getTime());
        // Label looks like year年month月第n周 followed by the two MM月dd日 dates; the value is "Sunday
        // Saturday" in yyyy-MM-dd, separated by one space.
        m.put(cc.get(Calendar.YEAR)+"年"+(cc.get(Calendar.MONTH)+1)+"月第"+cc.get(Calendar.WEEK_OF_MONTH)+"周 "+s1s+"-"+s2s, s1+" "+s2);
        l.add(m);
        m = new HashMap<String, String>();
        // Steps from the current Saturday back one week, so the second entry is last week.
        cc.add(Calendar.WEEK_OF_YEAR, -1);
        cc.set(Calendar.DAY_OF_WEEK, 1);
        s1 = format.format(cc.getTime());
        s1s = format1.format(cc.getTime());
        cc.set(Calendar.DAY_OF_WEEK, 7);
        s2 = format.format(cc.getTime());
        s2s = format1.format(cc.getTime());
        m.put(cc.get(Calendar.YEAR)+"年"+(cc.get(Calendar.MONTH)+1)+"月第"+cc.get(Calendar.WEEK_OF_MONTH)+"周 "+s1s+"-"+s2s, s1+" "+s2);
        l.add(m);
        m = new HashMap<String, String>();
        // Forward one week returns to the current week, so the third entry repeats the first.
        cc.add(Calendar.WEEK_OF_YEAR, +1);
        cc.set(Calendar.DAY_OF_WEEK, 1);
        s1 = format.format(cc.getTime());
        s1s = format1.format(cc.getTime());
        cc.set(Calendar.DAY_OF_WEEK, 7);
        s2 = format.format(cc.getTime());
        s2s = format1.format(cc.getTime());
        m.put(cc.get(Calendar.YEAR)+"年"+(cc.get(Calendar.MONTH)+1)+"月第"+cc.get(Calendar.WEEK_OF_MONTH)+"周 "+s1s+"-"+s2s, s1+" "+s2);
        l.add(m);
        m = new HashMap<String, String>();
        // One more week forward gives next week.
        cc.add(Calendar.WEEK_OF_YEAR, +1);
        cc.set(Calendar.DAY_OF_WEEK, 1);
        s1 = format.format(cc.getTime());
        s1s = format1.format(cc.getTime());
        cc.set(Calendar.DAY_OF_WEEK, 7);
        s2 = format.format(cc.getTime());
        s2s = format1.format(cc.getTime());
        m.put(cc.get(Calendar.YEAR)+"年"+(cc.get(Calendar.MONTH)+1)+"月第"+cc.get(Calendar.WEEK_OF_MONTH)+"周 "+s1s+"-"+s2s, s1+" "+s2);
        l.add(m);
        m = new HashMap<String, String>();
        // And once more gives the week after next.
        cc.add(Calendar.WEEK_OF_YEAR, +1);
        cc.set(Calendar.DAY_OF_WEEK, 1);
        s1 = format.format(cc.getTime());
        s1s = format1.format(cc.getTime());
        cc.set(Calendar.DAY_OF_WEEK, 7);
        s2 = format.format(cc.getTime());
        s2s = format1.format(cc.getTime());
        m.put(cc.get(Calendar.YEAR)+"年"+(cc.get(Calendar.MONTH)+1)+"月第"+cc.get(Calendar.WEEK_OF_MONTH)+"周 "+s1s+"-"+s2s, s1+" "+s2);
        l.add(m);
        // Always five entries: current, previous, current, next, and the week after next.
        return l;
	}
	/**月计划**/
	public List<Map<String, String>> getMonth(){
        Calendar c = Calendar.getInstance();
        List<Map<String, String>> l = new ArrayList<Map<String,String>>();
        Map<String, String> m = new HashMap<String, String>();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-01");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format3 = new SimpleDateFormat("yyyy年MM月");
        // Jumps to the last day of the current month, found with getActualMaximum, so in February
        // of a leap year the end date is the 29th.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        // format1 writes a literal 01 as the day, so start and end both come from the single
        // last-day date.
        m.put(format3.format(c.getTime()), format1.format(c.getTime())+" "+format2.format(c.getTime()));
        l.add(m);
        m = new HashMap<String, String>();
        // The second entry repeats the current month unchanged.
        m.put(format3.format(c.getTime()), format1.format(c.getTime())+" "+format2.format(c.getTime()));
        l.add(m);
        m = new HashMap<String, String>();
        // Adding a month from the last day can clamp, for example from the 31st to the 30th, so
        // the day is set to that month's maximum again to keep the end date on its last day.
        c.add(Calendar.MONTH, +1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        m.put(format3.format(c.getTime()), format1.format(c.getTime())+" "+format2.format(c.getTime()));
        l.add(m);
        m = new HashMap<String, String>();
        // The same add-then-reset step gives the month after next; the list ends with four
        // entries.
        c.add(Calendar.MONTH, +1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        m.put(format3.format(c.getTime()), format1.format(c.getTime())+" "+format2.format(c.getTime()));
        l.add(m);
        return l;
	}
	/**年计划**/
	public List<Map<String, String>> getYear(){
		Calendar c = Calendar.getInstance();
		List<Map<String, String>> l = new ArrayList<Map<String,String>>();
        Map<String, String> m = new HashMap<String, String>();
        // format2 and format3 write literal 01-01 and 12-31 around the current year, so one date
        // gives both bounds.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy年");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-01-01");
        SimpleDateFormat format3 = new SimpleDateFormat("yyyy-12-31");
        m.put(format1.format(c.getTime()), format2.format(c.getTime())+" "+format3.format(c.getTime()));
        l.add(m);
        m = new HashMap<String, String>();
        // The second entry repeats the current year.
        m.put(format1.format(c.getTime()), format2.format(c.getTime())+" "+format3.format(c.getTime()));
        l.add(m);
        m = new HashMap<String, String>();
        // Only the year matters to these patterns, so even a clamped 29 February still yields the
        // right year; this gives next year and then the year after it.
        c.add(Calendar.YEAR, +1);
        m.put(format1.format(c.getTime()), format2.format(c.getTime())+" "+format3.format(c.getTime()));
        l.add(m);
        m = new HashMap<String, String>();
        c.add(Calendar.YEAR, +1);
        m.put(format1.format(c.getTime()), format2.format(c.getTime())+" "+format3.format(c.getTime()));
        l.add(m);
        return l;
	}
	
	/**
	 * Four quarter templates, each a label and a "start end" range, with X standing for the year;
	 * getQuarter replaces every X with a four-digit year.
	 */
	private static String[][] quarter = {
        {"X年第1季度 1月1日 至 3月31日","X-01-01 X-03-31"},
        {"X年第2季度 4月1日 至 6月30日","X-04-01 X-06-30"},
        {"X年第3季度 7月1日 至 9月30日","X-07-01 X-09-30"},
        {"X年第4季度 10月1日 至 12月31日","X-10-01 X-12-31"}
    };
	
	/**季计划**/
    public List<Map<String, String>> getQuarter(){
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);//当前年
        int month = c.get(Calendar.MONTH);//当前月
        // Previous, current and next year, indexed 0 to 2, so window entries that run past a year
        // boundary pick the right year.
        int[] years = {year-1,year,year+1};
        List<Map<String, String>> l = new ArrayList<Map<String,String>>();
        Map<String, String> m = new HashMap<String, String>();
        // MONTH is zero-based; each case first puts the current quarter, then four consecutive
        // quarters from the one before it to two after it.
        switch (month) {
        case Calendar.JANUARY:
        case Calendar.FEBRUARY:
        case Calendar.MARCH:
            m.put(quarter[0][0].replaceAll("X", ""+years[1]), quarter[0][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            // In the first quarter the quarter before falls in the previous year, so the fourth
            // template is filled with years[0].
            m.put(quarter[3][0].replaceAll("X", ""+years[0]), quarter[3][1].replaceAll("X", ""+years[0]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[0][0].replaceAll("X", ""+years[1]), quarter[0][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[1][0].replaceAll("X", ""+years[1]), quarter[1][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[2][0].replaceAll("X", ""+years[1]), quarter[2][1].replaceAll("X", ""+years[1]));
            l.add(m);
            break;
        case Calendar.APRIL:
        case Calendar.MAY:
        case Calendar.JUNE:
            // From April to June the whole window fits in the current year: the current Q2 entry,
            // then Q1 to Q4.
            m.put(quarter[1][0].replaceAll("X", ""+years[1]), quarter[1][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[0][0].replaceAll("X", ""+years[1]), quarter[0][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[1][0].replaceAll("X", ""+years[1]), quarter[1][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[2][0].replaceAll("X", ""+years[1]), quarter[2][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[3][0].replaceAll("X", ""+years[1]), quarter[3][1].replaceAll("X", ""+years[1]));
            l.add(m);
            break;
        case Calendar.JULY:
        case Calendar.AUGUST:
        case Calendar.SEPTEMBER:
            m.put(quarter[2][0].replaceAll("X", ""+years[1]), quarter[2][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[1][0].replaceAll("X", ""+years[1]), quarter[1][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[2][0].replaceAll("X", ""+years[1]), quarter[2][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[3][0].replaceAll("X", ""+years[1]), quarter[3][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            // From July the window reaches into the next year, so its last entry is the first
            // quarter filled with years[2].
            m.put(quarter[0][0].replaceAll("X", ""+years[2]), quarter[0][1].replaceAll("X", ""+years[2]));
            l.add(m);
            break;
        case Calendar.OCTOBER:
        case Calendar.NOVEMBER:
        case Calendar.DECEMBER:
            m.put(quarter[3][0].replaceAll("X", ""+years[1]), quarter[3][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[2][0].replaceAll("X", ""+years[1]), quarter[2][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[3][0].replaceAll("X", ""+years[1]), quarter[3][1].replaceAll("X", ""+years[1]));
            l.add(m);
            m = new HashMap<String, String>();
            // From October both the third and fourth entries after the repeat use years[2]: next
            // year's Q1 and Q2.
            m.put(quarter[0][0].replaceAll("X", ""+years[2]), quarter[0][1].replaceAll("X", ""+years[2]));
            l.add(m);
            m = new HashMap<String, String>();
            m.put(quarter[1][0].replaceAll("X", ""+years[2]), quarter[1][1].replaceAll("X", ""+years[2]));
            l.add(m);
            break;
        }
        // Every month has a case, so the list always has five entries: the current quarter, then
        // the four-quarter window around it.
        return l;
    }
    
    
    
    
  
	
	
	
}
