package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.backend.Samplers;
import dev.engine_room.flywheel.lib.util.OverlayTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL13;

public class TextureBinder {

    private static DynamicTexture overlayTexture;
    private static int cachedLightmapTex;

    public static void bind(ResourceLocation resourceLocation) {
        Minecraft.func_71410_x().func_110434_K() // getTextureManager
                .func_110577_a(resourceLocation); // bindTexture
    }

    /**
     * Remembers the texture bound on the lightmap unit as the lightmap, unless it is already the
     * overlay, then binds the overlay and lightmap to their samplers.
     */
    public static void bindLightAndOverlay() {
        int lightmapUnit = OpenGlHelper.field_77476_b - GL13.GL_TEXTURE0;

        int overlayBinding = GlStateManager.field_179174_p[lightmapUnit].field_179059_b;
        int targetOverlay = overlayTextureId();

        // If the unit already shows the overlay, this call ran before without a reset, and the
        // cached id is kept.
        if (overlayBinding != targetOverlay) {
            // The cache is stale. Store the current lightmap texture id.
            cachedLightmapTex = GlStateManager.field_179174_p[lightmapUnit].field_179059_b;
        }

        // Light + Overlay sampler
        Samplers.OVERLAY.makeActive();
        GlStateManager.func_179144_i(targetOverlay); // glBindTexture

        Samplers.LIGHT.makeActive();
        GlStateManager.func_179144_i(cachedLightmapTex); // glBindTexture
    }

    /**
     * Puts the cached lightmap id back on the overlay sampler's unit and leaves the diffuse unit
     * active.
     */
    public static void resetLightAndOverlay() {
        Samplers.OVERLAY.makeActive();
        GlStateManager.func_179144_i(cachedLightmapTex); // glBindTexture

        Samplers.DIFFUSE.makeActive();
    }

    /**
     * Created lazily on first use as a 16x16 texture, then uploaded once and reused.
     */
    public static int overlayTextureId() {
        if (overlayTexture == null) {
            overlayTexture = new DynamicTexture(16, 16);
            OverlayTexture.fillTextureData(overlayTexture.func_110565_c());
            overlayTexture.func_110564_a();
        }

        return overlayTexture.func_110552_b();
    }

}
