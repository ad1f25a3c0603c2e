/*
 * Builds a sorted, batched copy of the indirect draw commands of a set of culling groups on the
 * GPU. prepare compares each group's draw version and draw offset against its cached Layout. When
 * anything has changed, it rebuilds the sorted entry list, the source table and the batches. It
 * then runs a compute pass that copies each source command from the shared draws buffer into
 * commands. When patch indices are given, the pass also writes a second copy into patchCommands
 * with the index count and first index replaced. A per-instance-type base table lives in host
 * memory and is uploaded to typeBases. Callers run prepare before bind and before reading batches.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectCullingGroup;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectDraw;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;
import dev.engine_room.flywheel.backend.engine.indirect.ResizableStorageArray;
import dev.engine_room.flywheel.backend.engine.indirect.SharedIndirectStorage;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.lib.math.MoreMath;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

final class GuestIndirectBatches {
	private final SharedIndirectStorage storage;
	/**
	 * sources holds the per-entry source table read by the compute pass, and typeBases holds the
	 * uploaded copy of types.
	 */
	private final GlBuffer sources = new GlBuffer(GlBufferUsage.DYNAMIC_DRAW), typeBases = new GlBuffer(GlBufferUsage.DYNAMIC_DRAW);
	private final ResizableStorageArray commands = new ResizableStorageArray(IndirectDraw.BYTES);
	/**
	 * Created on the first prepare that receives patch indices, and bound in place of commands
	 * when bind asks for patches.
	 */
	private ResizableStorageArray patchCommands;
	/**
	 * Per culling group, this caches the draw version, the draw offset and the frame last seen, so
	 * prepare can tell when the sorted order is stale.
	 */
	private final Reference2ObjectOpenHashMap<IndirectCullingGroup<?>, Layout> layouts = new Reference2ObjectOpenHashMap<>();
	private final List<Entry> entries = new ArrayList<>();
	private final List<Batch> batches = new ArrayList<>();
	/**
	 * Each instance type id gets 16 bytes: the object base and the instance-index base in 4-byte
	 * words, the stride in words, and a zero pad.
	 */
	private MemoryBlock types = MemoryBlock.calloc(16, 1);
	private GuestHost owner;
	private int frame;
	/**
	 * -1 stands for no patch indices, which is the same value prepare derives from a null
	 * argument.
	 */
	private long patchVersion = -1;
	/**
	 * The largest work-group count in x, which caps the size of a single dispatch in prepare.
	 */
	private final int maxGroups = GL30.glGetIntegeri(GL43.GL_MAX_COMPUTE_WORK_GROUP_COUNT, 0);
	/**
	 * For each entry index, copies the input command named by the first source word. With patches,
	 * it also writes a copy whose indexCount and firstIndex come from the next two source words.
	 */
	private final GlProgram assemble = GuestPrograms.compute("""
			#version 430 core
			""" + GuestContractShaders.library(ResourceUtil.rl("internal/indirect/draw_command.glsl"))
			+ """
					layout(local_size_x=64) in;
					layout(std430,binding=0) readonly buffer Sources { uint sources[]; };
					layout(std430,binding=1) readonly buffer Input { MeshDrawCommand inputDraws[]; };
					layout(std430,binding=2) writeonly buffer Output { MeshDrawCommand outputDraws[]; };
					layout(std430,binding=3) writeonly buffer PatchOutput { MeshDrawCommand patchDraws[]; };
					uniform uint first;
					uniform uint count;
					uniform uint sourceStride;
					uniform bool buildPatches;
					void main() {
					    uint index=first+gl_GlobalInvocationID.x;
					    if(index>=count) return;
					    uint source=index*sourceStride;
					    MeshDrawCommand draw=inputDraws[sources[source]];
					    outputDraws[index]=draw;
					    if(buildPatches) {
					        draw.indexCount=sources[source+1u];
					        draw.firstIndex=sources[source+2u];
					        patchDraws[index]=draw;
					    }
					}
					""");

	GuestIndirectBatches(SharedIndirectStorage storage) {
		this.storage = storage;
	}

	/**
	 * Two draws may share one batch only if their embedding, tags, borrowed metadata, entity key,
	 * shadow flag, packed material properties, fog source and material state all match.
	 */
	static boolean compatible(GuestIndirectDraw first, GuestIndirectDraw next, GuestHost host) {
		return first.isEmbedded() == next.isEmbedded() && first.tag(host) == next.tag(host) && first.itemTag(host) == next.itemTag(host)
				&& first.metadata().borrowedRenderType == next.metadata().borrowedRenderType
				&& first.metadata().borrowedMetadata == next.metadata().borrowedMetadata && first.metadata().borrowedEmission == next.metadata().borrowedEmission && Objects.equals(first.entityKey(), next.entityKey()) && first.castsShadow(host) == next.castsShadow(host)
				&& MaterialEncoder.packProperties(first.material()) == MaterialEncoder.packProperties(next.material()) && first.material().fog().source().equals(next.material().fog().source())
				&& MaterialRenderState.materialEquals(first.material(), next.material());
	}

	void prepare(GuestHost host, Collection<? extends IndirectCullingGroup<?>> local, GuestPatchIndices patches) {
		var patchVersion = patches == null ? -1L : patches.version();
		// A group that is new or gone changes the count. The count is checked before
		// computeIfAbsent adds layouts for new groups.
		var rebuild = owner != host || layouts.size() != local.size() || this.patchVersion != patchVersion;
		this.patchVersion = patchVersion;
		// At least 16 bytes even with no types; for example, 3 type ids need 48 bytes. The block
		// only ever grows.
		var typeBytes = Math.max(16L, InstanceTypeIds.count() * 16L);
		var changedTypes = types.size() < typeBytes;
		if (changedTypes) {
			types = types.realloc(typeBytes);
		}

		// The frame stamp marks the layouts touched in this call, so the loop below can drop those
		// of groups no longer in local.
		frame++;
		for (var group : local) {
			var layout = layouts.computeIfAbsent(group, key -> new Layout());
			layout.frame = frame;
			var buffers = group.buffers();
			var offset = buffers.draw.byteOffset();
			// A new draw version or a moved draws region makes the source indices already uploaded
			// to sources wrong.
			if (layout.version != group.drawVersion() || layout.drawOffset != offset) {
				rebuild = true;
			}
			layout.version = group.drawVersion();
			layout.drawOffset = offset;
			// The group's first draw stands for its instance type, so each group must hold at
			// least one draw.
			var representative = (GuestIndirectDraw) group.draws().getFirst();
			var type = representative.groupKey().instanceType();
			var metadata = types.ptr() + InstanceTypeIds.id(type) * 16L;
			// Byte offsets become 4-byte word indices, and toIntExact throws if a result does not
			// fit an int.
			var object = Math.toIntExact(buffers.objectStorage.byteOffset() / 4);
			var instance = Math.toIntExact(buffers.drawInstanceIndex.byteOffset() / 4);
			// The stride is in words, rounded up: an 18-byte layout aligns to 20 bytes, giving 5.
			var stride = MoreMath.align4(type.layout().byteSize()) / 4;
			// Only an entry that differs marks the table for upload.
			if (MemoryUtil.memGetInt(metadata) != object || MemoryUtil.memGetInt(metadata + 4) != instance || MemoryUtil.memGetInt(metadata + 8) != stride) {
				MemoryUtil.memPutInt(metadata, object);
				MemoryUtil.memPutInt(metadata + 4, instance);
				MemoryUtil.memPutInt(metadata + 8, stride);
				MemoryUtil.memPutInt(metadata + 12, 0);
				changedTypes = true;
			}
		}
		var layoutIterator = Reference2ObjectMaps.fastIterator(layouts);
		while (layoutIterator.hasNext()) {
			if (layoutIterator.next().getValue().frame != frame) {
				layoutIterator.remove();
				rebuild = true;
			}
		}

		// A different host also gets a fresh upload, even when the table itself is unchanged.
		if (changedTypes || owner != host) {
			typeBases.upload(types.ptr(), typeBytes);
		}
		if (rebuild) {
			rebuild(host, local, patches);
		}
		owner = host;
		assemble.bind();
		// count bounds the shader's index. sourceStride is in words and matches the 4- or 12-byte
		// stride that rebuild writes.
		assemble.setUInt("count", entries.size());
		assemble.setUInt("sourceStride", patches == null ? 1 : 3);
		assemble.setInt("buildPatches", patches == null ? 0 : 1);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, sources.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, storage.draws.buffer.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, commands.handle());
		if (patches != null) {
			if (patchCommands == null) {
				patchCommands = new ResizableStorageArray(IndirectDraw.BYTES);
			}
			// At least one command, so the buffer is never sized zero.
			patchCommands.ensureCapacity(Math.max(1, entries.size()));
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 3, patchCommands.handle());
		}
		// Each dispatch covers groups*64 entries starting at first. For example, 200 entries give
		// ceilingDiv(200, 64) = 4 groups in one dispatch, and invocations 200 to 255 return early.
		// More than maxGroups*64 entries take several dispatches.
		for (var first = 0; first < entries.size(); ) {
			var groups = Math.min(maxGroups, MoreMath.ceilingDiv(entries.size() - first, 64));
			assemble.setUInt("first", first);
			GL43.glDispatchCompute(groups, 1, 1);
			first += groups * 64;
		}
		// Makes the written commands visible to indirect draw reads and to later shader storage
		// reads.
		GL42.glMemoryBarrier(GL42.GL_COMMAND_BARRIER_BIT | GL43.GL_SHADER_STORAGE_BARRIER_BIT);
	}

	/**
	 * Recreates entries, the source table and the batches from scratch. A group's draws map to
	 * consecutive source slots starting at the group's draw offset divided by the command size.
	 */
	private void rebuild(GuestHost host, Collection<? extends IndirectCullingGroup<?>> local, GuestPatchIndices patches) {
		entries.clear();
		batches.clear();
		for (var group : local) {
			var source = Math.toIntExact(group.buffers().draw.byteOffset() / IndirectDraw.BYTES);
			for (var i = 0; i < group.draws().size(); i++) {
				entries.add(new Entry((GuestIndirectDraw) group.draws().get(i), source + i));
			}
		}
		// The sort places compatible draws next to each other. Using source as the final key keeps
		// the order of otherwise equal draws fixed.
		entries.sort(Comparator.comparingInt((Entry entry) -> entry.draw.bias())
				.thenComparingInt(entry -> entry.draw.indexOfMeshInModel())
				.thenComparing(entry -> entry.draw.material(), MaterialRenderState.COMPARATOR)
				.thenComparingInt(entry -> entry.draw.tag(host))
				.thenComparingInt(entry -> entry.draw.itemTag(host)).thenComparingInt(Entry::source));
		// Bytes per entry: one source index, or three words when patches add the patch index count
		// and first index.
		var sourceStride = patches == null ? 4 : 12;
		// At least 4 bytes, so an empty list still allocates and uploads something. The block is
		// freed in finally after the upload.
		var ids = MemoryBlock.malloc(Math.max(4, (long) entries.size() * sourceStride));
		try {
			for (var i = 0; i < entries.size(); i++) {
				var entry = entries.get(i);
				var pointer = ids.ptr() + (long) i * sourceStride;
				MemoryUtil.memPutInt(pointer, entry.source);
				if (patches != null) {
					MemoryUtil.memPutInt(pointer + 4, GuestPatchIndices.count(entry.draw.mesh()));
					MemoryUtil.memPutInt(pointer + 8, patches.first(entry.draw.mesh()));
				}
			}
			sources.upload(ids.ptr(), Math.max(4, (long) entries.size() * sourceStride));
		} finally {
			ids.free();
		}
		commands.ensureCapacity(Math.max(1, entries.size()));

		// Greedy runs: a batch grows while each next draw is compatible with the run's first draw.
		// For example, draws A, A, B give [0, 2) and [2, 3).
		for (var start = 0; start < entries.size(); ) {
			var representative = entries.get(start).draw;
			var end = start + 1;
			while (end < entries.size() && compatible(representative, entries.get(end).draw, host)) {
				end++;
			}
			batches.add(new Batch(representative, start, end));
			start = end;
		}
	}

	List<Batch> batches() {
		return batches;
	}

	/**
	 * Emptying layouts makes the next prepare that gets any groups rebuild.
	 */
	void clear() {
		entries.clear();
		batches.clear();
		layouts.clear();
	}

	/**
	 * Binds the type table, object storage, instance indices and the chosen command buffer at
	 * storage slots 0, 1, 2 and 4, and binds the same buffer as the indirect draw source. Passing
	 * true needs an earlier prepare that received patch indices.
	 */
	void bind(boolean patches) {
		var draws = patches ? patchCommands : commands;
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, typeBases.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, storage.objects.buffer.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, storage.indices.buffer.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 4, draws.handle());
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, draws.handle());
	}

	void delete() {
		sources.delete();
		typeBases.delete();
		commands.delete();
		assemble.delete();
		types.free();
		layouts.clear();
		if (patchCommands != null) {
			patchCommands.delete();
		}
	}

	/**
	 * source is the draw's command index in the shared draws buffer.
	 */
	private record Entry(GuestIndirectDraw draw, int source) {
	}

	private static final class Layout {
		long version = -1;
		long drawOffset = -1;
		int frame;
	}

	/**
	 * start and end form a half-open range of positions in the sorted command buffers, and draw is
	 * the run's first draw.
	 */
	record Batch(GuestIndirectDraw draw, int start, int end) {
	}
}
