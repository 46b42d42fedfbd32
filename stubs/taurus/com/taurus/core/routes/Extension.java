// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.routes;

public abstract class Extension {
	public abstract void configRoute(Routes me);

	public abstract void onStart();

	public abstract void onStop();
}
