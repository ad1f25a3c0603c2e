package example.crankshaft;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.shader.ShaderProgram;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmContractShaderProperties;
import dev.engine_room.flywheel.backend.engine.shaderpack.ContractPatches;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

/**
 * Prints what the deferred replay did with the loaded pack: the staged plan and the compile-time
 * patches found in the linked programs (L13) after the first frame, and per frame the layers the
 * capture read back and the far layers the composites replayed, on OptiFine (L14) and ausm (L17),
 * for the last frame when the world unloads.
 */
@Mod(modid = "example_replay_report", name = "CrankShaft Example deferred replay report", version = "1.0.0")
public final class DeferredReplayReporter {
	/**
	 * The plan is printed once, at the first frame with either pipeline active.
	 */
	private boolean reportedPlan;
	private int frame;
	private final List<String> lastFrame = new ArrayList<>();

	@Mod.EventHandler
	public void init(FMLInitializationEvent event) {
		// Registered unconditionally; each tick checks which pipeline is present. The isModLoaded
		// checks come first, so Shaders and PipelineContext are not touched when their mod is
		// absent.
		MinecraftForge.EVENT_BUS.register(this);
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		boolean optifine = Loader.isModLoaded("optifine") && Shaders.shaderPackLoaded;
		boolean ausm = Loader.isModLoaded("ausm") && PipelineContext.getInstance().isActive();
		if (!optifine && !ausm) {
			return;
		}
		// OptiFine takes precedence when both pipelines are active.
		ContractPatches.Plan plan = optifine ? optifinePlan() : ausmPlan();
		if (!reportedPlan) {
			reportedPlan = true;
			reportPlan(optifine ? Shaders.getShaderPackName() : PipelineContext.getInstance().activePackName, plan,
					optifine ? optifinePrograms() : ausmPrograms());
		}
		// Without a replay profile there is nothing to read back, and the previous frame's lines
		// stay.
		if (plan == null || plan.replayProfile() == null) {
			return;
		}
		lastFrame.clear();
		String job = optifine ? "[L14] " : "[L17] ";
		// The capture's four count words (node demand, fallback flags, deepest layer count,
		// observed) are in the buffer bound to the profile's counts binding (3 for Iteration, 2 for
		// the others) when the frame's last program ran.
		int counts = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, plan.replayProfile().equals("ITERATION") ? 3 : 2);
		int[] words = new int[4];
		// Binding 0 means no buffer is bound, so all four words stay 0.
		if (counts != 0) {
			// Reads four ints from offset 0: word 0 is node demand (printed unsigned), 1 the
			// fallback flags, 2 the deepest layer count, and 3 the observed word, which is not
			// printed.
			GL45.glGetNamedBufferSubData(counts, 0, words);
		}
		// Bridge state is reached reflectively. A missing class or field yields null, which prints
		// as composites under replay false.
		Object renderer = optifine ? field(field(null, "dev.engine_room.flywheel.backend.engine.shaderpack.OptifineReplayBridge", "state"), "renderer")
				: field(field(null, "dev.engine_room.flywheel.backend.engine.shaderpack.AusmReplayBridge", "ausm"), "renderer");
		Object bound = field(renderer, "layerBound");
		// layerBound minus one is printed as the far layers replayed, so a bound of 3 prints 2. A
		// null bound prints 0.
		lastFrame.add(job + "frame " + frame++ + ": composites under replay " + (renderer != null) + ", far layers replayed "
				+ (bound == null ? 0 : (Integer) bound - 1) + ", layers read back " + words[2] + ", nodes " + Integer.toUnsignedLong(words[0])
				+ ", fallback " + words[1]);
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		lastFrame.forEach(System.out::println);
	}

	private static void reportPlan(String pack, ContractPatches.Plan plan, Map<String, Integer> programs) {
		if (plan == null || plan.replayProfile() == null) {
			System.out.println("[L13] pack " + pack + ": no deferred replay profile staged");
			return;
		}
		System.out.println("[L13] pack " + pack + " plan: profile " + plan.replayProfile() + ", " + plan.resources().size() + " resources, "
				+ "bufferObject lines " + plan.resources().getOrDefault("shaders.properties", "").lines().filter(l -> l.startsWith("bufferObject.")).count());
		List<String> capture = new ArrayList<>();
		List<String> guard = new ArrayList<>();
		List<String> header = new ArrayList<>();
		List<String> none = new ArrayList<>();
		// Each program goes into the first group it matches, checked as capture, then guard, then
		// header.
		programs.forEach((name, id) -> {
			// The capture appends to the layer lists while flw_oitActive is set; the guard skips far
			// layers while flw_oitReplaying is set; a header-only patch only declares the lists.
			boolean lists = GL43.glGetProgramResourceIndex(id, GL43.GL_SHADER_STORAGE_BLOCK, "FlwLayerHeads") != GL43.GL_INVALID_INDEX;
			if (GL20.glGetUniformLocation(id, "flw_oitActive") >= 0) {
				capture.add(name);
			} else if (GL20.glGetUniformLocation(id, "flw_oitReplaying") >= 0) {
				guard.add(name);
			} else if (lists || GL43.glGetProgramResourceIndex(id, GL43.GL_UNIFORM, "flw_oitFarLayer") != GL43.GL_INVALID_INDEX) {
				header.add(name);
			} else {
				none.add(name);
			}
		});
		System.out.println("[L13] patches: capture " + capture + ", layer guard " + guard + ", header " + header + ", unpatched " + none);
	}

	private static ContractPatches.Plan optifinePlan() {
		try {
			Object pack = Shaders.getShaderPack();
			Method plan = pack.getClass().getDeclaredMethod("plan");
			plan.setAccessible(true);
			// plan must be declared on the pack's own class, not inherited. Any reflective failure
			// gives null, read as no plan.
			return (ContractPatches.Plan) plan.invoke(pack);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static Map<String, Integer> optifinePrograms() {
		// A TreeMap so programs print sorted by name.
		Map<String, Integer> programs = new TreeMap<>();
		// Only water, final and the composite programs are examined.
		List<Program> all = new ArrayList<>(List.of(Shaders.ProgramWater, Shaders.ProgramFinal));
		Object composites = field(null, Shaders.class.getName(), "ProgramsComposite");
		if (composites instanceof Program[] array) {
			all.addAll(List.of(array));
		}
		for (Program program : all) {
			// Id 0 marks a program with no GL program, and such programs are left out.
			if (program.getId() != 0) {
				programs.put(program.getName(), program.getId());
			}
		}
		return programs;
	}

	private static ContractPatches.Plan ausmPlan() {
		return AusmContractShaderProperties.of(PipelineContext.getInstance().shaderProperties).flywheel$patches();
	}

	private static Map<String, Integer> ausmPrograms() {
		Map<String, Integer> programs = new TreeMap<>();
		PipelineContext context = PipelineContext.getInstance();
		context.programs.values().forEach(slot -> {
			if (slot.hasOwnProgram()) {
				add(programs, slot.shaderProgram());
			}
		});
		context.fullscreenArrayPrograms.values().forEach(list -> list.forEach(program -> add(programs, program.shaderProgram())));
		context.computeProgramArrays.values().forEach(list -> list.forEach(program -> add(programs, program.program())));
		return programs;
	}

	private static void add(Map<String, Integer> programs, ShaderProgram program) {
		if (program != null && program.getId() != 0) {
			// putIfAbsent keeps the first id for a name. Gbuffer slots are added before fullscreen
			// and compute programs.
			programs.putIfAbsent(program.name, program.getId());
		}
	}

	/** A field of the object (static when it is null and a class name is given), or null when absent. */
	private static Object field(Object owner, String className, String name) {
		try {
			Field field = Class.forName(className).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static Object field(Object owner, String name) {
		// Looks only at fields declared on the runtime class, not its superclasses. A null owner
		// gives null.
		return owner == null ? null : field(owner, owner.getClass().getName(), name);
	}
}
