package dev.engine_room.flywheel.backend.engine.instancing;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.gl.TextureBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps its instances in one GL buffer, read by the draws' programs as a buffer texture of 32-bit
 * words: instance {@code i} starts at word {@code i * stride / 4}.
 */
public class InstancedInstancer<I extends Instance> extends AbstractInstancer<I> {
	/** Bytes per instance: the layout's size rounded up to whole words, at least one word. */
	private final int stride;
	private final List<InstancedDraw> draws = new ArrayList<>();
	private final List<InstancedDraw> drawsView = Collections.unmodifiableList(draws);
	private GlBuffer buffer;
	private MemoryBlock data;
	/**
	 * -1 never equals an instance count, so the first updateBuffer always uploads.
	 */
	private int uploadedCount = -1;

	public InstancedInstancer(InstancerKey<I> key, Recreate<I> recreate) {
		super(key, recreate);
		// For example, a layout of 13 bytes gives stride 16, and one of 0 bytes gives 4.
		stride = Math.max(1, (type.layout().byteSize() + 3) / 4) * 4;
	}

	/** Creates the GL buffer; called once on the render thread before the first upload. */
	public void init() {
		if (buffer == null) {
			buffer = new GlBuffer(GlBufferUsage.DYNAMIC_DRAW);
		}
	}

	public void addDrawCall(InstancedDraw draw) {
		draws.add(draw);
	}

	public List<InstancedDraw> draws() {
		return drawsView;
	}

	/**
	 * Drops deleted instances, writes the changed ones and uploads the buffer when anything
	 * changed.
	 */
	public void updateBuffer() {
		init();
		synchronized (lock) {
			removeDeletedInstances();
			int count = instances.size();
			// A drop in count alone still forces an upload, so the buffer size follows the live
			// count.
			if (changed.isEmpty() && count == uploadedCount) {
				return;
			}
			// At least one stride is kept, so the buffer is never empty; 0 instances at stride 16
			// still upload 16 bytes.
			long bytes = Math.max(1, count) * (long) stride;
			if (data == null) {
				data = MemoryBlock.calloc(1, bytes);
			} else if (data.size() < bytes) {
				// realloc keeps the contents, so the instances not rewritten below are kept as
				// last written.
				data = data.realloc(Math.max(bytes, data.size() * 2));
			}
			// Indices at or past count are skipped; clearing all bits afterwards drops them.
			for (int index = changed.nextSetBit(0); index >= 0 && index < count; index = changed.nextSetBit(index + 1)) {
				writeInstance(index, data.ptr() + (long) index * stride);
			}
			changed.clear();
			// The whole block up to count is uploaded each time, not just the changed instances.
			buffer.upload(data.ptr(), bytes);
			uploadedCount = count;
		}
	}

	/** Makes {@code texture} read this instancer's instances, on the active texture unit. */
	public void bind(TextureBuffer texture) {
		init();
		texture.bind(buffer.handle());
	}

	@Override
	public void delete() {
		super.delete();
		for (var draw : draws) {
			draw.delete();
		}
		draws.clear();
		if (buffer != null) {
			buffer.delete();
			buffer = null;
		}
		if (data != null) {
			data.free();
			data = null;
		}
		uploadedCount = -1;
	}
}
