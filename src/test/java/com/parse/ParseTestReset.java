/*
 * Lives in com.parse to reach Parse's non-public state. It logs out, drops the eventually queue
 * and resets the plugin singletons so Parse can be initialized again.
 */
package com.parse;

/** Lets each test start the app with a fresh Parse, as a new process would. */
public final class ParseTestReset {

    private ParseTestReset() {
    }

    public static void destroy() {
        ParseUser.logOut();
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
