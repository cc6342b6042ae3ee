package com.calvodex.sdpod.v3api.handler;

/** The handler of an entity's API calls. */
public interface APIHandler {
}
