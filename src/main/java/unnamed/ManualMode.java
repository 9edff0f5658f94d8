/*
 * Each frame, reads the six direction, confirm and cancel bits and finds the keys newly pressed
 * since the last frame. It drives the unit through runDir (-1 idle, -2 stopped and waiting for
 * release, 0..3 walking), with the tap tracking kept on the unit itself. Steps go through tryStep,
 * and events go through the runner.
 */
package unnamed;

/**
 * Control mode "manual", the player: a direction key turns and steps one cell when it is free;
 * a double tap walks on until the opposite key (or a wall). Ending a step on a cell with an
 * event, or confirming towards a cell or sprite with one, runs it (MapScene.findEvent); cancel
 * opens the character menu (scene 1). No control while the map is paused.
 */
public final class ManualMode extends StillMode {
	/** Frames within which a second tap of a direction starts the walk. */
	private static final int DOUBLE_TAP = 6;

	public ManualMode(ScriptRunner runner) {
		super(runner);
	}

	public void update(MapScene map, UnitList u) {
		int keys = 0;
		for (int k = 0; k < 6; k++) {
			if (Input.isPressed(k)) {
				keys |= 1 << k;
			}
		}
		// Only keys that are down now but were up last frame count as taps, confirm or cancel.
		int pressed = keys & ~u.lastKeys;
		u.lastKeys = keys;
		// tapAge counts frames even while the map is paused.
		u.tapAge++;
		if (!map.running) {
			// A pause ends any walk.
			u.runDir = -1;
			return;
		}
		// Taps are seen mid-step too, so a quick double tap is not lost.
		for (int d = 0; d < 4; d++) {
			if ((pressed & 1 << d) != 0) {
				// Tapping the opposite direction of the walk stops it (-2).
				if (u.runDir >= 0 && d == (u.runDir + 2) % 4) {
					u.runDir = -2;
				} else if (d == u.tapDir && u.tapAge <= DOUBLE_TAP) {
					u.runDir = d;
				}
				u.tapDir = d;
				u.tapAge = 0;
			}
		}
		// Nothing more happens mid-step; arrival is handled once offset is back to 0.
		if (u.offset > 0) {
			return;
		}
		if (u.arrived) {
			u.arrived = false;
			// An event on the cell just reached ends the walk.
			if (runEvent(map, u.posX, u.posY)) {
				u.runDir = -1;
				return;
			}
		}
		if ((pressed & 1 << 4) != 0) {
			// Clearing every key keeps this press from firing again on the next frame or screen.
			Input.consume();
			int x = u.posX + UnitList.DX[u.facing];
			int y = u.posY + UnitList.DY[u.facing];
			UnitList other = map.spriteAt(x, y);
			if (runEvent(map, x, y) && other != null && other.animation != null && other.animation.facings > 1) {
				// The one spoken to turns to the player.
				other.facing = (u.facing + 2) % 4;
			}
			return;
		}
		if ((pressed & 1 << 5) != 0) {
			Input.consume();
			runner.switchScene(1, 0);
			return;
		}
		if (u.runDir == -2) {
			// Stopped by the opposite key: wait for it to be let go.
			if ((keys & 15) == 0) {
				u.runDir = -1;
			}
			return;
		}
		if (u.runDir >= 0) {
			// The walk stops at the first blocked cell.
			if (!tryStep(map, u, u.runDir)) {
				u.runDir = -1;
			}
			return;
		}
		// Without a walk, the first held direction in the order up, right, down, left takes a
		// step.
		for (int d = 0; d < 4; d++) {
			if ((keys & 1 << d) != 0) {
				tryStep(map, u, d);
				return;
			}
		}
	}

	/** Runs the event at the cell if there is one; true if it ran an instruction. */
	private boolean runEvent(MapScene map, int x, int y) {
		return map.findEvent(x, y) != null && runner.runEvent(x, y);
	}
}
