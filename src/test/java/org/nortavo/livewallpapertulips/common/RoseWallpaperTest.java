/*
 * Robolectric tests that drive the rose wallpaper's engine, its settings screen and its shaders.
 * Two shadows replace platform calls: one records which texture each draw uses and makes uniform
 * locations predictable, and the other sets the host's preview answer. Helpers start an engine,
 * take its renderer through surface creation at 480 × 800, commit preference edits and wait for
 * the GL queue, and build touch events. Each test checks one behaviour through the renderer's
 * fields, read by reflection, or through the recorded draws.
 */
package org.nortavo.livewallpapertulips.common;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpaperrose.Prefs;
import org.nortavo.livewallpaperrose.R;
import org.nortavo.livewallpaperrose.RoseRendererFull;
import org.nortavo.livewallpaperrose.RoseWallpaper;
import org.nortavo.livewallpaperrose.RoseWallpaper.RoseEngine;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DunesShader;
import org.nortavo.livewallpapertulips.common.rose.RoseBaseRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RoseWallpaperTest.RecordingGLES20.class, RoseWallpaperTest.HostEngine.class})
public class RoseWallpaperTest {

    /** A uniform's location is its name's hash code; a draw records the bound texture. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so it outlives a test; tests clear it before counting.
         */
        static final List<Integer> drawnTextures = new ArrayList<>();
        static int boundTexture;

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Lets a test compare a location with a name's hash, e.g. "sTexture".hashCode().
            return name.hashCode();
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            boundTexture = texture;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            drawnTextures.add(boundTexture);
        }
    }

    /** The host's answer, which Robolectric can't give for an engine it hasn't attached. */
    @Implements(WallpaperService.Engine.class)
    public static class HostEngine {
        /**
         * Static and shared by all tests; the double-tap test sets it back to false after use.
         */
        static boolean preview;

        @Implementation
        protected boolean isPreview() {
            return preview;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // The same file the settings screen writes, named after the package; mode 0 is private.
    private final SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), 0);

    private RoseEngine startEngine() {
        RoseEngine engine = (RoseEngine) Robolectric.setupService(RoseWallpaper.class).onCreateEngine();
        // onCreateEngine only constructs the engine, so the test makes the create and show calls
        // that a host would make.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return engine;
    }

    private BaseRenderer drawing(RoseEngine engine) {
        // Calls the renderer directly on the test thread with null GL objects; the shadowed GLES20
        // receives the calls.
        engine.renderer.onSurfaceCreated(null, null);
        engine.renderer.onSurfaceChanged(null, 480, 800);
        return engine.renderer;
    }

    /** Commits the edit, then waits for the GL thread to run what the engine queued. */
    private void change(RoseEngine engine, SharedPreferences.Editor edit) throws Exception {
        edit.commit();
        CountDownLatch done = new CountDownLatch(1);
        // The GL queue runs events in order, so when the latch counts down, anything the engine
        // queued for the commit has run.
        engine.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void touch(RoseEngine engine, int action, long time, float x, float y) {
        // Builds an event at the given time and point; the last argument to obtain is the meta
        // state.
        engine.onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private Intent doubleTap(RoseEngine engine) {
        // Two taps at one point, 100 ms apart, each held for 50 ms.
        for (long time : new long[] {0, 100}) {
            touch(engine, ACTION_DOWN, time, 100, 100);
            touch(engine, ACTION_UP, time + 50, 100, 100);
        }
        // Null when no activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static float turnOfNextFrame(BaseRenderer renderer) {
        // Reads the private angle before and after one frame; the difference is that frame's turn
        // in degrees.
        float before = getField(renderer, "angle");
        renderer.onDrawFrame(null);
        return (Float) getField(renderer, "angle") - before;
    }

    @Test
    public void startsAndDraws() {
        preferences.edit().putString("petal", "petal_white").commit();
        RoseEngine engine = startEngine();
        assertTrue(engine.renderer instanceof RoseRendererFull);
        assertEquals("petal_white", getField(engine.renderer, "roseTexture"));

        RecordingGLES20.drawnTextures.clear();
        drawing(engine).onDrawFrame(null);
        // Background, rose and vignette each bind a distinct texture; zero ids are left out of the
        // count.
        assertEquals(3, RecordingGLES20.drawnTextures.stream().filter(id -> id != 0).distinct().count());
        engine.onDestroy();
    }

    @Test
    public void settingsScreen() {
        Prefs screen = Robolectric.setupActivity(Prefs.class);
        for (String key : new String[] {"rotate", "tilt", "doubletap", "random", "vignette", "petal",
                "background", "rotateDirection", "color_mode"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        ((CheckBoxPreference) screen.findPreference("rotate")).setChecked(false);
        // Checking the box writes through to the package-named file that the engine reads.
        assertFalse(Prefs.getRotate(preferences));
    }

    @Test
    public void liveSettings() throws Exception {
        RoseEngine engine = startEngine();
        BaseRenderer renderer = drawing(engine);
        change(engine, preferences.edit().putBoolean("vignette", false));
        RecordingGLES20.drawnTextures.clear();
        renderer.onDrawFrame(null);
        // With the vignette off, only the background and the rose are drawn.
        assertEquals(2, RecordingGLES20.drawnTextures.size());
    }

    @Test
    public void doubleTapOpensPrefsOnlyWhenOnAndNotPreview() {
        Intent started = doubleTap(startEngine());
        assertEquals(Prefs.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        HostEngine.preview = true;
        // A preview host, and then double tap switched off, both leave no activity started.
        assertNull(doubleTap(startEngine()));
        HostEngine.preview = false;
        preferences.edit().putBoolean("doubletap", false).commit();
        assertNull(doubleTap(startEngine()));
    }

    @Test
    public void dragOfTenPixelsMovesView() {
        RoseEngine engine = startEngine();
        touch(engine, ACTION_DOWN, 0, 100, 300);
        // A 9-pixel move leaves the offset at 0; one more pixel brings the drag to 10, and the
        // offset follows.
        touch(engine, ACTION_MOVE, 10, 100, 291);
        assertEquals(0f, engine.renderer.yOffset, 0f);
        touch(engine, ACTION_MOVE, 20, 100, 290);
        assertEquals(10f, engine.renderer.yOffset, 0f);
    }

    @Test
    public void onlyQuickWideHorizontalFlingChangesSpeed() throws Exception {
        RoseEngine engine = startEngine();
        // Too short, too steep, too slow, then a fling.
        for (float[] up : new float[][] {{130, 300, 0}, {140, 381, 0}, {200, 300, 700}, {140, 379, 0}}) {
            assertEquals(0f, (Float) getField(engine.renderer, "flingSpeed"), 0f);
            touch(engine, ACTION_DOWN, 0, 100, 300);
            Thread.sleep((long) up[2]); // the engine times a fling with the real clock
            touch(engine, ACTION_UP, 100, up[0], up[1]);
        }
        // Only the last up may have changed it, since the check before each down saw zero.
        assertNotEquals(0f, (Float) getField(engine.renderer, "flingSpeed"), 0f);
    }

    @Test
    public void zoomReachesRenderer() {
        RoseEngine engine = startEngine();
        engine.onZoomChanged(0.5f);
        assertEquals(0.5f, engine.renderer.zoom, 0f);
    }

    @Test
    public void turning() throws Exception {
        preferences.edit().putString("rotateDirection", "-1").commit();
        RoseEngine engine = startEngine();
        BaseRenderer renderer = drawing(engine);
        // The expected turns are SPEED 1 times the direction, with no fling.
        assertEquals(-1f, turnOfNextFrame(renderer), 1e-4f);
        preferences.edit().putString("rotateDirection", "1").commit();
        assertEquals(1f, turnOfNextFrame(renderer), 1e-4f);

        ((RoseBaseRenderer) renderer).changeSpeed(100f);
        float flung = turnOfNextFrame(renderer);
        // changeSpeed(100) adds 2 to the fling, so the first frame turns 3 and the next 2.9.
        assertTrue(flung > turnOfNextFrame(renderer) && flung > 1f);

        float[] tilted = ((float[]) getField(renderer, "view")).clone();
        change(engine, preferences.edit().putBoolean("rotate", false).putBoolean("tilt", false));
        assertEquals(0f, turnOfNextFrame(renderer), 0f);
        // Without tilt the eye no longer sits above the rose, so the view matrix differs.
        assertFalse(Arrays.equals(tilted, getField(renderer, "view")));
    }

    @Test
    public void randomizeOnNewSurface() throws Exception {
        // Starts from values that the asserts then expect to be replaced by entries from the
        // resource arrays.
        preferences.edit().putString("petal", "none").putString("background", "none").putBoolean("random", true)
            .commit();
        RoseEngine engine = startEngine();
        drawing(engine);
        // An empty commit, used only to wait for whatever the engine queued during surface
        // creation.
        change(engine, preferences.edit());

        String petal = getField(engine.renderer, "roseTexture");
        String background = getField(engine.renderer, "backgroundTexture");
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.petal_values)).contains(petal));
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.background_values)).contains(background));
    }

    @Test
    public void colorModeReachesShader() {
        preferences.edit().putString("color_mode", "sepia").commit();
        BaseRenderer renderer = drawing(startEngine());
        renderer.onDrawFrame(null);
        // The sepia tint appears in the processed fragment source once the first frame builds the
        // shader.
        assertTrue(getField(getField(renderer, "shader"), "fragmentShaderCode").toString().contains("vec3(1.07"));
    }

    @Test
    public void dunesShaderBuildsFromProcessedCode() {
        ShaderPreprocessing lightmap = code -> code.replace("/*LM_INDEX*/", "/*NEXT*/");
        // lightmap emits the marker that next then fills, so the processors must run in array
        // order.
        ShaderPreprocessing next = code -> code.replace("/*NEXT*/", "1").replace("/*POST_FRAGMENT*/", "x");

        DunesShader shader = new DunesShader(new ShaderPreprocessing[0], new ShaderPreprocessing[] {lightmap, next});

        String fragment = getField(shader, "fragmentShaderCode");
        assertTrue(fragment.contains("textureData[1]") && fragment.contains("x;"));
        assertNotEquals(0, shader.getProgram());
        // Locations equal name hashes because glGetUniformLocation is shadowed.
        assertEquals("sTexture".hashCode(), shader.getsTexture());
        assertEquals("detailDistance".hashCode(), shader.getDetailDistance());
    }
}
