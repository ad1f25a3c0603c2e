package example.crankshaft.mixin;

import example.crankshaft.ExampleReporter;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.MinecraftForgeClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps, for the report, the camera of the entity pass 0 (its GL matrices and the view entity's
 * render position) and the count of entities that pass drew, which pass 1 overwrites.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin {
	@Shadow
	public int field_72749_I;

	/**
	 * HEAD captures the camera before any entity is drawn. Only pass 0 is kept, so the pass 1 call
	 * cannot replace it.
	 */
	@Inject(method = "func_180446_a", at = @At("HEAD"))
	private void example$camera(Entity view, ICamera camera, float partialTicks, CallbackInfo ci) {
		if (MinecraftForgeClient.getRenderPass() == 0) {
			ExampleReporter.captureCamera(view, partialTicks);
		}
	}

	/**
	 * RETURN reads the count after the whole of pass 0, before pass 1 can overwrite the field.
	 */
	@Inject(method = "func_180446_a", at = @At("RETURN"))
	private void example$countPass0(Entity view, ICamera camera, float partialTicks, CallbackInfo ci) {
		if (MinecraftForgeClient.getRenderPass() == 0) {
			ExampleReporter.vanillaEntitiesPass0 = field_72749_I;
		}
	}
}
