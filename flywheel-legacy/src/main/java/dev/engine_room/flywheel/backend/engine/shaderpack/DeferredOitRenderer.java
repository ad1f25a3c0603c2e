/*
 * Replays a shader pack's native passes once per captured transparency layer, from the farthest
 * layer down to layer 1, then leaves layer 0 for the native frame. Before the first stage,
 * replay() has a compute shader fill one command record per layer and runs every pass through
 * DeferredReplayExecution for each far layer. bindGraphics, draw, dispatch and dispatchIndirect
 * swap in the layer's uniforms and indirect records for a pass's own draws and dispatches. before
 * and executeNative bracket each native pass at layer 0 in stage order, and finish closes the
 * frame. Counters read back through fenced, persistently mapped buffers resize the node pool and
 * the layer bound over later frames.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL32.*;
import static org.lwjgl.opengl.GL40.*;
import static org.lwjgl.opengl.GL42.*;
import static org.lwjgl.opengl.GL43.*;
import static org.lwjgl.opengl.GL45.*;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.impl.BackendManagerImpl;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

final class DeferredOitRenderer implements AutoCloseable {
	/**
	 * Cap on layerBound; readback bins are clamped to it, so a frame replays at most 63 far
	 * layers.
	 */
	private static final int MAX_LAYERS = 64;
	/**
	 * The readback buffers are used round-robin, so up to three counter copies can wait on the GPU
	 * at once.
	 */
	private static final int READBACK_SLOTS = 3;
	/**
	 * Number of consecutive harvested readbacks with lower demand needed before the node pool
	 * shrinks or layerBound is halved.
	 */
	private static final int SHRINK_READBACKS = 60;
	/**
	 * Number of consecutive readbacks at layerBound 1 after which resources.release() is called,
	 * once per idle run.
	 */
	private static final int RELEASE_READBACKS = 600;
	private static final int COMPUTE_BARRIER = GL_SHADER_STORAGE_BARRIER_BIT | GL_SHADER_IMAGE_ACCESS_BARRIER_BIT | GL_TEXTURE_FETCH_BARRIER_BIT;
	/**
	 * Written into word 1 of the counts buffer after the node pool is replaced; that is the word
	 * read back as fallback flags.
	 */
	private static final int[] INVALID_CAPTURE = {1};

	private final DeferredReplayResources resources;
	private final DeferredReplayBuffers storage;
	private final DeferredReplayPass[] passes;
	private final boolean[] masked;
	private final DeferredReplayPass after;
	private final DeferredReplayPlan.Storage abi;
	private final List<DeferredReplayPass.Compute> computes = new ArrayList<>();
	private final Int2ObjectOpenHashMap<LayerUniforms> uniforms = new Int2ObjectOpenHashMap<>();
	/**
	 * Prefix offsets into computes: stage i owns indices computeStarts[i] up to computeStarts[i +
	 * 1], so the last entry holds the total.
	 */
	private final int[] computeStarts;
	private final int resourceComputeGroupSize;
	/**
	 * Words per layer record: a five-word indexed indirect draw, three dispatch words per compute,
	 * and three more for the resources' own compute when it has a group size.
	 */
	private final int commandWords;
	private final long maxStorageNodes;
	private final int[] readback = new int[READBACK_SLOTS];
	private final ByteBuffer[] readbackData = new ByteBuffer[READBACK_SLOTS];
	private final long[] readbackFence = new long[READBACK_SLOTS];
	/**
	 * Holds the layerBound in force when each slot's copy was issued, so captures that needed more
	 * layers can be flagged.
	 */
	private final int[] readbackBounds = new int[READBACK_SLOTS];
	private GlProgram commandsProgram, indirectGate;
	private DeferredReplayQuad quad;
	private DeferredReplayMask mask;
	private int commands;
	private int readbackSlot;
	/**
	 * layerBound is how many layers a frame handles, layer 0 included; commandLayers is how many
	 * records the commands buffer can hold, and it never shrinks.
	 */
	private int layerBound = 1, commandLayers = 1;
	private int shrinkReadbacks, idleReadbacks;
	private int poolShrinks, lastFallback;
	private long poolNodes;
	/**
	 * Index of the next stage expected at layer 0; a native pass that arrives out of stage order
	 * is not bracketed.
	 */
	private int nearestStage;
	/**
	 * Native pass that is still owed its afterPass at layer 0.
	 */
	private DeferredReplayPass pendingNearest;
	/**
	 * Set from the start of a replay until finish; while it is set, layer uniforms and resources
	 * are bound for native passes as well.
	 */
	private boolean frameOpen;

	/**
	 * Validates the native passes against the plan and indexes every stage and compute program,
	 * then allocates GL objects; if an allocation throws, close frees whatever was already created
	 * and the exception is rethrown.
	 */
	DeferredOitRenderer(DeferredReplayPlan plan, List<? extends DeferredReplayPass> nativePasses, DeferredReplayBuffers storage) {
		plan.validatePasses(nativePasses);
		this.resources = plan.resources();
		this.storage = storage;
		this.abi = plan.storage();
		this.after = plan.after();
		this.passes = new DeferredReplayPass[plan.stages().length];
		this.masked = new boolean[passes.length];
		this.computeStarts = new int[passes.length + 1];
		for (int i = 0; i < passes.length; i++) {
			var stage = plan.stages()[i];
			this.masked[i] = stage.tileMasked();
			// A masked stage draws through the tile mask, which needs a graphics program; program
			// 0 means the stage has none.
			if (masked[i] && stage.pass().program() == 0) {
				throw new IllegalArgumentException("Tile masks require a graphics pass: " + stage.pass().name());
			}
			this.passes[i] = stage.pass();
			registerUniforms(this.passes[i].program());
			computeStarts[i] = computes.size();
			for (var compute : this.passes[i].computes()) {
				computes.add(compute);
				registerUniforms(compute.program());
			}
		}
		this.computeStarts[passes.length] = computes.size();
		this.resourceComputeGroupSize = resources.computeGroupSize();
		// With two computes and a resource group size: 5 + 2 * 3 + 3 = 14 words, so each layer
		// record takes 56 bytes.
		this.commandWords = 5 + this.computes.size() * 3 + (resourceComputeGroupSize == 0 ? 0 : 3);
		// Largest node count one storage block can address; this is the upper limit for later pool
		// growth.
		this.maxStorageNodes = glGetInteger64(GL_MAX_SHADER_STORAGE_BLOCK_SIZE) / abi.nodeBytes();
		this.poolNodes = glGetNamedBufferParameteri64(storage.buffer(abi.nodesBinding()), GL_BUFFER_SIZE) / abi.nodeBytes();
		try {
			this.commandsProgram = DeferredReplayShaders.compute("layer_commands.comp", this::defines);
			this.quad = new DeferredReplayQuad();
			// One mask serves every masked stage, and it is created only if at least one stage is
			// masked.
			for (boolean stageMasked : masked) {
				if (stageMasked) {
					this.mask = new DeferredReplayMask(abi, plan.tileRadius());
					break;
				}
			}
			this.commands = glCreateBuffers();
			glNamedBufferStorage(commands, (long) commandWords * Integer.BYTES, 0);
			// The persistent, coherent read mapping lets harvestReadbacks read the copied counters
			// directly once their fence signals, without a map call per frame.
			int flags = GL_MAP_READ_BIT | GL_MAP_PERSISTENT_BIT | GL_MAP_COHERENT_BIT;
			for (int i = 0; i < readback.length; i++) {
				readback[i] = glCreateBuffers();
				glNamedBufferStorage(readback[i], 4L * Integer.BYTES, flags);
				// Each readback holds the first four counter words: demand, fallback flags,
				// captured layers, and a value passed on to observedCapture.
				readbackData[i] = glMapNamedBufferRange(readback[i], 0, 4L * Integer.BYTES, flags).order(ByteOrder.nativeOrder());
			}
		} catch (RuntimeException | Error e) {
			close();
			throw e;
		}
	}

	/**
	 * Shared by the command and gate shaders, so their binding points and record layout match this
	 * renderer's.
	 */
	private void defines(Compilation compilation) {
		compilation.define("FLW_REPLAY_COUNTS", Integer.toString(abi.countsBinding()));
		compilation.define("FLW_REPLAY_COMMANDS", Integer.toString(abi.commandsBinding()));
		compilation.define("FLW_REPLAY_WORDS", Integer.toString(commandWords));
		// Number of dispatch slots per record, counting the resource compute when it is present.
		compilation.define("FLW_REPLAY_COMPUTES", Integer.toString(computes.size() + (resourceComputeGroupSize == 0 ? 0 : 1)));
	}

	/**
	 * Closes the previous layer-0 bracket, ends the frame at the plan's after pass, runs the
	 * far-layer replay when the first stage starts, and opens a layer-0 bracket when the pass is
	 * the next stage in order.
	 */
	void before(DeferredReplayPass pass) {
		finishNearest();
		if (pass == after) {
			finish(true);
		}
		// When the backend is off, replay is skipped, so frameOpen is not set for this frame.
		if (pass == passes[0] && BackendManagerImpl.isBackendOn()) {
			replay();
		}
		if (frameOpen && nearestStage < passes.length && pass == passes[nearestStage]) {
			resources.beforePass(pass, 0);
			pendingNearest = pass;
			nearestStage++;
		}
	}

	/**
	 * Runs a native pass at layer 0 and closes its bracket at once, rather than waiting for the
	 * next before call.
	 */
	void executeNative(DeferredReplayPass pass) {
		before(pass);
		try (var execution = new DeferredReplayExecution(this, pass, 0, false)) {
			pass.execute();
		}
		if (pendingNearest == pass) {
			finishNearest();
		}
	}

	private void finishNearest() {
		if (pendingNearest == null) {
			return;
		}
		var completed = pendingNearest;
		pendingNearest = null;
		resources.afterPass(completed, 0);
	}

	/**
	 * When completed is false, the pending bracket is dropped without afterPass, as close and a
	 * failed replay need. In both cases an open frame resets every program to layer 0, clears the
	 * replaying flag and restores the resources' snapshot.
	 */
	void finish(boolean completed) {
		try {
			if (completed) {
				finishNearest();
			} else {
				pendingNearest = null;
			}
		} finally {
			if (frameOpen) {
				frameOpen = false;
				nearestStage = 0;
				for (var program : uniforms.keySet()) {
					setLayer(program, 0);
				}
				replayFlags(false);
				resources.restore();
			}
		}
	}

	private void registerUniforms(int program) {
		if (program == 0) {
			return;
		}
		uniforms.put(program, new LayerUniforms(
				glGetUniformLocation(program, "flw_oitFarLayer"),
				glGetUniformLocation(program, "flw_oitLayerIndex"),
				glGetUniformLocation(program, "flw_oitReplaying")));
	}

	/**
	 * Layer 0 is the nearest layer; any other layer also sets the far flag.
	 */
	private void setLayer(int program, int layer) {
		var locations = uniforms.get(program);
		glProgramUniform1i(program, locations.far, layer > 0 ? 1 : 0);
		glProgramUniform1i(program, locations.layer, layer);
	}

	private void replayFlags(boolean replaying) {
		for (var pass : passes) {
			if (pass.program() != 0) {
				glProgramUniform1i(pass.program(), uniforms.get(pass.program()).replaying, replaying ? 1 : 0);
			}
			for (var compute : pass.computes()) {
				glProgramUniform1i(compute.program(), uniforms.get(compute.program()).replaying, replaying ? 1 : 0);
			}
		}
	}

	/**
	 * Byte offset of a layer's record; with 14 words per record, layer 3 starts at 3 * 14 * 4 =
	 * 168.
	 */
	private long drawOffset(int layer) {
		return (long) layer * commandWords * Integer.BYTES;
	}

	/**
	 * Queues a counter readback. Then, if more than one layer is bound, it replays every pass for
	 * the far layers and leaves layer 0 materialised for the native passes.
	 */
	private void replay() {
		resources.prepareCapture();
		glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT);
		harvestReadbacks();
		// A slot whose earlier fence has not signalled is not reused this frame, but the slot
		// index still advances.
		if (readbackFence[readbackSlot] == 0L) {
			glCopyNamedBufferSubData(storage.buffer(abi.countsBinding()), readback[readbackSlot], 0, 0, 4L * Integer.BYTES);
			readbackBounds[readbackSlot] = layerBound;
			readbackFence[readbackSlot] = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		}
		readbackSlot = (readbackSlot + 1) % READBACK_SLOTS;
		// With only layer 0 there is nothing to replay, and the frame stays closed.
		if (layerBound == 1) {
			return;
		}
		// These bindings are restored in finally because the replay rebinds them.
		int previousDraw = glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING);
		int previousDispatch = glGetInteger(GL_DISPATCH_INDIRECT_BUFFER_BINDING);
		int previousStorage = glGetIntegeri(GL_SHADER_STORAGE_BUFFER_BINDING, abi.commandsBinding());
		boolean completed = false;
		try (var state = GlStateTracker.getRestoreState()) {
			resources.snapshot();
			frameOpen = true;
			replayFlags(true);
			// The commands shader writes every layer's records. Direct computes get their fixed
			// group counts through the workGroups uniforms, while indirect ones are filled in
			// later by gateIndirect.
			commandsProgram.bind();
			commandsProgram.setUInt("bound", layerBound);
			for (int i = 0; i < computes.size(); i++) {
				var compute = computes.get(i);
				if (!compute.indirect()) {
					glProgramUniform3ui(commandsProgram.handle(), commandsProgram.getUniformLocation("workGroups[" + i + "]"),
							compute.groupsX(), compute.groupsY(), compute.groupsZ());
				}
			}
			if (resourceComputeGroupSize != 0) {
				// Group counts round up: a 1920x1080 target with group size 16 needs 120 x 68
				// groups.
				int x = (resources.width() + resourceComputeGroupSize - 1) / resourceComputeGroupSize;
				int y = (resources.height() + resourceComputeGroupSize - 1) / resourceComputeGroupSize;
				glProgramUniform3ui(commandsProgram.handle(), commandsProgram.getUniformLocation("workGroups[" + computes.size() + "]"), x, y, 1);
				resources.replayCommands(commands, 5L * Integer.BYTES + computes.size() * 3L * Integer.BYTES);
			}
			glBindBufferBase(GL_SHADER_STORAGE_BUFFER, abi.commandsBinding(), commands);
			glDispatchCompute((layerBound + 63) / 64, 1, 1);
			// Makes the written records visible both as storage and as indirect command data
			// before the mask and the replay read them.
			glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_COMMAND_BARRIER_BIT);
			if (mask != null) {
				mask.prepare(resources.width(), resources.height(), storage.buffer(abi.tilesBinding()));
			}
			glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);
			glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, commands);
			// Runs back to front, from the farthest layer down to 1.
			for (int layer = layerBound - 1; layer > 0; layer--) {
				glViewport(0, 0, resources.width(), resources.height());
				quad.bind();
				resources.materialize(layer, GL_UNSIGNED_INT, drawOffset(layer));
				if (mask != null) {
					mask.layer(layer, drawOffset(layer), quad);
				}
				for (var pass : passes) {
					resources.beforePass(pass, layer);
					try (var execution = new DeferredReplayExecution(this, pass, layer, true)) {
						pass.execute();
					} catch (Throwable t) {
						// After a pass with an indirect compute, commands is bound again as the
						// dispatch indirect buffer, on the failure path too, so later dispatches
						// read the layer records.
						for (var compute : pass.computes()) {
							if (compute.indirect()) {
								glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, commands);
								break;
							}
						}
						throw t;
					}
					for (var compute : pass.computes()) {
						if (compute.indirect()) {
							glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, commands);
							break;
						}
					}
					resources.afterPass(pass, layer);
				}
				glViewport(0, 0, resources.width(), resources.height());
				quad.bind();
				resources.advance(layer, GL_UNSIGNED_INT, drawOffset(layer));
			}
			glViewport(0, 0, resources.width(), resources.height());
			// Reset to layer 0 with the frame still open, so the native passes that follow render
			// the nearest layer.
			for (var program : uniforms.keySet()) {
				setLayer(program, 0);
			}
			quad.bind();
			resources.materialize(0, GL_UNSIGNED_INT, drawOffset(0));
			completed = true;
		} finally {
			glBindBuffer(GL_DRAW_INDIRECT_BUFFER, previousDraw);
			glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, previousDispatch);
			glBindBufferBase(GL_SHADER_STORAGE_BUFFER, abi.commandsBinding(), previousStorage);
			// On failure the frame is closed, and a pending stage gets no afterPass.
			if (!completed) {
				finish(false);
			}
		}
	}

	/**
	 * Rejects a program other than the registered one, since layer uniforms and resources are
	 * looked up by that program.
	 */
	void bindGraphics(DeferredReplayPass pass, int program, int layer) {
		if (program != pass.program()) {
			throw new IllegalStateException("Native replay program changed: " + pass.name());
		}
		GlStateTracker._setProgram(program);
		if (frameOpen) {
			setLayer(program, layer);
			resources.bindGraphicsResources(pass, layer);
		}
	}

	/**
	 * Replaces the pass's draw with the layer's indirect quad draw; a masked stage draws the same
	 * record through the tile mask.
	 */
	void draw(DeferredReplayPass pass, int layer) {
		quad.bind();
		glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);
		if (mask != null && masked[stage(pass)]) {
			mask.draw(pass, drawOffset(layer));
		} else {
			glDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, drawOffset(layer));
		}
	}

	/**
	 * Searches by identity; a pass that is not among the plan's stages throws.
	 */
	private int stage(DeferredReplayPass pass) {
		for (int i = 0; i < passes.length; i++) {
			if (passes[i] == pass) {
				return i;
			}
		}
		throw new IllegalStateException("Unregistered replay stage " + pass.name());
	}

	boolean dispatch(DeferredReplayPass pass, int program, int layer, boolean replay, int x, int y, int z) {
		return dispatch(pass, program, layer, replay, x, y, z, 0, 0L);
	}

	boolean dispatchIndirect(DeferredReplayPass pass, int program, int layer, boolean replay, int buffer, long offset) {
		return dispatch(pass, program, layer, replay, 0, 0, 0, buffer, offset);
	}

	/**
	 * Finds the compute registered for this stage and program, checks that the native call still
	 * matches it, and binds layer state if a frame is open. When replaying, it then issues the
	 * dispatch from the layer's record. It returns true only when it issued that dispatch.
	 */
	private boolean dispatch(
			DeferredReplayPass pass,
			int program,
			int layer,
			boolean replay,
			int x,
			int y,
			int z,
			int buffer,
			long offset
	) {
		// With no replay and no open frame, it returns false without binding anything.
		if (!replay && !frameOpen) {
			return false;
		}
		int stage = stage(pass);
		for (int i = computeStarts[stage]; i < computeStarts[stage + 1]; i++) {
			var compute = computes.get(i);
			if (compute.program() != program) {
				continue;
			}
			// A buffer of 0 marks a direct dispatch, so the mode must match the one recorded for
			// this compute.
			if (compute.indirect() != (buffer != 0)) {
				throw new IllegalStateException("Native compute dispatch mode changed: " + pass.name());
			}
			if (compute.indirect() && (compute.indirectBuffer() != buffer || compute.indirectOffset() != offset)) {
				throw new IllegalStateException("Native compute dispatch pointer changed: " + pass.name());
			}
			GlStateTracker._setProgram(program);
			if (frameOpen) {
				setLayer(program, layer);
				resources.bindComputeResources(compute, layer);
			}
			// A call that is not a replay stops here, after binding, and returns false.
			if (!replay) {
				return false;
			}
			if (!compute.indirect() && (compute.groupsX() != x || compute.groupsY() != y || compute.groupsZ() != z)) {
				throw new IllegalStateException("Native replay compute dimensions changed: " + pass.name());
			}
			// Record for compute i in this layer: with 14 words per record, layer 2 and i = 1 give
			// 112 + 20 + 12 = 144 bytes.
			long command = drawOffset(layer) + 5L * Integer.BYTES + i * 3L * Integer.BYTES;
			if (compute.indirect()) {
				// The gate binds its own program, so the native program has to be bound again
				// afterwards.
				gateIndirect(buffer, offset, command, layer);
				GlProgram.bind(program);
			}
			// Barriers on both sides order the dispatch against storage, image and texture access
			// made before and after it.
			glMemoryBarrier(COMPUTE_BARRIER);
			glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, commands);
			glDispatchComputeIndirect(command);
			glMemoryBarrier(COMPUTE_BARRIER);
			return true;
		}
		throw new IllegalStateException("Unregistered native replay compute program " + program);
	}

	/**
	 * Copies the native three-word indirect dispatch into this layer's record and runs the gate
	 * shader, compiled on first use, over it.
	 */
	private void gateIndirect(int buffer, long sourceOffset, long commandOffset, int layer) {
		if (indirectGate == null) {
			indirectGate = DeferredReplayShaders.compute("layer_dispatch_gate.comp", this::defines);
		}
		// The source must be four-byte aligned and have 12 bytes inside the buffer; in a 64-byte
		// buffer the largest allowed offset is 52.
		if ((sourceOffset & 3L) != 0L || sourceOffset < 0L || sourceOffset > glGetNamedBufferParameteri64(buffer, GL_BUFFER_SIZE) - 3L * Integer.BYTES) {
			throw new IllegalArgumentException("Native indirect compute pointer is outside its buffer");
		}
		// Makes earlier shader writes to the source buffer visible to the copy.
		glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT);
		glCopyNamedBufferSubData(buffer, commands, sourceOffset, commandOffset, 3L * Integer.BYTES);
		int previous = glGetIntegeri(GL_SHADER_STORAGE_BUFFER_BINDING, abi.commandsBinding());
		try {
			glBindBufferBase(GL_SHADER_STORAGE_BUFFER, abi.commandsBinding(), commands);
			indirectGate.bind();
			indirectGate.setUInt("layer", layer);
			// The gate takes the record position in words, not bytes.
			indirectGate.setUInt("offset", (int) (commandOffset / Integer.BYTES));
			glDispatchCompute(1, 1, 1);
		} finally {
			glBindBufferBase(GL_SHADER_STORAGE_BUFFER, abi.commandsBinding(), previous);
		}
		// The gate's output must be visible as indirect command data before
		// glDispatchComputeIndirect reads it.
		glMemoryBarrier(GL_COMMAND_BARRIER_BIT);
	}

	/**
	 * The per-pixel allowance for the current size, raised to at least minNodes, but never above
	 * maxStorageNodes, which wins if the two bounds conflict.
	 */
	private long maxPoolNodes() {
		return Math.min(maxStorageNodes, Math.max(abi.minNodes(), (long) resources.width() * resources.height() * abi.maxNodesPerPixel()));
	}

	/**
	 * Polls each slot without blocking, starting from the current one. For each signalled readback
	 * it updates the fallback log, node pool size, layer bound and idle release.
	 */
	private void harvestReadbacks() {
		for (int n = 0; n < READBACK_SLOTS; n++) {
			int slot = (readbackSlot + n) % READBACK_SLOTS;
			long fence = readbackFence[slot];
			if (fence == 0L) {
				continue;
			}
			int status = glClientWaitSync(fence, 0, 0L);
			if (status == GL_ALREADY_SIGNALED || status == GL_CONDITION_SATISFIED) {
				glDeleteSync(fence);
				readbackFence[slot] = 0L;
			} else if (status == GL_WAIT_FAILED) {
				throw new IllegalStateException("Deferred capture fence failed");
			} else {
				continue;
			}

			var data = readbackData[slot];
			long demand = Integer.toUnsignedLong(data.getInt(0));
			// Flag 2 marks a capture that had more layers than the bound in force when its copy
			// was issued.
			int fallback = data.getInt(4) | (data.getInt(8) > readbackBounds[slot] ? 2 : 0);
			// Logged only when the flags change to a non-zero value, so a steady fallback is
			// reported once.
			if (fallback != lastFallback) {
				if (fallback != 0) {
					FlwBackend.LOGGER.warn(
							"Deferred transparency retains native ordering: {} flags={}, slots={}, layers={}, bound={}",
							passes[0].name(), fallback, demand, data.getInt(8), readbackBounds[slot]);
				}
				lastFallback = fallback;
			}
			// Demand plus a quarter, rounded up to whole granules: demand 1000 with granule 256
			// gives 1250, so five granules, or 1280 nodes.
			long granules = (demand + demand / 4L + abi.nodeGranule() - 1L) / abi.nodeGranule();
			long wanted = Math.min(maxPoolNodes(), Math.max(abi.minNodes(), granules * abi.nodeGranule()));
			// Grows at once; shrinks only after SHRINK_READBACKS consecutive readbacks that want
			// at most half the pool, since any larger want resets the count.
			if (wanted > poolNodes || wanted * 2L <= poolNodes && ++poolShrinks >= SHRINK_READBACKS) {
				int buffer = glCreateBuffers();
				glNamedBufferStorage(buffer, wanted * abi.nodeBytes(), 0);
				int old = storage.buffer(abi.nodesBinding());
				// The old buffer is deleted only after storage points at the new one, and the new
				// buffer is bound directly at the nodes binding.
				storage.replace(abi.nodesBinding(), buffer);
				glDeleteBuffers(old);
				glBindBufferBase(GL_SHADER_STORAGE_BUFFER, abi.nodesBinding(), buffer);
				poolNodes = wanted;
				poolShrinks = 0;
				glClearNamedBufferSubData(storage.buffer(abi.countsBinding()), GL_R32UI, Integer.BYTES, Integer.BYTES, GL_RED_INTEGER, GL_UNSIGNED_INT, INVALID_CAPTURE);
			} else if (wanted * 2L > poolNodes) {
				poolShrinks = 0;
			}

			int layers = Math.max(1, data.getInt(8));
			resources.observedCapture(data.getInt(8), data.getInt(12));
			// Rounds the layer count up to a power of two: 5 layers give highestOneBit(9) = 8, and
			// 8 give highestOneBit(15) = 8.
			int bin = Math.min(MAX_LAYERS, Integer.highestOneBit(layers * 2 - 1));
			if (bin > layerBound) {
				layerBound = bin;
				// The commands buffer is reallocated only above its past capacity, so a halved
				// layerBound keeps the larger buffer.
				if (bin > commandLayers) {
					int buffer = glCreateBuffers();
					glNamedBufferStorage(buffer, (long) bin * commandWords * Integer.BYTES, 0);
					glDeleteBuffers(commands);
					commands = buffer;
					commandLayers = bin;
				}
				shrinkReadbacks = 0;
			} else if (bin < layerBound && ++shrinkReadbacks >= SHRINK_READBACKS) {
				layerBound >>= 1;
				shrinkReadbacks = 0;
			} else if (bin == layerBound) {
				shrinkReadbacks = 0;
			}
			if (layerBound > 1) {
				idleReadbacks = 0;
			} else if (++idleReadbacks == RELEASE_READBACKS) {
				resources.release();
			}
		}
	}

	@Override
	public void close() {
		try {
			finish(false);
		} finally {
			try {
				resources.close();
			} finally {
				if (quad != null) {
					quad.delete();
					quad = null;
				}
				if (mask != null) {
					mask.close();
					mask = null;
				}
				if (commandsProgram != null) {
					commandsProgram.delete();
					commandsProgram = null;
				}
				if (indirectGate != null) {
					indirectGate.delete();
					indirectGate = null;
				}
				// GL ignores name 0, which covers a constructor that failed before creating this
				// buffer.
				glDeleteBuffers(commands);
				commands = 0;
				for (int n = 0; n < READBACK_SLOTS; n++) {
					if (readbackFence[n] != 0L) {
						glDeleteSync(readbackFence[n]);
					}
					if (readbackData[n] != null) {
						glUnmapNamedBuffer(readback[n]);
					}
					if (readback[n] != 0) {
						glDeleteBuffers(readback[n]);
					}
					readback[n] = 0;
					readbackFence[n] = 0L;
					readbackData[n] = null;
				}
			}
		}
	}

	private record LayerUniforms(int far, int layer, int replaying) {
	}
}
