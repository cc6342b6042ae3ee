/*
 * Watches each Graph HTTP call as an OkHttp interceptor and returns its response unchanged.
 */
package com.calvodex.servicedesk.mailutils.graph;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Logs each Graph call that fails, with Graph's request-id for tracing it, and passes the response on. */
public class GraphInterceptor implements Interceptor {

	private static final Logger LOGGER = Logger.getLogger(GraphInterceptor.class.getName());

	@Override
	public Response intercept(Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());
		// Only non-2xx codes are logged; the body is not read, so the caller still gets it whole.
		// A missing request-id header is logged as null.
		if (!response.isSuccessful()) {
			LOGGER.log(Level.WARNING, "Graph call {0} {1} failed with {2}, request-id {3}", new Object[] {chain.request().method(),
					chain.request().url().encodedPath(), response.code(), response.header("request-id")});
		}
		return response;
	}
}
