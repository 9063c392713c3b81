/*
 * Draws each frame as three textured quads over a cleared screen, blended by alpha in this order:
 * a full-screen background, a rose quad seen through a perspective camera and turned about the
 * vertical axis, and an optional full-screen vignette. Setters only record settings and mark the
 * shader or textures stale, and onDrawFrame rebuilds them on the GL thread before drawing. Each
 * frame the angle moves by the set direction plus a fling speed that then decays. The camera
 * follows tilt, zoom and the vertical offset.
 */
package org.nortavo.livewallpapertulips.common.rose;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the background, the rose (a textured quad) and the vignette from the drawables named.
 */
public abstract class RoseBaseRenderer extends BaseRenderer {

    /** Degrees a frame, and per pixel of a fling, whose extra eases back. */
    private static final float SPEED = 1f, FLING_SPEED = 0.02f, FLING_EASING = 0.95f;
    /**
     * Puts the same weighted sum of the three channels into each channel, which gives grey; sepia
     * multiplies that grey by a tint.
     */
    private static final String GREY = "gl_FragColor.rgb = vec3(dot(gl_FragColor.rgb, vec3(0.299, 0.587, 0.114)))";
    /** x, y, z, u, v of a square's corners, a triangle strip. */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, 1, -1, 0, 1, 1, -1, 1, 0, 0, 0, 1, 1, 0, 1, 0};
    /**
     * Identity matrix, so quad corners at ±1 cover the whole viewport.
     */
    private static final float[] SCREEN = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    protected SharedPreferences preferences;
    protected Resources resources;

    private final Context context;
    private final FloatBuffer quad;
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] rose = new float[16];
    private boolean rotate, tilt, randomize, drawVignette;
    private String roseTexture, backgroundTexture, colorMode;
    private boolean texturesChanged;
    private DiffuseShader shader;
    private int roseTextureId, backgroundTextureId, vignetteTextureId, height;
    private float angle, flingSpeed;

    public RoseBaseRenderer(Context context, IWallpaper iWallpaper) {
        this.context = context;
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    }

    protected abstract void randomizeScene();

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public void setTilt(boolean tilt) {
        this.tilt = tilt;
    }

    public void setRoseTexture(String roseTexture) {
        this.roseTexture = roseTexture;
        texturesChanged = true;
    }

    public void setBackgroundTexture(String backgroundTexture) {
        this.backgroundTexture = backgroundTexture;
        texturesChanged = true;
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    public void setDrawVignette(boolean drawVignette) {
        this.drawVignette = drawVignette;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
        // Dropping the program makes the next frame build a new one with the new colour step.
        shader = null;
    }

    public void changeSpeed(float dx) {
        // A 100-pixel fling adds 100 × 0.02 = 2 degrees a frame, which then shrinks by 5% each
        // frame.
        flingSpeed += dx * FLING_SPEED;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (randomize) {
            // Called first on each new surface when randomizing is on; loading the textures waits
            // for the next frame.
            randomizeScene();
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so the layers drawn earlier show through the transparent parts
        // of the rose and vignette.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A new context holds none of the old one's textures or program.
        vignetteTextureId = loadTexture("vignette");
        texturesChanged = true;
        shader = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        // The aspect ratio comes from the new size, e.g. 480 × 800 gives 0.6; height is kept for
        // the drag offset.
        Matrix.perspectiveM(projection, 0, 45f, (float) width / height, 0.1f, 100f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (shader == null) {
            // Any other mode leaves the placeholder empty, so the texture colour passes through
            // unchanged.
            final String change = "mono".equals(colorMode) ? GREY
                : "sepia".equals(colorMode) ? GREY + " * vec3(1.07, 0.74, 0.43)" : "";
            ShaderPreprocessing postFragment = code -> code.replace("/*POST_FRAGMENT*/", change);
            shader = new DiffuseShader(new ShaderPreprocessing[0], new ShaderPreprocessing[] {postFragment});
        }
        if (texturesChanged) {
            // Loaded here rather than in the setters because only this thread has the GL context
            // current.
            roseTextureId = loadTexture(roseTexture);
            backgroundTextureId = loadTexture(backgroundTexture);
            texturesChanged = false;
        }
        if (rotate) {
            // With direction -1, speed 1 and no fling, the angle falls 1 degree a frame. After
            // changeSpeed(100) it turns 1 + 2 = 3, then 2.9 as the fling decays.
            angle += rotationDirection * SPEED + flingSpeed;
        }
        flingSpeed *= FLING_EASING;

        // The camera rises with the tilt, steps back with the zoom and moves with the drag.
        float distance = 4f * (1f + zoom);
        // Drag offset in eye units: 10 pixels on an 800-pixel-high surface lifts the camera and
        // its target by 0.025. Zoom 0.5 puts the eye 6 away, and tilt raises it by 3.
        float shift = 2f * yOffset / height;
        Matrix.setLookAtM(view, 0, 0f, shift + (tilt ? distance / 2 : 0f), distance, 0f, shift, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(rose, 0, projection, 0, view, 0);
        // The turn is applied after projection and view, so it spins the quad about y in its own
        // space.
        Matrix.rotateM(rose, 0, angle, 0f, 1f, 0f);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(shader.getProgram());
        // Stride 20 bytes is five floats a vertex. Position 0 points at x, y, z and position 3 at
        // u, v; each call takes the buffer's position at that moment.
        GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, ((Buffer) quad).position(0));
        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, ((Buffer) quad).position(3));
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES20.glUniform1i(shader.getsTexture(), 0);
        // Background first and vignette last, so blending layers them back to front.
        drawQuad(backgroundTextureId, SCREEN);
        drawQuad(roseTextureId, rose);
        if (drawVignette) {
            drawQuad(vignetteTextureId, SCREEN);
        }
    }

    private void drawQuad(int texture, float[] matrix) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, matrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int loadTexture(String name) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // The drawable is looked up by name at run time, so a name such as "petal_red" must match
        // a drawable in this package.
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
            resources.getIdentifier(name, "drawable", context.getPackageName()));
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return ids[0];
    }
}
