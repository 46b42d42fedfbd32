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
	private final Routes routes = new Routes();

	public void init(FilterConfig config) throws ServletException {
		try {
			extension = (Extension) Class.forName(config.getInitParameter("main")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		extension.configRoute(routes);
		extension.onStart();
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String[] path = request.getRequestURI().substring(request.getContextPath().length()).split("/");
		Class<? extends Controller> type = path.length == 3 ? routes.map.get(path[1]) : null;
		Method action = null;
		for (Method m : type == null ? new Method[0] : type.getMethods()) {
			ActionKey key = m.getAnnotation(ActionKey.class);
			if (key != null && key.value().equals(path[2])) {
				action = m;
			}
		}
		if (action == null || !"POST".equals(request.getMethod())) {
			chain.doFilter(req, res);
			return;
		}
		try {
			Controller controller = type.getDeclaredConstructor().newInstance();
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
