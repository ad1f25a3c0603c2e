// Stand-in for Mixin's launchwrapper transformer proxy (org.spongepowered.asm.mixin.transformer.Proxy): the last class transformer, applying the mixins to each class the launch class loader defines.
package net.minecraft.launchwrapper.mixin;

import net.minecraft.launchwrapper.IClassTransformer;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinLaunchTransformer implements IClassTransformer {
	private final IMixinTransformer transformer = MixinServiceLaunch.get().transformer();

	@Override
	public byte[] transform(String name, String transformedName, byte[] basicClass) {
		return transformer.transformClassBytes(name, transformedName, basicClass);
	}
}
