/*
 * Lets a test play the wallpaper host under Robolectric. attach pulls this shadow out of an engine
 * and gives it a holder whose lockCanvas paints into a fresh ARGB bitmap. It then calls the
 * engine's created, changed and visible callbacks in the order the host uses. The engine reads
 * that holder back through the shadowed getSurfaceHolder, so every frame it draws lands in the
 * returned bitmap.
 */
package net.pelvevo.interstellar.watch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The wallpaper host's part, which Robolectric does not play: a stand-in for the device's surface
 * that draws into a bitmap, handed to an engine through this shadow of WallpaperService.Engine.
 */
@Implements(WallpaperService.Engine.class)
public class HostSurface {
    /**
     * Null until attach sets it, so an engine that was never attached gets a null holder from
     * getSurfaceHolder.
     */
    private SurfaceHolder holder;

    /**
     * Gives the engine a surface of that size, created and then visible, as the host does; the
     * bitmap returned is the surface, and shows each frame drawn after.
     */
    public static Bitmap attach(WallpaperService.Engine engine, int width, int height) {
        HostSurface shadow = Shadow.extract(engine);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shadow.holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }
        };
        engine.onSurfaceCreated(shadow.holder);
        engine.onSurfaceChanged(shadow.holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return bitmap;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }
}
