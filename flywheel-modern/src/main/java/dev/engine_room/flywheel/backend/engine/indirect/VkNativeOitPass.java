/*
 * Builds and records one Vulkan render pass that has one subpass per
 * order-independent-transparency phase, and caches these passes per attachment spec in two static
 * maps, one ordinary and one emission. get and getEmission create a pass through
 * prepareCompatibility, which fixes the attachment layout, rebuilds the node list and creates the
 * VkRenderPass along with per-subpass pipeline compatibility data. record then calls prepare to
 * bind the real texture views into a framebuffer, and begin to start the pass and publish this
 * instance as the static active pass. It invokes the callback once per subpass while advance steps
 * through them, then calls close to end the pass, submit it and reset. While a pass is active,
 * borrow hands out frontend render passes, all of which must be closed before each subpass switch,
 * and enginePipeline picks subpass-specific pipeline variants.
 */
package dev.engine_room.flywheel.backend.engine.indirect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.compile.VkNativePipelineCompiler;
import dev.engine_room.flywheel.backend.compile.VkPrograms;
import dev.engine_room.flywheel.backend.vk.VkCmd;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline;
import dev.engine_room.flywheel.backend.vk.shader.VkMeshPipeline;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkAttachmentDescription2;
import org.lwjgl.vulkan.VkAttachmentReference2;
import org.lwjgl.vulkan.VkClearValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkRenderPassCreateInfo2;
import org.lwjgl.vulkan.VkSubpassBeginInfo;
import org.lwjgl.vulkan.VkSubpassDependency2;
import org.lwjgl.vulkan.VkSubpassDescription2;
import org.lwjgl.vulkan.VkSubpassEndInfo;

public final class VkNativeOitPass {
	/**
	 * Read once at class load; any value other than a case-insensitive "true" disables the path
	 * reported by fused.
	 */
	public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("crankshaft.nativeOit.vulkan.subpasses", "true"));

	/**
	 * Stage and access masks shared by every subpass dependency built in createRenderPass;
	 * FRAMEBUFFER_WRITES is also the source access of the barrier in close.
	 */
	private static final int FRAMEBUFFER_STAGES = VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
			| VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT
			| VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT
			| VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT;
	private static final int FRAMEBUFFER_READS = VK10.VK_ACCESS_COLOR_ATTACHMENT_READ_BIT | VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT | VK10.VK_ACCESS_INPUT_ATTACHMENT_READ_BIT;
	private static final int FRAMEBUFFER_WRITES = VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT | VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT;
	private static final int[] NO_ATTACHMENTS = new int[0];
	/**
	 * Attachment indices in the non-emission layout: 0 is the depth-range bounds target, 1 the
	 * culled bounds, 2 to 5 the four coefficients and 6 accumulation; in insert mode only 0 and 1
	 * precede main depth, and in emission mode index 0 holds the emission target.
	 */
	private static final int BOUNDS = 0;
	private static final int CULLED = 1;
	private static final int COEFFICIENT_0 = 2;
	private static final int ACCUMULATION = 6;
	private static final int[] COEFFICIENTS = {2, 3, 4, 5};
	/**
	 * Evaluate subpasses read the culled bounds plus the four coefficients as input attachments.
	 */
	private static final int[] EVALUATE_INPUTS = {1, 2, 3, 4, 5};
	/**
	 * Source color lists handed unchanged to VkGraphicsPipeline.Subpass; in each use shown, they
	 * have one entry per color attachment of the node.
	 */
	private static final int[] SLOT_BOUNDS = {0};
	private static final int[] SLOT_COEFFICIENTS = {1, 2, 3, 4};
	private static final int[] SLOT_ACCUMULATION = {5};
	private static final int[] SLOT_EMISSION = {0};
	/**
	 * Subpass index of CULL_BOUNDS in every non-emission node list, since it is always the third
	 * node added; from this subpass on, the bounds attachment is no longer listed as preserved.
	 */
	private static final int CULL_SUBPASS = 2;

	/**
	 * The pass currently between begin and close; it is static so that enginePipeline can find it
	 * and a second begin fails while one is open.
	 */
	private static @Nullable VkNativeOitPass active;
	/**
	 * Caches keyed by Spec; each entry holds its render pass and framebuffer until resetSpecs
	 * deletes it.
	 */
	private static final Map<Spec, VkNativeOitPass> SPECS = new HashMap<>();
	private static final Map<Spec, VkNativeOitPass> EMISSION_SPECS = new HashMap<>();

	private final List<Node> nodes = new ArrayList<>();
	/**
	 * Given to every facade from borrow as its close callback, so openFacades counts facades not
	 * yet closed.
	 */
	private final Runnable facadeClosed = () -> this.openFacades--;
	/**
	 * Vulkan handles, 0 when absent; they are destroyed only through deleteHandles and
	 * deleteFramebuffer, which defer it.
	 */
	private long renderPass;
	private long framebuffer;
	/**
	 * Vulkan format per attachment index, set by prepareCompatibility; prepare requires the bound
	 * views to match it exactly.
	 */
	private int[] formats = NO_ATTACHMENTS;
	/**
	 * Image view handles the current framebuffer was built from, compared in prepare to decide
	 * whether to reuse it.
	 */
	private long[] framebufferViews = new long[0];
	private @Nullable Targets targets;
	private @Nullable BackendFactory backendFactory;
	private @Nullable VkCommandBuffer commandBuffer;
	/**
	 * Attachment index of main depth; every index at or above it is a depth attachment. waterIndex
	 * equals mainIndex when there is no water target, and cloudIndex is -1 when there are no
	 * clouds.
	 */
	private int mainIndex;
	private int waterIndex;
	private int cloudIndex;
	private int width;
	private int height;
	/**
	 * Index of the current subpass into nodes; it is -1 outside a recording.
	 */
	private int subpass = -1;
	private int openFacades;
	private boolean insert;
	private boolean customClouds;
	private boolean water;
	private boolean clouds;
	private boolean emission;

	/**
	 * Cache key for get, holding everything that changes attachment formats or the node list; for
	 * example, a non-insert spec with water and no clouds yields nine attachments.
	 */
	public record Spec(int mainDepthFormat, boolean water, boolean clouds, boolean customClouds, boolean insert) {
	}

	/**
	 * Water and cloud presence follow from whether those depth views are non-null; the main depth
	 * format is converted to its Vulkan enum.
	 */
	public static Spec spec(Targets targets, boolean insert) {
		return new Spec(
				VulkanConst.toVk(targets.mainDepth().texture().getFormat()),
				targets.waterDepth() != null,
				targets.cloudDepth() != null,
				targets.customClouds(),
				insert
		);
	}

	public static boolean active() {
		return active != null;
	}

	public static boolean fused(VkPrograms programs) {
		return ENABLED && programs.localRead();
	}

	/**
	 * Creates the render pass on the first request for a spec, so later record calls with matching
	 * targets reuse it.
	 */
	public static VkNativeOitPass get(Spec spec) {
		return SPECS.computeIfAbsent(spec, key -> {
			var pass = new VkNativeOitPass();
			pass.prepareCompatibility(key.mainDepthFormat(), key.water(), key.clouds(), key.customClouds(), key.insert());
			return pass;
		});
	}

	/**
	 * Emission passes are cached separately and keyed only by depth format; emission is set before
	 * prepareCompatibility so that the single-color emission layout is used.
	 */
	public static VkNativeOitPass getEmission(int mainDepthFormat) {
		return EMISSION_SPECS.computeIfAbsent(new Spec(mainDepthFormat, false, false, false, false), key -> {
			var pass = new VkNativeOitPass();
			pass.emission = true;
			pass.prepareCompatibility(key.mainDepthFormat(), false, false, false, false);
			return pass;
		});
	}

	/**
	 * Deletes every cached pass and empties both maps, so any later get builds a fresh pass;
	 * delete throws if one of them is recording.
	 */
	public static void resetSpecs() {
		for (var pass : SPECS.values()) {
			pass.delete();
		}
		for (var pass : EMISSION_SPECS.values()) {
			pass.delete();
		}
		SPECS.clear();
		EMISSION_SPECS.clear();
	}

	/**
	 * Drops only the framebuffers and keeps the render passes and compatibility data; the next
	 * prepare on each pass then rebuilds its framebuffer because framebuffer is 0.
	 */
	public static void releaseFramebuffers() {
		for (var pass : SPECS.values()) {
			pass.deleteFramebuffer();
		}
		for (var pass : EMISSION_SPECS.values()) {
			pass.deleteFramebuffer();
		}
	}

	/**
	 * Texture views bound for one recording; emission is read only by emission passes, and
	 * accumulation and coefficients only when not inserting.
	 */
	public record Targets(
			GpuTextureView originalBounds,
			GpuTextureView culledBounds,
			GpuTextureView[] coefficients,
			@Nullable GpuTextureView accumulation,
			GpuTextureView mainDepth,
			@Nullable GpuTextureView waterDepth,
			@Nullable GpuTextureView cloudDepth,
			boolean customClouds,
			@Nullable GpuTextureView emission
	) {
		/**
		 * Copies the array so that later writes to the caller's array do not change these targets.
		 */
		public Targets {
			coefficients = coefficients.clone();
		}
	}

	/**
	 * Builds the engine-side render pass object for the current subpass; installMarker and each
	 * borrow call it with the subpass's color count, one depth attachment and whether the depth
	 * format has stencil.
	 */
	@FunctionalInterface
	public interface BackendFactory {
		VulkanRenderPass create(
				VkCommandBuffer commands,
				RenderPass.RenderArea area,
				int colorAttachments,
				int depthAttachments,
				boolean depthStencil,
				Supplier<String> label
		);
	}

	/**
	 * Subpass roles, listed in the order buildNodes may add them; each label gets a common prefix
	 * and is pushed as a debug label while its subpass records, and mode picks the blend in
	 * createRenderPass: MAX for depth range, ADDITIVE otherwise.
	 */
	public enum Phase {
		DEPTH_TERRAIN("depth/terrain_water", OitMode.DEPTH_RANGE),
		DEPTH_MAIN("depth/main_features", OitMode.DEPTH_RANGE),
		CULL_BOUNDS("depth/copy_cull_main", OitMode.DEPTH_RANGE),
		DEPTH_CUSTOM_CLOUD("depth/custom_cloud_main", OitMode.DEPTH_RANGE),
		DEPTH_CLOUD("depth/cloud_seed_and_bounds", OitMode.DEPTH_RANGE),
		WATER_MASK("depth/water_rebuild", OitMode.DEPTH_RANGE),
		COEFFICIENT_TERRAIN("coefficients/terrain_water", OitMode.GENERATE_COEFFICIENTS),
		COEFFICIENT_MAIN("coefficients/main_features", OitMode.GENERATE_COEFFICIENTS),
		COEFFICIENT_CLOUD("coefficients/cloud", OitMode.GENERATE_COEFFICIENTS),
		EVALUATE_TERRAIN("evaluate/terrain_water", OitMode.EVALUATE),
		EVALUATE_MAIN("evaluate/main_features", OitMode.EVALUATE),
		EVALUATE_CLOUD("evaluate/cloud", OitMode.EVALUATE),
		INSERT_TERRAIN("insert/terrain_water", OitMode.EVALUATE),
		INSERT_MAIN("insert/main_features", OitMode.EVALUATE),
		INSERT_CLOUD("insert/cloud", OitMode.EVALUATE),
		EMISSION_MAIN("emission/main_features", OitMode.EVALUATE);

		private final String label;
		private final OitMode mode;

		Phase(String label, OitMode mode) {
			this.label = "flywheel:vk/native_oit/" + label;
			this.mode = mode;
		}

		public OitMode mode() {
			return mode;
		}

		public boolean emission() {
			return this == EMISSION_MAIN;
		}

		public boolean insert() {
			return this == INSERT_TERRAIN || this == INSERT_MAIN || this == INSERT_CLOUD;
		}

		/**
		 * True for the MAIN phase of each mode; CULL_BOUNDS and DEPTH_CUSTOM_CLOUD also use main
		 * depth but return false.
		 */
		public boolean main() {
			return this == DEPTH_MAIN || this == COEFFICIENT_MAIN || this == EVALUATE_MAIN || this == INSERT_MAIN
					|| this == EMISSION_MAIN;
		}
	}

	/**
	 * One subpass: its depth attachment index, its color and input attachment indices, the aspect
	 * of each input, and the source colors passed to the engine pipeline. prepare fills inputViews
	 * and close clears it, while createRenderPass sets the three compatibility fields.
	 */
	private static final class Node {
		final Phase phase;
		final int depth;
		final int[] colors;
		final int[] inputs;
		final int[] inputAspects;
		final int[] sourceColors;
		final GpuTextureView[] inputViews;
		VkGraphicsPipeline.Subpass engineCompatibility;
		List<ColorTargetState> ordinaryTargets;
		VkNativePipelineCompiler.Compatibility nativeCompatibility;

		Node(Phase phase, int depth, int[] colors, int[] inputs, int[] inputAspects, int[] sourceColors) {
			this.phase = phase;
			this.depth = depth;
			this.colors = colors;
			this.inputs = inputs;
			this.inputAspects = inputAspects;
			this.sourceColors = sourceColors;
			this.inputViews = new GpuTextureView[inputs.length];
		}

		/**
		 * True if the attachment is the node's depth, one of its colors or one of its inputs;
		 * createRenderPass preserves the attachments for which this is false.
		 */
		boolean uses(int attachment) {
			if (depth == attachment) {
				return true;
			}
			for (int color : colors) {
				if (color == attachment) {
					return true;
				}
			}
			for (int input : inputs) {
				if (input == attachment) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Binds one recording's views to this pass. It first re-runs prepareCompatibility with the
	 * layout the targets imply, which may replace the render pass. It then lists the views in
	 * attachment order and requires their formats to equal formats exactly, so targets whose
	 * formats differ from the warmed spec fail here, before the framebuffer is created.
	 */
	private void prepare(Targets next, BackendFactory backendFactory, boolean insert, int width, int height) {
		if (commandBuffer != null) {
			throw new IllegalStateException("Cannot prepare an active native OIT pass");
		}
		var previousRenderPass = renderPass;
		// Emission passes ignore water and cloud depths, so their layout stays at the emission
		// target plus main depth.
		boolean water = !emission && next.waterDepth() != null;
		boolean clouds = !emission && next.cloudDepth() != null;
		// customClouds counts only when a cloud depth exists.
		prepareCompatibility(VulkanConst.toVk(next.mainDepth().texture().getFormat()), water, clouds,
				clouds && next.customClouds(), insert);
		var views = new ArrayList<GpuTextureView>();
		// Views are added in the same index order prepareCompatibility assumed: bounds or
		// emission, culled, coefficients, accumulation, then the depth targets.
		views.add(emission ? next.emission() : next.originalBounds());
		if (!emission) {
			views.add(next.culledBounds());
		}
		if (!insert && !emission) {
			if (next.coefficients().length != 4) {
				throw new IllegalArgumentException("Wavelet requires four coefficient attachments");
			}
			views.addAll(Arrays.asList(next.coefficients()));
			views.add(next.accumulation());
		}
		// Recomputed from the list size; with the expected view counts this matches
		// prepareCompatibility, for example 7 in the full layout, 2 when inserting and 1 for
		// emission.
		mainIndex = views.size();
		views.add(next.mainDepth());
		waterIndex = water ? views.size() : mainIndex;
		if (water) {
			views.add(next.waterDepth());
		}
		cloudIndex = clouds ? views.size() : -1;
		if (clouds) {
			views.add(next.cloudDepth());
		}
		var nextFormats = new int[views.size()];
		var nextViews = new long[views.size()];
		for (int i = 0; i < views.size(); i++) {
			nextFormats[i] = VulkanConst.toVk(views.get(i).texture().getFormat());
			nextViews[i] = VkContext.imageView(views.get(i));
		}
		if (!Arrays.equals(formats, nextFormats)) {
			throw new IllegalArgumentException("Native OIT attachment formats differ from the warmed spec");
		}
		// A replaced render pass needs a new framebuffer even when the views and size are
		// unchanged.
		boolean graphChanged = previousRenderPass != renderPass;
		// The framebuffer is reused only when the render pass, size and every image view handle
		// match the last build; otherwise the old one is queued for deferred destruction first.
		if (framebuffer == 0 || graphChanged || this.width != width || this.height != height || !Arrays.equals(framebufferViews, nextViews)) {
			deleteFramebuffer();
			try (var stack = MemoryStack.stackPush()) {
				var info = VkFramebufferCreateInfo.calloc(stack)
						.sType$Default()
						.renderPass(renderPass)
						.pAttachments(stack.longs(nextViews))
						.width(width)
						.height(height)
						.layers(1);
				var handle = stack.mallocLong(1);
				check(VK12.vkCreateFramebuffer(VkContext.vkDevice(), info, null, handle), "native OIT framebuffer");
				framebuffer = handle.get(0);
			}
			// Remembers the view handles so the next prepare can detect a change.
			framebufferViews = nextViews;
		}
		targets = next;
		this.backendFactory = backendFactory;
		this.width = width;
		this.height = height;
		// Resolves each node's input attachment indices to the new views for inputViews during
		// recording.
		for (var node : nodes) {
			for (int i = 0; i < node.inputs.length; i++) {
				node.inputViews[i] = view(node.inputs[i]);
			}
		}
	}

	/**
	 * Derives the attachment layout without any views, so pipelines can be compiled before targets
	 * exist. For example, a full pass with water and clouds gives mainIndex 7, waterIndex 8,
	 * cloudIndex 9 and ten formats; without water, waterIndex stays 7 and cloudIndex becomes 8.
	 */
	public void prepareCompatibility(int mainDepthFormat, boolean water, boolean clouds, boolean customClouds, boolean insert) {
		if (commandBuffer != null) {
			throw new IllegalStateException("Cannot replace an active native OIT spec");
		}
		// The colors before main depth are one emission target; or bounds and culled when
		// inserting; or otherwise bounds, culled, four coefficients and accumulation.
		mainIndex = emission ? 1 : insert ? 2 : 7;
		waterIndex = water ? mainIndex + 1 : mainIndex;
		cloudIndex = clouds ? mainIndex + (water ? 2 : 1) : -1;
		var nextFormats = new int[mainIndex + 1 + (water ? 1 : 0) + (clouds ? 1 : 0)];
		// Every color starts as RGBA16F; outside emission, the two bounds targets are widened to
		// RGBA32F.
		java.util.Arrays.fill(nextFormats, VK10.VK_FORMAT_R16G16B16A16_SFLOAT);
		if (!emission) {
			nextFormats[0] = nextFormats[1] = VK10.VK_FORMAT_R32G32B32A32_SFLOAT;
		}
		nextFormats[mainIndex] = mainDepthFormat;
		if (water) {
			nextFormats[waterIndex] = VK10.VK_FORMAT_D32_SFLOAT;
		}
		if (clouds) {
			nextFormats[cloudIndex] = VK10.VK_FORMAT_D32_SFLOAT;
		}
		// Nothing is rebuilt when the layout and flags match the existing render pass, so the
		// handles and compatibility data stay in use.
		if (renderPass != 0 && Arrays.equals(formats, nextFormats) && this.water == water
				&& this.clouds == clouds && this.customClouds == customClouds && this.insert == insert) {
			return;
		}
		// Otherwise the old handles are queued for destruction before the nodes and the render
		// pass are rebuilt.
		deleteHandles();
		this.formats = nextFormats;
		this.water = water;
		this.clouds = clouds;
		this.customClouds = customClouds;
		this.insert = insert;
		buildNodes(customClouds);
		createRenderPass();
	}

	/**
	 * Fixes the subpass order. The depth range for terrain/water and then main writes bounds,
	 * CULL_BOUNDS reads bounds into culled, and the optional cloud depth and water rebuild steps
	 * follow. Last come either the insert phases or the coefficient and evaluate phases. Terrain
	 * phases use waterIndex, which is the main depth when there is no water target.
	 */
	private void buildNodes(boolean customClouds) {
		nodes.clear();
		int[] bounds = {BOUNDS};
		if (emission) {
			add(Phase.EMISSION_MAIN, mainIndex, bounds, NO_ATTACHMENTS, SLOT_EMISSION);
			return;
		}
		int[] culled = {CULLED};
		add(Phase.DEPTH_TERRAIN, waterIndex, bounds, NO_ATTACHMENTS, SLOT_BOUNDS);
		add(Phase.DEPTH_MAIN, mainIndex, bounds, NO_ATTACHMENTS, SLOT_BOUNDS);
		add(Phase.CULL_BOUNDS, mainIndex, culled, bounds, SLOT_BOUNDS);
		if (cloudIndex >= 0) {
			if (customClouds) {
				add(Phase.DEPTH_CUSTOM_CLOUD, mainIndex, culled, NO_ATTACHMENTS, SLOT_BOUNDS);
			}
			// Cloud depth reads main depth as an input attachment while using the cloud depth as
			// its depth attachment.
			add(Phase.DEPTH_CLOUD, cloudIndex, culled, new int[] {mainIndex}, SLOT_BOUNDS);
		}
		if (waterIndex != mainIndex) {
			// Added only when there is a separate water depth; it reads main depth as input and
			// has no color outputs.
			add(Phase.WATER_MASK, waterIndex, NO_ATTACHMENTS, new int[] {mainIndex}, NO_ATTACHMENTS);
		}
		if (insert) {
			add(Phase.INSERT_TERRAIN, waterIndex, NO_ATTACHMENTS, NO_ATTACHMENTS, NO_ATTACHMENTS);
			add(Phase.INSERT_MAIN, mainIndex, NO_ATTACHMENTS, NO_ATTACHMENTS, NO_ATTACHMENTS);
			if (cloudIndex >= 0) {
				add(Phase.INSERT_CLOUD, cloudIndex, NO_ATTACHMENTS, NO_ATTACHMENTS, NO_ATTACHMENTS);
			}
		} else {
			add(Phase.COEFFICIENT_TERRAIN, waterIndex, COEFFICIENTS, culled, SLOT_COEFFICIENTS);
			add(Phase.COEFFICIENT_MAIN, mainIndex, COEFFICIENTS, culled, SLOT_COEFFICIENTS);
			if (cloudIndex >= 0) {
				add(Phase.COEFFICIENT_CLOUD, cloudIndex, COEFFICIENTS, culled, SLOT_COEFFICIENTS);
			}
			int[] accumulation = {ACCUMULATION};
			add(Phase.EVALUATE_TERRAIN, waterIndex, accumulation, EVALUATE_INPUTS, SLOT_ACCUMULATION);
			add(Phase.EVALUATE_MAIN, mainIndex, accumulation, EVALUATE_INPUTS, SLOT_ACCUMULATION);
			if (cloudIndex >= 0) {
				add(Phase.EVALUATE_CLOUD, cloudIndex, accumulation, EVALUATE_INPUTS, SLOT_ACCUMULATION);
			}
		}
	}

	/**
	 * Inputs at or above mainIndex are depth attachments and get the depth aspect; all others get
	 * the color aspect.
	 */
	private void add(Phase phase, int depth, int[] colors, int[] inputs, int[] sourceColors) {
		var aspects = new int[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			aspects[i] = inputs[i] >= mainIndex ? VK10.VK_IMAGE_ASPECT_DEPTH_BIT : VK10.VK_IMAGE_ASPECT_COLOR_BIT;
		}
		nodes.add(new Node(phase, depth, colors, inputs, aspects, sourceColors));
	}

	/**
	 * Every attachment stays in GENERAL layout for the whole pass, so subpasses can read earlier
	 * outputs as input attachments without layout transitions.
	 */
	private void createRenderPass() {
		try (var stack = MemoryStack.stackPush()) {
			var attachments = VkAttachmentDescription2.calloc(formats.length, stack);
			for (int i = 0; i < formats.length; i++) {
				boolean depth = i >= mainIndex;
				// Main and water depth are loaded; the cloud depth and culled bounds are
				// don't-care; the remaining colors are cleared, bounds with the value set in begin
				// and the rest with zero. Outside emission, bounds are not stored, since their
				// last reader is CULL_BOUNDS as an input. Depth attachments also load and store
				// stencil.
				attachments.get(i)
						.sType$Default()
						.format(formats[i])
						.samples(VK10.VK_SAMPLE_COUNT_1_BIT)
						.loadOp(i == mainIndex || i == waterIndex || (emission && i == cloudIndex) ? VK10.VK_ATTACHMENT_LOAD_OP_LOAD
								: depth || i == CULLED ? VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE : VK10.VK_ATTACHMENT_LOAD_OP_CLEAR)
						.storeOp(i == BOUNDS && !emission ? VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE : VK10.VK_ATTACHMENT_STORE_OP_STORE)
						.stencilLoadOp(depth ? VK10.VK_ATTACHMENT_LOAD_OP_LOAD : VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE)
						.stencilStoreOp(depth ? VK10.VK_ATTACHMENT_STORE_OP_STORE : VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE)
						.initialLayout(VK10.VK_IMAGE_LAYOUT_GENERAL)
						.finalLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
			}
			var subpasses = VkSubpassDescription2.calloc(nodes.size(), stack);
			for (int i = 0; i < nodes.size(); i++) {
				var node = nodes.get(i);
				var colors = references(stack, node.colors, null);
				var inputs = references(stack, node.inputs, node.inputAspects);
				var depth = VkAttachmentReference2.calloc(stack).sType$Default()
						.attachment(node.depth)
						.layout(VK10.VK_IMAGE_LAYOUT_GENERAL);
				// Preserves every attachment the subpass does not touch, except that outside
				// emission, bounds stop being preserved from CULL_SUBPASS on. For example, subpass
				// 1 (DEPTH_MAIN) preserves culled, while subpass 3 does not preserve bounds.
				var preserves = new int[formats.length];
				int preserveCount = 0;
				for (int attachment = 0; attachment < formats.length; attachment++) {
					if (!node.uses(attachment)
							&& (emission || attachment != BOUNDS || i < CULL_SUBPASS)) {
						preserves[preserveCount++] = attachment;
					}
				}
				subpasses.get(i)
						.sType$Default()
						.pipelineBindPoint(VK10.VK_PIPELINE_BIND_POINT_GRAPHICS)
						.colorAttachmentCount(colors.remaining())
						.pColorAttachments(colors)
						.pInputAttachments(inputs)
						.pDepthStencilAttachment(depth)
						.pPreserveAttachments(stack.ints(Arrays.copyOf(preserves, preserveCount)));
			}
			// Builds a linear chain: each subpass depends on the previous one, and the first on
			// external work, for all framebuffer stages and accesses, by region; insert passes add
			// shader read and write access.
			var dependencies = VkSubpassDependency2.calloc(nodes.size(), stack);
			int storageAccess = insert
					? VK10.VK_ACCESS_SHADER_WRITE_BIT | VK10.VK_ACCESS_SHADER_READ_BIT
					: 0;
			for (int i = 0; i < nodes.size(); i++) {
				dependencies.get(i)
						.sType$Default()
						.srcSubpass(i == 0 ? VK10.VK_SUBPASS_EXTERNAL : i - 1)
						.dstSubpass(i)
						.srcStageMask(FRAMEBUFFER_STAGES)
						.dstStageMask(FRAMEBUFFER_STAGES)
						.srcAccessMask(FRAMEBUFFER_READS | FRAMEBUFFER_WRITES | storageAccess)
						.dstAccessMask(FRAMEBUFFER_READS | FRAMEBUFFER_WRITES | storageAccess)
						.dependencyFlags(VK10.VK_DEPENDENCY_BY_REGION_BIT);
			}
			var info = VkRenderPassCreateInfo2.calloc(stack)
					.sType$Default()
					.pAttachments(attachments)
					.pSubpasses(subpasses)
					.pDependencies(dependencies);
			var handle = stack.mallocLong(1);
			check(VK12.vkCreateRenderPass2(VkContext.vkDevice(), info, null, handle), "native OIT render pass");
			renderPass = handle.get(0);
			// After creation, records per-subpass compatibility: the formats of its color
			// attachments and, for native pipelines, one color target per attachment. That target
			// uses MAX blending in depth-range phases and additive blending otherwise, with RGBA32
			// for the wide bounds formats and RGBA16 for the rest.
			for (int i = 0; i < nodes.size(); i++) {
				var node = nodes.get(i);
				var colors = new int[node.colors.length];
				for (int c = 0; c < colors.length; c++) {
					colors[c] = formats[node.colors[c]];
				}
				node.engineCompatibility = new VkGraphicsPipeline.Subpass(
						renderPass, i, formats[node.depth], colors, node.sourceColors);
				var states = new ArrayList<ColorTargetState>();
				var blend = Optional.of(node.phase.mode() == OitMode.DEPTH_RANGE ? BlendFunction.MAX : BlendFunction.ADDITIVE);
				for (int color : node.colors) {
					states.add(new ColorTargetState(blend, formats[color] == VK10.VK_FORMAT_R32G32B32A32_SFLOAT
							? GpuFormat.RGBA32_FLOAT : GpuFormat.RGBA16_FLOAT, -1));
				}
				node.ordinaryTargets = List.copyOf(states);
				node.nativeCompatibility = new VkNativePipelineCompiler.Compatibility(
						renderPass, i, formats[node.depth], states);
			}
		}
	}

	/**
	 * Color references pass null aspects and get aspectMask 0; input references carry the aspect
	 * chosen in add.
	 */
	private static VkAttachmentReference2.Buffer references(MemoryStack stack, int[] indices, int @Nullable [] aspects) {
		var references = VkAttachmentReference2.calloc(indices.length, stack);
		for (int i = 0; i < indices.length; i++) {
			references.get(i).sType$Default()
					.attachment(indices[i])
					.layout(VK10.VK_IMAGE_LAYOUT_GENERAL)
					.aspectMask(aspects == null ? 0 : aspects[i]);
		}
		return references;
	}

	/**
	 * Runs the whole pass: the callback is invoked once per subpass and reads phase() to learn
	 * which subpass it is in, and close runs even if the callback throws. A single-node pass, such
	 * as emission, calls it once.
	 */
	public void record(Targets next, BackendFactory backendFactory, boolean insert, int width, int height,
			float far, Consumer<VkNativeOitPass> perSubpass) {
		prepare(next, backendFactory, insert, width, height);
		begin(far);
		try {
			do {
				perSubpass.accept(this);
			} while (advance());
		} finally {
			close();
		}
	}

	/**
	 * Opens a fresh command buffer, begins the render pass at subpass 0 and publishes this pass as
	 * active. Two debug labels are pushed: the pass label here and the phase label, which advance
	 * swaps and close pops.
	 */
	private void begin(float far) {
		if (active != null) {
			throw new IllegalStateException("Native OIT render passes cannot nest");
		}
		commandBuffer = VkContext.beginCommands();
		VkContext.pushLabel(commandBuffer, emission ? "flywheel:vk/native_oit/emission"
				: "flywheel:vk/native_oit/fused_ordinary");
		try (var stack = MemoryStack.stackPush()) {
			var clears = VkClearValue.calloc(formats.length, stack);
			if (!emission) {
				// Bounds clear to (-far, -far, 0, 0) so that MAX blending in the depth-range
				// phases keeps any larger written value; other clears are zero from calloc.
				clears.get(BOUNDS).color()
						.float32(0, -far)
						.float32(1, -far)
						.float32(2, 0)
						.float32(3, 0);
			}
			var info = VkRenderPassBeginInfo.calloc(stack)
					.sType$Default()
					.renderPass(renderPass)
					.framebuffer(framebuffer)
					.pClearValues(clears);
			info.renderArea().extent().set(width, height);
			VK12.vkCmdBeginRenderPass2(commandBuffer, info,
					VkSubpassBeginInfo.calloc(stack).sType$Default().contents(VK10.VK_SUBPASS_CONTENTS_INLINE));
		}
		// Set only after the Vulkan begin call, so a throw above leaves no active pass.
		active = this;
		subpass = 0;
		VkCmd.setViewportScissor(commandBuffer, width, height);
		installMarker();
		VkContext.pushLabel(commandBuffer, phase().label);
	}

	/**
	 * Phase of the current subpass; only valid while recording, since subpass is -1 otherwise.
	 */
	public Phase phase() {
		return nodes.get(subpass).phase;
	}

	public int phaseCount() {
		return nodes.size();
	}

	public Phase phase(int index) {
		return nodes.get(index).phase;
	}

	/**
	 * These indexed accessors let pipelines be compiled for every subpass before recording.
	 */
	public VkNativePipelineCompiler.Compatibility compatibility(int index) {
		return nodes.get(index).nativeCompatibility;
	}

	public VkGraphicsPipeline.Subpass engineCompatibility(int index) {
		return nodes.get(index).engineCompatibility;
	}

	/**
	 * Null outside a recording.
	 */
	public VkCommandBuffer commandBuffer() {
		return commandBuffer;
	}

	/**
	 * Throws if a borrowed facade is still open. At the last subpass it returns false without
	 * touching labels, leaving the final phase label for close to pop; otherwise it moves to the
	 * next subpass and refreshes the marker and label.
	 */
	private boolean advance() {
		requireClosedFacades();
		if (subpass + 1 == nodes.size()) {
			return false;
		}
		VkContext.popLabel(commandBuffer);
		try (var stack = MemoryStack.stackPush()) {
			VK12.vkCmdNextSubpass2(
					commandBuffer,
					VkSubpassBeginInfo.calloc(stack).sType$Default().contents(VK10.VK_SUBPASS_CONTENTS_INLINE),
					VkSubpassEndInfo.calloc(stack).sType$Default()
			);
		}
		subpass++;
		installMarker();
		VkContext.pushLabel(commandBuffer, phase().label);
		return true;
	}

	/**
	 * Points the encoder's current render pass at a backend object for the current subpass; close
	 * sets it back to null.
	 */
	private void installMarker() {
		VkContext.encoder().currentRenderPass = backend(() -> phase().label);
	}

	/**
	 * depthStencil is true when VkContext.stencilFormat reports a stencil format for the subpass's
	 * depth format.
	 */
	private VulkanRenderPass backend(Supplier<String> label) {
		return backendFactory.create(commandBuffer, new RenderPass.RenderArea(0, 0, width, height),
				nodes.get(subpass).colors.length, 1, VkContext.stencilFormat(formats[nodes.get(subpass).depth]) != 0, label);
	}

	/**
	 * Returns a frontend render pass over the current subpass's views; it counts as open until it
	 * is closed through facadeClosed, and advance and close throw while any remain open.
	 */
	public RenderPass borrow(Supplier<String> label) {
		var node = nodes.get(subpass);
		var builder = RenderPassDescriptor.builder(label).withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
		for (int color : node.colors) {
			builder.withColorAttachment(view(color));
		}
		builder.withDepthAttachment(view(node.depth));
		var descriptor = builder.build();
		openFacades++;
		var pass = new FrontendRenderPass(backend(label), VkContext.device(), descriptor.colorAttachments(),
				true, facadeClosed, descriptor.renderArea());
		RenderSystem.bindDefaultUniforms(pass);
		return pass;
	}

	/**
	 * Builds compatibility for a caller-supplied color target list, bound to the current subpass.
	 */
	public VkNativePipelineCompiler.Compatibility compatibility(List<@Nullable ColorTargetState> colorTargets) {
		return new VkNativePipelineCompiler.Compatibility(renderPass, subpass, formats[nodes.get(subpass).depth], colorTargets);
	}

	public VkNativePipelineCompiler.Compatibility compatibility() {
		return nodes.get(subpass).nativeCompatibility;
	}

	public List<ColorTargetState> ordinaryColorTargets() {
		return nodes.get(subpass).ordinaryTargets;
	}

	/**
	 * index points into the current node's inputs, not into the attachments.
	 */
	public GpuTextureView input(int index) {
		return view(nodes.get(subpass).inputs[index]);
	}

	public GpuTextureView[] inputViews() {
		return nodes.get(subpass).inputViews;
	}

	/**
	 * Maps an attachment index to its bound view; it needs targets, so it works only between the
	 * assignment in prepare and close.
	 */
	private GpuTextureView view(int attachment) {
		// Main depth is matched before the culled bounds, since emission keeps its main depth at 1,
		// and before water, since waterIndex may equal mainIndex; any index not matched earlier is
		// taken as a coefficient.
		if (attachment == BOUNDS) {
			return emission ? targets.emission() : targets.originalBounds();
		}
		if (attachment == mainIndex) {
			return targets.mainDepth();
		}
		if (attachment == CULLED) {
			return targets.culledBounds();
		}
		if (attachment == waterIndex) {
			return targets.waterDepth();
		}
		if (attachment == cloudIndex) {
			return targets.cloudDepth();
		}
		if (attachment == ACCUMULATION) {
			return targets.accumulation();
		}
		// For example, in the full layout, attachment 4 maps to coefficients()[2].
		return targets.coefficients()[attachment - COEFFICIENT_0];
	}

	/**
	 * Outside a pass, returns the plain pipeline handle; inside one, returns the variant for the
	 * active subpass's render pass and formats.
	 */
	public static long enginePipeline(VkGraphicsPipeline pipeline) {
		return active == null ? pipeline.handle() : pipeline.subpassHandle(active.nodes.get(active.subpass).engineCompatibility);
	}

	public static long enginePipeline(VkMeshPipeline pipeline) {
		return active == null ? pipeline.handle() : pipeline.subpassHandle(active.nodes.get(active.subpass).engineCompatibility);
	}

	private void requireClosedFacades() {
		if (openFacades != 0) {
			throw new IllegalStateException("Native producer retained a facade across subpasses");
		}
	}

	/**
	 * Ends the pass, submits the command buffer and clears the per-recording state, so the pass
	 * can be prepared again or deleted.
	 */
	private void close() {
		requireClosedFacades();
		VkContext.popLabel(commandBuffer);
		try (var stack = MemoryStack.stackPush()) {
			VK12.vkCmdEndRenderPass2(commandBuffer, VkSubpassEndInfo.calloc(stack).sType$Default());
		}
		VkContext.encoder().currentRenderPass = null;
		if (!insert) {
			// Make the pass's attachment writes visible to the work that follows it
			VkCmd.memoryBarrier(commandBuffer,
					VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT | VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT | VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
					VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT | VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT | VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
					FRAMEBUFFER_WRITES,
					VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT | VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT | VK10.VK_ACCESS_SHADER_READ_BIT);
		}
		// Pops the outer pass label pushed in begin before submission.
		VkContext.popLabel(commandBuffer);
		VkContext.submitCommands(commandBuffer);
		// Clearing commandBuffer allows prepare, prepareCompatibility and delete again.
		active = null;
		commandBuffer = null;
		subpass = -1;
		targets = null;
		backendFactory = null;
		for (var node : nodes) {
			Arrays.fill(node.inputViews, null);
		}
	}

	/**
	 * Destruction is deferred, and the instance stays in the spec maps unless resetSpecs clears
	 * them.
	 */
	public void delete() {
		if (commandBuffer != null) {
			throw new IllegalStateException("Cannot delete an active native OIT pass");
		}
		deleteHandles();
	}

	private void deleteHandles() {
		deleteFramebuffer();
		if (renderPass != 0) {
			long old = renderPass;
			VkContext.deferDestroy(() -> VK12.vkDestroyRenderPass(VkContext.vkDevice(), old, null));
			renderPass = 0;
		}
	}

	/**
	 * The handle is captured before it is zeroed, so the deferred destroy targets the old
	 * framebuffer while this pass can build a new one at once.
	 */
	private void deleteFramebuffer() {
		if (framebuffer != 0) {
			long old = framebuffer;
			VkContext.deferDestroy(() -> VK12.vkDestroyFramebuffer(VkContext.vkDevice(), old, null));
			framebuffer = 0;
		}
	}

	/**
	 * Any result other than VK_SUCCESS, including positive status codes, is treated as an error.
	 */
	private static void check(int result, String operation) {
		if (result != VK10.VK_SUCCESS) {
			throw new IllegalStateException("Vulkan error " + result + " creating " + operation);
		}
	}
}
