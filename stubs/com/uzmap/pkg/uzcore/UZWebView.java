// Stand-in for the app engine that loads the module: not the engine's code, only what xrprint uses.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

/**
 * The engine's web view. A module is built over it: its Context (an Activity) is the module's,
 * and the window that holds it is where the module's views are inserted.
 */
public class UZWebView extends WebView {

    public UZWebView(Context context) {
        super(context);
    }
}
