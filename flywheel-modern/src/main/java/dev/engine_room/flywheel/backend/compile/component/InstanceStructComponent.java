package dev.engine_room.flywheel.backend.compile.component;

import com.mojang.renderpearl.api.GpuFormat;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.glsl.SourceComponent;

/**
 * Declares {@code FlwInstance}: one field per attribute of the type's instance format, of the same
 * name, e.g. {@code vec4 Pose0;} for an RGBA32_FLOAT attribute Pose0.
 */
public final class InstanceStructComponent implements SourceComponent {
	private final InstanceType<?> type;

	public InstanceStructComponent(InstanceType<?> type) {
		this.type = type;
	}

	/**
	 * The GLSL type an attribute of the format reads as: float, int or uint, or a vector of them.
	 */
	static String glslType(GpuFormat format) {
		String prefix = switch (format.componentType()) {
			case UINT_8, UINT_16, UINT_32 -> "u";
			case SINT_8, SINT_16, SINT_32 -> "i";
			default -> "";
		};
		int count = format.componentCount();
		// Normalised and float components read as float types, so only signed and unsigned integer
		// types change the name: one UINT_32 component gives uint, four give uvec4, two UNORM_8
		// give vec2.
		return count == 1 ? (prefix.isEmpty() ? "float" : prefix.equals("u") ? "uint" : "int") : prefix + "vec" + count;
	}

	@Override
	public String name() {
		return "instance struct of " + type.cullShader();
	}

	@Override
	public String source() {
		var source = new StringBuilder("struct FlwInstance {\n");
		// Fields follow the format's element order.
		for (var element : type.format().getElements()) {
			source.append('\t').append(glslType(element.format())).append(' ').append(element.name()).append(";\n");
		}
		return source.append("};\n").toString();
	}
}
