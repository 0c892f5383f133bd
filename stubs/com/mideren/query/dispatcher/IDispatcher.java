package com.mideren.query.dispatcher;

import com.mideren.query.auth.User;
import com.mideren.query.data.SdoData;

/** Stand-in for the query engine's client (outside code that can't be had): only what NoParamDataQuery calls. */
public interface IDispatcher {
	SdoData dispatch(User user, SdoData sdo);
}
