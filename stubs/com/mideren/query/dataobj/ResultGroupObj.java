package com.mideren.query.dataobj;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the query engine's client (outside code that can't be had): only what NoParamDataQuery calls. */
public class ResultGroupObj {
	private List<Object> value = new ArrayList<Object>();

	public List<Object> getValue() {
		return value;
	}
}
