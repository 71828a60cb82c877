/*
 * Checks that Settings falls back to its defaults on empty preferences and that the values it sets
 * survive a reset of its cached fields, so they must be read back from storage. restart nulls
 * every instance field of the object getInstance returns, then hands that same object back.
 */
package net.pelvevo.interstellar.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Empties the cache, as a new process starts with it. */
    private static Settings restart() throws IllegalAccessException {
        for (Field field : Settings.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                // Field.set with null throws IllegalArgumentException on a primitive field, so
                // this works only while every instance field is a reference type.
                field.set(Settings.getInstance(), null);
            }
        }
        return Settings.getInstance();
    }

    @Test
    public void keepsEachValueInThePreferencesWithItsDefault() throws IllegalAccessException {
        Settings settings = restart();
        assertEquals(50, settings.getPosition());
        assertEquals(70, settings.getSize());
        assertTrue(settings.isSmooth());
        assertEquals(Color.WHITE, settings.getColor());
        assertEquals(Color.BLACK, settings.getBackgroundColor());

        settings.setPosition(10);
        settings.setSize(90);
        settings.setSmooth(false);
        settings.setColor(Color.RED);
        settings.setBackgroundColor(Color.GREEN);
        // The caches are empty again, so these reads must come from the preferences written above.
        settings = restart();
        assertEquals(10, settings.getPosition());
        assertEquals(90, settings.getSize());
        assertEquals(false, settings.isSmooth());
        assertEquals(Color.RED, settings.getColor());
        assertEquals(Color.GREEN, settings.getBackgroundColor());
    }
}
