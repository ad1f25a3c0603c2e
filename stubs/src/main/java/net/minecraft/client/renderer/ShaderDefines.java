// Stand-in for modern Minecraft's ShaderDefines: the macros a pipeline's shaders are compiled with, valued and bare flags.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Set;

public record ShaderDefines(Map<String, String> values, Set<String> flags) {
	public static final ShaderDefines EMPTY = new ShaderDefines(Map.of(), Set.of());
}
