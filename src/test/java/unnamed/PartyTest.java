package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character menu (scene 1), the script commands on the party and the unit rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
	/** From the title by 新的故事 to map 0, once per JVM. */
	static Object toMap() {
		start();
		Object r = runner();
		if (get(r, "scenes[4].saveAllowed") != Boolean.TRUE) {
			waitFor("the title", () -> Boolean.TRUE.equals(get(runner(), "scenes[0].screens[1].active")));
			frames(4);
			press(OK);
		}
		waitFor("the map", () -> idle(runner()) && (Integer) get(runner(), "currentScene") == 4
				&& Boolean.TRUE.equals(get(runner(), "scenes[4].saveAllowed")));
		return runner();
	}

	static boolean idle(Object r) {
		return (Integer) get(r, "scriptQueue.size") == 0 && !(Boolean) get(r, "messages.open")
				&& (Integer) get(r, "blockDepth") == 0;
	}

	/** Waits for the dialog box, returns its text, and closes it (compact ones close by themselves). */
	static String message() {
		Object box = get(runner(), "messages");
		waitFor("a message", () -> (Boolean) get(box, "open"));
		String text = (String) get(box, "text");
		while ((Boolean) get(box, "open")) {
			if (!(Boolean) get(box, "compact")) {
				press(OK);
			}
			frames(1);
		}
		return text;
	}

	static Object member(int i) {
		return ((java.util.Vector<?>) get(runner(), "activePlayers")).elementAt(i);
	}

	static int stat(Object f, int row, int col) {
		return ((int[][]) get(f, "stats"))[row][col];
	}

	static Object item(int id) {
		return ((java.util.Hashtable<?, ?>) staticField("ResourceManager", "items")).get(id);
	}

	static int count(int id) {
		return (Byte) get(item(id), "count");
	}

	static int worn(int id) {
		return (Byte) get(item(id), "limit");
	}

	/** Moves the cursor of a ListMenu down to the row and confirms it. */
	static void pick(Object menu, int row) {
		for (int i = 0; i < 12 && (Integer) get(menu, "cursor") != row; i++) {
			press(DOWN);
		}
		assertEquals(row, get(menu, "cursor"));
		press(OK);
		frames(2);
	}

	static int list(Object menu) {
		return ((int[]) get(menu, "state"))[(Integer) get(menu, "depth") * 4];
	}

	static Object openMenu() {
		Object r = toMap();
		press(CANCEL);
		waitFor("the character menu", () -> (Integer) get(r, "currentScene") == 1);
		return get(r, "scenes[1].menuController");
	}

	@Test
	public void a_menuAttributesEquipItemsMagic() {
		Object r = toMap();
		Object lead = member(0);
		Object menu = openMenu();
		pick(menu, 0); // 属性
		assertEquals(7, list(menu));
		press(RIGHT);
		assertEquals(1, get(r, "scenes[1].attributeCharIndex"));
		press(DOWN);
		assertEquals(1, get(r, "scenes[1].scrollOffset"));
		press(CANCEL);
		assertEquals(0, list(menu));

		pick(menu, 1); // 装备, slot 武 of 雷恩 holds 铜剑 (攻击+5)
		assertEquals(27, stat(lead, 6, 3));
		pick(menu, 0);
		assertEquals(5, list(menu));
		pick(menu, 0); // 卸下当前的装备
		assertEquals(22, stat(lead, 6, 3));
		assertEquals(0, worn(200));
		assertEquals(0, ((short[]) get(lead, "equipment"))[0]);
		pick(menu, 0);
		pick(menu, 1); // 铜剑, now in the list
		assertEquals(27, stat(lead, 6, 3));
		assertEquals(1, worn(200));
		press(CANCEL);

		call(lead, "setStat", 3, 0, 10, true);
		pick(menu, 2); // 物品: 药草 on 雷恩
		assertEquals(2, list(menu));
		pick(menu, 0);
		assertEquals(6, list(menu));
		pick(menu, 0);
		assertEquals(110, stat(lead, 3, 0));
		assertEquals(2, count(1));
		press(CANCEL);

		call(r, "setPlayerState", 1, true, 500); // 治疗术: power 40, cost 5
		pick(menu, 3); // 魔法
		pick(menu, 0);
		pick(menu, 0);
		assertEquals(15, stat(lead, 5, 0));
		assertEquals(120, stat(lead, 3, 0));
		press(CANCEL);
		press(CANCEL);
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);
	}

	@Test
	public void b_menuSaveLoadQuit() {
		Object r = toMap();
		Object lead = member(0);
		Object pos = call(get(r, "scenes[4]"), "getSprite", 0);
		Object menu = openMenu();
		set(pos, "posX", 2); // the swamp trail refuses saving
		set(pos, "posY", 12);
		pick(menu, 4);
		pick(menu, 0);
		assertEquals("此处不行", message());
		set(pos, "posX", 8);
		set(pos, "posY", 4);
		call(lead, "setStat", 3, 0, 33, true);
		pick(menu, 0);
		assertEquals("存档完成", message());
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);

		call(lead, "setStat", 3, 0, 7, true);
		call("ResourceManager", "addItem", 1, 4);
		menu = openMenu();
		pick(menu, 5); // 读档
		pick(menu, 1);
		assertEquals("无效存档", message());
		pick(menu, 0);
		waitFor("the loaded map", () -> (Integer) get(runner(), "currentScene") == 4 && idle(runner()));
		Object loaded = member(0);
		assertEquals(33, stat(loaded, 3, 0));
		assertEquals(27, stat(loaded, 6, 3));
		assertEquals(200, ((short[]) get(loaded, "equipment"))[0]);
		assertEquals(1, worn(200));
		assertEquals(2, count(1));

		menu = openMenu();
		pick(menu, 6); // 退出 asks 确定/取消; 取消 goes back
		assertEquals(8, list(menu));
		pick(menu, 1);
		frames(2);
		assertEquals(0, list(menu));
		press(CANCEL);
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);
	}

	@Test
	public void c_scriptCommandsOnTheParty() {
		Object r = toMap();
		java.util.Vector<?> party = (java.util.Vector<?>) get(r, "activePlayers");
		java.util.Vector<?> bench = (java.util.Vector<?>) get(r, "benchedPlayers");
		call(r, "enqueue", new Object[] { new String[] { "aplayer", "3" }, new String[] { "aplayer", "4" },
				new String[] { "aplayer", "1" }, new String[] { "fplayer", "3" }, new String[] { "aplayer", "3" } }, false);
		waitFor("the commands", () -> idle(r));
		assertEquals(3, party.size());
		assertEquals(1, bench.size());
		call(r, "enqueue", new Object[] { new String[] { "jplayer", "3" }, new String[] { "dplayer", "4" },
				new String[] { "equip", "2", "201" }, new String[] { "state", "5", "-1" },
				new String[] { "magic", "0", "2", "516" }, new String[] { "magic", "1", "2", "500" } }, false);
		waitFor("the commands", () -> idle(r));
		assertEquals(0, bench.size());
		assertEquals(3, party.size());
		assertEquals(3, get(member(2), "id"));
		Object lina = member(1);
		assertEquals(5, stat(lina, 3, 0));
		assertEquals(70, stat(lina, 5, 0)); // refilled to 60 + 10 from 魔导杖
		assertEquals(32, stat(lina, 7, 3));
		assertEquals(1, worn(201));
		short[] skills = (short[]) get(lina, "skills");
		assertEquals(500, skills[0]); // 516 was removed, 500 took the free slot
		assertEquals(513, skills[1]);
		call(r, "enqueue", new String[] { "state", "-1", "-1" }, false);
		waitFor("the commands", () -> idle(r));
		assertEquals(80, stat(lina, 3, 0));
	}

	@Test
	public void d_statsEquipAndUseRules() {
		toMap();
		Object f = member(0);
		call(f, "setStat", 6, 2, 150, true); // column 3 = (c0 + c1) * c2 / 100
		assertEquals((22 + 5) * 150 / 100, stat(f, 6, 3));
		call(f, "setStat", 6, 2, 100, true);
		call(f, "setStat", 3, 0, 999, true); // HP stays within the maximum
		assertEquals(stat(f, 2, 3), stat(f, 3, 0));

		call("ResourceManager", "addItem", 202, 1);
		call(f, "equip", item(202), true); // replaces 铜剑 in slot 武
		assertEquals(0, worn(200));
		assertEquals(1, worn(202));
		assertEquals(22 + 15, stat(f, 6, 3));
		assertEquals(10 + 5, stat(f, 11, 3));
		call(f, "equip", item(200), false); // not worn: ignored
		assertEquals(1, worn(202));
		call(f, "equip", item(202), false);
		assertEquals(22, stat(f, 6, 3));
		assertEquals(10, stat(f, 11, 3));
		assertEquals(0, worn(202));

		call(f, "setStat", 3, 0, 50, true);
		call(f, "useItem", item(3)); // 凤凰之羽 does nothing to the living
		assertEquals(50, stat(f, 3, 0));
		call(f, "setStat", 3, 0, 0, true);
		set(f, "dead", true);
		call(f, "useItem", item(1)); // 药草 does nothing to the fallen
		assertEquals(0, stat(f, 3, 0));
		call(f, "useItem", item(3));
		assertFalse((Boolean) get(f, "dead"));
		assertEquals(100, stat(f, 3, 0));
		assertTrue((Boolean) get(f, "onField"));
	}
}
