/*
 * Loads a shader pack once, finds which program slots it authors, preprocesses each stage, and
 * later picks the Source for each draw. load visits every ContractProgram and keeps a slot only
 * when some candidate stem has both vertex and fragment files, attaching geometry and tessellation
 * stages when present. resolve starts from ContractProgram.of, applies substitutions that depend
 * on which slots were loaded, then follows base links until a loaded Source is found. The sources
 * map is filled only in load and only read afterwards.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslPreprocessor;
import dev.engine_room.flywheel.lib.material.FogShaders;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;

final class ContractProgramSet {
	private static final Pattern OUTPUTS = Pattern.compile("/\\*\\s*(DRAWBUFFERS|RENDERTARGETS)\\s*:\\s*([0-9,\\s]+)\\*/");
	final ContractProperties properties;
	/**
	 * Holds only slots the pack supplied; a missing key means the slot falls back through its base
	 * chain.
	 */
	private final Map<ContractProgram, Source> sources = new EnumMap<>(ContractProgram.class);

	private ContractProgramSet(ContractProperties properties) {
		this.properties = properties;
	}

	/**
	 * With no host plan, patches are prepared and overlaid on the pack before its contract is
	 * read; with a plan the pack is built from it and no overlay is applied. All sources are read
	 * into strings before try-with-resources closes the pack.
	 */
	static ContractProgramSet load(GuestHost host) {
		var plan = host.plan();
		try (var pack = plan == null ? new GuestShaderPack(host.packName())
				: new GuestShaderPack(host.packName(), plan)) {
			if (plan == null) pack.overlay(ContractPatches.prepare(pack).resources());

			var out = new ContractProgramSet(new ContractProperties(pack.contract()));
			for (var program : ContractProgram.values()) {
				resolve(host, pack, program).ifPresent(src -> {
					var vertex = fix(host, pack, src + ".vsh", program, GL20.GL_VERTEX_SHADER);
					var fragment = fix(host, pack, src + ".fsh", program, GL20.GL_FRAGMENT_SHADER);
					// The fragment is adapted first, so shadowVertex receives the adapted fragment
					// alongside the vertex source.
					if (GlslAst.preprocessed(fragment).has("_flw_sundialTranslucent"))
						fragment = SundialTranslucent.adapt(vertex, fragment);
					if (GlslAst.preprocessed(vertex).has("_flw_sundialShadowTranslucent"))
						vertex = SundialTranslucent.shadowVertex(vertex, fragment);
					var geometry = pack.hasResource(src + ".gsh")
							? fix(host, pack, src + ".gsh", program, GL32.GL_GEOMETRY_SHADER) : null;
					var control = pack.hasResource(src + ".tcs")
							? fix(host, pack, src + ".tcs", program, GL40.GL_TESS_CONTROL_SHADER) : null;
					var evaluation = pack.hasResource(src + ".tes")
							? fix(host, pack, src + ".tes", program, GL40.GL_TESS_EVALUATION_SHADER) : null;
					// A control stage without an evaluation stage fails the whole load; an
					// evaluation stage on its own is accepted.
					if (control != null && evaluation == null)
						throw new IllegalStateException("Colorwheel control shader has no evaluation shader: " + src);
					out.sources.put(program, new Source(program, vertex, fragment, geometry,
							control, evaluation, drawBuffers(fragment)));
				});
			}
			FlwBackend.LOGGER.info("Colorwheel authored programs: {}", out.sources.keySet());
			return out;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The first candidate, in host order, that has both .vsh and .fsh wins; a stem with only one
	 * of them is skipped.
	 */
	private static Optional<String> resolve(GuestHost host, GuestShaderPack pack, ContractProgram program) throws IOException {
		return host.sourceCandidates(pack, program.sourceName).stream()
				.filter(source -> pack.hasResource(source + ".vsh")
						&& pack.hasResource(source + ".fsh"))
				.findFirst();
	}

	/**
	 * Rethrows IOException unchecked so it can be called from the lambda in load.
	 */
	private static String fix(GuestHost host, GuestShaderPack pack, String source, ContractProgram program, int stage) {
		try {
			return GlslPreprocessor.preprocess(host.preprocess(pack, source, program, stage));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * When several markers appear, the last one wins. DRAWBUFFERS reads one digit per buffer: "0
	 * 2" -> "02" -> {0, 2}; RENDERTARGETS splits on commas: "0, 12" -> {0, 12}. With no marker the
	 * result is {0}.
	 */
	private static int[] drawBuffers(String source) {
		var matcher = OUTPUTS.matcher(source);
		int[] out = null;
		while (matcher.find()) {
			var values = matcher.group(2).replaceAll("\\s+", "");
			out = matcher.group(1).equals("DRAWBUFFERS")
					? values.chars().map(ch -> ch - '0').toArray()
					: Arrays.stream(values.split(",")).mapToInt(Integer::parseInt).toArray();
		}
		return out != null ? out : new int[] { 0 };
	}

	/**
	 * Returns null when the draw should get no pack program. The substitution steps run in order,
	 * and each later step sees the slot chosen by the earlier ones.
	 */
	Source resolve(
			GuestRenderPass pass,
			Material material,
			boolean crumbling,
			int kind,
			boolean orderIndependent
	) {
		// Non-shadow draws of routed kinds get nothing; shadow passes still get a program.
		if (!pass.shadow && TaggedEnvironment.isRoutedKind(kind)) return null;
		var program = ContractProgram.of(material.transparency(), pass.shadow, crumbling);
		// Unlit, unfogged translucent materials move to the unlit slot only when the pack supplies
		// it; otherwise they stay on GBUFFERS_TRANSLUCENT.
		if (!pass.shadow && !crumbling && program == ContractProgram.GBUFFERS_TRANSLUCENT
				&& !material.useLight()
				&& material.fog().source().equals(FogShaders.NONE.source())
				&& sources.containsKey(ContractProgram.GBUFFERS_UNLIT_TRANSLUCENT))
			program = ContractProgram.GBUFFERS_UNLIT_TRANSLUCENT;
		// Lightning moves to the native additive colour slot when it exists, which happens before
		// the additive/lightning swap below.
		if (!pass.shadow && !crumbling && program == ContractProgram.GBUFFERS_LIGHTNING
				&& sources.containsKey(ContractProgram.GBUFFERS_NATIVE_ADDITIVE_COLOR))
			program = ContractProgram.GBUFFERS_NATIVE_ADDITIVE_COLOR;
		// Opaque entity draws go to GBUFFERS_ENTITIES even if it is absent, because the base walk
		// then lands on GBUFFERS; kind 5 goes straight to GBUFFERS. Translucent entity draws
		// switch only when the entity slot exists and the draw is not order-independent.
		if (!pass.shadow && !crumbling) {
			if (material.transparency() == Transparency.OPAQUE) {
				if (kind == TaggedEnvironment.ENTITY) program = ContractProgram.GBUFFERS_ENTITIES;
				else if (kind == 5) program = ContractProgram.GBUFFERS;
			} else if (!orderIndependent && material.transparency() == Transparency.TRANSLUCENT
					&& kind == TaggedEnvironment.ENTITY
					&& sources.containsKey(ContractProgram.GBUFFERS_ENTITIES))
				program = ContractProgram.GBUFFERS_ENTITIES;
		}
		// Glint never falls back to GBUFFERS; a pack without it draws no glint.
		if (program == ContractProgram.GBUFFERS_GLINT && !sources.containsKey(program)) {
			return null;
		}
		// Additive and lightning stand in for each other; when neither exists the check below
		// returns null instead of reaching GBUFFERS.
		if (program == ContractProgram.GBUFFERS_ADDITIVE && !sources.containsKey(program)
				&& sources.containsKey(ContractProgram.GBUFFERS_LIGHTNING)) {
			program = ContractProgram.GBUFFERS_LIGHTNING;
		} else if (program == ContractProgram.GBUFFERS_LIGHTNING && !sources.containsKey(program)
				&& sources.containsKey(ContractProgram.GBUFFERS_ADDITIVE)) {
			program = ContractProgram.GBUFFERS_ADDITIVE;
		}
		if ((program == ContractProgram.GBUFFERS_ADDITIVE || program == ContractProgram.GBUFFERS_LIGHTNING)
				&& !sources.containsKey(program)) return null;
		// Follows base links, e.g. a missing GBUFFERS_BLOCK resolves to GBUFFERS.
		for (var current = program; current != null; current = current.base) {
			var source = sources.get(current);
			if (source != null) {
				// An opaque kind-5 draw that lands on plain GBUFFERS is dropped unless that
				// program's vertex stage references mc_Entity or iris_Entity.
				if (kind == 5
						&& material.transparency() == Transparency.OPAQUE
						&& source.program == ContractProgram.GBUFFERS
						&& !source.readsMcEntity)
					return null;
				return source;
			}
		}
		return null;
	}

	boolean has(ContractProgram program) {
		return sources.containsKey(program);
	}

	/**
	 * True when any loaded program has a tessellation evaluation stage.
	 */
	boolean tessellated() {
		return sources.values().stream().anyMatch(source -> source.evaluation != null);
	}

	/**
	 * Same base walk as resolve but with no substitutions; for shadows it tries
	 * SHADOW_TRANSLUCENT, then SHADOW.
	 */
	Source translucent(boolean shadow) {
		for (var program = shadow ? ContractProgram.SHADOW_TRANSLUCENT : ContractProgram.GBUFFERS_TRANSLUCENT; program != null; program = program.base) {
			var source = sources.get(program);
			if (source != null) return source;
		}
		return null;
	}

	static final class Source {
		final ContractProgram program;
		final String vertex, fragment;
		final String geometry;
		final String control, evaluation;
		final int[] drawBuffers;
		/**
		 * Computed once from the preprocessed vertex stage.
		 */
		final boolean readsMcEntity;

		Source(ContractProgram program, String vertex, String fragment, String geometry, String control, String evaluation, int[] drawBuffers) {
			this.program = program;
			this.vertex = vertex;
			this.fragment = fragment;
			this.geometry = geometry;
			this.control = control;
			this.evaluation = evaluation;
			this.drawBuffers = drawBuffers;
			var ast = GlslAst.preprocessed(vertex);
			this.readsMcEntity = ast.references("mc_Entity") || ast.references("iris_Entity");
		}
	}

}
