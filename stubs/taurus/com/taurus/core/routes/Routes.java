// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.routes;

import com.taurus.web.Controller;

import java.util.HashMap;
import java.util.Map;

public class Routes {
	public final Map<String, Class<? extends Controller>> map = new HashMap<>();

	public void add(String route, Class<? extends Controller> controller) {
		map.put(route, controller);
	}
}
