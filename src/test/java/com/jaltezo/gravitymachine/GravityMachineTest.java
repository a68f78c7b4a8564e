/*
 * Runs the plug-in end to end on the test server that Example.start builds. Each test gets an
 * empty plugins folder and a new server, then drives crafting, placing, lever clicks, block
 * breaks, liquid flow and restarts through Example's helpers. It checks the resulting blocks,
 * player messages and locations, GravityMachine's static fields and the saved machines.yml.
 * machines() reads the live "load" list, so placements and removals show up in it at once.
 */
package com.jaltezo.gravitymachine;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.Lever;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import example.Example;

/** Each test starts a stand-in server with ground up to y 9 and the default config.yml: 3 uses, lift 10, radius 5. */
public class GravityMachineTest {

	/**
	 * A new folder for each test, deleted afterwards, so config.yml and machines.yml never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File plugins;
	private World world;
	private Server server;
	private Player alice;

	@Before
	public void start() throws Exception {
		plugins = folder.newFolder();
		world = new World("world", 10);
		// onEnable reassigns GravityMachine's static fields and replaces the "load" list, so
		// nothing from an earlier test leaks in.
		server = Example.start(plugins, world);
		// At 2.5,2.5, alice is about 3.5 blocks from a machine at 0,0, inside radius 5, so a lift
		// carries her along.
		alice = player("alice", 2.5, 2.5, true);
	}

	/**
	 * Players stand at y 10, just above the ground. Op or not is what the permission tests vary.
	 */
	private Player player(String name, double x, double z, boolean op){
		Player p = new Player(name, new Location(world, x, 10, z));
		p.setOp(op);
		return p;
	}
	private Block block(int x, int y, int z){ return world.getBlockAt(x, y, z); }
	private boolean placeMachine(Player p, int x, int z){
		// The plug-in's recipe is the only one added, so next() yields it and its result is the
		// Gravity Machine item.
		p.setItemInHand(server.recipeIterator().next().getResult());
		return Example.place(p, block(x, 10, z));
	}
	private ArrayList<Machine> machines(){ return GravityMachine.machineMap.get("load"); }
	private String lastMessage(Player p){ return p.getMessages().get(p.getMessages().size() - 1); }

	@Test
	public void startWritesAndReadsTheConfigAndStopSavesTheMachines() throws Exception {
		File data = new File(plugins, "GravityMachine");
		// Must be the very instance the server loaded, showing the instanceof lookup found it.
		assertSame(server.getPluginManager().getPlugin("WorldGuard"), GravityMachine.WGApi);
		assertEquals(ChatColor.GOLD + "Gravity Machine", server.recipeIterator().next().getResult().getItemMeta().getDisplayName());
		// CHEST comes from materials-to-place-last in the default config.
		assertTrue(GravityMachine.materialsToPlaceLast.contains(Material.CHEST));
		// Disabling runs onDisable, which writes Data/machines.yml even when no machine exists.
		server.getPluginManager().disablePlugins();
		assertTrue(new File(data, "Data/machines.yml").exists());

		File config = new File(data, "config.yml");
		// Changes only the machine-uses line, so every other key keeps its default.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace("machine-uses: 3", "machine-uses: 7").getBytes(StandardCharsets.UTF_8));
		// A restart on the same folder keeps the edited file, so 7 is read and shows in the item's
		// lore.
		server = Example.start(plugins, world);
		assertEquals(7, GravityMachine.machineUses);
		assertEquals(ChatColor.GRAY + "Uses left: " + ChatColor.GREEN + 7, GravityMachine.gravityMachineItem.getItemMeta().getLore().get(1));
	}

	@Test
	public void craftingNeedsTheCreatePermission(){
		// alice is op, so the CraftItemEvent goes through and she holds the item with 3 uses.
		assertTrue(Example.craft(alice, server.recipeIterator().next()));
		assertEquals(ChatColor.GRAY + "Uses left: " + ChatColor.GREEN + 3, alice.getItemInHand().getItemMeta().getLore().get(1));
		Player bob = player("bob", 20, 20, false);
		// bob is not op, so the craft is cancelled, his hand stays empty and he is told why.
		assertFalse(Example.craft(bob, server.recipeIterator().next()));
		assertNull(bob.getItemInHand());
		assertEquals(ChatColor.RED + "You are not authorized to create gravity machines.", lastMessage(bob));
	}

	@Test
	public void placingBuildsTheMachine(){
		// A machine is a base of end stone at y 10, a beacon on top at y 11 and a lever on the
		// north side at z -1, attached to face south toward the base.
		assertTrue(placeMachine(alice, 0, 0));
		assertEquals(Material.ENDER_STONE, block(0, 10, 0).getType());
		assertEquals(Material.BEACON, block(0, 11, 0).getType());
		assertEquals(Material.LEVER, block(0, 10, -1).getType());
		assertEquals(BlockFace.SOUTH, ((Lever) block(0, 10, -1).getState().getData()).getAttachedFace());
		assertEquals("alice", machines().get(0).owner);
		assertEquals(0, machines().get(0).timesUsed);
	}

	@Test
	public void placingIsRefusedWithoutRoomOrPermissionAndPlainBeaconsAreIgnored(){
		// Stone where the beacon would go blocks the machine. Example.place then restores the
		// block, so 5,10,5 is air again.
		block(5, 11, 5).setType(Material.STONE);
		assertFalse(placeMachine(alice, 5, 5));
		assertEquals(Material.AIR, block(5, 10, 5).getType());
		assertEquals(ChatColor.RED + "The gravity machine cannot be set up here. The area is not clear.", lastMessage(alice));
		// With all four sides taken there is no room for the lever, so placing fails.
		for(BlockFace face: new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST})
			block(10, 10, 10).getRelative(face).setType(Material.STONE);
		assertFalse(placeMachine(alice, 10, 10));

		// With only north blocked, the lever goes east at 21,10,20 and hangs on the base's side,
		// which is face west.
		block(20, 10, 19).setType(Material.STONE);
		assertTrue(placeMachine(alice, 20, 20));
		assertEquals(BlockFace.WEST, ((Lever) block(21, 10, 20).getState().getData()).getAttachedFace());

		Player bob = player("bob", 30, 30, false);
		assertFalse(placeMachine(bob, 30, 30));
		assertEquals(ChatColor.RED + "You are not authorized to create gravity machines.", lastMessage(bob));
		// An ordinary beacon builds no machine: nothing is added above it and the list still holds
		// only the machine at 20,20.
		alice.setItemInHand(new ItemStack(Material.BEACON));
		assertTrue(Example.place(alice, block(40, 10, 40)));
		assertEquals(Material.AIR, block(40, 11, 40).getType());
		assertEquals(1, machines().size());
	}

	@Test
	public void pullingTheLeverLiftsTheLandWithItsChestsAndEntities() throws Exception {
		placeMachine(alice, 0, 0);
		// Stone inside the disc is lifted by 10, from 0,7,0 to 0,17,0, and leaves air behind.
		block(0, 7, 0).setType(Material.STONE);
		// Bedrock is neither moved nor copied 10 up.
		block(1, 8, 0).setType(Material.BEDROCK);
		// A chest with 5 torches at 1,10,1 should reach 1,20,1 with its contents.
		block(1, 10, 1).setType(Material.CHEST);
		ItemStack[] contents = new ItemStack[27];
		contents[0] = new ItemStack(Material.TORCH, 5);
		((Chest) block(1, 10, 1).getState()).getInventory().setContents(contents);
		Player bob = player("bob", 7.5, 0.5, false);

		// Right-clicking the lever at 0,10,-1 turns the machine on.
		Example.rightClick(alice, block(0, 10, -1));

		assertEquals(Material.STONE, block(0, 17, 0).getType());
		assertEquals(Material.AIR, block(0, 7, 0).getType());
		assertEquals(Material.BEDROCK, block(1, 8, 0).getType());
		assertEquals(Material.AIR, block(1, 18, 0).getType());
		// The base goes from y 10 to y 20, which is heightOfLevitation 10 above.
		assertEquals(Material.ENDER_STONE, block(0, 20, 0).getType());
		assertEquals(Material.BEACON, block(0, 21, 0).getType());
		assertEquals(BlockFace.SOUTH, ((Lever) block(0, 20, -1).getState().getData()).getAttachedFace());
		assertEquals(5, ((Chest) block(1, 20, 1).getState()).getInventory().getContents()[0].getAmount());
		// Inside the disc alice keeps her x and z and rises from y 10 to y 20.
		assertEquals(new Location(world, 2.5, 20, 2.5), alice.getLocation());
		// bob's raised spot is outside the lifted disc, so he is set back where he stood
		assertEquals(new Location(world, 7.5, 10, 0.5), bob.getLocation());
		// Although outside the disc, bob is still told, so the notice reaches further than radius
		// 5.
		assertEquals(ChatColor.GRAY + "alice has turned on a gravity machine near you!", bob.getMessages().get(0));
		// The stored lever position follows the lift, so the next click must be at 0,20,-1.
		assertEquals(new Location(world, 0, 20, -1), machines().get(0).getLeverLocation());
		assertEquals(1, machines().get(0).timesUsed);
		// Each use is written to log.txt under the owner's name.
		assertTrue(new String(Files.readAllBytes(GravityMachine.logFile.toPath()), StandardCharsets.UTF_8).contains("alice turned on a Gravity Machine"));

		// Right after the lift alice takes no damage.
		assertTrue(Example.call(new EntityDamageEvent(alice)).isCancelled());
		// After 20 scheduler ticks that protection has ended.
		Example.tick(server, 20);
		assertFalse(Example.call(new EntityDamageEvent(alice)).isCancelled());
	}

	@Test
	public void liftIsRefusedInAnotherOwnersRegionAndWithoutTheUsePermission(){
		// carol owns the ground under the first machine and the air the second one would lift into
		WorldGuardPlugin worldGuard = (WorldGuardPlugin) server.getPluginManager().getPlugin("WorldGuard");
		// This region covers the ground from y 0 to 9 around the first machine.
		worldGuard.addRegion("carol", new Location(world, -20, 0, -20), new Location(world, 20, 9, 20));
		// This region lies over x 80 to 120, above the second machine's ground.
		worldGuard.addRegion("carol", new Location(world, 80, 22, -20), new Location(world, 120, 60, 20));
		// Runs twice, for x 0 and x 100.
		for(int x = 0; x <= 100; x += 100){
			placeMachine(alice, x, 0);
			Example.rightClick(alice, block(x, 10, -1));
			assertEquals(ChatColor.RED + "The gravity machine did not activate because there are protected blocks in the area.", lastMessage(alice));
			// A refused lift moves nothing: the beacon stays at y 11 and the dirt at y 9.
			assertEquals(Material.BEACON, block(x, 11, 0).getType());
			assertEquals(Material.DIRT, block(x, 9, 0).getType());
		}
		// The flag is cleared again after the refusal.
		assertFalse(machines().get(0).inProgress);

		Player bob = player("bob", 3, 3, false);
		// bob is not op, so clicking is refused and the use count stays 0.
		Example.rightClick(bob, block(0, 10, -1));
		assertEquals(ChatColor.RED + "You are not authorized to use gravity machines.", lastMessage(bob));
		assertEquals(0, machines().get(0).timesUsed);
	}

	@Test
	public void theLastUseWearsTheMachineOut(){
		placeMachine(alice, 0, 0);
		// The lever rises 10 with each use, so clicks go to y 10, 20 and 30. With 3 uses the third
		// wears the machine out.
		for(int i = 0; i < 3; i++)
			Example.rightClick(alice, block(0, 10 + 10 * i, -1));
		// Three lifts raise the dirt at y 9 by 30 to y 39. The machine itself is gone at y 40 and
		// 41.
		assertEquals(Material.DIRT, block(2, 39, 2).getType());
		assertEquals(Material.AIR, block(0, 40, 0).getType());
		assertEquals(Material.AIR, block(0, 41, 0).getType());
		assertEquals(Material.AIR, block(0, 40, -1).getType());
		assertEquals(ChatColor.GRAY + GravityMachine.breakMessage, lastMessage(alice));
		// A worn-out machine is also dropped from the list.
		assertTrue(machines().isEmpty());
	}

	@Test
	public void breakingTheBaseGivesTheMachineBackWithItsUsesLeft(){
		placeMachine(alice, 0, 0);
		// Neither the beacon nor the lever can be broken, and bob cannot break alice's base.
		assertFalse(Example.breakBlock(alice, block(0, 11, 0)));
		assertFalse(Example.breakBlock(alice, block(0, 10, -1)));
		assertFalse(Example.breakBlock(player("bob", 3, 3, false), block(0, 10, 0)));
		assertEquals(Material.ENDER_STONE, block(0, 10, 0).getType());
		assertEquals(Material.BEACON, block(0, 11, 0).getType());
		Example.rightClick(alice, block(0, 10, -1));

		// Breaking the raised base clears the beacon and the lever as well, and drops the item.
		Example.breakBlock(alice, block(0, 20, 0));
		assertEquals(Material.AIR, block(0, 20, 0).getType());
		assertEquals(Material.AIR, block(0, 21, 0).getType());
		assertEquals(Material.AIR, block(0, 20, -1).getType());
		ArrayList<Item> drops = new ArrayList<Item>();
		for(Entity e: world.getEntities())
			if(e instanceof Item)
				drops.add((Item) e);
		assertEquals(1, drops.size());
		ItemStack dropped = drops.get(0).getItemStack();
		// One of 3 uses is spent, so the drop shows 2 left.
		assertEquals(ChatColor.GRAY + "Uses left: " + ChatColor.GREEN + 2, dropped.getItemMeta().getLore().get(1));

		alice.setItemInHand(dropped);
		assertTrue(Example.place(alice, block(30, 10, 30)));
		// Placing the dropped item starts the new machine at 3 - 2 = 1 use. The broken one was
		// removed, so it is index 0.
		assertEquals(1, machines().get(0).timesUsed);
		// A creative-mode break drops nothing, so only the earlier drop remains.
		alice.setGameMode(GameMode.CREATIVE);
		Example.breakBlock(alice, block(30, 10, 30));
		assertEquals(1, world.getEntities().stream().filter(e -> e instanceof Item).count());
	}

	@Test
	public void flowingLiquidCannotWashALeverAway(){
		placeMachine(alice, 0, 0);
		// Flow into the lever's block is cancelled; flow into any other block goes on.
		assertTrue(Example.call(new BlockFromToEvent(block(0, 10, -2), block(0, 10, -1))).isCancelled());
		assertFalse(Example.call(new BlockFromToEvent(block(0, 10, -2), block(0, 10, -3))).isCancelled());
	}

	@Test
	public void machinesSurviveARestartUnderTheirOwners() throws Exception {
		// alice lifts her machine once. bob places three machines at x 30, 40 and 50 and breaks
		// the one at 50.
		placeMachine(alice, 0, 0);
		Example.rightClick(alice, block(0, 10, -1));
		Player bob = player("bob", 30, 30, true);
		for(int x = 30; x <= 50; x += 10)
			placeMachine(bob, x, 0);
		Example.breakBlock(bob, block(50, 10, 0));
		server.getPluginManager().disablePlugins();

		File machineFile = new File(plugins, "GravityMachine/Data/machines.yml");
		YamlConfiguration saved = YamlConfiguration.loadConfiguration(machineFile);
		// Positions are saved as world name and block coordinates, keyed by owner and a number
		// from 1.
		assertEquals("world,0,20,0", saved.getString("machines.alice.1.baseLocation"));
		assertEquals("world,0,21,0", saved.getString("machines.alice.1.beaconLocation"));
		assertEquals("world,0,20,-1", saved.getString("machines.alice.1.leverLocation"));
		assertEquals(12, saved.getInt("machines.alice.1.topHeight"));
		assertEquals(1, saved.getInt("machines.alice.1.timesUsed"));
		assertNotNull(saved.get("machines.bob.2"));
		// The broken machine is not saved, so bob has only entries 1 and 2.
		assertNull(saved.get("machines.bob.3"));

		// a machine in a world that is not loaded is left out and does not stop the next save
		for(String part: new String[]{"base", "beacon", "lever"})
			saved.set("machines.dave.1."+part+"Location", "nether,0,10,0");
		// dave's machine is in "nether", which this server does not have.
		saved.save(machineFile);
		server = Example.start(plugins, world);
		// alice's one machine and bob's two load; dave's is skipped.
		assertEquals(3, machines().size());
		// The lever was saved at 0,20,-1, so this click lifts again: the beacon goes to y 31 and
		// the count to 2.
		Example.rightClick(alice, block(0, 20, -1));
		assertEquals(Material.BEACON, block(0, 31, 0).getType());
		assertEquals(2, machines().get(0).timesUsed);
		server.getPluginManager().disablePlugins();
		// The second save still writes alice's new count after dave's entry was skipped.
		assertEquals(2, YamlConfiguration.loadConfiguration(machineFile).getInt("machines.alice.1.timesUsed"));
	}

	@Test
	public void shapeHelpersFillTheirShapesWithTheHeldMaterial(){
		// Built directly, without registering it, just to call the shape helpers.
		MachineListener listener = new MachineListener(GravityMachine.plugin);
		alice.setItemInHand(new ItemStack(Material.STONE));
		// With radius 3 at y 30, 74 stone blocks are placed. They reach down to 0,27,0 and out to
		// -3,30,0, but not 0,31,0 or 3,30,0.
		listener.createHemiSphere(alice, new Location(world, 0, 30, 0), 3);
		assertTrue(lastMessage(alice).startsWith("Replaced 74 blocks"));
		assertEquals(Material.STONE, block(0, 27, 0).getType());
		assertEquals(Material.STONE, block(-3, 30, 0).getType());
		assertEquals(Material.AIR, block(0, 31, 0).getType());
		assertEquals(Material.AIR, block(3, 30, 0).getType());

		// With radius 2 and height 3 at 20,30,0, 33 blocks are placed over y 30 to 32. That
		// includes 18,30,0 but not 22,30,0, and the helper also reports a highest level of 10.
		listener.createCylinder(alice, new Location(world, 20, 30, 0), 2, 3);
		assertTrue(lastMessage(alice).startsWith("Replaced 33 blocks"));
		assertTrue(alice.getMessages().contains("The highest block in the circular area is at level 10"));
		assertEquals(Material.STONE, block(20, 32, 0).getType());
		assertEquals(Material.STONE, block(18, 30, 0).getType());
		assertEquals(Material.AIR, block(20, 33, 0).getType());
		assertEquals(Material.AIR, block(22, 30, 0).getType());
	}
}
