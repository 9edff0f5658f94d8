/*
 * Drives real fights through the emulator with GameDriver and reads the fight scene's fields by
 * reflection. nextTurn is the loop the tests share. It records each new turn owner in turns,
 * copies log lines into log and confirms them, and closes messages. It returns when a party member
 * can choose, or null once the scene changes. The test methods run in name order on one shared
 * game, so each starts from toMap and edits stats or drops before acting to fix the outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;
import static unnamed.PartyTest.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight scene (scene 3) as the bandit (event 6) and the script "fight" start it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Cleared by fight, so they hold only the current fight.
	 */
	static final List<String> log = new ArrayList<>();
	static final List<String> turns = new ArrayList<>();
	/**
	 * A fighter is added to turns only when turnFighter changes to it, not on every frame of its
	 * turn.
	 */
	static Object lastTurn;

	static Object scene() {
		return get(runner(), "scenes[3]");
	}

	static Object fighter(int uid) {
		return get(scene(), "fighters.items[" + uid + "]");
	}

	/**
	 * Dismisses logs and lines until a party member's menu is up (returns it) or the fight is left
	 * (returns null).
	 */
	static Object nextTurn() {
		Object r = runner();
		Object scene = scene();
		// One minute in all, since a whole fight can span many turns.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Object turn = get(scene, "turnFighter");
			if (turn != null && turn != lastTurn) {
				turns.add((String) get(turn, "name"));
			}
			lastTurn = turn;
			if ((Integer) get(r, "currentScene") != 3) {
				return null;
			}
			if ((Boolean) get(r, "messages.open")) {
				message();
			} else if ((Integer) get(scene, "logLines.size") > 0) {
				// At most the first four lines are copied before OK dismisses them.
				for (int i = 0; i < 4 && i < (Integer) get(scene, "logLines.size"); i++) {
					log.add((String) get(scene, "logLines.items[" + i + "]"));
				}
				press(OK);
			} else {
				Object a = get(scene, "actor");
				// A menu counts as ready only when the actor is a party member, no action is
				// picked, and no message is queued or still timing; otherwise one frame passes.
				if (a != null && !(Boolean) get(a, "isEnemy") && (Integer) get(scene, "actionType") == 0
						&& (Integer) get(scene, "messageQueue.size") == 0 && (Integer) get(scene, "messageTimer") == 0) {
					return a;
				}
				frames(1);
			}
		}
		throw new AssertionError("the fight did not go on");
	}

	/** Attacks with every member until the fight is left. */
	static void attackToTheEnd() {
		Object menu = get(scene(), "menu");
		while (nextTurn() != null) {
			// Two picks: the first menu row, then the first target.
			pick(menu, 0);
			pick(menu, 0);
		}
	}

	static void fight(String... args) {
		Object r = toMap();
		log.clear();
		turns.clear();
		// The varargs become {args, false} for enqueue; the wait ends once scene 3 is current.
		call(r, "enqueue", args, false);
		waitFor("the fight", () -> (Integer) get(r, "currentScene") == 3);
	}

	@Test
	public void a_banditFightWonWithAttackMagicItemAndLevelUps() {
		Object r = toMap();
		Object rein = member(0);
		Object lina = member(1);
		int[][] s = (int[][]) get(rein, "stats");
		s[0][0] = s[0][3] = 2; // 20 of the 50 exp of level 2: this fight's 30 makes level 3
		s[1][0] = 50;
		s[1][4] = 20;
		// The drop and stat edits below come after the fight starts, because fighter reads the
		// fight scene's fighter list.
		fight("trigger", "6");
		((short[]) get(fighter(2), "drops"))[1] = 100; // the slime drops a 药草
		((short[]) get(fighter(3), "drops"))[1] = 0;
		((short[]) get(fighter(3), "drops"))[3] = 0;
		s[11][3] = ((int[][]) get(fighter(2), "stats"))[12][3] = 0; // no critical hit, no dodge: the slash plays
		Object menu = get(scene(), "menu");

		assertSame(rein, nextTurn());
		assertTrue(log.contains("史莱姆出现了") && log.contains("野狼出现了"));
		pick(menu, 3); // 逃跑 does nothing in fight type 0
		assertSame(rein, nextTurn());
		pick(menu, 0); // 攻击 the slime
		pick(menu, 0);
		assertSame(lina, nextTurn());
		assertEquals("the slash is gone once it ends", 0, ((byte[]) get(scene(), "effectFrame")).length);
		pick(menu, 1); // 魔法: 冰箭术 (cost 4) on the first enemy
		pick(menu, 0);
		pick(menu, 0);
		nextTurn();
		assertEquals(56, stat(lina, 5, 0));
		pick(menu, 2); // 物品: 药草 on 雷恩
		pick(menu, 0);
		pick(menu, 0);
		nextTurn();
		assertEquals(2, count(1));
		attackToTheEnd();
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4 && idle(r));

		// The first three recorded turns give the order: the wolf, then 雷恩, then 莉娜.
		assertEquals("野狼 雷恩 莉娜", String.join(" ", turns.subList(0, 3)));
		assertTrue(log.toString(), log.containsAll(java.util.Arrays.asList("战斗胜利", "获得经验30点", "雷恩(等级提升", "习得(重斩",
				"莉娜(等级提升", "获得银币20枚", "获得物品(药草")));
		assertEquals(1, get(r, "fightResult"));
		assertEquals(300 + 20 + 50, get(r, "money"));
		assertEquals(3, count(1));
		assertEquals(3, stat(rein, 0, 0));
		// Integer division: 120 + 480/90 + 1 = 120 + 5 + 1 = 126.
		assertEquals(120 + 120 * 4 / 90 + 1, stat(rein, 2, 0));
		assertEquals(stat(rein, 2, 3), stat(rein, 3, 0));
		assertEquals(523, ((short[]) get(rein, "skills"))[0]);
		assertEquals(2, stat(lina, 0, 0));
		assertEquals(85, stat(lina, 2, 0));
		assertEquals(85, stat(lina, 3, 0));
		assertEquals(12, stat(lina, 6, 0));
		assertEquals(0, stat(lina, 1, 4));
		assertEquals("0.mid", get(call("MusicPlayer", "getInstance"), "fileName"));
	}

	@Test
	public void b_fleeInFightType1() {
		// The stat edits that follow are made before the first turn, so the result of 逃跑 is fixed.
		fight("fight", "1", "0", "1", "1", "101");
		((int[][]) get(fighter(2), "stats"))[13][3] = 0;
		((int[][]) get(fighter(0), "stats"))[13][3] = 100;
		((int[][]) get(fighter(1), "stats"))[13][3] = 100;
		nextTurn();
		pick(get(scene(), "menu"), 3);
		// null means the scene left 3 while nextTurn waited.
		assertEquals(null, nextTurn());
		assertTrue(log.contains("逃离战斗"));
		assertEquals(0, get(runner(), "fightResult"));
	}

	@Test
	public void bb_reviveAllItemRaisesTheFallenAndTheMageJumpsPastItsGroup() {
		Object r = toMap();
		call(r, "enqueue", new String[] { "item", "4", "1" }, false); // 女神之泪, kind 3
		fight("fight", "0", "0", "1", "1", "105"); // 暗黑法师: -3 514 517 526 0
		Object rein = member(0), lina = member(1), mage = fighter(2);
		set(lina, "dead", true);
		((int[][]) get(lina, "stats"))[3][0] = 0;
		Object menu = get(scene(), "menu");
		// A one-element array so the lambda can write to it.
		int[] seen = { -1 };
		Runnable look = () -> {
			if (seen[0] < 0 && turns.contains("暗黑法师")) {
				// skillIndex is read on the first check that finds the mage in turns, that is,
				// right after its first turn.
				seen[0] = (Integer) get(mage, "skillIndex");
			}
		};
		assertSame(rein, nextTurn());
		look.run();
		pick(menu, 2);
		java.util.Vector<?> items = (java.util.Vector<?>) get(scene(), "itemList");
		int row = 0;
		// Searches for the 女神之泪 row because its position depends on what else is held.
		while (!"女神之泪".equals(get(items.elementAt(row), "name"))) {
			row++;
		}
		pick(menu, row);
		pick(menu, 0);
		nextTurn();
		look.run();
		assertFalse("莉娜 revived", (Boolean) get(lina, "dead"));
		while (seen[0] < 0) {
			pick(menu, 0);
			pick(menu, 0);
			nextTurn();
			look.run();
		}
		assertEquals("one of the group, then the entry after it", 4, seen[0]);
		((int[][]) get(mage, "stats"))[3][0] = 1;
		attackToTheEnd();
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);
	}

	@Test
	public void c_defeatGoesToStage02AndBackToTheMapWhenTheLevelIs0() {
		Object r = toMap();
		call(r, "enqueue", new String[] { "state", "1", "-1" }, false);
		fight("fight", "0", "0", "1", "1", "106");
		attackToTheEnd();
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);
		assertTrue(log.contains("战斗失败"));
		// The two fights differ only in their third argument, 0 and then 1; after the first loss
		// the map returns, and after the second, scene 0.
		assertEquals(2, get(r, "scenes[0].enterArg"));
		assertEquals(0, get(r, "fightResult"));

		call(r, "enqueue", new String[] { "state", "1", "-1" }, false);
		fight("fight", "0", "1", "1", "1", "106");
		attackToTheEnd();
		waitFor("stage 0 2", () -> (Integer) get(r, "currentScene") == 0);
		assertEquals(2, get(r, "scenes[0].enterArg"));
	}
}
