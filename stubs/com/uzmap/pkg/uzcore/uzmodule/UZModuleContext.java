// Stand-in for the app engine that loads the module: not the engine's code, only what xrprint uses.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One JavaScript call: its parameters, and the callback that hands results back to the caller.
 */
public class UZModuleContext {
    private final JSONObject mParams;
    private final Consumer<JSONObject> mCallback;

    public UZModuleContext(JSONObject params, Consumer<JSONObject> callback) {
        mParams = params;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    /**
     * Hands ret to the caller. The stand-in keeps no table of callbacks, so delete changes nothing.
     */
    public void success(JSONObject ret, boolean delete) {
        mCallback.accept(ret);
    }
}
