package graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * An OpenGL ES 1.0 texture made from a bitmap. The constructor uploads the bitmap and leaves the
 * texture bound to GL_TEXTURE_2D.
 */
public class Texture {

    /** Minification and magnification filters, each with its GL value. */
    public enum TextureFilter {
        Linear(GL10.GL_LINEAR);

        final int glValue;

        TextureFilter(int glValue) {
            this.glValue = glValue;
        }
    }

    /** Wrap modes for the S and T coordinates, each with its GL value. */
    public enum TextureWrap {
        ClampToEdge(GL10.GL_CLAMP_TO_EDGE);

        final int glValue;

        TextureWrap(int glValue) {
            this.glValue = glValue;
        }
    }

    public Texture(GL10 gl, Bitmap bitmap, TextureFilter minFilter, TextureFilter magFilter,
            TextureWrap uWrap, TextureWrap vWrap) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter.glValue);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter.glValue);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, uWrap.glValue);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, vWrap.glValue);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
