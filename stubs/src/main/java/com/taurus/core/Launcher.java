// Stand-in for the game-server framework's host (not rebuilt): it loads one extension, as the real server does.
package com.taurus.core;

import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

/** Starts the Extension class named by the first argument, and stops it at shutdown. */
public class Launcher {
	public static void main(String[] args) throws Exception {
		Extension extension = (Extension) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		extension.configRoute(new Routes());
		extension.onStart();
		Runtime.getRuntime().addShutdownHook(new Thread(extension::onStop));
	}
}
