/*
 * Builds a unit quad on the GPU once. It holds four vertices of five floats each and six indices
 * forming two triangles, kept in a vertex array with its element buffer. bind makes it current for
 * an indexed draw with unsigned int indices, and delete frees the vertex array and both buffers.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryUtil;

final class DeferredReplayQuad {
    private final GlVertexArray vao = GlVertexArray.create();
    private final GlBuffer vertices = new GlBuffer(GlBufferUsage.STATIC_DRAW);
    private final GlBuffer indices = new GlBuffer(GlBufferUsage.STATIC_DRAW);

    DeferredReplayQuad() {
        // Four vertices of 20 bytes each take 80 bytes.
        var vertexData = MemoryBlock.malloc(4L * 20L);
        var indexData = MemoryBlock.malloc(6L * Integer.BYTES);
        try {
            var corners = new float[] {
                    0, 0,
                    1, 0,
                    1, 1,
                    0, 1
            };
            for(var i = 0; i < 4; i++) {
                var address = vertexData.ptr() + i * 20L;
                MemoryUtil.memPutFloat(address, corners[i * 2]);
                MemoryUtil.memPutFloat(address + 4L, corners[i * 2 + 1]);
                // A z of 0 lets the position be read as a three-component attribute.
                MemoryUtil.memPutFloat(address + 8L, 0.0F);
                // Texture coordinates follow the corner positions.
                MemoryUtil.memPutFloat(address + 12L, corners[i * 2]);
                MemoryUtil.memPutFloat(address + 16L, corners[i * 2 + 1]);
            }
            // The two triangles share the 0 to 2 diagonal: (0,0)-(1,0)-(1,1) and
            // (0,0)-(1,1)-(0,1).
            var order = new int[] {0, 1, 2, 0, 2, 3};
            for(var i = 0; i < 6; i++) {
                MemoryUtil.memPutInt(indexData.ptr() + i * 4L, order[i]);
            }
            vertices.upload(vertexData);
            indices.upload(indexData);
        } finally {
            // The staging blocks are freed in the finally whether or not an upload throws.
            vertexData.free();
            indexData.free();
        }

        // Binding 0 has a stride of 20 bytes, matching the vertex layout written above.
        vao.bindVertexBuffer(0, vertices.handle(), 0L, 20);
        GL45.glVertexArrayAttribFormat(vao.handle(), 0, 3, GL11.GL_FLOAT, false, 0);
        GL45.glVertexArrayAttribBinding(vao.handle(), 0, 0);
        GL45.glEnableVertexArrayAttrib(vao.handle(), 0);
        // Attribute 8 reads the two floats at byte offset 12, after the three position floats.
        GL45.glVertexArrayAttribFormat(vao.handle(), 8, 2, GL11.GL_FLOAT, false, 12);
        GL45.glVertexArrayAttribBinding(vao.handle(), 8, 0);
        GL45.glEnableVertexArrayAttrib(vao.handle(), 8);
        // The element buffer is recorded in the vertex array, so bind alone is enough for the
        // indexed indirect draw.
        vao.setElementBuffer(indices.handle());
    }

    void bind() {
        vao.bindForDraw();
    }

    void delete() {
        vao.delete();
        vertices.delete();
        indices.delete();
    }
}
