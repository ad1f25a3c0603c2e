/*
 * Rewrites a guest shader set that may include tessellation so that its stages carry the contract
 * varyings and the bloom mask. When a contract or bloom mask is involved, it generates wrapper
 * tessellation stages: the control stage relays the data of up to four input vertices, and the
 * evaluation stage blends that data with weights taken from gl_TessCoord before it runs the
 * guest's renamed main. The stage that feeds geometry is then handed to GuestGeometry. FIELDS
 * gives each non-flat varying a slot in a vec4 row layout, which is used when the data travels as
 * patch data.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.ShaderCompatibility;
import dev.engine_room.flywheel.backend.gl.GlCompat;

import io.github.douira.glsl_transformer.ast.node.declaration.InterfaceBlockDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.LiteralExpression;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.InterpolationQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.NamedLayoutQualifierPart;

import java.util.ArrayList;
import java.util.List;

final class GuestTessellation {
	/**
	 * prepare throws without OpenGL 4.0 or the ARB tessellation extension, but only when an
	 * evaluation shader is given.
	 */
	static final boolean SUPPORTED = GlCompat.CAPABILITIES.OpenGL40 || GlCompat.CAPABILITIES.GL_ARB_tessellation_shader;
	private static final List<Field> FIELDS = fields();
	/**
	 * This is the number of vec4 rows that one vertex's non-flat fields fill, and orElseThrow
	 * fails class initialisation if VARYINGS has no non-flat member.
	 */
	private static final int ROWS = FIELDS.stream().filter(field -> !field.flat).mapToInt(Field::row).max().orElseThrow() + 1;

	private GuestTessellation() {
	}

	/**
	 * Without an evaluation shader, the vertex and geometry pair goes straight to GuestGeometry,
	 * and a control shader on its own is rejected. Otherwise the evaluation shader takes the
	 * vertex role in GuestGeometry, while the guest vertex shader only gets the bloom rename.
	 */
	static Stages prepare(String vertex, String control, String evaluation, String geometry, boolean contract) {
		if (evaluation == null) {
			if (control != null) {
				throw new IllegalStateException("Tessellation control shader has no evaluation shader");
			}
			var stages = GuestGeometry.prepare(vertex, geometry, contract);
			return new Stages(stages.vertex(), null, null, stages.geometry());
		}
		if (!SUPPORTED) {
			throw new UnsupportedOperationException("Guest tessellation requires OpenGL tessellation shaders");
		}
		if (control != null) {
			control = ShaderCompatibility.preserveVersion(control);
		}
		evaluation = ShaderCompatibility.preserveVersion(evaluation);
		// The evaluation shader now declares ausm_BloomOnlyMask itself, so the vertex shader's
		// copy becomes a per-vertex output that the generated stages relay.
		boolean bloom = GlslAst.preprocessed(vertex).has("ausm_BloomOnlyMask");
		if (bloom) {
			vertex = rename(vertex, "ausm_BloomOnlyMask", "_flw_tessBloomIn");
		}
		if (contract || bloom) {
			// A control shader with fewer than four output vertices cannot pass four vertices of
			// contract data per vertex, so the data is packed into one patch block instead.
			boolean patchRelay = control != null && controlVertices(control) < 4;
			evaluation = evaluation(evaluation, contract, bloom, control != null, patchRelay);
			if (control != null) {
				control = control(control, contract, bloom, patchRelay);
			}
		}
		var stages = GuestGeometry.prepare(evaluation, geometry, contract);
		return new Stages(vertex, control, stages.vertex(), stages.geometry());
	}

	/**
	 * The relay code is prepended to the guest main, so the guest's own code runs after the copies
	 * are made.
	 */
	private static String control(String source, boolean contract, boolean bloom, boolean patchRelay) {
		var result = preamble(source);
		if (contract) {
			result.append("in ").append(block()).append(" _flw_tessVertexIn[];\n");
			if (patchRelay) {
				patch(result, "out");
			} else {
				result.append("out ").append(controlBlock()).append(" _flw_tessVertexOut[];\n");
			}
		}
		if (bloom) {
			result.append("in float _flw_tessBloomIn[];\npatch out float _flw_tessBloom;\n");
		}
		var relay = new StringBuilder("\n");
		if (contract && !patchRelay) {
			// Each invocation copies one input vertex, and min clamps the index, so with
			// vertices=6, invocations 4 and 5 both repeat vertex 3.
			for (var field : FIELDS) {
				relay.append("_flw_tessVertexOut[gl_InvocationID].").append(field.name)
						.append("=_flw_tessVertexIn[min(gl_InvocationID,3)].").append(field.name).append(";\n");
			}
		}
		// Patch outputs are written only once, by invocation 0.
		relay.append("if(gl_InvocationID==0) {\n");
		if (contract && patchRelay) {
			// The non-flat fields of all four input vertices are packed into the patch array,
			// while flat fields are taken from vertex 0 alone.
			relay.append("for(int i=0;i<4;i++) {\n");
			for (var field : FIELDS) {
				if (!field.flat) {
					relay.append(packed(field, "i")).append("=_flw_tessVertexIn[i].").append(field.name).append(";\n");
				}
			}
			relay.append("}\n");
			for (var field : FIELDS) {
				if (field.flat) {
					relay.append("_flw_tessPatch.").append(field.name).append("=_flw_tessVertexIn[0].").append(field.name).append(";\n");
				}
			}
		}
		if (bloom) {
			relay.append("_flw_tessBloom=_flw_tessBloomIn[0];\n");
		}
		relay.append("}\n");
		return result.append(prependMain(GuestShaderTemplates.stripPackDirectives(source), relay.toString())).toString();
	}

	/**
	 * The added main sets the varyings and the bloom mask before it calls the renamed guest main,
	 * so the guest code can still overwrite them.
	 */
	private static String evaluation(String source, boolean contract, boolean bloom, boolean control, boolean patchRelay) {
		var result = preamble(source);
		if (contract) {
			if (patchRelay) {
				patch(result, "in");
			} else {
				result.append("in ").append(control ? controlBlock() : block()).append(" _flw_tessVertexIn[];\n");
			}
			result.append("out ").append(GuestContractShaders.VARYINGS);
		}
		if (bloom) {
			result.append(control ? "patch in float _flw_tessBloom;\n" : "in float _flw_tessBloomIn[];\n").append("out float ausm_BloomOnlyMask;\n");
		}
		if (contract) {
			result.append("void clrwl_setVertexOut(vec4 w) {\n");
			for (var field : FIELDS) {
				result.append(field.name).append('=');
				if (field.flat) {
					result.append(value(field, 0, patchRelay));
				} else {
					// A non-flat field becomes w[0]*v0+w[1]*v1+w[2]*v2+w[3]*v3, and a flat field
					// keeps vertex 0's value.
					for (int i = 0; i < 4; i++) {
						if (i != 0) {
							result.append('+');
						}
						result.append(value(field, i, patchRelay)).append("*w[").append(i).append(']');
					}
				}
				result.append(";\n");
			}
			result.append("}\n");
		}
		result.append(rename(GuestShaderTemplates.stripPackDirectives(source), "main", "_flw_packTessMain"));
		result.append("\nvoid main() {\n");
		if (contract) {
			// Triangles use barycentric weights and leave vertex 3 unused, isolines blend vertices
			// 0 and 1 along x, and any other mode is treated as quads with bilinear weights, so
			// gl_TessCoord (0.25,0.5) gives 0.375, 0.125, 0.125 and 0.375.
			var layout = GlslAst.preprocessed(source).nodes(NamedLayoutQualifierPart.class).map(value -> value.getName().getName()).toList();
			boolean triangles = layout.contains("triangles");
			boolean isolines = layout.contains("isolines");
			result.append(
					triangles ? "clrwl_setVertexOut(vec4(gl_TessCoord.xyz,0.0));\n"
							: isolines ? "clrwl_setVertexOut(vec4(1.0-gl_TessCoord.x,gl_TessCoord.x,0.0,0.0));\n"
									: "vec2 t=gl_TessCoord.xy;\nclrwl_setVertexOut(vec4((1.0-t.x)*(1.0-t.y),t.x*(1.0-t.y),t.x*t.y,(1.0-t.x)*t.y));\n"
					);
		}
		if (bloom) {
			result.append(control ? "ausm_BloomOnlyMask=_flw_tessBloom;\n" : "ausm_BloomOnlyMask=_flw_tessBloomIn[0];\n");
		}
		return result.append("_flw_packTessMain();\n}\n").toString();
	}

	/**
	 * With patchRelay the value is read from packed patch data rather than from the per-vertex
	 * input array.
	 */
	private static String value(Field field, int index, boolean patchRelay) {
		return patchRelay
				? field.flat ? "_flw_tessPatch." + field.name : packed(field, Integer.toString(index))
				: "_flw_tessVertexIn[" + index + "]." + field.name;
	}

	/**
	 * Each vertex owns ROWS vec4s, and the width is read from the last character of the type, so
	 * with ROWS at 2, a vec2 at row 1, component 2, becomes values[(i)*2+1].zw.
	 */
	private static String packed(Field field, String index) {
		int width = Integer.parseInt(field.type.substring(field.type.length() - 1));
		return "_flw_tessPatch.values[(" + index + ")*" + ROWS + "+" + field.row + "]." + "xyzw".substring(field.component, field.component + width);
	}

	private static String prependMain(String source, String body) {
		var ast = GlslAst.preprocessed(source);
		ast.prependMain(body);
		return ast.body();
	}

	private static String block() {
		return GuestContractShaders.varyingBlock("ClrwlVertexData");
	}

	private static String controlBlock() {
		return GuestContractShaders.varyingBlock("ClrwlTessVertexData");
	}

	/**
	 * This throws unless exactly one vertices layout qualifier gives a positive integer literal.
	 */
	private static int controlVertices(String source) {
		var values = GlslAst.preprocessed(source).nodes(NamedLayoutQualifierPart.class).filter(part -> part.getName().getName().equals("vertices")).toList();
		if (values.size() != 1 || !(values.getFirst().getExpression() instanceof LiteralExpression value) || !value.isInteger() || value.getInteger() <= 0) {
			throw new UnsupportedOperationException("Tessellation control shader needs one literal vertex count");
		}
		return Math.toIntExact(value.getInteger());
	}

	private static void patch(StringBuilder result, String storage) {
		result.append("patch ").append(storage).append(" ClrwlPatchData {\n");
		// The array holds four vertices of ROWS rows each, and flat fields are stored once per
		// patch.
		result.append("vec4 values[").append(4 * ROWS).append("];\n");
		for (var field : FIELDS) {
			if (field.flat) {
				result.append(field.type).append(' ').append(field.name).append(";\n");
			}
		}
		result.append("} _flw_tessPatch;\n");
	}

	private static StringBuilder preamble(String source) {
		var result = new StringBuilder(GuestShaderTemplates.HEADER);
		GuestShaderTemplates.copyExtensions(source, result);
		return result;
	}

	private static String rename(String source, String name, String replacement) {
		var ast = GlslAst.preprocessed(source);
		if (name.equals("main")) {
			ast.renameFunction(name, replacement);
		} else {
			ast.rename(name, replacement);
		}
		return ast.source();
	}

	/**
	 * Non-flat members are packed into vec4 rows in declaration order: a field that would cross a
	 * row starts a new row, and a row that fills exactly is closed. For vec3 a; vec2 b; vec2 c, a
	 * goes to row 0, component 0, b to row 1, component 0, and c to row 1, component 2. Flat
	 * members get -1 for both row and component.
	 */
	private static List<Field> fields() {
		var ast = GlslAst.preprocessed("out " + GuestContractShaders.VARYINGS);
		var block = ast.nodes(InterfaceBlockDeclaration.class).findFirst().orElseThrow();
		var result = new ArrayList<Field>();
		int row = 0;
		int component = 0;
		for (var member : block.getStructBody().getMembers()) {
			String type = GlslAst.print(member.getType().getTypeSpecifier()).strip();
			boolean flat = member.getType().getTypeQualifier() != null && member.getType().getTypeQualifier().getParts().stream()
					.anyMatch(part -> part instanceof InterpolationQualifier qualifier && qualifier.interpolationType == InterpolationQualifier.InterpolationType.FLAT);
			for (var declarator : member.getDeclarators()) {
				String name = declarator.getName().getName();
				if (flat) {
					result.add(new Field(type, name, true, -1, -1));
					continue;
				}
				int width = Integer.parseInt(type.substring(type.length() - 1));
				if (component + width > 4) {
					row++;
					component = 0;
				}
				result.add(new Field(type, name, false, row, component));
				component += width;
				if (component == 4) {
					row++;
					component = 0;
				}
			}
		}
		return List.copyOf(result);
	}

	record Stages(String vertex, String control, String evaluation, String geometry) {
	}

	private record Field(String type, String name, boolean flat, int row, int component) {
	}
}
