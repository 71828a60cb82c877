package b.a.a.k;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import b.a.a.c.c_2;

/**
 * Stand-in for the dialog builder of the outside colour-picker library, which no registry here
 * serves. The dialog shows a wheel of colours, hue round it and saturation outward in density
 * rings; a touch selects the colour under it, and the positive button hands the selection on.
 */
public class b_2 {

    /** Called by the positive button with the dialog, the selected colour and all colours. */
    public interface Listener {
        void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors);
    }

    private final Context context;
    private int title;
    private int color;
    private boolean alphaSlider = true;
    private int density = 10;
    private int positiveText;
    private Listener listener;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 m(Context context) {
        return new b_2(context);
    }

    public b_2 j(int titleRes) {
        title = titleRes;
        return this;
    }

    /** The colour selected when the dialog opens. */
    public b_2 g(int color) {
        this.color = color;
        return this;
    }

    /** FLOWER is the only wheel type, so there is nothing to keep. */
    public b_2 l(c_2 wheelType) {
        return this;
    }

    /** Without the alpha control the selection is opaque; the wheel's own colours always are. */
    public b_2 k(boolean alphaSlider) {
        this.alphaSlider = alphaSlider;
        return this;
    }

    /** How many rings the wheel has. */
    public b_2 c(int density) {
        this.density = density;
        return this;
    }

    public b_2 i(int textRes, Listener listener) {
        positiveText = textRes;
        this.listener = listener;
        return this;
    }

    public AlertDialog b() {
        Wheel wheel = new Wheel(context, density, alphaSlider ? color : color | 0xFF000000);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wheel)
                .setPositiveButton(positiveText, (dialog, which) ->
                        listener.onColorPicked(dialog, wheel.selected, new Integer[] {wheel.selected}))
                .create();
    }

    /** Ring r holds 6 r dots, the centre ring one white dot; the outline shows the selection. */
    static class Wheel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int density;
        int selected;

        Wheel(Context context, int density, int selected) {
            super(context);
            this.density = density;
            this.selected = selected;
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
            paint.setColor(selected);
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
                selected = colorAt(ring, (int) Math.round(degrees / 360 * dots(ring)) % dots(ring));
                invalidate();
            }
            return true;
        }
    }
}
