/*
 * Builds a GL program that draws a texture through a 4×4 matrix, with no lighting. The constructor
 * fills in the source, runs the vertex and fragment processors in array order, compiles and links,
 * then looks up the matrix, attribute and sampler locations that the getters return. It issues GL
 * calls, so it must be made on a thread with a current context. Subclasses can replace the source
 * and the lookups through the protected hooks.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import android.opengl.GLES20;
import android.util.Log;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

/**
 * Plain textured shader, built when it is made, so in a current GL context.
 */
public class DiffuseShader {

    private static final String TAG = "DiffuseShader";

    protected String vertexShaderCode;
    protected String fragmentShaderCode;

    private int program;
    private int view_proj_matrix;
    private int rm_Vertex;
    private int rm_TexCoord0;
    private int sTexture;

    public int getProgram() {
        return program;
    }

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    public int getsTexture() {
        return sTexture;
    }

    public DiffuseShader(ShaderPreprocessing[] vertexShaderProcessors, ShaderPreprocessing[] fragmentShaderProcessors) {
        fillCode();
        for (ShaderPreprocessing processor : vertexShaderProcessors) {
            // Each processor gets the previous one's output, so one can emit a marker that a later
            // one replaces.
            vertexShaderCode = processor.process(vertexShaderCode);
        }
        for (ShaderPreprocessing processor : fragmentShaderProcessors) {
            fragmentShaderCode = processor.process(fragmentShaderCode);
        }
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; construction still finishes, and the locations are looked
        // up anyway.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        fillUniformsAttributes();
    }

    private int compile(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        // The handle is returned whether or not compiling succeeded; any error goes to the log.
        return shader;
    }

    protected void fillCode() {
        // The placeholders are GLSL comments, so source that no processor touches still compiles.
        this.vertexShaderCode =
        "uniform mat4 view_proj_matrix;\n"+
        "attribute vec4 rm_Vertex;\n"+
        "attribute vec2 rm_TexCoord0;\n"+
        "varying vec2 vTextureCoord;\n"+
        "/*UNIFORMS*/\n"+
        "\n"+
        "void main() {\n"+
        "  gl_Position = view_proj_matrix * rm_Vertex;\n"+
        "  vTextureCoord = rm_TexCoord0;\n"+
        "}";

        // A post step replacing the marker runs after the texture lookup and works on
        // gl_FragColor. The trailing semicolon turns an empty marker into an empty statement.
        this.fragmentShaderCode =
        "precision mediump float;\n"+
        "varying vec2 vTextureCoord;\n"+
        "uniform sampler2D sTexture;\n"+
        "/*UNIFORMS*/\n"+
        "void main() {\n"+
        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"+
        "   /*POST_FRAGMENT*/;\n"+
        "}";
    }

    protected void fillUniformsAttributes() {
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        sTexture = getUniform("sTexture");
    }

    protected int getUniform(String name) {
        // GL gives -1 for a name that the linked program lacks or doesn't use.
        return GLES20.glGetUniformLocation(program, name);
    }

    protected int getAttrib(String name) {
        return GLES20.glGetAttribLocation(program, name);
    }
}
