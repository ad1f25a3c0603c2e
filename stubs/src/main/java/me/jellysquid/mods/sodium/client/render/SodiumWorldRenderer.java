// Stand-in for the 1.12 Sodium ports' world renderer: replaces the world renderer's chunk container and draws each layer's chunks with one indirect multi-draw through the multidraw backend.
package me.jellysquid.mods.sodium.client.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;
import me.jellysquid.mods.sodium.client.render.chunk.backends.multidraw.MultidrawChunkRenderBackend;
import net.minecraft.client.renderer.ChunkRenderContainer;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.Loader;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;

public class SodiumWorldRenderer extends ChunkRenderContainer {
	/** Block vertex format: position 3f, colour 4ub, uv 2f, lightmap 2s. */
	private static final int STRIDE = 28;
	/** DrawArraysIndirectCommand: count, instance count, first, base instance. */
	private static final int COMMAND_BYTES = 16;
	private static final String VERTEX = """
			#version 120
			attribute vec3 a_Pos;
			attribute vec4 a_Color;
			attribute vec2 a_LightCoord;
			attribute vec2 a_TexCoord;
			attribute vec3 a_ChunkOffset;
			varying vec4 v_Color;
			varying vec2 v_TexCoord;
			varying vec2 v_LightCoord;
			void main() {
				gl_Position = gl_ModelViewProjectionMatrix * vec4(a_Pos + a_ChunkOffset, 1.0);
				v_Color = a_Color;
				v_TexCoord = a_TexCoord;
				v_LightCoord = (gl_TextureMatrix[1] * vec4(a_LightCoord, 0.0, 1.0)).xy;
			}
			""";
	private static final String FRAGMENT = """
			#version 120
			uniform sampler2D u_BlockTex;
			uniform sampler2D u_LightTex;
			varying vec4 v_Color;
			varying vec2 v_TexCoord;
			varying vec2 v_LightCoord;
			void main() {
				gl_FragColor = v_Color * texture2D(u_BlockTex, v_TexCoord) * texture2D(u_LightTex, v_LightCoord);
			}
			""";

	public final MultidrawChunkRenderBackend backend = new MultidrawChunkRenderBackend();
	public int program;
	/** The layer's chunk vertices, copied together each draw, and each chunk's offset from the view. */
	public int regionBuffer;
	public int offsetBuffer;
	/** Chunk draws issued, and primitives that reached GL while they ran, per layer over the run. */
	public final long[] issued = new long[BlockRenderLayer.values().length];
	public final long[] primitives = new long[BlockRenderLayer.values().length];
	private int query;

	/** The container the world renderer draws chunks with: this mod's when a Sodium port is loaded. */
	public static ChunkRenderContainer replace(ChunkRenderContainer vanilla) {
		boolean loaded = Loader.isModLoaded("sodium") || Loader.isModLoaded("vintagium")
				|| Loader.isModLoaded("neonium") || Loader.isModLoaded("relictium");
		return loaded ? new SodiumWorldRenderer() : vanilla;
	}

	/**
	 * Copies the queued chunks' vertices of the layer into the region buffer, writes one indirect
	 * command per chunk (its base instance picking the chunk's offset) and draws them all at once,
	 * then empties the queue.
	 */
	@Override
	public void renderChunkLayer(BlockRenderLayer layer) {
		int size = field_178009_a.size();
		if (size == 0) {
			return;
		}
		if (query == 0) {
			setup();
		}
		int bytes = 0;
		for (RenderChunk chunk : field_178009_a) {
			bytes += chunk.func_178565_b(layer.ordinal()).field_177364_c * STRIDE;
		}
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, regionBuffer);
		GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, bytes, GL15.GL_STREAM_DRAW);
		ByteBuffer commands = BufferUtils.createByteBuffer(size * COMMAND_BYTES);
		FloatBuffer offsets = BufferUtils.createFloatBuffer(size * 3);
		int first = 0;
		for (int i = 0; i < size; i++) {
			RenderChunk chunk = field_178009_a.get(i);
			VertexBuffer buffer = chunk.func_178565_b(layer.ordinal());
			GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, buffer.field_177365_a);
			GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, (long) first * STRIDE,
					(long) buffer.field_177364_c * STRIDE);
			commands.putInt(buffer.field_177364_c).putInt(1).putInt(first).putInt(i);
			BlockPos position = chunk.func_178568_j();
			offsets.put((float) (position.func_177958_n() - field_178008_c))
					.put((float) (position.func_177956_o() - field_178005_d))
					.put((float) (position.func_177952_p() - field_178006_e));
			first += buffer.field_177364_c;
		}
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, offsetBuffer);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, offsets.flip(), GL15.GL_STREAM_DRAW);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, backend.commandBuffer);
		GL15.glBufferData(GL40.GL_DRAW_INDIRECT_BUFFER, commands.flip(), GL15.GL_STREAM_DRAW);
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
		backend.drawCount = size;

		int hostProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		GL20.glUseProgram(program);
		GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, query);
		backend.render();
		GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
		GL20.glUseProgram(hostProgram);
		issued[layer.ordinal()] += size;
		primitives[layer.ordinal()] += GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT);
		field_178009_a.clear();
	}

	/** The chunk program, the buffers, the vertex array over them and the primitive query. */
	private void setup() {
		program = GL20.glCreateProgram();
		int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
		int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
		GL20.glAttachShader(program, vertex);
		GL20.glAttachShader(program, fragment);
		GL20.glBindAttribLocation(program, 0, "a_Pos");
		GL20.glBindAttribLocation(program, 1, "a_Color");
		GL20.glBindAttribLocation(program, 2, "a_LightCoord");
		GL20.glBindAttribLocation(program, 3, "a_ChunkOffset");
		GL20.glBindAttribLocation(program, 4, "a_TexCoord");
		GL20.glLinkProgram(program);
		if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
			throw new IllegalStateException("Sodium chunk program: " + GL20.glGetProgramInfoLog(program));
		}
		GL20.glDeleteShader(vertex);
		GL20.glDeleteShader(fragment);
		int hostProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		GL20.glUseProgram(program);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "u_BlockTex"), 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "u_LightTex"), 1);
		GL20.glUseProgram(hostProgram);

		regionBuffer = GL15.glGenBuffers();
		offsetBuffer = GL15.glGenBuffers();
		backend.commandBuffer = GL15.glGenBuffers();
		backend.commandList = new DrawCommandList(GL11.GL_QUADS);
		backend.vertexArray = GL30.glGenVertexArrays();
		GL30.glBindVertexArray(backend.vertexArray);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, regionBuffer);
		GL20.glEnableVertexAttribArray(0);
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);
		GL20.glEnableVertexAttribArray(1);
		GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 12L);
		GL20.glEnableVertexAttribArray(2);
		GL20.glVertexAttribPointer(2, 2, GL11.GL_SHORT, false, STRIDE, 24L);
		GL20.glEnableVertexAttribArray(4);
		GL20.glVertexAttribPointer(4, 2, GL11.GL_FLOAT, false, STRIDE, 16L);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, offsetBuffer);
		GL20.glEnableVertexAttribArray(3);
		GL20.glVertexAttribPointer(3, 3, GL11.GL_FLOAT, false, 12, 0L);
		GL33.glVertexAttribDivisor(3, 1);
		GL30.glBindVertexArray(0);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

		query = GL15.glGenQueries();
		Runtime.getRuntime().addShutdownHook(new Thread(this::report));
	}

	private static int compile(int type, String source) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
			throw new IllegalStateException("Sodium chunk shader: " + GL20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	/** One line of the run's chunk draws per layer. */
	private void report() {
		StringBuilder line = new StringBuilder("[L18] sodium chunk draws:");
		String separator = " ";
		for (BlockRenderLayer layer : BlockRenderLayer.values()) {
			if (issued[layer.ordinal()] > 0) {
				line.append(separator).append(layer).append(' ').append(issued[layer.ordinal()]).append(" issued / ")
						.append(primitives[layer.ordinal()]).append(" primitives on GL");
				separator = ", ";
			}
		}
		System.out.println(line);
	}
}
