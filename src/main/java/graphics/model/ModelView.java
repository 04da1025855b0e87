/*
 * Plays a ModelData. setFrames picks a frame range, and each update call advances the frame by the
 * time passed and then draws the current frame as triangles. Float buffers are built lazily and
 * then reused: one per frame on its first draw, plus one shared buffer of texture coordinates.
 */
package graphics.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays a ModelData: draws one key frame as textured triangles through the GL the model was
 * loaded with, stepping through the chosen frame range at frameDuration seconds per frame.
 */
public class ModelView {

    private final ModelData data;
    private final float frameDuration;
    private final FloatBuffer[] vertexBuffers;
    private FloatBuffer texCoordBuffer;
    private int from, to, current;
    private float elapsed;

    public ModelView(ModelData data, float frameDuration) {
        this.data = data;
        this.frameDuration = frameDuration;
        this.vertexBuffers = new FloatBuffer[data.parts.length];
    }

    public void setFrames(int from, int to) {
        this.from = from;
        this.to = to;
        current = from;
        elapsed = 0;
    }

    public void update(float deltaTime) {
        // A single-frame range or a duration of zero or less freezes the frame at current.
        // Otherwise the loop may step several times in one call: with duration 0.1, elapsed 0.05
        // and deltaTime 0.27 it steps three times and leaves 0.02, and over range 2..4 from frame
        // 3 it goes 4, then 2, then 3.
        if (to > from && frameDuration > 0) {
            elapsed += deltaTime;
            while (elapsed >= frameDuration) {
                elapsed -= frameDuration;
                current = current < to ? current + 1 : from;
            }
        }
        if (vertexBuffers[current] == null) {
            vertexBuffers[current] = toFloatBuffer(data.parts[current].vertices);
        }
        if (texCoordBuffer == null) {
            texCoordBuffer = toFloatBuffer(data.texCoords);
        }
        GL10 gl = data.gl;
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[current]);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        // The vertex count is vertices.length / 3 because each vertex holds x, y and z.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, data.parts[current].vertices.length / 3);
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // GL reads these arrays outside the Java heap, so the buffer is direct and in native byte
        // order. position(0) rewinds it after put, so drawing starts at the first float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
