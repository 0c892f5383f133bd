/*
 * Runs a caller-supplied SQL fragment over a time range through the dispatcher from
 * DispatcherFactory and returns the result as a JSON string. The script sent is a BETWEEN clause,
 * then "SELECT ", then the fragment. On success, the first result of group "1" is flattened into
 * rows that map lower-cased column names to string values. A row is dropped if it matches a row
 * already kept, and the rest are wrapped under "Rows". On failure, the dispatcher's message is
 * returned instead.
 */
package com.mideren.noParamData;

import com.alibaba.fastjson.JSONObject;
import com.mideren.query.auth.User;
import com.mideren.query.data.SdoData;
import com.mideren.query.dataobj.ResultGroupObj;
import com.mideren.query.dispatcher.DispatcherFactory;
import com.mideren.query.dispatcher.IDispatcher;
import com.mideren.query.engine.data.CommonDataBean;
import com.mideren.query.engine.data.MutilResultObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/noParamDataQuery")
public class NoParamDataQuery {

	private static Log log = LogFactory.getLog(NoParamDataQuery.class);
	
	/**
	 * 按时间区间查询数据的方法
	 * @param request   HttpServletRequest 类型参数
	 * @param sql   需要被送往引擎中执行的sql脚本
	 * @param start  查询区间起始时间
	 * @param end    查询区间结束时间
	 * @return 引擎中查询所得的数据JSON串
	 */
	@RequestMapping("query")
	@ResponseBody
	public String query(HttpServletRequest request, String sql, String start,
			String end) {
		// Turns the escaped sequences "&gt" and "&lt" back into > and <; neither pattern holds a
		// regex metacharacter, so replaceAll matches them literally.
		sql = sql.replaceAll("&gt", ">");
		sql = sql.replaceAll("&lt", "<");
		
		// For example, start A, end B and fragment "x FROM t" produce: BETWEEN "A" AND "B";SELECT
		// x FROM t.
		String condition = new StringBuilder("BETWEEN \"").append(start)
				.append("\" AND \"").append(end).append("\";").toString();
		
		sql = condition + "SELECT " + sql;
		
		// timeOut is in minutes: the engine receives 3 * 60 * 1000 = 180000 ms. The query runs
		// synchronously, and time is only logged.
		int timeOut = 3;
		boolean async = false;
		int time = 0;
		if(log.isInfoEnabled()) {
			log.info(new StringBuilder("组件[NoParamDataQuery][query]开始执行:").append(sql).append("\n").append(time).append(" ").append(timeOut).toString());
		}
		String json = "";
		SdoData sdo = new SdoData();
		sdo.setSql(sql);
		sdo.setAsync(async);
		sdo.setQueryTimeOut(timeOut * 60 * 1000L);
		IDispatcher disp = DispatcherFactory.getDispatcher();
		User user = new User();
		sdo = disp.dispatch(user, sdo);
		if (sdo.isSuccess()) {
			MutilResultObj mrs = null;
			// The "1" entry of the data map is cast to a ResultGroupObj and only its first value
			// is read; an empty group becomes an empty result, so the loop produces no rows.
			if(((ResultGroupObj)(((Map<String, Object>)sdo.getData()).get("1"))).getValue().size() > 0){
				mrs = (MutilResultObj)((ResultGroupObj)(((Map<String, Object>)sdo.getData()).get("1"))).getValue().get(0);
			} else {
				mrs = new MutilResultObj();
			}
			
			List<Map<String, CommonDataBean>> list = mrs.getDataContext();
			Map<String,Object> rsMap = new HashMap<String,Object>();
			
			List<Map<String,Object>> rsList = new ArrayList<Map<String,Object>>();
			Map<String,Object> dataMap = null;
			for(Map<String, CommonDataBean> listTemp : list){
				dataMap = new HashMap<String,Object>();
				for(String key : listTemp.keySet()){
					// Column names are lower-cased, so names that differ only in case collapse
					// onto one key.
					dataMap.put(key.toLowerCase(), listTemp.get(key).getValueString());
				}
				if(!judgeExist(dataMap,rsList)){
					rsList.add(dataMap);
				}
			}
			rsMap.put("Rows", rsList);
			
			// The success envelope is built by hand, and records holds the serialized
			// {"Rows":[...]} map.
			json = new StringBuilder("{\"success\":true,\"message\":'操作成功!',\"records\":").append(JSONObject.toJSONString(rsMap)).append("}").toString();
			if (mrs != null) {
				mrs.clear();
			}
		} else {
			json = new StringBuilder("{\"success\":false,\"message\":").append(JSONObject.toJSONString(sdo.getMessage())).append("}").toString();
		}
		sdo.clear();
		return json;
	}

	/**
	 * Returns true when some kept row has each of its own keys in dataMap with an equal value,
	 * with two nulls counting as equal. Keys found only in dataMap are not compared, so a kept
	 * {a=1} matches a new {a=1, b=2}, and an empty kept row matches anything.
	 */
	private boolean judgeExist(Map<String, Object> dataMap,
			List<Map<String, Object>> rsList) {
		if(rsList.size() == 0){
			return false;
		} else{
			for(Map<String, Object> map : rsList){
				boolean flag = true;
				for(String key : map.keySet()){
					if(dataMap.containsKey(key) && ObjectUtils.equals(dataMap.get(key), map.get(key))){
					}else{
						flag = false;
					}
				}
				if(flag) return true;
			}
			return false;
		}
	}
}
