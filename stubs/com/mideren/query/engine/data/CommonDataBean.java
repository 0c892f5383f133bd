package com.mideren.query.engine.data;

/** Stand-in for the query engine's client (outside code that can't be had): only what NoParamDataQuery calls. */
public class CommonDataBean {
	private String valueString;

	public CommonDataBean(String valueString) {
		this.valueString = valueString;
	}

	public String getValueString() {
		return valueString;
	}
}
