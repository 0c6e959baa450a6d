// Stand-in for ML Kit's TextRecognizer, whose model runs only on a device: writes the bitmap's
// pixels to a PNG file and reads its text with Debian's tesseract, off the UI thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class TextRecognizer {
    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Tasks.call(command -> new Thread(command).start(), () -> new Text(read(image.getBitmap())));
    }

    // Holds no model: each process() call runs and ends its own tesseract process.
    public void close() {}

    private static String read(Bitmap bitmap) throws IOException, InterruptedException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        File file = File.createTempFile("ocr", ".png");
        try {
            ImageIO.write(image, "png", file);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + tesseract.exitValue());
            }
            return text.trim();
        } finally {
            file.delete();
        }
    }
}
