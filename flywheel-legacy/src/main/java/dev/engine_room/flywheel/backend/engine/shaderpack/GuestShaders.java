/*
 * Screens shader-pack stages and linked programs for side effects and rewrites a pack fragment
 * shader into an order-independent transparency (OIT) variant. demote rejects storage writes,
 * atomics, image stores and depth writes, then maps legacy gl_FragData and gl_FragColor writes
 * onto an eight-slot pack array. fragment takes the owner's demoted source and turns its main into
 * a plain function. It then appends shared OIT library code and a generated producer that calls
 * that function exactly once.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslInterface;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.gl.GlCompat;

import io.github.douira.glsl_transformer.ast.node.declaration.InterfaceBlockDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.LiteralExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.ArrayAccessExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.node.statement.terminal.ExpressionStatement;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;

final class GuestShaders {
	private static final String[] LEGACY_OUTPUTS = {
			"_flw_packOutput[0]", "_flw_packOutput[1]", "_flw_packOutput[2]", "_flw_packOutput[3]",
			"_flw_packOutput[4]", "_flw_packOutput[5]", "_flw_packOutput[6]", "_flw_packOutput[7]"
	};
	// Guest buffer blocks a stage may read without counting as a side effect, as long as they are readonly.
	private static final Set<String> READ_ONLY_STORAGE = Set.of(
			"_FlwGuestInstances", "_FlwGuestTypeBases", "_FlwGuestVisibleInstances",
			"_FlwGuestDraws", "_FlwGuestMatrices", "_FlwTerrainVertices", "_FlwTerrainDraws"
	);

	private GuestShaders() {
	}

	static String versionPreamble() {
		return GuestShaderTemplates.HEADER;
	}

	static String libraryPreamble() {
		return "";
	}

	static void checkStageEffects(String stage) {
		checkEffects(GlslAst.parse(stage), true);
	}

	private static void checkEffects(GlslAst ast, boolean guestStorage) {
		// A buffer block is a side effect unless guest storage is allowed, the block is listed in
		// READ_ONLY_STORAGE and it also carries readonly; with guestStorage false every buffer
		// block counts.
		boolean storage = ast.nodes(StorageQualifier.class).anyMatch(qualifier -> {
			if (qualifier.storageType != StorageQualifier.StorageType.BUFFER) {
				return false;
			}
			var block = qualifier.getAncestor(InterfaceBlockDeclaration.class);
			return !guestStorage || !READ_ONLY_STORAGE.contains(block.getBlockName().getName())
					|| !GlslAst.storage(block.getTypeQualifier(), StorageQualifier.StorageType.READONLY);
		});
		// Matching by prefix catches imageAtomicAdd as well as atomicCounterIncrement; calls with
		// no plain function name are skipped.
		boolean writes = ast.nodes(FunctionCallExpression.class).anyMatch(call -> {
			var name = call.getFunctionName();
			return name != null
					&& (name.getName().equals("imageStore")
					|| name.getName().startsWith("imageAtomic")
					|| name.getName().startsWith("atomic"));
		});
		if (storage || writes || ast.references("gl_FragDepth")) {
			throw new UnsupportedOperationException("OIT stage has depth/storage side effects");
		}
	}

	static void checkNativeEffects(GuestRenderPass pass) {
		// Without GL 4.3 or the interface-query extension the check below cannot run, so the
		// program is refused.
		if (!GlCompat.CAPABILITIES.OpenGL43 && !GlCompat.CAPABILITIES.GL_ARB_program_interface_query) {
			throw new UnsupportedOperationException("Native OIT eligibility needs program interface queries");
		}
		if (GL43.glGetProgramInterfacei(pass.program, GL43.GL_SHADER_STORAGE_BLOCK,
				GL43.GL_ACTIVE_RESOURCES) != 0 || GL20.glGetProgrami(pass.program, GL42.GL_ACTIVE_ATOMIC_COUNTER_BUFFERS) != 0) {
			throw new UnsupportedOperationException("Native world program has active storage buffers or atomic counters");
		}
		try (var stack = MemoryStack.stackPush()) {
			var size = stack.mallocInt(1);
			var type = stack.mallocInt(1);
			int count = GL20.glGetProgrami(pass.program, GL20.GL_ACTIVE_UNIFORMS);
			int length = GL20.glGetProgrami(pass.program, GL20.GL_ACTIVE_UNIFORM_MAX_LENGTH);
			// Image uniform types form one contiguous enum range, so this bounds test covers every
			// image type.
			for (int i = 0; i < count; i++) {
				GL20.glGetActiveUniform(pass.program, i, length, size, type);
				int uniformType = type.get(0);
				if (uniformType >= GL42.GL_IMAGE_1D && uniformType <= GL42.GL_UNSIGNED_INT_IMAGE_2D_MULTISAMPLE_ARRAY) {
					throw new UnsupportedOperationException("Native world program has active image uniforms");
				}
			}
		}
	}

	static Demoted demote(String fragment) {
		var ast = GlslAst.parse(fragment);
		checkEffects(ast, false);
		var coordinates = GlslInterface.fragmentCoordinates(ast);
		Int2ObjectMap<String> outputs = GlslInterface.fragmentOutputs(ast);
		// Each gl_FragData[n] claims slot n, and repeating a slot is fine. Example: with an out
		// variable named color at location 2, gl_FragData[2] displaces color rather than
		// _flw_packOutput[2], so it throws.
		for (var access : ast.nodes(ArrayAccessExpression.class).toList()) {
			if (!GlslAst.matches(access.getLeft(), "gl_FragData")) {
				continue;
			}
			// A computed index such as gl_FragData[i] has no fixed slot to map to.
			if (access.getRight() instanceof LiteralExpression literal && literal.isInteger()
					&& literal.getInteger() >= 0 && literal.getInteger() < 8) {
				int slot = Math.toIntExact(literal.getInteger());
				var previous = outputs.put(slot, LEGACY_OUTPUTS[slot]);
				if (previous != null && !previous.equals(LEGACY_OUTPUTS[slot])) {
					throw new UnsupportedOperationException("OIT fragment mixes legacy and declared outputs");
				}
			} else {
				throw new UnsupportedOperationException("OIT needs literal legacy output indices in 0..7");
			}
		}
		if (ast.references("gl_FragColor")) {
			var previous = outputs.put(0, LEGACY_OUTPUTS[0]);
			if (previous != null && !previous.equals(LEGACY_OUTPUTS[0])) {
				throw new UnsupportedOperationException("OIT fragment mixes legacy and declared outputs");
			}
		}
		if (outputs.isEmpty()) {
			throw new UnsupportedOperationException("OIT fragment has no supported color outputs");
		}
		return new Demoted(ast.source(), outputs, coordinates.upperLeft(), coordinates.integerCenter());
	}

	static String fragment(String original, OitSpec spec, GuestHost owner) {
		var demoted = owner.demote(original);
		var outputs = demoted.outputs();
		var ast = GlslAst.preprocessed(demoted.source());
		// The producer appended later owns main and calls the guest code under this name; the
		// swaps route guest writes into the pack array and coordinate reads through the corrected
		// helper.
		ast.renameFunction("main", "_flw_irisMain");
		ast.replaceReferences(Map.of(
				"gl_FragData", "_flw_packOutput",
				"gl_FragColor", "_flw_packOutput[0]",
				"gl_FragCoord", "_flw_packFragCoord()"));
		var source = new StringBuilder(versionPreamble());
		source.append(ast.extensions());
		source.append("""
				vec4 _flw_packOutput[8];
				uniform mat4 _flw_oitProjectionInverse;
				uniform vec2 _flw_oitViewportSize;
				uniform vec2 _flw_oitViewportOrigin;
				uniform float _flw_oitSourceHeight;
				""");
		// Declared before the guest body because GLSL needs functions declared before use.
		// Example: coord (10.5, 20.5), origin 0, source height 100, both flags set gives (10, 79).
		source.append("vec4 _flw_packFragCoord() {\n");
		source.append("vec4 coord=gl_FragCoord;coord.xy+=_flw_oitViewportOrigin;\n");
		if (demoted.upperLeft()) {
			source.append("coord.y=_flw_oitSourceHeight-coord.y;\n");
		}
		if (demoted.integerCenter()) {
			source.append("coord.xy-=vec2(0.5);\n");
		}
		source.append("return coord;\n}\n");
		// Emulates the alpha test in the shader: each listed code picks a comparison with the
		// reference, and any other code passes.
		source.append("""
				uniform int _flw_nativeAlphaFunction;
				uniform float _flw_nativeAlphaReference;
				bool _flw_nativeAlphaPassed(float a) {
				    if (_flw_nativeAlphaFunction == 512) return false;
				    if (_flw_nativeAlphaFunction == 513) return a < _flw_nativeAlphaReference;
				    if (_flw_nativeAlphaFunction == 514) return a == _flw_nativeAlphaReference;
				    if (_flw_nativeAlphaFunction == 515) return a <= _flw_nativeAlphaReference;
				    if (_flw_nativeAlphaFunction == 516) return a > _flw_nativeAlphaReference;
				    if (_flw_nativeAlphaFunction == 517) return a != _flw_nativeAlphaReference;
				    if (_flw_nativeAlphaFunction == 518) return a >= _flw_nativeAlphaReference;
				    return true;
				}
				""");
		source.append(ast.body()).append('\n').append(GuestOitCodegen.library()).append('\n');
		var producer = GlslAst.preprocessed(GuestOitCodegen.producer(spec, outputs));
		var calls = producer.calls("_flw_irisMain").toList();
		// The insertion below anchors on the one call to the renamed guest main.
		if (calls.size() != 1) {
			throw new IllegalStateException("OIT producer needs one native colour invocation");
		}
		// Runs after the guest has filled the outputs. It discards on a failed alpha test of slot
		// 0, using vec4(1.0) if slot 0 is unused. It then maps window coordinates to -1..1,
		// unprojects them with the inverse projection and divides z by w.
		producer.insertAfter(calls.getFirst().getAncestor(ExpressionStatement.class), """
				if (!_flw_nativeAlphaPassed((%s).a)) discard;
				vec4 _flw_depthPosition = _flw_oitProjectionInverse * vec4(gl_FragCoord.xy / _flw_oitViewportSize * 2.0 - 1.0, gl_FragCoord.z * 2.0 - 1.0, 1.0);
				float _flw_oitViewZ = _flw_depthPosition.z / _flw_depthPosition.w;
				""".formatted(outputs.getOrDefault(0, "vec4(1.0)")));
		source.append(producer.body());
		return source.toString();
	}

	record Demoted(String source, Int2ObjectMap<String> outputs, boolean upperLeft, boolean integerCenter) {
	}

	record OitSpec(OitPass pass, GuestOitContract oit, int[] drawBuffers, boolean shadow) {
	}
}
