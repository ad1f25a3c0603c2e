/*
 * Produces the M22, M23, M25 and M26 lines, once at the end of frame 1 and once at stop. It reads
 * the composite compute source of the active or configured shader pack and counts its shared
 * declarations and helper calls. It feeds glyph shaders to a patch method called by reflection,
 * and asks the armor trim cache for prepared textures from a worker thread and again later. It
 * scans the class path with ASM to list where each named part is called from and which classes
 * implement it.
 */
package example.crankshaft.modern;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.gl.GlTextureLevelState;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.shaderpack.programs.ComputeSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

/** M22 Photon shared memory, M23 glyph albedo, M25 armor trim textures, M26 the parts with no entry. */
public final class PatchReporter {
	/**
	 * A minimal glyph fragment shader used as input to the glyph patch.
	 */
	private static final String GLYPH = "#version 330 core\nuniform sampler2D gtexture;\nin vec2 uv;\nin vec4 tint;\nout vec4 color;\nvoid main() {\n\tcolor = texture(gtexture, uv) * tint;\n}\n";
	private static final String P = "dev/engine_room/flywheel/";
	/**
	 * Each row is a label, the internal class name, and the method to match, where null matches
	 * calls to any method of that class.
	 */
	private static final String[][] PARTS = {{"NativeOitPipelines.createProgram", P + "backend/compile/NativeOitPipelines", "createProgram"},
			{"ChunkReplayData", P + "backend/engine/ChunkReplayData", null},
			{"TerrainTranslucentMeshDrawStrategy", P + "backend/engine/terrain/TerrainTranslucentMeshDrawStrategy", null},
			{"VkTerrainTranslucentMeshDrawStrategy", P + "backend/engine/terrain/VkTerrainTranslucentMeshDrawStrategy", null},
			{"GlTextureMixin (GlTextureLevelState)", P + "backend/gl/GlTextureLevelState", null},
			{"DistantHorizonsFade.maskGlId", P + "impl/compat/DistantHorizonsFade", "maskGlId"}};

	/** The lines naming the glyph helper in the sources ExperimentalGlyphAlbedo.patch returned in the run (PatchGlyphMixin). */
	public static final java.util.Set<String> GLYPH_PATCHED = new java.util.LinkedHashSet<>();

	private PatchReporter() {
	}

	static void register() {
		Reports.onFrameEnd(() -> {
			// Runs only at the end of frame 1, so each M23, M25 and M26 line prints once.
			if (Reports.frames() != 1) {
				return;
			}
			photon();
			Reports.print("M23", "the single-channel cube's program as the frame compiled it: " + (GLYPH_PATCHED.isEmpty() ? "not patched" : GLYPH_PATCHED));
			Reports.print("M23", "shader already naming the helper: " + glyph(GLYPH.replace("tint;", "tint; vec4 _flw_glyphAlbedo;")));
			// Running trim on a common-pool worker and joining shows what the cache returns off
			// the render thread before its executor has run.
			Reports.print("M25", "ArmorTrimTextures.getIfReady (no caller in the program) from a worker before the executor ran: "
					+ CompletableFuture.supplyAsync(() -> trim(false)).join());
			parts();
		});
		Reports.onStop(() -> {
			// Samples the screen pixel at (427, 240) at stop.
			Reports.print("M22", "centre pixel " + Reports.pixel(427, 240));
			Reports.print("M25", "after the executor ran: paletted " + trim(false) + "; decal " + trim(true));
		});
	}

	/**
	 * Uses the running pipeline's "composite" compute program if there is one. Otherwise it builds
	 * a ComputeSource from composite.csh in the configured pack's folder, and a read failure
	 * prints and ends the report.
	 */
	private static void photon() {
		var pipeline = Iris.getPipelineManager().getPipelineNullable();
		var compute = pipeline == null ? null : pipeline.resolver.programs.getCompute("composite");
		String from = "pipeline's";
		if (compute == null) {
			var game = Minecraft.getInstance().field_71412_D.toPath();
			var file = game.resolve("shaderpacks/" + Iris.configuredPack(game) + "/shaders/composite.csh");
			from = "pipeline " + (pipeline == null ? "null" : "without compute") + ", new " + file.getFileName();
			try {
				compute = new ComputeSource("composite", Files.readString(file));
			} catch (java.io.IOException e) {
				Reports.print("M22", "no composite compute program: " + e);
				return;
			}
		}
		String source = compute.getSource().orElseThrow();
		Reports.print("M22", (GraphicsBackend.isVulkan() ? "vulkan" : "opengl") + ", " + from + " ComputeSource.getSource: "
				+ source.lines().map(String::trim).filter(line -> line.startsWith("shared ")).toList() + ", row reads "
				+ calls(source, "_flwPhotonReadRow(int(") + ", writes " + calls(source, "_flwPhotonWriteSh(int(") + ", reads " + calls(source, "_flwPhotonReadSh(int("));
	}

	/**
	 * With limit -1 trailing empty parts are kept, so the part count less one equals the number of
	 * occurrences: "a(x)a(" split on "a(" gives 3 parts, so 2 calls.
	 */
	private static int calls(String source, String call) {
		return source.split(java.util.regex.Pattern.quote(call), -1).length - 1;
	}

	/**
	 * Calls the patch by reflection and keeps only the trimmed lines naming _flw_glyphAlbedo. An
	 * exception thrown by the patch is returned as text, while any other reflection failure
	 * propagates.
	 */
	private static String glyph(String source) {
		try {
			var patch = Class.forName("dev.engine_room.flywheel.iris.compile.ExperimentalGlyphAlbedo").getDeclaredMethod("patch", String.class);
			patch.setAccessible(true);
			return ((String) patch.invoke(null, source)).lines().map(String::trim).filter(line -> line.contains("_flw_glyphAlbedo")).toList().toString();
		} catch (java.lang.reflect.InvocationTargetException e) {
			return e.getCause().toString();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a gold trim with the decal pattern "silence" or the plain pattern "coast", and passes
	 * leggings or humanoid layer types to match. Asks getIfReady for it with its last argument
	 * false. A null result prints "null". Otherwise the first two record components are read as
	 * the palette handle and the material.
	 */
	private static String trim(boolean decal) {
		var id = Identifier.withDefaultNamespace(decal ? "silence" : "coast");
		var trim = new ArmorTrim(Holder.direct(new TrimMaterial(Identifier.withDefaultNamespace("trims/color_palettes/gold"))), Holder.direct(new TrimPattern(id, decal)));
		var info = new EquipmentClientInfo(List.of(new EquipmentClientInfo.TrimOverride(t -> t.pattern().value().decal(), Optional.empty(), Optional.empty())));
		try {
			var get = Class.forName("dev.engine_room.vanillin.visuals.ArmorTrimTextures").getDeclaredMethod("getIfReady", ArmorTrim.class,
					EquipmentClientInfo.LayerType.class, EquipmentClientInfo.class, boolean.class);
			get.setAccessible(true);
			Object prepared = get.invoke(null, trim, decal ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS : EquipmentClientInfo.LayerType.HUMANOID, info, false);
			if (prepared == null) {
				return "null";
			}
			var parts = prepared.getClass().getRecordComponents();
			parts[0].getAccessor().setAccessible(true);
			parts[1].getAccessor().setAccessible(true);
			var mapping = (PalettedTextureManager.Handle) parts[0].getAccessor().invoke(prepared);
			var material = (Material) parts[1].getAccessor().invoke(prepared);
			return mapping.getClass().getSimpleName() + " " + mapping.textureLocation() + ", material texture " + material.texture() + " " + material.depthTest() + " " + material.writeMask() + " polygonOffset " + material.polygonOffset();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Call sites and implementers of each part among the program's classes on the class path. */
	private static void parts() {
		// Sorted by internal name. read keeps the first class met for each name, so earlier class
		// path entries win.
		Map<String, ClassNode> classes = new TreeMap<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				var path = Path.of(entry);
				// Directories are walked only if they hold a dev/engine_room tree, and jars are
				// filtered to entries under that prefix.
				if (Files.isDirectory(path.resolve("dev/engine_room"))) {
					try (var files = Files.walk(path.resolve("dev/engine_room"))) {
						for (var file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
							try (var in = Files.newInputStream(file)) {
								read(classes, in);
							}
						}
					}
				} else if (entry.endsWith(".jar")) {
					try (var jar = new JarFile(entry)) {
						for (var e : (Iterable<java.util.jar.JarEntry>) jar.stream().filter(e -> e.getName().startsWith("dev/engine_room/") && e.getName().endsWith(".class"))::iterator) {
							read(classes, jar.getInputStream(e));
						}
					}
				}
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
		for (String[] part : PARTS) {
			var callers = new TreeSet<String>();
			var implementers = new TreeSet<String>();
			for (var node : classes.values()) {
				// Only interfaces listed directly on a class count, so implementations through
				// superclasses or sub-interfaces are not found.
				if (node.interfaces.contains(part[1])) {
					implementers.add(node.name.substring(node.name.lastIndexOf('/') + 1));
				}
				// Calls made inside the part's own class or its nested classes are not counted as
				// callers.
				if (node.name.equals(part[1]) || node.name.startsWith(part[1] + "$")) {
					continue;
				}
				for (var method : node.methods) {
					for (AbstractInsnNode insn : method.instructions) {
						if (insn instanceof MethodInsnNode call && call.owner.equals(part[1]) && (part[2] == null || call.name.equals(part[2]))) {
							callers.add(node.name.substring(node.name.lastIndexOf('/') + 1) + "." + method.name);
						}
					}
				}
			}
			Reports.print("M26", part[0] + ": " + (callers.isEmpty() ? "no caller" : "called from " + callers) + ", implementers " + implementers + " (of " + classes.size() + " classes)");
		}
		// Printed only when the main colour texture is a GL texture, so Vulkan runs print no such
		// line.
		if (Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture() instanceof GlTexture texture) {
			var state = (GlTextureLevelState) texture;
			Reports.print("M26", "main colour GlTexture is a GlTextureLevelState: last base " + state.flywheel$lastBase() + ", last max " + state.flywheel$lastMax());
		}
	}

	/**
	 * Reads class structure without debug info or frames and closes the stream itself.
	 */
	private static void read(Map<String, ClassNode> classes, InputStream in) throws java.io.IOException {
		var node = new ClassNode();
		new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		classes.putIfAbsent(node.name, node);
		in.close();
	}
}
