/*
 * Serves paged origin-data queries, where paging moves a time window rather than an offset. The
 * requested page is compared with the previous page stored in the session as "tempPage". Going
 * forward starts the window 1 ms after the previous page's last time (endTime_prev); going back
 * reuses the previous bounds the client sends. The times are padded to millisecond form and passed
 * to IOriginDataService, and the returned map is serialized with Gson.
 */
package com.mideren.origindata.controller;

import com.google.gson.Gson;
import com.mideren.origindata.service.IOriginDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/origindata")
public class OriginDataController {
	private static Log log = LogFactory.getLog(OriginDataController.class);
	@Autowired
	private IOriginDataService originDataService;

	/**
	 * SimpleDateFormat keeps parse state, so dateStrAdd1ms clones this shared instance on each
	 * call instead of parsing with it directly.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	
	@RequestMapping("originDataSearchQueryPage")
	@ResponseBody
	public String originDataSearchQueryPage(HttpServletRequest request,HttpServletResponse response){
		if(log.isInfoEnabled()) {
			log.info("组件[OriginDataController][originDataSearchQueryPage]开始执行");
		}
		String page = request.getParameter("page");
		// With no stored page, the last page counts as 1, so a first request for page 1 leaves
		// both bounds unchanged.
		Integer tempPage = (Integer) request.getSession().getAttribute("tempPage");
		if(tempPage == null) tempPage = 1;
		String dataType = "1";
		String sys_resource_id = request.getParameter("sys_resource_id");
		String beginTime = request.getParameter("beginTime");
		String beginTime_prev = request.getParameter("beginTime_prev");
		String endTime = request.getParameter("endTime");
		String endTime_prev = request.getParameter("endTime_prev");
		// The previous bounds are cut to 23 characters, the length of yyyy-MM-dd HH:mm:ss.SSS,
		// which dateStrAdd1ms requires exactly.
		if(beginTime_prev!=null&&beginTime_prev.length()>23) beginTime_prev = beginTime_prev.substring(0, 23);
		if(endTime_prev!=null&&endTime_prev.length()>23) endTime_prev = endTime_prev.substring(0, 23);
		// page must parse as an integer, or Integer.parseInt throws. For example, with tempPage 2
		// and page 3, endTime_prev "…10:00:59.999" becomes "…10:01:00.000" and is used as the new
		// beginTime, while endTime is kept.
		if(Integer.parseInt(page)>tempPage){
			if(endTime_prev!=null && !"".equals(endTime_prev)) {
				endTime_prev = dateStrAdd1ms(endTime_prev);
				beginTime = endTime_prev;
			}
		} else if(Integer.parseInt(page) < tempPage){
			if(beginTime_prev!=null && !"".equals(beginTime_prev)) {
				beginTime = beginTime_prev;
			}
			if(endTime_prev!=null && !"".equals(endTime_prev)) {
				endTime = endTime_prev;
			}
		}
		String pagesize = request.getParameter("pagesize");
		// The page is stored before the service call, so the next request compares against it
		// whatever the query returns.
		request.getSession().setAttribute("tempPage", Integer.parseInt(page));
		// A 19-character time without milliseconds gets ".000", because the service parses with a
		// millisecond pattern and reads milliseconds after the dot.
		if(beginTime.length()<20) beginTime = beginTime+".000";
		if(endTime.length()<20) endTime = endTime+".000";
		Map<String,Object> rsMap = originDataService.originDataSearchQueryPage(dataType,sys_resource_id,beginTime,endTime,Integer.parseInt(page),Integer.parseInt(pagesize));
		Gson gson = new Gson();
		return gson.toJson(rsMap);
	}
	
	/**
	 * Returns the time one millisecond later, carrying into seconds and minutes; it returns "" on
	 * null input, a wrong length or a parse error.
	 */
	private static String dateStrAdd1ms(String dateStr) {
		if(dateStr==null||dateStr.length()!=23) return "";
		Date d = null;
		Date nextDate = null;
		try {
			d = ((SimpleDateFormat) SDF.clone()).parse(dateStr);
			long tempLong = d.getTime();
			tempLong += 1;
			nextDate = new Date(tempLong);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if(nextDate ==null) return "";
		
		return DateFormatUtils.format(nextDate, "yyyy-MM-dd HH:mm:ss.SSS");
	}
	
	
	
	
}
