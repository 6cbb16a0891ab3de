// Stand-in for the HTML5+ engine's JavaScript helpers: answers and callbacks from a plug-in to its page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;

    //the value as a JavaScript string literal
    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    //the page's callback for callbackId, called with the message, its status and whether the callback stays
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("callback(" + wrapJsVar(callbackId) + "," + wrapJsVar(message) + "," + status + "," + keepCallback + ")");
    }
}
