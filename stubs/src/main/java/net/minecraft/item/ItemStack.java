// Stand-in for Minecraft 1.12.2's ItemStack: an item, a count and a metadata (damage) value.
package net.minecraft.item;

public final class ItemStack {
	/** EMPTY */
	public static final ItemStack field_190927_a = new ItemStack((Item) null);

	private final Item item;
	/** stackSize */
	public int field_77994_a;
	/** itemDamage */
	public int field_77991_e;

	public ItemStack(Item item) {
		this(item, 1, 0);
	}

	public ItemStack(Item item, int count, int meta) {
		this.item = item;
		field_77994_a = count;
		field_77991_e = meta;
	}

	/** getItem */
	public Item func_77973_b() {
		// Gives null for the empty stack; the game gives air.
		return item;
	}

	/** getMetadata */
	public int func_77960_j() {
		return field_77991_e;
	}

	/** isEmpty */
	public boolean func_190926_b() {
		return item == null || field_77994_a <= 0;
	}
}
