/*
 * A ShaderSource whose one abstract method returns fully assembled text for an id and stage, so no
 * includes are resolved and close releases nothing.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.renderpearl.api.pipeline.ShaderSource;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface AssembledShaderSource extends ShaderSource {
	@Override
	default @Nullable CachedIncludeSource getInclude(Identifier id) {
		return null;
	}

	@Override
	default void close() {
	}
}
