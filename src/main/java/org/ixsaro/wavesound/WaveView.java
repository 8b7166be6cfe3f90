/*
 * Draws the container's current samples as a waveform across the view, with a gray mid-line and
 * time markers at the middle and last columns. Each Observable notification triggers
 * postInvalidate, and onDraw then reads fresh samples from the container. setFunctionContainer
 * must be called before the first draw outside edit mode.
 */
package org.ixsaro.wavesound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

public class WaveView extends ImageView implements Observer {

    /**
     * paint strokes the wave curve; timeLinePaint draws the markers, the mid-line and their text.
     */
    private final Paint paint = new Paint();
    private final Paint timeLinePaint = new Paint();

    private FunctionContainer functionContainer;

    public WaveView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        timeLinePaint.setColor(Color.GRAY);
        timeLinePaint.setStyle(Paint.Style.FILL);
        timeLinePaint.setStrokeWidth(1);
        timeLinePaint.setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Skipped in the layout editor, where no container is set, and whenever the container
        // reports no waves.
        if (!isInEditMode() && functionContainer.anyWaves()) {

            final float[] samples = functionContainer.getSamples();

            final int width = canvas.getWidth();
            final int height = canvas.getHeight();
            final float mid = height / 2;

            if (samples != null) {
                // Samples per pixel, at least 1. For example, 4800 samples on 1200 pixels steps 4
                // samples per column, while 600 samples on 1200 pixels steps one per column and
                // wraps so the wave repeats.
                final float sampleDelta = Math.max((float) samples.length / width, 1);
                float y, py = 0;
                float sampleNo = 0;
                int i = 0;
                while (i <= width) {
                    final int index = Math.round(sampleNo * sampleDelta);
                    if (index >= samples.length) {
                        // wrap around to the first sample without advancing x
                        sampleNo = 0;
                        continue;
                    }
                    if (i == width / 2 || i + 1 == width) {
                        drawTimeLine(canvas, i, index);
                    }
                    // Sample 1 maps to 0.1 * mid from the top and -1 to 1.9 * mid, which leaves a
                    // 10% margin at each edge.
                    y = mid - mid * 0.9f * samples[index];
                    canvas.drawLine(i - 1, py, i, y, paint);
                    py = y;
                    i++;
                    sampleNo++;
                }
            }
            canvas.drawLine(1, mid, width - 1, mid, timeLinePaint);
        }
    }

    private void drawTimeLine(final Canvas canvas, final int x, final int sampleNumber) {
        canvas.drawLine(x, 10, x, canvas.getHeight(), timeLinePaint);
        // At the container's 48000 samples per second, index 24000 reads "500ms".
        final String timeLine = (sampleNumber * 1000 / FunctionContainer.SAMPLE_RATE) + "ms";
        final float msTextHeight = getResources().getDimension(R.dimen.msText);
        // The text size goes on a copy, so the shared marker paint keeps its line settings.
        Paint tlpCopy = new Paint(timeLinePaint);
        tlpCopy.setTextSize(msTextHeight);
        // The label is right-aligned 3 pixels left of the marker, with its baseline one text
        // height below the top.
        canvas.drawText(timeLine, x - tlpCopy.measureText(timeLine) - 3, msTextHeight, tlpCopy);
    }

    public void setFunctionContainer(final FunctionContainer functionContainer) {
        this.functionContainer = functionContainer;
    }

    @Override
    public void update(final Observable o, final Object arg) {
        // postInvalidate can be called from any thread, so notifications may come from outside the
        // UI thread.
        postInvalidate();
    }
}
