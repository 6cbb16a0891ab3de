// Stand-in for the HTML5+ engine's JavaScript helpers: answers and callbacks from a plug-in to its page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;

    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    //calls the page's callback with the message
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("callback(" + wrapJsVar(callbackId) + "," + wrapJsVar(message) + "," + status + "," + keepCallback + ")");
    }
}
