package dev.engine_room.flywheel.backend.gl;

import java.util.ArrayDeque;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;

/**
 * Program, vertex array, buffer and texture bindings made by the backend.
 *
 * <p>The host binds GL state without telling the tracker, so vertex array and buffer binds are
 * always issued. The program is cached only inside a restore scope: {@link #getRestoreState()}
 * reads the live program, and inside the scope callers report programs the host binds
 * ({@link #_setProgram}) or drop the cache after foreign GL work ({@link #invalidate}).
 */
public final class GlStateTracker {
	/** Generic buffer binding points a restore state saves, and the queries that read them. */
	private static final int[] BUFFER_TARGETS;
	private static final int[] BUFFER_QUERIES;

	static {
		var targets = new IntArrayList();
		var queries = new IntArrayList();
		var caps = GlCompat.CAPABILITIES;
		targets.add(GL15.GL_ARRAY_BUFFER);
		queries.add(GL15.GL_ARRAY_BUFFER_BINDING);
		targets.add(GL21.GL_PIXEL_UNPACK_BUFFER);
		queries.add(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		if (caps.OpenGL31) {
			targets.add(GL31.GL_UNIFORM_BUFFER);
			queries.add(GL31.GL_UNIFORM_BUFFER_BINDING);
		}
		if (caps.OpenGL40) {
			targets.add(GL40.GL_DRAW_INDIRECT_BUFFER);
			queries.add(GL40.GL_DRAW_INDIRECT_BUFFER_BINDING);
		}
		if (caps.OpenGL43) {
			targets.add(GL43.GL_DISPATCH_INDIRECT_BUFFER);
			queries.add(GL43.GL_DISPATCH_INDIRECT_BUFFER_BINDING);
			targets.add(GL43.GL_SHADER_STORAGE_BUFFER);
			queries.add(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
		}
		BUFFER_TARGETS = targets.toIntArray();
		BUFFER_QUERIES = queries.toIntArray();
	}

	/**
	 * Whether vertex array 0 is a real object (compatibility contexts); core contexts reject
	 * element buffer binds without a vertex array.
	 */
	private static final boolean DEFAULT_VAO = !GlCompat.CAPABILITIES.OpenGL32
			|| (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK) & GL32.GL_CONTEXT_CORE_PROFILE_BIT) == 0;

	/** Open restore scopes, innermost first. */
	private static final ArrayDeque<State> SCOPES = new ArrayDeque<>();
	/** The program known to be bound, or -1 when unknown. */
	private static int program = -1;

	private GlStateTracker() {
	}

	/**
	 * Saves the live program, vertex array, element and generic buffer bindings and active texture
	 * unit. Closing the returned state puts them back, together with every texture the backend
	 * rebound through {@link #hostBindTexture} while the state was open.
	 */
	public static State getRestoreState() {
		// Every binding is queried on each call, since the host may have changed any of them
		// without the tracker seeing it.
		int[] buffers = new int[BUFFER_TARGETS.length];
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = GL11.glGetInteger(BUFFER_QUERIES[i]);
		}
		var state = new State(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
				GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING), buffers, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
		// Seeds the program cache with the live program; bindProgram trusts the cache only while a
		// scope is open.
		program = state.program;
		// Scopes nest, and hostBindTexture records into the one pushed last.
		SCOPES.push(state);
		return state;
	}

	/** Forgets the cached program, for when GL state was changed outside the tracker. */
	public static void invalidate() {
		program = -1;
	}

	/** Records a program that was bound outside the tracker (by the host) as the current one. */
	public static void _setProgram(int id) {
		program = id;
	}

	/** Binds a program; inside a restore scope a bind of the cached program is skipped. */
	public static void bindProgram(int id) {
		// Outside any scope the cache may be stale from host binds, so the bind is always issued.
		if (!SCOPES.isEmpty() && program == id) {
			return;
		}
		GL20.glUseProgram(id);
		program = id;
	}

	public static void bindVao(int vao) {
		GL30.glBindVertexArray(vao);
	}

	public static void bindBuffer(int target, int buffer) {
		GL15.glBindBuffer(target, buffer);
	}

	/** Makes a texture unit ({@code GL_TEXTURE0 + n}) active through the host's state manager. */
	public static void hostActiveTexture(int texture) {
		GlStateManager.func_179138_g(texture);
	}

	/**
	 * Binds a texture on the active unit; 2D textures go through the host's state manager so its
	 * per-unit cache stays right. The previous binding is recorded in the innermost open restore
	 * state.
	 */
	public static void hostBindTexture(int target, int texture) {
		// With no open scope the previous texture is not recorded, and nothing restores it.
		var scope = SCOPES.peek();
		if (scope != null) {
			scope.recordTexture(target);
		}
		bindTexture(target, texture);
	}

	private static void bindTexture(int target, int texture) {
		// The host's per-unit cache covers only its first units; guest units above it bind directly.
		if (target == GL11.GL_TEXTURE_2D && GlStateManager.field_179162_o < GlStateManager.field_179174_p.length) {
			GlStateManager.func_179144_i(texture);
		} else {
			GL11.glBindTexture(target, texture);
		}
	}

	/** The query for a texture target's binding, or 0 for targets that are not recorded. */
	private static int bindingQuery(int target) {
		return switch (target) {
			case GL11.GL_TEXTURE_1D -> GL11.GL_TEXTURE_BINDING_1D;
			case GL11.GL_TEXTURE_2D -> GL11.GL_TEXTURE_BINDING_2D;
			case GL12.GL_TEXTURE_3D -> GL12.GL_TEXTURE_BINDING_3D;
			case GL13.GL_TEXTURE_CUBE_MAP -> GL13.GL_TEXTURE_BINDING_CUBE_MAP;
			case GL30.GL_TEXTURE_2D_ARRAY -> GL30.GL_TEXTURE_BINDING_2D_ARRAY;
			case GL31.GL_TEXTURE_BUFFER -> GL31.GL_TEXTURE_BINDING_BUFFER;
			case GL31.GL_TEXTURE_RECTANGLE -> GL31.GL_TEXTURE_BINDING_RECTANGLE;
			default -> 0;
		};
	}

	/** Saved GL bindings; closing restores them. */
	public static final class State implements AutoCloseable {
		private final int program;
		private final int vao;
		private final int elementBuffer;
		private final int[] buffers;
		private final int activeTexture;
		/** (unit enum, target, previous texture) triples, in the order they were first changed. */
		private final IntArrayList textures = new IntArrayList();

		private State(int program, int vao, int elementBuffer, int[] buffers, int activeTexture) {
			this.program = program;
			this.vao = vao;
			this.elementBuffer = elementBuffer;
			this.buffers = buffers;
			this.activeTexture = activeTexture;
		}

		private void recordTexture(int target) {
			int query = bindingQuery(target);
			// Targets missing from bindingQuery are not recorded, so they are not restored on
			// close.
			if (query == 0) {
				return;
			}
			// The unit is the GL_TEXTURE0 + n enum, the same form that hostActiveTexture takes on
			// close.
			int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			// Only the first change per (unit, target) is kept. Close therefore restores the
			// binding from before the scope's first change: A, then B, then C on one unit goes
			// back to A.
			for (int i = 0; i < textures.size(); i += 3) {
				if (textures.getInt(i) == unit && textures.getInt(i + 1) == target) {
					return;
				}
			}
			textures.add(unit);
			textures.add(target);
			textures.add(GL11.glGetInteger(query));
		}

		@Override
		public void close() {
			// Removes this instance even when it is not the innermost; states opened after it stay
			// open.
			SCOPES.remove(this);
			// Later changes are undone first, so a unit changed twice ends on its oldest binding.
			for (int i = textures.size() - 3; i >= 0; i -= 3) {
				hostActiveTexture(textures.getInt(i));
				bindTexture(textures.getInt(i + 1), textures.getInt(i + 2));
			}
			// Restored after the texture loop, because that loop switches the active unit for each
			// entry.
			hostActiveTexture(activeTexture);
			bindVao(vao);
			// The element buffer belongs to the vertex array, so it is restored after it.
			if (vao != 0 || DEFAULT_VAO) {
				bindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
			}
			for (int i = 0; i < buffers.length; i++) {
				bindBuffer(BUFFER_TARGETS[i], buffers[i]);
			}
			// Written unconditionally so the cache matches the live program for any scope still
			// open.
			GL20.glUseProgram(program);
			GlStateTracker.program = program;
		}
	}
}
