/*
 * Derives the shader-pack tags for one draw group. The constructor records the group's render
 * identity, whether an identity-less block-state mesh carries any block state, and the pack
 * identities and item taken from the model wrappers. tag resolves these against a GuestHost into a
 * main tag, an item tag, an entity key and borrowed block fields, and caches them until a
 * different host is passed. kind, itemTag and castsShadow all go through that cache, so entityKey
 * and the borrowed fields only hold values after one of them has run.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.CommonCrumbling;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.embed.RenderIdentity;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.model.BlockStateMesh;
import dev.engine_room.flywheel.lib.model.ItemTaggedModel;
import dev.engine_room.flywheel.lib.model.PackIdentity;
import dev.engine_room.flywheel.lib.model.PackTaggedModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

final class GuestDrawMetadata {
    private static final ResourceLocation CURRENT_PLAYER = new ResourceLocation("minecraft", "current_player");
    private final RenderIdentity identity;
    private final boolean borrowedBlock;
    private final List<PackIdentity> identities;
    private final ItemStack item;
    private final Material material;
    /**
     * The borrowed values are reset to 0 on each recompute in tag and are set only when a block
     * pack identity claims the tag.
     */
    int borrowedRenderType;
    int borrowedMetadata;
    int borrowedEmission;
    /**
     * Host that the cached tag, itemTag and entityKey were computed for; it is null until the
     * first tag call, so the first call with a non-null host computes.
     */
    private GuestHost owner;
    private int tag;
    private int itemTag;
    private ResourceLocation entityKey;
    /**
     * Built lazily by material(true) and reused afterwards.
     */
    private Material damageMaterial;

    GuestDrawMetadata(GroupKey<?> key, Material material, Mesh mesh, Model model) {
        this.material = material;
        this.identity = key.environment().identity();
        var blockStateMesh = BlockStateMesh.find(mesh);
        boolean blocks = false;
        // The scan runs only when the environment has no identity. Stepping by 4 checks vertices
        // 0, 4, 8 and so on, and stops at the first non-null block state; a mesh of 8 vertices
        // checks vertices 0 and 4.
        if (identity == null && blockStateMesh != null) {
            for (int i = 0; i < mesh.vertexCount(); i += 4) {
                if (blockStateMesh.blockState(i) != null) {
                    blocks = true;
                    break;
                }
            }
        }
        borrowedBlock = blocks;

        var identities = new ArrayList<PackIdentity>();
        ItemStack item = ItemStack.field_190927_a;
        // Peels wrappers from the outside in, so identities accumulate in that order. Each
        // ItemTaggedModel overwrites item, so the innermost one wins, and the loop ends at the
        // first model of another type.
        while (true) {
            if (model instanceof PackTaggedModel wrapper) {
                identities.addAll(wrapper.identities());
                model = wrapper.delegate();
            } else if (model instanceof ItemTaggedModel wrapper) {
                item = new ItemStack(wrapper.item(), 1, wrapper.metadata());
                model = wrapper.delegate();
            } else {
                break;
            }
        }
        // A frozen copy, so the list cannot change between tag recomputations.
        this.identities = List.copyOf(identities);
        this.item = item;
    }

    /**
     * Returns the cached tag when called again with the same host. Otherwise it recomputes
     * everything from the identity first, then lets pack identities override that in list order.
     */
    int tag(GuestHost pack) {
        if (owner == pack) {
            return tag;
        }
        // Cleared up front so a recompute for a new host never keeps values borrowed under the
        // previous one.
        borrowedEmission = 0;
        borrowedMetadata = 0;
        borrowedRenderType = 0;
        int tag = 0;
        int itemTag = 0;
        ResourceLocation entityKey = identity == null ? null : identity.entity();
        if (identity != null) {
            int id = 0;
            if (identity.block() != null) {
                id = pack.blockId(identity.block());
            } else if (identity.entity() != null) {
                // For the local player the pack's CURRENT_PLAYER entry is preferred when present;
                // an entity missing from the map yields id 0.
                var lookupKey = identity.localPlayer() && pack.entityIds().containsKey(CURRENT_PLAYER) ? CURRENT_PLAYER : identity.entity();
                id = pack.entityIds().getOrDefault(lookupKey, 0);
            }
            tag = TaggedEnvironment.tag(identity.kind(), id);
        } else if (borrowedBlock) {
            // Meshes that only carry block states get kind 5 with id -1 rather than a real block
            // id.
            tag = TaggedEnvironment.tag(5, -1);
        }
        // Set once an identity claimed the tag, so later block and entity identities are skipped.
        boolean claimed = false;
        for (var packIdentity : identities) {
            if (packIdentity instanceof PackIdentity.OfItem id) {
                // Only the first item identity that resolves to a nonzero item id sets itemTag.
                // Unresolved ones leave it 0, so the next item identity is tried.
                if (itemTag != 0) {
                    continue;
                }
                var registryItem = Item.func_111206_d(id.item().toString());
                if (registryItem != null) {
                    var stack = new ItemStack(registryItem);
                    int itemId = pack.itemId(stack);
                    if (itemId != 0) {
                        itemTag = TaggedEnvironment.tag(3, itemId);
                    }
                }
                continue;
            }
            if (claimed) {
                continue;
            }
            // A block identity claims only if the host knows the state (nonzero id). It then
            // borrows the state's render type ordinal, metadata and func_185906_d value, and drops
            // any entity key.
            if (packIdentity instanceof PackIdentity.OfBlock id) {
                var state = id.state();
                int blockId = pack.blockId(state);
                if (blockId != 0) {
                    tag = TaggedEnvironment.tag(5, blockId);
                    borrowedRenderType = state.func_185901_i().ordinal();
                    borrowedMetadata = state.func_177230_c().func_176201_c(state);
                    borrowedEmission = state.func_185906_d();
                    entityKey = null;
                    claimed = true;
                }
                continue;
            }
            if (packIdentity instanceof PackIdentity.OfEntity id) {
                int entityId = pack.entityIds().getOrDefault(id.entity(), 0);
                if (entityId != 0) {
                    tag = TaggedEnvironment.tag(TaggedEnvironment.ENTITY, entityId);
                    entityKey = id.entity();
                    claimed = true;
                }
                continue;
            }
            if (packIdentity instanceof PackIdentity.OfProgram id) {
                // The program name is mapped before the skip check below, so an unknown name
                // throws even where the identity would be skipped. The exception leaves owner
                // unchanged, so the next call recomputes.
                int kind = switch (id.program()) {
                    case "spidereyes" -> 6;
                    case "entities_translucent" -> 7;
                    case "entities" -> 8;
                    default -> throw new IllegalArgumentException("Unknown shaderpack program identity " + id.program());
                };
                // Without its own entity, a program identity can only re-kind a tag that is
                // already an entity tag, and it keeps that tag's id. For example, an entity tag
                // with id 12 and program "entities" becomes kind 8 with id 12.
                if (id.entity() == null && !TaggedEnvironment.isEntity(tag)) {
                    continue;
                }
                int entityId = id.entity() == null ? TaggedEnvironment.id(tag) : pack.entityIds().getOrDefault(id.entity(), 0);
                tag = TaggedEnvironment.tag(kind, entityId);
                if (id.entity() != null) {
                    entityKey = id.entity();
                }
                claimed = true;
            }
        }
        // Falls back to the item from an ItemTaggedModel only when no item identity resolved.
        // Block items get kind 4 with the block id of the state for the stack's metadata; other
        // items get kind 3 with the item id.
        if (itemTag == 0 && !item.func_190926_b()) {
            if (item.func_77973_b() instanceof ItemBlock blockItem) {
                itemTag = TaggedEnvironment.tag(4,
                        pack.blockId(blockItem.func_179223_d().func_176203_a(item.func_77960_j())));
            } else {
                itemTag = TaggedEnvironment.tag(3, pack.itemId(item));
            }
        }
        // Results are committed and owner is set only after the whole walk completes.
        this.tag = tag;
        this.itemTag = itemTag;
        this.entityKey = entityKey;
        owner = pack;
        return tag;
    }

    /**
     * May trigger a recompute through tag.
     */
    int kind(GuestHost pack) {
        return TaggedEnvironment.kind(tag(pack));
    }

    int itemTag(GuestHost pack) {
        // Called only for its caching side effect, which fills itemTag for this host.
        tag(pack);
        return itemTag;
    }

    /**
     * Value from the last tag computation; null before any computation, or when a block identity
     * claimed the tag.
     */
    ResourceLocation entityKey() {
        return entityKey;
    }

    /**
     * The crumbling variant is built once from material's properties via CommonCrumbling and then
     * reused.
     */
    Material material(boolean crumbling) {
        if (!crumbling) {
            return material;
        }
        if (damageMaterial == null) {
            var builder = SimpleMaterial.builder();
            CommonCrumbling.applyCrumblingProperties(builder, material);
            damageMaterial = builder.build();
        }
        return damageMaterial;
    }

    /**
     * Checks run in order. Additive and lightning transparency never cast, and glint casts only if
     * the host's contracts include SHADOW_GLINT. Kind 5 always casts, entities follow the player
     * or entity setting, block entities cast if shadowBlockEntities is set or if
     * shadowLightBlockEntities is set and the block's func_185906_d value is positive, and
     * anything else casts.
     */
    boolean castsShadow(GuestHost pack) {
        var transparency = material.transparency();
        if (transparency == Transparency.ADDITIVE || transparency == Transparency.LIGHTNING) {
            return false;
        }
        if (transparency == Transparency.GLINT && !pack.contracts().has(ContractProgram.SHADOW_GLINT)) {
            return false;
        }
        int kind = kind(pack);
        var settings = pack.settings();
        if (kind == 5) {
            return true;
        } else if (TaggedEnvironment.isEntity(tag(pack))) {
            // The player setting applies only when the identity is non-null and marked as the
            // local player.
            return identity == null || !identity.localPlayer() ? settings.shadowEntities() : settings.shadowPlayer();
        } else if (kind == TaggedEnvironment.BLOCK_ENTITY) {
            return settings.shadowBlockEntities() || settings.shadowLightBlockEntities() && identity.block().func_185906_d() > 0;
        }
        return true;
    }
}
