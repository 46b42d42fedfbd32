// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.web;

import com.taurus.core.entity.TObject;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.core.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The web entry: starts the Extension named by init-param "main" and serves POST /{route}/{action}. */
public class WebFilter implements Filter {
	private Extension extension;
	/** The action method of each path /{route}/{action}, found once at start. */
	private final Map<String, Method> actions = new HashMap<>();

	public void init(FilterConfig config) throws ServletException {
		try {
			extension = (Extension) Class.forName(config.getInitParameter("main")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		Routes routes = new Routes();
		extension.configRoute(routes);
		routes.map.forEach((route, type) -> {
			for (Method m : type.getMethods()) {
				ActionKey key = m.getAnnotation(ActionKey.class);
				if (key != null) {
					actions.put("/" + route + "/" + key.value(), m);
				}
			}
		});
		extension.onStart();
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		Method action = actions.get(request.getRequestURI().substring(request.getContextPath().length()));
		if (action == null || !"POST".equals(request.getMethod())) {
			chain.doFilter(req, res);
			return;
		}
		try {
			Controller controller = (Controller) action.getDeclaringClass().getDeclaredConstructor().newInstance();
			controller.request = request;
			controller.response = (HttpServletResponse) res;
			controller.params = TObject.newFromJsonData(StringUtil.getString(request.getInputStream().readAllBytes()));
			action.invoke(controller);
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
	}

	public void destroy() {
		extension.onStop();
	}
}
