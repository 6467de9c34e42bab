/*
 * Wraps the report, comment and not-yet-written report endpoints, and builds the period choices
 * used when filing a report. Each request method gets a parameter list from createReqParam and
 * appends its own fields. It then posts to a fixed path, stores the raw reply in the inherited
 * resultJSON field and returns what getResult makes of it. That field is overwritten on every
 * call, so it only holds the latest reply. The getDay, getWeek, getMonth, getYear and getQuarter
 * methods take no arguments and read the current time. Each returns a list of single-entry maps
 * from a display label to a "start end" date string.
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

public class ReportClient extends BaseClient {
	/**
	 * These codes are plain strings with no checks. Passed to getReportList, one is sent unchanged
	 * as its LIST_TYPE field.
	 */
	public static final String	LIST_TYPE_SENT		= "00A";
	public static final String	LIST_TYPE_DRAFTS	= "00B";
	public static final String	LIST_TYPE_UNSEE		= "00C";
	public static final String	LIST_TYPE_SEE		= "00D";
	public static final String	LIST_TYPE_UNSUB		= "00E";
	/**
	 * The Javadoc of getReportList lists codes 0 to 5. REPORT_TYPE_ALL adds "6", which is likewise
	 * sent unchanged as REPORT_TYPE.
	 */
	public static final String	REPORT_TYPE_ALL		= "6";
	public static final String	REPORT_TYPE_DAY		= "0";
	public static final String	REPORT_TYPE_WEEK	= "1";
	public static final String	REPORT_TYPE_MONTH	= "2";
	public static final String	REPORT_TYPE_JI		= "3";
	public static final String	REPORT_TYPE_YEAR	= "4";
	public static final String	REPORT_TYPE_OTHER	= "5";

	/**
	 * 获取日志列表
	 * @param SUB_TYPE 1:我汇报的2：汇报给我的
	 * @param REPORT_TYPE 0:日报1:周报2:月报3:季报 4:年报5:其它
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getReportList(String LIST_TYPE, String SUB_TYPE, String REPORT_TYPE, String SEARCH_WORD,
			String PAGE_NO) throws Exception {
		// Every request here starts from the list createReqParam returns. Its own fields go after
		// whatever that list already holds.
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("LIST_TYPE", LIST_TYPE));
		urlParameters.add(new BasicNameValuePair("SUB_TYPE", SUB_TYPE));
		urlParameters.add(new BasicNameValuePair("REPORT_TYPE", REPORT_TYPE));
		urlParameters.add(new BasicNameValuePair("SEARCH_WORD", SEARCH_WORD));
		urlParameters.add(new BasicNameValuePair("PAGE_NO", PAGE_NO));
		// The page size comes from the inherited pageSize field, not from the caller, so callers
		// page only through PAGE_NO.
		urlParameters.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		// The raw reply is kept in the shared resultJSON field before getResult converts it. The
		// next request on this instance replaces it.
		resultJSON = HttpClient.post("/resources/report/report_list", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 获取日志详情
	 * @param REPORT_ID
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getReportView(String REPORT_ID) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("REPORT_ID", REPORT_ID));
		resultJSON = HttpClient.post("/resources/report/report_view", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 获取未写汇报详情
	 * @param RULEINFOM_ID
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getNotWriteReportView(String RULEINFOM_ID) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("RULEINFOM_ID", RULEINFOM_ID));
		// This path is under /nma/mbe, like getNotWriteList, rather than /resources/report. It is
		// keyed by the rule id, not a report id.
		resultJSON = HttpClient.post("/nma/mbe/report_not_sub_view", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 操作日志列表
	 * @param REPORT_ID
	 * @param REPORT_TITLE
	 * @param REPORT_TYPE 0:日报1:周报2:月报3:季报 4:年报5:其它	
	 * @param STATE 0:过期延迟提交，但要审批 1:提交，不审批2:提交，要审批
	 * @param DISPLAY_TIME
	 * @param START_TIME
	 * @param END_TIME
	 * @param PY_IDS
	 * @param PY_NAMES
	 * @param COPY_IDS
	 * @param COPY_NAMES
	 * @param REPORT_CONTENT
	 * @param REPORT_DETAIL_LIST
	 * @param OBJECT_ID
	 * @param SMS_FLAG
	 * @param MSG_FLAG
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject addReport(String REPORT_ID, String REPORT_TITLE, String REPORT_TYPE, String STATE,
			String DISPLAY_TIME, String START_TIME, String END_TIME, String PY_IDS, String PY_NAMES, String COPY_IDS,
			String COPY_NAMES, String REPORT_CONTENT, String REPORT_DETAIL_LIST, String OBJECT_ID, String SMS_FLAG,
			String MSG_FLAG) throws Exception {
		// All sixteen arguments are sent as given, in this order, each under its own upper-case
		// key. Nothing here checks or defaults them.
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("REPORT_ID", REPORT_ID));
		urlParameters.add(new BasicNameValuePair("REPORT_TITLE", REPORT_TITLE));
		urlParameters.add(new BasicNameValuePair("REPORT_TYPE", REPORT_TYPE));
		urlParameters.add(new BasicNameValuePair("STATE", STATE));
		urlParameters.add(new BasicNameValuePair("DISPLAY_TIME", DISPLAY_TIME));
		urlParameters.add(new BasicNameValuePair("START_TIME", START_TIME));
		urlParameters.add(new BasicNameValuePair("END_TIME", END_TIME));
		urlParameters.add(new BasicNameValuePair("PY_IDS", PY_IDS));
		urlParameters.add(new BasicNameValuePair("PY_NAMES", PY_NAMES));
		urlParameters.add(new BasicNameValuePair("COPY_IDS", COPY_IDS));
		urlParameters.add(new BasicNameValuePair("COPY_NAMES", COPY_NAMES));
		urlParameters.add(new BasicNameValuePair("REPORT_CONTENT", REPORT_CONTENT));
		urlParameters.add(new BasicNameValuePair("REPORT_DETAIL_LIST", REPORT_DETAIL_LIST));
		urlParameters.add(new BasicNameValuePair("OBJECT_ID", OBJECT_ID));
		urlParameters.add(new BasicNameValuePair("SMS_FLAG", SMS_FLAG));// 短信提示标记，0，不发，1，发
		urlParameters.add(new BasicNameValuePair("MSG_FLAG", MSG_FLAG));// 消息推送标记，0，不推送，1，推送
		resultJSON = HttpClient.post("/resources/report/add", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 日志删除
	 * @param REPORT_ID
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject delReport(String REPORT_ID) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		// The single id is sent under the plural key REPORT_IDS, so this call names one report per
		// request.
		urlParameters.add(new BasicNameValuePair("REPORT_IDS", REPORT_ID));
		resultJSON = HttpClient.post("/resources/report/report_del", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 获取审批字段详情
	 * @param REPORT_ID
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getNotExamineList(String REPORT_ID) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("REPORT_ID", REPORT_ID));
		// This fetches from the report_check path for one report, whatever the method name
		// suggests.
		resultJSON = HttpClient.post("/resources/report/report_check", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 未通过
	 * @param REPORT_ID
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject notPass(String REPORT_ID) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("REPORT_ID", REPORT_ID));
		// Only the report id goes with the rejection. No reason text is sent.
		resultJSON = HttpClient.post("/resources/report/report_not_pass", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 获取评论列表
	 * @param REPORT_ID
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getCommentList(String REPORT_ID,String PAGE_NO) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		// The comment endpoints name the report through the generic BIZ_ID key, not REPORT_ID.
		urlParameters.add(new BasicNameValuePair("BIZ_ID", REPORT_ID));
		urlParameters.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		urlParameters.add(new BasicNameValuePair("PAGE_NO", PAGE_NO));
		resultJSON = HttpClient.post("/resources/comment/list", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 保存评论
	 * @param REPORT_ID
	 * @param COMMON_CONTENT
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject addComment(String REPORT_ID, String COMMON_CONTENT) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		urlParameters.add(new BasicNameValuePair("BIZ_ID", REPORT_ID));
		// Every comment saved here carries the fixed BIZ_TYPE literal shown. getCommentList sends
		// no BIZ_TYPE when listing.
		urlParameters.add(new BasicNameValuePair("BIZ_TYPE", "1900"));
		urlParameters.add(new BasicNameValuePair("COMMENT_TYPE", "0"));// 0,类型为评论,1为回复
		urlParameters.add(new BasicNameValuePair("COMMON_CONTENT", COMMON_CONTENT));
		resultJSON = HttpClient.post("/resources/comment/save", urlParameters);
		return getResult(resultJSON);
	}

	/**
	 * 获取未写日志列表
	 * @return ResponseObject
	 * @throws Exception
	 */
	public ResponseObject getNotWriteList(String PAGE_NO) throws Exception {
		List<BasicNameValuePair> urlParameters = createReqParam();
		// There are no filters here. Only paging is sent, and the size again comes from pageSize.
		urlParameters.add(new BasicNameValuePair("PAGE_NO", PAGE_NO));
		urlParameters.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		resultJSON = HttpClient.post("/nma/mbe/report_not_write", urlParameters);
		return getResult(resultJSON);
	}
	
	
	/*
	 * 以下为汇报可选的时间段，每项为 名称 -> "开始日期 结束日期"
	 * */
	//日报获取到当前时间
	public List<Map<String,String>> getDay(){
		// The label and both halves of the range are the same formatted day. On any day the one
		// entry maps "yyyy-MM-dd" to that date, a space, and that date again.
		Calendar c=Calendar.getInstance();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		Map<String,String> map=new HashMap<String, String>();
		map.put(sdf.format(c.getTime()),sdf.format(c.getTime())+" "+sdf.format(c.getTime()));
		list.add(map);
		return list;
	}
	
	//周报格式
	public List<Map<String,String>> getWeek(){
		// This builds five Sunday-to-Saturday weeks in the order current, previous, current, next
		// and the week after. A single calendar is moved forward and back between them.
		Calendar c=Calendar.getInstance();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		// sdf gives the range sent as the value, and sdf1 the month-and-day text shown in the
		// label.
		SimpleDateFormat sdf1=new SimpleDateFormat("MM月dd日");
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		Map<String,String> map=new HashMap<String, String>();
		String start="";
		String startS="";
		String end="";
		String endS="";
		int year=c.get(Calendar.YEAR);
		c.setTime(new Date());
		// The week must start on Sunday before the day is set. Under a Monday-first locale,
		// setting DAY_OF_WEEK to Sunday would resolve to the Sunday at the end of the current
		// week, not its start.
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		// 1 and 7 are Calendar.SUNDAY and Calendar.SATURDAY. If today is a Wednesday, start
		// becomes the Sunday three days back and end the Saturday three days ahead.
		c.set(Calendar.DAY_OF_WEEK, 1);
		 start=sdf.format(c.getTime());
		 startS=sdf1.format(c.getTime());
		 c.set(Calendar.DAY_OF_WEEK, 7);
		 end=sdf.format(c.getTime());
		 endS=sdf1.format(c.getTime()); 
		
		// Year, month and week-of-month are read after the calendar has moved to Saturday. So a
		// week crossing a month end is labelled with the later month and its week number.
		map.put((c.get(Calendar.YEAR)+"年"+(c.get(Calendar.MONTH)+1)+"月"+  //月要加上1
				 "第"+c.get(Calendar.WEEK_OF_MONTH)+"周 "+startS+"-"+endS), start+" "+end); //本周
		// Each week gets its own single-entry map so the list order, not HashMap order, fixes the
		// sequence of choices.
		list.add(map);
		//上一周
		Map<String,String> map1=new HashMap<String, String>();
		// The calendar sits on a Saturday here. Going back one week lands on the previous
		// Saturday, and the next line moves it to that week's Sunday.
		c.add(Calendar.WEEK_OF_YEAR, -1);
		c.set(Calendar.DAY_OF_WEEK, 1);
		 start=sdf.format(c.getTime());
		 startS=sdf1.format(c.getTime());
		 c.set(Calendar.DAY_OF_WEEK, 7);
		 end=sdf.format(c.getTime());
		 endS=sdf1.format(c.getTime()); 
		
		map1.put((c.get(Calendar.YEAR)+"年"+(c.get(Calendar.MONTH)+1)+"月"+  //月要加上1
				 "第"+c.get(Calendar.WEEK_OF_MONTH)+"周 "+startS+"-"+endS), start+" "+end);
		
		list.add(map1);
	   //本周
		Map<String,String> map2=new HashMap<String, String>();
		// Stepping forward one week returns to the current week, so the third entry repeats the
		// first.
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.set(Calendar.DAY_OF_WEEK, 1);
		 start=sdf.format(c.getTime());
		 startS=sdf1.format(c.getTime());
		 c.set(Calendar.DAY_OF_WEEK, 7);
		 end=sdf.format(c.getTime());
		 endS=sdf1.format(c.getTime()); 
		
		map2.put((c.get(Calendar.YEAR)+"年"+(c.get(Calendar.MONTH)+1)+"月"+  //月要加上1
				 "第"+c.get(Calendar.WEEK_OF_MONTH)+"周 "+startS+"-"+endS), start+" "+end);
		list.add(map2);
		
		//下一周
		Map<String,String> map3=new HashMap<String, String>();
		// From the current week's Saturday, one week on gives the next week.
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.set(Calendar.DAY_OF_WEEK, 1);
		 start=sdf.format(c.getTime());
		 startS=sdf1.format(c.getTime());
		 c.set(Calendar.DAY_OF_WEEK, 7);
		 end=sdf.format(c.getTime());
		 endS=sdf1.format(c.getTime()); 
		
		map3.put((c.get(Calendar.YEAR)+"年"+(c.get(Calendar.MONTH)+1)+"月"+  //月要加上1
				 "第"+c.get(Calendar.WEEK_OF_MONTH)+"周 "+startS+"-"+endS), start+" "+end);
		list.add(map3);
		
		//下下周
		Map<String,String> map4=new HashMap<String, String>();
		// One more step gives the week after next, the last of the five entries.
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.set(Calendar.DAY_OF_WEEK, 1);
		 start=sdf.format(c.getTime());
		 startS=sdf1.format(c.getTime());
		 c.set(Calendar.DAY_OF_WEEK, 7);
		 end=sdf.format(c.getTime());
		 endS=sdf1.format(c.getTime()); 
		
		map4.put((c.get(Calendar.YEAR)+"年"+(c.get(Calendar.MONTH)+1)+"月"+  //月要加上1
				 "第"+c.get(Calendar.WEEK_OF_MONTH)+"周 "+startS+"-"+endS), start+" "+end);
		list.add(map4);
		return list;
	}
	
	/**
	 * 月格式
	 */
	public List<Map<String,String>> getMonth(){
		// This builds four month entries: current, current again, next and the one after. Each
		// label is "yyyy年MM月" and each value runs from day 01 to that month's last day.
		Calendar c=Calendar.getInstance();
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		Map<String,String> map=new HashMap<String, String>();
		// Digits and '-' are not pattern letters, so "01" prints literally and the start is always
		// the first of the month.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-01"); //保存开始日期
		SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd");//保存当然结束日期
		SimpleDateFormat sdf1=new SimpleDateFormat("yyyy年MM月"); //保存名称
		
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));//获取当前月的最后日期
		// In a 30-day month the value is that month's "-01" date, a space, then its "-30" date.
		map.put(sdf1.format(c.getTime()), sdf.format(c.getTime())+" "+sdf2.format(c.getTime()));//当前月
		list.add(map);
		
		//当前月
	
		Map<String,String> map1=new HashMap<String, String>();
		// The calendar has not moved, so this second entry equals the first.
		map1.put(sdf1.format(c.getTime()), sdf.format(c.getTime())+" "+sdf2.format(c.getTime()));
		
		list.add(map1);
		
		//下一个月
		Map<String,String> map2=new HashMap<String, String>();
		// Adding a month clamps the day to the new month's length. After a 28-day month the day
		// stays at 28. Without the reset on the next line, the following 31-day month would end on
		// the 28th.
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));//获取下月的最后日期
		map2.put(sdf1.format(c.getTime()), sdf.format(c.getTime())+" "+sdf2.format(c.getTime()));
		
		list.add(map2);
		//下下个月
		Map<String,String> map3=new HashMap<String, String>();
		// The same clamp-then-reset keeps the month after next ending on its true last day.
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));//获取下下月的最后日期
		map3.put(sdf1.format(c.getTime()), sdf.format(c.getTime())+" "+sdf2.format(c.getTime()));
		
		list.add(map3);
		return list;
	}

     /*获取年: 当前年 当前年 下一年 下下一年
      */
	public List<Map<String,String>> getYear(){
		// This yields four year entries: current, current again, next and the year after. Each
		// label is "yyyy年" and each value spans January 1 to December 31 of that year.
		Calendar c=Calendar.getInstance();

		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		Map<String,String> map=new HashMap<String, String>();
	    SimpleDateFormat sdf=new SimpleDateFormat("yyyy年");  //年
	    // The digits in these patterns print literally, so only the year varies between entries.
	    SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-01-01"); //开始时间
	    SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-12-31"); //结束时间
	    map.put(sdf.format(c.getTime()),sdf1.format(c.getTime())+" "+sdf2.format(c.getTime()));
	    list.add(map);
	    Map<String,String> map2=new HashMap<String, String>();
	    map2.put(sdf.format(c.getTime()),sdf1.format(c.getTime())+" "+sdf2.format(c.getTime()));
	    list.add(map2);
		Map<String,String> map3=new HashMap<String, String>();
	    // Moving the calendar a year shifts the label and both range ends together, since all
	    // three format the same instant.
	    c.add(Calendar.YEAR, 1);
	    map3.put(sdf.format(c.getTime()),sdf1.format(c.getTime())+" "+sdf2.format(c.getTime()));
	    list.add(map3);
	    
	    Map<String,String> map4=new HashMap<String, String>();
	    c.add(Calendar.YEAR, 1);
	    map4.put(sdf.format(c.getTime()),sdf1.format(c.getTime())+" "+sdf2.format(c.getTime()));
	    list.add(map4);
		return list;
		
	}
	

	/**
	 * 季度展示月份    每个季度月份如下
	 *    0             1              2             3      
	 * 第1季度       第2季度        第3季度         第4季度
        1月           4月            7月              10月 
        2月           5月            8月              11月
        3月           6月            9月              12月
	 */
	    private static  String quarter[][]={{"X年第1季度 1月1日 至 3月31日","X-01-01 X-03-31"}, //第一季度
	    	    {"X年第2季度 4月1日 至 6月30日","X-04-01 X-06-30"},//第2季度
	    	    {"X年第3季度 7月1日 至 9月30日","X-07-01 X-09-30"},//第3季度
	    	    {"X年第4季度 10月1日 至 12月31日","X-10-01 X-12-31"}//第四季度
	    	    };   

	/*
	 * 季度列表: 当前季度, 上一个季度, 当前季度, 下一个季度, 下下一个季度
	 */
	public List<Map<String,String>> getQuarter(){
	    // The current quarter is chosen from the zero-based month. Five entries are built from the
	    // quarter table: current, previous, current again, next and the one after. In that table
	    // each row holds a label and a range, with X standing for the year.
	    Calendar c=Calendar.getInstance();
	    int year=c.get(Calendar.YEAR);
	    int month=c.get(Calendar.MONTH);
		int years[]={year-1,year,year+1};  //存放上一年，当前年，下一年
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		Map<String,String> map=new HashMap<String, String>();
		
		// Month 10 (November) takes the last branch and gives Q4, Q3, Q4, then Q1 and Q2 of the
		// next year.
		switch (month) {
		case 0: //1月份
		case 1: //2月份
		case 2: //3月份
		{
			//当前季度
			map.put(quarter[0][0].replaceAll("X", years[1]+""), quarter[0][1].replaceAll("X", years[1]+""));//当前第1季度
			list.add(map);
			//上一个季度
			Map<String,String> map1=new HashMap<String,String>();
			// The quarter before Q1 is Q4 of the prior year, which is why years[0] is used only
			// here.
			map1.put(quarter[3][0].replaceAll("X", years[0]+""), quarter[3][1].replaceAll("X", years[0]+""));//上一年第4季度
			list.add(map1);
			//当前季度
			Map<String,String> map2=new HashMap<String,String>();
			map2.put(quarter[0][0].replaceAll("X", years[1]+""), quarter[0][1].replaceAll("X", years[1]+""));
			list.add(map2);
			//下一个季度
			Map<String,String> map3=new HashMap<String, String>();
			map3.put(quarter[1][0].replaceAll("X", years[1]+""), quarter[1][1].replaceAll("X", years[1]+""));
			list.add(map3);
			//下下一个季度
			map=new HashMap<String, String>();
			map.put(quarter[2][0].replaceAll("X", years[1]+""), quarter[2][1].replaceAll("X", years[1]+""));
			list.add(map);
			break;
		}
		case 3: //4月份
		case 4: //5月份
		case 5: //6月份
		{
			//当前季度
			map.put(quarter[1][0].replaceAll("X", years[1]+""), quarter[1][1].replaceAll("X", years[1]+""));
			list.add(map);
			//上一个季度
			Map<String,String> map1=new HashMap<String, String>();
			map1.put(quarter[0][0].replaceAll("X", years[1]+""), quarter[0][1].replaceAll("X", years[1]+""));
			list.add(map1);
			//当前季度
			Map<String,String> map2=new HashMap<String, String>();
			map2.put(quarter[1][0].replaceAll("X", years[1]+""), quarter[1][1].replaceAll("X", years[1]+""));
			list.add(map2);
			//下一个季度
			Map<String,String> map3=new HashMap<String, String>();
			map3.put(quarter[2][0].replaceAll("X", years[1]+""), quarter[2][1].replaceAll("X", years[1]+""));
			list.add(map3);
			//下下一个季度
			map=new HashMap<String, String>();
			map.put(quarter[3][0].replaceAll("X", years[1]+""), quarter[3][1].replaceAll("X", years[1]+""));
			list.add(map);
			break;
		}
		case 6: //7月份
		case 7: //8月份
		case 8: //9月份
		{
			//当前季度
			map.put(quarter[2][0].replaceAll("X", years[1]+""), quarter[2][1].replaceAll("X", years[1]+""));
			list.add(map);
			//上一个季度
			Map<String,String> map1=new HashMap<String, String>();
			map1.put(quarter[1][0].replaceAll("X", years[1]+""), quarter[1][1].replaceAll("X", years[1]+""));
			list.add(map1);
			//当前季度
			Map<String,String> map2=new HashMap<String, String>();
			map2.put(quarter[2][0].replaceAll("X", years[1]+""), quarter[2][1].replaceAll("X", years[1]+""));
			list.add(map2);
			//下一个季度
			Map<String,String> map3=new HashMap<String, String>();
			map3.put(quarter[3][0].replaceAll("X", years[1]+""), quarter[3][1].replaceAll("X", years[1]+""));
			list.add(map3);
			//下下一个季度  下一年第1季度
			map=new HashMap<String, String>();
			// Two quarters after Q3 is Q1 of the next year, so years[2] is used.
			map.put(quarter[0][0].replaceAll("X", years[2]+""), quarter[0][1].replaceAll("X", years[2]+""));
			list.add(map);
			break;
		}
		case 9: //10月份
		case 10: //11月份
		case 11: //12月份
		{
			//当前季度
			map.put(quarter[3][0].replaceAll("X", years[1]+""), quarter[3][1].replaceAll("X", years[1]+""));
			list.add(map);
			//上一个季度
			Map<String,String> map1=new HashMap<String, String>();
			map1.put(quarter[2][0].replaceAll("X", years[1]+""), quarter[2][1].replaceAll("X", years[1]+""));
			list.add(map1);
			//当前季度
			Map<String,String> map2=new HashMap<String, String>();
			map2.put(quarter[3][0].replaceAll("X", years[1]+""), quarter[3][1].replaceAll("X", years[1]+""));
			list.add(map2);
			//下一年第1季度
			Map<String,String> map3=new HashMap<String, String>();
			// From Q4, both later quarters fall in the next year.
			map3.put(quarter[0][0].replaceAll("X", years[2]+""), quarter[0][1].replaceAll("X", years[2]+""));
			list.add(map3);
			//下一年第2季度
			Map<String,String> map4=new HashMap<String, String>();
			map4.put(quarter[1][0].replaceAll("X", years[2]+""), quarter[1][1].replaceAll("X", years[2]+""));
			list.add(map4);
			break;
		}
		// Any month outside 0 to 11 matches no branch and leaves the list empty.
		default:
			break;
		}
		
		return list;
	}

}
