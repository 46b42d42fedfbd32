// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.web;

import com.taurus.core.entity.ITObject;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One request's handler: WebFilter makes a new one a request and hands it the JSON body. */
public abstract class Controller {
	protected final Logger logger = new Logger(getClass().getSimpleName());
	HttpServletRequest request;
	HttpServletResponse response;
	ITObject params;

	public ITObject getParams() {
		return params;
	}

	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	/** Writes {"result": result, "data": data}, with no data when it is null. */
	public void sendResponse(int result, ITObject data) throws IOException {
		String json = "{\"result\":" + result + (data == null ? "" : ",\"data\":" + data.toJson()) + "}";
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(StringUtil.getBytes(json));
	}
}
