/*
 * Generates GLSL that reads one instance type from a storage buffer of 32-bit words. READERS
 * declares the buffer and two helpers: one extracts an unsigned field of up to 32 bits at a byte
 * offset, the other sign-extends such a field. source() emits _flw_unpackInstance, which computes
 * the instance's byte base and fills each attribute of the FlwInstance struct with a constructor
 * of the type from InstanceStructComponent.glslType. Each component is read at the element's
 * offset plus its index times the component size.
 */
package dev.engine_room.flywheel.backend.compile.component;

import com.mojang.renderpearl.api.GpuFormat;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.glsl.SourceComponent;

/**
 * Reads instances of the type, as written in its instance format, from the {@code InstanceBuffer}
 * storage buffer of 32-bit words: {@code _flw_unpackInstance(baseWord, strideWords, index)} is
 * instance index of a model whose instances start at word baseWord, strideWords apart. Attributes
 * lie at their natural alignment.
 */
public final class SsboInstanceComponent implements SourceComponent {
	/**
	 * A field must not cross a word boundary. Example: a byte offset of 6 with 16 bits reads word
	 * 1, shifts it right 16 and masks it with 0xFFFF. 32 bits returns the word whole, avoiding a
	 * shift by 32. Signed reads shift the field to the top bit and back, so 8 bits of 0xFF give
	 * -1.
	 */
	private static final String READERS = """
			layout(std430) readonly buffer InstanceBuffer {
				uint _flw_instanceWords[];
			};

			uint _flw_instanceBits(uint byteOffset, uint bits) {
				uint word = _flw_instanceWords[byteOffset >> 2u];
				return bits == 32u ? word : (word >> ((byteOffset & 3u) * 8u)) & ((1u << bits) - 1u);
			}

			int _flw_instanceSigned(uint byteOffset, uint bits) {
				return int(_flw_instanceBits(byteOffset, bits) << (32u - bits)) >> (32u - bits);
			}

			""";

	private final InstanceType<?> type;

	public SsboInstanceComponent(InstanceType<?> type) {
		this.type = type;
	}

	/**
	 * SNORM results are clamped at -1 because the most negative code, e.g. -128/127, falls below
	 * -1.
	 */
	private static String component(GpuFormat.ComponentType componentType, String offset) {
		return switch (componentType) {
			case FLOAT_32 -> "uintBitsToFloat(_flw_instanceBits(" + offset + ", 32u))";
			case FLOAT_16 -> "unpackHalf2x16(_flw_instanceBits(" + offset + ", 16u)).x";
			case UNORM_8 -> "float(_flw_instanceBits(" + offset + ", 8u)) / 255.0";
			case UNORM_16 -> "float(_flw_instanceBits(" + offset + ", 16u)) / 65535.0";
			case SNORM_8 -> "max(float(_flw_instanceSigned(" + offset + ", 8u)) / 127.0, -1.0)";
			case SNORM_16 -> "max(float(_flw_instanceSigned(" + offset + ", 16u)) / 32767.0, -1.0)";
			case UINT_8 -> "_flw_instanceBits(" + offset + ", 8u)";
			case UINT_16 -> "_flw_instanceBits(" + offset + ", 16u)";
			case UINT_32 -> "_flw_instanceBits(" + offset + ", 32u)";
			case SINT_8 -> "_flw_instanceSigned(" + offset + ", 8u)";
			case SINT_16 -> "_flw_instanceSigned(" + offset + ", 16u)";
			case SINT_32 -> "int(_flw_instanceBits(" + offset + ", 32u))";
		};
	}

	/**
	 * The default of 1 covers the 8-bit types.
	 */
	private static int bytes(GpuFormat.ComponentType componentType) {
		return switch (componentType) {
			case FLOAT_32, UINT_32, SINT_32 -> 4;
			case FLOAT_16, UNORM_16, SNORM_16, UINT_16, SINT_16 -> 2;
			default -> 1;
		};
	}

	@Override
	public String name() {
		return "instance storage of " + type.cullShader();
	}

	@Override
	public String source() {
		// Byte base is (baseWord + index * strideWords) * 4, e.g. base 100, stride 20 and index 3
		// give (100 + 60) * 4 = 640.
		var source = new StringBuilder(READERS)
				.append("FlwInstance _flw_unpackInstance(uint baseWord, uint strideWords, uint index) {\n")
				.append("\tuint base = (baseWord + index * strideWords) * 4u;\n\tFlwInstance instance;\n");
		for (var element : type.format().getElements()) {
			var format = element.format();
			source.append("\tinstance.").append(element.name()).append(" = ").append(InstanceStructComponent.glslType(format)).append('(');
			for (int i = 0; i < format.componentCount(); i++) {
				// Example: an RGBA16 float element at offset 8 reads its components at base + 8u,
				// 10u, 12u and 14u.
				int offset = element.offset() + i * bytes(format.componentType());
				source.append(i == 0 ? "" : ", ").append(component(format.componentType(), "base + " + offset + "u"));
			}
			source.append(");\n");
		}
		return source.append("\treturn instance;\n}\n").toString();
	}
}
