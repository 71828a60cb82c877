/*
 * A settings screen for the clock wallpaper. Seek bars, a switch and two color pickers write each
 * change straight into Settings, which the wallpaper engine reads again on every frame it paints.
 * Text labels and round color previews mirror the stored values. Reset writes the default values
 * and then pushes them back into the controls. Further buttons open the app's store page, share a
 * store link, or open the system live wallpaper picker for this service; that last button is
 * hidden when the screen is launched with the preview-mode extra.
 */
package net.pelvevo.interstellar.watch;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class MainActivity extends AppCompatActivity {

    private View colorButton;

	private View backgroundColorButton;
	private View rateUsButton;
	private View shareButton;
	private View rateUsDivider;
	private View setWallpaperButton;
	private View shareDivider;
	private View setWallpaperDivider;
	private TextView positionText;
	private TextView sizeText;

	/**
	 * The selected color is stored as the line color, then both previews are reread from Settings.
	 */
	private void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
		Settings.getInstance().setColor(selectedColor);
		updateColorViews();
	}

	/**
	 * Opens a flower-wheel picker with no alpha slider, starting at the stored line color. Only
	 * the OK button stores a choice, through onColorPicked, so dismissing the dialog leaves
	 * Settings unchanged.
	 */
	private void onColorClick(View v) {
		ColorPickerDialogBuilder.with(this)
				.setTitle(R.string.color)
				.initialColor(Settings.getInstance().getColor())
				.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
				.showAlphaSlider(false)
				.density(12)
                .setPositiveButton(android.R.string.ok, this::onColorPicked).build().show();
    }

	/**
	 * Stores the new background color. The engine picks it up on its next painted frame, and on
	 * API 27 and up it then reports new wallpaper colors.
	 */
	private void onBackgroundColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
		Settings.getInstance().setBackgroundColor(selectedColor);
		updateColorViews();
	}

	private void onBackgroundColorClick(View v) {
		ColorPickerDialogBuilder.with(this)
				.setTitle(R.string.background_color)
				.initialColor(Settings.getInstance().getBackgroundColor())
				.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
				.showAlphaSlider(false)
				.density(12)
                .setPositiveButton(android.R.string.ok, this::onBackgroundColorPicked).build().show();
    }

	/**
	 * Looks for an activity of the store package named below that handles a market details link
	 * for this package, and starts it explicitly. If none matches, the web store page is opened in
	 * whatever app handles it.
	 */
	private static void rateApp(Context context) {
		String packageName = context.getPackageName();
		Uri marketUri = Uri.parse("market://details?id=" + packageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

		PackageManager pm = context.getPackageManager();
		boolean marketExists = false;
		// With flags 0 this lists every activity that matches the market URI; the loop stops at
		// the first one owned by the store package.
		for (ResolveInfo info : pm.queryIntentActivities(marketIntent, 0)) {
			if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				marketExists = true;
				ActivityInfo activity = info.activityInfo;
				ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				// NEW_TASK opens the store in its own task rather than on top of this screen; the
				// reset and clear-top flags reuse an existing store task for this page.
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				marketIntent.setComponent(name);

				context.startActivity(marketIntent);
				break;
			}
		}

		if (!marketExists) {
			Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
			Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
			context.startActivity(webIntent);
		}
	}

	/**
	 * Above API 15 the intent names NesWallpaperService so the system can show its preview
	 * directly; older versions only get the generic live wallpaper chooser. Any exception from
	 * startActivity, such as no activity handling the intent, is swallowed.
	 */
	public static void setLiveWallpaper(Context context) {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			String pkg = NesWallpaperService.class.getPackage().getName();
			String cls = NesWallpaperService.class.getCanonicalName();
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, cls));
		} else {
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the store web link for this package as plain text through a system chooser with no
	 * custom title.
	 */
	private static void shareApp(Context context) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Rereads both colors from Settings rather than taking them as arguments, so any caller that
	 * has just written Settings gets matching previews.
	 */
	private void updateColorViews() {
        ((RoundColorView) findViewById(R.id.colorView)).setColor(Settings.getInstance().getColor());
        ((RoundColorView) findViewById(R.id.backgroundColorView)).setColor(Settings.getInstance().getBackgroundColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		SeekBar positionSeekBar = findViewById(R.id.positionSeekBar);
		SeekBar sizeSeekBar = findViewById(R.id.sizeSeekBar);

		positionText = findViewById(R.id.positionTextView);
		sizeText = findViewById(R.id.sizeTextView);

		// Position progress is the stored value itself, while size progress is offset by 30: a
		// stored size of 70 shows as progress 40, and progress 0 means 30%.
		positionSeekBar.setProgress(Settings.getInstance().getPosition());
		sizeSeekBar.setProgress(Settings.getInstance().getSize() - 30);

		// Position is shown as a fraction with two decimals, using the default locale's separator:
		// a stored 50 prints as 0.50 (50 * 0.01).
		positionText.setText(getString(R.string.position) + " " + String.format("%.2f", Settings.getInstance().getPosition() * 0.01));
		sizeText.setText(getString(R.string.size) + " " + Settings.getInstance().getSize() + "%");
		positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also runs when reset calls setProgress with a different value, so Settings and
				// the label stay in step either way.
				Settings.getInstance().setPosition(progress);
				positionText.setText(getString(R.string.position) + " " + String.format("%.2f", Settings.getInstance().getPosition() * 0.01));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reverses the offset from onCreate: progress 40 stores a size of 70.
				int newSize = progress + 30;
				Settings.getInstance().setSize(newSize);
				sizeText.setText(getString(R.string.size) + " " + newSize + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		final SwitchCompat smoothCheckBox = findViewById(R.id.smoothCheckBox);
		smoothCheckBox.setChecked(Settings.getInstance().isSmooth());
		smoothCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.getInstance().setSmooth(isChecked);
			}
		});

		colorButton = findViewById(R.id.color);
		colorButton.setOnClickListener(this::onColorClick);
		backgroundColorButton = findViewById(R.id.backgroundColor);
		backgroundColorButton.setOnClickListener(this::onBackgroundColorClick);

		// Writes the same defaults the Settings getters fall back to, then sets the controls to
		// match. setProgress and setChecked may fire the listeners above, which store the same
		// values again.
		findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.getInstance().setPosition(50);
				Settings.getInstance().setSize(70);
				Settings.getInstance().setSmooth(true);

				Settings.getInstance().setColor(Color.WHITE);
				Settings.getInstance().setBackgroundColor(Color.BLACK);

				positionSeekBar.setProgress(Settings.getInstance().getPosition());
				sizeSeekBar.setProgress(Settings.getInstance().getSize() - 30);

				positionText.setText(getString(R.string.position) + " " + String.format("%.2f", Settings.getInstance().getPosition() * 0.01));
				sizeText.setText(getString(R.string.size) + " " + Settings.getInstance().getSize() + "%");

				smoothCheckBox.setChecked(Settings.getInstance().isSmooth());

				updateColorViews();
            }
        });

        // Until this call the previews show RoundColorView's initial blue.
        updateColorViews();

		rateUsButton = findViewById(R.id.rateUs);
		shareButton = findViewById(R.id.share);
		setWallpaperButton = findViewById(R.id.setWallpaper);
		rateUsDivider = findViewById(R.id.rateUsDivider);
		shareDivider = findViewById(R.id.shareDivider);
		setWallpaperDivider = findViewById(R.id.setWallpaperDivider);

		rateUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateApp(MainActivity.this);
            }
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareApp(MainActivity.this);
            }
		});
		setWallpaperButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish removes this screen, so going back from the picker does not return here.
				setLiveWallpaper(MainActivity.this);
				finish();
            }
		});
		// When the preview-mode extra is true, the set-wallpaper button and its divider are
		// hidden. Because they are GONE, they take no space in the layout.
		if (getIntent() != null && getIntent().getBooleanExtra("android.service.wallpaper.PREVIEW_MODE", false)) {
			setWallpaperButton.setVisibility(View.GONE);
			setWallpaperDivider.setVisibility(View.GONE);
		}
	}
}
