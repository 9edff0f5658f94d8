package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;
import static unnamed.PartyTest.*;

import java.util.Vector;

import org.junit.Test;

/** The shop (scene 2) as the merchant (event 3) and the buyer (event 4) open it. */
public class ShopTest {
	static void talk(Object r, String event) {
		call(r, "enqueue", new String[] { "trigger", event }, false);
		message(); // the greeting
		waitFor("the shop", () -> (Integer) get(r, "currentScene") == 2 && idle(r));
	}

	@Test
	public void buyThenSell() {
		Object r = toMap();
		Object menu = get(r, "scenes[2].cursor");
		talk(r, "3");
		assertEquals(6, ((Vector<?>) get(r, "scenes[2].items")).size());
		pick(menu, 0); // 药草 30
		pick(menu, 0); // 购买
		assertEquals(270, get(r, "money"));
		assertEquals(4, count(1));
		pick(menu, 5); // 龙鳞盔 700
		assertEquals("银币不足", message());
		assertEquals(0, list(menu));
		call("ResourceManager", "addItem", 1, 5);
		pick(menu, 0);
		assertEquals("已达该物品上限", message());
		assertEquals(270, get(r, "money"));
		press(CANCEL);
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);

		talk(r, "4");
		Vector<?> items = (Vector<?>) get(r, "scenes[2].items");
		assertEquals(2, items.size()); // 药草, 魔法药水; the worn 铜剑 is left out
		assertEquals(item(1), items.elementAt(0));
		assertEquals(item(5), items.elementAt(1));
		pick(menu, 1);
		pick(menu, 0); // 卖出: 80 * 70%
		assertEquals(270 + 56, get(r, "money"));
		assertEquals(0, count(5));
		assertEquals(1, items.size());
		press(CANCEL);
		waitFor("the map", () -> (Integer) get(r, "currentScene") == 4);
	}
}
