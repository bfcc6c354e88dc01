/*
 * Draws a byte waveform as a connected polyline across the full width of the view, with its zero
 * level at mid-height, in a settable color and stroke width. setWaveform stores the array by
 * reference and invalidates the view. onDraw then rebuilds the points from the array on each draw,
 * so changes made in place show up after the next redraw.
 */
package app.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class WaveformView extends View {
	private byte[] waveform;
	private float[] points;
	private Rect bounds = new Rect();
	private Paint paint = new Paint();

	public WaveformView(Context context) {
		super(context);
		initPaint();
	}


	private void initPaint() {
		waveform = null;
		paint.setStrokeWidth(1.5f);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
	}

	public void setWaveform(byte[] waveform) {
		this.waveform = waveform;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (waveform == null)
			return;

		// The buffer is only reallocated when it grows, so four floats per sample are reused
		// across frames and only this waveform's segments are drawn.
		if (points == null || points.length < waveform.length * 4) {
			points = new float[waveform.length * 4];
		}

		bounds.set(0, 0, getWidth(), getHeight());

		for (int i = 0; i < waveform.length - 1; i++) {
			// Integer division spreads the samples evenly from 0 to the full width. For example,
			// width 300 with 4 samples gives x values 0, 100, 200 and 300.
			points[i * 4] = (bounds.width() * i) / (waveform.length - 1);

			// Adding 128 and casting back to byte turns an unsigned sample into a signed offset
			// from the middle. With height 200, byte -128 becomes 0 and sits at y 100, byte 0
			// becomes -128 and gives y 0, and byte -1 becomes 127 and gives 100 + 12700/128 = 199.
			points[i * 4 + 1] = (bounds.height() / 2) + (((((int) (byte) (waveform[i] + 128)) * (bounds.height() / 2)) / 128));

			points[i * 4 + 2] = (bounds.width() * (i + 1)) / (waveform.length - 1);
			points[i * 4 + 3] = (bounds.height() / 2) + (((((int) (byte) (waveform[i + 1] + 128)) * (bounds.height() / 2)) / 128));
		}
		// Four floats make one segment, so n samples give n-1 segments. An empty or one-sample
		// array draws nothing.
		canvas.drawLines(points, 0, Math.max(waveform.length - 1, 0) * 4, paint);
	}

	public void setForColor(int color) {
		paint.setColor(color);
	}

	public void setStrokeWidth(float width) {
		// Zero or negative widths are ignored, and the current width is kept.
		if (width > 0)
			paint.setStrokeWidth(width);
	}

}
