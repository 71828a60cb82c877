/*
 * Lays the wheel out as a square of the measured width and paints each ring's dots outward from
 * the centre. A touch is rounded to a ring and a dot, and the wheel is redrawn with that selection
 * outlined.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the colour wheel of the outside colour-picker library, which no registry here
 * serves. Ring r holds 6 r dots, the centre ring one white dot: hue round the wheel, saturation
 * outward; a touch selects the colour under it, and the outline shows the selection.
 */
public class ColorPickerView extends View {

    /** FLOWER is the only wheel type that MainActivity asks for. */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int density;
    private int selectedColor;

    public ColorPickerView(Context context, int density, int selectedColor) {
        super(context);
        this.density = density;
        this.selectedColor = selectedColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private static int dots(int ring) {
        return Math.max(1, 6 * ring);
    }

    private int colorAt(int ring, int dot) {
        return Color.HSVToColor(new float[] {dot * 360f / dots(ring), ring / (density - 1f), 1f});
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int side = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        float step = centre / density;
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring < density; ring++) {
            for (int dot = 0; dot < dots(ring); dot++) {
                double angle = Math.toRadians(dot * 360.0 / dots(ring));
                paint.setColor(colorAt(ring, dot));
                canvas.drawCircle(centre + (float) Math.cos(angle) * ring * step,
                        centre + (float) Math.sin(angle) * ring * step, step * 0.45f, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(step * 0.3f);
        paint.setColor(selectedColor);
        canvas.drawCircle(centre, centre, centre - step * 0.2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float centre = getWidth() / 2f;
        float dx = event.getX() - centre;
        float dy = event.getY() - centre;
        int ring = Math.round((float) Math.hypot(dx, dy) / (centre / density));
        if (ring < density) {
            double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
            selectedColor = colorAt(ring, (int) Math.round(degrees / 360 * dots(ring)) % dots(ring));
            invalidate();
        }
        return true;
    }
}
