/*
 * Wandering control mode: when the sprite stands still, the map runs and a random draw of 24 comes
 * up 0, it tries one step in a random direction.
 */
package unnamed;

/** Control mode "auto": now and then a step in a random direction, onto free cells without events. */
public final class AutoMode extends StillMode {
	public AutoMode(ScriptRunner runner) {
		super(runner);
	}

	public void update(MapScene map, UnitList u) {
		if (u.offset > 0 || !map.running || GameUtils.randomInt(24) != 0) {
			return;
		}
		int dir = GameUtils.randomInt(4);
		if (map.cellEvent(u.posX + UnitList.DX[dir], u.posY + UnitList.DY[dir]) < 0) {
			tryStep(map, u, dir);
		}
	}
}
