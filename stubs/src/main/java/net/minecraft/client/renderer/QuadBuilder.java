// Stand-in for modern Minecraft's vertex building (BufferBuilder and MeshData, merged): quads in the block vertex format (RenderPipelines.BLOCK), uploaded as a mesh drawn with the sequential quad index buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.ARGB;

public final class QuadBuilder {
	/** Lightmap uv of full sky light, no block light. */
	private static final float LIGHT_U = 0.5F / 16.0F;
	private static final float LIGHT_V = 15.5F / 16.0F;
	/** Face shading: down, up, north (-z), south (+z), west (-x), east (+x). */
	private static final float[] SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};

	private ByteBuffer data = ByteBuffer.allocateDirect(32 * 4 * 64).order(ByteOrder.nativeOrder());
	private int vertices;

	public QuadBuilder vertex(float x, float y, float z, int argb, float u, float v) {
		if (data.remaining() < 32) {
			data = ByteBuffer.allocateDirect(data.capacity() * 2).order(ByteOrder.nativeOrder()).put(data.flip());
		}
		data.putFloat(x).putFloat(y).putFloat(z);
		data.put((byte) ARGB.red(argb)).put((byte) ARGB.green(argb)).put((byte) ARGB.blue(argb)).put((byte) ARGB.alpha(argb));
		// Every vertex gets the fixed full-sky-light lightmap uv, whereas the game's builder takes
		// the light per vertex.
		data.putFloat(u).putFloat(v).putFloat(LIGHT_U).putFloat(LIGHT_V);
		vertices++;
		return this;
	}

	/**
	 * One face (0-5: down, up, north, south, west, east) of the box, shaded by its direction, the
	 * sprite spread over it.
	 */
	public QuadBuilder face(int face, float x0, float y0, float z0, float x1, float y1, float z1, int argb, TextureAtlasSprite sprite) {
		int c = ARGB.scaleRGB(argb, SHADE[face]);
		float[][] corners = switch (face) {
			case 0 -> new float[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
			case 1 -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
			case 2 -> new float[][] {{x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}};
			case 3 -> new float[][] {{x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}};
			case 4 -> new float[][] {{x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}};
			default -> new float[][] {{x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}};
		};
		float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
		for (int i = 0; i < 4; i++) {
			vertex(corners[i][0], corners[i][1], corners[i][2], c, sprite.getU(uv[i][0]), sprite.getV(uv[i][1]));
		}
		return this;
	}

	/** All six faces of the box. */
	public QuadBuilder box(float x0, float y0, float z0, float x1, float y1, float z1, int argb, TextureAtlasSprite sprite) {
		for (int face = 0; face < 6; face++) {
			face(face, x0, y0, z0, x1, y1, z1, argb, sprite);
		}
		return this;
	}

	/** The quads as a vertex buffer (and the sequential index buffer grown to fit), or null with none. */
	public Mesh build(String label) {
		if (vertices == 0) {
			return null;
		}
		int quads = vertices / 4;
		RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).ensureStorage(quads * 6);
		var buffer = RenderSystem.getDevice().createBuffer(() -> label, GpuDevice.BUFFER_VERTEX, data.flip());
		return new Mesh(buffer, quads);
	}

	/** Quads on the device. */
	public record Mesh(GpuBuffer vertexBuffer, int quadCount) implements AutoCloseable {
		/** Draws the quads into the pass with its pipeline and the index buffer already set. */
		public void draw(RenderPass pass) {
			pass.setVertexBuffer(0, vertexBuffer);
			pass.drawIndexed(quadCount * 6, 1, 0, 0, 0);
		}

		/**
		 * Draws with a feature pipeline (core/entity): the transform, the block atlas and the
		 * lightmap bound, then the quad index buffer.
		 */
		public void drawFeature(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform) {
			var minecraft = Minecraft.getInstance();
			var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
			var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("DynamicTransforms", transform);
			pass.setUniform("Sampler0", minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), sampler);
			pass.setUniform("Sampler2", minecraft.gameRenderer.lightmap(), sampler);
			pass.setIndexBuffer(indices.getBuffer(), indices.type());
			draw(pass);
		}

		@Override
		public void close() {
			vertexBuffer.close();
		}
	}
}
