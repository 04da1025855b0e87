/*
 * Reads a model stream in one pass into a ModelData, filling the texture coordinates first and
 * then one Part per frame, in file order.
 */
package graphics.model;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads a model file, all big-endian: int frameCount, int vertexCount, vertexCount*2 floats of
 * texture coordinates, then frameCount blocks of vertexCount*3 floats of vertex positions.
 */
public class ModelLoader {

    public static ModelData load(GL10 gl, InputStream in) throws IOException {
        // The buffer spares the underlying stream a small read for every float. The stream is left
        // open for the caller.
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // With frameCount 2 and vertexCount 3, load reads 6 texture floats and then two parts of 9
        // floats each, which is 104 bytes including the header.
        int frameCount = data.readInt();
        int vertexCount = data.readInt();
        ModelData model = new ModelData();
        model.gl = gl;
        model.texCoords = readFloats(data, vertexCount * 2);
        model.parts = new ModelData.Part[frameCount];
        for (int i = 0; i < frameCount; i++) {
            ModelData.Part part = new ModelData.Part();
            part.vertices = readFloats(data, vertexCount * 3);
            model.parts[i] = part;
        }
        return model;
    }

    private static float[] readFloats(DataInputStream data, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = data.readFloat();
        }
        return values;
    }
}
