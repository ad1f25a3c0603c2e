/*
 * Gathers, over a run, what native Improved Transparency did, and prints it under the M1–M6,
 * M12–M14 and H22 tags. The example's mixins call program, selected, fused, subpass and pushed and
 * bump the count array, while frameStart and beforeOit are called from outside each frame.
 * register hooks frameEnd and stop into Reports. Each frameEnd diffs against a snapshot taken by
 * frameStart and can read back the engine's insert storage. stop reads the final targets, compiles
 * a tiny probe pipeline, and prints one summary from the counters and the static maps collected
 * during the run.
 */
package example.crankshaft.modern;

import static org.lwjgl.opengl.GL45C.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.BackendUnavailableException;
import dev.engine_room.flywheel.backend.OitConfig;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.NativeShaderPreprocessor;
import dev.engine_room.flywheel.backend.compile.RenderPipelineCompiler;
import dev.engine_room.flywheel.backend.compile.VkNativePipelineCompiler;
import dev.engine_room.flywheel.backend.compile.VkPrograms;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabStorage;
import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferCopy;

/**
 * M1-M6, M12-M14 and the hooks of issue 22 (tag H22): what native Improved Transparency did in the
 * run, read from the targets, the GL state and the own code's caches. The counters are filled by
 * the example's mixins: 0 the game's executeOit run to its end, 1 solid passes suspended with a
 * stored descriptor, 2 GL programs wrapped, 3 texture level calls reaching GL, 4 descriptor push
 * calls, 5 texture view binds, 6 after-translucent events.
 */
public final class NativeOitReporter {
	/**
	 * Eight slots: the class comment covers 0 to 6, and slot 7 is printed as the number of Vulkan
	 * producer pipelines created, as a running total that frameStart snapshots for per-frame
	 * deltas.
	 */
	public static final int[] count = new int[8];
	/**
	 * Base pipeline location mapped to the compiled pipeline and its hex handle. Only the first
	 * selection per location is kept, and insertion order lets stop quote the first one as an
	 * example.
	 */
	private static final Map<String, String> SELECTED = new LinkedHashMap<>();
	/**
	 * Scope key (mode, plus "+emission") mapped to the first engine binding list pushed for it.
	 */
	private static final Map<String, String> PUSHED = new LinkedHashMap<>();
	/** The fused passes recorded in the current frame: each its Spec, then the phases of its subpasses. */
	private static final List<List<String>> FUSED = new java.util.ArrayList<>();
	/**
	 * opaque stays "?" until beforeOit samples the overlap pixel. fragment, lampBefore and storage
	 * stay null unless their case happened, and stop prints them only when set.
	 */
	private static String opaque = "?", fragment, lampBefore, storage;
	private static Set<String> compiledAtStart;
	/**
	 * Values of the counters and of the compiled-pipeline set at frameStart, so frameEnd can print
	 * what changed during the frame.
	 */
	private static int programsAtStart, eventsAtStart, vkAtStart, pushes;
	private static net.minecraft.client.multiplayer.ClientLevel level;

	private NativeOitReporter() {
	}

	static void register() {
		// Slot 6 counts every after-translucent event. frameEnd reports only the delta since
		// frameStart.
		LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(context -> count[6]++);
		Reports.onFrameEnd(NativeOitReporter::frameEnd);
		Reports.onStop(NativeOitReporter::stop);
	}

	/**
	 * Must run before the matching frameEnd, which removes compiledAtStart from a fresh set and
	 * subtracts these snapshots. On the very first frame it also prints what loading already
	 * compiled.
	 */
	public static void frameStart() {
		compiledAtStart = compiled();
		programsAtStart = count[2];
		vkAtStart = count[7];
		eventsAtStart = count[6];
		FUSED.clear();
		if (Reports.frames() == 0) {
			Reports.print("M5", "after loading: ready " + dev.engine_room.flywheel.backend.compile.NativeOitWarmup.ready() + ", "
					+ compiledAtStart.size() + " pipelines compiled by RenderPipelineCompiler, " + count[2] + " GL programs linked, " + count[7]
					+ " Vulkan producer pipelines created: " + compiledAtStart);
		}
	}

	/**
	 * Samples the overlap pixel before OIT composites, so stop can compare it with the final pixel
	 * and print "(same)" or "(differs)".
	 */
	public static void beforeOit() {
		opaque = Reports.pixelAt(ExampleClient.OVERLAP[0], ExampleClient.OVERLAP[1], ExampleClient.OVERLAP[2]);
	}

	private static void frameEnd() {
		// Frame index is Reports.frames() less one; the property-driven actions below fire only
		// when it is 0.
		int frame = Reports.frames() - 1;
		level = Minecraft.getInstance().level;
		var added = compiled();
		// compiled() returns a new set on each call, so removing the start set leaves only the
		// pipelines compiled during this frame.
		added.removeAll(compiledAtStart);
		Reports.print("M5", "frame " + frame + ": " + added.size() + " new in RenderPipelineCompiler " + added + ", " + (count[2] - programsAtStart) + " GL programs linked, "
				+ (count[7] - vkAtStart) + " Vulkan producer pipelines created");
		Reports.print("M12", "frame " + frame + ": AFTER_TRANSLUCENT_FEATURES +" + (count[6] - eventsAtStart) + ", game's executeOit ran to its end " + count[0] + " times in all");
		// A null insert mode means no insert storage is read, and storage stays null for stop.
		var insert = OitConfig.resolveInsertMode();
		if (insert != null) {
			var engine = field(VisualizationManagerImpl.get(level), "engine");
			int[] s = Reports.screen(ExampleClient.OVERLAP[0], ExampleClient.OVERLAP[1], ExampleClient.OVERLAP[2]);
			// Byte offset of the overlap pixel's 4-byte entry in a row-major per-pixel buffer:
			// with screen (10, 2) and width 854 it is 4 * (2 * 854 + 10) = 6872.
			long pixel = 4L * (s[1] * Minecraft.getInstance().gameRenderer.mainRenderTarget().width + s[0]);
			int[] at = new int[1], nodes = new int[1];
			if (VkContext.isVulkanHost()) {
				// The engine's Vulkan insert storage (EngineImpl.vkStorage), copied into a mapped buffer.
				var buffers = ((VkMlabStorage) field(engine, "vkStorage")).buffers;
				// An 8-byte mappable buffer receives both ints: the pixel's entry at offset 0 and
				// the node counter at offset 4.
				try (var read = RenderSystem.getDevice().createBuffer(() -> "example insert readback", GpuDevice.BUFFER_MAP_READ | GpuDevice.BUFFER_COPY_DST, 8);
						var stack = MemoryStack.stackPush()) {
					var commands = VkContext.beginCommands();
					long target = ((VulkanGpuBuffer) read).vkBuffer();
					// Copies 4 bytes from the pixel's offset in the heads buffer to offset 0. The
					// second copy takes the counter's first 4 bytes to offset 4.
					VK10.vkCmdCopyBuffer(commands, buffers.heads().vkBuffer(), target, VkBufferCopy.calloc(1, stack).srcOffset(pixel).size(4));
					VK10.vkCmdCopyBuffer(commands, buffers.counter().vkBuffer(), target, VkBufferCopy.calloc(1, stack).dstOffset(4).size(4));
					VkContext.submitCommands(commands);
					try (var view = read.map(true, false)) {
						at[0] = view.data().getInt(0);
						nodes[0] = view.data().getInt(4);
					}
				}
			} else {
				// The engine's insert storage (EngineImpl.storage, GlMlabBuffers.buffers: private, read by reflection).
				int[] buffers = (int[]) field(field(engine, "storage"), "buffers");
				// Index 0 is read at the pixel's offset as the per-pixel value and index 3 at
				// offset 0 as the node counter, matching the two ints read on Vulkan.
				glGetNamedBufferSubData(buffers[0], pixel, at);
				glGetNamedBufferSubData(buffers[3], 0, nodes);
			}
			// The label depends on the mode: ABUFFER's per-pixel entry is printed as a list head,
			// any other mode's as a fragment count.
			storage = insert + " storage read back after frame " + frame + ": per-pixel " + (insert.name().equals("ABUFFER") ? "list head" : "fragment count")
					+ " at the overlap pixel " + at[0] + ", node counter " + nodes[0];
		}
		// Switching the option after frame 0 lets a run show the first frame without the option
		// and later frames with it.
		if (frame == 0 && Boolean.getBoolean("example.oit.improvedTransparency")) {
			Minecraft.getInstance().options.improvedTransparency().set(true);
			Reports.print("M6", "improvedTransparency set true through its OptionInstance after frame 0, backend " + Backend.REGISTRY.getIdOrThrow(BackendManagerImpl.currentBackend()));
		}
		// Samples the lamp first so stop can compare it before and with the crumbling overlay.
		if (frame == 0 && Boolean.getBoolean("example.oit.breakLamp")) {
			lampBefore = lamp();
			level.destroyBlockProgress(ExampleClient.LAMP[0], ExampleClient.LAMP[1], ExampleClient.LAMP[2], 9);
		}
	}

	/**
	 * True when the level has a destruction progress entry at the packed block position.
	 */
	private static boolean breaking(int x, int y, int z) {
		return level.destructionProgress().containsKey(net.minecraft.client.multiplayer.ClientLevel.pack(x, y, z));
	}

	private static String lamp() {
		return Reports.pixelAt(ExampleClient.LAMP[0] + 0.5, ExampleClient.LAMP[1] + 0.5, ExampleClient.LAMP[2] + 0.5);
	}

	/**
	 * Runs once when the run stops and prints from state gathered across all frames, so the last
	 * frameEnd values (storage, FUSED) are those of the final frame.
	 */
	private static void stop() {
		boolean vulkan = VkContext.isVulkanHost();
		var backend = BackendManagerImpl.currentBackend();
		String id = backend == null ? "off" : String.valueOf(Backend.REGISTRY.getIdOrThrow(backend));
		boolean it = Minecraft.getInstance().options.improvedTransparency().get();
		var o = ExampleClient.OVERLAP;
		String pixel = Reports.pixelAt(o[0], o[1], o[2]);
		var insert = OitConfig.resolveInsertMode();
		Reports.print("M1", (vulkan ? "vulkan" : "opengl") + " backend " + id + ", improvedTransparency " + it + ", reverse " + Boolean.getBoolean("example.reverse")
				+ ": overlap pixel " + pixel + ", without the translucent cubes " + opaque + (pixel.equals(opaque) ? " (same)" : " (differs)"));
		if (fragment != null) {
			Reports.print("M1", fragment);
		}
		var variants = new TreeSet<String>();
		// On Vulkan the selected pipelines' descriptions are searched, and on OpenGL the compiled
		// pipeline locations.
		for (String pipeline : vulkan ? SELECTED.values() : compiled()) {
			// Group 2 is the lowercase segment after native_oit/ or native_oit_vk/. For example
			// "x:native_oit_vk/foo/y" adds "foo", and the TreeSet keeps each variant once, sorted.
			var m = java.util.regex.Pattern.compile("native_oit(_vk)?/([a-z]+)/").matcher(pipeline);
			if (m.find()) {
				variants.add(m.group(2));
			}
		}
		// An empty property prints as "(unset)", so a blank value and no value look alike.
		String asked = System.getProperty("crankshaft.oit.insertMode", "");
		Reports.print("M2", "crankshaft.oit.insertMode=" + (asked.isEmpty() ? "(unset)" : asked) + " -> OitConfig.resolveInsertMode " + insert + " on " + (vulkan ? "Vulkan" : "OpenGL")
				+ ": the engine made insert storage " + (storage != null) + ", producer variants used " + variants + "; resolved pixel " + pixel);
		if (storage != null) {
			Reports.print("M2", storage);
		}
		// M3 and M4 are printed only on Vulkan, and only if at least one producer pipeline was
		// selected.
		if (vulkan && !SELECTED.isEmpty()) {
			var first = SELECTED.entrySet().iterator().next();
			// A handle of zero is printed as " 0x0", so this is true only when no stored
			// description ends that way.
			Reports.print("M3", SELECTED.size() + " producer pipelines selected, handles all non-zero " + SELECTED.values().stream().noneMatch(v -> v.endsWith(" 0x0"))
					+ ", e.g. " + first.getKey() + " -> " + first.getValue());
			Reports.print("M3", "engine bindings pushed per stage: " + PUSHED);
			tinyFragment();
			// FUSED holds only the last frame, because frameStart clears it. Each entry prints as
			// its Spec, its subpass count (size minus one) and the phase names.
			boolean fused = VkNativeOitPass.fused(VkPrograms.get());
			Reports.print("M4", "VkCaps.DYNAMIC_RENDERING_LOCAL_READ_NEGOTIATED " + VkCaps.DYNAMIC_RENDERING_LOCAL_READ_NEGOTIATED + ", crankshaft.nativeOit.vulkan.subpasses "
					+ VkNativeOitPass.ENABLED + " -> VkNativeOitPass.fused " + fused + (FUSED.isEmpty() ? ": the fused pass did not run, separate passes instead"
					: ": the engine drew through the fused pass in the last frame, " + FUSED.stream().map(r -> r.getFirst() + " " + (r.size() - 1) + " subpasses " + r.subList(1, r.size())).toList()
					+ "; overlap pixel " + pixel));
			// The fused pass's render pass is core Vulkan and builds here even where the pass cannot run.
			var spec = new VkNativeOitPass.Spec(VK10.VK_FORMAT_D32_SFLOAT, true, true, true, false);
			// The pass's private fields are read by reflection. A renderPass handle of 0 prints as
			// "render pass made false".
			var pass = VkNativeOitPass.get(spec);
			Reports.print("M4", "VkNativeOitPass.get(" + spec + "): " + ((int[]) field(pass, "formats")).length + " attachments (main " + field(pass, "mainIndex") + ", water "
					+ field(pass, "waterIndex") + ", cloud " + field(pass, "cloudIndex") + "), render pass made " + ((long) field(pass, "renderPass") != 0) + ", "
					+ pass.phaseCount() + " subpasses " + java.util.stream.IntStream.range(0, pass.phaseCount()).mapToObj(i -> pass.phase(i).name()).toList());
		}
		var c = ExampleClient.CRATE;
		// depth returns an empty string on Vulkan, so depths appear only on OpenGL. The
		// lamp-before part appears only when lampBefore was set at frame 0.
		Reports.print("M6", "crate " + Reports.pixelAt(c[0], c[1] + 0.5, c[2]) + depth(c[0], c[1] + 0.5, c[2]) + ", lamp " + lamp()
				+ depth(ExampleClient.LAMP[0] + 0.5, ExampleClient.LAMP[1] + 0.5, ExampleClient.LAMP[2] + 0.5) + ", breaking (5,4,5) " + breaking(5, 4, 5)
				+ ", breaking the lamp " + breaking(ExampleClient.LAMP[0], ExampleClient.LAMP[1], ExampleClient.LAMP[2])
				+ (lampBefore == null ? "" : ", lamp before breaking it " + lampBefore + ", with crumbling " + lamp() + " (minecraft:textures/block/destroy_stage_9.png present "
				+ Minecraft.getInstance().getResourceManager().getResource(Identifier.withDefaultNamespace("textures/block/destroy_stage_9.png")).isPresent() + ")"));
		sources();
		// Each view bind is counted as two level calls, so skipped equals 2 * binds minus reached.
		// For example, 10 binds with 12 reaching GL prints 8 skipped.
		Reports.print("H22", "descriptor capture: " + count[1] + " solid passes suspended with the stored descriptor; GL program wrap: " + count[2]
				+ " programs through NativeOitPipelines.createProgram; texture levels: " + count[5] + " view binds, " + count[3] + " of " + 2 * count[5]
				+ " level calls reached GL (" + (2 * count[5] - count[3]) + " skipped unchanged); Vulkan push: " + count[4] + " calls, " + pushes + " for the scope's selected pipeline");
	}

	private static void sources() {
		// Prints the first line of one shader source held in FlwPrograms.SOURCES. Optionally it
		// reloads resource packs and checks whether the SOURCES object was replaced, comparing by
		// identity.
		var id = Identifier.fromNamespaceAndPath("flywheel", "iris/replay/native_layer_depth_copy.frag");
		var sources = FlwPrograms.SOURCES;
		Reports.print("M13", "SOURCES.get(" + id + ") starts " + sources.get(id).source().lines().findFirst().orElse(""));
		if (Boolean.getBoolean("example.oit.reload")) {
			Minecraft.getInstance().reloadResourcePacks();
			Reports.print("M13", "after Minecraft.reloadResourcePacks: SOURCES replaced " + (FlwPrograms.SOURCES != sources) + ", get starts "
					+ FlwPrograms.SOURCES.get(id).source().lines().findFirst().orElse(""));
		}
		// Probe source whose include and #ifdef branch show what the preprocessor resolved. With
		// EXAMPLE_ON defined, only the "on" branch should remain.
		String source = "#version 450\n#include \"example:oit_probe.glsl\"\n#ifdef EXAMPLE_ON\nfloat on = EXAMPLE_VALUE;\n#else\nfloat off = 0.0;\n#endif\nvoid main() {}\n";
		// Blank and #line lines are dropped, so the printed list shows only the surviving code
		// lines.
		String out = NativeShaderPreprocessor.preprocessKind(source, "example:probe", Shaderc.shaderc_glsl_fragment_shader, Map.of("EXAMPLE_ON", ""));
		Reports.print("M14", "preprocessKind: " + out.lines().filter(l -> !l.isBlank() && !l.startsWith("#line")).toList());
		// The same source with an include that does not resolve. An IllegalStateException is
		// reported by its first message line, and a normal return prints "no error".
		try {
			NativeShaderPreprocessor.preprocessKind(source.replace("oit_probe", "missing"), "example:missing", Shaderc.shaderc_glsl_fragment_shader, Map.of());
			Reports.print("M14", "missing include: no error");
		} catch (IllegalStateException e) {
			Reports.print("M14", "missing include: " + e.getMessage().lines().findFirst().orElse(""));
		}
	}

	/**
	 * M3 on a tiny pipeline of the example's: where the compiler puts a native sampler and an engine
	 * one, and the same fragment reading its input flat, which the vertex stage does not write flat.
	 */
	private static void tinyFragment() {
		String vertex = "#version 450\nlayout(location = 0) out vec4 color;\nvoid main() { color = vec4(1.0); gl_Position = vec4(0.0); }\n";
		String fragment = "#version 450\nlayout(location = 0) FLAT in vec4 color;\nuniform sampler2D MainSampler;\nuniform sampler2D _flw_depthRange;\n"
				+ "layout(location = 0) out vec4 fragColor;\nvoid main() { fragColor = color * texture(MainSampler, vec2(0.5)) * texture(_flw_depthRange, vec2(0.5)); }\n";
		var id = Identifier.fromNamespaceAndPath("example", "tiny");
		var pipeline = RenderPipeline.builder().withLocation(id).withVertexShader(id).withFragmentShader(id)
				.withBindGroupLayout(net.minecraft.client.renderer.BindGroupLayouts.samplers("MainSampler")).build();
		try (var compiler = new VkNativePipelineCompiler()) {
			// "" strips the FLAT placeholder and "flat" makes the fragment input flat while the
			// vertex output stays plain.
			for (String flat : List.of("", "flat")) {
				var source = new ShaderSource() {
					@Override
					public String getShader(Identifier shader, ShaderType type) {
						// Every non-vertex stage gets the fragment text. Includes always fail, and
						// the probe sources have none.
						return type == ShaderType.VERTEX ? vertex : fragment.replace("FLAT", flat);
					}

					@Override
					public CachedIncludeSource getInclude(Identifier include) {
						return CachedIncludeSource.createError("no includes");
					}

					@Override
					public void close() {
					}
				};
				// The engine binding map names _flw_depthRange, so the compiler should list it
				// among engine resources rather than native uniforms. A
				// BackendUnavailableException is printed as the flat case's outcome.
				try (var sources = compiler.compile(pipeline, source, Map.of("_flw_depthRange", new VkNativePipelineCompiler.EngineBinding(78, 1)))) {
					Reports.print("M3", "tiny fragment: native " + sources.nativeUniformIndices() + ", engine "
							+ sources.engineResources().stream().map(r -> r.name() + "@" + r.binding()).toList());
				} catch (BackendUnavailableException e) {
					Reports.print("M3", "tiny fragment reading its input flat: " + e.getMessage());
				}
			}
		}
	}

	/** The main depth at the point, on OpenGL. */
	private static String depth(double x, double y, double z) {
		// Depth is read only through GL, so Vulkan hosts get an empty string and the caller's text
		// stays unchanged.
		if (VkContext.isVulkanHost()) {
			return "";
		}
		int[] s = Reports.screen(x, y, z);
		float[] d = new float[1];
		// Reads one float from mip level 0 of the main depth texture at the projected screen
		// position.
		glGetTextureSubImage(((GlTexture) Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture()).glId(), 0, s[0], s[1], 0, 1, 1, 1, GL_DEPTH_COMPONENT, GL_FLOAT, d);
		return " depth " + d[0];
	}

	/**
	 * Reads a field by name, searching the object's class and then each superclass. The name must
	 * be declared somewhere in that chain. Reflection failures are wrapped in
	 * IllegalStateException.
	 */
	private static Object field(Object owner, String name) {
		try {
			for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
				for (var field : type.getDeclaredFields()) {
					if (field.getName().equals(name)) {
						field.setAccessible(true);
						return field.get(owner);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Set<String> compiled() {
		try {
			// Reads the private static COMPILED map and returns its pipeline locations as strings
			// in a new sorted set, which the caller may change freely.
			var field = RenderPipelineCompiler.class.getDeclaredField("COMPILED");
			field.setAccessible(true);
			var ids = new TreeSet<String>();
			((Map<RenderPipeline, ?>) field.get(null)).keySet().forEach(p -> ids.add(String.valueOf(p.getLocation())));
			return ids;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The assembled fragment of the first coefficients producer: its "// name" markers in order. */
	public static void program(RenderPipeline pipeline, int handle, GlProgram program) {
		// Counts every GL program wrapped, but records the fragment text of only the first program
		// whose location contains native_oit/coefficients/.
		count[2]++;
		String id = String.valueOf(pipeline.getLocation());
		if (fragment != null || !id.contains("native_oit/coefficients/")) {
			return;
		}
		// Room for two attached shaders. n receives how many were actually written.
		int[] shaders = new int[2], n = new int[1];
		glGetAttachedShaders(handle, n, shaders);
		for (int i = 0; i < n[0]; i++) {
			if (glGetShaderi(shaders[i], GL_SHADER_TYPE) == GL_FRAGMENT_SHADER) {
				// Reads at most 1 << 20 characters of source.
				String text = glGetShaderSource(shaders[i], 1 << 20);
				// Marker lines have the form "// a:b", and substring(3) drops the "// " prefix.
				fragment = id + " fragment as GL compiled it: markers " + text.lines().filter(l -> l.matches("// \\S+:\\S+")).map(l -> l.substring(3)).toList()
						+ ", '#define main _flw_nativeMain' " + text.contains("#define main _flw_nativeMain") + ", program " + program.getClass().getSimpleName();
			}
		}
	}

	/**
	 * A null compiled pipeline is ignored.
	 */
	public static void selected(RenderPipeline base, CompiledRenderPipeline compiled) {
		if (compiled != null) {
			// The Vulkan handle is read from the backend's withDepthPipeline field through the
			// frontend wrapper.
			long handle = (long) field(((com.mojang.renderpearl.frontend.FrontendRenderPipeline) compiled).backend(), "withDepthPipeline");
			SELECTED.putIfAbsent(String.valueOf(base.getLocation()), compiled + " handle 0x" + Long.toHexString(handle));
		}
	}

	/**
	 * Opens a new entry for this frame's fused pass with its Spec as the first element. subpass
	 * appends to it.
	 */
	public static void fused(VkNativeOitPass.Spec spec) {
		FUSED.add(new java.util.ArrayList<>(List.of(String.valueOf(spec))));
	}

	/**
	 * Appends to the last fused entry, so fused must have been called earlier in the same frame,
	 * since FUSED is cleared at each frameStart.
	 */
	public static void subpass(VkNativeOitPass.Phase phase) {
		FUSED.getLast().add(phase.name());
	}

	/**
	 * pushes counts every call, while PUSHED keeps only the first binding list for each scope key.
	 */
	public static void pushed(List<VkNativePipelineCompiler.EngineResource> resources) {
		pushes++;
		var active = dev.engine_room.flywheel.backend.compile.NativeOitScope.active();
		// The key is the active scope's mode, with "+emission" appended when emission is on, so
		// the two cases are kept apart.
		var key = active.mode() + (active.emission() ? "+emission" : "");
		PUSHED.putIfAbsent(key, resources.stream().map(r -> r.name() + "@" + r.binding()).toList().toString());
	}
}
