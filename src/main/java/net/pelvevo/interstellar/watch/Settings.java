/*
 * A single shared instance caches five wallpaper options in boxed fields, where null means not yet
 * loaded. Each getter reads the stored value, or its default, from default SharedPreferences on
 * first access only. Each setter updates the cached field first and then persists with apply, so
 * later reads in this process see the value at once. Preferences are reached through
 * App.getInstance, so no getter or setter may run before App.onCreate.
 */
package net.pelvevo.interstellar.watch;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class Settings {

    private final static Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }

	private Integer position;
	private Integer size;
	private Integer color;
	private Integer backgroundColor;
	private Boolean smooth;

	private Settings() {

	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

	private static void log(String text) {
	}

	public int getBackgroundColor() {
		if (backgroundColor == null) {
			// The stored key differs from the field name; changing the key string would lose saved
			// values and fall back to black.
			backgroundColor = getPreferences().getInt("backgroundColorNew", Color.BLACK);
		}

		log("getBackgroundColor " + backgroundColor);
		return backgroundColor;
	}

	public int getColor() {
		if (color == null) {
			color = getPreferences().getInt("color", Color.WHITE);
		}

		log("getColor " + color);
		return color;
	}

	public int getPosition() {
		if (position == null) {
			// The stored position is the seek bar progress, and both MainActivity and the engine
			// scale it by 0.01.
			position = getPreferences().getInt("position", 50);
		}

		log("getPosition " + position);
		return position;
	}

	public int getSize() {
		if (size == null) {
			size = getPreferences().getInt("size", 70);
		}

		log("getSize " + size);
		return size;
	}

    public boolean isSmooth() {
        if (smooth == null) {
            smooth = getPreferences().getBoolean("isSmooth", true);
        }

        log("isSmooth " + smooth);
        return smooth;
    }

	public void setBackgroundColor(int color) {
		log("setBackgroundColor " + color);
		backgroundColor = color;

		getPreferences().edit().putInt("backgroundColorNew", color).apply();
	}

	public void setColor(int color) {
		log("setColor " + color);
		this.color = color;

		getPreferences().edit().putInt("color", color).apply();
	}

	public void setPosition(int position) {
		log("setPosition " + position);
		this.position = position;

		getPreferences().edit().putInt("position", position).apply();
	}

	public void setSize(int size) {
		log("setSize " + size);
		this.size = size;

		getPreferences().edit().putInt("size", size).apply();
	}

    public void setSmooth(boolean smooth) {
        log("setSmooth " + smooth);
        this.smooth = smooth;

        getPreferences().edit().putBoolean("isSmooth", smooth).apply();
    }
}
