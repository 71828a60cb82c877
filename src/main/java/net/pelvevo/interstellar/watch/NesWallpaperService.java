/*
 * A live wallpaper that draws an analog clock on a dial flattened into a trapezoid. Hand tips and
 * ticks are found by intersecting lines, and the second hand also drags a tinted line bitmap down
 * from the top edge. Each engine drives itself with a Handler loop while visible, every 15 ms in
 * smooth mode or 50 ms otherwise, but paints only when the computed tick has changed. Every option
 * is read from Settings on each painted frame. A line color change reloads and retints the bitmaps
 * and clears the cache; a background change reports new wallpaper colors on API 27 and up.
 */
package net.pelvevo.interstellar.watch;

import android.annotation.TargetApi;
import android.app.WallpaperColors;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class NesWallpaperService extends WallpaperService {

	// Intersection point of the line through (line1X1, line1Y1)-(line1X2, line1Y2) and the line through (line2X1, line2Y1)-(line2X2, line2Y2)
	public static PointF intersectionPoint(float line1X1, float line1Y1, float line1X2, float line1Y2, float line2X1, float line2Y1, float line2X2, float line2Y2) {
		// Each line is put in the form A*x + B*y = C and the pair is solved by Cramer's rule.
		// Example: (0,0)-(2,2) and (0,2)-(2,0) give A1=2, B1=-2, C1=0, A2=-2, B2=-2, C2=-4 and
		// det=-8, so x = -8/-8 = 1 and y = -8/-8 = 1. Parallel lines make det 0, and the result is
		// infinite or NaN.
		double A1 = line1Y2 - line1Y1;
		double B1 = line1X1 - line1X2;
		double C1 = line1X1 * A1 + line1Y1 * B1;

		double A2 = line2Y2 - line2Y1;
		double B2 = line2X1 - line2X2;
		double C2 = line2X1 * A2 + line2Y1 * B2;

		double det = A1 * B2 - A2 * B1;
		return new PointF((float) ((B2 * C1 - B1 * C2) / det), (float) ((A1 * C2 - A2 * C1) / det));
	}

	// Y coordinate of the intersection point of two lines
	public static float intersectionY(float line1X1, float line1Y1, float line1X2, float line1Y2, float line2X1, float line2Y1, float line2X2, float line2Y2) {
		// Same solution as intersectionPoint, but only y is returned and no PointF is allocated;
		// computeHandTip calls this 363 times per painted frame.
		double A1 = line1Y2 - line1Y1;
		double B1 = line1X1 - line1X2;
		double C1 = line1X1 * A1 + line1Y1 * B1;

		double A2 = line2Y2 - line2Y1;
		double B2 = line2X1 - line2X2;
		double C2 = line2X1 * A2 + line2Y1 * B2;

		double det = A1 * B2 - A2 * B1;
		return (float) ((A1 * C2 - A2 * C1) / det);
	}

	/**
	 * White returns the input itself; any other color yields a new bitmap with the color applied
	 * over the source alpha (SRC_IN). The filter is built again only when tintPaint is null or was
	 * built for another color.
	 */
	public Bitmap tintBitmap(Bitmap bitmap, int color) {
		if (color != Color.WHITE) {
			if (tintPaint == null || tintColor != color) {
				tintPaint = new Paint();
				tintPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				tintColor = color;
			}
			Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasResult = new Canvas(bitmapResult);
			canvasResult.drawBitmap(bitmap, 0, 0, tintPaint);
			bitmap = bitmapResult;
		}

		return bitmap;
	}

	/**
	 * These are fields of the service, so every engine shares one cached paint. drawFrame sets
	 * tintPaint to null to force a fresh filter.
	 */
	private Paint tintPaint;
	private int tintColor;

    @Override
    public Engine onCreateEngine() {
        return new ClockEngine();
    }

    public class ClockEngine extends Engine {
		final Handler handler = new Handler();
		private final Runnable drawTask = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
		private final Paint paint = new Paint();
		private Bitmap lineBitmap;

		private final GregorianCalendar calendar;
		/**
		 * Four x,y pairs for a one-cell drawBitmapMesh grid, in order: top-left, top-right,
		 * bottom-left, bottom-right.
		 */
		private final float meshVertices[];

		private float diameter;
		private boolean visible = false;
		private long lastTick;

		private int lineColor;
		private int backgroundColor;
		private final Map<Integer, Bitmap> bitmapCache;

		Canvas canvas;

		ClockEngine() {
			paint.setAntiAlias(true);
			paint.setFilterBitmap(false);

			lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lines);

			lineColor = Settings.getInstance().getColor();
			backgroundColor = Settings.getInstance().getBackgroundColor();

			lineBitmap = tintBitmap(lineBitmap, lineColor);

			bitmapCache = new HashMap<>();
			calendar = new GregorianCalendar();
			meshVertices = new float[4 * 2];

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				notifyColorsChanged();
			}
		}

        /**
         * The tick is milliseconds within the minute, with whole seconds only unless smooth mode
         * is on. At 10:15:30.250 it is 30000 in step mode and 30250 in smooth mode.
         */
        private void drawFrame() {
			calendar.setTimeInMillis(System.currentTimeMillis());
			long newTick = (calendar.get(Calendar.SECOND) * 1000);
			if (Settings.getInstance().isSmooth()) {
				newTick += calendar.get(Calendar.MILLISECOND);
			}
			// Redraw only when the displayed time has changed
			if (newTick != lastTick) {
				lastTick = newTick;

				final SurfaceHolder holder = getSurfaceHolder();
				canvas = null;
				try {
					canvas = holder.lockCanvas();
					if (canvas != null && canvas.getWidth() > 1 && canvas.getHeight() > 1) {
						// The line color is compared with the cached value to pick up changes from
						// MainActivity. The bitmap is decoded again because the current one is
						// already tinted, and the cached widths are dropped along with the old
						// color.
						if (Settings.getInstance().getColor() != lineColor) {
							lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lines);
							tintPaint = null;

							lineColor = Settings.getInstance().getColor();
							lineBitmap = tintBitmap(lineBitmap, lineColor);
							bitmapCache.clear();
						}

						if (Settings.getInstance().getBackgroundColor() != backgroundColor) {
							backgroundColor = Settings.getInstance().getBackgroundColor();

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
								notifyColorsChanged();
							}
						}

						paint.setColor(Settings.getInstance().getColor());
						canvas.drawColor(Settings.getInstance().getBackgroundColor());
						paint.setStyle(Paint.Style.STROKE);

						float centerX = canvas.getWidth() * 0.5f;
						// At size 70 on a 1080-pixel-wide canvas, centerX is 540, width is 540 *
						// 0.833 ≈ 449.8 and diameter is about 899.6.
						float width = centerX * (Settings.getInstance().getSize() * 1.19f * 0.01f);
						diameter = width * 2;

						float dialHeight = diameter * 0.45f;

						// yOffset is the dial's bottom edge, because bottom = middle + halfHeight
						// = yOffset. At position 0 the dial's top touches the canvas top, and at
						// 100 its bottom touches the canvas bottom. Example: dialHeight 404.8 on a
						// 1920-pixel-high canvas at position 50 gives 404.8 + 1515.2 * 0.5 =
						// 1162.4.
						float yOffset = dialHeight + (canvas.getHeight() - dialHeight) * (Settings.getInstance().getPosition() * 0.01f);

						float halfHeight = width * 0.45f;
						float middle = yOffset - halfHeight;
						float top = middle - halfHeight;
						float bottom = middle + halfHeight;

						// The dial is a trapezoid, 0.7 of the half-width across at the top and the
						// full half-width at the bottom. The crossing of its diagonals is the hub;
						// it lies 0.7 / 1.7 ≈ 0.41 of the way down, above the middle.
						float topRightX = centerX + (width * 0.7f);
						float bottomLeftX = centerX - width;
						float topLeftX = centerX - (width * 0.7f);
						float bottomRightX = centerX + width;
						PointF slash = intersectionPoint(topRightX, top, bottomLeftX, bottom, topLeftX, top, bottomRightX, bottom);
						float slashX = slash.x;
						float slashY = slash.y;

						PointF res = new PointF();
						// Subtracting 90 puts a tick of 0 at the top of the dial. A tick of 30000
						// maps to 90 degrees, the bottom.
						computeHandTip(centerX, width, top, bottom, topRightX, top, bottomLeftX, bottom, (newTick / (60 * 1000f)) * 360 - 90, res);

						paint.setStrokeWidth(scale(1));

						float startX = res.x + (slashX - res.x) * 0.12f;
						float startY = res.y + (slashY - res.y) * 0.12f;

						float endX = res.x + (slashX - res.x) * 1.1f;
						float endY = res.y + (slashY - res.y) * 1.1f;

						int realStartX = Math.round(startX);
						int realEndX = Math.round(slashX);

						int minBandWidth = Math.round(scale(2));
						// Outside smooth mode the band is kept at least minBandWidth wide, even when
						// the hand is close to vertical.
						if (!Settings.getInstance().isSmooth() && Math.abs(realEndX - realStartX) < minBandWidth) {
							if (realStartX <= realEndX) {
								realStartX = realEndX - minBandWidth;
							} else {
								realStartX = realEndX + minBandWidth;
							}
						}

						// The top edge of the mesh sits at y = -1, just above the canvas. The
						// bottom corners follow the hand's start point and the hub, so the bitmap
						// is stretched into a slanted band.
						meshVertices[0] = realStartX;
						meshVertices[1] = -1;

						meshVertices[2] = realEndX;
						meshVertices[3] = -1;

						meshVertices[4] = realStartX;
						meshVertices[5] = Math.round(startY);

						meshVertices[6] = realEndX;
						meshVertices[7] = Math.round(slashY);

						Bitmap bitmap;
						int bandWidth = Math.max(Math.abs(realEndX - realStartX), 1);
						if (bandWidth > 1000) {
							bitmap = lineBitmap;
						} else {
							bitmap = bitmapCache.get(bandWidth);
							if (bitmap == null) {
								// Assets are named by width: width 4 opens line_4.webp. A missing
								// file leaves bitmap null, so lineBitmap is used and nothing is
								// cached; the lookup is tried again on the next frame.
								try (InputStream is = getAssets().open("line_" + bandWidth + ".webp")) {
									bitmap = BitmapFactory.decodeStream(is);
									bitmap = tintBitmap(bitmap, lineColor);
									bitmapCache.put(bandWidth, bitmap);
								} catch (IOException e) {

								}
							}
							if (bitmap == null) {
								bitmap = lineBitmap;
							}
						}

						canvas.drawBitmapMesh(bitmap, 1, 1, meshVertices, 0, null, 0, paint);
						canvas.drawLine(endX, endY, startX, startY, paint);

						// The minute angle includes seconds and milliseconds, so the hand moves
						// continuously. At 15:30 it is 930000 / 3600000 * 360 - 90 = 3 degrees.
						computeHandTip(centerX, width, top, bottom, topRightX, top, bottomLeftX, bottom, (calendar.get(Calendar.MINUTE) * 60 * 1000 + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND)) / (60 * 60 * 1000f) * 360 - 90, res);
						paint.setStrokeWidth(scale(2.5f));
						canvas.drawLine(res.x + (slashX - res.x) * 1.1f, res.y + (slashY - res.y) * 1.1f, res.x + (slashX - res.x) * 0.2f, res.y + (slashY - res.y) * 0.2f, paint);

						computeHandTip(centerX, width, top, bottom, topRightX, top, bottomLeftX, bottom, (calendar.get(Calendar.HOUR) * 60 * 60 * 1000 + calendar.get(Calendar.MINUTE) * 60 * 1000 + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND)) / (12 * 60 * 60 * 1000f) * 360 - 90, res);
						paint.setStrokeWidth(scale(4));
						canvas.drawLine(res.x + (slashX - res.x) * 1.1f, res.y + (slashY - res.y) * 1.1f, res.x + (slashX - res.x) * 0.4f, res.y + (slashY - res.y) * 0.4f, paint);

						paint.setStyle(Paint.Style.FILL);
						float capRadius = scale(8);

						canvas.drawOval(slashX - capRadius, slashY - (capRadius * 0.45f), slashX + capRadius, slashY + (capRadius * 0.45f), paint);

						// Every whole degree is visited, but only multiples of 6 are drawn, giving
						// 60 ticks. Multiples of 30 get thicker ticks reaching 10% of the way
						// toward the hub; the others reach 5%.
						for (int angle = 0; angle < 360; angle++) {
							computeHandTip(centerX, width, top, bottom, topRightX, top, bottomLeftX, bottom, angle, res);
							if (angle % 6 == 0) {
								if (angle % 30 == 0) {
									paint.setStrokeWidth(scale(2));
									canvas.drawLine(res.x, res.y, res.x + (slashX - res.x) * 0.1f, res.y + (slashY - res.y) * 0.1f, paint);
								} else {
									paint.setStrokeWidth(scale(1));
									canvas.drawLine(res.x, res.y, res.x + (slashX - res.x) * 0.05f, res.y + (slashY - res.y) * 0.05f, paint);
								}
							}
						}
					}
				} finally {
					if (canvas != null) {
						try {
							holder.unlockCanvasAndPost(canvas);
						} catch (IllegalArgumentException ignore) {
						}
					}
				}
			}
			// Removing the pending task first keeps at most one drawTask queued, since the surface
			// and visibility callbacks also call drawFrame directly.
			handler.removeCallbacks(drawTask);
			if (visible) {
				handler.postDelayed(drawTask, (Settings.getInstance().isSmooth() ? 15 : 50));
			}

		}

		/**
		 * Maps a dial angle to a point on the trapezoid's outline. The sine picks a line that is
		 * 0.7 as wide at the top as at the bottom; its crossing with the fixed diagonal gives
		 * tipY. The cosine, scaled from 0.7 at the top to 1.0 at the bottom, gives x. Examples:
		 * -90 gives (centerX, top), 90 gives (centerX, bottom), and 0 gives the hub's height at
		 * about 0.82 of the half-width right of center.
		 */
		private void computeHandTip(float centerX, float amplitude, float top, float bottom, float x3, float y3, float x4, float y4, float angle, PointF out) {
			float cos = (float) Math.cos(Math.toRadians(angle));
			float sin = (float) Math.sin(Math.toRadians(angle));
			float topX = centerX - (sin * (amplitude * 0.7f));
			float bottomX = centerX - (sin * amplitude);

			float tipY = intersectionY(x3, y3, x4, y4, topX, top, bottomX, bottom);

			out.set(centerX + (cos * amplitude) * (0.7f + (((tipY - top) / (bottom - top)) * 0.3f)), tipY);
		}

		protected float scale(float value) {
			return diameter * 0.002f * value;
		}

		@TargetApi(Build.VERSION_CODES.O_MR1)
		@Override
		public WallpaperColors onComputeColors() {
			final int size = 100;
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Settings.getInstance().getBackgroundColor());
			return WallpaperColors.fromBitmap(bitmap);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawTask);
		}

		@Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

		@Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
			// Paints once when the surface is created; visible is still false at that point, so no
			// repeat is scheduled.
			drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            handler.removeCallbacks(drawTask);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
				drawFrame();
            } else {
                handler.removeCallbacks(drawTask);
            }
        }
	}
}
