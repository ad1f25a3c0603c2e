package example.crankshaft.modern;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.engine_room.flywheel.api.event.ReloadLevelRendererCallback;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.Identifier;

/**
 * The example mod: an entity ({@code example:crate}) and a block entity ({@code example:lamp}) of
 * its own, drawn as opaque cube instances a little larger than the game's own white box for an
 * unknown type, and two overlapping translucent cubes beside the lamp, drawn order-independently;
 * all put into each level the client enters. {@code -Dexample.reverse=true} makes the two
 * translucent cubes in the other order.
 */
public final class ExampleClient implements ClientModInitializer {
	public static final double[] CRATE = {12.5, 5.0, 8.5};
	public static final int[] LAMP = {19, 5, 6};
	/** The corners of the two translucent cubes, orange then blue, and their colours. */
	public static final double[][] GHOSTS = {{15.0, 8.0, 8.0}, {15.5, 8.5, 8.5}};
	/**
	 * Red is in the low byte. 0x8040A0FF is red 255, green 160, blue 64, alpha 128 (orange).
	 * 0x80FF4040 is red 64, green 64, blue 255, alpha 128 (blue).
	 */
	public static final int[] GHOST_COLORS = {0x8040A0FF, 0x80FF4040};
	/** Where both translucent cubes cover the view, in front of the red glass pane and the water. */
	public static final double[] OVERLAP = {15.75, 8.75, 8.75};
	/** Under an Iris pack, the corners of a cutout cube (its texture opaque in the left half, x below the middle) and a cube whose texture has one channel. */
	public static final double[] CUTOUT = {9.5, 5.0, 8.0};
	public static final double[] GLYPH = {7.5, 5.0, 8.0};
	private static final Identifier CUTOUT_TEXTURE = Identifier.fromNamespaceAndPath("example", "textures/cutout.png");
	private static final Identifier GLYPH_TEXTURE = Identifier.fromNamespaceAndPath("example", "textures/glyph.png");

	@Override
	public void onInitializeClient() {
		Model opaque = new CubeModel(SimpleMaterial.builder().build());
		Model translucent = new CubeModel(SimpleMaterial.builder().transparency(Transparency.ORDER_INDEPENDENT).build());
		// The alpha test at one tenth discards the texture's alpha-0 half and keeps its opaque
		// half.
		Model cutout = new CubeModel(SimpleMaterial.builder().texture(CUTOUT_TEXTURE).cutout(CutoutShaders.ONE_TENTH).build(), true);
		Model glyph = new CubeModel(SimpleMaterial.builder().texture(GLYPH_TEXTURE).build(), true);
		VisualizerRegistry.setEntityVisualizer("example:crate", (instancers, entity) -> {
			// Size 1.25 offset by 0.625 centres the cube on the entity's x and z, with its base at
			// the entity's y.
			var visual = new CubeVisual(instancers).add(opaque, entity.x() - 0.625, entity.y(), entity.z() - 0.625, 1.25F, 0xFF3030D0);
			// The cutout and glyph cubes are added only under an Iris pack, the only case in which
			// populate registers their textures.
			return IrisReporter.pack ? visual.add(cutout, CUTOUT[0], CUTOUT[1], CUTOUT[2], 1.0F, 0xFF30C0E0).add(glyph, GLYPH[0], GLYPH[1], GLYPH[2], 1.0F, -1) : visual;
		});
		VisualizerRegistry.setBlockEntityVisualizer("example:lamp", (instancers, block) -> {
			// The cube spans x - 0.125 to x + 1.125: 1.25 wide, centred over the block,
			// overhanging it by 0.125 on each side.
			var visual = new CubeVisual(instancers).add(opaque, block.x() - 0.125, block.y(), block.z() - 0.125, 1.25F, 0xFF30D030);
			boolean reverse = Boolean.getBoolean("example.reverse");
			for (int i = 0; i < GHOSTS.length; i++) {
				// The reverse flag changes only the order in which instances are created. M18
				// prints the overlap pixel together with this flag, so both orders can be
				// compared.
				int ghost = reverse ? GHOSTS.length - 1 - i : i;
				visual.add(translucent, GHOSTS[ghost][0], GHOSTS[ghost][1], GHOSTS[ghost][2], 1.0F, GHOST_COLORS[ghost]);
			}
			return visual;
		});
		// populate runs on every renderer reload; its guard keeps a level from getting a second
		// crate and lamp.
		ReloadLevelRendererCallback.EVENT.register(ExampleClient::populate);
		NativeOitReporter.register();
		HostModsReporter.register();
		IrisReporter.register();
		PatchReporter.register();
	}

	private static void populate(ClientLevel level) {
		// A null level is skipped. An existing example entity means this level has already been
		// populated.
		if (level == null || level.entities().stream().anyMatch(entity -> entity.type().startsWith("example:"))) {
			return;
		}
		if (IrisReporter.pack) {
			var textures = Minecraft.getInstance().getTextureManager();
			int[] pixels = new int[16 * 16];
			for (int i = 0; i < pixels.length; i++) {
				// The left 8 columns are opaque white and the right 8 have alpha 0, giving the
				// cutout cube's opaque left half.
				pixels[i] = i % 16 < 8 ? 0xFFFFFFFF : 0x00FFFFFF;
			}
			textures.register(CUTOUT_TEXTURE, new SimpleTexture("example cutout", 16, 16, pixels));
			textures.register(GLYPH_TEXTURE, new AbstractTexture() {
				{
					// A 16×16 single-channel float texture with one mip level and one layer; no
					// texels are written into it here.
					texture = RenderSystem.getDevice().createTexture("example glyph", GpuDevice.TEXTURE_BINDING, GpuFormat.R32_FLOAT, 16, 16, 1, 1);
					textureView = RenderSystem.getDevice().createTextureView(texture);
				}
			});
		}
		// CRATE and LAMP are also the points the reporters project to find their pixels.
		level.entities().add(new ClientLevel.Entity("example:crate", CRATE[0], CRATE[1], CRATE[2]));
		level.blockEntities().add(new ClientLevel.BlockEntity("example:lamp", LAMP[0], LAMP[1], LAMP[2]));
	}

	/** Cube instances, each at a corner with a size and a colour (RGBA bytes, red in the low byte); the breaking overlay draws over them. */
	private static final class CubeVisual implements Visual {
		private final InstancerProvider instancers;
		private final List<Instance> instances = new ArrayList<>();

		private CubeVisual(InstancerProvider instancers) {
			this.instancers = instancers;
		}

		private CubeVisual add(Model model, double x, double y, double z, float size, int color) {
			var instance = instancers.instancer(InstanceTypes.TRANSFORMED, model).createInstance();
			instance.pose.translation((float) x, (float) y, (float) z).scale(size);
			instance.color = color;
			// Marks the pose and colour just written as changed, so the instance is uploaded with
			// them.
			instance.setChanged();
			instances.add(instance);
			return this;
		}

		@Override
		public void update() {
		}

		@Override
		public List<Instance> crumblingInstances() {
			return instances;
		}

		@Override
		public void delete() {
			// Deletes the instances this visual created; the list itself is left as is.
			instances.forEach(Instance::delete);
		}
	}
}
