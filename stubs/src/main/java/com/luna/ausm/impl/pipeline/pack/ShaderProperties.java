// Stand-in for ausm's loaded pack properties: option values, shaders.properties settings and the block/item/entity id tables.
package com.luna.ausm.impl.pipeline.pack;

import com.luna.ausm.api.pipeline.pack.ShaderOption;
import com.luna.ausm.api.pipeline.pack.ShaderRenderSettings;

import java.util.Map;
import java.util.Properties;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public class ShaderProperties {
	/** The option values the sources and properties were evaluated with. */
	public final Map<String, String> options;
	/** The options the pack menu lists, as the option scan found them. */
	public final Map<String, ShaderOption> shaderOptions;
	/** The evaluated shaders.properties. */
	public final Properties properties;
	public final ShaderRenderSettings renderSettings;
	public final ShaderPackDirectives packDirectives;
	public final IdMap blockIds;
	public final IdMap itemIds;
	public final Map<ResourceLocation, Integer> entityIds;

	public ShaderProperties(Map<String, String> options, Map<String, ShaderOption> shaderOptions, Properties properties, ShaderPackDirectives packDirectives,
							IdMap blockIds, IdMap itemIds, Map<ResourceLocation, Integer> entityIds) {
		this.options = options;
		this.shaderOptions = shaderOptions;
		this.properties = properties;
		this.renderSettings = ShaderRenderSettings.from(properties);
		this.packDirectives = packDirectives;
		this.blockIds = blockIds;
		this.itemIds = itemIds;
		this.entityIds = entityIds;
	}

	public Map<String, String> options() {
		return options;
	}

	public ShaderRenderSettings renderSettings() {
		return renderSettings;
	}

	public ShaderPackDirectives packDirectives() {
		return packDirectives;
	}

	public IdMap blockIds() {
		return blockIds;
	}

	public IdMap itemIds() {
		return itemIds;
	}

	public Map<ResourceLocation, Integer> entityIds() {
		return entityIds;
	}

	/**
	 * A block.properties or item.properties table: entry ({@code "<id>"} or {@code "<id>:<meta>"}) to the
	 * pack's id. Entries naming a block or item ({@code minecraft:stone}) are kept under their name.
	 */
	public static final class IdMap {
		public final Map<String, Integer> ids;

		public IdMap(Map<String, Integer> ids) {
			this.ids = ids;
		}

		/** The pack's id for the block state, or -1 when the table does not list it. */
		public int idFor(IBlockState state) {
			Block block = state.func_177230_c();
			return lookup(Block.func_149682_b(block), block.func_176201_c(state));
		}

		/** The pack's id for the stack's item, or -1 when the table does not list it. */
		public int idFor(ItemStack stack) {
			return lookup(Item.func_150891_b(stack.func_77973_b()), stack.func_77960_j());
		}

		private int lookup(int id, int meta) {
			Integer exact = ids.get(id + ":" + meta);
			return exact != null ? exact : ids.getOrDefault(Integer.toString(id), -1);
		}
	}
}
