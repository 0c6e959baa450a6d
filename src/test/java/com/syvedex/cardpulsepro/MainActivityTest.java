/*
 * Checks MainActivity under Robolectric: that the bars, content and WebView share one dark colour,
 * that system-bar insets become content padding and are consumed, that the bridge's brightness
 * switch sets and clears the override and keep-screen-on flag, and that recognizeText answers
 * through the page's resolve or reject functions. The helpers in Launch do the setup and the
 * waiting.
 */
package com.syvedex.cardpulsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int DARK = Color.parseColor("#070A12");

    /**
     * JUnit creates a new instance for each test method, so every test gets its own freshly
     * launched activity.
     */
    private final MainActivity activity = Launch.launch();

    @Test
    public void launchColoursBarsAndAddsBridge() {
        assertEquals(DARK, activity.getWindow().getStatusBarColor());
        assertEquals(DARK, activity.getWindow().getNavigationBarColor());
        assertEquals(DARK, ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals(DARK, shadowOf(Launch.webView(activity)).getBackgroundColor());
        assertNotNull(Launch.bridge(activity));
    }

    @Test
    public void contentIsPaddedBySystemBarsAndConsumesInsets() {
        View content = activity.findViewById(android.R.id.content);
        // The four sides get distinct values (left 1, top 24, right 3, bottom 48), so a padding
        // applied to the wrong side would show up.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        WindowInsets returned = content.dispatchApplyWindowInsets(insets);
        assertEquals(1, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(3, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
        assertTrue(returned.isConsumed());
    }

    @Test
    public void maxBrightnessTogglesOverrideAndKeepScreenOn() {
        Launch.bridge(activity).setMaxBrightness(true);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // A delta of 0 works because the override constants are exact floats, 1f for full and -1f
        // for none.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, attributes.screenBrightness, 0f);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Launch.bridge(activity).setMaxBrightness(false);
        shadowOf(Looper.getMainLooper()).idle();
        attributes = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, attributes.screenBrightness, 0f);
        assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void recognizeTextResolvesWithTheWordsOfDataUrlOrPlainBase64() throws Exception {
        String base64;
        try (InputStream png = getClass().getResourceAsStream("/words.png")) {
            base64 = Base64.encodeToString(png.readAllBytes(), Base64.NO_WRAP);
        }
        // The same image must resolve identically whether sent as a data URL or as bare base64.
        // The id goes in single quotes and the text is a double-quoted string.
        assertTrue(Launch.recognize(activity, "data:image/png;base64," + base64, "a")
                .contains("window.__cardpulse_ocr_resolve('a', \"Scan this card\")"));
        assertTrue(Launch.recognize(activity, base64, "b")
                .contains("window.__cardpulse_ocr_resolve('b', \"Scan this card\")"));
    }

    @Test
    public void recognizeTextRejectsBytesThatAreNoImageAndInvalidBase64() throws Exception {
        // "no image" encodes to valid base64, but its bytes are not an image, so decoding to a
        // bitmap fails.
        String notImage = "data:image/png;base64," + Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP);
        assertTrue(Launch.recognize(activity, notImage, "c")
                .contains("window.__cardpulse_ocr_reject('c', \"Failed to decode image into bitmap\")"));
        // A lone "A" is not valid base64, and Android's decoder rejects it with "bad base-64",
        // which is passed to the page unchanged.
        assertTrue(Launch.recognize(activity, "data:image/png;base64,A", "d")
                .contains("window.__cardpulse_ocr_reject('d', \"bad base-64\")"));
    }
}
