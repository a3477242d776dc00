/*
 * Implements an ImageView that positions its drawable with its own matrix each time the view's
 * frame is set. The image is scaled up to cover a frame that is larger in either dimension, and
 * otherwise scaled to the frame's width. It is centred horizontally and placed so that its
 * vertical midpoint lies on the frame's bottom edge. Without a drawable, the frame is set with no
 * matrix change.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CenterBottomImageView extends AppCompatImageView {

    public CenterBottomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public CenterBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public CenterBottomImageView(Context context) {
        super(context);
        configure();
    }

    private void configure() {

        // The matrix computed in setFrame only affects drawing while the scale type stays MATRIX.
        setScaleType(ImageView.ScaleType.MATRIX);

    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }

        float frameWidth = r - l;
        float frameHeight = b - t;
        float bitmapWidth = getDrawable().getIntrinsicWidth();
        float bitmapHeight = getDrawable().getIntrinsicHeight();

        // Fill the frame when it is larger than the drawable, otherwise fit to width
        float targetScale;
        if ((frameWidth > bitmapWidth) || (frameHeight > bitmapHeight)) {
            // Worked example: a 1000x800 frame and a 500x500 drawable give max(2, 1.6) = 2, so the
            // image is drawn at 1000x1000.
            targetScale = Math.max(frameWidth / bitmapWidth, frameHeight / bitmapHeight);
        } else {
            targetScale = frameWidth / bitmapWidth;
        }

        float targetBitmapWidth = bitmapWidth * targetScale;
        float targetBitmapHeight = bitmapHeight * targetScale;
        Matrix currentMatrix = getImageMatrix();

        currentMatrix.setScale(targetScale, targetScale, 0, 0);
        // Continuing the example, dx = (1000 - 1000) / 2 = 0 and dy = 800 - 1000 * 0.5 = 300, so
        // the upper half of the image fills y from 300 to 800.
        currentMatrix.postTranslate((frameWidth - targetBitmapWidth) / 2, (frameHeight - (targetBitmapHeight * 0.5f)));

        setImageMatrix(currentMatrix);

        return super.setFrame(l, t, r, b);

    }

}
