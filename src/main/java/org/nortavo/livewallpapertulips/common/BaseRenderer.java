/*
 * Holds view state that the engine sets and a subclass's drawing reads: a vertical offset, a turn
 * direction (1 by default) and a zoom.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLSurfaceView;

/**
 * The engine's renderer: keeps the view's offset, turning direction and zoom for the drawing.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

    protected float yOffset;
    protected int rotationDirection = 1;
    protected float zoom;

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setRotationDirection(int rotationDirection) {
        this.rotationDirection = rotationDirection;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
