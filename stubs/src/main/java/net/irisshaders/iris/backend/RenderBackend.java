// Stand-in for Iris's RenderBackend: Iris's GPU work on the device in use (OpenGL or Vulkan): storage buffers, deferred destruction, barriers, clears, copies, compute dispatches, shaders, pipelines and world passes.
package net.irisshaders.iris.backend;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.*;
import com.mojang.renderpearl.api.textures.*;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.nio.ByteBuffer;
import java.util.*;

import net.irisshaders.iris.opengl.*;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.irisshaders.iris.vulkan.*;

import org.joml.Vector2i;
import org.joml.Vector3i;
import org.joml.Vector4f;
import org.lwjgl.opengl.*;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

public final class RenderBackend {
	private final List<Runnable> retired = new ArrayList<>();
	private GpuTextureView blankTexture;
	private GpuBuffer blankBuffer;

	/** A zeroed buffer usable for storage, uniforms, vertices, indices and indirect commands, or filled with the initial data. */
	public GpuBuffer createStorageBuffer(String name, long size, ByteBuffer initial) {
		var device = RenderSystem.getDevice();
		var buffer = device.createBuffer(() -> name, 0xFF, Math.max(size, 16L));
		device.createCommandEncoder().writeToBuffer(buffer.slice(), initial != null ? initial : ByteBuffer.allocateDirect((int) buffer.size()));
		return buffer;
	}

	/** Runs the destruction once the frames that may use the object have run (at the next frame's start: the game waits for each frame). */
	public void retire(Runnable destroy) {
		retired.add(destroy);
	}

	/** Runs what was retired. */
	public void runRetired() {
		var run = new ArrayList<>(retired);
		retired.clear();
		run.forEach(Runnable::run);
	}

	public SyncCommand createSync() {
		return new SyncCommand();
	}

	/** The commands (recorded in order on the device's queue). */
	public RenderBackend commands() {
		return this;
	}

	/** Fills the textures (all mip levels) with the colour (integer formats get it truncated). */
	public void clearColors(List<GpuTextureView> targets, Vector4f color) {
		if (GraphicsBackend.isVulkan()) {
			try (var stack = MemoryStack.stackPush()) {
				var commands = VulkanWorldCommands.begin();
				for (var view : targets) {
					var value = VkClearColorValue.calloc(stack);
					if (isInteger(view.texture().getFormat())) {
						value.int32(0, (int) color.x).int32(1, (int) color.y).int32(2, (int) color.z).int32(3, (int) color.w);
					} else {
						value.float32(0, color.x).float32(1, color.y).float32(2, color.z).float32(3, color.w);
					}
					VK10.vkCmdClearColorImage(commands, ((VulkanGpuTexture) view.texture()).vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL, value,
							range(stack, VK10.VK_IMAGE_ASPECT_COLOR_BIT));
				}
				VulkanWorldCommands.device().submitCommands(commands);
			}
			return;
		}
		for (var view : targets) {
			int id = ((GlTexture) view.texture()).glId();
			if (isInteger(view.texture().getFormat())) {
				GL44C.glClearTexImage(id, 0, GL30C.GL_RGBA_INTEGER, GL11C.GL_INT, new int[] {(int) color.x, (int) color.y, (int) color.z, (int) color.w});
			} else {
				GL44C.glClearTexImage(id, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, new float[] {color.x, color.y, color.z, color.w});
			}
		}
	}

	/** Fills the depth texture with the depth. */
	public void clearDepth(GpuTextureView target, float depth) {
		if (GraphicsBackend.isVulkan()) {
			try (var stack = MemoryStack.stackPush()) {
				var commands = VulkanWorldCommands.begin();
				VK10.vkCmdClearDepthStencilImage(commands, ((VulkanGpuTexture) target.texture()).vkImage(), VK10.VK_IMAGE_LAYOUT_GENERAL,
						VkClearDepthStencilValue.calloc(stack).depth(depth), range(stack, VK10.VK_IMAGE_ASPECT_DEPTH_BIT));
				VulkanWorldCommands.device().submitCommands(commands);
			}
		} else {
			GL44C.glClearTexImage(((GlTexture) target.texture()).glId(), 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, new float[] {depth});
		}
	}

	private static VkImageSubresourceRange range(MemoryStack stack, int aspect) {
		return VkImageSubresourceRange.calloc(stack).set(aspect, 0, VK10.VK_REMAINING_MIP_LEVELS, 0, VK10.VK_REMAINING_ARRAY_LAYERS);
	}

	private static boolean isInteger(GpuFormat format) {
		return format.componentType().name().contains("INT") && !format.hasDepthAspect();
	}

	/** Copies mip 0 of the source into the destination. */
	public void copyTexture(GpuTexture source, GpuTexture destination, int width, int height) {
		RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(source, destination, 0, 0, 0, 0, 0, width, height);
	}

	/** Runs the compute pipeline over the groups, or over the group counts the pointer gives. */
	public void dispatch(ComputePipeline pipeline, Vector3i groups, FilledIndirectPointer indirect) {
		if (pipeline instanceof GlGraphicsShader gl) {
			gl.dispatch(groups, indirect);
		} else {
			((VulkanGraphicsPipeline.ShaderLibrary) pipeline).dispatch(groups, indirect);
		}
	}

	/** Compiles the patched stages on the device. */
	public GraphicsShader createGraphicsShader(String name, TransformPatcher.Patched patched, ProgramResources resources, BufferUniformHolder uniforms) {
		return GraphicsBackend.isVulkan() ? new VulkanGraphicsPipeline.ShaderLibrary(name, patched, resources, uniforms)
				: new GlGraphicsShader(name, patched, resources, uniforms);
	}

	/** Compiles the patched compute stage on the device. */
	public ComputePipeline createComputePipeline(String name, TransformPatcher.Patched patched, ProgramResources resources, BufferUniformHolder uniforms) {
		return (ComputePipeline) createGraphicsShader(name, patched, resources, uniforms);
	}

	/** A pass drawing to the colour targets and the depth target (may be null) over the size. */
	public IrisRenderPass createRenderPass(String name, FramebufferDescription framebuffer, List<GpuTextureView> colors, GpuTextureView depth, Vector2i size) {
		return GraphicsBackend.isVulkan() ? new VulkanWorldCommands(name, colors, depth, size) : new GlWorldCommands(name, colors, depth, size);
	}

	/** A 1x1 black texture for samplers nothing binds. */
	public GpuTextureView blankTexture() {
		if (blankTexture == null) {
			var device = RenderSystem.getDevice();
			blankTexture = device.createTextureView(device.createTexture("iris blank", 15, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1));
			clearColors(List.of(blankTexture), new Vector4f(0.0F, 0.0F, 0.0F, 1.0F));
		}
		return blankTexture;
	}

	/** A zeroed 256-byte buffer for blocks nothing binds. */
	public GpuBufferSlice blankBuffer() {
		if (blankBuffer == null) {
			blankBuffer = createStorageBuffer("iris blank", 256, null);
		}
		return blankBuffer.slice();
	}

	/** Frees the blank resources and what was retired. */
	public void close() {
		runRetired();
		if (blankTexture != null) {
			var texture = blankTexture.texture();
			blankTexture.close();
			texture.close();
		}
		if (blankBuffer != null) {
			blankBuffer.close();
		}
		blankTexture = null;
		blankBuffer = null;
	}
}
