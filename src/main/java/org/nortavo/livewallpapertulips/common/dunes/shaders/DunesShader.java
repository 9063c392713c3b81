package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

public class DunesShader extends DiffuseShader {

    /**
     * Holds an attribute location; the fields below hold uniform locations. All remain Java's
     * default 0 until fillUniformsAttributes runs, and 0 is itself a valid GL location.
     */
    private int rm_Normal;
    private int sDust;
    private int uTime;
    private int uDustOpacity;
    private int sDetail1;
    private int uColor;
    private int uFogColor;
    private int uShadowColor;
    private int uWavesColor;
    /**
     * Each start distance is where fog or detail fading begins, and the matching distance is the
     * span over which it reaches full effect.
     */
    private int fogStartDistance;
    private int fogDistance;
    private int detailStartDistance;
    private int detailDistance;

    public int getuTime() {
        return uTime;
    }

    public int getsDust() {
        return sDust;
    }

    public int getuDustOpacity() {
        return uDustOpacity;
    }

    public int getsDetail1() {
        return sDetail1;
    }

    public int getuColor() {
        return uColor;
    }

    public int getuFogColor() {
        return uFogColor;
    }

    public int getuShadowColor() {
        return uShadowColor;
    }

    public int getuWavesColor() {
        return uWavesColor;
    }

    public int getFogStartDistance() {
        return fogStartDistance;
    }

    public int getFogDistance() {
        return fogDistance;
    }

    public int getDetailStartDistance() {
        return detailStartDistance;
    }

    public int getDetailDistance() {
        return detailDistance;
    }

    public int getRm_Normal() {
        return rm_Normal;
    }

    public DunesShader(ShaderPreprocessing[] vertexShaderProcessors, ShaderPreprocessing[] fragmentShaderProcessors) {
        super(vertexShaderProcessors, fragmentShaderProcessors);
    }

    @Override
    protected void fillCode() {
        // Slope weights scale the normal's dot product with a fixed direction, then clamp it: a
        // dot of 0.1 gives 0.4 windward but 14*0.1=1.4, clamped to 1, leeward, so the leeward
        // weight saturates at much gentler slopes. Wave coordinates scroll along y with uTime, and
        // wind spots along x at one tenth that rate. Fog is (length(gl_Position)-start)/distance
        // clamped to 0..1: with start 10, distance 40 and length 30 it is 0.5. vDetailFade is one
        // minus the same formula using the detail distances.
        this.vertexShaderCode =
        "uniform mat4 view_proj_matrix;\n"+
        "attribute vec4 rm_Vertex;\n"+
        "attribute vec2 rm_TexCoord0;\n"+
        "attribute vec3 rm_Normal;\n"+
        "varying vec2 vTextureCoord;\n"+
        "varying vec2 vUpwindTexCoord;\n"+
        "varying vec2 vLeewardTexCoord2;\n"+
        "varying vec2 vWindSpotsTexCoord;\n"+
        "varying vec3 vNormal;\n"+
        "varying float vSlopeCoeff;\n"+
        "varying float vSlopeCoeff2;\n"+
        "varying vec2 vDetailCoord1;\n"+
        "varying float vFogAmount;\n"+
        "varying float vDetailFade;\n"+
        "\n"+
        "uniform float fogDistance;\n"+
        "uniform float fogStartDistance;\n"+
        "uniform float detailDistance;\n"+
        "uniform float detailStartDistance;\n"+
        "uniform float uTime;\n"+
        "/*UNIFORMS*/\n"+
        "\n"+
        "void main() {\n"+
        "  gl_Position = view_proj_matrix * rm_Vertex;\n"+
        "  vTextureCoord = rm_TexCoord0;\n"+
        "  vNormal = rm_Normal;\n"+
        "  vSlopeCoeff = clamp( 4.0*dot(vNormal, normalize(vec3(1.0, 0.0, 0.13))), 0.0, 1.0);\n"+
        "  vSlopeCoeff2 = clamp( 14.0*dot(vNormal, normalize(vec3(-1.0, 0.0, -0.2))), 0.0, 1.0);\n" +
        "  vUpwindTexCoord = vTextureCoord * vec2(100.0, 10.0);\n"+
        "  vUpwindTexCoord.y += uTime;\n"+
        "  vDetailCoord1 = rm_TexCoord0 * vec2(100.0, 100.0);\n"+
        "  vLeewardTexCoord2 = vTextureCoord * vec2(20.0, 30.0);\n"+
        "  vLeewardTexCoord2.y += uTime;\n"+
        "  vWindSpotsTexCoord = vTextureCoord * vec2(1.5, 1.5);\n"+
        "  vWindSpotsTexCoord.x += uTime * 0.1;\n"+
        "  vFogAmount = clamp((length(gl_Position) - fogStartDistance) / fogDistance, 0.0, 1.0);\n"+
        "  vDetailFade = 1.0 - clamp((length(gl_Position) - detailStartDistance) / detailDistance, 0.0, 1.0);\n"+
        "}";

        // Detail channels are centred by subtracting 0.5 so they can brighten or darken, and
        // vDetailFade shrinks them to zero far away. The base colour is the red channel of
        // sTexture times uColor. Dust waves are weighted by slope and uDustOpacity, then removed
        // wherever the wind-spot red value is 0.2 or more (r*5 clamps to 1). vSlopeCoeff2 chooses
        // between the two detail values. A shadow-map channel of 0 gives uShadowColor and 1 leaves
        // the colour as it is. Fog finally blends towards uFogColor.
        this.fragmentShaderCode =
        "precision mediump float;\n"+
        "varying vec2 vTextureCoord;\n"+
        "varying vec3 vNormal;\n"+
        "varying float vSlopeCoeff;\n"+
        "varying float vSlopeCoeff2;\n"+
        "varying vec2 vUpwindTexCoord;\n"+
        "varying vec2 vLeewardTexCoord2;\n"+
        "varying vec2 vWindSpotsTexCoord;\n"+
        "varying vec2 vDetailCoord1;\n"+
        "varying float vFogAmount;\n"+
        "varying float vDetailFade;\n"+
        "uniform sampler2D sTexture;\n"+
        "uniform sampler2D sDust;\n"+
        "uniform sampler2D sDetail1;\n"+
        "uniform float uDustOpacity;\n"+
        "uniform vec4 uColor;\n"+
        "uniform vec4 uFogColor;\n"+
        "uniform vec4 uShadowColor;\n"+
        "uniform vec4 uWavesColor;\n"+
        "/*UNIFORMS*/\n"+

        "void main() {\n"+

        // Sample the dust texture
        "  vec4 windward = texture2D(sDust, vUpwindTexCoord);\n"+
        "  vec4 leeward2 = texture2D(sDust, vLeewardTexCoord2);\n"+
        "  vec4 detailColor = texture2D(sDetail1, vDetailCoord1);" +
        "  float detail1 = detailColor.g - 0.5;\n" +
        "  float detail2 = detailColor.r - 0.5;\n" +
        "  detail1 *= vDetailFade;\n" +
        "  detail2 *= vDetailFade;\n" +

        "  vec4 textureData = texture2D(sTexture, vTextureCoord);\n"+
        // Calculate color
        "  gl_FragColor = textureData.r * uColor;\n"+
        "  vec4 waves = windward * uDustOpacity * vSlopeCoeff;\n"+
        "  waves += leeward2 * uDustOpacity * vSlopeCoeff2;\n"+
        // Protect the wind spots
        "  waves *= 1.0 - clamp(texture2D(sDust, vWindSpotsTexCoord).r * 5.0, 0.0, 1.0);\n"+
        "  gl_FragColor += waves * uWavesColor;\n"+
        // Add detail texture causing disturbance on a slope
        "  gl_FragColor.rgb += mix(detail2, detail1, vSlopeCoeff2);\n"+
        // Multiplying by the shadow texture
        "  gl_FragColor *= mix(uShadowColor, vec4(1.0, 1.0, 1.0, 1.0), textureData[/*LM_INDEX*/]);"+
        // Fog 
        "  gl_FragColor = mix(gl_FragColor, uFogColor, vFogAmount);\n" +
        "   /*POST_FRAGMENT*/;\n"+
        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        // The base class looks up its own handles first. Every name here must match an identifier
        // in the shader source strings exactly.
        super.fillUniformsAttributes();
        // rm_Normal is a vertex attribute, so it is fetched with getAttrib, unlike the uniform
        // lookups that follow.
        rm_Normal = getAttrib("rm_Normal");
        sDust = getUniform("sDust");
        uTime = getUniform("uTime");
        uDustOpacity = getUniform("uDustOpacity");
        sDetail1 = getUniform("sDetail1");
        uColor = getUniform("uColor");
        uFogColor = getUniform("uFogColor");
        uShadowColor = getUniform("uShadowColor");
        uWavesColor = getUniform("uWavesColor");
        fogStartDistance = getUniform("fogStartDistance");
        fogDistance = getUniform("fogDistance");
        detailStartDistance = getUniform("detailStartDistance");
        detailDistance = getUniform("detailDistance");
    }
}
