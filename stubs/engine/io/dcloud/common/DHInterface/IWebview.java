// Stand-in for the HTML5+ engine's webview (the engine is not served by any registry): only what the plug-in uses.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    //runs JavaScript in the page
    void evalJS(String js);
}
