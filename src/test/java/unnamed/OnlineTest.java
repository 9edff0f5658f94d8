/*
 * Exercises the network features of one running game against a stubs.GameServer: the shop reached
 * from a crystal on the map, upload and download through the archive screens, the duel lobby and
 * its battles, and finally an unreachable server and an unknown member. The tests run in name
 * order and depend on each other: c_ loads what b_ uploaded, da_ and e_ continue the battle d_
 * starts, and f_ and g_ begin in the lobby e_ returns to. Helpers read a screen's state, step,
 * message and rows by reflection and drive it with key presses. rival and poll act as a second
 * client that posts binary frames straight to the server, and a daemon thread keeps the network
 * worker's poll interval short.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/**
 * The online shop, the save archive and the duel against the server stand-in on port 80,
 * in one game. The worker's 5 s poll is cut to 0.2 s to keep the run short.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	/**
	 * The member id registered with the server in setUp and written into the game's member record
	 * in a_.
	 */
	static final String MEMBER = "13800000000";
	/**
	 * Shared by all tests; h_ stops it and replaces it with a fresh server that knows no members.
	 */
	static GameServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		// The server must be listening before the game starts so the first connection finds it.
		server = new GameServer();
		server.start(80);
		server.addMember(MEMBER);
		start();
		// A daemon thread, so the endless fastPolls loop cannot keep the JVM alive after the
		// tests.
		Thread fast = new Thread(OnlineTest::fastPolls);
		fast.setDaemon(true);
		fast.start();
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	@Test
	public void a_shopFromTheCrystalBuysOncePaidAndTakesFromTheStore() throws Exception {
		toMap();
		setMember(MEMBER);
		// walkTo moves along x before y, so these waypoints go round corners to (10,10), where
		// DOWN turns the player to face the crystal.
		for (int[] step : new int[][] { { 8, 7 }, { 10, 7 }, { 10, 10 } }) {
			walkTo(step[0], step[1]);
		}
		press(DOWN);
		press(OK);
		// The crystal's dialog offers a choice; option 0 opens screen 3, the shop.
		pick(0);
		Object shop = screen(3);
		waitFor("the notice", () -> state(shop) == 0 && active(shop));
		assertTrue(msg(shop).contains("会员"));
		press(OK);
		waitFor("connected", () -> state(shop) == 1 && step(shop) == 2);
		assertTrue(msg(shop), msg(shop).contains("在线商店"));
		press(OK);
		waitFor("the class list", () -> state(shop) == 5 && step(shop) == 4);
		assertEquals("星级装备", cell(shop, 0, 1));
		// Searches the top 40 rows of the 128-pixel-wide frame for the highlight colour that marks
		// the selected tab.
		assertTrue("购买的物品 highlighted", java.util.Arrays.stream(paint(shop), 0, 40 * 128).anyMatch(c -> c == 0xfff082));
		// The third row of the class list is the store, where bought goods wait to be taken.
		assertEquals("store", cell(shop, 2, 0));
		press(OK);
		waitFor("the goods of class 1", () -> step(shop) == 4 && "1".equals(get(shop, "classID")));
		assertEquals("星辰剑", cell(shop, 0, 1));
		assertEquals(5, cell(shop, 0, 3));
		// Column 4 holds the item id, 240, which ResourceManager.getItem is asked for later.
		assertEquals(240, cell(shop, 0, 4));
		press(OK);
		waitFor("the buy menu", () -> step(shop) == 5);
		press(OK);
		// The server refuses the purchase until the member has paid for goods g1; server.pay marks
		// it paid, and the same OK then succeeds.
		waitFor("the refusal", () -> state(shop) == 6 && step(shop) == 3);
		assertTrue("unpaid", msg(shop).startsWith("@操作失败$"));
		server.pay(MEMBER, "g1");
		press(OK);
		waitFor("the purchase", () -> step(shop) == 3 && msg(shop).startsWith("@操作成功$"));
		press(OK);
		waitFor("the goods again", () -> state(shop) == 5 && step(shop) == 4);
		press(CANCEL);
		waitFor("the class list", () -> step(shop) == 4 && (Boolean) get(shop, "topLevel"));
		// Two DOWNs move from the first class to the store row.
		press(DOWN);
		press(DOWN);
		press(OK);
		waitFor("the store", () -> step(shop) == 4 && "store".equals(get(shop, "classID")));
		assertEquals(1, ((Object[]) get(shop, "rows")).length);
		assertEquals("星辰剑", cell(shop, 0, 1));
		// The sword is not in the inventory until it is taken from the store.
		assertEquals(null, call("ResourceManager", "getItem", 240));
		press(OK);
		waitFor("the take menu", () -> step(shop) == 5);
		press(OK);
		waitFor("the item", () -> state(shop) == 6 && step(shop) == 3);
		Object item = call("ResourceManager", "getItem", 240);
		assertEquals("星辰剑", get(item, "name"));
		assertEquals((byte) 1, get(item, "count"));
		assertEquals((short) 3, ((short[]) get(item, "icons"))[2]);
		press(CANCEL);
		waitForMap();
	}

	@Test
	public void b_uploadStripsEquipmentWithoutStarsThenResets() throws Exception {
		// Queued one at a time, each waiting for an idle runner; money 477 adds to the new game's
		// 300, giving the 777 that c_ reads back after the download.
		enqueue("equip", "1", "240");
		enqueue("item", "203", "1");
		enqueue("equip", "1", "203");
		enqueue("money", "477");
		waitFor("the equipment", () -> worn(1).contains("240") && worn(1).contains("203"));
		// Kept to detect the rebuilt game: after the upload a new runner appears.
		Object old = runner();
		enqueue("stage", "0", "4");
		Object up = archive(4);
		assertEquals("上传当前进度", name(get(up, "menuItems"), 0));
		press(OK);
		waitFor("the upload", () -> state(up) == 3 && step(up) == 3);
		assertEquals("上传存档成功||(确定键)继续", msg(up));
		// Equipment without stars is taken off before the upload: 203 leaves the slot and returns
		// to the bag, while the bought 240 stays worn.
		assertEquals("[240, 0, 0, 0, 0]", worn(1));
		assertEquals((byte) 1, get(call("ResourceManager", "getItem", 203), "count"));
		// The server keeps uploaded saves keyed by member id.
		byte[] saved = (byte[]) ((java.util.Map<?, ?>) get(server, "saves")).get(MEMBER);
		assertTrue(saved.length > 100);
		press(OK);
		waitFor("the title", () -> runner() != old && runner() != null
				&& Boolean.TRUE.equals(get(runner(), "scenes[0].screens[1].active")));
	}

	@Test
	public void c_downloadLoadsTheUploadedSaveThenTriggersEventOne() throws Exception {
		// A new game: 300 money and the starting equipment prove the upload did not change the
		// local save.
		toMap();
		assertEquals(300, get(runner(), "money"));
		assertEquals("[200, 0, 0, 0, 0]", worn(1));
		enqueue("stage", "0", "5");
		Object down = archive(5);
		assertEquals("下载前章进度", name(get(down, "menuItems"), 0));
		press(OK);
		waitFor("the download", () -> state(down) == 3 && step(down) == 3);
		assertEquals("下载存档成功||(确定键)继续", msg(down));
		// a reply longer than one read comes whole
		((java.util.Map<String, byte[]>) get(server, "saves")).put(MEMBER, new byte[20000]);
		Object whole = call(staticField("NetworkWorker", "instance"), "openStream",
				"http://127.0.0.1/3gnpc_rc/servlet/rc_1/WapServlet?action=download&type=1", null, false);
		// available() reports the full body, 20000 bytes plus one, which shows openStream reads a
		// long reply to its end.
		assertEquals(1 + 20000, ((InputStream) whole).available());
		assertEquals(777, get(runner(), "money"));
		assertEquals("[240, 0, 0, 0, 0]", worn(1));
		assertEquals((byte) 1, get(call("ResourceManager", "getItem", 203), "count"));
		assertEquals("星辰剑", get(call("ResourceManager", "getItem", 240), "name"));
		press(OK);
		Object box = get(runner(), "messages");
		waitFor("存档已载入", () -> "存档已载入".equals(get(box, "text")) && (Boolean) get(box, "open"));
		waitForMap();
	}

	@Test
	public void d_duelLobbyNamesThePlayerAndMatchesWithTheStandIn() throws Exception {
		enqueue("stage", "0", "6");
		Object duel = duel();
		waitFor("connected", () -> state(duel) == 1 && step(duel) == 2);
		assertTrue(msg(duel), msg(duel).contains("对战服务器"));
		press(OK);
		waitFor("the name entry", () -> state(duel) == 5);
		// OK types the letter under the cursor; each RIGHT moves one key, giving a, b, c, and
		// CANCEL deletes the last character.
		press(OK);
		press(RIGHT);
		press(OK);
		press(RIGHT);
		press(OK);
		assertEquals("abc", typed(duel));
		press(CANCEL);
		assertEquals("ab", typed(duel));
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		// The cursor position is encoded as row * 10 + col; four DOWNs from the top-left key reach
		// row 4, column 0.
		assertEquals("on '@'", 40, (Integer) get(duel, "cursorRow") * 10 + (Integer) get(duel, "cursorCol"));
		press(OK);
		waitFor("the lobby", () -> state(duel) == 7);
		// The server stores the entered name for this member.
		assertEquals("ab", get(((java.util.Map<?, ?>) get(server, "byMember")).get(MEMBER), "name"));
		// the name entered stays in the box: delete it, then '@' with no name is 系统速配
		press(CANCEL);
		press(CANCEL);
		assertEquals("", typed(duel));
		press(UP);
		press(OK);
		waitFor("the match", () -> state(duel) == 10);
		// An empty target name selects the system match.
		assertEquals("系统速配", "", get(duel, "targetName"));
		waitFor("the battle", () -> active(screen(7)));
		assertEquals(4, units().length);
		// The challenger's team comes first: ids 1 and 2 are the player's, and enemy units have
		// ids above 100.
		assertEquals("the challenger's team first", 1, get(units()[0], "id"));
		assertTrue((Integer) get(units()[2], "id") > 100 && (Boolean) get(units()[2], "isEnemy"));
	}

	@Test
	public void da_duelReviveAllRaisesTheCastersOwnFallen() {
		Object battle = screen(7);
		Object rein = units()[0], lina = units()[1];
		assertEquals("莉娜", get(lina, "name"));
		short[] spells = (short[]) get(lina, "skills");
		set(lina, "skills", new short[] { 503 }); // 群体复活, kind 23
		int[][] s = (int[][]) get(lina, "stats");
		s[5][0] = 99;
		s[3][0] = 9999; // back to the maximum at the first hit
		set(rein, "dead", true);
		((int[][]) get(rein, "stats"))[3][0] = 0;
		Object list = get(battle, "battleLog");
		long end = System.currentTimeMillis() + 60000;
		// Each pass presses OK on pending log lines, casts with Lina through DOWN and three OKs,
		// lets other units attack, or waits a frame; it fails after 60 seconds.
		while ((Boolean) get(rein, "dead")) {
			assertTrue("the revival in time", System.currentTimeMillis() < end);
			byte[] parts = (byte[]) get(battle, "effectFrames");
			if (parts != null && parts.length > 0) {
				// Painting while effect frames exist runs the code that draws the spell's effect.
				paint(battle); // the sparkles draw
			}
			if ((Integer) get(list, "size") > 0) {
				press(OK);
			} else if (get(battle, "activeUnit") == lina) {
				press(DOWN);
				press(OK);
				press(OK);
				press(OK);
			} else if (get(battle, "activeUnit") != null) {
				press(OK);
				press(OK);
			} else {
				frames(1);
			}
		}
		// Stats row 3 is what fell to 0 when Rein died, and it must be above 0 after the revival.
		assertTrue(((int[][]) get(rein, "stats"))[3][0] > 0);
		// e_ plays on from here: 莉娜's menu rows back to the top and her spells back
		java.util.Arrays.fill(((int[][]) get(battle, "commandState"))[(Integer) call("BattleScreen", "findUnitIndex", lina)], 0);
		set(lina, "skills", spells);
	}

	@Test
	public void e_duelBattlePlaysRoundsToTheEndAndTheLobby() {
		// The enemy names build a regex alternation, so any enemy attack line matches.
		String names = get(units()[2], "name") + "|" + get(units()[3], "name");
		java.util.List<String> log = fight(screen(7), true);
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.matches("(" + names + ")攻击.*")));
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.matches("莉娜施展(冰箭术|火球术)")));
		assertTrue(log.toString(), log.contains("敌人全灭，战斗胜利") || log.contains("我方全灭，战斗失败"));
		assertFalse("op 14 ended it", (Boolean) get(((java.util.Map<?, ?>) get(server, "byMember")).get(MEMBER), "inBattle"));
	}

	@Test
	public void f_duelChallengeFromAnotherPlayerAccepted() throws Exception {
		Object duel = screen(6);
		// The player's own team bytes are reused as the rival's team.
		byte[] team = (byte[]) get(duel, "ownData");
		rivalLogin(team);
		// Op 4 challenges the player named ab; an empty reply gives null.
		assertEquals(null, rival(4, "ab"));
		waitFor("the challenge", () -> state(duel) == 9);
		assertTrue(msg(duel), msg(duel).contains("rival"));
		press(OK);
		DataInputStream[] answer = new DataInputStream[1];
		// The rival's answer arrives only on a later poll, so each try posts an empty frame until
		// a body comes back.
		waitFor("the rival's answer", () -> (answer[0] = poll()) != null);
		assertEquals(4, answer[0].readInt());
		assertTrue(answer[0].readBoolean());
		byte[] got = new byte[answer[0].readInt()];
		answer[0].readFully(got);
		// The reply carries the same team bytes the rival logged in with.
		assertEquals(java.util.Arrays.toString(team), java.util.Arrays.toString(got));
		Object battle = screen(7);
		waitFor("the battle", () -> active(battle));
		assertEquals("the challenger's team first", 4, units().length);
		assertTrue((Boolean) get(units()[0], "isEnemy") && !(Boolean) get(units()[2], "isEnemy"));
		// the rival goes away: the player wins and is back in the lobby
		rival(1);
		java.util.List<String> log = fight(battle, false);
		assertTrue(log.toString(), log.contains("敌人全灭，战斗胜利"));
	}

	@Test
	public void g_duelChallengesRefusedAndDollarLeaves() throws Exception {
		Object duel = screen(6);
		assertEquals(null, rival(4, "ab"));
		waitFor("the challenge", () -> state(duel) == 9);
		press(CANCEL);
		DataInputStream[] answer = new DataInputStream[1];
		waitFor("the rival's answer", () -> (answer[0] = poll()) != null);
		assertEquals(4, answer[0].readInt());
		// CANCEL on a challenge sends the rival a false answer.
		assertFalse("refused", answer[0].readBoolean());
		waitFor("the lobby", () -> state(duel) == 7);
		// a challenge to a name nobody has fails
		press(RIGHT);
		press(OK);
		press(UP);
		press(OK);
		waitFor("the failure", () -> state(duel) == 8 && step(duel) == 2);
		assertTrue(msg(duel), msg(duel).startsWith("挑战失败了。") && msg(duel).contains("对方不在线"));
		press(OK);
		waitFor("the lobby", () -> state(duel) == 7);
		press(UP);
		press(RIGHT);
		// Row 4, column 5 is the '$' key, which leaves the lobby for the map.
		assertEquals("on '$'", 45, (Integer) get(duel, "cursorRow") * 10 + (Integer) get(duel, "cursorCol"));
		press(OK);
		waitForMap();
	}

	@Test
	public void h_serverDownThenAnUnknownMemberIsRefused() throws Exception {
		// With the server stopped, the shop's connection fails and shows the network error text.
		server.stop();
		enqueue("stage", "0", "3");
		Object shop = screen(3);
		waitFor("the notice", () -> active(shop) && state(shop) == 0);
		press(OK);
		waitFor("the failure", () -> state(shop) == 1 && step(shop) == 2);
		assertTrue(msg(shop), msg(shop).startsWith("(无法连接网络)"));
		press(CANCEL);
		waitForMap();
		// The new server has no registered members, so both the shop and the duel refuse the
		// login.
		server = new GameServer();
		server.start(80);
		enqueue("stage", "0", "3");
		waitFor("the notice", () -> active(shop) && state(shop) == 0);
		press(OK);
		waitFor("connected", () -> state(shop) == 1 && step(shop) == 2);
		press(OK);
		waitFor("the refusal", () -> state(shop) == 4 && step(shop) == 2);
		assertTrue(msg(shop), msg(shop).startsWith("会员验证失败"));
		press(CANCEL);
		waitForMap();
		enqueue("stage", "0", "6");
		Object duel = duel();
		waitFor("connected", () -> state(duel) == 1 && step(duel) == 2);
		press(OK);
		waitFor("the refusal", () -> state(duel) == 4 && step(duel) == 2);
		assertTrue(msg(duel), msg(duel).contains("用户验证失败"));
		press(CANCEL);
		waitForMap();
	}

	// ---- helpers ----

	static Object duel() {
		// The duel lobby is screen 6 of scene 0; the wait covers the scene switch after the stage
		// command.
		waitFor("the duel lobby", () -> (Integer) get(runner(), "currentScene") == 0 && active(screen(6)));
		return screen(6);
	}

	static String typed(Object duel) {
		// Rebuilds the typed name from nameInput's first length values, each an int char code.
		Object b = get(duel, "nameInput");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < (Integer) get(b, "length"); i++) {
			s.append((char) (int) (Integer) get(b, "values[" + i + "]"));
		}
		return s.toString();
	}

	static Object[] units() {
		// Copies the static BattleScreen.units list in its order, which the tests read as turn
		// order with the challenger first.
		Object list = staticField("BattleScreen", "units");
		Object[] u = new Object[(Integer) get(list, "size")];
		for (int i = 0; i < u.length; i++) {
			u[i] = get(list, "items[" + i + "]");
		}
		return u;
	}

	/**
	 * Plays the duel as a player: reads each page of the log, attacks with the first target (or,
	 * with magic, 莉娜 casts her first spell on the first round), until the lobby is back.
	 */
	static java.util.List<String> fight(Object battle, boolean magic) {
		java.util.List<String> log = new java.util.ArrayList<>();
		Object list = get(battle, "battleLog");
		long end = System.currentTimeMillis() + 60000;
		// Without magic, cast starts true and every turn is a plain attack.
		boolean cast = !magic;
		// Ends only when screen 6 is active in state 7, the lobby, and fails after 60 seconds.
		while (!active(screen(6)) || state(screen(6)) != 7) {
			assertTrue("the duel ends in time", System.currentTimeMillis() < end);
			if (active(battle) && (Integer) get(list, "size") > 0) {
				// Every log line is collected before OK, because OK moves to the next page.
				for (int i = 0; i < (Integer) get(list, "size"); i++) {
					log.add((String) get(list, "items[" + i + "]"));
				}
				press(OK);
			} else if (active(battle) && get(battle, "activeUnit") != null) {
				if (!cast && "莉娜".equals(get(battle, "activeUnit.name"))) {
					// DOWN then OK opens Lina's magic menu once; the two OKs after it pick the
					// first spell and the first target.
					press(DOWN);
					press(OK);
					cast = true;
				}
				press(OK);
				press(OK);
			} else {
				frames(1);
			}
		}
		return log;
	}

	/** The second player: posts to the duel servlet as a client would, with its session header. */
	static String rivalToken = "00000000000000000000000000000000";

	static DataInputStream rival(Object... fields) throws java.io.IOException {
		// A frame is the header int and the session token, then each field in order: ints,
		// booleans, strings written as UTF, and byte arrays prefixed by their length.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(0xABCDEF);
		out.writeUTF(rivalToken);
		for (Object f : fields) {
			if (f instanceof Integer) {
				out.writeInt((Integer) f);
			} else if (f instanceof Boolean) {
				out.writeBoolean((Boolean) f);
			} else if (f instanceof String) {
				out.writeUTF((String) f);
			} else {
				out.writeInt(((byte[]) f).length);
				out.write((byte[]) f);
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/3gnpc_rc/servlet/rc_1/GameServlet")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toByteArray());
		}
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			// Reads the whole body one byte at a time to end of stream.
			for (int n; (n = in.read()) >= 0;) {
				body.write(n);
			}
		}
		// An empty body means the server had nothing to send back, and the helper returns null.
		return body.size() == 0 ? null : new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
	}

	static DataInputStream poll() {
		try {
			// Posts a frame with no fields and turns IOException into an AssertionError so it can
			// be called inside waitFor lambdas.
			return rival();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static void rivalLogin(byte[] team) throws java.io.IOException {
		// The rival must be a registered member before op 2 with its name and team succeeds.
		server.addMember("rival");
		DataInputStream in = rival(2, "rival", team);
		assertEquals(2, in.readInt());
		assertTrue(in.readBoolean());
		// The token from the login reply replaces the default, so every later frame carries this
		// session.
		rivalToken = in.readUTF();
		in = rival(3, "rival");
		assertEquals(3, in.readInt());
		assertTrue(in.readBoolean());
	}

	/** Waits for the archive screen through connect and login to its menu. */
	static Object archive(int i) {
		waitFor("the archive screen", () -> (Integer) get(runner(), "currentScene") == 0 && active(screen(i)));
		Object a = screen(i);
		// State 0, step 2 is the connected notice naming the archive server; OK then logs in to
		// the menu, state 2, step 1.
		waitFor("connected", () -> state(a) == 0 && step(a) == 2);
		assertTrue(msg(a), msg(a).contains("存档服务器"));
		press(OK);
		waitFor("the menu", () -> state(a) == 2 && step(a) == 1);
		return a;
	}

	static String name(Object items, int i) {
		// String.valueOf turns a missing name into the text null, so a failing assertion still
		// shows a readable value.
		return String.valueOf(get(((java.util.Vector<?>) items).elementAt(i), "name"));
	}

	/** The equipment of party member id. */
	static String worn(int id) {
		// Returns null when no active party member has this id.
		for (Object f : (java.util.Vector<?>) get(runner(), "activePlayers")) {
			if ((Integer) get(f, "id") == id) {
				return java.util.Arrays.toString((short[]) get(f, "equipment"));
			}
		}
		return null;
	}

	/** Keeps the network worker's poll short: every configure() sets 5000 ms. */
	private static void fastPolls() {
		for (;;) {
			try {
				// Checks every 20 ms because each configure() writes 5000 again.
				Thread.sleep(20);
				Object w = staticField("NetworkWorker", "instance");
				// Interrupting the worker thread ends the poll wait already begun, so the 200 ms
				// interval takes effect at once.
				if (w != null && (Integer) get(w, "interval") == 5000) {
					set(w, "interval", 200);
					((Thread) get(w, "thread")).interrupt();
				}
			} catch (InterruptedException e) {
				// Missing fields or a null worker while the game is rebuilt throw exceptions here,
				// which are ignored until the next check.
				return;
			} catch (RuntimeException | AssertionError e) {
				// the engine is being rebuilt
			}
		}
	}

	/** Writes the "member" record, as no part of the game does. */
	static void setMember(String id) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The record holds the id written as one UTF string.
		new DataOutputStream(b).writeUTF(id);
		call("GameUtils", "saveRecord", "member", b.toByteArray(), b.size());
	}

	static Object cell(Object shop, int row, int col) {
		return ((Object[]) get(shop, "rows[" + row + "]"))[col];
	}

	static Object screen(int i) {
		return get(runner(), "scenes[0].screens[" + i + "]");
	}

	static int state(Object s) {
		return (Integer) get(s, "state");
	}

	static int step(Object s) {
		return (Integer) get(s, "step");
	}

	static boolean active(Object s) {
		return (Boolean) get(s, "active");
	}

	static String msg(Object s) {
		return String.valueOf(get(s, "message"));
	}

	static boolean idle() {
		Object r = runner();
		// False while no runner exists; otherwise idle means an empty queue, no open message box
		// and blockDepth 0.
		return r != null && (Integer) get(r, "scriptQueue.size") == 0 && !(Boolean) get(r, "messages.open")
				&& (Integer) get(r, "blockDepth") == 0;
	}

	static void enqueue(String... command) {
		// Waiting for an idle runner first keeps one test's commands from mixing with a script
		// still running.
		waitFor("an idle runner", OnlineTest::idle);
		call(runner(), "enqueue", command, false);
	}

	static void waitForMap() {
		// Boolean.TRUE.equals treats a missing scenes[4] value as false instead of failing on
		// null.
		waitFor("the map", () -> idle() && (Integer) get(runner(), "currentScene") == 4
				&& Boolean.TRUE.equals(get(runner(), "scenes[4].saveAllowed")));
	}

	/** From the title by 新的故事 to map 0. */
	static void toMap() {
		waitFor("the title", () -> runner() != null
				&& Boolean.TRUE.equals(get(runner(), "scenes[0].screens[1].active")));
		// Menu depth 0 means the title's top-level menu, where OK on the first entry starts a new
		// game.
		waitFor("the main menu", () -> (Integer) get(runner(), "scenes[0].screens[1].menuController.depth") == 0);
		frames(4);
		press(OK);
		waitForMap();
	}

	static Object lead() {
		// Sprite 0 of the map scene is the player.
		return call(get(runner(), "scenes[4]"), "getSprite", 0);
	}

	/** Walks in a straight line, one tap a cell, as a player would. */
	static void walkTo(int x, int y) {
		Object u = lead();
		for (;;) {
			int px = (Integer) get(u, "posX"), py = (Integer) get(u, "posY");
			if (px == x && py == y) {
				return;
			}
			// Moves along x first, then y, one cell per tap.
			press(x > px ? RIGHT : x < px ? LEFT : y > py ? DOWN : UP);
			// offset 0 means the step's animation has finished; the four frames after it keep the
			// next tap from forming a double tap.
			waitFor("a step", () -> (Integer) get(u, "offset") == 0);
			frames(4);
		}
	}

	/** Picks option n of the dialog box's choice. */
	static void pick(int n) {
		Object box = get(runner(), "messages");
		waitFor("the choice", () -> (Boolean) get(box, "open"));
		while ((Boolean) get(box, "open")) {
			waitFor("a full page", () -> !(Boolean) get(box, "typing") || !(Boolean) get(box, "open"));
			String text = (String) get(box, "text");
			// RIGHT moves the highlight only when the full text is visible, that is on the
			// question's last page; earlier pages get OK alone.
			for (int i = 0; i < n && text.length() == (Integer) get(box, "visibleChars"); i++) {
				press(RIGHT);
			}
			// OK turns pages until the last one, where it confirms the highlighted option and the
			// box closes.
			press(OK);
		}
	}
}
