/*
 * Records the terrain draws that the host mod issues for the translucent layer inside nested
 * capture scopes, so other code in this package can read them back through slices(). A caller
 * opens a Scope with begin(), picks the layer with layer(), feeds each draw through capture(), and
 * closes the Scope, which makes the enclosing scope current again. Scopes form a stack whose
 * objects are pooled by depth and reused. The static current scope is shared state read by
 * bindFallback(), capturing(), captured() and slices(), and a separate epoch counter is advanced
 * by retireBuffers().
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.impl.pipeline.PipelineContext;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrays;

import java.util.Arrays;

import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.fml.common.Loader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL40;

public final class NothiriumTerrain {
    /**
     * Innermost open scope, or null outside any scope; every static query below reads it.
     */
    private static Scope current;
    /**
     * Pool of Scope objects indexed by nesting depth; depth equals the number of open scopes, so
     * scopes.get(depth) is the next one to hand out.
     */
    private static final ObjectArrayList<Scope> scopes = new ObjectArrayList<>();
    private static int depth;
    /**
     * Counter advanced by retireBuffers() and exposed through bufferEpoch(); nothing here ever
     * lowers it.
     */
    private static long bufferEpoch;

    private NothiriumTerrain() {
    }

    public static boolean enabled() {
        return hostActive() && GuestRendering.ownsTranslucentChunks();
    }

    public static boolean hostActive() {
        return Loader.isModLoaded("nothirium") && GuestRenderPass.active();
    }

    /**
     * Reuses the pooled Scope at the current depth, creating it only the first time that depth is
     * reached, then resets its per-scope fields and links it to the enclosing scope. Scopes must
     * be closed in reverse order of opening, because close() only decrements depth and restores
     * the linked scope.
     */
    public static Scope begin() {
        if (depth == scopes.size()) {
            scopes.add(new Scope());
        }
        var scope = scopes.get(depth++);
        scope.previous = current;
        scope.layer = null;
        scope.captured = false;
        scope.renderType = 0;
        scope.fallbackId = 0;
        return current = scope;
    }

    public static void layer(BlockRenderLayer layer) {
        layer(layer, 0, (short) 0);
    }

    /**
     * Does nothing outside a scope. The layer is kept only when it is translucent, the guest owns
     * translucent chunks, the shadow pass is either inactive or replayed, and the bloom
     * attenuation pass is not running; otherwise it is cleared and capturing() turns false.
     */
    public static void layer(BlockRenderLayer layer, int fallbackId, short renderType) {
        if (current == null) {
            return;
        }

        current.layer = layer == BlockRenderLayer.TRANSLUCENT
                && GuestRendering.ownsTranslucentChunks()
                && (!GuestRenderPass.shadowActive() || GuestRendering.replaysShadowTerrain())
                && !PipelineContext.getInstance().isBloomTranslucentAttenuationPass()
                ? layer : null;
        // Once set, captured stays true for the rest of the scope even if a later call clears the
        // layer. The id is masked to 16 bits, so 0x12345 becomes 0x2345, while the short
        // renderType is sign-extended, so (short) -1 is stored as -1.
        if (capturing()) {
            current.captured = true;
            current.fallbackId = fallbackId & 0xffff;
            current.renderType = renderType;
        }
    }

    /**
     * Writes (fallbackId, renderType) of the current capture to the ivec2 uniform, or (0, 0) when
     * nothing was captured; a program without that uniform returns a negative location and is
     * skipped.
     */
    static void bindFallback(GlProgram program) {
        int location = program.getUniformLocation("_flw_terrainFallbackMaterial");
        if (location >= 0) {
            GL20.glUniform2i(location, captured() ? current.fallbackId : 0, captured() ? current.renderType : 0);
        }
    }

    public static boolean capturing() {
        return current != null && current.layer == BlockRenderLayer.TRANSLUCENT;
    }

    public static boolean captured() {
        return current != null && current.captured;
    }

    static Scope slices() {
        return current;
    }

    /**
     * Expects an open scope and a part that is a NativeTerrainBuffer. Any draw outside the
     * supported layout throws rather than being recorded in a form the readers of the scope could
     * not interpret.
     */
    public static void capture(Object part, int primitive, int first, int count, int buffer, int stride,
                               int x, int y, int z) {
        // Only quads, or patches of four vertices, in one of the two known vertex strides are supported.
        if (primitive != GL11.GL_QUADS && primitive != GL40.GL_PATCHES || count % 4 != 0
                || primitive == GL40.GL_PATCHES && GL11.glGetInteger(GL40.GL_PATCH_VERTICES) != 4
                || stride != 28 && stride != 56) {
            throw new UnsupportedOperationException("Native Nothirium terrain layout changed");
        }
        current.add((NativeTerrainBuffer) part, buffer, first, count, stride, x, y, z);
    }

    public static void retireBuffers() {
        bufferEpoch++;
    }

    static long bufferEpoch() {
        return bufferEpoch;
    }

    /**
     * Append-only list of captured draws: owners[i] holds the buffer object of draw i and draws
     * holds its seven ints starting at i * STRIDE, so both arrays must stay the same length in
     * draws.
     */
    public static final class Scope implements AutoCloseable {
        // Each draw is packed as: buffer, first vertex, count, stride, x, y, z.
        private static final int STRIDE = 7;
        /**
         * Scope that was current when this one was opened; close() makes it current again.
         */
        private Scope previous;
        private NativeTerrainBuffer[] owners = new NativeTerrainBuffer[16];
        private int[] draws = new int[112];
        private int size;
        private BlockRenderLayer layer;
        private boolean captured;
        private int fallbackId;
        private int renderType;

        private Scope() {
        }

        public boolean captured() {
            return this.captured;
        }

        boolean isEmpty() {
            return this.size == 0;
        }

        int size() {
            return this.size;
        }

        NativeTerrainBuffer owner(int index) {
            return owners[index];
        }

        int buffer(int index) {
            return draws[index * STRIDE];
        }

        /**
         * Byte offset of the first vertex, computed as first vertex times stride and widened to
         * long before multiplying so it cannot overflow int; first 8 with stride 28 gives 224.
         */
        long offset(int index) {
            return (long) draws[index * STRIDE + 1] * stride(index);
        }

        int count(int index) {
            return draws[index * STRIDE + 2];
        }

        int stride(int index) {
            return draws[index * STRIDE + 3];
        }

        int x(int index) {
            return draws[index * STRIDE + 4];
        }

        int y(int index) {
            return draws[index * STRIDE + 5];
        }

        int z(int index) {
            return draws[index * STRIDE + 6];
        }

        private void add(NativeTerrainBuffer owner,
                         int buffer, int first, int count, int stride, int x, int y, int z) {
            // When full, owners grows to at least size + 1 and draws is resized to owners.length *
            // STRIDE, keeping the two arrays aligned; the initial 112 ints hold exactly 16 draws.
            if (this.size == owners.length) {
                owners = ObjectArrays.grow(owners, this.size + 1);
                draws = IntArrays.grow(draws, owners.length * STRIDE);
            }
            owners[this.size] = owner;
            int base = this.size++ * STRIDE;
            draws[base] = buffer;
            draws[base + 1] = first;
            draws[base + 2] = count;
            draws[base + 3] = stride;
            draws[base + 4] = x;
            draws[base + 5] = y;
            draws[base + 6] = z;
        }

        /**
         * Nulls only the used owner slots so a pooled scope does not keep buffers reachable; stale
         * ints in draws are left because size bounds every read.
         */
        void clear() {
            Arrays.fill(owners, 0, size, null);
            size = 0;
        }

        /**
         * Besides clearing, this pops the scope: the enclosing scope becomes current and this pool
         * slot is free for the next begin().
         */
        @Override
        public void close() {
            clear();
            NothiriumTerrain.current = previous;
            previous = null;
            NothiriumTerrain.depth--;
        }
    }
}
