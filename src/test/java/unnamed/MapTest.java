/*
 * Drives the running game through the GameDriver reflection helpers to check the map: walking and
 * blocking, double-tap runs, sprite movement modes, sprite events with paged dialog and choices,
 * doors between maps, the character menu, a scripted cut-scene, the interpreter's if/end/halt and
 * queue order, and save/load. The tests run in name order on one shared game that PartyTest.toMap
 * has brought to map 0. Each test starts from the state the previous one left, so later tests can
 * see, for example, the item 30 flag that g_ sets. The run helper feeds space-split command lines
 * to the runner's queue and returns when the runner is idle. The message and question helpers
 * drive the dialog box with key presses and read what it shows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map (walking, sprites, events, doors), the script interpreter and save/load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	/**
	 * Runs once for the whole class, so no test resets the game; every test repositions the player
	 * itself with msprite where the position matters.
	 */
	@BeforeClass
	public static void toMap() {
		PartyTest.toMap();
	}

	/**
	 * The map is the runner's fifth scene, which is why other checks compare currentScene with 4
	 * to know the map is showing.
	 */
	static Object map() {
		return get(runner(), "scenes[4]");
	}

	/**
	 * Sprite 0 is the player; the result is null when the current map has no sprite with that id,
	 * as with sprite 7 inside map 1 or sprite 8 after the cut-scene.
	 */
	static Object sprite(int id) {
		return call(map(), "getSprite", id);
	}

	/**
	 * Packs cell and facing into one array so assertArrayEquals checks all three at once; the
	 * tests bear out facings 0 up, 1 right, 2 down, 3 left.
	 */
	static int[] cell(Object s) {
		return new int[] { (Integer) get(s, "posX"), (Integer) get(s, "posY"), (Integer) get(s, "facing") };
	}

	/** Runs instructions through the queue and waits until the runner is idle again. */
	static void run(String... lines) {
		Object[] script = new Object[lines.length];
		for (int i = 0; i < lines.length; i++) {
			// Splitting on single spaces turns each line into the token array the runner expects,
			// so a script is an array of String arrays, the same shape i_ builds by hand.
			script[i] = lines[i].split(" ");
		}
		// The false flag appends to the end of the queue; i_ shows that true puts the new commands
		// in front instead.
		call(runner(), "enqueue", script, false);
		waitFor("the script", () -> PartyTest.idle(runner()));
	}

	/** Waits for the dialog box and returns its text once this one box is closed or replaced. */
	static String message() {
		Object box = get(runner(), "messages");
		waitFor("a message", () -> (Boolean) get(box, "open"));
		String text = (String) get(box, "text");
		// The text is compared by reference, so a following box with the same wording still counts
		// as a new message and ends the loop.
		while ((Boolean) get(box, "open") && get(box, "text") == text) {
			// A compact box is never pressed away; the loop only waits frames until it closes or
			// its text changes.
			if (!(Boolean) get(box, "compact")) {
				press(OK);
			}
			frames(1);
		}
		return text;
	}

	/** Pages through a question to its last page, where its options must show inside the box. */
	static void question(Object box, String text) {
		waitFor("the question", () -> ((String) get(box, "text")).endsWith(text));
		for (;;) {
			waitFor("a full page", () -> !(Boolean) get(box, "typing"));
			// A page is the last one only when every character of the text is visible; until then
			// OK turns to the next page.
			if ((Integer) get(box, "visibleChars") == ((String) get(box, "text")).length()) {
				break;
			}
			press(OK);
		}
		// the first option's highlight stands on the box's second line
		int x = (Integer) get(box, "x") + 4, y = (Integer) get(box, "y") + 27;
		// The frame buffer is 128 pixels wide, so y * 128 + x addresses the pixel; it must hold
		// the highlight colour that shows the choice is drawn inside the box.
		assertEquals(0x916c48, paint(box)[y * 128 + x]);
	}

	/** A key press, then a pause long enough not to count as a double tap. */
	static void step(int key) {
		press(key);
		// Seven idle frames keep the next press from forming a double tap, which b_ relies on by
		// pressing twice with no pause.
		frames(7);
	}

	@Test
	public void a_walkIsStoppedByWallsAndSpritesAndTheCameraFollows() {
		Object p = sprite(0);
		// The msprite arguments are id, x, y and facing, so the player stands at (8,4) facing
		// down.
		run("msprite 0 8 4 2");
		frames(2);
		// The camera centres on the player: 8 * 16 + 8 - 64 = 72.
		assertEquals(72, get(map(), "cameraX"));
		for (int i = 0; i < 4; i++) {
			step(LEFT);
		}
		// Four left steps from x 8 reach x 4, and the last key leaves the player facing left (3).
		assertArrayEquals(new int[] { 4, 4, 3 }, cell(p));
		assertEquals(8, get(map(), "cameraX")); // 4 * 16 + 8 - 64
		step(LEFT); // the elder (3,4) blocks
		assertArrayEquals(new int[] { 4, 4, 3 }, cell(p));
		run("msprite 0 7 3 2");
		step(UP); // a wall at (7,2): the player only turns
		assertArrayEquals(new int[] { 7, 3, 0 }, cell(p));
		run("msprite 0 0 0 2");
		// At (0,0) an up step would leave the map, so only the facing changes.
		step(UP); // off the map
		assertArrayEquals(new int[] { 0, 0, 0 }, cell(p));
	}

	@Test
	public void b_doubleTapRunsUntilTheOppositeKeyOrABlock() {
		Object p = sprite(0);
		run("msprite 0 8 4 2");
		press(RIGHT);
		press(RIGHT);
		// A double tap keeps the player running without further presses; the wait only needs it to
		// have passed x 11.
		waitFor("the run", () -> (Integer) get(p, "posX") >= 11);
		press(LEFT);
		frames(10);
		int x = (Integer) get(p, "posX");
		// The opposite key stops the run after the step in progress, so the final x may lie a cell
		// or two beyond 11.
		assertTrue("stopped at " + x, x >= 11 && x < 14);
		frames(10);
		assertEquals(x, get(p, "posX"));
		// The pause separates the earlier stopping LEFT from the next pair, so that pair alone
		// forms the double tap.
		frames(8);
		press(LEFT);
		press(LEFT);
		// This run stops on its own at x 4, since the elder at (3,4) blocks the next cell.
		waitFor("the run to the elder", () -> (Integer) get(p, "posX") == 4);
		frames(10);
		assertArrayEquals(new int[] { 4, 4, 3 }, cell(p));
	}

	@Test
	public void c_spritesMoveByTheirModes() {
		Object guard = sprite(7);
		Object villager = sprite(4);
		Object elder = sprite(1);
		// The guard patrols column 1 between y 5 and y 9; waiting for both ends proves a full
		// round trip.
		waitFor("the guard's round down", () -> (Integer) get(guard, "posY") == 9);
		waitFor("the guard's round back", () -> (Integer) get(guard, "posY") == 5);
		assertEquals(1, get(guard, "posX"));
		int[] start = cell(villager);
		waitFor("the villager to wander", () -> !java.util.Arrays.equals(start, cell(villager)));
		// Only the elder's cell is compared: it never leaves (3,4), while its facing may change.
		assertArrayEquals(new int[] { 3, 4 }, java.util.Arrays.copyOf(cell(elder), 2));
	}

	@Test
	public void d_spriteEventDialogPagesAndChoice() {
		Object r = runner();
		// Facing left at (4,4), the player faces the elder at (3,4), so OK starts the elder's
		// event.
		run("msprite 0 4 4 3");
		press(OK);
		Object box = get(r, "messages");
		waitFor("the elder", () -> (Boolean) get(box, "open"));
		String text = (String) get(box, "text");
		assertEquals("(村长：)年轻人，欢迎来到枫叶村。", text);
		assertEquals(1, get(sprite(1), "facing")); // turned to the player
		// The map stops running while the event owns the screen, and runs again once the runner is
		// idle.
		assertFalse((Boolean) get(map(), "running"));
		// typewriter: the first page fills up two characters a frame and stops short of the end
		waitFor("page 1", () -> !(Boolean) get(box, "typing"));
		// The first page holds fewer characters than the text, so a second OK is needed before the
		// question.
		int page = (Integer) get(box, "visibleChars");
		assertTrue(page > 2 && page < text.length());
		press(OK);
		waitFor("page 2", () -> !(Boolean) get(box, "typing") && (Integer) get(box, "visibleChars") == text.length());
		assertTrue((Boolean) get(box, "open"));
		press(OK);
		question(box, "旅途辛苦了，要我为你们恢复体力吗？");
		// RIGHT moves the highlight to the second option, which the runner records as lastChoice
		// 1.
		press(RIGHT);
		press(OK);
		assertEquals("(村长：)那么，一路小心。", message());
		assertEquals(1, get(r, "lastChoice"));
		waitFor("the map", () -> PartyTest.idle(r));
		assertTrue((Boolean) get(map(), "running"));
	}

	@Test
	public void e_doorChangesMapAndPlacesThePlayer() {
		run("msprite 0 8 4 0");
		step(UP);
		// The first up step goes from (8,4) to (8,3); the second steps onto the door cell.
		step(UP); // the inn door (8,2)
		waitFor("map 1", () -> (Integer) get(map(), "mapId") == 1 && PartyTest.idle(runner()));
		// The door places the player at (4,6) of map 1, facing up, and the map's own sprite list
		// replaces the village's.
		assertArrayEquals(new int[] { 4, 6, 0 }, cell(sprite(0)));
		assertEquals("店主", get(sprite(1), "displayName"));
		assertNull(sprite(7));
		assertEquals(1, get(map(), "viewMode"));
		run("msprite 0 4 3 0");
		press(OK); // the innkeeper
		assertEquals("(店主：)客官，同伴可以在小店歇脚。", message());
		question(get(runner(), "messages"), "那位白魔导士艾琳姑娘，要怎么安排？");
		// RIGHT takes the second option of the innkeeper's question.
		press(RIGHT);
		press(OK);
		assertEquals("艾琳回到了队伍", message()); // 归队, with no 艾琳 on the bench
		waitFor("the inn", () -> PartyTest.idle(runner()));
		run("msprite 0 4 6 2");
		step(DOWN); // the door (4,7) back
		waitFor("map 0", () -> (Integer) get(map(), "mapId") == 0 && PartyTest.idle(runner()));
		// Back through the door, the player lands on (8,3), just below the inn door, facing down.
		assertArrayEquals(new int[] { 8, 3, 2 }, cell(sprite(0)));
		assertEquals("村长", get(sprite(1), "displayName"));
	}

	@Test
	public void f_cancelOpensTheCharacterMenuAndComesBack() {
		Object r = runner();
		press(CANCEL);
		// CANCEL switches to scene 1, the character menu, and the map goes inactive until a second
		// CANCEL returns to scene 4.
		waitFor("the character menu", () -> (Integer) get(r, "currentScene") == 1);
		assertFalse((Boolean) get(map(), "active"));
		press(CANCEL);
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);
		assertTrue((Boolean) get(map(), "active"));
	}

	/** The cut-scene of event 10 runs most commands at once. */
	@Test
	public void g_cutSceneCommands() {
		Object r = runner();
		Object music = call("MusicPlayer", "getInstance");
		// Before the event the hedge cell (12,7) is blocked; after it the same call reports it
		// free.
		assertFalse((Boolean) call(map(), "isFree", 12, 7, null)); // the hedge
		run("msprite 0 8 7 2");
		step(DOWN); // the square (8,8)
		waitFor("black", () -> (Integer) get(r, "blackFrames") > 0);
		// The rest of the cut-scene waits in the queue, and a positive blockDepth holds it while
		// the screen is black.
		assertTrue((Integer) get(r, "scriptQueue.size") > 0 && (Integer) get(r, "blockDepth") > 0);
		assertTrue((Boolean) get(r, "filmMode"));
		assertEquals("4.mid", get(music, "fileName"));
		// During film mode the player's control is swapped for StillMode, so key presses cannot
		// move it.
		assertEquals("StillMode", get(sprite(0), "control").getClass().getSimpleName());
		waitFor("the delay", () -> (Integer) get(r, "delayFrames") > 0);
		Object eileen = sprite(8);
		assertSame(eileen, get(map(), "centerSprite"));
		assertTrue((Integer) get(r, "scriptQueue.size") > 0);
		List<String> texts = new ArrayList<>();
		texts.add(message());
		assertEquals(9, get(eileen, "posY")); // walked 3 cells up by its serial list
		Object firstAction = null;
		boolean hidden = false, shownAgain = false; // show 8 0, then show 8 1
		// Drives the scene frame by frame until the queue is drained and the runner idle,
		// collecting every message and recording whether sprite 8 ever had scriptArgs and was
		// hidden then made visible again.
		while (!PartyTest.idle(r) || (Integer) get(r, "scriptQueue.size") > 0) {
			if (get(eileen, "scriptArgs") != null) {
				firstAction = get(eileen, "scriptArgs");
			}
			boolean visible = (Boolean) get(eileen, "visible");
			hidden |= !visible;
			shownAgain |= visible && hidden;
			if ((Boolean) get(get(r, "messages"), "open")) {
				texts.add(message());
			}
			frames(1);
		}
		// Six boxes in all: the one read before the loop plus five inside it.
		assertEquals(6, texts.size());
		assertEquals("(艾琳：)这是村长托我带来的信物，请收下。", texts.get(1));
		assertEquals("艾琳加入了队伍", texts.get(4));
		assertEquals("(雷恩：)东边的树篱打开了。", texts.get(5));
		assertNotNull(firstAction);
		assertTrue("hidden, then shown again", shownAgain);
		assertNull(sprite(8));
		// Item 30 now counts 1, the flag that keeps the event from running a second time, as the
		// last lines check.
		assertEquals(1, PartyTest.count(30));
		// The party grows to three members when the cut-scene adds one.
		assertEquals(3, ((java.util.Vector<?>) get(r, "activePlayers")).size());
		Object lead = PartyTest.member(0);
		assertEquals(201, ((short[]) get(lead, "equipment"))[0]); // 魔导杖 replaces 铜剑
		assertTrue(java.util.Arrays.toString((short[]) get(lead, "skills")).contains("510"));
		assertTrue((Boolean) call(map(), "isFree", 12, 7, null));
		assertFalse((Boolean) get(r, "filmMode"));
		assertEquals("0.mid", get(music, "fileName"));
		assertSame(sprite(0), get(map(), "centerSprite"));
		assertEquals("ManualMode", get(sprite(0), "control").getClass().getSimpleName());
		// once only: item30 is 1 now
		run("msprite 0 8 7 2");
		step(DOWN);
		frames(4);
		assertTrue(PartyTest.idle(r));
	}

	@Test
	public void h_ifEndNestingAndHalt() {
		Object r = runner();
		set(r, "lastChoice", 1);
		int money = (Integer) get(r, "money");
		run("if choice=1", "if choice=0", "money 1", "if choice=1", "money 2", "end", "end", "money 10", "end",
				"if choice!=1", "money 100", "end", "money 1000");
		assertEquals(money + 1010, get(r, "money"));
		// Halt drops the rest of the script, so only the first 1 is added: 1010 + 1 = 1011.
		run("money 1", "halt", "money 5");
		assertEquals(money + 1011, get(r, "money"));
	}

	@Test
	public void i_enqueuePreserveRunsTheNewFirst() {
		Object r = runner();
		set(r, "blockDepth", 1); // holds the queue
		frames(2);
		int money = (Integer) get(r, "money");
		call(r, "enqueue", new Object[] { new String[] { "money", "1" }, new String[] { "money", "2" } }, false);
		// The true flag puts this command in front of the two already queued, giving the order 3,
		// 1, 2.
		call(r, "enqueue", new String[] { "money", "3" }, true);
		Object q = get(r, "scriptQueue");
		String order = "";
		for (int i = 0; i < 3; i++) {
			order += ((String[]) call(q, "get", i))[1];
		}
		assertEquals("312", order);
		frames(3);
		// Three frames later the money is unchanged, which shows the queue is really held;
		// clearing blockDepth then runs all three: 3 + 1 + 2 = 6.
		assertEquals(money, get(r, "money"));
		set(r, "blockDepth", 0);
		waitFor("the queue", () -> PartyTest.idle(r));
		assertEquals(money + 6, get(r, "money"));
	}

	static byte[] record(String name) {
		// Returns null when no record of that name exists, which is how the refused saves are
		// detected.
		return (byte[]) call("GameUtils", "loadRecord", name);
	}

	@Test
	public void j_saveIsRefusedOnTrailsAndWhereForbiddenAndLoadRestores() {
		Object r = runner();
		// The swamp cell (2,12) refuses saving, so record2 is never written.
		run("msprite 0 2 12 2", "save 2"); // the swamp
		assertNull(record("record2"));
		run("msprite 0 10 6 3");
		set(map(), "saveAllowed", false);
		run("save 3");
		assertNull(record("record3"));
		set(map(), "saveAllowed", true);

		// Player sprite and animation are changed before saving, so load must bring them back.
		run("sanimation 4*2*2", "splayer 2", "save 1");
		assertNotNull(record("record1"));
		// The time record is 30 characters long, and its first ten characters parse to
		// timeSlots[0].
		String time = new String(record("time"));
		assertEquals(30, time.length());
		assertEquals(((int[]) get(r, "timeSlots"))[0], Integer.parseInt(time.substring(0, 10)));
		int money = (Integer) get(r, "money");
		int herbs = PartyTest.count(1);
		int party = ((java.util.Vector<?>) get(r, "activePlayers")).size();

		// Changes money, items, party, looks and map so that each value checked after load 1
		// differs from the saved one.
		run("money 77", "item 1 1", "dplayer 2", "sanimation 4*1*1", "splayer 3", "scene 1 4 6 0");
		assertEquals(1, get(map(), "mapId"));
		run("load 1");
		assertEquals(money, get(r, "money"));
		assertEquals(herbs, PartyTest.count(1));
		assertEquals(party, ((java.util.Vector<?>) get(r, "activePlayers")).size());
		assertEquals("sprite_2", get(r, "playerSprite"));
		assertEquals("4*2*2", get(r, "animationName"));
		Object p = sprite(0);
		assertEquals("sprite_2", get(p, "spriteName"));
		assertSame(call("ResourceManager", "getAnimation", "4*2*2"), get(p, "animation"));
		assertEquals(0, get(map(), "mapId"));
		// Load puts the player back on map 0 at the cell and facing where the save was made.
		assertArrayEquals(new int[] { 10, 6, 3 }, cell(p));
		assertEquals(4, get(r, "currentScene"));
	}
}
