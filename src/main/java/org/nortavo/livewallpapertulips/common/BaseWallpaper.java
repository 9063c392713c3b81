/*
 * Runs each wallpaper engine's OpenGL ES 2 drawing on the engine's own surface. An engine
 * registers for preference changes when it is made and unregisters on destroy. onCreate builds a
 * GLSurfaceView that draws into the engine's surface holder, picks a colour depth, then attaches
 * the subclass's renderer. Visibility pauses and resumes the view's rendering thread, and
 * queueEvent hands work to that thread, where GL calls are valid.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper whose engines draw with OpenGL ES 2 on their surface.
 */
public abstract class BaseWallpaper extends WallpaperService implements IWallpaper {

    public Context getContext() {
        return this;
    }

    public abstract class WallpaperEngine extends WallpaperService.Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        protected SharedPreferences mPreferences;
        protected BaseRenderer renderer;
        private WallpaperGLSurfaceView glSurfaceView;

        public WallpaperEngine(SharedPreferences preferences) {
            mPreferences = preferences;
            // A subclass supplies onSharedPreferenceChanged; onDestroy undoes this registration.
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        protected abstract Boolean use32BitColor();

        protected abstract BaseRenderer getRenderer();

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            glSurfaceView = new WallpaperGLSurfaceView(BaseWallpaper.this);
            // The version and config chooser must be set before setRenderer, which starts the
            // rendering thread.
            glSurfaceView.setEGLContextClientVersion(2);
            if (use32BitColor()) {
                // RGBA 8888 with a 16-bit depth buffer; the other branch is RGB 565 with no alpha.
                glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            } else {
                glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
            }
            renderer = getRenderer();
            glSurfaceView.setRenderer(renderer);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                glSurfaceView.onResume();
            } else {
                glSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            glSurfaceView.onDestroy();
            super.onDestroy();
        }

        protected void queueEvent(Runnable event) {
            glSurfaceView.queueEvent(event);
        }

        /**
         * Draws into the engine's surface instead of a window's.
         */
        private class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void onDestroy() {
                // GLSurfaceView ends its rendering thread when detached, and an engine's view is
                // never attached to a window, so the detach is called directly here.
                super.onDetachedFromWindow();
            }
        }
    }
}
