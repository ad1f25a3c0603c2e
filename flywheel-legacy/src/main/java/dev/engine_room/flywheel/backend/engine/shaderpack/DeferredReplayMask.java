/*
 * Builds a per-layer stencil mask from a tile buffer and then limits draws on a native framebuffer
 * to that mask. prepare sizes a stencil-only framebuffer to the target and checks the tile
 * buffer's size. It then runs the tile compute shader and clears the stencil. layer renders the
 * mask shader for one layer index into that stencil, writing 1. draw briefly swaps that stencil
 * into the currently bound draw framebuffer, draws where the stencil equals 1, and then reattaches
 * the native stencil. prepare must run first, because it creates the framebuffer and renderbuffer
 * that layer writes and draw borrows.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

// One tile classification feeds every layer; a stencil plane then isolates each layer's draw.
final class DeferredReplayMask implements AutoCloseable {
    private static final int[] ZERO = {0};
    /**
     * FRONT and BACK list the same seven stencil queries in matching order. restoreStencil reads
     * func, ref and value mask at offsets 0 to 2, the write mask at 3 and the ops at 4 to 6, so
     * reordering either array breaks the restore.
     */
    private static final int[] FRONT = {
            GL11.GL_STENCIL_FUNC,
            GL11.GL_STENCIL_REF,
            GL11.GL_STENCIL_VALUE_MASK,
            GL11.GL_STENCIL_WRITEMASK,
            GL11.GL_STENCIL_FAIL,
            GL11.GL_STENCIL_PASS_DEPTH_FAIL,
            GL11.GL_STENCIL_PASS_DEPTH_PASS
    };
    private static final int[] BACK = {
            GL20.GL_STENCIL_BACK_FUNC,
            GL20.GL_STENCIL_BACK_REF,
            GL20.GL_STENCIL_BACK_VALUE_MASK,
            GL20.GL_STENCIL_BACK_WRITEMASK,
            GL20.GL_STENCIL_BACK_FAIL,
            GL20.GL_STENCIL_BACK_PASS_DEPTH_FAIL,
            GL20.GL_STENCIL_BACK_PASS_DEPTH_PASS
    };

    private final DeferredReplayPlan.Storage abi;
    private final int radius;
    /**
     * Fourteen slots hold two faces times seven values: front at 0 to 6, back at 7 to 13.
     */
    private final int[] stencilState = new int[14];
    private GlProgram tiles;
    private GlProgram mask;
    private int stencil;
    private int framebuffer;
    private int width;
    private int height;
    /**
     * width, height and tileBuffer all start at zero, so the first prepare with a nonzero size
     * allocates.
     */
    private int tileBuffer;
    private boolean stencilEnabled;

    DeferredReplayMask(DeferredReplayPlan.Storage abi, int radius) {
        this.abi = abi;
        this.radius = radius;
        try {
            tiles = DeferredReplayShaders.compute("layer_tiles.comp", this::defines);
            mask = DeferredReplayShaders.graphics("layer_mask.frag", this::defines);
        } catch(RuntimeException | Error error) {
            // If compiling the mask shader fails after the tile shader succeeded, close still
            // deletes the tile program. close skips a null program.
            close();
            throw error;
        }
    }

    /**
     * Both shaders get the same binding, tile shift and radius, so their views of the tile buffer
     * agree.
     */
    private void defines(Compilation compilation) {
        compilation.define("FLW_REPLAY_TILES", Integer.toString(abi.tilesBinding()));
        compilation.define("FLW_REPLAY_TILE_SHIFT", Integer.toString(abi.tileShift()));
        compilation.define("FLW_REPLAY_TILE_RADIUS", Integer.toString(radius));
    }

    void prepare(int width, int height, int tileBuffer) {
        var tileSize = 1 << abi.tileShift();
        // Addition binds tighter than the shift, so this is a ceiling division. With tileShift 4,
        // width 1920 gives (1920 + 15) >> 4 = 120 and height 1080 gives 1095 >> 4 = 68.
        var tileWidth = width + tileSize - 1 >> abi.tileShift();
        var tileHeight = height + tileSize - 1 >> abi.tileShift();
        if(this.width != width || this.height != height || this.tileBuffer != tileBuffer) {
            // The buffer must hold 8 bytes per tile; 120 × 68 tiles need 65280 bytes. The long
            // cast keeps the product from overflowing int. This check runs only when the size or
            // the buffer changes.
            if(GL45C.glGetNamedBufferParameteri64(tileBuffer, GL15C.GL_BUFFER_SIZE) < (long) tileWidth * tileHeight * 8L) {
                throw new IllegalStateException("Replay tile storage needs counts and dilation scratch");
            }
            this.tileBuffer = tileBuffer;
            // A new tile buffer alone only updates the field. GL objects are rebuilt only when the
            // size changes.
            if(this.width != width || this.height != height) {
                release();
                this.width = width;
                this.height = height;
                stencil = GL45C.glCreateRenderbuffers();
                GL45C.glNamedRenderbufferStorage(stencil, GL30.GL_STENCIL_INDEX8, width, height);
                framebuffer = GL45C.glCreateFramebuffers();
                GL45C.glNamedFramebufferRenderbuffer(framebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, stencil);
                // With no color buffers the framebuffer holds stencil only, so completeness
                // depends on the stencil renderbuffer alone.
                GL45C.glNamedFramebufferDrawBuffer(framebuffer, GL11.GL_NONE);
                GL45C.glNamedFramebufferReadBuffer(framebuffer, GL11.GL_NONE);
                if(GL45C.glCheckNamedFramebufferStatus(framebuffer, GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Incomplete deferred replay tile mask");
                }
            }
        }
        // The caller's shader storage binding at this index is saved and put back in the finally,
        // even if the dispatch throws.
        var previous = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, abi.tilesBinding());
        try(var state = GlStateTracker.getRestoreState()) {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, abi.tilesBinding(), tileBuffer);
            tiles.bind();
            GL20.glUniform2i(tiles.getUniformLocation("tileCount"), tileWidth, tileHeight);
            // This rounds up so blocks of eight per axis cover every tile; 120 × 68 tiles dispatch
            // 15 × 9 groups.
            GL43.glDispatchCompute((tileWidth + 7) / 8, (tileHeight + 7) / 8, 1);
            // The barrier makes the tile shader's storage writes visible to the mask shader's
            // reads in layer.
            GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);

            // The mask program is bound here only to set its tileCount uniform. Uniform values
            // stay with the program, so layer does not set it again.
            mask.bind();
            GL20.glUniform2i(mask.getUniformLocation("tileCount"), tileWidth, tileHeight);
            var frontWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
            var backWriteMask = GL11.glGetInteger(GL20.GL_STENCIL_BACK_WRITEMASK);
            var scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            // A stencil clear obeys the write mask and the scissor test. Both are opened up for
            // the clear, then the caller's per-face masks and scissor state are put back.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glStencilMask(0xFF);
            GL45C.glClearNamedFramebufferiv(framebuffer, GL11.GL_STENCIL, 0, ZERO);
            GL20.glStencilMaskSeparate(GL11.GL_FRONT, frontWriteMask);
            GL20.glStencilMaskSeparate(GL11.GL_BACK, backWriteMask);
            if(scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
        } finally {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, abi.tilesBinding(), previous);
        }
    }

    void layer(int layerIndex, long command, DeferredReplayQuad quad) {
        // The framebuffer, depth, scissor, alpha, cull, storage binding and stencil state are
        // captured by hand and restored in the outer finally.
        var previousFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        var depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        var depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        var scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        var alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        var cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        var previousTiles = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, abi.tilesBinding());
        saveStencil();
        try(var state = GlStateTracker.getRestoreState();
            var stack = MemoryStack.stackPush()) {
            var viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // The inner finally restores the framebuffer and viewport before the outer finally
            // restores the capabilities.
            try {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                // The viewport matches the stencil size, so the unit quad maps onto the whole
                // mask.
                GL11.glViewport(0, 0, width, height);
                GL11.glDisable(GL11.GL_DEPTH_TEST);
                GL11.glDepthMask(false);
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GL11.glDisable(GL11.GL_ALPHA_TEST);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glEnable(GL11.GL_STENCIL_TEST);
                GL11.glStencilMask(0xFF);
                // With depth testing off, every fragment that reaches the stencil stage takes the
                // depth-pass op and writes 1.
                GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
                GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, abi.tilesBinding(), tileBuffer);
                mask.bind();
                mask.setInt("layerIndex", layerIndex);
                quad.bind();
                // command is a byte offset into the bound indirect draw buffer. The quad's VAO
                // provides the indices.
                GL40.glDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, command);
            } finally {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousFramebuffer);
                GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
            }
        } finally {
            if(depthTest) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            GL11.glDepthMask(depthWrite);
            // Scissor, alpha and cull were only disabled inside the try, so they need re-enabling
            // only when they were on before.
            if(scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
            if(alphaTest) {
                GL11.glEnable(GL11.GL_ALPHA_TEST);
            }
            if(cull) {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, abi.tilesBinding(), previousTiles);
            restoreStencil();
        }
    }

    /**
     * The draw framebuffer must be nonzero, the pass must match the mask size, and the viewport
     * must be exactly 0, 0, width, height. Otherwise this throws before any state changes.
     */
    void draw(DeferredReplayPass pass, long command) {
        var previousFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try(var stack = MemoryStack.stackPush()) {
            var viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            if(previousFramebuffer == 0 || pass.width() != width || pass.height() != height
                    || viewport.get(0) != 0 || viewport.get(1) != 0
                    || viewport.get(2) != width || viewport.get(3) != height) {
                throw new IllegalStateException("Tile-masked replay needs a full offscreen viewport: " + pass.name());
            }
        }
        // Remember the native stencil attachment so it can be restored after borrowing.
        var stencilType = GL45C.glGetNamedFramebufferAttachmentParameteri(
                previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        // With no stencil attachment the name is GL_NONE, which the finally uses to leave the
        // attachment empty.
        var stencilName = stencilType == GL11.GL_NONE
                ? GL11.GL_NONE
                : GL45C.glGetNamedFramebufferAttachmentParameteri(
                previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        var stencilLevel = stencilType == GL11.GL_TEXTURE
                ? GL45C.glGetNamedFramebufferAttachmentParameteri(
                previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL)
                : 0;
        // A restore through glNamedFramebufferTexture cannot bring back a layered binding, a layer
        // or a cube face. Such attachments are rejected before anything is touched.
        if(stencilType == GL11.GL_TEXTURE && (GL45C.glGetNamedFramebufferAttachmentParameteri(
                previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0
                || GL45C.glGetNamedFramebufferAttachmentParameteri(
                previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LAYER) != 0
                || GL45C.glGetNamedFramebufferAttachmentParameteri(
                previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE) != 0)) {
            throw new UnsupportedOperationException("Layered native stencil targets are outside the legacy replay ABI");
        }
        // Stencil state is saved only after validation, so the throws above leave nothing to
        // restore.
        saveStencil();
        try {
            GL45C.glNamedFramebufferRenderbuffer(
                    previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, stencil);
            // If the borrowed stencil makes the framebuffer incomplete, the finally still
            // reattaches the native stencil.
            if(GL45C.glCheckNamedFramebufferStatus(previousFramebuffer, GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Native framebuffer cannot borrow replay stencil: " + pass.name());
            }
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            // A zero write mask and KEEP ops leave the mask unchanged; only pixels whose stencil
            // equals 1 pass.
            GL11.glStencilMask(0);
            GL11.glStencilFunc(GL11.GL_EQUAL, 1, 0xFF);
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            // Unlike layer, this binds no VAO or program, so the draw uses whatever the caller has
            // bound.
            GL40.glDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, command);
        } finally {
            // Texture attachments go back with their mip level.
            if(stencilType == GL11.GL_TEXTURE) {
                GL45C.glNamedFramebufferTexture(
                        previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, stencilName, stencilLevel);
            } else {
                // Renderbuffer or empty attachments are restored by name; zero detaches.
                GL45C.glNamedFramebufferRenderbuffer(
                        previousFramebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, stencilName);
            }
            restoreStencil();
        }
    }

    /**
     * There is only one save slot, so a second save before a restore overwrites the first.
     */
    private void saveStencil() {
        stencilEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        for(var i = 0; i < FRONT.length; i++) {
            stencilState[i] = GL11.glGetInteger(FRONT[i]);
            stencilState[i + 7] = GL11.glGetInteger(BACK[i]);
        }
    }

    private void restoreStencil() {
        if(stencilEnabled) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        } else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        for(var face = 0; face < 2; face++) {
            var glFace = face == 0 ? GL11.GL_FRONT : GL11.GL_BACK;
            var offset = face * 7;
            GL20.glStencilFuncSeparate(glFace, stencilState[offset], stencilState[offset + 1], stencilState[offset + 2]);
            GL20.glStencilMaskSeparate(glFace, stencilState[offset + 3]);
            GL20.glStencilOpSeparate(glFace, stencilState[offset + 4], stencilState[offset + 5], stencilState[offset + 6]);
        }
    }

    /**
     * Zero names are skipped. Resetting width and height to zero makes the next prepare
     * reallocate.
     */
    private void release() {
        if(framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer);
        }
        if(stencil != 0) {
            GL30.glDeleteRenderbuffers(stencil);
        }
        width = height = stencil = framebuffer = 0;
    }

    @Override
    public void close() {
        release();
        if(tiles != null) {
            tiles.delete();
        }
        if(mask != null) {
            mask.delete();
        }
    }
}
