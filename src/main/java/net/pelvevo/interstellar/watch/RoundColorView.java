/*
 * Draws a filled, anti-aliased circle centered in the view whose radius is 80% of half the shorter
 * side. It starts blue, and setColor changes the color and repaints.
 */
package net.pelvevo.interstellar.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RoundColorView extends View {
    private Paint paint = new Paint();
    private int color;

    public RoundColorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        color = Color.BLUE;
		
		paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

		// For a 100 by 60 view the radius is 60 / 2 * 0.8 = 24; a view with a zero side draws
		// nothing.
		float radius = Math.min(getWidth(), getHeight()) / 2f * 0.8f;
        if (radius > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }

    public void setColor(int newColor) {
		this.color = newColor;
		
		paint.setColor(newColor);
        invalidate();
    }
}
