package com.zalnotra.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Microphone level meter: a row of segments, the first index of them lit.
 */
public class DeviceTestingVolumeView extends View {

    // sampleVoice hands levels from 0 to 22, so each level lights one more segment.
    private static final int SEGMENTS = 22;

    private final Paint paint = new Paint();
    private int index = 0;

    public DeviceTestingVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float segmentWidth = (float) getWidth() / SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            paint.setColor(i < index ? Color.rgb(0x2E, 0x7D, 0x32) : Color.LTGRAY);
            canvas.drawRect(i * segmentWidth + 1, 0, (i + 1) * segmentWidth - 1, getHeight(), paint);
        }
    }
}
