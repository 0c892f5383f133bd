/*
 * Contract for the time-windowed, paged origin-data lookup that the controller serializes to JSON.
 */
package com.mideren.origindata.service;

import java.util.Map;

public interface IOriginDataService {
	public Map<String,Object> originDataSearchQueryPage(String dataType,String sys_resource_id,String beginTime,String endTime,int page,int pagesize);

}
