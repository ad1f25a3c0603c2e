package dev.engine_room.flywheel.iris.experimental.mixin;

import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.SamplerHeapLayout;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the samplers guest terrain pipelines bind, as guaranteed samplers,
 * as soon as the pack's samplers are constructed.
 */
@Mixin(PackSamplers.class)
abstract class ExperimentalPackSamplersMixin {
	@Inject(method = "<init>", at = @At("RETURN"))
	private void flywheel$registerGuestSamplers(CallbackInfo ci) {
		var samplers = (PackSamplers) (Object) this;

		// Registers three texture units, named world/texture/0 through world/texture/2.
		for (int i = 0; i < 3; ++i) {
			samplers.register(SamplerHeapLayout.Type.SAMPLER2D, "world/texture/" + i, true);
		}
		samplers.register(SamplerHeapLayout.Type.ISAMPLERBUFFER, "flywheel/u_SectionTimeInfo", true);
		// The crumble overlay the crumbling pipeline samples.
		samplers.register(SamplerHeapLayout.Type.SAMPLER2D, "flywheel/crumbling", true);
	}
}
