/*
 * Fits the drawing view inside this layout at the background image's aspect ratio, as large as
 * possible and centred along the leftover axis. onLayout places only the child with id
 * drawingView, reading the image size from getBgbWidth and getBgbHeight.
 */
package com.Zenritro.Roscopei2000.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.Zenritro.Roscopei2000.R;

public class DrawingHostView extends LinearLayout {
    public DrawingHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        DrawingView drawingView = findViewById(R.id.drawingView);

        double imgWidth = drawingView.getBgbWidth();
        double imgHeight = drawingView.getBgbHeight();

        double maxWidth = right - left;
        double maxHeight = bottom - top;

        double scale;
        double posx, posy;

        // Example: a 200x100 image in 400x400 gives 100*2=200 < 400, so scale 2, posx 0, posy 100;
        // otherwise the height sets the scale.
        if (imgHeight * (maxWidth / imgWidth) < maxHeight) { // Width limitation
            scale = (maxWidth / imgWidth);
            posx = 0;
            posy = ((maxHeight - imgHeight * scale) * 0.5);
        } else {
            scale = (maxHeight / imgHeight);
            posx = ((maxWidth - imgWidth * scale)) * 0.5;
            posy = 0;
        }

        drawingView.layout((int) posx, (int) posy, (int) (posx + (imgWidth * scale)), (int) (posy + (imgHeight * scale)));
    }
}
