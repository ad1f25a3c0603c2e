package dev.engine_room.flywheel.backend.compile;

import static org.lwjgl.opengl.GL43.GL_COMPUTE_SHADER;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.compile.component.InstanceStructComponent;
import dev.engine_room.flywheel.backend.compile.component.SsboInstanceComponent;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.backend.glsl.SourceComponent;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL20;

import net.minecraft.util.ResourceLocation;

/**
 * The compute programs of the indirect backend: one cull program per instance type
 * ({@code internal/indirect/cull.glsl} with the type's cull shader) and the apply program
 * ({@code internal/indirect/apply.glsl}). Shared by every indirect draw manager and counted:
 * {@link #acquire()} and {@link #release()} bracket each user, and the last release deletes them.
 */
public final class IndirectPrograms {
	private static final String VERSION = "#version 430 core\n";
	private static final ResourceLocation CULL = ResourceUtil.rl("internal/indirect/cull.glsl");
	private static final ResourceLocation APPLY = ResourceUtil.rl("internal/indirect/apply.glsl");

	/**
	 * Null until get() builds the set and again after the last release, so a later get() builds a
	 * fresh one.
	 */
	private static IndirectPrograms instance;

	private final GlProgram apply;
	private final Map<InstanceType<?>, GlProgram> culling = new HashMap<>();
	/**
	 * Count of acquire() calls not yet matched by release(). It starts at zero, and get() alone
	 * does not count as a user.
	 */
	private int users;

	private IndirectPrograms(GlProgram apply) {
		this.apply = apply;
	}

	/**
	 * The shared programs, built on the current context if there are none; throws if the apply
	 * program does not build.
	 */
	public static IndirectPrograms get() {
		if (instance == null) {
			instance = new IndirectPrograms(new GlProgram(compute("apply.glsl", assemble("", APPLY))));
		}
		return instance;
	}

	/**
	 * Whether the programs are built or can be built now; a failure is logged.
	 */
	public static boolean allLoaded() {
		if (instance != null) {
			return true;
		}
		try {
			get();
			return true;
		} catch (RuntimeException e) {
			FlwBackend.LOGGER.error("Indirect programs failed to build", e);
			return false;
		}
	}

	public void acquire() {
		users++;
	}

	public void release() {
		// Only the release that brings the count to zero or below deletes the programs. Earlier
		// ones only decrement.
		if (--users > 0) {
			return;
		}
		apply.delete();
		culling.values().forEach(GlProgram::delete);
		culling.clear();
		// Clears the shared reference only when it is this set, so the next get() builds a new
		// one.
		if (instance == this) {
			instance = null;
		}
	}

	public GlProgram getApplyProgram() {
		return apply;
	}

	/**
	 * The cull program for the type, built the first time it is asked for.
	 */
	public GlProgram getCullingProgram(InstanceType<?> type) {
		var program = culling.get(type);
		if (program == null) {
			// Declares the instance words at storage buffer binding 1, then the struct and reader
			// for list index 0. The define lets shader code use the plain FlwInstance name.
			var prelude = "layout(std430, binding = 1) readonly buffer _FlwInstances {\n    uint _flw_instances[];\n};\n"
					+ new InstanceStructComponent(type, "FlwInstance_0").source()
					+ new SsboInstanceComponent(type, 0).source()
					+ "#define FlwInstance FlwInstance_0\n";
			var cullShader = FlwPrograms.SOURCES.get(type.cullShader());
			if (cullShader == null) {
				throw new IllegalStateException("Missing cull shader " + type.cullShader());
			}
			// The type's cull shader comes before cull.glsl, so everything it defines precedes
			// cull.glsl in the source.
			program = new GlProgram(compute("cull.glsl (" + type.cullShader() + ")", assemble(prelude, type.cullShader(), CULL)));
			// Cached per type until the last release deletes it.
			culling.put(type, program);
		}
		return program;
	}

	/**
	 * The version line, the prelude, then each file after the files it includes, each file once.
	 */
	private static String assemble(String prelude, ResourceLocation... files) {
		var out = new StringBuilder(VERSION).append(prelude);
		var seen = new HashSet<String>();
		for (var file : files) {
			var component = FlwPrograms.SOURCES.get(file);
			if (component == null) {
				throw new IllegalStateException("Missing shader " + file);
			}
			append(component, out, seen);
		}
		return out.toString();
	}

	private static void append(SourceComponent component, StringBuilder out, Set<String> seen) {
		// A file reached twice, through includes or the list, is emitted once, at its first
		// position. Marking it before recursing also ends an include cycle.
		if (!seen.add(component.name())) {
			return;
		}
		for (var included : component.included()) {
			append(included, out, seen);
		}
		out.append(component.source()).append('\n');
	}

	private static int compute(String name, String source) {
		int shader = Compilation.compile(GL_COMPUTE_SHADER, name, source);
		try {
			return Compilation.link(name, shader);
		} finally {
			// The shader is always deleted here, after a link failure too. Once attached, GL only
			// flags it and frees it with the program.
			GL20.glDeleteShader(shader);
		}
	}
}
