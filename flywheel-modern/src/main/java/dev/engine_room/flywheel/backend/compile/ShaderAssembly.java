package dev.engine_room.flywheel.backend.compile;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.glsl.SourceComponent;

import java.util.List;
import java.util.function.Consumer;

/**
 * Assembles GLSL from source components.
 */
public final class ShaderAssembly {
	/**
	 * Adds nothing between the version line and the components.
	 */
	public static final Consumer<Compilation> NO_EXTRA = compilation -> {
	};

	private ShaderAssembly() {
	}

	/**
	 * Both hosts' renderpearl backends compile GLSL 4.50 (a GL 4.5 context, or shaderc for Vulkan).
	 */
	public static int glslVersion() {
		return 450;
	}

	public static void appendComponents(Compilation compilation, List<? extends SourceComponent> components) {
		for (var component : components) {
			compilation.appendComponent(component);
		}
	}

	/**
	 * The version line, what extra adds, then the components.
	 */
	public static String assemble(Consumer<Compilation> extra, List<? extends SourceComponent> components) {
		var compilation = new Compilation();
		compilation.version(glslVersion());
		// The fma polyfill goes right after the version line, before extra and the components, so
		// both can call fma.
		compilation.polyfillFmaIfMissing();
		// Extra runs before the components, so the defines it adds are visible to every component.
		extra.accept(compilation);
		appendComponents(compilation, components);
		return compilation.assembledSource();
	}

	public record RawSource(String name, String source) implements SourceComponent {
	}
}
