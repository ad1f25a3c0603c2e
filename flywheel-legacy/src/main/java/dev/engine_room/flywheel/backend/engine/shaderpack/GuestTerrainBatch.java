/*
 * Copies chunk vertex data from source GL buffers into power-of-two storage buckets and records
 * one 40-byte indirect draw command per chunk, then issues one multi-draw per bucket or per
 * ordered run. A pass is begin, one add per chunk, finish, then draw. Begin selects the command
 * set for the layer, shadow, order and patch mode, and add copies vertices only when the source
 * revision, buffer or offset changed. Finish sizes the shared index pool and uploads only command
 * sets whose contents differ from the previous pass with the same key.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.backend.engine.AbstractArena;
import dev.engine_room.flywheel.backend.engine.IndexPool;
import dev.engine_room.flywheel.backend.engine.indirect.ResizableStorageBuffer;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.model.QuadIndexSequence;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.BlockRenderLayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryUtil;

/**
 * Retained terrain vertex data plus one indirect command stream per
 * render-layer/shadow/order/patch mode.
 */
final class GuestTerrainBatch {
	/**
	 * Each command is the five-int indexed indirect layout (count, instance count, first index,
	 * base vertex, base instance), then a word offset, three float offsets and the stride word, 10
	 * ints in all; the shader reads that tail through storage binding 4.
	 */
	private static final int COMMAND_BYTES = 40;
	private final Int2ObjectOpenHashMap<Bucket> buckets = new Int2ObjectOpenHashMap<>();
	/**
	 * Keyed by identity of the source owner, a VertexBuffer or native terrain buffer; each owner
	 * holds one slot in one bucket.
	 */
	private final Reference2ObjectOpenHashMap<Object, Allocation> allocations = new Reference2ObjectOpenHashMap<>();
	private final Int2ObjectOpenHashMap<GuestPrograms.Program> programs = new Int2ObjectOpenHashMap<>();
	/**
	 * Run objects are reused across passes; only the first orderedCount entries belong to the
	 * current pass.
	 */
	private final List<Run> ordered = new ArrayList<>();
	private int orderedCount;
	private final IndexPool indices = new IndexPool();
	private final GlVertexArray vao = GlVertexArray.create();
	private IndexPool patchIndices;
	private GuestHost programHost;
	private long uploadedBytes;
	private long uploadedCommandBytes;
	private long submittedBatches;
	/**
	 * -1 makes the first native pass treat the epoch as changed.
	 */
	private long nativeEpoch = -1;
	private int commandSet, originX, originY, originZ;
	private boolean swept;

	/**
	 * The quad index pool is bound to the VAO up front; draw rebinds whichever pool matches the
	 * program.
	 */
	GuestTerrainBatch() {
		indices.bind(vao);
	}

	/** Prepares unordered draws for the given render layer's chunks. */
	void prepare(List<RenderChunk> chunks, BlockRenderLayer layer, boolean patches) {
		prepare(chunks, layer, false, patches);
	}

	private void prepare(List<RenderChunk> chunks, BlockRenderLayer layer, boolean preserveOrder, boolean patches) {
		begin(layer, preserveOrder, patches);
		int indexCount = 0;
		GuestHost host = GuestHost.current();
		for (var chunk : chunks) {
			var buffer = chunk.func_178565_b(layer.ordinal());
			// Buffers with a zero count have nothing to draw, so they get neither a slot nor a
			// command.
			if (buffer.field_177364_c == 0) continue;
			var slice = host.terrainSlice(buffer);
			var origin = chunk.func_178568_j();
			// The largest per-chunk index count is kept because every command starts at index 0 of
			// one shared index pool, so the pool must cover the biggest chunk.
			indexCount = Math.max(indexCount, add(buffer, ((TerrainBuffer) buffer).flywheel$uploadVersion(),
					slice.buffer(), slice.offset(), buffer.field_177364_c,
					buffer.field_177363_b.func_177338_f(),
					TerrainBuffer.originCoordinate(origin.func_177958_n(), slice.region()),
					TerrainBuffer.originCoordinate(origin.func_177956_o(), slice.region()),
					TerrainBuffer.originCoordinate(origin.func_177952_p(), slice.region()), slice.region(), preserveOrder, patches));
		}
		finish(indexCount, patches);
	}

	/** Prepares draws from Nothirium's native terrain slices. */
	void prepareNative(NothiriumTerrain.Scope chunks, boolean preserveOrder, boolean patches) {
		if (nativeEpoch != NothiriumTerrain.bufferEpoch()) {
			// A new buffer epoch invalidates every native allocation.
			for (var iterator = Reference2ObjectMaps.fastIterator(allocations); iterator.hasNext(); ) {
				var entry = iterator.next();
				if (!(entry.getKey() instanceof NativeTerrainBuffer)) continue;
				entry.getValue().bucket.free(entry.getValue().slot);
				iterator.remove();
			}
			nativeEpoch = NothiriumTerrain.bufferEpoch();
		}
		// Native slices always use the translucent layer's command-set key and pass region as
		// true.
		begin(BlockRenderLayer.TRANSLUCENT, preserveOrder, patches);
		int indexes = 0;
		for (int i = 0; i < chunks.size(); i++)
			indexes = Math.max(indexes, add(chunks.owner(i), 0, chunks.buffer(i), chunks.offset(i),
					chunks.count(i), chunks.stride(i), chunks.x(i), chunks.y(i), chunks.z(i), true, preserveOrder, patches));
		finish(indexes, patches);
	}

	private void begin(BlockRenderLayer layer, boolean preserveOrder, boolean patches) {
		orderedCount = 0;
		// The key is the layer ordinal times 4, plus 2 in shadow, 1 when ordered and 16 for
		// patches. For example, ordinal 3 with shadow, order and patches gives 12+2+1+16 = 31, the
		// last of the 32 slots each bucket holds, so ordinals above 3 would overrun it.
		commandSet = layer.ordinal() * 4 + (GuestHost.current().shadow() ? 2 : 0) + (preserveOrder ? 1 : 0) + (patches ? 16 : 0);
		for (var bucket : buckets.values()) bucket.beginCommands(commandSet);
		// Draw offsets are stored relative to this render origin before being written as floats.
		var origin = VisualizationManager.get(Minecraft.func_71410_x().field_71441_e).renderOrigin();
		originX = origin.func_177958_n();
		originY = origin.func_177956_o();
		originZ = origin.func_177952_p();
		// Allows one stale-owner sweep per pass.
		swept = false;
	}

	private int add(Object owner, long revision, int sourceBuffer, long sourceOffset, int count, int stride, int x, int y, int z, boolean region,
			boolean preserveOrder, boolean patches) {
		// The generated vertex shader only decodes 7-word and 14-word vertices.
		if (stride != 28 && stride != 56) throw new IllegalStateException("Unsupported terrain vertex stride " + stride);
		int bytes = Math.multiplyExact(count, stride);
		var allocation = allocations.get(owner);
		// The first missing owner in a pass triggers a sweep that frees the slots of owners whose
		// source is gone, so those slots can be reused before a new one is allocated.
		if (allocation == null && !swept) {
			for (var iterator = Reference2ObjectMaps.fastIterator(allocations); iterator.hasNext(); ) {
				var entry = iterator.next();
				var key = entry.getKey();
				boolean live = key instanceof VertexBuffer buffer
						? GuestHost.current().terrainSlice(buffer).buffer() >= 0 : ((NativeTerrainBuffer) key).flywheel$isValid();
				if (live) continue;
				entry.getValue().bucket.free(entry.getValue().slot);
				iterator.remove();
			}
			swept = true;
		}
		// An owner that outgrew its bucket moves to a larger one; the new Allocation's -1 revision
		// and buffer then force the copy below.
		if (allocation == null || allocation.bucket.elementBytes < bytes) {
			if (allocation != null) allocation.bucket.free(allocation.slot);
			// Rounds up to a power of two with a 256-byte floor: 1000 bytes gives
			// highestOneBit(999)=512, times 2 = 1024, and exactly 1024 also gives 1024.
			int elementBytes = bytes <= 256 ? 256 : Math.multiplyExact(Integer.highestOneBit(bytes - 1), 2);
			var bucket = buckets.computeIfAbsent(elementBytes, key -> new Bucket(key, commandSet));
			allocation = new Allocation(bucket, bucket.alloc());
			allocations.put(owner, allocation);
		}
		// Copies only when the source changed; native owners always pass revision 0, so for them
		// only a new buffer or offset triggers a copy.
		if (allocation.revision != revision || allocation.sourceBuffer != sourceBuffer || allocation.sourceOffset != sourceOffset) {
			GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
			GL45.glCopyNamedBufferSubData(sourceBuffer, allocation.bucket.vertices.handle(), sourceOffset, allocation.bucket.byteOffsetOf(allocation.slot), bytes);
			allocation.revision = revision;
			allocation.sourceBuffer = sourceBuffer;
			allocation.sourceOffset = sourceOffset;
			uploadedBytes += bytes;
		}

		var bucket = allocation.bucket;
		if (preserveOrder) {
			// Consecutive chunks in the same bucket extend one run of command indices. For
			// example, buckets A, A, B, A give runs A[0,2), B[0,1), A[2,3), which draw replays in
			// input order.
			if (orderedCount == 0 || ordered.get(orderedCount - 1).bucket != bucket) {
				if (orderedCount == ordered.size()) ordered.add(new Run());
				var run = ordered.get(orderedCount++);
				run.bucket = bucket;
				run.start = bucket.count;
				run.end = bucket.count + 1;
			} else ordered.get(orderedCount - 1).end++;
		}
		// Must precede command, which writes at count*40 into the staging block.
		bucket.ensureCommands((bucket.count + 1) * (long) COMMAND_BYTES);
		// Quads become two triangles, so 400 vertices give 400/4*6 = 600 indices; patch mode uses
		// one index per vertex.
		int indexCount = patches ? count : count / 4 * 6;
		// Low bits carry the stride in words; the sign bit flags region-relative vertices.
		bucket.command(indexCount, Math.toIntExact(bucket.byteOffsetOf(allocation.slot) / Integer.BYTES),
				x - originX, y - originY, z - originZ, (stride / Integer.BYTES) | (region ? Integer.MIN_VALUE : 0));
		bucket.count++;
		return indexCount;
	}

	private void finish(int indexCount, boolean patches) {
		if (patches && patchIndices == null) patchIndices = new IndexPool();
		var pool = patches ? patchIndices : indices;
		// The pool is grown to the largest count seen this pass.
		pool.updateCount(patches ? GuestPatchIndices.QUADS : QuadIndexSequence.INSTANCE, indexCount);
		pool.flush();

		for (var bucket : buckets.values()) {
			// Stored even when nothing is uploaded, so the next pass with this key knows how many
			// stored commands it may compare against.
			bucket.current.count = bucket.count;
			// Skipping is valid because command only leaves commandsChanged false when every
			// command it wrote matched the stored one.
			if (bucket.count == 0 || !bucket.commandsChanged) continue;
			long bytes = bucket.count * (long) COMMAND_BYTES;
			bucket.draws.upload(bucket.commands.ptr(), bytes);
			uploadedCommandBytes += bytes;
		}
		// Makes the uploaded commands and copied vertices visible to the indirect fetch and to
		// shader storage reads.
		GL42.glMemoryBarrier(GL42.GL_COMMAND_BARRIER_BIT | GL43.GL_SHADER_STORAGE_BARRIER_BIT);
	}

	void draw(GuestPrograms.Program program) {
		draw(program, false);
	}

	private void draw(GuestPrograms.Program program, boolean preserveOrder) {
		NothiriumTerrain.bindFallback(program.program);
		(program.tessellated ? patchIndices : indices).bind(vao);
		vao.bindForDraw();
		if (preserveOrder) {
			for (int i = 0; i < orderedCount; i++) {
				var run = ordered.get(i);
				draw(program, run.bucket, run.start, run.end);
			}
			return;
		}
		// Unordered mode issues one multi-draw over all commands of each non-empty bucket.
		for (var bucket : buckets.values()) {
			if (bucket.count == 0) continue;
			draw(program, bucket, 0, bucket.count);
		}
	}

	private void draw(GuestPrograms.Program program, Bucket bucket, int start, int end) {
		// The shader fetches vertices from binding 1, not from vertex attributes, and one command
		// buffer serves both as the indirect source and as binding 4.
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, bucket.vertices.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 4, bucket.draws.handle());
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, bucket.draws.handle());
		GlCompat.safeMultiDrawElementsIndirect(program.program, program.primitive(), GL11.GL_UNSIGNED_INT, start, end, COMMAND_BYTES);
		submittedBatches++;
	}

	void drawNative(GuestRenderPass pass, List<RenderChunk> chunks, BlockRenderLayer layer) {
		// Cached programs belong to one host; a new host deletes them and rebuilds them as needed.
		if (programHost != pass.host) {
			programs.values().forEach(program -> program.program.delete());
			programs.clear();
			programHost = pass.host;
		}
		// Only translucent draws keep chunk order.
		boolean preserveOrder = layer == BlockRenderLayer.TRANSLUCENT;
		var program = programs.get(pass.program);
		if (program == null)
			programs.put(pass.program, program = GuestPrograms.terrain(pass, null, true));
		// Captured native slices take precedence over the given chunk list.
		if (NothiriumTerrain.captured()) prepareNative(NothiriumTerrain.slices(), preserveOrder, program.tessellated);
		else prepare(chunks, layer, preserveOrder, program.tessellated);
		program.bind(pass, 0);
		draw(program, preserveOrder);
	}

	long submittedBatches() { return submittedBatches; }
	long uploadedBytes() { return uploadedBytes; }
	long uploadedCommandBytes() { return uploadedCommandBytes; }

	void delete() {
		programs.values().forEach(program -> program.program.delete());
		programs.clear();
		buckets.values().forEach(Bucket::delete);
		buckets.clear();
		allocations.clear();
		ordered.clear();
		orderedCount = 0;
		vao.delete();
		indices.delete();
		if (patchIndices != null) patchIndices.delete();
	}

	/**
	 * Records which source data a slot currently mirrors; the -1 defaults make the first add copy.
	 */
	private static final class Allocation {
		private final Bucket bucket;
		private final int slot;
		private long revision = -1;
		private int sourceBuffer = -1;
		private long sourceOffset;
		Allocation(Bucket bucket, int slot) { this.bucket = bucket; this.slot = slot; }
	}

	private static final class Run {
		private Bucket bucket;
		private int start, end;
	}

	/**
	 * One size class of vertex slots, each elementBytes long, plus a staging block and GL buffer
	 * per command-set key. Count is the number of commands written this pass, and previousCount is
	 * the number written last time under the same key.
	 */
	private static final class Bucket extends AbstractArena {
		private final int elementBytes;
		private final ResizableStorageBuffer vertices = new ResizableStorageBuffer();
		private final Commands[] commandSets = new Commands[32];
		private Commands current;
		private GlBuffer draws;
		private MemoryBlock commands;
		private int count, previousCount;
		private boolean commandsChanged;

		Bucket(int elementBytes, int commandSet) {
			super(elementBytes);
			this.elementBytes = elementBytes;
			// Starts with room for four elements; grow doubles it.
			vertices.ensureCapacity(elementBytes * 4L);
			beginCommands(commandSet);
		}
		@Override public long byteCapacity() { return vertices.capacity(); }
		@Override protected void grow() { vertices.ensureCapacity(vertices.capacity() * 2); }
		void ensureCommands(long size) {
			// Realloc can return a new block, so it is stored back into the Commands as well.
			if (commands.size() < size) current.data = commands = commands.realloc(Math.max(commands.size() * 2, size));
		}
		void beginCommands(int key) {
			if (commandSets[key] == null) commandSets[key] = new Commands();
			current = commandSets[key];
			commands = current.data;
			draws = current.buffer;
			previousCount = current.count;
			count = 0;
			commandsChanged = false;
		}
		void command(int indexCount, int elementOffset, float x, float y, float z, int strideWords) {
			long command = commands.ptr() + count * (long) COMMAND_BYTES;
			// A command identical to the one stored at the same position last pass is left alone;
			// the constant fields are not compared.
			if (count < previousCount && MemoryUtil.memGetInt(command) == indexCount
					&& MemoryUtil.memGetInt(command + 5 * 4) == elementOffset
					&& MemoryUtil.memGetFloat(command + 6 * 4) == x
					&& MemoryUtil.memGetFloat(command + 7 * 4) == y
					&& MemoryUtil.memGetFloat(command + 8 * 4) == z
					&& MemoryUtil.memGetInt(command + 9 * 4) == strideWords) return;
			commandsChanged = true;
			MemoryUtil.memPutInt(command, indexCount);
			MemoryUtil.memPutInt(command + 4, 1);
			// Writes first index and base vertex as zero in one 8-byte store, so gl_VertexID
			// equals the raw index and the shader adds the word offset itself.
			MemoryUtil.memPutLong(command + 8, 0);
			MemoryUtil.memPutInt(command + 16, 0);
			MemoryUtil.memPutInt(command + 20, elementOffset);
			MemoryUtil.memPutFloat(command + 24, x);
			MemoryUtil.memPutFloat(command + 28, y);
			MemoryUtil.memPutFloat(command + 32, z);
			MemoryUtil.memPutInt(command + 36, strideWords);
		}
		void delete() {
			vertices.delete();
			for (var set : commandSets) if (set != null) { set.buffer.delete(); set.data.free(); }
		}
	}

	private static final class Commands {
		private final GlBuffer buffer = new GlBuffer(GlBufferUsage.STREAM_DRAW);
		/**
		 * Starts with room for 16 commands.
		 */
		private MemoryBlock data = MemoryBlock.malloc(COMMAND_BYTES * 16);
		private int count;
	}
}
