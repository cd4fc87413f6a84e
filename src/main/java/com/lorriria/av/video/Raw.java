/*
 * Holds GLSL ES shader sources as strings: a pass-through vertex shader, one that applies a
 * texture transform, a plain texture fragment shader, a YUV to RGB fragment shader, and
 * flat-colored point shaders for landmarks. The texture shaders pair through the shared varying
 * vTextureCoord, so a program must link a vertex shader that writes it with a fragment shader that
 * reads it. vertex_shader_texmat multiplies the whole four-component coordinate by uTexMatrix
 * before taking xy, so aTextureCoord's w must be 1 for the matrix translation to apply.
 */
package com.lorriria.av.video;

public class Raw {

    /**
     * Samples a regular sampler2D, so it cannot read the GL_TEXTURE_EXTERNAL_OES camera texture
     * directly; it suits textures already in 2D form.
     */
    public static String fragment_shader =
          "precision mediump float; //指定默认精度\n"
        + "\n"
        + "varying vec2 vTextureCoord;\n"
        + "uniform sampler2D uTexture;\n"
        + "\n"
        + "void main() {\n"
        + "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
        + "}";

    /**
     * Y comes from the red channel of y_texture; V comes from the red channel and U from the alpha
     * channel of uv_texture, which matches NV21's V-then-U byte pairs when the chroma plane is
     * uploaded as luminance-alpha data. Chroma is shifted by 0.5 to centre it on zero, so y=0.5
     * with sampled u and v of 0.5 gives gray (0.5, 0.5, 0.5).
     */
    public static String fragment_shader_yuv =
          "precision highp float;\n"
        + "varying vec2 vTextureCoord;\n"
        + "uniform sampler2D y_texture;\n"
        + "uniform sampler2D uv_texture;\n"
        + "void main(void) {\n"
        + "    float y, u, v, r, g, b;\n"
        + "    y = texture2D(y_texture, vTextureCoord).r;\n"
        + "    u = texture2D(uv_texture, vTextureCoord).a - 0.5;\n"
        + "    v = texture2D(uv_texture, vTextureCoord).r - 0.5;\n"
        + "    r = y + 1.370705 * v;\n"
        + "    g = y - 0.337633 * u - 0.698001 * v;\n"
        + "    b = y + 1.732446 * u;\n"
        + "    gl_FragColor = vec4(r, g, b, 1.0);\n"
        + "}";

    /**
     * 基本的变换
     */
    public static String vertex_shader_base = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "\n"
            + "varying vec2 vTextureCoord;\n"
            + "\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = aTextureCoord.xy;\n"
            + "}";
    /**
     * texture需要处理的变化矩阵
     * <p>
     * 需要使用            mSurfaceTexture.getTransformMatrix(mTexMatrix);
     * 以获取 TransformMatrix
     */
    public static String vertex_shader_texmat = "uniform mat4 uTexMatrix;  // Texture 的变换矩阵 （只对texture变形）\n"
            + "\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "\n"
            + "varying vec2 vTextureCoord;\n"
            + "\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}";

    /**--------------------Landmark -----------------------*/
    public static String facelandmark_fragement = "precision mediump float;\n"
            + "\n"
          + "uniform highp vec3 previewColor;\n"
            + "\n"
            + " void main(){\n"
            + "\n"
            + "     gl_FragColor = vec4(previewColor, 1.0);\n"
            + " }";
    /**
     * No transform is applied, so positions must already be in clip coordinates (-1 to 1), and
     * each point is drawn 1.5 pixels wide. Pairs with facelandmark_fragement, which fills with
     * previewColor.
     */
    public static String facelandmark_vertex = "attribute vec4 position;\n"
            + "\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "\n"
            + "\tgl_Position = position;\n"
            + "\tgl_PointSize = 1.5;\n"
            + "}";

    /**
     * Same as facelandmark_vertex but with 3-pixel points; the text after main is GLSL comments
     * and compiles to nothing.
     */
    public static String vertex_shader_landmark = "attribute vec4 aPosition;\n"
            + "//attribute vec4 aTextureCoord;\n"
            + "//varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    gl_PointSize = 3.0;\n"
            + "\n"
            + "//    vTextureCoord = aTextureCoord.xy;\n"
            + "}\n"
            + "\n"
            + "//attribute vec4 aPosition;\n"
            + "//attribute vec4 aTextureCoord;\n"
            + "//\n"
            + "//varying vec2 vTextureCoord;\n"
            + "//\n"
            + "//void main() {\n"
            + "//    gl_Position = aPosition;\n"
            + "//    vTextureCoord = aTextureCoord.xy;\n"
            + "//}";


    /**
     * Fills every fragment with the uniform previewColor at full opacity; the commented texture
     * lines are ignored by the compiler.
     */
    public static String fragment_shader_landmark = "precision highp float; //指定默认精度\n"
            + "\n"
            + "//varying vec2 vTextureCoord;\n"
            + "\n"
            + "uniform highp vec3 previewColor;\n"
            + "//uniform sampler2D uTexture;\n"
            + "\n"
            + "void main(){\n"
            + "    gl_FragColor = vec4(previewColor, 1.0);\n"
            + "//    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "//    gl_FragColor = texture2D(uTexture, gl_PointCoord);\n"
            + "}\n"
            + "\n"
            + "\n"
            + "//varying vec2 vTextureCoord;\n"
            + "//uniform sampler2D uTexture;\n"
            + "//\n"
            + "//void main() {\n"
            + "//    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "//}";

}
