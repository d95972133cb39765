// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.routes;

/** The routes that an extension configures; EventServer configures none. */
public class Routes {
}
