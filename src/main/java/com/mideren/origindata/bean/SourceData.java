/*
 * Carries one record's time and value text as plain strings, with getters and setters.
 */
package com.mideren.origindata.bean;

public class SourceData {
	private String times;
	private String values;

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}
}
