/*
 * Lets a vertex buffer describe where its terrain data lives, either in its own GL buffer or in a
 * range of a shared VboRegion. It also overwrites field_177364_c with the range size whenever
 * region-backed data is uploaded.
 */
package dev.engine_room.flywheel.backend.mixin.mod.optifine;

import dev.engine_room.flywheel.backend.engine.shaderpack.OptifineTerrainBuffer;
import dev.engine_room.flywheel.backend.engine.shaderpack.TerrainBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.optifine.render.VboRange;
import net.optifine.render.VboRegion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VertexBuffer.class)
public abstract class VertexBufferMixin implements OptifineTerrainBuffer {
    @Shadow
    private int field_177365_a;

    @Shadow
    private int field_177364_c;

    @Shadow
    @Final
    private VertexFormat field_177363_b;

    @Shadow(remap = false)
    private VboRegion vboRegion;

    @Shadow(remap = false)
    private VboRange vboRange;

    @Inject(method = "bufferData", at = @At("RETURN"), require = 1)
    private void flw$regionCount(ByteBuffer data, CallbackInfo ci) {
        if (vboRegion != null) {
            // Applies only to region-backed buffers, replacing the value field_177364_c held when
            // bufferData returned with the size of the buffer's range.
            field_177364_c = vboRange.getSize();
        }
    }

    @Override
    public TerrainBuffer.Slice flywheel$sourceSlice() {
        // The cast reaches TerrainBuffer's three-argument flywheel$sourceSlice overload.
        var self = (TerrainBuffer) this;
        if (vboRegion == null) {
            // A buffer without a region reports its own id field_177365_a at offset 0, flagged
            // false.
            return self.flywheel$sourceSlice(field_177365_a, 0, false);
        }
        // The offset is the range position times the format's func_177338_f(), widened to long
        // before multiplying; for example, position 100 with a result of 28 gives 2800, and true
        // flags the region case.
        return self.flywheel$sourceSlice(vboRegion.glBufferId, (long) vboRange.getPosition() * field_177363_b.func_177338_f(), true);
    }
}
