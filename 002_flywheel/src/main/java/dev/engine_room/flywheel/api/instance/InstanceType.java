package dev.engine_room.flywheel.api.instance;

import net.minecraft.resources.Identifier;

/**
 * A kind of {@link Instance}: the layout of its data on the GPU and the shaders that read it.
 */
public interface InstanceType<I extends Instance> {
	/**
	 * The shader source giving an instance's bounding sphere, for culling instances on the GPU.
	 */
	Identifier cullShader();
}
