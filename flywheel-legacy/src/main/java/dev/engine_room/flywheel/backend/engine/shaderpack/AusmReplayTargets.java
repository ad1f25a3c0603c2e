/*
 * Wraps the AUSM read-side deferred framebuffer and the storage buffers captured at construction,
 * and gives replay passes texture ids, sizes, images and buffer bindings. Its flip map is the
 * state it shares with AusmReplayPasses: readAltScratch snapshots which attachments are flipped,
 * and readAlt writes a chosen set back before a pass runs. matches tells whether the captured
 * framebuffer and buffer set are still the ones the context currently holds.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.fbo.DeferredFramebuffer;
import com.luna.ausm.impl.pipeline.resource.ShaderStorageBufferSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Map;

import org.lwjgl.opengl.GL45;

/** Exposes only Flywheel's declared surface over AUSM's live read-side resources. */
final class AusmReplayTargets implements DeferredReplayTargets, DeferredReplayBuffers {
    private final DeferredFramebuffer framebuffer;
    private final PipelineContext context;
    private final ShaderStorageBufferSet storage;
    private final Map<Attachment, int[]> banks;
    private final Map<Attachment, Boolean> flips;
    private final IntSet frameAlt = new IntOpenHashSet();
    private final Int2ObjectOpenHashMap<DeferredReplayTargets.Target> targets = new Int2ObjectOpenHashMap<>();

    /**
     * banks and flips are the framebuffer's own map objects, so reads and writes through them
     * reach AUSM's state directly.
     */
    AusmReplayTargets(PipelineContext context) {
        this.context = context;
        this.framebuffer = context.pingPongManager.getReadBuffer();
        this.storage = context.shaderStorageBuffers;
        this.banks = framebuffer.colorTextures;
        this.flips = framebuffer.flippedTextures;
    }

    /**
     * Compares by identity, so a read buffer or storage set that has been replaced yields false.
     */
    boolean matches(PipelineContext context) {
        return framebuffer == context.pingPongManager.getReadBuffer() && storage == context.shaderStorageBuffers;
    }

    @Override public int width() { return framebuffer.getWidth(); }
    @Override public int height() { return framebuffer.getHeight(); }
    @Override public int depth() { return framebuffer.getDepthTexture(); }
    @Override public int opaqueDepth() { return framebuffer.getDepthSamplerTexture(0); }
    @Override public int image(String name) { return context.shaderImages.textureId(name); }
    @Override public int frame() { return (int) context.pipelineFrameId; }
    @Override public int buffer(int binding) { return storage.glBufferId(binding); }
    /**
     * Points a storage binding at another GL buffer handle by writing into the set's map.
     */
    @Override public void replace(int binding, int handle) { storage.glBuffers.put(binding, handle); }

    /**
     * A Bank wrapper is created on first use for each color index and cached; it shares the
     * framebuffer's texture pair array.
     */
    @Override
    public DeferredReplayTargets.Target get(int index) {
        var target = targets.get(index);
        if (target == null) {
            target = new Bank(banks.get(Attachment.fromColorIndex(index)));
            targets.put(index, target);
        }
        return target;
    }

    /**
     * Returns the same set instance on every call, cleared and then refilled from the flags that
     * are true, so each call overwrites the result of the previous one.
     */
    IntSet readAltScratch() {
        frameAlt.clear();
        for (var entry : flips.entrySet()) if (entry.getValue()) frameAlt.add(entry.getKey().getIndex());
        return frameAlt;
    }

    /**
     * Sets a flag for every attachment that has a bank, true when its index is in expected and
     * false otherwise; flags for attachments without a bank are left as they were.
     */
    void readAlt(IntSet expected) {
        for (var attachment : banks.keySet()) flips.put(attachment, expected.contains(attachment.getIndex()));
    }

    int framebuffer() { return framebuffer.getFramebufferId(); }

    /**
     * Index 0 of the pair is main and index 1 is alt; format asks GL for main's level 0 internal
     * format on each call.
     */
    private record Bank(int[] textures) implements DeferredReplayTargets.Target {
        @Override public int main() { return textures[0]; }
        @Override public int alt() { return textures[1]; }
        @Override public int format() { return GL45.glGetTextureLevelParameteri(main(), 0, GL45.GL_TEXTURE_INTERNAL_FORMAT); }
    }
}
