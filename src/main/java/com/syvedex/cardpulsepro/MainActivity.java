/*
 * Hosts the Capacitor web app in a dark-themed window and gives its JavaScript a native object for
 * screen brightness and text recognition. The window keeps its content inside the system bars, and
 * the content view is padded by the bar and cutout insets. For text recognition, the page passes a
 * base64 image and a callback id. The image is decoded off the main thread and read by ML Kit. The
 * outcome is then sent back on the UI thread by running a script that calls a page-defined resolve
 * or reject function with the same id, which is how the page matches replies to requests.
 */
package com.syvedex.cardpulsepro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.json.JSONObject;

/**
 * The bridge field used below comes from BridgeActivity, not from this class.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent must run first; the bridge check further down sees only what exists once it
        // returns.
        super.onCreate(savedInstanceState);
        
        // Let the decor view fit inside the system windows
        Window window = getWindow();
        // With true, the system lays content out between the bars; the insets listener below adds
        // the matching padding.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        
        // Dark (#070A12) status and navigation bars
        window.setStatusBarColor(Color.parseColor("#070A12"));
        window.setNavigationBarColor(Color.parseColor("#070A12"));

        // Keep the status and navigation bar icons light on the dark bars
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        }

        // Pad the content view by the system bar and display cutout insets
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(Color.parseColor("#070A12"));
            // Example: a 24px status bar and a 48px navigation bar give top padding 24 and bottom
            // padding 48. Returning CONSUMED stops child views, including the web view, from
            // receiving and applying the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Apply the background colour and attach the native bridge
        if (this.bridge != null && this.bridge.getWebView() != null) {
            WebView webView = this.bridge.getWebView();
            webView.setBackgroundColor(Color.parseColor("#070A12"));
            
            // Exposed to JavaScript as the global "CardPulseNative"
            webView.addJavascriptInterface(new CardPulseNativeBridge(), "CardPulseNative");
        }
    }

    // Native functions (screen brightness, OCR) callable from the web code
    public class CardPulseNativeBridge {
        
        @JavascriptInterface
        public void setMaxBrightness(boolean isMax) {
            runOnUiThread(() -> {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                if (isMax) {
                    // Force full brightness and keep the screen on
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    // The changed attributes only take effect once they are set back on the
                    // window.
                    getWindow().setAttributes(layoutParams);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    // NONE drops the override so the user's system brightness applies again.
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    getWindow().setAttributes(layoutParams);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        /**
         * Returns at once; the result reaches the page later, tagged with callbackId.
         */
        @JavascriptInterface
        public void recognizeText(String base64Data, String callbackId) {
            // Decode and run OCR on a background thread
            new Thread(() -> {
                try {
                    // Strip a data URL prefix such as "data:image/...;base64,"
                    String rawBase64 = base64Data;
                    // For "data:image/png;base64,iVBOR", the text after the first comma ("iVBOR")
                    // is decoded. Plain base64 has no comma and is used whole.
                    int commaIndex = rawBase64.indexOf(",");
                    if (commaIndex != -1) {
                        rawBase64 = rawBase64.substring(commaIndex + 1);
                    }

                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // catch below turns into a reject.
                    byte[] decodedBytes = Base64.decode(rawBase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    
                    // decodeByteArray returns null when the bytes are not an image format it can
                    // read.
                    if (bitmap == null) {
                        notifyOcrError(callbackId, "Failed to decode image into bitmap");
                        return;
                    }

                    // Create ML Kit Input Image
                    InputImage image = InputImage.fromBitmap(bitmap, 0);
                    
                    // Initialize Latin alphabet recognizer
                    TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                    
                    // process() is asynchronous, so the catch only covers the steps before it;
                    // recognition failures arrive through the failure listener instead.
                    recognizer.process(image)
                        .addOnSuccessListener(text -> {
                            // Dispatch JavaScript callback with recognized string
                            notifyOcrSuccess(callbackId, text.getText());
                        })
                        .addOnFailureListener(e -> {
                            // Falls back to a fixed message so the reject call always receives a
                            // string.
                            notifyOcrError(callbackId, e.getMessage() != null ? e.getMessage() : "ML Kit OCR failed");
                        })
                        // Release the recognizer's model once this request has finished.
                        .addOnCompleteListener(task -> recognizer.close());
                } catch (Exception e) {
                    notifyOcrError(callbackId, e.getMessage() != null ? e.getMessage() : "Unexpected OCR exception");
                }
            }).start();
        }

        /**
         * If the activity's bridge or web view is gone by the time OCR finishes, the result is
         * dropped.
         */
        private void notifyOcrSuccess(String callbackId, String resultText) {
            runOnUiThread(() -> {
                if (bridge != null && bridge.getWebView() != null) {
                    // JSONObject.quote returns a double-quoted literal with quotes, backslashes
                    // and newlines escaped, so He said "hi" becomes "He said \"hi\"" and cannot
                    // break the script.
                    String escapedText = JSONObject.quote(resultText);
                    // The existence check makes this a no-op when the page has not defined the
                    // resolver.
                    String js = "if (window.__cardpulse_ocr_resolve) { window.__cardpulse_ocr_resolve('" + callbackId + "', " + escapedText + "); }";
                    bridge.getWebView().evaluateJavascript(js, null);
                }
            });
        }

        /**
         * Mirrors notifyOcrSuccess but calls the page's reject handler.
         */
        private void notifyOcrError(String callbackId, String errorMessage) {
            runOnUiThread(() -> {
                if (bridge != null && bridge.getWebView() != null) {
                    String escapedError = JSONObject.quote(errorMessage);
                    String js = "if (window.__cardpulse_ocr_reject) { window.__cardpulse_ocr_reject('" + callbackId + "', " + escapedError + "); }";
                    bridge.getWebView().evaluateJavascript(js, null);
                }
            });
        }
    }
}
