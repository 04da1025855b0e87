package graphics.model;

import javax.microedition.khronos.opengles.GL10;

/**
 * A key-framed model: one part per key frame, each holding x,y,z per vertex as a triangle list,
 * and one set of u,v texture coordinates shared by all frames. It also keeps the GL it was
 * loaded with, which ModelView draws through.
 */
public class ModelData {

    /** One key frame of the model. */
    public static class Part {
        public float[] vertices;
    }

    public Part[] parts;
    public float[] texCoords;
    GL10 gl;
}
