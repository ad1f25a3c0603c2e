// Stand-in for renderpearl's GlConst: the OpenGL enums of renderpearl's formats, blend factors and ops, compare ops and topologies.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL14C;

import static org.lwjgl.opengl.GL11C.*;

public final class GlConst {
	private GlConst() {
	}

	/** The sized internal format textures of the format are stored in. */
	public static int toGlInternalId(GpuFormat format) {
		return switch (format) {
			case D32_FLOAT -> GL30C.GL_DEPTH_COMPONENT32F;
			case D24_UNORM_S8_UINT -> GL30C.GL_DEPTH24_STENCIL8;
			case D32_FLOAT_S8_UINT -> GL30C.GL_DEPTH32F_STENCIL8;
			case R32_FLOAT -> GL30C.GL_R32F;
			case R32_SINT -> GL30C.GL_R32I;
			case R32_UINT -> GL30C.GL_R32UI;
			case RG16_SINT -> GL30C.GL_RG16I;
			case RG16_UINT -> GL30C.GL_RG16UI;
			case RG32_FLOAT -> GL30C.GL_RG32F;
			case RGB32_FLOAT -> GL30C.GL_RGB32F;
			case RGB8_SNORM -> GL31C.GL_RGB8_SNORM;
			case RGBA16_FLOAT -> GL30C.GL_RGBA16F;
			case RGBA32_FLOAT -> GL30C.GL_RGBA32F;
			case RGBA8_SNORM -> GL31C.GL_RGBA8_SNORM;
			case RGBA8_UNORM -> GL_RGBA8;
		};
	}

	public static int toGl(BlendFactor factor) {
		return switch (factor) {
			case ONE -> GL_ONE;
		};
	}

	public static int toGl(BlendOp op) {
		return switch (op) {
			case ADD -> GL14C.GL_FUNC_ADD;
			case MAX -> GL14C.GL_MAX;
		};
	}

	public static int toGl(CompareOp op) {
		return switch (op) {
			case ALWAYS_PASS -> GL_ALWAYS;
			case GREATER_THAN_OR_EQUAL -> GL_GEQUAL;
			case LESS_THAN_OR_EQUAL -> GL_LEQUAL;
		};
	}

	/** The primitive mode: quads are GL_QUADS drawn from vertices, but triangles drawn from an index buffer (two per quad). */
	public static int toGl(PrimitiveTopology topology, boolean indexed) {
		return topology == PrimitiveTopology.QUADS && !indexed ? GL11.GL_QUADS : GL_TRIANGLES;
	}

	public static int toGl(IndexType type) {
		return type == IndexType.INT ? GL_UNSIGNED_INT : GL_UNSIGNED_SHORT;
	}

	/** The component type of a vertex attribute of the format. */
	public static int toGlType(GpuFormat.ComponentType type) {
		return switch (type) {
			case UNORM_8, UINT_8 -> GL_UNSIGNED_BYTE;
			case SNORM_8, SINT_8 -> GL_BYTE;
			case UNORM_16, UINT_16 -> GL_UNSIGNED_SHORT;
			case SNORM_16, SINT_16 -> GL_SHORT;
			case FLOAT_16 -> GL30C.GL_HALF_FLOAT;
			case FLOAT_32 -> GL_FLOAT;
			case UINT_32 -> GL_UNSIGNED_INT;
			case SINT_32 -> GL_INT;
		};
	}

	/** Whether the format holds integers (read by integer attributes, cleared with integer values). */
	static boolean isInteger(GpuFormat format) {
		return switch (format.componentType()) {
			case UINT_8, UINT_16, UINT_32, SINT_8, SINT_16, SINT_32 -> !format.hasDepthAspect();
			default -> false;
		};
	}

	static boolean hasStencil(GpuFormat format) {
		return format == GpuFormat.D24_UNORM_S8_UINT || format == GpuFormat.D32_FLOAT_S8_UINT;
	}
}
