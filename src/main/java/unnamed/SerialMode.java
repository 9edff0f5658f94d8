/*
 * Each frame first finishes the step, the wait or the walk in progress, and only then pops the
 * next record. A record therefore starts only after the previous one is fully done.
 */
package unnamed;

/**
 * Control mode "serial": works through the sprite's command list ("cserial"/"sserial"), one
 * String[] record at a time: "d,n" with d 0..3 (up, right, down, left) walks n cells that way
 * (n 0 only turns), a blocked step waits for the cell; "4,n" waits n frames. With stateId 1 each
 * record goes back to the end of the list, so the sprite repeats its round.
 */
public final class SerialMode extends StillMode {
	public SerialMode(ScriptRunner runner) {
		super(runner);
	}

	public void update(MapScene map, UnitList u) {
		// While a step is still sliding (offset above 0) or the map is not running, no counter
		// moves.
		if (u.offset > 0 || !map.running) {
			return;
		}
		if (u.waitTicks > 0) {
			u.waitTicks--;
			return;
		}
		if (u.stepsLeft > 0) {
			if (tryStep(map, u, u.serialDir)) {
				u.stepsLeft--;
			}
			return;
		}
		String[] r;
		if (u.commands == null || (r = (String[]) u.commands.pop()) == null) {
			return;
		}
		if (u.stateId == 1) {
			u.commands.push(r);
		}
		int dir = Integer.parseInt(r[0]);
		// A record with only a direction walks one cell; for example, "2,3" faces down and walks
		// three cells.
		int n = r.length > 1 ? Integer.parseInt(r[1]) : 1;
		if (dir < 4) {
			u.facing = dir;
			u.serialDir = dir;
			u.stepsLeft = n;
		} else {
			u.waitTicks = n;
		}
	}
}
