/*
 * Holds a query's script, timeout, outcome flag, result data and message between caller and
 * dispatcher.
 */
package com.mideren.query.data;

/** Stand-in for the query engine's client (outside code that can't be had): only what NoParamDataQuery calls. */
public class SdoData {
	private String sql;
	private boolean async;
	private long queryTimeOut;
	private boolean success;
	private Object data;
	private String message;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public long getQueryTimeOut() {
		return queryTimeOut;
	}

	public void setQueryTimeOut(long queryTimeOut) {
		this.queryTimeOut = queryTimeOut;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void clear() {
		data = null;
	}
}
