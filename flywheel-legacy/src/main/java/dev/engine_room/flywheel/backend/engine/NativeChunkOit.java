/*
 * Runs order-independent-transparency draws through chunk shader programs that other mods' terrain
 * renderers supply. begin pushes a Plan onto a stack kept in plan, and replay runs that plan's
 * draw once per OIT mode while phase holds the mode. During the draw, bindDraw swaps the bound
 * native program for a cached variant and sets blend state, and restoreDraw rebinds the native
 * program.
 */
package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRenderPass;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.fml.common.Loader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

public final class NativeChunkOit {
	private static final Long2ObjectOpenHashMap<NativeChunkProgram> PROGRAMS = new Long2ObjectOpenHashMap<>();
	private static Plan plan;
	private static PipelineCompiler.OitMode phase;

	private NativeChunkOit() {
	}

	/**
	 * True only when no guest pass is active, chunk OIT programs exist, a listed terrain mod is
	 * loaded (with ausm only alongside nothirium), and the world's engine has OIT draws this
	 * frame.
	 */
	public static boolean needed() {
		if (GuestRenderPass.active() || FlwPrograms.chunkOitPrograms() == null) {
			return false;
		}
		if (Loader.isModLoaded("ausm") && !Loader.isModLoaded("nothirium")) {
			return false;
		}
		if (!Loader.isModLoaded("celeritas") && !Loader.isModLoaded("nothirium") && !Loader.isModLoaded("neonium")
				&& !Loader.isModLoaded("vintagium") && !Loader.isModLoaded("relictium")) {
			return false;
		}
		var manager = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		return manager != null && manager.currentFrameContext() != null && manager.getEngineImpl() != null
				&& manager.getEngineImpl().drawManager().hasOitDraws();
	}

	public static Plan begin(IntSupplier draw) {
		var next = new Plan(plan, draw);
		plan = next;
		return next;
	}

	public static boolean active() {
		return plan != null;
	}

	/**
	 * phase is saved and restored so a nested replay sees its own mode. GL state is restored and
	 * the tracker invalidated because the draw changes state behind it.
	 */
	public static void replay(PipelineCompiler.OitMode mode) {
		var previous = phase;
		phase = mode;
		try (var ignored = GlStateTracker.getRestoreState()) {
			try {
				plan.count = plan.draw.getAsInt();
				// Marks this mode as done, e.g. ordinal 2 ORs in the value 4, which count() later
				// checks.
				plan.completed |= 1 << mode.ordinal();
			} finally {
				GlStateTracker.invalidate();
			}
		} finally {
			phase = previous;
			TextureBinder.bindLightAndOverlay();
		}
	}

	public static int bindDraw() {
		if (phase == null) {
			return 0;
		}
		int nativeProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		// One variant per native program and OIT phase.
		long key = ((long) nativeProgram << 32) | phase.ordinal();
		var program = PROGRAMS.get(key);
		if (program == null) {
			program = NativeChunkProgram.create(nativeProgram, phase);
			PROGRAMS.put(key, program);
		}

		program.bind(nativeProgram);
		GlStateManager.func_179126_j();
		GlStateManager.func_179143_c(GL11.GL_LEQUAL);
		GlStateManager.func_179132_a(false);
		GlStateManager.func_179118_c();
		GlStateManager.func_179147_l();
		GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);

		// The depth-range pass keeps the per-channel maximum, while the other passes add up their
		// outputs.
		int equation = phase == PipelineCompiler.OitMode.DEPTH_RANGE
				? GL14.GL_MAX
				: GL14.GL_FUNC_ADD;
		GL20.glBlendEquationSeparate(equation, equation);
		return nativeProgram;
	}

	/**
	 * Zero means bindDraw found no phase and bound nothing, so there is nothing to restore.
	 */
	public static void restoreDraw(int program) {
		if (program != 0) {
			GlProgram.bind(program);
		}
	}

	public static void clear() {
		for (var program : PROGRAMS.values()) {
			program.delete();
		}
		PROGRAMS.clear();
	}

	public static final class Plan implements AutoCloseable {
		private final Plan previous;
		private final IntSupplier draw;
		private int count;
		private int completed;

		private Plan(Plan previous, IntSupplier draw) {
			this.previous = previous;
			this.draw = draw;
		}

		/**
		 * Throws unless all three OIT modes were replayed on this plan.
		 */
		public int count() {
			int required = (1 << PipelineCompiler.OitMode.DEPTH_RANGE.ordinal())
					| (1 << PipelineCompiler.OitMode.GENERATE_COEFFICIENTS.ordinal())
					| (1 << PipelineCompiler.OitMode.EVALUATE.ordinal());
			if ((completed & required) != required) {
				throw new IllegalStateException("Native terrain OIT did not complete");
			}
			return count;
		}

		@Override
		public void close() {
			plan = previous;
		}
	}
}
