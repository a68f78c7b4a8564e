// The example: a stand-in server plays the host's part, loading the plug-in and turning a player's actions into its events.
package example;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;

import com.jaltezo.gravitymachine.GravityMachine;

public class Example {

	/** A server on the world with WorldGuard and this plug-in, loaded from their plugin.yml and enabled. */
	public static Server start(File pluginsFolder, World world){
		Server server = new Server(pluginsFolder);
		server.getWorlds().add(world);
		PluginManager pm = server.getPluginManager();
		pm.enablePlugin(pm.loadPlugin(new ByteArrayInputStream("{name: WorldGuard, main: com.sk89q.worldguard.bukkit.WorldGuardPlugin}".getBytes())));
		pm.enablePlugin(pm.loadPlugin(Example.class.getResourceAsStream("/plugin.yml")));
		return server;
	}

	/** The player takes the result of a recipe, unless a plug-in denies it. */
	public static boolean craft(Player player, Recipe recipe){
		CraftItemEvent event = call(new CraftItemEvent(recipe, player));
		if(!event.isCancelled())
			player.setItemInHand(recipe.getResult());
		return !event.isCancelled();
	}

	/** The held item is set at the block, and taken back when a plug-in cancels the placing. */
	public static boolean place(Player player, Block block){
		BlockState replaced = block.getState();
		// The held stack is not used up here, unlike a real server in survival mode.
		block.setType(player.getItemInHand().getType());
		BlockPlaceEvent event = call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), player.getItemInHand(), player));
		if(event.isCancelled())
			replaced.update(true);
		return !event.isCancelled();
	}

	public static void rightClick(Player player, Block block){
		call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
	}

	/** The block turns to air unless a plug-in cancels the break. */
	public static boolean breakBlock(Player player, Block block){
		BlockBreakEvent event = call(new BlockBreakEvent(block, player));
		// Nothing drops on a break here, unlike a real server, which drops the block's items in
		// survival.
		if(!event.isCancelled())
			block.setType(Material.AIR);
		return !event.isCancelled();
	}

	public static void tick(Server server, int ticks){
		for(int i = 0; i < ticks; i++)
			server.getScheduler().tick();
	}

	/** Fires the event at the plug-ins, as the server does, and hands it back. */
	public static <E extends Event> E call(E event){
		Bukkit.getPluginManager().callEvent(event);
		return event;
	}

	public static void main(String[] args){
		World world = new World("world", 64);
		Server server = start(new File("target/example-server/plugins"), world);
		Player steve = new Player("Steve", new Location(world, 2.5, 64, 2.5));
		steve.setOp(true);
		craft(steve, server.recipeIterator().next());
		Block base = world.getBlockAt(0, 64, 0);
		System.out.println("Steve places the machine: " + place(steve, base));
		System.out.println("Base " + base.getType() + ", above it " + base.getRelative(BlockFace.UP).getType() + ", north of it " + base.getRelative(BlockFace.NORTH).getType());
		rightClick(steve, base.getRelative(BlockFace.NORTH));
		tick(server, 20);
		int height = GravityMachine.heightOfLevitation;
		Block raised = world.getBlockAt(0, 64 + height, 0);
		System.out.println("Lifted by " + height + ": base " + raised.getType() + " at " + raised.getLocation() + ", the ground block 3,63,0 now "
				+ world.getBlockAt(3, 63, 0).getType() + " and 3," + (63 + height) + ",0 " + world.getBlockAt(3, 63 + height, 0).getType() + ", Steve at " + steve.getLocation());
		breakBlock(steve, raised);
		System.out.println("Steve breaks the base: base " + raised.getType() + ", beacon " + raised.getRelative(BlockFace.UP).getType() + ", lever " + raised.getRelative(BlockFace.NORTH).getType());
		for(Entity e: world.getEntities())
			if(e instanceof Item)
				System.out.println("Dropped: " + ((Item) e).getItemStack().getItemMeta().getDisplayName() + " " + ((Item) e).getItemStack().getItemMeta().getLore());
		server.getPluginManager().disablePlugins();
		System.out.println("Steve was told:");
		for(String message: steve.getMessages())
			System.out.println("  " + message);
	}
}
