/*
 * Replays a range of Iris composite passes several times per frame, once per transparency layer
 * from back to front, using GPU-built indirect draw and dispatch commands; the normal pass
 * sequence then draws layer 0. render walks every native pass in order, calls replay just before
 * the first selected stage and finish right after the last, so the state set by the
 * profile-specific resources is restored before later passes run. Each replay also copies a small
 * demand record from storage buffer 2 into one of three readback buffers. harvest later reads
 * completed copies without waiting and resizes both the layer bound and the node pool in storage
 * buffer 1. The per-layer indirect commands live in storage buffer 4.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.iris.compile.patches.DeferredOitProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ComputeProgram;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.Minecraft;

import org.joml.Vector3i;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryUtil;

public final class ExperimentalDeferredReplay implements AutoCloseable {
	private final List<Object> nativePasses;
	private final List<Object> stages;
	/**
	 * Non-null computes of every stage, flattened in stage order; a compute's position here is its
	 * component index in each layer's command record and its slot in groupData.
	 */
	private final List<ComputeProgram> computes = new ArrayList<>();
	private final RenderTargets targets;
	private final ShaderStorageBufferHolder storage;
	private final ExperimentalReplayResources resources;
	private final ExperimentalReplayProgram commandsProgram;
	private final ExperimentalReplayProgram gateProgram;
	private final GpuBuffer indices;
	/**
	 * Three readback slots used round-robin; a slot's fence is non-null while its copy is pending,
	 * and readbackBounds keeps the bound in effect when that copy was recorded.
	 */
	private final GpuBuffer[] readback = new GpuBuffer[3];
	private final GpuFence[] fences = new GpuFence[3];
	private final int[] readbackBounds = new int[3];
	/**
	 * Ints per layer record: 5 for the draw command, then 3 per compute for its work-group counts.
	 * With 2 computes that is 11 ints, so layer 3 starts at byte 132.
	 */
	private final int words;
	private final int firstStage;
	private final int afterStage;
	private final GpuBuffer groups;
	private final ByteBuffer groupData;
	/**
	 * 16-byte scratch shared by control uploads and a single-int write in harvest; every use
	 * clears and flips it first.
	 */
	private final ByteBuffer controlData = MemoryUtil.memCalloc(16).order(ByteOrder.nativeOrder());
	private final List<GpuBufferSlice> groupBinding;
	private final Vector3i dispatchOne = new Vector3i(1);
	private final Vector3i commandGroups = new Vector3i();
	private GpuBuffer commandBuffer;
	private GpuBufferSlice[] drawCommands = new GpuBufferSlice[0];
	private boolean groupsUploaded;
	/**
	 * Layer count the command buffer is sized for, a power of two from 1 to 64; 1 means no extra
	 * layers are replayed.
	 */
	private int bound = 1;
	private int readbackSlot;
	/**
	 * Consecutive harvested readbacks that wanted fewer layers than bound.
	 */
	private int shrinkLayers;
	/**
	 * Consecutive harvested readbacks whose wanted pool was at most half the current one.
	 */
	private int shrinkPool;
	/**
	 * Flags from the last harvested readback, kept so a message is logged only when they change.
	 */
	private int lastFallback;
	private boolean open;

	private ExperimentalDeferredReplay(IrisRenderingPipeline parent, RenderTargets targets, List<?> passes, List<Object> stages, DeferredOitProfile profile) {
		this.targets = targets;
		storage = parent.getStorageBuffers();
		nativePasses = passes.stream().<Object>map(item -> item).toList();
		this.stages = stages;
		// Positions in the full pass list; afterStage is one past the last selected stage and
		// equals the list size when that stage is the last pass.
		firstStage = nativePasses.indexOf(stages.getFirst());
		afterStage = nativePasses.indexOf(stages.getLast()) + 1;

		for (var stage : stages) {
			for (var compute : ((CompositeRenderer.Pass) stage).computes_2) {
				if (compute != null) {
					computes.add(compute);
				}
			}
		}
		words = 5 + computes.size() * 3;
		// 16 bytes per compute for its x, y, z counts plus a padding int, with at least 16 bytes
		// when there are no computes.
		var groupBytes = Math.max(16, computes.size() * 16);
		groupData = MemoryUtil.memCalloc(groupBytes).order(ByteOrder.nativeOrder());
		groups = Iris.getRenderBackend().createStorageBuffer("flywheel replay compute groups", groupBytes, null);
		groupBinding = List.of(groups.slice());

		resources = switch (profile) {
			case SUNDIAL ->
					new ExperimentalSundialReplay(parent, targets, stages.getFirst(), stages.getLast());
			case SEUS, SEUS_HRR3 ->
					new ExperimentalSeusReplay(parent, targets, stages, profile == DeferredOitProfile.SEUS_HRR3);
			default -> throw new UnsupportedOperationException("Experimental deferred replay resources missing for " + profile);
		};
		commandsProgram = new ExperimentalReplayProgram(parent, "native_layer_commands.comp", true, false, ShaderAssembly.NO_EXTRA, Set.of("_FlwReplayGroups"));
		gateProgram = new ExperimentalReplayProgram(parent, "native_layer_gate.comp", true, false, ShaderAssembly.NO_EXTRA, Set.of());
		var indexData = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
		// Two triangles, 0-1-2 and 2-3-0, covering a quad of four vertices.
		indexData.asShortBuffer().put(new short[] {0, 1, 2, 2, 3, 0});
		indices = RenderSystem.getDevice().createBuffer(() -> "flywheel replay quad", 64, indexData);
		for (var i = 0; i < readback.length; i++) {
			// Each readback holds 16 bytes, of which harvest reads the first three ints.
			readback[i] = RenderSystem.getDevice().createBuffer(() -> "flywheel replay demand", 9, 16L);
		}
	}

	/**
	 * Selects stages by pass name in pass order: composite1 to composite6 for SUNDIAL, composite
	 * and composite1 to composite4 otherwise. Returns null when none match and throws when the
	 * first match is not the expected entry pass, since replay starts at the first stage.
	 */
	public static ExperimentalDeferredReplay create(IrisRenderingPipeline parent, RenderTargets targets, List<?> passes, DeferredOitProfile profile) {
		var stages = new ArrayList<>();
		for (var item : passes) {
			var pass = (CompositeRenderer.Pass) item;
			var selected = profile == DeferredOitProfile.SUNDIAL
					? pass.name.matches("composite[1-6]")
					: pass.name.equals("composite") || pass.name.matches("composite[1-4]");
			if (selected) {
				stages.add(pass);
			}
		}
		if (stages.isEmpty()) {
			return null;
		}
		var first = profile == DeferredOitProfile.SUNDIAL ? "composite1" : "composite";
		if (!((CompositeRenderer.Pass) stages.getFirst()).name.equals(first)) {
			throw new IllegalStateException("Deferred replay entry changed");
		}
		return new ExperimentalDeferredReplay(parent, targets, passes, stages, profile);
	}

	public void render() {
		// The previous flag is restored in the finally block even if a pass throws.
		var was = ImmediateState.temporarilyIgnorePass;
		ImmediateState.temporarilyIgnorePass = true;
		try {
			for (var i = 0; i < nativePasses.size(); i++) {
				// Extra layers are drawn before the first stage runs natively; the native run of
				// the stages then produces layer 0 using the state materialize(0) left behind.
				if (i == firstStage && BackendManagerImpl.isBackendOn()) {
					replay();
				}
				if (i == afterStage) {
					finish();
				}
				nativePass(nativePasses.get(i), null, -1);
			}
		} finally {
			// Also covers afterStage equal to the pass count and exceptions; the open flag keeps
			// restore from running twice.
			finish();
			ImmediateState.temporarilyIgnorePass = was;
		}
	}

	private void replay() {
		resources.prepareCapture();
		// Harvest runs first so a slot whose fence has just completed is freed and can be refilled
		// this frame.
		harvest();
		// When this slot's previous copy is still in flight, no copy is recorded this frame, but
		// the slot index still advances.
		if (fences[readbackSlot] == null) {
			var encoder = RenderSystem.getDevice().createCommandEncoder();
			var source = storage.getBuffer(2).slice();
			Iris.getRenderBackend().createSync().read(source, SyncCommand.Access.TRANSFER).nextIs(SyncCommand.Stage.TRANSFER).run();
			encoder.copyToBuffer(source, readback[readbackSlot].slice());
			fences[readbackSlot] = encoder.createFence();
			readbackBounds[readbackSlot] = bound;
		}
		readbackSlot = (readbackSlot + 1) % readback.length;
		// With bound 1 only layer 0 exists and the native passes draw it, so no commands are
		// built.
		if (bound == 1) {
			return;
		}

		ensureCommands();
		resources.snapshot(indices, command(0));
		// Marks that finish must call resources.restore.
		open = true;
		ExperimentalReplayState.replaying = true;
		// Replay the selected stages once per layer, from the back layer towards the front.
		for (var i = bound - 1; i > 0; i--) {
			ExperimentalReplayState.layer = i;
			var command = command(i);
			resources.materialize(i, indices, command);
			// Counts computes across all stages so each compute uses its own 12-byte slot in the
			// layer record; nativePass only advances its own copy, so the count is redone here per
			// stage.
			var component = 0;
			for (var pass : stages) {
				nativePass(pass, command, component);
				for (var compute : ((CompositeRenderer.Pass) pass).computes_2) {
					if (compute != null) {
						component++;
					}
				}
			}
			resources.advance(i, indices, command);
		}
		ExperimentalReplayState.layer = 0;
		// Leaves layer 0 materialized for the native passes that follow in render.
		resources.materialize(0, indices, command(0));
	}

	private void ensureCommands() {
		var commands = storage.getBuffer(4);
		// Example: bound 8 with 11 words needs 352 bytes; a smaller buffer 4 is replaced by one of
		// this size without its old contents.
		var desired = (long) bound * words * 4L;
		if (commands.getSize() < desired) {
			replace(4, desired);
		}
		// Slices are rebuilt when buffer 4 was replaced or bound grew; each is the 20-byte draw
		// command at the start of a layer record. When bound shrinks the longer array is kept.
		if (commandBuffer != commands.buffer() || drawCommands.length < bound) {
			commandBuffer = commands.buffer();
			drawCommands = new GpuBufferSlice[bound];
			for (var i = 0; i < bound; i++) {
				drawCommands[i] = commandBuffer.slice((long) i * words * 4L, 20L);
			}
		}

		// Work-group counts depend on the current target size, so they are recomputed every replay
		// but uploaded only on the first call or when one changes.
		var changed = !groupsUploaded;
		for (var i = 0; i < computes.size(); i++) {
			var value = computes.get(i).getWorkGroups(targets.getCurrentWidth(), targets.getCurrentHeight());
			var offset = i * 16;
			if (groupData.getInt(offset) != value.x || groupData.getInt(offset + 4) != value.y || groupData.getInt(offset + 8) != value.z) {
				groupData.putInt(offset, value.x).putInt(offset + 4, value.y).putInt(offset + 8, value.z);
				changed = true;
			}
		}
		if (changed) {
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(groups.slice(), groupData);
			groupsUploaded = true;
		}
		// Dispatches ceil(bound / 64) groups, so bound 8 and bound 64 each give one group; the
		// control block carries bound, words and the compute count.
		commandsProgram.dispatch(Map.of(
				"_FlwReplayGroups", groupBinding,
				"_FlwReplayControl", List.of(control(bound, words, computes.size()))
		), commandGroups.set((bound + 63) / 64, 1, 1));
	}

	private GpuBufferSlice command(int layer) {
		return drawCommands[layer];
	}

	private GpuBufferSlice control(int a, int b, int c) {
		// Packs four ints, the last always 0, and uploads them as transient memory aligned to the
		// device's minimum uniform offset alignment.
		controlData.clear().putInt(a).putInt(b).putInt(c).putInt(0).flip();
		return RenderSystem.getDevice().createCommandEncoder().transientMemory().uploadGpu(controlData,
				RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment(), 128);
	}

	/**
	 * A null command runs the pass as Iris would, with dispatches sized to the targets and a
	 * direct draw; a layer command makes each compute dispatch from its slot in buffer 4 and the
	 * draw use that layer's command.
	 */
	private void nativePass(Object stage, GpuBufferSlice command, int component) {
		var minecraft = Minecraft.getInstance();
		var time = minecraft.level.getGameTime();
		var frame = (long) SystemTimeUniforms.COUNTER.getAsInt();

		for (var compute : ((CompositeRenderer.Pass) stage).computes_2) {
			if (compute == null) {
				continue;
			}
			if (command == null) {
				compute.dispatch(targets.getCurrentWidth(), targets.getCurrentHeight());
			} else {
				// Example: command offset 132 and component 1 give 132 + 20 + 12 = 164.
				var offset = command.offset() + 20L + (long) component++ * 12L;
				var indirect = compute.indirect;
				// A compute with a pack-defined indirect pointer has its three ints copied into
				// this layer's slot first, then the gate shader receives the layer and the slot's
				// word index, 41 for offset 164.
				if (indirect != null) {
					var destination = storage.getBuffer(4).buffer().slice(offset, 12L);
					Iris.getRenderBackend().createSync().read(indirect.buffer(), SyncCommand.Access.TRANSFER)
							.write(destination, SyncCommand.Access.TRANSFER)
							.nextIs(SyncCommand.Stage.TRANSFER)
							.run();
					RenderSystem.getDevice().createCommandEncoder().copyToBuffer(indirect.buffer().slice(indirect.offset(), 12L), destination);
					gateProgram.dispatch(Map.of("_FlwReplayControl", List.of(control(ExperimentalReplayState.layer, Math.toIntExact(offset / 4L), 0))), dispatchOne);
				}
				((dev.engine_room.flywheel.iris.experimental.ComputeIndirectDispatch) (Object) compute).flywheel$dispatchIndirect(new FilledIndirectPointer(storage, 4, offset), time, frame);
			}
		}

		// Compute-only passes stop here, skipping mipmaps and the draw.
		if (((CompositeRenderer.Pass) stage).program_2 == null) {
			return;
		}
		// Mipmaps are regenerated before every run of the pass, including each replayed layer.
		for (var index : ((CompositeRenderer.Pass) stage).mipmappedBuffers) {
			targets.get(index).generateMipmaps(((CompositeRenderer.Pass) stage).stageReadsFromAlt.contains(index));
		}

		if (command == null) {
			((CompositeRenderer.Pass) stage).program_2.draw(((CompositeRenderer.Pass) stage).framebuffer_2.getColorViews(), ((CompositeRenderer.Pass) stage).viewportScale, time, frame);
		} else {
			((dev.engine_room.flywheel.iris.experimental.CompositeIndirectDraw) (Object) ((CompositeRenderer.Pass) stage).program_2).flywheel$drawIndirect(((CompositeRenderer.Pass) stage).framebuffer_2.getColorViews(), ((CompositeRenderer.Pass) stage).viewportScale, command, time, frame);
		}
	}

	/**
	 * Polls every slot starting at the current one; awaitCompletion(0) does not wait, so pending
	 * copies are left for a later frame.
	 */
	private void harvest() {
		for (var i = 0; i < fences.length; i++) {
			var slot = (readbackSlot + i) % fences.length;
			var fence = fences[slot];
			if (fence == null || !fence.awaitCompletion(0L)) {
				continue;
			}
			fence.close();
			fences[slot] = null;

			long demand;
			int fallback;
			int layers;
			try (var view = readback[slot].map(true, false)) {
				var data = view.data().order(ByteOrder.nativeOrder());
				// The record holds the requested node count as an unsigned int, then fallback
				// flags, then the layer count.
				demand = Integer.toUnsignedLong(data.getInt(0));
				fallback = data.getInt(4);
				layers = data.getInt(8);
				// More layers than the bound used for that frame sets flag 2, so the overflow is
				// logged as a fallback.
				if (layers > readbackBounds[slot]) {
					fallback |= 2;
				}
			}
			if (fallback != lastFallback) {
				if (fallback == 0) {
					FlwBackend.LOGGER.info("Experimental deferred transparency sorting restored");
				} else {
					FlwBackend.LOGGER.warn("Experimental deferred transparency uses native ordering: flags={}, requestedSlots={}, layers={}", fallback, demand, layers);
				}
				lastFallback = fallback;
			}

			// Grow the layer bound right away, shrink it only after 60 smaller readbacks in a row.
			var wanted = Math.min(64, Integer.highestOneBit(Math.max(1, layers) * 2 - 1));
			if (wanted > bound) {
				bound = wanted;
				shrinkLayers = 0;
			} else if (wanted == bound) {
				shrinkLayers = 0;
			} else if (++shrinkLayers >= 60) {
				bound >>= 1;
				shrinkLayers = 0;
			}

			// Queried on every completed readback when not on Vulkan.
			var maximum = VkContext.isVulkanHost() ? VkCaps.MAX_STORAGE_BUFFER_RANGE : GL32C.glGetInteger64(GL43C.GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
			var granularity = 4L * 1024L * 64L;
			// Pool size in 16-byte nodes: demand plus a quarter, rounded up to a multiple of
			// 262,144 and at least 65,536, limited by the API maximum and 16 per pixel. Demand
			// 1,000,000 gives 1,250,000, rounded to 1,310,720.
			var wantedNodes = Math.min(Math.min(maximum / 16L, (long) targets.getCurrentWidth() * targets.getCurrentHeight() * 16L),
					Math.max(65536L, (demand + demand / 4L + granularity - 1L) / granularity * granularity));
			var currentNodes = storage.getBuffer(1).getSize() / 16L;
			// Grow the node pool at once, shrink it after staying under half for 60 readbacks.
			if (wantedNodes > currentNodes || wantedNodes * 2L <= currentNodes && ++shrinkPool >= 60) {
				replace(1, wantedNodes * 16L);
				controlData.clear().putInt(1).flip();
				// Writes 1 into the word harvest reads as fallback flags, at byte 4 of storage
				// buffer 2.
				RenderSystem.getDevice().createCommandEncoder().writeToBuffer(storage.getBuffer(2).buffer().slice(4L, 4L), controlData);
				shrinkPool = 0;
			} else if (wantedNodes * 2L > currentNodes) {
				shrinkPool = 0;
			}
		}
	}

	/**
	 * Installs a new storage buffer in the holder's slot without copying the old contents and
	 * passes the old buffer's close to the backend's retire instead of closing it directly.
	 */
	private void replace(int slot, long size) {
		var buffer = storage.getBuffer(slot);
		var old = buffer.buffer();
		var replacement = Iris.getRenderBackend().createStorageBuffer("flywheel replay storage " + slot, size, null);
		buffer.buffer = replacement;
		Iris.getRenderBackend().retire(old::close);
	}

	/**
	 * May run more than once per frame: restore happens only while open, and the shared replay
	 * state is reset every time.
	 */
	private void finish() {
		if (open) {
			open = false;
			resources.restore();
		}
		ExperimentalReplayState.layer = 0;
		ExperimentalReplayState.replaying = false;
	}

	@Override
	public void close() {
		// Resources are restored before they close; native scratch memory is freed at once, while
		// GPU buffers and pending fences go through retire.
		finish();
		resources.close();
		commandsProgram.close();
		gateProgram.close();
		Iris.getRenderBackend().retire(indices::close);
		Iris.getRenderBackend().retire(groups::close);
		MemoryUtil.memFree(groupData);
		MemoryUtil.memFree(controlData);
		for (var buffer : readback) {
			Iris.getRenderBackend().retire(buffer::close);
		}
		for (var fence : fences) {
			if (fence != null) {
				Iris.getRenderBackend().retire(fence::close);
			}
		}
	}
}
