/*
 * Compiles a render pipeline's GLSL stages to SPIR-V, then reflects each module with SPIRV-Cross
 * to check it against the pipeline's vertex formats, stage interface and push-constant size, and
 * writes every descriptor's binding and set into the SPIR-V words. compile runs the steps in a
 * fixed order: compile each stage, remap descriptors through one DescriptorState shared by all
 * stages so bindings and stage flags merge, derive vertex buffers and attributes, then validate.
 * Declared native uniforms take bindings from 0 upward, while names in the engine-binding map keep
 * their fixed binding at ENGINE_BINDING_BASE or above. The result is a CompiledSources that owns
 * the modules and must be closed; the compiler must be closed as well.
 */
package dev.engine_room.flywheel.backend.compile;

import static org.lwjgl.util.spvc.Spv.*;
import static org.lwjgl.util.spvc.Spvc.*;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline.CreateInfo.AttribBinding;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline.CreateInfo.VertexBuffer;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.backend.api.SpvModule.Reflection;
import com.mojang.renderpearl.backend.api.SpvModule.Reflection.InterfaceVariable;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.util.ShaderCompileException;

import dev.engine_room.flywheel.backend.BackendUnavailableException;
import dev.engine_room.flywheel.backend.vk.descriptor.VkDescriptorLayout;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.spvc.SpvcReflectedResource;

public final class VkNativePipelineCompiler implements AutoCloseable {
	/**
	 * Lowest binding for engine resources. Native uniforms must stay below it, so at most 64 of
	 * them (bindings 0 to 63) fit, and EngineBinding rejects any value under it.
	 */
	public static final int ENGINE_BINDING_BASE = 64;
	/**
	 * Resource classes that remap scans. descriptorType has a case for each, so its default branch
	 * is not reached from here; resources of other classes get no binding rewrite.
	 */
	private static final int[] RESOURCE_TYPES = {
			SPVC_RESOURCE_TYPE_UNIFORM_BUFFER,
			SPVC_RESOURCE_TYPE_STORAGE_BUFFER,
			SPVC_RESOURCE_TYPE_SUBPASS_INPUT,
			SPVC_RESOURCE_TYPE_STORAGE_IMAGE,
			SPVC_RESOURCE_TYPE_SAMPLED_IMAGE,
			SPVC_RESOURCE_TYPE_SEPARATE_IMAGE,
			SPVC_RESOURCE_TYPE_SEPARATE_SAMPLERS
	};

	private final GlslCompiler compiler;

	/**
	 * Compiler settings come from the current device: whether clip depth is zero-to-one and
	 * whether shader draw parameters are available.
	 */
	public VkNativePipelineCompiler() {
		final var deviceInfo = RenderSystem.getDevice().getDeviceInfo();
		compiler = new GlslCompiler(deviceInfo.isZZeroToOne(), deviceInfo.features().shaderDrawParameters());
	}

	/**
	 * On any exception, the modules compiled so far are closed before it leaves.
	 * ShaderCompileException, which the vertex and interface checks may also raise, is wrapped in
	 * BackendUnavailableException; other runtime exceptions and errors pass through unchanged.
	 */
	public CompiledSources compile(RenderPipeline pipeline, ShaderSource shaders, Map<String, EngineBinding> engineBindings) {
		final var compiled = new EnumMap<ShaderType, SpvModule>(ShaderType.class);
		try {
			// Only stages the pipeline names are compiled. EnumMap keeps them in ShaderType order,
			// which fixes the order remap sees the stages and so the order native bindings are
			// handed out.
			for (ShaderType type : ShaderType.values()) {
				final Identifier location = pipeline.getShaders().get(type);
				if (location != null) {
					compiled.put(type, compiler.compileToSpv(location.toString(), shaders.getShader(location, type), type, pipeline.getShaderDefines(), shaders));
				}
			}
			// If two bind groups declare the same name, the later one in the flattened list wins.
			final var declarations = new HashMap<String, UniformDescription>();
			for (UniformDescription declaration : BindGroupLayout.flattenUniforms(pipeline.getBindGroupLayouts())) {
				declarations.put(declaration.name(), declaration);
			}
			// One state serves all stages, so a uniform used by both keeps a single binding and
			// has its stage bits ORed.
			final var descriptors = new DescriptorState(declarations, engineBindings);
			for (var entry : compiled.entrySet()) {
				descriptors.remap(entry.getValue(), stageFlags(entry.getKey()));
			}
			final var buffers = new ArrayList<VertexBuffer>();
			final var attributes = new ArrayList<AttribBinding>();
			final var vertex = compiled.get(ShaderType.VERTEX);
			if (vertex != null) {
				vertexInputs(pipeline, vertex, buffers, attributes);
			}
			final var fragment = compiled.get(ShaderType.FRAGMENT);
			// The stage interface is checked only when both stages exist.
			if (vertex != null && fragment != null) {
				validateInterfaces(vertex, fragment);
			}
			// Each module may hold at most one push-constant block, no larger than the pipeline's
			// declared size; e.g. a 64-byte block against a declared 48 is rejected.
			for (SpvModule module : compiled.values()) {
				final List<Reflection.PushConstant> pushConstants = module.reflect().pushConstants();
				if (pushConstants.size() > 1) {
					throw unsupported("Multiple native push-constant blocks", pipeline);
				}
				if (!pushConstants.isEmpty() && pushConstants.getFirst().size() > pipeline.pushConstantSize()) {
					throw unsupported("Native push-constant block exceeds its declared payload", pipeline);
				}
			}
			// Descriptor bindings and engine resources come out sorted by binding because they are
			// kept in TreeMaps.
			return new CompiledSources(
					Map.copyOf(compiled),
					List.copyOf(buffers),
					List.copyOf(attributes),
					Object2IntMaps.unmodifiable(descriptors.nativeIndices),
					List.copyOf(descriptors.nativeUniforms),
					List.copyOf(descriptors.bindings.values()),
					List.copyOf(descriptors.engineResources.values()),
					pipeline.pushConstantSize());
		} catch (ShaderCompileException e) {
			// The modules are closed here because no CompiledSources will take ownership of them.
			compiled.values().forEach(SpvModule::close);
			throw new BackendUnavailableException("Could not compile native Vulkan producer " + pipeline, e);
		} catch (RuntimeException | Error e) {
			compiled.values().forEach(SpvModule::close);
			throw e;
		}
	}

	private static BackendUnavailableException unsupported(String reason, RenderPipeline pipeline) {
		return new BackendUnavailableException(reason + ": " + pipeline);
	}

	/**
	 * Any stage other than VERTEX is treated as fragment.
	 */
	private static int stageFlags(ShaderType type) {
		return type == ShaderType.VERTEX ? VK_SHADER_STAGE_VERTEX_BIT : VK_SHADER_STAGE_FRAGMENT_BIT;
	}

	/**
	 * Adds one VertexBuffer per non-null format slot, using the slot index as the buffer binding.
	 * It adds one AttribBinding per element whose name matches a reflected input and skips
	 * elements with no match. Every shader input must then have a format at its location, carry no
	 * Component decoration, match the format's component class, and use no more vector components
	 * than the format supplies.
	 */
	private static void vertexInputs(
			RenderPipeline pipeline,
			SpvModule module,
			List<VertexBuffer> buffers,
			List<AttribBinding> attributes
	) throws ShaderCompileException {
		final var inputs = new HashMap<String, InterfaceVariable>();
		for (InterfaceVariable input : module.reflect().inputs()) {
			inputs.put(input.name(), input);
		}
		// Keyed by location rather than name, because repeated names spread over several
		// locations.
		final var formats = new HashMap<Integer, GpuFormat>();
		// These track the previous matched element across all buffers and are not reset per
		// buffer.
		String lastName = null;
		int lastLocation = -1;
		final var formatBindings = pipeline.getVertexFormatBindings();
		for (int buffer = 0; buffer < formatBindings.size(); buffer++) {
			final VertexFormat format = formatBindings.get(buffer);
			if (format == null) {
				continue;
			}
			buffers.add(new VertexBuffer(buffer, format.getVertexSize(), format.getStepRate()));
			for (var element : format.getElements()) {
				final var input = inputs.get(element.name());
				if (input == null) {
					continue;
				}
				// Repeated element names occupy consecutive locations
				final int location = element.name().equals(lastName) ? lastLocation + 1 : input.location();
				// With two consecutive elements named A and the shader input A at location 4, the
				// first binds location 4 and the second location 5.
				attributes.add(new AttribBinding(buffer, location, element.offset(), element.format()));
				formats.put(location, element.format());
				lastName = element.name();
				lastLocation = location;
			}
		}
		// The check runs per input, so a format element at a location no input reads is allowed,
		// but an input with no element fails.
		for (InterfaceVariable input : inputs.values()) {
			if (input.decoration(SpvDecorationComponent) != 0) {
				throw unsupported("Component-qualified native vertex input", pipeline);
			}
			final var format = formats.get(input.location());
			if (format == null) {
				throw unsupported("Native vertex input has no matching format: " + input.name(), pipeline);
			}
			// Reflected base type expected for each component class
			final int expectedBase = switch (format.componentType()) {
				case UNORM_8, SNORM_8, UNORM_16, SNORM_16, FLOAT_16, FLOAT_32 -> SPVC_BASETYPE_FP32;
				case UINT_8, UINT_16, UINT_32 -> SPVC_BASETYPE_UINT32;
				case SINT_8, SINT_16, SINT_32 -> SPVC_BASETYPE_INT32;
				default -> throw unsupported("Unsupported native vertex format: " + format, pipeline);
			};
			// A narrower shader input is accepted: a vec2 may read a three-component format, but a
			// vec4 may not.
			if (input.type().baseType() != expectedBase || input.type().vectorSize() > format.componentCount()) {
				throw unsupported("Native vertex format does not match shader input: " + input.name(), pipeline);
			}
		}
	}

	/**
	 * Every fragment input slot needs a vertex output slot with equal base type, vector size and
	 * flat flag; extra vertex outputs are ignored. A missing output compares against null and
	 * fails.
	 */
	private static void validateInterfaces(SpvModule vertex, SpvModule fragment) throws ShaderCompileException {
		final var outputs = interfaceSlots(vertex.reflect().outputs());
		for (var input : interfaceSlots(fragment.reflect().inputs()).entrySet()) {
			if (!input.getValue().equals(outputs.get(input.getKey()))) {
				throw new BackendUnavailableException("Native Vulkan stage interface mismatch at location " + input.getKey());
			}
		}
	}

	/**
	 * Expands each variable into one slot per location it covers, the product of its array
	 * lengths; e.g. a vec4 array of length 2 at location 3 fills slots 3 and 4. Overflow of the
	 * product throws ArithmeticException.
	 */
	private static Map<Integer, InterfaceSlot> interfaceSlots(List<InterfaceVariable> variables) {
		final var slots = new HashMap<Integer, InterfaceSlot>();
		for (InterfaceVariable variable : variables) {
			if (variable.decoration(SpvDecorationComponent) != 0) {
				throw new BackendUnavailableException("Component-qualified native stage interface: " + variable.name());
			}
			final var type = variable.type();
			if (type.baseType() == SPVC_BASETYPE_INT64 || type.baseType() == SPVC_BASETYPE_UINT64
					|| type.baseType() == SPVC_BASETYPE_FP64 || type.baseType() == SPVC_BASETYPE_STRUCT) {
				throw new BackendUnavailableException("Unsupported native stage interface type: " + variable.name());
			}
			int slotCount = 1;
			for (int dimension = 0; dimension < type.arrayDimensions(); dimension++) {
				slotCount = Math.multiplyExact(slotCount, type.arrayLength(dimension));
			}
			final var slot = new InterfaceSlot(type.baseType(), type.vectorSize(), variable.hasDecoration(SpvDecorationFlat));
			for (int offset = 0; offset < slotCount; offset++) {
				slots.put(variable.location() + offset, slot);
			}
		}
		return slots;
	}

	private record InterfaceSlot(int baseType, int components, boolean flat) {
	}

	/**
	 * Collects descriptor assignments across every remap call; compile reads its fields once all
	 * stages are done.
	 */
	private static final class DescriptorState {
		private final Map<String, UniformDescription> declarations;
		private final Map<String, EngineBinding> requestedEngineBindings;
		private final Object2IntOpenHashMap<String> nativeIndices = new Object2IntOpenHashMap<>();
		/**
		 * Index i holds the declaration bound at binding i.
		 */
		private final List<UniformDescription> nativeUniforms = new ArrayList<>();
		/**
		 * Descriptor type and image dimension per name, used to catch a name that reflects
		 * differently in two stages.
		 */
		private final Map<String, DescriptorShape> shapes = new HashMap<>();
		private final TreeMap<Integer, VkDescriptorLayout.Binding> bindings = new TreeMap<>();
		private final TreeMap<Integer, EngineResource> engineResources = new TreeMap<>();

		private DescriptorState(Map<String, UniformDescription> declarations, Map<String, EngineBinding> requestedEngineBindings) {
			this.declarations = declarations;
			// Map.copyOf rejects null keys and values with NullPointerException.
			this.requestedEngineBindings = Map.copyOf(requestedEngineBindings);
			// getInt then returns -1 for unseen names, which remap treats as a signal to hand out
			// the next binding.
			nativeIndices.defaultReturnValue(-1);
		}

		/**
		 * Parses the module in its own SPIRV-Cross context and walks each resource class. For each
		 * resource it assigns a binding, then writes that binding and set 0 at the decoration
		 * operand offsets. Destroying the context in finally frees every handle created from it,
		 * even when a check throws.
		 */
		private void remap(SpvModule module, int stageFlags) {
			long context = 0;
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// One pointer slot serves as the out parameter of every spvc call; each result is
				// read before the next call overwrites it.
				PointerBuffer output = stack.callocPointer(1);
				check(spvc_context_create(output));
				context = output.get(0);
				IntBuffer words = module.spv().asIntBuffer();
				check(spvc_context_parse_spirv(context, words, words.remaining(), output));
				long parsed = output.get(0);
				// SPVC_BACKEND_NONE gives a reflection-only compiler that is used here just for
				// queries.
				check(spvc_context_create_compiler(context, SPVC_BACKEND_NONE, parsed, SPVC_CAPTURE_MODE_COPY, output));
				long compiler = output.get(0);
				check(spvc_compiler_create_shader_resources(compiler, output));
				long resources = output.get(0);
				PointerBuffer resourceCount = stack.callocPointer(1);
				IntBuffer scratch = stack.callocInt(1);
				for (int resourceType : RESOURCE_TYPES) {
					check(spvc_resources_get_resource_list_for_type(resources, resourceType, output, resourceCount));
					var list = SpvcReflectedResource.create(output.get(0), Math.toIntExact(resourceCount.get(0)));
					for (int index = 0; index < list.remaining(); index++) {
						var resource = list.get(index);
						String name = resource.nameString();
						var type = spvc_compiler_get_type_handle(compiler, resource.type_id());
						// Any array dimension, even one of length one, is rejected.
						if (spvc_type_get_num_array_dimensions(type) != 0) {
							throw new BackendUnavailableException("Native descriptor arrays are not supported: " + name);
						}
						// Only image resources have a dimension; the others use Integer.MAX_VALUE,
						// which never equals SpvDimBuffer, so a buffer is never taken for a texel buffer.
						int imageDimension = resourceType == SPVC_RESOURCE_TYPE_SEPARATE_IMAGE
								|| resourceType == SPVC_RESOURCE_TYPE_SAMPLED_IMAGE
								|| resourceType == SPVC_RESOURCE_TYPE_STORAGE_IMAGE
								? spvc_type_get_image_dimension(type)
								: Integer.MAX_VALUE;
						int descriptorType = descriptorType(resourceType, imageDimension);
						var shape = new DescriptorShape(descriptorType, imageDimension);
						// The first stage records the shape; a later stage using the same name
						// must match it exactly.
						var previousShape = shapes.putIfAbsent(name, shape);
						if (previousShape != null && !previousShape.equals(shape)) {
							throw new BackendUnavailableException("Native descriptor differs between stages: " + name);
						}
						int binding;
						var engine = requestedEngineBindings.get(name);
						// Engine names skip the declaration lookup and use their fixed binding.
						// The same name in another stage merges its stage flags into the existing
						// entry.
						if (engine != null) {
							if (engine.descriptorType != descriptorType) {
								throw new BackendUnavailableException("Engine descriptor type mismatch: " + name);
							}
							binding = engine.binding;
							// The input attachment index comes from the shader decoration; all
							// other types store -1.
							int inputAttachment = resourceType == SPVC_RESOURCE_TYPE_SUBPASS_INPUT
									? spvc_compiler_get_decoration(compiler, resource.id(), SpvDecorationInputAttachmentIndex)
									: -1;
							var previous = engineResources.get(binding);
							if (previous != null && !previous.name.equals(name)) {
								throw new BackendUnavailableException("Engine descriptor binding collision: " + binding);
							}
							engineResources.put(binding, new EngineResource(
									name,
									binding,
									descriptorType,
									inputAttachment,
									stageFlags | (previous == null ? 0 : previous.stageFlags)));
						} else {
							// Non-engine descriptors must be declared by the pipeline with a
							// matching type; e.g. a declared TEXEL_BUFFER must reflect as a
							// sampled image of buffer dimension.
							var declaration = declarations.get(name);
							if (declaration == null) {
								throw new BackendUnavailableException("Undeclared native Vulkan descriptor: " + name);
							}
							int expected = switch (declaration.type()) {
								case UNIFORM_BUFFER -> VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
								case COMBINED_IMAGE_SAMPLER -> VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
								case TEXEL_BUFFER -> VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER;
							};
							if (descriptorType != expected) {
								throw new BackendUnavailableException("Native Vulkan descriptor type mismatch: " + name);
							}
							// The binding is reused if another stage already assigned it, so the
							// name is added to nativeUniforms only once.
							binding = nativeIndices.getInt(name);
							if (binding < 0) {
								// The next free slot goes in first-seen order: the first native
								// name gets 0, the second 1, and a 65th throws because its index,
								// 64, reaches ENGINE_BINDING_BASE.
								binding = nativeUniforms.size();
								if (binding >= ENGINE_BINDING_BASE) {
									throw new BackendUnavailableException("Native uniforms overlap engine descriptor bindings");
								}
								nativeIndices.put(name, binding);
								nativeUniforms.add(declaration);
							}
						}
						// Native and engine bindings share this map. The same binding in two
						// stages needs the same type and ORs the stage bits; e.g. vertex 0x1 with
						// fragment 0x10 gives 0x11.
						VkDescriptorLayout.Binding previous = bindings.get(binding);
						if (previous != null && previous.type() != descriptorType) {
							throw new BackendUnavailableException("Native Vulkan descriptor binding collision: " + binding);
						}
						bindings.put(binding, new VkDescriptorLayout.Binding(binding, descriptorType, stageFlags | (previous == null ? 0 : previous.stageFlags())));
						// The words are written at offsets the compiler reports; the descriptor
						// set is always 0.
						writeDecoration(compiler, resource.id(), SpvDecorationBinding, binding, words, scratch);
						writeDecoration(compiler, resource.id(), SpvDecorationDescriptorSet, 0, words, scratch);
					}
				}
			} finally {
				// Zero means context creation failed, so there is nothing to destroy.
				if (context != 0) {
					spvc_context_destroy(context);
				}
			}
		}
	}

	private record DescriptorShape(int type, int dimension) {
	}

	/** Maps a SPIR-V resource type to its Vulkan descriptor type. */
	private static int descriptorType(int resourceType, int dimension) {
		return switch (resourceType) {
			case SPVC_RESOURCE_TYPE_UNIFORM_BUFFER -> VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
			case SPVC_RESOURCE_TYPE_STORAGE_BUFFER -> VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
			case SPVC_RESOURCE_TYPE_SUBPASS_INPUT -> VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT;
			case SPVC_RESOURCE_TYPE_SEPARATE_IMAGE -> VK_DESCRIPTOR_TYPE_SAMPLED_IMAGE;
			case SPVC_RESOURCE_TYPE_SEPARATE_SAMPLERS -> VK_DESCRIPTOR_TYPE_SAMPLER;
			// Sampled and storage images of SpvDimBuffer dimension become texel buffers; any other
			// dimension keeps the image descriptor type.
			case SPVC_RESOURCE_TYPE_SAMPLED_IMAGE -> dimension == SpvDimBuffer
					? VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER
					: VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
			case SPVC_RESOURCE_TYPE_STORAGE_IMAGE -> dimension == SpvDimBuffer
					? VK_DESCRIPTOR_TYPE_STORAGE_TEXEL_BUFFER
					: VK_DESCRIPTOR_TYPE_STORAGE_IMAGE;
			default -> throw new IllegalArgumentException("Unsupported native SPIR-V resource type " + resourceType);
		};
	}

	/**
	 * Asks SPIRV-Cross for the word offset of the decoration's operand and overwrites that word. A
	 * resource lacking the decoration cannot be rebound, so it fails here.
	 */
	private static void writeDecoration(
			long compilerHandle,
			int id,
			int decoration,
			int value,
			IntBuffer words,
			IntBuffer output
	) {
		if (!spvc_compiler_get_binary_offset_for_decoration(compilerHandle, id, decoration, output)) {
			throw new BackendUnavailableException("Native descriptor is missing SPIR-V decoration " + decoration);
		}
		words.put(output.get(0), value);
	}

	/**
	 * Any result other than SPVC_SUCCESS aborts, with the error code in the message.
	 */
	private static void check(int result) {
		if (result != SPVC_SUCCESS) {
			throw new BackendUnavailableException("Native SPIR-V reflection failed with error " + result);
		}
	}

	@Override
	public void close() {
		// Closes only the GLSL compiler; modules handed out in CompiledSources are closed by their
		// holder.
		compiler.close();
	}

	/**
	 * Fixed binding for a named engine resource; the check keeps it at or above
	 * ENGINE_BINDING_BASE, outside the native range.
	 */
	public record EngineBinding(int binding, int descriptorType) {
		public EngineBinding {
			if (binding < ENGINE_BINDING_BASE) {
				throw new IllegalArgumentException("Engine descriptor binding must be at least " + ENGINE_BINDING_BASE);
			}
		}
	}

	/**
	 * One engine descriptor found in the shaders, with stage bits merged across stages;
	 * inputAttachmentIndex is -1 unless it is a subpass input.
	 */
	public record EngineResource(
			String name,
			int binding,
			int descriptorType,
			int inputAttachmentIndex,
			int stageFlags
	) {
	}

	public record Compatibility(
			long renderPass,
			int subpass,
			int depthFormat,
			List<@Nullable ColorTargetState> colorTargets
	) {
		public Compatibility {
			// The list is copied through ArrayList rather than List.copyOf because List.copyOf
			// rejects null elements, which this list may hold.
			colorTargets = Collections.unmodifiableList(new ArrayList<>(colorTargets));
		}
	}

	/**
	 * Owns the SPIR-V modules in shaders, which close releases. Descriptor bindings and engine
	 * resources are ordered by binding.
	 */
	public record CompiledSources(
			Map<ShaderType, SpvModule> shaders,
			List<VertexBuffer> vertexBuffers,
			List<AttribBinding> attributes,
			Object2IntMap<String> nativeUniformIndices,
			List<UniformDescription> nativeUniforms,
			List<VkDescriptorLayout.Binding> descriptorBindings,
			List<EngineResource> engineResources,
			int pushConstantSize
	) implements AutoCloseable {
		@Override
		public void close() {
			shaders.values().forEach(SpvModule::close);
		}
	}
}
