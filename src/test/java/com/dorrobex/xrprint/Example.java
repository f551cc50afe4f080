package com.dorrobex.xrprint;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the module as the engine would, under Robolectric, which stands for the phone. Each line
 * of the file named by -Dcalls is one JavaScript call: the method's name, then its JSON parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Opens an Activity whose window holds a UZWebView and builds the module over that web view.
     */
    static xrprint host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout window = new RelativeLayout(activity);
        UZWebView webView = new UZWebView(activity);
        window.addView(webView);
        activity.setContentView(window);
        return new xrprint(webView);
    }

    /**
     * Makes one JavaScript call, a line such as {@code hide {}}, and runs what it posted.
     */
    static void call(xrprint module, String line, Consumer<JSONObject> callback) throws Exception {
        String[] call = line.trim().split("\\s+", 2);
        UZModuleContext moduleContext = new UZModuleContext(new JSONObject(call.length > 1 ? call[1] : "{}"), callback);
        xrprint.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module, moduleContext);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        xrprint module = host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            String name = line.trim().split("\\s+")[0];
            call(module, line, ret -> System.out.println(name + " -> " + ret));
        }
    }
}
