/*
 * A live wallpaper service whose engines are bound to the package-named private preferences. Each
 * engine builds a RoseRendererFull and loads every current Prefs value into it. Touch events go to
 * a double-tap detector, then to the base engine, and are then sorted locally: vertical drags
 * shift the view and quick horizontal flings change speed. A double tap opens Prefs when that is
 * enabled and the engine is not a preview. Changes to single preferences are mostly applied
 * through queueEvent, re-reading the value from mPreferences.
 */
package org.nortavo.livewallpaperrose;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;
import org.nortavo.livewallpapertulips.common.rose.RoseBaseRenderer;

public class RoseWallpaper extends BaseWallpaper {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each engine reads the private preferences file named after the package.
        return new RoseEngine(this.getSharedPreferences(
            this.getPackageName(), MODE_PRIVATE));
    }

    /**
     * The engine keeps the double-tap toggle plus the position and time of the latest ACTION_DOWN;
     * onTouchEvent measures every drag and fling against these.
     */
    public class RoseEngine extends BaseWallpaper.WallpaperEngine {

        private GestureDetector mGesDetect;
        /**
         * Boxed flag read on each double tap; the initial true is replaced in the constructor and
         * refreshed when the "doubletap" key changes.
         */
        private Boolean bDoubleTap = true;
        /**
         * Set only on ACTION_DOWN, so MOVE and UP measure total displacement since the finger went
         * down, not the step since the last move event.
         */
        private float prevX, prevY;
        /**
         * Wall-clock milliseconds at ACTION_DOWN, used to reject slow swipes as flings.
         */
        private long lastTouchTime;

        public RoseEngine(SharedPreferences prefs) {
            super(prefs);

            // start listening for doubletap
            bDoubleTap = Prefs.getDoubleTap(mPreferences);
            // The detector sees only the events that onTouchEvent passes it, which it does first
            // for every event.
            mGesDetect = new GestureDetector(
                RoseWallpaper.this.getContext(), new DoubleTapGestureDetector()
            );
        }

        @Override
        protected Boolean use32BitColor() {
            return true;
        }

        @Override
        protected BaseRenderer getRenderer() {
            // Each call builds a fresh renderer and pushes every current preference into it;
            // onSharedPreferenceChanged later calls the same setters one key at a time.
            RoseBaseRenderer renderer = new RoseRendererFull(RoseWallpaper.this.getApplicationContext(), RoseWallpaper.this);
            renderer.setResources(RoseWallpaper.this.getResources());
            renderer.setPreferences(mPreferences);
            renderer.setRotate(Prefs.getRotate(mPreferences));
            renderer.setTilt(Prefs.getTilt(mPreferences));
            renderer.setRoseTexture(Prefs.getPetal(mPreferences));
            renderer.setBackgroundTexture(Prefs.getBackground(mPreferences));
            renderer.setRandomize(Prefs.getRandomize(mPreferences));
            renderer.setDrawVignette(Prefs.getVignette(mPreferences));
            // The rotation direction is stored as a string: "1" parses to 1, while any non-numeric
            // text throws and the setter is never called.
            try {
                renderer.setRotationDirection(Integer.parseInt(Prefs.getRotateDir(mPreferences)));
            } catch (NumberFormatException e) {
                // skip - keeps default
            }
            renderer.setColorMode(Prefs.getColorMode(mPreferences));

            return renderer;
        }

        @Override
        public void onTouchEvent(MotionEvent evt) {
            // The gesture detector and the base engine see each event before the drag and fling
            // checks below.
            mGesDetect.onTouchEvent(evt);
            super.onTouchEvent(evt);

            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                prevX = evt.getX();
                prevY = evt.getY();
                lastTouchTime = System.currentTimeMillis();
            }
            
            // A drag from y=500 to y=480 gives delta 20 (upward is positive), which goes to
            // setYOffset; moves of under 10 pixels from the down point are ignored, so a tap does
            // not shift the view.
            if (evt.getAction() == MotionEvent.ACTION_MOVE) {
            	float delta = prevY-evt.getY();
            	if (Math.abs(delta)>=10) {
                	renderer.setYOffset(delta);
            	}
            }
            if (evt.getAction() == MotionEvent.ACTION_UP) {
                // try to get fling
                float dx = evt.getX()-prevX;
                float dy = evt.getY()-prevY;
                if (Math.abs(dx)>30) {
                	if (Math.abs(dx/dy)>0.5) {
                    	// horizontal fling
        	            if (System.currentTimeMillis()-lastTouchTime<700) {
                            ((RoseBaseRenderer)renderer).changeSpeed(dx);
                    	}
                	}
                }
            }
        }

        /**
         * Each known key re-reads its value from mPreferences rather than the preferences
         * argument, and any other key is ignored.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences,
                                              final String key) {
            if (key.equals("rotate")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setRotate(Prefs.getRotate(mPreferences));
                    }
                });
            } else if (key.equals("tilt")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setTilt(Prefs.getTilt(mPreferences));
                    }
                });
            } else if (key.equals("doubletap")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // This key updates the engine's own flag, which DoubleTapGestureDetector
                        // checks; the renderer is not touched.
                        bDoubleTap = Prefs.getDoubleTap(mPreferences);
                    }
                });
            } else if (key.equals("petal")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setRoseTexture(Prefs.getPetal(mPreferences));
                    }
                });
            } else if (key.equals("background")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setBackgroundTexture(Prefs.getBackground(mPreferences));
                    }
                });
            } else if (key.equals("random")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setRandomize(Prefs.getRandomize(mPreferences));
                    }
                });
            } else if (key.equals("vignette")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setDrawVignette(Prefs.getVignette(mPreferences));
                    }
                });
            } else if (key.equals("rotateDirection")) {
                try {
                    renderer.setRotationDirection(Integer.parseInt(Prefs.getRotateDir(mPreferences)));
                } catch (NumberFormatException e) {
                    // skip
                }
            } else if (key.equals("color_mode")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((RoseBaseRenderer) renderer).setColorMode(Prefs.getColorMode(mPreferences));
                    }
                });
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onZoomChanged(float zoom) {
            // The renderer gets the zoom before the base engine handles it.
            renderer.setZoom(zoom);
            super.onZoomChanged(zoom);
        }

        /**
         * It returns true for every double tap, marking it consumed. The settings activity is
         * started from a non-activity context, which is why FLAG_ACTIVITY_NEW_TASK is added.
         */
        public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (bDoubleTap) {
                    if (!isPreview()) {
                        Intent settings = new Intent(RoseWallpaper.this.getContext(), Prefs.class);
                        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RoseWallpaper.this.getContext().startActivity(settings);
                    }
                }
                return true;
            }
        }
    }
}
