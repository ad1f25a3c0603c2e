// Stand-in for Celeritas's world renderer: replaces the world renderer's chunk container and draws each queued chunk from its own buffer with Celeritas's chunk program, the chunk's offset from the view in a uniform.
package org.embeddedt.embeddium.impl.render;

import net.minecraft.client.renderer.ChunkRenderContainer;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.Loader;

import org.embeddedt.embeddium.impl.gl.shader.GlProgram;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class CeleritasWorldRenderer extends ChunkRenderContainer {
	/** Block vertex format: position 3f, colour 4ub, uv 2f, lightmap 2s. */
	private static final int STRIDE = 28;
	private static final String VERTEX = """
			#version 120
			uniform vec3 u_RegionOffset;
			attribute vec3 a_Pos;
			attribute vec4 a_Color;
			attribute vec2 a_LightCoord;
			attribute vec2 a_TexCoord;
			varying vec4 v_Color;
			varying vec2 v_TexCoord;
			varying vec2 v_LightCoord;
			void main() {
				gl_Position = gl_ModelViewProjectionMatrix * vec4(a_Pos + u_RegionOffset, 1.0);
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

	public final GlProgram program = new GlProgram();
	public int vertexArray;
	public int regionOffset;
	/** Chunk draws issued, and primitives that reached GL while they ran, per layer over the run. */
	public final long[] issued = new long[BlockRenderLayer.values().length];
	public final long[] primitives = new long[BlockRenderLayer.values().length];
	private int query;

	/** The container the world renderer draws chunks with: this mod's when Celeritas is loaded. */
	public static ChunkRenderContainer replace(ChunkRenderContainer vanilla) {
		return Loader.isModLoaded("celeritas") ? new CeleritasWorldRenderer() : vanilla;
	}

	/** Draws the queued chunks of the layer, one glDrawArrays each, then empties the queue. */
	@Override
	public void renderChunkLayer(BlockRenderLayer layer) {
		int size = field_178009_a.size();
		if (size == 0) {
			return;
		}
		if (query == 0) {
			setup();
		}
		int hostProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		GL20.glUseProgram(program.handle);
		GL30.glBindVertexArray(vertexArray);
		GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, query);
		for (RenderChunk chunk : field_178009_a) {
			VertexBuffer buffer = chunk.func_178565_b(layer.ordinal());
			BlockPos position = chunk.func_178568_j();
			GL20.glUniform3f(regionOffset, (float) (position.func_177958_n() - field_178008_c),
					(float) (position.func_177956_o() - field_178005_d), (float) (position.func_177952_p() - field_178006_e));
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer.field_177365_a);
			GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);
			GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 12L);
			GL20.glVertexAttribPointer(2, 2, GL11.GL_SHORT, false, STRIDE, 24L);
			GL20.glVertexAttribPointer(3, 2, GL11.GL_FLOAT, false, STRIDE, 16L);
			// Each chunk is drawn as quads from vanilla's buffer for the layer; Celeritas itself
			// draws whole regions from its own buffers with multi-draw calls.
			GL11.glDrawArrays(GL11.GL_QUADS, 0, buffer.field_177364_c);
		}
		GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL30.glBindVertexArray(0);
		GL20.glUseProgram(hostProgram);
		issued[layer.ordinal()] += size;
		primitives[layer.ordinal()] += GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT);
		field_178009_a.clear();
	}

	/** The chunk program, the vertex array and the primitive query. */
	private void setup() {
		program.handle = GL20.glCreateProgram();
		int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
		int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
		GL20.glAttachShader(program.handle, vertex);
		GL20.glAttachShader(program.handle, fragment);
		GL20.glBindAttribLocation(program.handle, 0, "a_Pos");
		GL20.glBindAttribLocation(program.handle, 1, "a_Color");
		GL20.glBindAttribLocation(program.handle, 2, "a_LightCoord");
		GL20.glBindAttribLocation(program.handle, 3, "a_TexCoord");
		GL20.glLinkProgram(program.handle);
		if (GL20.glGetProgrami(program.handle, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
			throw new IllegalStateException("Celeritas chunk program: " + GL20.glGetProgramInfoLog(program.handle));
		}
		GL20.glDeleteShader(vertex);
		GL20.glDeleteShader(fragment);
		regionOffset = GL20.glGetUniformLocation(program.handle, "u_RegionOffset");
		int hostProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		GL20.glUseProgram(program.handle);
		GL20.glUniform1i(GL20.glGetUniformLocation(program.handle, "u_BlockTex"), 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(program.handle, "u_LightTex"), 1);
		GL20.glUseProgram(hostProgram);

		vertexArray = GL30.glGenVertexArrays();
		GL30.glBindVertexArray(vertexArray);
		GL20.glEnableVertexAttribArray(0);
		GL20.glEnableVertexAttribArray(1);
		GL20.glEnableVertexAttribArray(2);
		GL20.glEnableVertexAttribArray(3);
		GL30.glBindVertexArray(0);

		query = GL15.glGenQueries();
		Runtime.getRuntime().addShutdownHook(new Thread(this::report));
	}

	private static int compile(int type, String source) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
			throw new IllegalStateException("Celeritas chunk shader: " + GL20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	/** One line of the run's chunk draws per layer. */
	private void report() {
		StringBuilder line = new StringBuilder("[L18] celeritas chunk draws:");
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
