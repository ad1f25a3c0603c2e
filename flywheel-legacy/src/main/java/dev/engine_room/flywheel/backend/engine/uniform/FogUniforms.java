/*
 * Copies the current fog state into a uniform buffer each time update is called.
 */
package dev.engine_room.flywheel.backend.engine.uniform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import org.lwjgl.opengl.GL11;

/**
 * Vanilla fog state uniforms.
 */
public final class FogUniforms extends UniformWriter {
    private static final int SIZE = 36;

    static final UniformBuffer BUFFER = new UniformBuffer(1, SIZE);

    private FogUniforms() {
    }

    /**
     * Nine values of four bytes each fill SIZE of 36, with each write returning the advanced
     * pointer. In order they are three floats from the entity renderer, a constant 1.0, two floats
     * from GlStateManager's fog state and a zero int. Then comes a flag that is 1 for GL_EXP or
     * GL_EXP2 mode and 0 otherwise, and one more fog float.
     */
    public static void update() {
        long ptr = BUFFER.ptr();
        EntityRenderer entityRenderer = Minecraft.func_71410_x().field_71460_t;

        ptr = writeFloat(ptr, entityRenderer.field_175080_Q);
        ptr = writeFloat(ptr, entityRenderer.field_175082_R);
        ptr = writeFloat(ptr, entityRenderer.field_175081_S);
        ptr = writeFloat(ptr, 1.0f); // Fog alpha

        ptr = writeFloat(ptr, GlStateManager.field_179155_g.field_179045_d);
        ptr = writeFloat(ptr, GlStateManager.field_179155_g.field_179046_e);
        ptr = writeInt(ptr, 0);

        int mode = GlStateManager.field_179155_g.field_179047_b;
        ptr = writeInt(ptr, mode == GL11.GL_EXP || mode == GL11.GL_EXP2 ? 1 : 0);
        ptr = writeFloat(ptr, GlStateManager.field_179155_g.field_179048_c);

        BUFFER.markDirty();
    }
}
