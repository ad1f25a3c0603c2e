// Stand-in for Iris's ProgramResources: what one program's descriptors are bound to: textures by sampler name (the pack's targets, external game textures, others' bindings), images, texel buffers, uniform and storage blocks; resolved at each draw.
package net.irisshaders.iris.samplers;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.*;

import java.util.*;
import java.util.function.*;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.sampler.*;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout.Descriptor;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

public class ProgramResources implements SamplerHolder {
	/** The sampler names of the external units: 0 the draw's texture, 1 the overlay, 2 the lightmap. */
	private static final List<List<String>> EXTERNAL = List.of(List.of("gtexture", "tex", "texture"), List.of("iris_overlay", "overlay"), List.of("lightmap"));

	private final ShaderResourceLayout layout;
	private final List<Descriptor> storageDeclarations;
	private final Map<String, TextureBinding> samplers = new HashMap<>();
	private final Map<String, Image> images = new HashMap<>();
	private final Map<String, Supplier<Long>> texels = new HashMap<>();
	private ShaderStorageBufferHolder storage;
	private Supplier<Map<String, List<GpuBufferSlice>>> uniformBuffers = Map::of;
	private IntFunction<TextureBinding> externalBindings = unit -> null;

	public ProgramResources(PackSamplers pack, ShaderResourceLayout layout) {
		this.layout = layout;
		storageDeclarations = layout.descriptors().stream().filter(d -> d.kind() == ShaderResourceLayout.Kind.STORAGE).toList();
	}

	/** Binds each of the names the program declares as a sampler (the first binding given wins); whether any was. Read at each draw. */
	public boolean addTextureSampler(TextureBinding binding, boolean defaultSampler, boolean draw, String... names) {
		boolean bound = false;
		for (var name : names) {
			var descriptor = layout.descriptor(name);
			if (descriptor != null && descriptor.kind() == ShaderResourceLayout.Kind.SAMPLER) {
				samplers.putIfAbsent(name, binding);
				bound = true;
			}
		}
		return bound;
	}

	@Override
	public void addDrawTextureSampler(TextureBinding binding, boolean defaultSampler, String name) {
		addTextureSampler(binding, defaultSampler, true, name);
	}

	/** Binds the image of that name to the texture, read and written in the format. */
	public void addTextureImage(Supplier<GpuTextureView> texture, InternalTextureFormat format, String name) {
		images.put(name, new Image(texture, format));
	}

	/** Binds the buffer sampler of that name to the texel view the supplier gives at each draw. */
	public void addTexelSampler(String name, String key, Supplier<Long> view) {
		texels.put(name, view);
	}

	public void addStorageBuffers(ShaderStorageBufferHolder storage) {
		this.storage = storage;
	}

	/** Blocks given by name (the first slice of each list); they win over the pack's storage buffers. */
	public void setUniformBuffers(Supplier<Map<String, List<GpuBufferSlice>>> buffers) {
		uniformBuffers = buffers;
	}

	/** The bindings of the external units (see EXTERNAL). */
	public void setExternalBindings(IntFunction<TextureBinding> bindings) {
		externalBindings = bindings;
	}

	/** The pack's storage buffers the program declares, by name, at their declared binding. */
	public Map<String, GpuBufferSlice> getBufferBindings() {
		var bindings = new HashMap<String, GpuBufferSlice>();
		for (var declaration : storageDeclarations) {
			var buffer = storage == null || declaration.declared() < 0 ? null : storage.getBuffer(declaration.declared());
			if (buffer != null) {
				bindings.put(declaration.name(), buffer.slice());
			}
		}
		return bindings;
	}

	@Override
	public void finish() {
	}

	/**
	 * What each descriptor of the layout is bound to now, in layout order: a {@link Texture} for a
	 * sampler, a Long texel view for a buffer sampler (0: none), an {@link Image}, or a
	 * GpuBufferSlice for a block. What nothing binds gets the backend's blank texture or buffer.
	 */
	public Object[] resolve(BufferUniformHolder uniforms) {
		var backend = Iris.getRenderBackend();
		var descriptors = layout.descriptors();
		var values = new Object[descriptors.size()];
		var named = uniformBuffers.get();
		var storageBindings = storageDeclarations.isEmpty() ? Map.<String, GpuBufferSlice>of() : getBufferBindings();
		for (int i = 0; i < values.length; i++) {
			var descriptor = descriptors.get(i);
			String name = descriptor.name();
			values[i] = switch (descriptor.kind()) {
				case SAMPLER -> descriptor.type().endsWith("BUFFER") ? texels.getOrDefault(name, () -> 0L).get() : texture(name);
				case IMAGE -> images.get(name);
				case UNIFORM, STORAGE -> {
					var list = named.get(name);
					var slice = list != null && !list.isEmpty() ? list.getFirst()
							: name.equals(ShaderResourceLayout.UNIFORM_BLOCK) ? uniforms.slice() : storageBindings.get(name);
					yield slice != null ? slice : backend.blankBuffer();
				}
			};
		}
		return values;
	}

	private Texture texture(String name) {
		var binding = samplers.get(name);
		for (int unit = 0; binding == null && unit < EXTERNAL.size(); unit++) {
			if (EXTERNAL.get(unit).contains(name)) {
				binding = externalBindings.apply(unit);
			}
		}
		var view = binding == null ? null : binding.texture().get();
		if (view == null) {
			return new Texture(Iris.getRenderBackend().blankTexture(), GlSampler.NEAREST, null);
		}
		return new Texture(view, binding.sampler().get(), binding.nativeSampler() == null ? null : binding.nativeSampler().get());
	}

	/** A sampled texture: its view and sampler (the native one wins when given). */
	public record Texture(GpuTextureView view, GlSampler sampler, GpuSampler nativeSampler) {
	}

	/** A storage image: its view and format. */
	public record Image(Supplier<GpuTextureView> view, InternalTextureFormat format) {
	}
}
