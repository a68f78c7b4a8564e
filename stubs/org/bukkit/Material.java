// Stand-in for Bukkit's Material: the 1.7 blocks and items this project uses, with their ids.
package org.bukkit;

public enum Material {
	/**
	 * Only these constants exist, so valueOf of any other Bukkit name throws here.
	 */
	AIR(0), STONE(1), GRASS(2), DIRT(3), BEDROCK(7), WATER(8), STATIONARY_WATER(9), DISPENSER(23),
	LONG_GRASS(31), TORCH(50), CHEST(54), FURNACE(61), SIGN_POST(63), LADDER(65), WALL_SIGN(68),
	LEVER(69), REDSTONE_TORCH_ON(76), STONE_BUTTON(77), SNOW(78), ENDER_STONE(121), BEACON(138);

	private final int id;

	Material(int id){ this.id = id; }

	public int getId(){ return id; }
	public static Material getMaterial(int id){
		for(Material m: values())
			if(m.id == id)
				return m;
		return null;
	}
}
