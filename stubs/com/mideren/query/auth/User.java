package com.mideren.query.auth;

/** Stand-in for the query engine's client (outside code that can't be had): only what NoParamDataQuery calls. */
public class User {
}
