package dev.engine_room.flywheel.backend.engine.indirect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.compile.IndirectPrograms;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.lib.math.MoreMath;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

/**
 * The instancers of one instance type, culled and drawn together. Each instancer gets one model
 * descriptor and a run of object slots; its instances sit in those slots in the shared object
 * storage, and the cull pass (internal/indirect/cull.glsl) appends the visible ones to the
 * model's list in the same run of the shared index storage. The apply pass
 * (internal/indirect/apply.glsl) then copies each model's count and list start into its draws.
 *
 * <p>Per frame: {@link #flushInstancers()}, {@link #prepareUpload()} for every group, then
 * {@link #upload} for every group, the staging flush, {@link #dispatchCull} and
 * {@link #dispatchApply()}.
 */
public abstract class IndirectCullingGroup<I extends Instance> {
	/** Bytes per model descriptor (internal/indirect/model_descriptor.glsl). */
	public static final int MODEL_BYTES = 32;
	/**
	 * All bits set marks a slot past an instancer's count, one belonging to no model.
	 */
	private static final int FREE_SLOT = 0xFFFFFFFF;
	/**
	 * Items per compute work group in the cull and apply dispatch counts.
	 */
	private static final int GROUP_SIZE = 64;

	private final InstanceType<I> instanceType;
	private final IndirectPrograms programs;
	private final SharedIndirectStorage storage;
	private final Buffers buffers;
	/** Bytes of one instance in the object storage, whole words. */
	private final int stride;
	private final List<IndirectInstancer<I>> instancers = new ArrayList<>();
	private final List<IndirectDraw> draws = new ArrayList<>();
	private final List<IndirectDraw> drawsView = Collections.unmodifiableList(draws);
	private long drawVersion;
	/**
	 * Starts true so the first prepareUpload() counts as a change to the draw list.
	 */
	private boolean drawsChanged = true;
	private int objectCount;
	/** The draw commands as last uploaded, to skip unchanged uploads. */
	private MemoryBlock uploadedDraws = MemoryBlock.malloc(IndirectDraw.BYTES);
	/**
	 * -1 never matches a real size, so the first uploadDraws() always queues a copy.
	 */
	private long uploadedDrawBytes = -1;

	protected IndirectCullingGroup(InstanceType<I> instanceType, IndirectPrograms programs, SharedIndirectStorage storage) {
		this.instanceType = instanceType;
		this.programs = programs;
		this.storage = storage;
		this.buffers = new Buffers(storage);
		// Rounding up to 4 bytes lets the stride and offsets be passed to the cull pass in words.
		// An 18-byte layout takes 20 bytes, which is 5 words.
		this.stride = MoreMath.align4(instanceType.layout().byteSize());
	}

	/**
	 * Whether the group keeps its draws sorted by bias and mesh index for batches of its own;
	 * when false, draws stay in the order they were added and the caller orders them.
	 */
	protected abstract boolean usesStockBatches();

	/**
	 * Makes the draw of one mesh of the instancer's model; {@code indexOfMeshInModel} is the mesh's
	 * position in the model.
	 */
	protected abstract IndirectDraw createDraw(IndirectInstancer<I> instancer, InstancerKey<I> key, Model.ConfiguredMesh mesh, MeshPool.PooledMesh meshDraw, int indexOfMeshInModel);

	/**
	 * Takes a new instancer, with one draw per mesh of its model.
	 */
	public void add(IndirectInstancer<I> instancer, InstancerKey<I> key, MeshPool meshes) {
		instancers.add(instancer);
		var meshList = key.model().meshes();
		for (int i = 0; i < meshList.size(); i++) {
			var mesh = meshList.get(i);
			var draw = createDraw(instancer, key, mesh, meshes.alloc(mesh.mesh()), i);
			instancer.addDraw(draw);
			draws.add(draw);
		}
		drawsChanged = true;
	}

	/**
	 * Drops deleted instances, and instancers left without instances together with their draws.
	 * Returns whether the group is now empty and should be deleted.
	 */
	public boolean flushInstancers() {
		// An instancer stays only while flushDeleted() reports more than zero. Otherwise its draws
		// are deleted and then dropped from the draw list below.
		boolean removed = instancers.removeIf(instancer -> {
			if (instancer.flushDeleted() > 0) {
				return false;
			}
			instancer.deleteDraws();
			return true;
		});
		if (removed) {
			draws.removeIf(IndirectDraw::deleted);
			drawsChanged = true;
		}
		if (instancers.isEmpty()) {
			// An empty group frees its slices at once, and the caller must drop it when this
			// returns true.
			delete();
			return true;
		}
		return false;
	}

	/**
	 * Lays out the instancers' object slots and sizes this group's slices of the shared storage.
	 * Growing a slice may move it, so every group prepares before any group uploads.
	 */
	public void prepareUpload() {
		if (drawsChanged) {
			if (usesStockBatches()) {
				// List.sort is stable, so draws with equal bias and mesh index keep the order they
				// were added in.
				draws.sort(Comparator.comparingInt(IndirectDraw::bias).thenComparingInt(IndirectDraw::indexOfMeshInModel));
			}
			drawVersion++;
			drawsChanged = false;
		}
		int base = 0;
		for (int i = 0; i < instancers.size(); i++) {
			var instancer = instancers.get(i);
			// Model indices follow list order, so removing an instancer renumbers every later one.
			// The descriptors are rewritten on every upload.
			instancer.modelIndex = i;
			int count = instancer.prepareUpload();
			// Slots keep some slack so small changes in count do not move later instancers.
			int capacity = instancer.capacity;
			// Capacity grows to at least double, and shrinks to twice the count only when use
			// falls below a quarter. Capacity 8 with 10 instances becomes 16; capacity 16 with 3
			// becomes 6. Between a quarter and full, nothing moves.
			if (count > capacity) {
				capacity = Math.max(count, capacity * 2);
			} else if (count * 4 < capacity) {
				capacity = Math.max(count * 2, 1);
			}
			// Instancers lie back to back from slot 0, so a changed capacity also shifts the base
			// of every later instancer.
			if (instancer.baseObject != base || instancer.capacity != capacity) {
				instancer.baseObject = base;
				instancer.capacity = capacity;
				// Everything of a moved instancer is written again.
				instancer.layoutCount = -1;
			}
			base += capacity;
		}
		objectCount = base;
		buffers.draw.ensureCapacity((long) draws.size() * IndirectDraw.BYTES);
		buffers.model.ensureCapacity((long) instancers.size() * MODEL_BYTES);
		buffers.objectStorage.ensureCapacity((long) objectCount * stride);
		// One index per object slot, since each model's visible list lives in the same run as its
		// slots.
		buffers.drawInstanceIndex.ensureCapacity(objectCount * 4L);
		buffers.objectModel.ensureCapacity(objectCount * 4L);
	}

	/**
	 * Queues the draw commands (when changed), the model descriptors (always, as the cull counts
	 * must start at 0), the slot models of instancers whose layout changed, and the instances.
	 */
	public void upload(StagingBuffer staging) {
		uploadDraws(staging);

		staging.enqueueCopy((long) instancers.size() * MODEL_BYTES, buffers.model.handle(), buffers.model.byteOffset(), pointer -> {
			for (var instancer : instancers) {
				long model = pointer + (long) instancer.modelIndex * MODEL_BYTES;
				var sphere = instancer.key.model().boundingSphere();
				// Descriptor words, in order: the visible count (reset to 0 for the cull pass to
				// fill), the base object slot, the matrix index, a zero word, then the four
				// bounding sphere floats.
				MemoryUtil.memPutInt(model, 0);
				MemoryUtil.memPutInt(model + 4, instancer.baseObject);
				MemoryUtil.memPutInt(model + 8, MatrixBuffer.matrixIndex(instancer.environment));
				MemoryUtil.memPutInt(model + 12, 0);
				MemoryUtil.memPutFloat(model + 16, sphere.x());
				MemoryUtil.memPutFloat(model + 20, sphere.y());
				MemoryUtil.memPutFloat(model + 24, sphere.z());
				MemoryUtil.memPutFloat(model + 28, sphere.w());
			}
		});

		long objects = buffers.objectStorage.byteOffset();
		for (var instancer : instancers) {
			// layoutCount is -1 after a move, so a moved instancer always counts as changed.
			boolean layoutChanged = instancer.layoutCount != instancer.uploadCount;
			if (layoutChanged) {
				int count = instancer.uploadCount;
				int model = instancer.modelIndex;
				long offset = buffers.objectModel.byteOffset() + instancer.baseObject * 4L;
				// The whole capacity is written, so slots past the count are marked FREE_SLOT
				// rather than keeping an older model.
				staging.enqueueCopy(instancer.capacity * 4L, buffers.objectModel.handle(), offset, pointer -> {
					for (int slot = 0; slot < instancer.capacity; slot++) {
						MemoryUtil.memPutInt(pointer + slot * 4L, slot < count ? model : FREE_SLOT);
					}
				});
			}
			// A new layout means the slots hold nothing yet, so all instances are written.
			instancer.upload(staging, buffers.objectStorage.handle(), objects + (long) instancer.baseObject * stride, stride, instancer.layoutCount < 0);
			instancer.layoutCount = instancer.uploadCount;
		}
	}

	private void uploadDraws(StagingBuffer staging) {
		long bytes = (long) draws.size() * IndirectDraw.BYTES;
		// At least one command's bytes are allocated, so an empty group never allocates zero
		// bytes; its 0-byte comparison still matches.
		var written = MemoryBlock.malloc(Math.max(bytes, IndirectDraw.BYTES));
		for (int i = 0; i < draws.size(); i++) {
			draws.get(i).write(written.ptr() + (long) i * IndirectDraw.BYTES);
		}
		// Mesh positions change when the pool is rebuilt, so commands are compared, not versioned.
		if (bytes == uploadedDrawBytes && same(written.ptr(), uploadedDraws.ptr(), bytes)) {
			written.free();
			return;
		}
		staging.enqueueCopy(written.ptr(), bytes, buffers.draw.handle(), buffers.draw.byteOffset());
		uploadedDraws.free();
		uploadedDraws = written;
		uploadedDrawBytes = bytes;
	}

	/** Compares commands word by word (their size is a multiple of 8 bytes). */
	private static boolean same(long a, long b, long bytes) {
		for (long i = 0; i < bytes; i += 8) {
			if (MemoryUtil.memGetLong(a + i) != MemoryUtil.memGetLong(b + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The type's cull program, to take per-pass uniforms before {@link #dispatchCull}.
	 */
	public GlProgram cullProgram() {
		return programs.getCullingProgram(instanceType);
	}

	/**
	 * Culls every object slot, filling each model's visible count and list. Only shadow passes test
	 * against the shadow frustum uniforms set on {@link #cullProgram()}. The matrix buffer must be
	 * bound.
	 */
	public void dispatchCull(boolean shadow) {
		// No slots means no dispatch, and the model counts stay at the 0 just uploaded.
		if (objectCount == 0) {
			return;
		}
		var program = cullProgram();
		program.bind();
		program.setUInt("_flw_objectCount", objectCount);
		// Slice offsets are passed as element indices: words for the storages, whole descriptors
		// for models. toIntExact throws rather than wrapping past the int range.
		program.setUInt("_flw_objectModelBase", Math.toIntExact(buffers.objectModel.byteOffset() / 4));
		program.setUInt("_flw_objectBase", Math.toIntExact(buffers.objectStorage.byteOffset() / 4));
		program.setUInt("_flw_objectStride", stride / 4);
		program.setUInt("_flw_modelBase", Math.toIntExact(buffers.model.byteOffset() / MODEL_BYTES));
		program.setUInt("_flw_indexBase", Math.toIntExact(buffers.drawInstanceIndex.byteOffset() / 4));
		program.setInt("_flw_shadowCull", shadow ? 1 : 0);
		program.setInt("_flw_depthPyramid", DepthPyramid.CULL_UNIT);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, buffers.objectModel.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, buffers.objectStorage.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, buffers.drawInstanceIndex.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 3, buffers.model.handle());
		GL43.glDispatchCompute(MoreMath.ceilingDiv(objectCount, GROUP_SIZE), 1, 1);
	}

	/**
	 * Writes each draw's instance count and base instance from its model; the apply program must
	 * be bound.
	 */
	public void dispatchApply() {
		if (draws.isEmpty()) {
			return;
		}
		var program = programs.getApplyProgram();
		program.setUInt("_flw_drawBase", Math.toIntExact(buffers.draw.byteOffset() / IndirectDraw.BYTES));
		program.setUInt("_flw_drawCount", draws.size());
		program.setUInt("_flw_modelBase", Math.toIntExact(buffers.model.byteOffset() / MODEL_BYTES));
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 3, buffers.model.handle());
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 4, buffers.draw.handle());
		GL43.glDispatchCompute(MoreMath.ceilingDiv(draws.size(), GROUP_SIZE), 1, 1);
	}

	/** This group's slices of the shared storage. */
	public Buffers buffers() {
		return buffers;
	}

	/** Changes whenever the draw list changes. */
	public long drawVersion() {
		return drawVersion;
	}

	/** The draws in command order: draw i is command i of {@code buffers().draw}. */
	public List<IndirectDraw> draws() {
		return drawsView;
	}

	/**
	 * Gives back the draws' meshes and the storage slices; a second call does nothing.
	 */
	public void delete() {
		for (var instancer : instancers) {
			instancer.deleteDraws();
		}
		instancers.clear();
		draws.clear();
		buffers.delete();
		// Nulling the block makes a second delete() skip the free.
		if (uploadedDraws != null) {
			uploadedDraws.free();
			uploadedDraws = null;
		}
	}

	/**
	 * A group's slices: draw commands, instance data (words), visible-instance lists, model
	 * descriptors and the model of each object slot.
	 */
	public static final class Buffers {
		public final SharedIndirectStorage.Slice draw;
		public final SharedIndirectStorage.Slice objectStorage;
		public final SharedIndirectStorage.Slice drawInstanceIndex;
		public final SharedIndirectStorage.Slice model;
		public final SharedIndirectStorage.Slice objectModel;

		private Buffers(SharedIndirectStorage storage) {
			draw = new SharedIndirectStorage.Slice(storage.draws);
			objectStorage = new SharedIndirectStorage.Slice(storage.objects);
			drawInstanceIndex = new SharedIndirectStorage.Slice(storage.indices);
			model = new SharedIndirectStorage.Slice(storage.models);
			objectModel = new SharedIndirectStorage.Slice(storage.objectModels);
		}

		private void delete() {
			draw.delete();
			objectStorage.delete();
			drawInstanceIndex.delete();
			model.delete();
			objectModel.delete();
		}
	}
}
