/*
 * Tests how GuestDrawMetadata derives the block, item and entity tags a pack sees for a draw.
 * IdHost is a GuestHost that answers fixed ids for the test's own blocks, items and the pig. The
 * first test nests PackTaggedModel and ItemTaggedModel layers and checks which identity claims
 * each tag. It also checks that a program identity changes the tag's kind and that an unknown
 * program name is refused. The second test checks LitQuadMesh's per-quad block states, found
 * through a RetexturedMesh, and the tag a block quad gives.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.vertex.VertexList;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.embed.RenderIdentity;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.lib.model.BlockStateMesh;
import dev.engine_room.flywheel.lib.model.ItemTaggedModel;
import dev.engine_room.flywheel.lib.model.LitQuadMesh;
import dev.engine_room.flywheel.lib.model.PackIdentity;
import dev.engine_room.flywheel.lib.model.PackTaggedModel;
import dev.engine_room.flywheel.lib.model.RetexturedMesh;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GuestDrawMetadataTest {
	/**
	 * A group key over TaggedEnvironment.GLOBAL, for draws whose tags come only from the model or
	 * mesh passed beside it.
	 */
	private static final GroupKey<?> UNTAGGED = new GroupKey<>(null, TaggedEnvironment.GLOBAL);
	private static final ResourceLocation PIG = new ResourceLocation("minecraft", "pig");

	/**
	 * Each state comes from its own Block, so the identity comparisons in IdHost.blockId tell the
	 * three apart; unknown falls through to id 0.
	 */
	private final IBlockState unknown = new Block().func_176223_P();
	private final IBlockState glass = new Block().func_176223_P();
	private final IBlockState stone = new Block().func_176223_P();
	/**
	 * Two separate Item instances, told apart by identity in IdHost.itemId (inner 21, outer 22).
	 */
	private final Item inner = new Item();
	private final Item outer = new Item();

	@BeforeAll
	static void startGame() {
		if (Minecraft.func_71410_x() == null) {
			new Minecraft().func_71384_a();
		}
	}

	@Test
	void packIdentitiesFromEveryLayerClaimTheTagInOrder() {
		var host = new IdHost();
		// Outer layer: a block without a pack id, then glass; inner layer: an entity and stone,
		// which come too late to claim the tag. The inner item wrapper gives the item tag.
		var blocks = new PackTaggedModel(new ItemTaggedModel(new PackTaggedModel(new ItemTaggedModel(null, inner),
				List.of(new PackIdentity.OfEntity(PIG), new PackIdentity.OfBlock(stone))), outer),
				List.of(new PackIdentity.OfBlock(unknown), new PackIdentity.OfBlock(glass)));
		// Expected values pair a kind with a pack id. Glass (7) wins the block tag because the
		// unknown block maps to 0 and is passed over. The item tag carries the inner item's 21,
		// not the outer's 22.
		var metadata = metadata(blocks);
		assertEquals(TaggedEnvironment.tag(5, 7), metadata.tag(host));
		assertEquals(5, metadata.kind(host));
		assertEquals(TaggedEnvironment.tag(3, 21), metadata.itemTag(host));
		// The pig identity in the inner layer does not set the entity key; the GLOBAL environment
		// supplies none.
		assertNull(metadata.entityKey());

		// For a pig draw, an entities program identity in the inner layer moves the entity tag to
		// kind 8; the outer cow, which the pack has no id for, leaves the tag alone.
		var entity = new PackTaggedModel(new ItemTaggedModel(new PackTaggedModel(null,
				List.of(new PackIdentity.OfProgram("entities", null))), outer),
				List.of(new PackIdentity.OfEntity(new ResourceLocation("minecraft", "cow"))));
		// The entity key comes from the group key's RenderIdentity.entity(PIG, false), not from
		// the model layers.
		metadata = new GuestDrawMetadata(new GroupKey<>(null, new TaggedEnvironment(RenderIdentity.entity(PIG, false))), null, null, entity);
		// Kind 8 comes from the entities program identity, and 3 is the pig's id from
		// IdHost.entityIds.
		assertEquals(TaggedEnvironment.tag(8, 3), metadata.tag(host));
		assertEquals(PIG, metadata.entityKey());

		// An unknown program name throws, and the failed call leaves nothing cached.
		var unknownProgram = metadata(new PackTaggedModel(null, List.of(new PackIdentity.OfProgram("gbuffers_water", null))));
		assertThrows(IllegalArgumentException.class, () -> unknownProgram.tag(host));
		assertThrows(IllegalArgumentException.class, () -> unknownProgram.tag(host));
	}

	@Test
	void litQuadMeshReportsBlockStatesPerQuad() {
		var host = new IdHost();
		// Eight vertices make two quads of four; the block states are per quad (null, then stone),
		// and the floats are three per quad, so quad 1's second value is 2.5.
		var mesh = new LitQuadMesh(vertices(8), null, null, new IBlockState[] { null, stone }, new float[] { .5f, .5f, .5f, 1.5f, 2.5f, 3.5f });
		// find looks through the RetexturedMesh wrapper and returns the LitQuadMesh itself.
		var found = BlockStateMesh.find(new RetexturedMesh(mesh, 0, 0, 1, 1));
		assertSame(mesh, found);
		// Vertices map to quads by index over four: vertex 3 is in quad 0 (null), vertices 4 and 7
		// are in quad 1 (stone, centre y 2.5).
		assertNull(found.blockState(3));
		assertSame(stone, found.blockState(4));
		assertEquals(2.5f, found.blockCenterY(7));
		// One block quad marks the mesh as borrowed block geometry.
		assertEquals(TaggedEnvironment.tag(5, -1), new GuestDrawMetadata(UNTAGGED, null, mesh, null).tag(host));
		// One block state and three floats describe a single quad while the eight vertices make
		// two, so the constructor refuses the arrays.
		assertThrows(IllegalArgumentException.class, () -> new LitQuadMesh(vertices(8), null, null, new IBlockState[1], new float[3]));
	}

	/**
	 * Wraps a model as the only source of tags, with no mesh and the untagged group key.
	 */
	private static GuestDrawMetadata metadata(Model model) {
		return new GuestDrawMetadata(UNTAGGED, null, null, model);
	}

	/** A vertex list of {@code count} vertices, all zero. */
	private static VertexList vertices(int count) {
		// vertexCount answers count; every other method answers 0 if it returns int and 0f
		// otherwise.
		return (VertexList) Proxy.newProxyInstance(VertexList.class.getClassLoader(), new Class<?>[] { VertexList.class },
				(proxy, method, args) -> method.getName().equals("vertexCount") ? count
						: method.getReturnType() == int.class ? (Object) 0 : (Object) 0f);
	}

	/** A pack with ids for glass (7), stone (9), the two items (21, 22) and the pig (3). */
	private class IdHost extends GuestHost {
		/**
		 * An inner class so its lookups can compare against the test's own glass, stone, inner and
		 * outer fields.
		 */
		IdHost() {
			super(false);
		}

		@Override
		int blockId(IBlockState state) {
			// Compared by identity; any other state, unknown included, gets 0.
			return state == glass ? 7 : state == stone ? 9 : 0;
		}

		@Override
		int itemId(ItemStack stack) {
			// The stack's item, from func_77973_b, is compared by identity with the two test
			// items; any other item gets 0.
			return stack.func_77973_b() == inner ? 21 : stack.func_77973_b() == outer ? 22 : 0;
		}

		@Override
		Map<ResourceLocation, Integer> entityIds() {
			// Only the pig has an entity id; the cow in the first test has none.
			return Map.of(PIG, 3);
		}

		/**
		 * The remaining overrides return fixed false, null, empty or zero values or do nothing;
		 * these tests rely only on the id lookups above.
		 */
		@Override
		boolean shadow() {
			return false;
		}

		@Override
		String packName() {
			return "test";
		}

		@Override
		int dimension() {
			return 0;
		}

		@Override
		ContractPatches.Plan plan() {
			return null;
		}

		@Override
		List<String> sourceCandidates(GuestShaderPack pack, String program) {
			return List.of();
		}

		@Override
		String preprocess(GuestShaderPack pack, String path, ContractProgram program, int stage) {
			return path;
		}

		@Override
		Properties contractProperties(GuestShaderPack pack) {
			return new Properties();
		}

		@Override
		Settings settings() {
			return null;
		}

		@Override
		void begin(GuestRole role, GuestPhase phase) {
		}

		@Override
		void bind(GuestRole role, GuestPhase phase) {
		}

		@Override
		void end() {
		}

		@Override
		int program(GuestRole role) {
			return 0;
		}

		@Override
		int[] drawBuffers(GuestRole role) {
			return new int[0];
		}

		@Override
		void targets(GuestRole role, int[] buffers) {
		}

		@Override
		void materialBlend(GuestRole role, Material material, int[] buffers) {
		}

		@Override
		GuestProgramHandle createProgram(GuestRole role) {
			return null;
		}

		@Override
		void bindResources(GuestRole role, GuestProgramHandle handle, GuestDraw draw, float alphaReference) {
		}

		@Override
		Iterable<Integer> storageBindings() {
			return List.of();
		}

		@Override
		int storageHandle(int binding) {
			return 0;
		}

		@Override
		void restoreStorage() {
		}

		@Override
		boolean emissiveLight() {
			return false;
		}

		@Override
		boolean nativeTessellated() {
			return false;
		}
	}
}
