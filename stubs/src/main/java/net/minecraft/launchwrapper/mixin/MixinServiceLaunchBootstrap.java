// Stand-in for Mixin's launchwrapper service bootstrap (MixinServiceLaunchWrapperBootstrap): names the service; the launch class loader already keeps Mixin in the parent loader.
package net.minecraft.launchwrapper.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class MixinServiceLaunchBootstrap implements IMixinServiceBootstrap {
	@Override
	public String getName() {
		return "LaunchWrapper";
	}

	@Override
	public String getServiceClassName() {
		return MixinServiceLaunch.class.getName();
	}

	/**
	 * Empty here; Mixin's adds its class loader exclusions.
	 */
	@Override
	public void bootstrap() {
	}
}
