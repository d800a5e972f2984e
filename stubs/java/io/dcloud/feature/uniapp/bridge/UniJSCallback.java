// Stand-in for the uni-app host SDK's io.dcloud.feature.uniapp.bridge.UniJSCallback (the host is not to be had):
// a JS callback handed to a module; the host (tests, example) implements it.
package io.dcloud.feature.uniapp.bridge;

/**
 * Unlike the uni-app SDK's callback, this stub has no one-shot invoke, only invokeAndKeepAlive.
 */
public interface UniJSCallback {

    /** Calls the JS callback and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
