/*
 * Runs MainActivity under Robolectric and calls its CardPulseNative JavaScript interface as the
 * web page would, printing what comes back. launch builds the activity, webView takes the content
 * view's first child, and bridge reads the interface registered on that WebView under that name.
 * recognize calls recognizeText and then pumps the main looper until the WebView has run a script
 * that names the callback. run acts only on the system properties that are set: max toggles
 * brightness and prints the window attributes, and images reads each listed file.
 */
package com.syvedex.cardpulsepro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

// The start: Robolectric hosts MainActivity and this class plays the web page's part.
// mvn -q test -Dtest=Launch -Dmax=true|false, or -Dimages=a.png,b.png
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static MainActivity launch() {
        // With invalid image data disallowed, bytes that are not an image fail to decode instead
        // of yielding a bitmap, and the rejection test depends on that.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.CardPulseNativeBridge bridge(MainActivity activity) {
        return (MainActivity.CardPulseNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("CardPulseNative");
    }

    /**
     * The result arrives after the call returns, so this polls every 20 ms for up to 30 s. The
     * match on "('" plus the id catches both resolve and reject scripts, and id "1" does not match
     * "('12'". On timeout it returns whatever script ran last, which may be null or belong to
     * another call.
     */
    static String recognize(MainActivity activity, String dataUrl, String callbackId) throws InterruptedException {
        bridge(activity).recognizeText(dataUrl, callbackId);
        long deadline = System.currentTimeMillis() + 30000;
        String js;
        do {
            Thread.sleep(20);
            // Robolectric runs work posted to the main looper only when the looper is idled, so
            // without this the callback script would never be evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        } while ((js == null || !js.contains("('" + callbackId + "'")) && System.currentTimeMillis() < deadline);
        return js;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        String max = System.getProperty("max");
        if (max != null) {
            bridge(activity).setMaxBrightness(Boolean.parseBoolean(max));
            // Idled so any window change the bridge posts to the main thread is applied before the
            // attributes are read.
            shadowOf(Looper.getMainLooper()).idle();
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            System.out.println("screenBrightness=" + attributes.screenBrightness
                    + " keepScreenOn=" + ((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        }
        String images = System.getProperty("images");
        if (images != null) {
            int callbackId = 0;
            // Ids count up from 1, one per file, so each wait matches only its own result and not
            // the previous image's script.
            for (String image : images.split(",")) {
                // Every file is labelled image/png, whatever its real format.
                String dataUrl = "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(Paths.get(image)), Base64.NO_WRAP);
                System.out.println(recognize(activity, dataUrl, String.valueOf(++callbackId)));
            }
        }
    }
}
