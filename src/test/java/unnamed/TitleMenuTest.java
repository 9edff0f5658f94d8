package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's jobs, in one game: each test starts from where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	@Test
	public void a_newStoryRestartsTheClockAndRunsEventZero() {
		title();
		GameDriver.call("GameUtils", "setElapsedBase", 9000000); // a clock left at 2.5 h of play
		choose(0);
		waitForMap();
		assertTrue((Integer) GameDriver.call("GameUtils", "getElapsed") < 60000);
		assertEquals(2, ((java.util.Vector<?>) GameDriver.get(GameDriver.runner(), "activePlayers")).size());
		assertEquals(300, GameDriver.get(GameDriver.runner(), "money"));
		assertLeadAt(8, 4);
	}

	@Test
	public void b_continueOpensOnTheLongestSlotAndLoadsIt() {
		Object runner = GameDriver.runner();
		enqueue("save", "3");
		GameDriver.frames(5);
		enqueue("save", "1");
		GameDriver.waitFor("save 1", () -> ((int[]) GameDriver.get(runner, "timeSlots"))[0] > 0);
		enqueue("reset");
		GameDriver.waitFor("a new engine", () -> GameDriver.runner() != runner);
		title();
		int[] times = (int[]) GameDriver.get(GameDriver.runner(), "timeSlots");
		assertTrue(Arrays.toString(times), times[0] > times[2] && times[2] > 0 && times[1] == 0);
		assertEquals("saves found: 继续游戏 preselected", 1, row(0));
		GameDriver.press(GameDriver.OK);
		GameDriver.waitFor("the slot list", () -> list() == 1);
		assertEquals(0, row(1));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.OK);
		Object box = GameDriver.get(GameDriver.runner(), "messages");
		GameDriver.waitFor("无效存档", () -> (Boolean) GameDriver.get(box, "open"));
		assertEquals("无效存档", GameDriver.get(box, "text"));
		GameDriver.waitFor("the box to close", () -> !(Boolean) GameDriver.get(box, "open"));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.OK);
		waitForMap();
		assertEquals(300, GameDriver.get(GameDriver.runner(), "money"));
		assertEquals(2, ((java.util.Vector<?>) GameDriver.get(GameDriver.runner(), "activePlayers")).size());
		assertLeadAt(8, 4);
	}

	@Test
	public void c_helpScrollsAndCloses() {
		title();
		choose(2);
		GameDriver.waitFor("the help text", () -> list() == 2);
		Object screen = titleScreen();
		GameDriver.press(GameDriver.DOWN);
		int pressed = (Integer) GameDriver.get(screen, "scrollOffset");
		assertTrue("down scrolls: " + pressed, pressed < 0);
		GameDriver.hold(GameDriver.DOWN, 12);
		int held = (Integer) GameDriver.get(screen, "scrollOffset");
		assertTrue("a held key repeats: " + held, held < pressed - 2);
		GameDriver.press(GameDriver.UP);
		assertTrue("up scrolls back", (Integer) GameDriver.get(screen, "scrollOffset") > held);
		GameDriver.press(GameDriver.OK);
		GameDriver.waitFor("the main menu", () -> (Integer) GameDriver.get(menu(), "depth") == 0);
	}

	@Test
	public void d_soundLevelsSetTheVolume() {
		title();
		Object player = GameDriver.call("MusicPlayer", "getInstance");
		for (int level : new int[] { 3, 0, 2, 1 }) {
			choose(3);
			GameDriver.waitFor("the sound list", () -> list() == 3);
			assertEquals(GameDriver.staticField("GameView", "soundLevel"), row(1));
			move(1, level);
			GameDriver.press(GameDriver.OK);
			GameDriver.waitFor("the main menu", () -> (Integer) GameDriver.get(menu(), "depth") == 0);
			assertEquals(level * 33, GameDriver.get(player, "volume"));
			assertEquals(level, GameDriver.staticField("GameView", "soundLevel"));
		}
	}

	@Test
	public void e_hideStopsTheMusicAndKeysShowGoesOn() {
		title();
		Object screen = titleScreen(), view = GameDriver.view();
		Object player = GameDriver.call("MusicPlayer", "getInstance");
		assertEquals("0.mid", GameDriver.get(player, "fileName"));
		Display display = Display.getDisplay(GameDriver.midlet());
		GameDriver.call(view, "keyPressed", GameDriver.DOWN);
		assertEquals("down held", 1 << 2, inputState(screen));
		display.setCurrent(new Form("来电"));
		GameDriver.waitFor("the pause", () -> (Boolean) GameDriver.get(view, "paused"));
		assertNull(GameDriver.get(player, "fileName"));
		assertEquals("keys cleared", 0, inputState(screen));
		String stars = Arrays.deepToString((int[][]) GameDriver.get(screen, "starfield"));
		GameDriver.frames(4);
		assertEquals("the loop waits", stars, Arrays.deepToString((int[][]) GameDriver.get(screen, "starfield")));
		display.setCurrent((javax.microedition.lcdui.Displayable) view);
		GameDriver.waitFor("the loop to go on",
				() -> !stars.equals(Arrays.deepToString((int[][]) GameDriver.get(screen, "starfield"))));
	}

	@Test
	public void f_exitSavesTheSoundAndTheNextStartReadsIt() {
		title();
		Object midlet = GameDriver.midlet(), oldClass = GameDriver.runner().getClass();
		int level = (Integer) GameDriver.staticField("GameView", "soundLevel");
		choose(4);
		GameDriver.waitFor("the MIDlet to be destroyed", () -> GameDriver.midlet() != midlet);
		// Start the game again from the emulator's launcher, as a player would.
		GameDriver.call(GameDriver.get(GameDriver.midlet(), "common"), "initMIDlet", true);
		GameDriver.start();
		assertNotSame(midlet, GameDriver.midlet());
		assertNotSame("fresh classes: the level is read, not left over", oldClass, GameDriver.runner().getClass());
		Object sound = GameDriver.call("GameUtils", "loadRecord", "sound");
		assertEquals("[" + level + "]", Arrays.toString((byte[]) sound));
		assertEquals(level, GameDriver.staticField("GameView", "soundLevel"));
		assertEquals(level * 33, GameDriver.get(GameDriver.call("MusicPlayer", "getInstance"), "volume"));
	}

	private static void title() {
		GameDriver.start();
		if (!Boolean.TRUE.equals(GameDriver.get(GameDriver.runner(), "scenes[0].screens[1].active"))) {
			Object runner = GameDriver.runner();
			if (Boolean.TRUE.equals(GameDriver.get(runner, "scenes[4].active"))) {
				enqueue("reset");
			}
			GameDriver.waitFor("the title", () -> GameDriver.runner() != null
					&& Boolean.TRUE.equals(GameDriver.get(GameDriver.runner(), "scenes[0].screens[1].active")));
		}
		// active is set before the screen's own setActive runs; the loading flag drops after it.
		GameDriver.waitFor("the title set up", () -> !(Boolean) GameDriver.get(GameDriver.view(), "loading"));
		GameDriver.waitFor("the main menu", () -> (Integer) GameDriver.get(menu(), "depth") == 0);
	}

	/** Input's key bits (read through a game object: the Canvas is not current while hidden). */
	private static int inputState(Object gameObject) {
		try {
			java.lang.reflect.Field f = Class.forName("unnamed.Input", true, gameObject.getClass().getClassLoader())
					.getDeclaredField("state");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object titleScreen() {
		return GameDriver.get(GameDriver.runner(), "scenes[0].screens[1]");
	}

	private static Object menu() {
		return GameDriver.get(titleScreen(), "menuController");
	}

	private static int list() {
		Object m = menu();
		return ((int[]) GameDriver.get(m, "state"))[(Integer) GameDriver.get(m, "depth") * 4];
	}

	private static int row(int depth) {
		// Fields, not methods: reflective calls repeated in loops fail in the MIDlet class loader.
		return ((int[]) GameDriver.get(menu(), "state"))[depth * 4 + 1];
	}

	private static void move(int depth, int to) {
		while (row(depth) != to) {
			GameDriver.press(row(depth) < to ? GameDriver.DOWN : GameDriver.UP);
		}
	}

	private static void choose(int item) {
		move(0, item);
		GameDriver.press(GameDriver.OK);
	}

	/** Queues a script instruction once the runner is idle, as a script would. */
	private static void enqueue(String... command) {
		Object runner = GameDriver.runner();
		GameDriver.waitFor("an idle runner", () -> (Integer) GameDriver.get(runner, "blockDepth") == 0
				&& (Integer) GameDriver.get(runner, "scriptQueue.size") == 0);
		GameDriver.call(runner, "enqueue", command, false);
	}

	private static void waitForMap() {
		GameDriver.waitFor("the map", () -> GameDriver.runner() != null
				&& (Integer) GameDriver.get(GameDriver.runner(), "currentScene") == 4
				&& (Boolean) GameDriver.get(GameDriver.runner(), "scenes[4].saveAllowed")
				&& (Integer) GameDriver.get(GameDriver.runner(), "blockDepth") == 0);
		assertEquals(0, GameDriver.get(GameDriver.runner(), "scenes[4].mapId"));
	}

	private static void assertLeadAt(int x, int y) {
		Object lead = GameDriver.call(GameDriver.get(GameDriver.runner(), "scenes[4]"), "getSprite", 0);
		assertEquals(x + "," + y, GameDriver.get(lead, "posX") + "," + GameDriver.get(lead, "posY"));
	}
}
