// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.routes;

/** A server extension: the host calls configRoute and onStart when it loads it, and onStop when it stops. */
public abstract class Extension {
	public abstract void onStart();

	public abstract void onStop();

	public abstract void configRoute(Routes me);
}
