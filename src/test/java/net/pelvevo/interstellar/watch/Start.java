/*
 * Builds MainActivity through a full setup and draws its decor view into a bitmap of the laid-out
 * size. It then creates the wallpaper service and attaches a 540×960 surface, so the engine's
 * first frame fills a second bitmap. Each bitmap is written as a PNG, and its absolute path is
 * printed.
 */
package net.pelvevo.interstellar.watch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: `mvn test -Dtest=Start`. Under Robolectric, the app's host here, it launches the
 * settings screen as the launcher does and runs the wallpaper as the wallpaper host does, and
 * writes what each shows to a PNG file under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class)
public class Start {

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        View screen = Robolectric.buildActivity(MainActivity.class,
                        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))
                .setup().get().getWindow().getDecorView();
        // Setup must already have laid the view out, since createBitmap throws on a width or
        // height of zero.
        Bitmap settings = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(settings));
        save(settings, "target/settings-screen.png");

        NesWallpaperService service = Robolectric.setupService(NesWallpaperService.class);
        save(HostSurface.attach(service.onCreateEngine(), 540, 960), "target/wallpaper.png");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        // The path is relative to the working directory, so target/ must exist there or the stream
        // fails to open.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(new File(path).getAbsolutePath());
    }
}
