// Stand-in for VintageFix's entity_disappearing MixinRenderGlobal: after the entity pass it goes over the world's loaded entities again and takes those that pass Forge's render-pass gate (entity renderers are not stood in for, so it counts them).
package org.embeddedt.vintagefix.mixin.bugfix.entity_disappearing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.MinecraftForgeClient;

import org.embeddedt.vintagefix.VintageFix;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderGlobal.class)
public abstract class MixinRenderGlobal {
	@Shadow
	@Final
	public Minecraft field_72777_q;

	@Inject(method = "func_180446_a", at = @At("RETURN"))
	private void vintagefix$renderMissedEntities(Entity view, ICamera camera, float partialTicks, CallbackInfo ci) {
		int pass = MinecraftForgeClient.getRenderPass();
		int passed = 0;
		for (Entity entity : field_72777_q.field_71441_e.field_72996_f) {
			if (entity.shouldRenderInPass(pass)) {
				passed++;
			}
		}
		VintageFix.entitiesPassed[pass] = passed;
	}
}
