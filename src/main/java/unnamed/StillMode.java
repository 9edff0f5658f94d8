/*
 * Base control mode, whose update does nothing. Subclasses override update and use tryStep to move
 * a unit one cell after MapScene's free check.
 */
package unnamed;

/**
 * Control mode "still": the sprite does not move by itself (scripts may still move it). One
 * shared instance per mode is registered by ScriptRunner.init, so per-sprite state lives in
 * UnitList.
 */
public class StillMode {
	protected ScriptRunner runner;

	public StillMode(ScriptRunner runner) {
		this.runner = runner;
	}

	/** One frame of control for sprite u on map. */
	public void update(MapScene map, UnitList u) {
	}

	/** Turns u to dir and starts a step if the cell ahead is free; returns whether it stepped. */
	protected static boolean tryStep(MapScene map, UnitList u, int dir) {
		u.facing = dir;
		// Facing is set even when the cell is blocked, so a stopped sprite still turns toward its
		// way.
		if (!map.isFree(u.posX + UnitList.DX[dir], u.posY + UnitList.DY[dir], u)) {
			return false;
		}
		u.step(dir);
		return true;
	}
}
