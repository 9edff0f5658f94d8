package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theGameStartsThroughTheSlidesToTheTitle() {
		GameDriver.start();
		Object scenes = GameDriver.get(GameDriver.runner(), "scenes");
		GameDriver.waitFor("the intro slides", () -> Boolean.TRUE.equals(GameDriver.get(scenes, "[0].screens[0].active")));
		GameDriver.waitFor("the title", () -> Boolean.TRUE.equals(GameDriver.get(scenes, "[0].screens[1].active")));
		assertTrue((Boolean) GameDriver.get(scenes, "[0].active"));
		assertEquals(1, GameDriver.get(scenes, "[0].enterArg"));
		assertEquals("0.mid", GameDriver.get(GameDriver.call("MusicPlayer", "getInstance"), "fileName"));
	}
}
