/*
 * Presents OptiFine's eight colour targets and its depth textures to the replay code, and owns
 * three storage buffers. Each Bank looks up its main and alternate texture in OptiFine's list on
 * every call, so it follows textures that OptiFine recreates. readAlt and applyReadAlt convert
 * between OptiFine's flip flags and a set of target indices read from the alternate bank. Buffer 0
 * is the per-pixel capture buffer, which resize keeps at the render size; buffers 1 and 2 have
 * fixed sizes.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import it.unimi.dsi.fastutil.ints.IntSet;

import net.optifine.shaders.FlipTextures;
import net.optifine.shaders.Shaders;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL45;

/** OptiFine-owned replay targets; Flywheel retains only its compact storage. */
final class OptifineReplayTargets implements DeferredReplayTargets, DeferredReplayBuffers, AutoCloseable {
    private static final int COLOR_TARGETS = 8;
    private final DeferredReplayTargets.Target[] targets = new DeferredReplayTargets.Target[COLOR_TARGETS];
    /**
     * Index 0 is the capture buffer, 1 a 2 MiB buffer and 2 a 16-byte buffer. A 0 handle marks an
     * empty slot, which close skips.
     */
    private final int[] buffers = new int[3];
    private int width;
    private int height;

    OptifineReplayTargets() {
        for (int index = 0; index < targets.length; index++) {
            targets[index] = new Bank(index);
        }
        // If anything fails, the buffers allocated so far are deleted before the exception is
        // rethrown.
        try {
            buffers[1] = allocate(2L * 1024L * 1024L);
            buffers[2] = allocate(16);
            resize();
        } catch (RuntimeException | Error exception) {
            close();
            throw exception;
        }
    }

    private static int allocate(long size) {
        int buffer = GL45.glCreateBuffers();
        // Storage has a fixed size with no flags, so resize replaces the buffer instead of growing
        // it.
        GL45.glNamedBufferStorage(buffer, size, 0);
        return buffer;
    }

    boolean resize() {
        int nextWidth = Shaders.renderWidth;
        int nextHeight = Shaders.renderHeight;
        // A zero handle in buffers[0] forces allocation on the first call even if the size already
        // matches.
        if (buffers[0] != 0 && width == nextWidth && height == nextHeight) {
            return false;
        }
        if (nextWidth <= 0 || nextHeight <= 0) {
            throw new IllegalStateException("OptiFine replay targets are not initialized");
        }
        // One 4-byte capture entry per pixel.
        int capture = allocate((long) nextWidth * nextHeight * 4L);
        if (buffers[0] != 0) {
            GL15.glDeleteBuffers(buffers[0]);
        }
        buffers[0] = capture;
        width = nextWidth;
        height = nextHeight;
        return true;
    }

    @Override public int width() { return width; }

    @Override public int height() { return height; }

    @Override public int depth() { return Shaders.dfbDepthTextures.get(0); }

    @Override public int opaqueDepth() { return Shaders.dfbDepthTextures.get(1); }

    @Override public int buffer(int binding) { return buffers[binding]; }

    /**
     * Stores the handle without deleting the previous one; close deletes whatever handles are
     * stored.
     */
    @Override public void replace(int binding, int buffer) { buffers[binding] = buffer; }

    @Override public DeferredReplayTargets.Target get(int index) {
        if (index >= COLOR_TARGETS) {
            throw new UnsupportedOperationException("OptiFine 1.12 exposes only eight colour targets");
        }
        return targets[index];
    }

    void readAlt(IntSet output) {
        output.clear();
        boolean[] flips = Shaders.dfbColorTexturesFlip.flips;
        for (int index = 0; index < flips.length; index++) {
            if (flips[index]) {
                output.add(index);
            }
        }
    }

    /** Flips OptiFine's colour targets until exactly the given targets read from their alternate bank. */
    void applyReadAlt(IntSet readAlt) {
        FlipTextures flip = Shaders.dfbColorTexturesFlip;
        boolean[] flips = flip.flips;
        for (int index = 0; index < flips.length; index++) {
            if (flips[index] != readAlt.contains(index)) {
                flip.flip(index);
            }
        }
    }

    @Override public void close() {
        for (int buffer : buffers) {
            if (buffer != 0) {
                GL15.glDeleteBuffers(buffer);
            }
        }
    }

    private record Bank(int index) implements DeferredReplayTargets.Target {
        @Override public int main() { return Shaders.dfbColorTextures.get(index); }

        /**
         * Alternate textures follow the eight main ones in OptiFine's list, so target 3 pairs
         * entries 3 and 11.
         */
        @Override public int alt() { return Shaders.dfbColorTextures.get(index + COLOR_TARGETS); }

        @Override public int format() { return GL45.glGetTextureLevelParameteri(main(), 0, GL11.GL_TEXTURE_INTERNAL_FORMAT); }
    }
}
