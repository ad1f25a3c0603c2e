// Stand-in for Iris's BufferUniformHolder: a program's loose uniforms by name with their suppliers, packed std140 into the IrisUniforms block (in the layout's member order) and uploaded to the frame's transient memory on each update.
package net.irisshaders.iris.uniforms.buffer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.*;
import java.util.*;
import java.util.function.*;

import net.irisshaders.iris.gl.uniform.*;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;

import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4f;

public final class BufferUniformHolder implements DynamicUniformHolder {
	private final Map<String, Supplier<?>> values = new HashMap<>();
	private ShaderResourceLayout layout;
	private GpuBufferSlice slice;

	public BufferUniformHolder(ShaderResourceLayout layout) {
		this.layout = layout;
	}

	@Override
	public BufferUniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value) {
		values.put(name, value::getAsInt);
		return this;
	}

	@Override
	public BufferUniformHolder uniform1b(UniformUpdateFrequency frequency, String name, BooleanSupplier value) {
		values.put(name, value::getAsBoolean);
		return this;
	}

	@Override
	public BufferUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value) {
		values.put(name, () -> (float) value.getAsDouble());
		return this;
	}

	@Override
	public BufferUniformHolder uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value) {
		values.put(name, value);
		return this;
	}

	@Override
	public BufferUniformHolder uniform3i(UniformUpdateFrequency frequency, String name, Supplier<Vector3i> value) {
		values.put(name, value);
		return this;
	}

	@Override
	public BufferUniformHolder uniform3f(UniformUpdateFrequency frequency, String name, Supplier<Vector3f> value) {
		values.put(name, value);
		return this;
	}

	@Override
	public BufferUniformHolder uniformMatrix(UniformUpdateFrequency frequency, String name, Supplier<? extends Matrix4fc> value) {
		values.put(name, value);
		return this;
	}

	/** Registers the pipeline's per-frame uniforms. */
	public void useFrameUniforms(Consumer<DynamicUniformHolder> frameUniforms) {
		frameUniforms.accept(this);
	}

	/** The layout of the program as compiled, whose uniforms are packed from now on. */
	public void resolveLayout(ShaderResourceLayout layout) {
		this.layout = layout;
	}

	/**
	 * Packs every uniform of the layout (unknown ones zero; worldTime and frameCounter from the
	 * arguments unless registered) and uploads the block.
	 */
	public void update(long tick, long frame) {
		var data = ByteBuffer.allocateDirect(Math.max(16, size())).order(ByteOrder.nativeOrder());
		int offset = 0;
		for (var uniform : layout.uniforms().entrySet()) {
			String type = uniform.getValue();
			offset = align(offset, type);
			Supplier<?> supplier = values.get(uniform.getKey());
			Object value = supplier != null ? supplier.get() : switch (uniform.getKey()) {
				case "worldTime" -> (int) (tick % 24000L);
				case "frameCounter" -> (int) frame;
				default -> null;
			};
			put(data, offset, type, value);
			offset += size(type);
		}
		var device = RenderSystem.getDevice();
		slice = device.createCommandEncoder().transientMemory().uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), 16);
	}

	/** The block as last uploaded (uploaded now if never). */
	public GpuBufferSlice slice() {
		if (slice == null) {
			update(0, 0);
		}
		return slice;
	}

	private int size() {
		int offset = 0;
		for (var type : layout.uniforms().values()) {
			offset = align(offset, type) + size(type);
		}
		return (offset + 15) & ~15;
	}

	private static int align(int offset, String type) {
		int alignment = type.startsWith("mat") ? 16 : type.endsWith("2") ? 8 : type.matches("float|int|uint|bool") ? 4 : 16;
		return (offset + alignment - 1) / alignment * alignment;
	}

	private static int size(String type) {
		return switch (type) {
			case "mat4" -> 64;
			case "mat3" -> 48;
			case "mat2" -> 32;
			default -> 4 * (Character.isDigit(type.charAt(type.length() - 1)) ? type.charAt(type.length() - 1) - '0' : 1);
		};
	}

	/** Writes the value as the type wants it: floats for float, vec and mat types, 32-bit integers otherwise. */
	private static void put(ByteBuffer data, int offset, String type, Object value) {
		boolean floats = type.startsWith("float") || type.startsWith("vec") || type.startsWith("mat");
		switch (value) {
			case Boolean b -> data.putInt(offset, b ? 1 : 0);
			case Number n -> {
				if (floats) {
					data.putFloat(offset, n.floatValue());
				} else {
					data.putInt(offset, n.intValue());
				}
			}
			case Vector2f v -> data.putFloat(offset, v.x).putFloat(offset + 4, v.y);
			case Vector3f v -> data.putFloat(offset, v.x).putFloat(offset + 4, v.y).putFloat(offset + 8, v.z);
			case Vector4f v -> v.get(offset, data);
			case Vector3i v -> data.putInt(offset, v.x).putInt(offset + 4, v.y).putInt(offset + 8, v.z);
			case Matrix4fc m -> {
				if (type.equals("mat3")) {
					for (int column = 0; column < 3; column++) {
						for (int row = 0; row < 3; row++) {
							data.putFloat(offset + column * 16 + row * 4, m.get(column, row));
						}
					}
				} else {
					m.get(offset, data);
				}
			}
			case null, default -> {
			}
		}
	}
}
