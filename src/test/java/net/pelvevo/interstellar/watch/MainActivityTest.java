/*
 * Drives the settings screen under Robolectric with native graphics. setUp writes every value
 * through Settings.getInstance and launches the activity as the launcher would, so the screen
 * opens on known values. Each test clicks or taps a view, idles the main looper so posted work
 * runs, and then checks labels, colour previews and the default SharedPreferences. The colour
 * tests touch the wheel in the dialog that a colour row opens. The link tests read back the
 * intents the activity started.
 */
package net.pelvevo.interstellar.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The web store page for this package; the rate and share tests both expect exactly this
     * string.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=net.pelvevo.interstellar.watch";

    private MainActivity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // The values all differ from the defaults (50, 70, smooth, white, black), so the reset
        // test can see each one change.
        Settings settings = Settings.getInstance();
        settings.setPosition(20);
        // Size 60 should appear as bar progress 30, because the size bar counts up from 30.
        settings.setSize(60);
        settings.setSmooth(false);
        settings.setColor(Color.GREEN);
        settings.setBackgroundColor(Color.BLUE);
        activity = launch(false);
        // Tests read saved values back from here, since the screen is expected to store into the
        // default preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** As the launcher does, or as the wallpaper preview's settings link does. */
    private static MainActivity launch(boolean fromPreview) {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to MainActivity, as the first test checks; the preview extra
        // is what decides whether the set-wallpaper row is hidden.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("android.service.wallpaper.PREVIEW_MODE", fromPreview);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs what the activity posted during setup, so the views hold their final state
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int preview(int id) {
        return ((RoundColorView) activity.findViewById(id)).getColor();
    }

    /**
     * Returns the next activity started since the last call, or null if there is none; the looper
     * is idled first so that starts posted by the click are seen.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A finger down and up at x, halfway down the view. */
    private static void tap(View view, float x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one point, so the view sees a tap with no movement at x.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheScreenOnWhatSettingsHold() {
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals("Position 0.20", text(R.id.positionTextView));
        // Progress 20 gives the label 0.20: the progress divided by 100, shown with two decimals.
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.positionSeekBar)).getProgress());
        assertEquals("Size 60%", text(R.id.sizeTextView));
        // Size 60 minus the bar's offset of 30 gives progress 30.
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.sizeSeekBar)).getProgress());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.smoothCheckBox)).isChecked());
        assertEquals(Color.GREEN, preview(R.id.colorView));
        assertEquals(Color.BLUE, preview(R.id.backgroundColorView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setWallpaper).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setWallpaperDivider).getVisibility());
    }

    @Test
    public void fromTheWallpaperPreviewTheSetWallpaperRowIsHidden() {
        activity = launch(true);
        assertEquals(View.GONE, activity.findViewById(R.id.setWallpaper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setWallpaperDivider).getVisibility());
    }

    @Test
    public void positionBarSavesAndShowsAFraction() {
        View bar = activity.findViewById(R.id.positionSeekBar);
        // A tap at the bar's full width drives it to its maximum, 100, which shows as 1.00 and is
        // saved as 100 under position.
        tap(bar, bar.getWidth());
        assertEquals("Position 1.00", text(R.id.positionTextView));
        assertEquals(100, preferences.getInt("position", -1));
    }

    @Test
    public void sizeBarSavesProgressPlus30AsAPercentage() {
        // A tap at x 0 sets progress 0, so the size becomes 0 + 30 = 30%, the smallest size.
        tap(activity.findViewById(R.id.sizeSeekBar), 0);
        assertEquals("Size 30%", text(R.id.sizeTextView));
        assertEquals(30, preferences.getInt("size", -1));
    }

    @Test
    public void smoothSwitchIsSaved() {
        // setUp turned smooth off, so one click turns it on and saves true.
        activity.findViewById(R.id.smoothCheckBox).performClick();
        assertTrue(preferences.getBoolean("isSmooth", false));
    }

    @Test
    public void resetRestoresAndShowsTheDefaults() {
        // The expected values are the Settings defaults; size 70 shows as progress 40 (70 − 30),
        // and the background is stored under backgroundColorNew.
        click(R.id.reset);
        assertEquals("Position 0.50", text(R.id.positionTextView));
        assertEquals("Size 70%", text(R.id.sizeTextView));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.sizeSeekBar)).getProgress());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.smoothCheckBox)).isChecked());
        assertEquals(Color.WHITE, preview(R.id.colorView));
        assertEquals(Color.BLACK, preview(R.id.backgroundColorView));
        assertEquals(50, preferences.getInt("position", -1));
        assertEquals(70, preferences.getInt("size", -1));
        assertTrue(preferences.getBoolean("isSmooth", false));
        assertEquals(Color.WHITE, preferences.getInt("color", 0));
        assertEquals(Color.BLACK, preferences.getInt("backgroundColorNew", 0));
    }

    /**
     * OK at once keeps the stored colour; red picked on the wheel's rim is saved and previewed;
     * leaving without OK saves nothing.
     */
    private void pickColour(int row, int preview, String key, int stored) {
        // First pass: OK is pressed without a touch, so the initial colour goes back unchanged.
        click(row);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(stored, preferences.getInt(key, 0));

        // A tap 11/12 of a radius right of centre is at angle 0, hue 0; the wheel rounds that
        // distance to its outermost ring, which has saturation 1, so the pick is pure red.
        touchWheel(row, 1 + 11 / 12f);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.RED, preferences.getInt(key, 0));
        assertEquals(Color.RED, preview(preview));

        // A tap at the centre selects ring 0, which is white; cancelling instead of pressing OK
        // must leave red stored.
        touchWheel(row, 1);
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(Color.RED, preferences.getInt(key, 0));
    }

    /** Opens the row's dialog and touches its wheel on the centre line, at x = radii * radius. */
    private void touchWheel(int row, float radii) {
        click(row);
        // android.R.id.custom is the frame AlertDialog wraps around a view given to setView, and
        // its first child is the wheel.
        View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // x is measured from the wheel's left edge, so radii 1 is the centre and 2 is the right
        // rim.
        tap(wheel, wheel.getWidth() / 2f * radii);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lineColourIsPickedInTheDialog() {
        pickColour(R.id.color, R.id.colorView, "color", Color.GREEN);
    }

    @Test
    public void backgroundColourIsPickedInTheDialog() {
        pickColour(R.id.backgroundColor, R.id.backgroundColorView, "backgroundColorNew", Color.BLUE);
    }

    @Test
    public void rateUsUsesTheStoreAppOnlyWhenItHandlesMarketLinks() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // Only a non-store handler answers market links, so the activity must fall back to the web
        // page with no explicit component.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, resolver("org.other.browser"));
        Intent started = click(R.id.rateUs);
        assertEquals(Uri.parse(STORE_PAGE), started.getData());
        assertNull(started.getComponent());

        // Both handlers are now registered for the same intent, so the store one has to be picked
        // out of the list rather than being the only one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, resolver("com.android.vending"));
        started = click(R.id.rateUs);
        assertEquals(market.getData(), started.getData());
        assertEquals(new ComponentName("com.android.vending", "Store"), started.getComponent());
    }

    private static ResolveInfo resolver(String packageName) {
        // Both package fields are set, so whichever one is read names the same package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "Store";
        info.activityInfo.packageName = packageName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void shareOffersTheStoreLinkAsPlainText() {
        // Share starts a chooser, and the real ACTION_SEND intent is read back from its
        // EXTRA_INTENT.
        Intent chooser = click(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(STORE_PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setWallpaperAsksForThisWallpapersPreviewThenCloses() {
        Intent started = click(R.id.setWallpaper);
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", started.getAction());
        assertEquals(new ComponentName(activity, NesWallpaperService.class),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());

        // Where nothing handles it, the screen still just closes.
        activity = launch(false);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so this passes only if the activity handles that and still finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.setWallpaper);
        assertTrue(activity.isFinishing());
    }
}
