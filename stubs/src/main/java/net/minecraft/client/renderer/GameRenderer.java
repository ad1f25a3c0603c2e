// Stand-in for modern Minecraft's GameRenderer: owns the main render target, the lightmap and overlay textures and the frame's render state; each frame it sets up the camera and projection and has the level rendered.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

public class GameRenderer {
	private static final float FOV = (float) Math.toRadians(70.0);

	private final Minecraft minecraft;
	private final RenderTarget mainRenderTarget;
	private final SimpleTexture lightTexture;
	private final SimpleTexture overlayTexture;
	private final GameRenderState gameRenderState = new GameRenderState();
	/** The camera's position. */
	public final Vector3d cameraPos = new Vector3d();
	/** The camera's turn about y (0 looks towards +z) and down (radians). */
	public float cameraYaw;
	public float cameraPitch;

	public GameRenderer(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		// NeoForge gives the main target a depth-stencil format of its choice.
		mainRenderTarget = new RenderTarget("Main", width, height,
				FabricLoader.getInstance().isModLoaded("neoforge") ? ClientHooks.getStencilFormat() : GpuFormat.D32_FLOAT);
		// Filled once here, whereas the game recomputes its lightmap as time, weather and effects
		// change.
		lightTexture = new SimpleTexture("Lightmap", 16, 16, lightmapPixels());
		overlayTexture = new SimpleTexture("Overlay", 16, 16, overlayPixels());
	}

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	/** Brightness by block light (u) and sky light (v), 16 levels each. */
	public GpuTextureView lightmap() {
		return lightTexture.getTextureView();
	}

	/** Entity overlay colours: red (hurt) in the top half, white flash below. */
	public AbstractTexture overlayTexture() {
		return overlayTexture;
	}

	public GameRenderState gameRenderState() {
		return gameRenderState;
	}

	/** One frame: options and camera into the render state, the projection and fog uniforms, then the level. */
	public void render(LevelRenderer levelRenderer) {
		var options = gameRenderState.optionsRenderState;
		options.extract(minecraft.options);
		var camera = gameRenderState.levelRenderState.cameraRenderState;
		camera.pos.set(cameraPos);
		camera.viewRotation.identity().rotateX(cameraPitch).rotateY(cameraYaw + (float) Math.PI);
		float far = Math.max(options.renderDistance * 16.0F, 32.0F) * 2.0F;
		int width = mainRenderTarget.width;
		int height = mainRenderTarget.height;
		boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
		RenderSystem.setProjectionMatrix(reverseDepth(new Matrix4f().perspective(FOV, (float) width / height, 0.05F, far, zeroToOne), zeroToOne));
		RenderSystem.setShaderFog(new Vector4f(LevelRenderer.SKY), far * 0.75F, far);
		RenderSystem.setGlobals(width, height, minecraft.level == null ? 0.0F : minecraft.level.getGameTime() % 24000L / 24000.0F);
		levelRenderer.renderLevel();
	}

	/** The game's depth runs reversed: the near plane at depth 1, the far plane (and the sky) at 0. */
	public static Matrix4f reverseDepth(Matrix4f projection, boolean zeroToOne) {
		return new Matrix4f().m22(-1.0F).m32(zeroToOne ? 1.0F : 0.0F).mul(projection);
	}

	public void close() {
		lightTexture.close();
		overlayTexture.close();
		mainRenderTarget.destroyBuffers();
	}

	private static int[] lightmapPixels() {
		int[] pixels = new int[16 * 16];
		for (int sky = 0; sky < 16; sky++) {
			for (int block = 0; block < 16; block++) {
				float s = 0.05F + 0.95F * (float) Math.pow(sky / 15.0, 1.5);
				float b = 0.05F + 0.95F * (float) Math.pow(block / 15.0, 1.5);
				int red = (int) (255 * Math.min(1.0F, Math.max(s, b)));
				int green = (int) (255 * Math.min(1.0F, Math.max(s, b * 0.9F)));
				int blue = (int) (255 * Math.min(1.0F, Math.max(s, b * 0.75F)));
				pixels[sky * 16 + block] = 0xFF000000 | red << 16 | green << 8 | blue;
			}
		}
		return pixels;
	}

	private static int[] overlayPixels() {
		int[] pixels = new int[16 * 16];
		for (int i = 0; i < pixels.length; i++) {
			// The game's lower half fades alpha across u from 255 down to 63; here it rises from 0
			// to 240.
			pixels[i] = i < 8 * 16 ? 0xB2FF0000 : (i % 16 * 16) << 24 | 0xFFFFFF;
		}
		return pixels;
	}
}
