// Stand-in for Nothirium's chunk render manager: replaces the world renderer's chunk container, keeps the chunks' vertices in its pooled buffer and draws each layer through its GL 2.0 chunk renderer.
package meldexun.nothirium.mc.renderer;

import java.util.IdentityHashMap;
import java.util.Map;

import meldexun.nothirium.mc.renderer.chunk.ChunkRendererGL20;
import meldexun.nothirium.opengl.DynamicVBO;
import meldexun.renderlib.util.GLShader;
import net.minecraft.client.renderer.ChunkRenderContainer;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.Loader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public class ChunkRenderManager extends ChunkRenderContainer {
	/** Block vertex format: position 3f, colour 4ub, uv 2f, lightmap 2s. */
	private static final int STRIDE = 28;
	private static final String VERTEX = """
			#version 120
			varying vec4 color;
			varying vec2 uv;
			varying vec2 light;
			void main() {
				gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
				color = gl_Color;
				uv = gl_MultiTexCoord0.xy;
				light = (gl_TextureMatrix[1] * gl_MultiTexCoord1).xy;
			}
			""";
	private static final String FRAGMENT = """
			#version 120
			uniform sampler2D u_BlockTex;
			uniform sampler2D lightmap;
			varying vec4 color;
			varying vec2 uv;
			varying vec2 light;
			void main() {
				gl_FragColor = color * texture2D(u_BlockTex, uv) * texture2D(lightmap, light);
			}
			""";

	/** The chunk shader, used when no shader host has a program bound for the terrain. */
	public final GLShader shader = new GLShader();
	public DynamicVBO vbo;
	public final ChunkRendererGL20 renderer = new ChunkRendererGL20();
	/** The pool part holding each chunk layer's vertices, by the chunk layer's vertex buffer. */
	public final Map<VertexBuffer, DynamicVBO.VBOPart> parts = new IdentityHashMap<>();
	/** Chunk draws issued, and primitives that reached GL while they ran, per layer over the run. */
	public final long[] issued = new long[BlockRenderLayer.values().length];
	public final long[] primitives = new long[BlockRenderLayer.values().length];
	private int query;

	/** The container the world renderer draws chunks with: this mod's when Nothirium is loaded. */
	public static ChunkRenderContainer replace(ChunkRenderContainer vanilla) {
		return Loader.isModLoaded("nothirium") ? new ChunkRenderManager() : vanilla;
	}

	/**
	 * Draws the queued chunks of the layer from the pool, each range moved to its chunk relative to
	 * the view position, then empties the queue.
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
		renderer.layer = layer;
		renderer.first = new int[size];
		renderer.count = new int[size];
		renderer.parts = new DynamicVBO.VBOPart[size];
		renderer.x = new int[size];
		renderer.y = new int[size];
		renderer.z = new int[size];
		for (int i = 0; i < size; i++) {
			RenderChunk chunk = field_178009_a.get(i);
			VertexBuffer buffer = chunk.func_178565_b(layer.ordinal());
			DynamicVBO.VBOPart part = part(buffer);
			BlockPos position = chunk.func_178568_j();
			renderer.first[i] = part.offset / STRIDE;
			renderer.count[i] = buffer.field_177364_c;
			renderer.parts[i] = part;
			renderer.x[i] = position.func_177958_n();
			renderer.y[i] = position.func_177956_o();
			renderer.z[i] = position.func_177952_p();
		}
		renderer.vbo = vbo;
		renderer.stride = STRIDE;
		renderer.originX = (float) field_178008_c;
		renderer.originY = (float) field_178005_d;
		renderer.originZ = (float) field_178006_e;

		int hostProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		if (hostProgram == 0) {
			GL20.glUseProgram(shader.program);
		}
		GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, query);
		renderer.renderChunks(layer);
		GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
		if (hostProgram == 0) {
			GL20.glUseProgram(0);
		}
		issued[layer.ordinal()] += size;
		primitives[layer.ordinal()] += GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT);
		field_178009_a.clear();
	}

	/**
	 * The pool part of the chunk layer's vertices, copied into the pool the first time they are
	 * seen; a full pool is replaced by one twice as large, into which every chunk is copied again.
	 */
	private DynamicVBO.VBOPart part(VertexBuffer buffer) {
		int bytes = buffer.field_177364_c * STRIDE;
		DynamicVBO.VBOPart part = parts.get(buffer);
		if (part != null && part.size == bytes && part.isValid()) {
			return part;
		}
		part = vbo.allocate(bytes);
		if (part == null) {
			DynamicVBO previous = vbo;
			vbo = new DynamicVBO(Math.max(previous.capacity * 2, bytes));
			previous.dispose();
			parts.clear();
			part = vbo.allocate(bytes);
		}
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, buffer.field_177365_a);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, vbo.vbo);
		GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, part.offset, bytes);
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
		parts.put(buffer, part);
		return part;
	}

	/** The chunk shader, the pool, the vertex array over it and the primitive query. */
	private void setup() {
		shader.program = GL20.glCreateProgram();
		int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
		int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
		GL20.glAttachShader(shader.program, vertex);
		GL20.glAttachShader(shader.program, fragment);
		GL20.glLinkProgram(shader.program);
		if (GL20.glGetProgrami(shader.program, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
			throw new IllegalStateException("Nothirium chunk shader: " + GL20.glGetProgramInfoLog(shader.program));
		}
		GL20.glUseProgram(shader.program);
		GL20.glUniform1i(GL20.glGetUniformLocation(shader.program, "u_BlockTex"), 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(shader.program, "lightmap"), 1);
		GL20.glUseProgram(0);
		// The shaders stay attached, as the program keeps them, so their sources can be read back.
		GL20.glDeleteShader(vertex);
		GL20.glDeleteShader(fragment);

		vbo = new DynamicVBO(1 << 20);
		renderer.vertexArray = GL30.glGenVertexArrays();
		GL30.glBindVertexArray(renderer.vertexArray);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.vbo);
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glVertexPointer(3, GL11.GL_FLOAT, STRIDE, 0L);
		GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
		GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, STRIDE, 12L);
		GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glTexCoordPointer(2, GL11.GL_FLOAT, STRIDE, 16L);
		GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glTexCoordPointer(2, GL11.GL_SHORT, STRIDE, 24L);
		GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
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
			throw new IllegalStateException("Nothirium chunk shader: " + GL20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	/** The run's chunk draws per layer, and those of the translucent layer apart. */
	private void report() {
		StringBuilder line = new StringBuilder("[L18] nothirium chunk draws:");
		String separator = " ";
		for (BlockRenderLayer layer : BlockRenderLayer.values()) {
			if (issued[layer.ordinal()] > 0) {
				line.append(separator).append(layer).append(' ').append(issued[layer.ordinal()]).append(" issued / ")
						.append(primitives[layer.ordinal()]).append(" primitives on GL");
				separator = ", ";
			}
		}
		System.out.println(line);
		int translucent = BlockRenderLayer.TRANSLUCENT.ordinal();
		System.out.println("[L19] nothirium translucent chunk draws: " + issued[translucent] + " issued / "
				+ primitives[translucent] + " primitives on GL");
	}
}
