// Stand-in for renderpearl's SpvModule: one compiled SPIR-V module in native memory (patched in place by its users), reflected with SPIRV-Cross.
package com.mojang.renderpearl.backend.api;

import static org.lwjgl.util.spvc.Spvc.*;

import com.mojang.renderpearl.util.ShaderCompileException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.spvc.SpvcReflectedResource;

public final class SpvModule implements AutoCloseable {
	/** SPIR-V decorations up to this one are recorded on interface variables. */
	private static final int DECORATIONS = 48;

	private final ByteBuffer spv;
	private Reflection reflection;
	private boolean closed;

	/** Takes the words (native byte order, allocated with MemoryUtil), freed on close. */
	public SpvModule(ByteBuffer spv) {
		this.spv = spv;
	}

	/** The module's words; changes to them change the module. */
	public ByteBuffer spv() {
		return spv;
	}

	/** The module's push-constant blocks and its stage inputs and outputs (built-ins left out), read once. */
	public Reflection reflect() throws ShaderCompileException {
		if (reflection == null) {
			reflection = read();
		}
		return reflection;
	}

	private Reflection read() throws ShaderCompileException {
		long context = 0;
		try (var stack = MemoryStack.stackPush()) {
			PointerBuffer out = stack.callocPointer(1);
			check(spvc_context_create(out), 0);
			context = out.get(0);
			IntBuffer words = spv.asIntBuffer();
			check(spvc_context_parse_spirv(context, words, words.remaining(), out), context);
			long parsed = out.get(0);
			check(spvc_context_create_compiler(context, SPVC_BACKEND_NONE, parsed, SPVC_CAPTURE_MODE_TAKE_OWNERSHIP, out), context);
			long compiler = out.get(0);
			check(spvc_compiler_create_shader_resources(compiler, out), context);
			long resources = out.get(0);
			var pushConstants = new ArrayList<Reflection.PushConstant>();
			PointerBuffer size = stack.callocPointer(1);
			for (var resource : resources(resources, SPVC_RESOURCE_TYPE_PUSH_CONSTANT, stack, context)) {
				check(spvc_compiler_get_declared_struct_size(compiler, spvc_compiler_get_type_handle(compiler, resource.base_type_id()), size), context);
				pushConstants.add(new Reflection.PushConstant(resource.nameString(), (int) size.get(0)));
			}
			return new Reflection(List.copyOf(pushConstants), variables(compiler, resources(resources, SPVC_RESOURCE_TYPE_STAGE_INPUT, stack, context)),
					variables(compiler, resources(resources, SPVC_RESOURCE_TYPE_STAGE_OUTPUT, stack, context)));
		} finally {
			if (context != 0) {
				spvc_context_destroy(context);
			}
		}
	}

	private static Iterable<SpvcReflectedResource> resources(long resources, int type, MemoryStack stack, long context) throws ShaderCompileException {
		PointerBuffer list = stack.callocPointer(1);
		PointerBuffer count = stack.callocPointer(1);
		check(spvc_resources_get_resource_list_for_type(resources, type, list, count), context);
		return count.get(0) == 0 ? List.of() : SpvcReflectedResource.create(list.get(0), (int) count.get(0));
	}

	private static List<Reflection.InterfaceVariable> variables(long compiler, Iterable<SpvcReflectedResource> resources) {
		var variables = new ArrayList<Reflection.InterfaceVariable>();
		for (var resource : resources) {
			var decorations = new HashMap<Integer, Integer>();
			for (int decoration = 0; decoration < DECORATIONS; decoration++) {
				if (spvc_compiler_has_decoration(compiler, resource.id(), decoration)) {
					decorations.put(decoration, spvc_compiler_get_decoration(compiler, resource.id(), decoration));
				}
			}
			long type = spvc_compiler_get_type_handle(compiler, resource.type_id());
			int[] lengths = new int[spvc_type_get_num_array_dimensions(type)];
			for (int i = 0; i < lengths.length; i++) {
				lengths[i] = spvc_type_get_array_dimension(type, i);
			}
			variables.add(new Reflection.InterfaceVariable(resource.nameString(), Map.copyOf(decorations),
					new Reflection.Type(spvc_type_get_basetype(type), spvc_type_get_vector_size(type), lengths)));
		}
		return List.copyOf(variables);
	}

	private static void check(int result, long context) throws ShaderCompileException {
		if (result != SPVC_SUCCESS) {
			throw new ShaderCompileException("SPIR-V reflection failed (" + result + ")"
					+ (context != 0 ? ": " + spvc_context_get_last_error_string(context) : ""));
		}
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			MemoryUtil.memFree(spv);
		}
	}

	/** What a module declares: push-constant blocks, stage inputs and stage outputs. */
	public record Reflection(List<PushConstant> pushConstants, List<InterfaceVariable> inputs, List<InterfaceVariable> outputs) {
		/** A push-constant block and its declared size in bytes. */
		public record PushConstant(String name, int size) {
		}

		/** A stage input or output with its SPIR-V decorations (by number) and type. */
		public record InterfaceVariable(String name, Map<Integer, Integer> decorations, Type type) {
			/** The Location decoration. */
			public int location() {
				return decoration(30);
			}

			/** The decoration's value, 0 when absent. */
			public int decoration(int decoration) {
				return decorations.getOrDefault(decoration, 0);
			}

			public boolean hasDecoration(int decoration) {
				return decorations.containsKey(decoration);
			}
		}

		/** A SPIRV-Cross base type (13 float, 7 int, 8 uint...), vector size and array lengths, outermost first. */
		public record Type(int baseType, int vectorSize, int[] arrayLengths) {
			public int arrayDimensions() {
				return arrayLengths.length;
			}

			public int arrayLength(int dimension) {
				return arrayLengths[dimension];
			}
		}
	}
}
