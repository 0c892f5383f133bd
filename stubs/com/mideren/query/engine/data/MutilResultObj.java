package com.mideren.query.engine.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the query engine's client (outside code that can't be had): only what NoParamDataQuery calls. */
public class MutilResultObj {
	private List<Map<String, CommonDataBean>> dataContext = new ArrayList<Map<String, CommonDataBean>>();

	public List<Map<String, CommonDataBean>> getDataContext() {
		return dataContext;
	}

	public void clear() {
		dataContext.clear();
	}
}
