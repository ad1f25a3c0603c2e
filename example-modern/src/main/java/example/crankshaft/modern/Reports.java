package example.crankshaft.modern;

import static org.lwjgl.vulkan.VK10.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.engine_room.flywheel.backend.vk.VkContext;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferImageCopy;

/**
 * What the reporters share: the end of each frame and the game's stop, the frame count, and pixels
 * of the main target (read back on OpenGL and on Vulkan) at a point of the world.
 */
public final class Reports {
	/**
	 * Tasks run in the order they were added, and none is ever removed. A task must not add
	 * another while its list is running, because ArrayList.forEach then throws
	 * ConcurrentModificationException.
	 */
	private static final List<Runnable> FRAME_END = new ArrayList<>();
	private static final List<Runnable> STOP = new ArrayList<>();
	private static int frames;

	private Reports() {
	}

	public static void onFrameEnd(Runnable task) {
		FRAME_END.add(task);
	}

	public static void onStop(Runnable task) {
		STOP.add(task);
	}

	public static void frameEnd() {
		// The count rises before the tasks run, so a task on the first frame already sees frames()
		// == 1.
		frames++;
		FRAME_END.forEach(Runnable::run);
	}

	public static void stop() {
		STOP.forEach(Runnable::run);
	}

	public static int frames() {
		return frames;
	}

	public static void print(String job, String text) {
		System.out.println("[" + job + "] " + text);
	}

	/** The main target's pixel (x right, y up from the bottom left) as "r g b". */
	public static String pixel(int x, int y) {
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		byte[] rgba = read(main.getColorTexture(), x, y);
		// The & 0xFF turns signed bytes into 0..255: byte -48 prints as 208.
		return (rgba[0] & 0xFF) + " " + (rgba[1] & 0xFF) + " " + (rgba[2] & 0xFF);
	}

	/** The main target's pixel where the world point shows, as "r g b". */
	public static String pixelAt(double x, double y, double z) {
		int[] screen = screen(x, y, z);
		return pixel(screen[0], screen[1]);
	}

	/** Where the world point shows on the main target: x right, y up from the bottom left. */
	public static int[] screen(double x, double y, double z) {
		var mc = Minecraft.getInstance();
		var camera = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		var main = mc.gameRenderer.mainRenderTarget();
		// The far plane is twice the render distance in blocks, with at least 32 blocks before
		// doubling. 12 chunks gives 192 * 2 = 384, and 1 chunk gives 32 * 2 = 64.
		float far = Math.max(mc.options.renderDistance().get() * 16.0F, 32.0F) * 2.0F;
		// The point is moved relative to the camera first because viewRotation holds only the
		// rotation. The field of view is fixed at 70 degrees.
		var clip = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) main.width / main.height, 0.05F, far,
						RenderSystem.getDevice().getDeviceInfo().isZZeroToOne())
				.mul(new Matrix4f(camera.viewRotation))
				.transform(new Vector4f((float) (x - camera.pos.x), (float) (y - camera.pos.y), (float) (z - camera.pos.z), 1.0F));
		// Divide by w, then map -1..1 to 0..size: an ndc x of 0 on a 1280-wide target gives 640.
		// The point must lie in front of the camera (clip.w > 0).
		return new int[] {Math.round((clip.x / clip.w * 0.5F + 0.5F) * main.width), Math.round((clip.y / clip.w * 0.5F + 0.5F) * main.height)};
	}

	/** One RGBA8 texel, x right and y up from the bottom left (the rows' order on both devices). */
	static byte[] read(GpuTexture texture, int x, int y) {
		byte[] rgba = new byte[4];
		// OpenGL reads the texel straight from the texture. No y flip is needed, since GL rows
		// already start at the bottom.
		if (texture instanceof GlTexture gl) {
			// glGetTextureSubImage needs off-heap memory, which is freed once the four bytes are
			// copied out.
			ByteBuffer data = MemoryUtil.memAlloc(4);
			GL45C.glGetTextureSubImage(gl.glId(), 0, x, y, 0, 1, 1, 1, GL45C.GL_RGBA, GL45C.GL_UNSIGNED_BYTE, data);
			data.get(rgba);
			MemoryUtil.memFree(data);
			return rgba;
		}
		// Vulkan copies the texel into a 4-byte readable buffer and maps it. Both the buffer and
		// the stack frame close on every path.
		try (var read = RenderSystem.getDevice().createBuffer(() -> "example texel readback", GpuDevice.BUFFER_MAP_READ | GpuDevice.BUFFER_COPY_DST, 4);
				var stack = MemoryStack.stackPush()) {
			var commands = VkContext.beginCommands();
			var region = VkBufferImageCopy.calloc(1, stack);
			// The zeroed calloc leaves mip level 0 and base layer 0.
			region.get(0).imageSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1);
			region.get(0).imageOffset().set(x, y, 0);
			region.get(0).imageExtent().set(1, 1, 1);
			// The image is read as if in VK_IMAGE_LAYOUT_GENERAL.
			vkCmdCopyImageToBuffer(commands, ((VulkanGpuTexture) texture).vkImage(), VK_IMAGE_LAYOUT_GENERAL, ((VulkanGpuBuffer) read).vkBuffer(), region);
			// The map below reads right after this, so the copy must have finished by the time
			// submitCommands returns.
			VkContext.submitCommands(commands);
			try (var view = read.map(true, false)) {
				view.data().get(rgba);
			}
		}
		return rgba;
	}
}
