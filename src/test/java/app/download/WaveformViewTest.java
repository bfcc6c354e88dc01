/*
 * Renders WaveformView into a 100 by 40 bitmap and counts the pixels with non-zero alpha. A view
 * with no waveform must draw nothing, and a short sample must mark more than 50 pixels.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas really rasterize into the Bitmap, so that reading pixels
 * reflects what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformViewTest {

    private static int litPixels(byte[] waveform) {
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication());
        view.setForColor(Color.RED);
        if (waveform != null) {
            view.setWaveform(waveform);
        }
        // Measuring and laying out at exactly 100x40 gives the view the same size as the bitmap; a
        // view that was never laid out would have zero width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 40);
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int lit = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 40; y++) {
                // The bitmap starts fully transparent, so any pixel with some alpha counts,
                // whatever its colour.
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    lit++;
                }
            }
        }
        return lit;
    }

    @Test
    public void drawsTheWaveformAndNothingWithoutOne() {
        assertEquals(0, litPixels(null));
        assertTrue(litPixels(new byte[] {-128, 0, -128, 64, -128, -64, -128}) > 50);
    }
}
