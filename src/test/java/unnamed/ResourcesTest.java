package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music, items and money through the scripts, and the item rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {
	// Fields, not calls: after 15 reflective calls of one method the JVM defines an accessor in
	// the emulator's class loader, which fails.
	private static Object music() {
		return GameDriver.staticField("MusicPlayer", "instance");
	}

	private static Object track() {
		return GameDriver.get(music(), "fileName");
	}

	private static void waitTrack(String file, int loop) {
		GameDriver.waitFor(file, () -> file.equals(track()));
		assertEquals(loop, GameDriver.get(music(), "loopCount"));
	}

	private static Object item(int id) {
		return ((java.util.Hashtable<?, ?>) GameDriver.staticField("ResourceManager", "items")).get(id);
	}

	private static int count(int id) {
		return ((Number) GameDriver.get(item(id), "count")).intValue();
	}

	/** Runs script lines as an event would, and waits until the queue is empty. */
	private static void script(String... lines) {
		enqueue(lines);
		Object runner = GameDriver.runner();
		GameDriver.waitFor("the script", () -> ((Number) GameDriver.get(runner, "scriptQueue.size")).intValue() == 0);
		GameDriver.frames(2);
	}

	private static void enqueue(String... lines) {
		Object[] cmds = new Object[lines.length];
		for (int i = 0; i < lines.length; i++) {
			cmds[i] = lines[i].split(" ");
		}
		Object runner = GameDriver.runner();
		GameDriver.call(runner, "enqueue", cmds, false);
	}

	/** From the title, "新的故事" (event 0) up to the map, with the dialog closed. */
	private static void newGame() {
		Object runner = GameDriver.runner();
		if (Integer.valueOf(4).equals(GameDriver.get(runner, "currentScene"))) {
			return;
		}
		GameDriver.waitFor("the title", () -> Boolean.TRUE.equals(GameDriver.get(runner, "scenes[0].screens[1].active")));
		Object menu = GameDriver.get(runner, "scenes[0].screens[1].menuController");
		GameDriver.waitFor("新的故事", () -> {
			if (!Integer.valueOf(0).equals(GameDriver.get(menu, "cursor"))) {
				GameDriver.press(GameDriver.UP);
			}
			return Integer.valueOf(0).equals(GameDriver.get(menu, "cursor"));
		});
		GameDriver.press(GameDriver.OK);
		GameDriver.waitFor("the map", () -> Integer.valueOf(4).equals(GameDriver.get(runner, "currentScene"))
				&& ((Number) GameDriver.get(runner, "blockDepth")).intValue() == 0
				&& ((Number) GameDriver.get(runner, "scriptQueue.size")).intValue() == 0);
	}

	/** Presses confirm until the condition holds (dialogs, battle log, attack and target lists). */
	private static void confirmUntil(String what, GameDriver.Condition c) {
		GameDriver.waitFor(what, () -> {
			if (!c.holds()) {
				GameDriver.press(GameDriver.OK);
			}
			return c.holds();
		});
	}

	@Test
	public void a_titleMusicLoopsAndVolumeZeroStopsItUntilALevelIsChosen() {
		GameDriver.start();
		Object runner = GameDriver.runner();
		GameDriver.waitFor("the title", () -> Boolean.TRUE.equals(GameDriver.get(runner, "scenes[0].screens[1].active")));
		waitTrack("0.mid", -1);
		// 声音 (row 3), then the level list: row 0 = silent
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.OK);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.OK);
		assertEquals(0, GameDriver.staticField("GameView", "soundLevel"));
		assertEquals(0, GameDriver.get(music(), "volume"));
		assertNull("volume 0 stops the player", GameDriver.get(music(), "player"));
		// the menu is back on 声音: open it again, level 1
		GameDriver.press(GameDriver.OK);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.OK);
		assertEquals(1, GameDriver.staticField("GameView", "soundLevel"));
		GameDriver.waitFor("the title music to come back", () -> GameDriver.get(music(), "player") != null);
		assertEquals("0.mid", track());
	}

	@Test
	public void b_itemsAndMoneyThroughTheScripts() {
		GameDriver.start();
		newGame();
		Object runner = GameDriver.runner();
		// event 0 gives 300 gold, 3 药草, 1 魔法药水
		assertEquals(300, GameDriver.get(runner, "money"));
		assertEquals(3, count(1));
		assertEquals(1, count(5));
		script("item 1 8", "item 5 -1", "money -120");
		assertEquals("a stack stops at 9", 9, count(1));
		assertEquals(0, count(5));
		assertEquals(180, GameDriver.get(runner, "money"));
	}

	@Test
	public void d_fightMusicVictoryAndTheMapTrackComingBack() {
		GameDriver.start();
		newGame();
		Object runner = GameDriver.runner();
		waitTrack("0.mid", -1);
		// event 6: the bandits, with lines before and after the battle
		enqueue("trigger 6");
		GameDriver.waitFor("the fight", () -> Integer.valueOf(3).equals(GameDriver.get(runner, "currentScene")));
		waitTrack("4.mid", -1);
		Vector<?> party = (Vector<?>) GameDriver.get(runner, "activePlayers");
		for (Object member : party) {
			GameDriver.call(member, "setStat", 6, 0, 999, true);
		}
		confirmUntil("the battle track", () -> "1.mid".equals(track()));
		confirmUntil("the victory", () -> "3.mid".equals(track()));
		assertEquals(1, GameDriver.get(music(), "loopCount"));
		confirmUntil("the map", () -> Integer.valueOf(4).equals(GameDriver.get(runner, "currentScene")));
		waitTrack("0.mid", -1);
		// a fight of type 1 plays 2.mid
		enqueue("fight 1 0 1 1 101");
		GameDriver.waitFor("the fight", () -> Integer.valueOf(3).equals(GameDriver.get(runner, "currentScene")));
		waitTrack("2.mid", -1);
	}

	@Test
	public void c_soundCommands() {
		GameDriver.start();
		newGame();
		script("psound 3.mid 2");
		assertEquals("3.mid", track());
		assertEquals(2, GameDriver.get(music(), "loopCount"));
		script("ssound");
		assertNull(track());
		// headless, a wav fails to load and is dropped at once: muted, the request stays visible
		Object volume = GameDriver.get(music(), "volume");
		GameDriver.set(music(), "volume", 0);
		script("csound 1");
		assertEquals("1.wav", track());
		assertEquals(1, GameDriver.get(music(), "loopCount"));
		GameDriver.set(music(), "volume", volume);
		// back to the map's track, as event 10 does
		script("psound 0.mid -1");
	}

	@Test
	public void e_itemRules() {
		GameDriver.start();
		// item.bin as the loader holds it
		Object sword = item(202);
		assertEquals(10, ((Number) GameDriver.get(sword, "type")).intValue());
		assertEquals("圣者之剑", GameDriver.get(sword, "name"));
		assertEquals(600, ((Number) GameDriver.get(sword, "price")).intValue());
		assertArrayEquals(new short[] { 6, 0, 1 }, (short[]) GameDriver.get(sword, "icons"));
		assertArrayEquals(new short[] { 0, 1, 0, 6, 15, 11, 5 }, (short[]) GameDriver.get(sword, "params"));
		// unknown ids: null, and adding to one does nothing
		assertNull(item(999));
		GameDriver.call("ResourceManager", "addItem", 999, 1);
		// counts stay within 0..9
		GameDriver.call("ResourceManager", "addItem", 4, 20);
		assertEquals(9, count(4));
		GameDriver.call("ResourceManager", "addItem", 4, -20);
		assertEquals(0, count(4));
		// collectItems: the given type order, only what is held
		GameDriver.call("ResourceManager", "addItem", 4, 1);
		GameDriver.call("ResourceManager", "addItem", 2, 1);
		Vector<Object> out = new Vector<>();
		GameDriver.call("ResourceManager", "collectItems", new short[] { 3, 1 }, out, 3);
		assertEquals(2, out.size());
		assertEquals(item(4), out.get(0));
		assertEquals(item(2), out.get(1));
		assertEquals(3, ((Number) GameDriver.get(out.get(0), "target")).intValue());
		GameDriver.call("ResourceManager", "addItem", 4, -1);
		GameDriver.call("ResourceManager", "collectItems", new short[] { 3, 1 }, out, 3);
		assertEquals(1, out.size());
		assertNotNull(out.get(0));
		assertEquals(item(2), out.get(0));
	}
}
