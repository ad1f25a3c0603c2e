// Stand-in for Sodium's accessor of the backend pass behind a RenderPass (push constants are recorded into it on Vulkan).
package net.caffeinemc.mods.sodium.mixin;

import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FrontendRenderPass.class)
public interface FrontendRenderPassAccessor {
	@Accessor("backend")
	RenderPassBackend sodium$backend();
}
