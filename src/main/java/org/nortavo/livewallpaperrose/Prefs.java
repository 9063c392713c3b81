/*
 * Backs the settings screen and gives typed reads of its values. The screen stores its values in
 * the preferences file named after the package. Each static getter reads one key from a
 * SharedPreferences the caller passes, with a fixed default when the key is absent. randomize
 * writes a random petal and background, taken from the resource arrays, back into the same
 * preferences.
 */
package org.nortavo.livewallpaperrose;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.Random;

/**
 * The settings screen, on the file that the engine reads, and the getters, defaulting as it does.
 */
public class Prefs extends PreferenceActivity {

    private static final Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the screen's widgets read and write the
        // package-named file rather than the default one; the test opens that same name.
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        addPreferencesFromResource(R.xml.prefs);
    }

    public static boolean getRotate(SharedPreferences prefs) {
        return prefs.getBoolean("rotate", true);
    }

    public static boolean getTilt(SharedPreferences prefs) {
        return prefs.getBoolean("tilt", true);
    }

    public static boolean getDoubleTap(SharedPreferences prefs) {
        return prefs.getBoolean("doubletap", true);
    }

    public static boolean getRandomize(SharedPreferences prefs) {
        return prefs.getBoolean("random", false);
    }

    public static boolean getVignette(SharedPreferences prefs) {
        return prefs.getBoolean("vignette", true);
    }

    public static String getPetal(SharedPreferences prefs) {
        return prefs.getString("petal", "petal_red");
    }

    public static String getBackground(SharedPreferences prefs) {
        return prefs.getString("background", "background_night");
    }

    public static String getRotateDir(SharedPreferences prefs) {
        // Returned as text, such as "1" or "-1", not as a number.
        return prefs.getString("rotateDirection", "1");
    }

    public static String getColorMode(SharedPreferences prefs) {
        return prefs.getString("color_mode", "natural");
    }

    public static void randomize(SharedPreferences prefs, Resources resources) {
        String[] petals = resources.getStringArray(R.array.petal_values);
        String[] backgrounds = resources.getStringArray(R.array.background_values);
        // Each index is drawn from [0, length), so an empty array would make nextInt throw. apply
        // writes asynchronously, and registered listeners still hear both keys change.
        prefs.edit().putString("petal", petals[random.nextInt(petals.length)])
            .putString("background", backgrounds[random.nextInt(backgrounds.length)]).apply();
    }
}
