/*
 * Runs the wallpaper engine the way a host would. setUp stores known colours and layout in
 * Settings and creates the service. show builds an engine and attaches it to a 1080×1920 bitmap
 * through HostSurface, which must be listed in @Config so getSurfaceHolder returns that holder.
 * Tests then read the bitmap's pixels. Redraws are delayed tasks on the paused main looper, so the
 * timing tests measure the gap to the next task and idle the clock forward to draw another frame.
 */
package net.pelvevo.interstellar.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class)
public class NesWallpaperServiceTest {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    private NesWallpaperService service;
    /**
     * Holds the engine from the latest show; tests that call show twice keep only the second
     * engine here.
     */
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        Settings settings = Settings.getInstance();
        settings.setColor(Color.RED);
        settings.setBackgroundColor(Color.BLUE);
        settings.setSize(70);
        settings.setPosition(50);
        settings.setSmooth(false);
        service = Robolectric.setupService(NesWallpaperService.class);
    }

    /** The engine as the host creates it, given a surface and made visible: its first frame. */
    private Bitmap show() {
        engine = service.onCreateEngine();
        return HostSurface.attach(engine, WIDTH, HEIGHT);
    }

    /** Pixels of that colour in rows from (inclusive) to to (exclusive), columns from x0 to x1. */
    private static int count(Bitmap frame, int color, int from, int to, int x0, int x1) {
        // The row stride is x1 − x0, so rows pack end to end; for example, rows 0 to 1 over the
        // full width read 1080 pixels.
        int[] pixels = new int[(to - from) * (x1 - x0)];
        frame.getPixels(pixels, 0, x1 - x0, x0, from, x1 - x0, to - from);
        // Only exact matches count, so anti-aliased edge pixels in a blended shade are left out.
        return (int) Arrays.stream(pixels).filter(pixel -> pixel == color).count();
    }

    /** How long until the next task on the main thread: the redraw, which comes first. */
    private static long nextTask() {
        // The scheduled time is on the looper's clock, which SystemClock also reports, so the
        // difference is the delay the engine posted.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private boolean redrawScheduled() {
        // Reads the engine's handler directly; it is true while any redraw is still queued.
        return ((NesWallpaperService.ClockEngine) engine).handler.hasMessagesOrCallbacks();
    }

    @Test
    public void drawsTheClockInTheStoredColours() {
        Bitmap frame = show();
        // The bottom-left corner lies outside the dial, so it shows the background.
        assertEquals(Color.BLUE, frame.getPixel(0, HEIGHT - 1));
        // Only the second hand's line art reaches the top row; the dial spans rows 758 to 1162.
        assertTrue(count(frame, Color.RED, 0, 1, 0, WIDTH) > 0);
        // The upper bound is exclusive, so 1163 covers row 1162.
        assertTrue(count(frame, Color.RED, 758, 1163, 0, WIDTH) > 1000);
    }

    @Test
    public void dialFollowsPositionAndSize() {
        Settings.getInstance().setPosition(100);
        Settings.getInstance().setSize(30);
        Bitmap frame = show();
        // At size 30 the dial reaches 193 px to each side of the centre, and at position 100 it
        // sits on the bottom edge: something is drawn there, and nothing beside it.
        assertTrue(count(frame, Color.BLUE, HEIGHT - 10, HEIGHT, 0, WIDTH) < 10 * WIDTH);
        // Columns 0–339 and 740–1079 are 340 wide each; if all 2 × 340 × 1920 of them are blue,
        // nothing is drawn outside 540 ± 193 (columns 347 to 733).
        assertEquals(2 * 340 * HEIGHT, count(frame, Color.BLUE, 0, HEIGHT, 0, 340) + count(frame, Color.BLUE, 0, HEIGHT, 740, WIDTH));
    }

    @Test
    public void nextFramePicksUpNewColoursAndSmoothRedrawsFaster() throws InterruptedException {
        Settings.getInstance().setSmooth(true);
        Bitmap frame = show();
        // Smooth mode posts the next frame 15 ms out; with smooth off the delay is 50 ms, as the
        // end of this test shows.
        assertEquals(15, nextTask());

        Settings.getInstance().setColor(Color.GREEN);
        Settings.getInstance().setBackgroundColor(Color.YELLOW);
        Thread.sleep(2);
        // Idling 15 ms runs the redraw, which takes the colours from Settings again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        assertEquals(Color.YELLOW, frame.getPixel(0, HEIGHT - 1));
        assertTrue(count(frame, Color.GREEN, 758, 1163, 0, WIDTH) > 1000);
        // No red anywhere shows that the whole frame, line art included, was repainted.
        assertEquals(0, count(frame, Color.RED, 0, HEIGHT, 0, WIDTH));

        Settings.getInstance().setSmooth(false);
        // This frame already sees smooth off, so the redraw it posts is 50 ms away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        assertEquals(50, nextTask());
    }

    @Test
    public void newEngineTintsLineArtInTheColourChangedWhileAnotherWasHidden() {
        show();
        engine.onVisibilityChanged(false);
        Settings.getInstance().setColor(Color.GREEN);
        Bitmap frame = show();
        // Only the second hand's art reaches the top row, so green there shows the second engine
        // tinted its art afresh rather than reusing red.
        assertTrue(count(frame, Color.GREEN, 0, 1, 0, WIDTH) > 0);
        assertEquals(0, count(frame, Color.RED, 0, HEIGHT, 0, WIDTH));
    }

    @Test
    public void reportsTheBackgroundColour() {
        show();
        // The reported primary colour follows the background setting, and the next call picks up a
        // change without a redraw.
        assertEquals(Color.BLUE, engine.onComputeColors().getPrimaryColor().toArgb());
        Settings.getInstance().setBackgroundColor(Color.YELLOW);
        assertEquals(Color.YELLOW, engine.onComputeColors().getPrimaryColor().toArgb());
    }

    @Test
    public void redrawsOnlyWhileVisible() {
        show();
        assertTrue(redrawScheduled());
        engine.onVisibilityChanged(false);
        assertFalse(redrawScheduled());

        // Visible again, but the surface is then destroyed, and that must also drop the queued
        // redraw.
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertFalse(redrawScheduled());

        // Becoming visible posts a redraw even though the surface is gone; onDestroy must then
        // remove it.
        engine.onVisibilityChanged(true);
        assertTrue(redrawScheduled());
        engine.onDestroy();
        assertFalse(redrawScheduled());
    }

    @Test
    public void tintKeepsWhiteAndColoursOnlyOpaqueArt() {
        Bitmap art = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        art.setPixel(0, 0, Color.WHITE);
        // White returns the very same bitmap object, without a copy.
        assertSame(art, service.tintBitmap(art, Color.WHITE));

        // Any other colour gives a new bitmap: the opaque white pixel turns red and the
        // transparent pixel stays transparent.
        Bitmap tinted = service.tintBitmap(art, Color.RED);
        assertNotSame(art, tinted);
        assertEquals(Color.RED, tinted.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, tinted.getPixel(1, 0));
    }
}
