/*
 * Tracks a map sprite as a grid cell plus a step in progress. step moves posX and posY to the new
 * cell at once and sets offset to 16 pixels. advance then cuts offset by SPEED each frame, so the
 * drawn position slides from the old cell to the new one. place and worldX add back the remaining
 * distance as (from - pos) * offset. The same advance call runs the action clock, and frame
 * prefers the action's frame over the animation's.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A map sprite (made by "csprite"; sprite 0 is the player, made by MapScene). It holds its own
 * cell, facing, look and script data, and the per-sprite state of the shared control modes.
 */
public final class UnitList {
	/** Cell step per facing: 0 up, 1 right, 2 down, 3 left. */
	static final int[] DX = { 0, 1, 0, -1 };
	static final int[] DY = { -1, 0, 1, 0 };
	/** Pixels moved per frame while stepping (a cell takes 4 frames). */
	static final int SPEED = 4;

	public int id;
	/** Speaker name for "say"/"choose". */
	public String displayName;
	/** Grid cell; while stepping, the cell being entered. */
	public int posX;
	public int posY;
	public int facing = 2;
	/** Drawn in increasing layer order, then from top to bottom. */
	public byte layer;
	/** 0: blocks other sprites; 1: can be walked through. */
	public byte propertyId;
	public boolean visible;
	/** Event run when the player faces it and confirms, or steps on it; -1 for none. */
	public byte triggerId;
	public Animation animation;
	public String spriteName;
	public StillMode control;
	/** Serial mode command list: String[] records "dir,n" (walk n cells) or "4,n" (wait n frames). */
	public ObjectList commands;
	/** Serial mode: 1 repeats the command list. */
	public byte stateId;
	/** Action: String[] records "frame,ticks" shown in a loop instead of the animation; null for none. */
	public Object[] scriptArgs;
	/** Cells walked so far. */
	public int leadStat;
	/** Top-left of the cell on screen, set by place(). */
	public int screenX;
	public int screenY;

	/* stepping: the cell left, pixels still to go, whether the step was a moveBack */
	int fromX;
	int fromY;
	int offset;
	boolean backing;
	/** Set when a step ends; ManualMode runs the cell's event. */
	boolean arrived;
	/* ManualMode: keys held last frame, last tapped direction and its age, running direction */
	int lastKeys;
	int tapDir = -1;
	int tapAge;
	int runDir = -1;
	/* SerialMode: direction and cells left of the current record, frames left to wait */
	int serialDir;
	int stepsLeft;
	int waitTicks;
	/* animation and action clocks */
	int animTick;
	private Object[] playing;
	private int actionIndex;
	private int actionTick;

	public UnitList(int id, String label, int x, int y, byte layer, byte propertyId, byte visibility,
			byte triggerId, Animation animation, String spriteName, StillMode control, ObjectList commands,
			byte stateId, Object[] scriptArgs) {
		this.id = id;
		displayName = label;
		// from equals pos, so the sprite starts with no step in progress.
		fromX = posX = x;
		fromY = posY = y;
		this.layer = layer;
		this.propertyId = propertyId;
		visible = visibility != 0;
		this.triggerId = triggerId;
		this.animation = animation;
		this.spriteName = spriteName;
		this.control = control;
		this.commands = commands;
		this.stateId = stateId;
		this.scriptArgs = scriptArgs;
	}

	/** Sets the screen position from the cell, the step in progress and the camera. */
	public void place(int camX, int camY, int tile) {
		// Example: stepping right from cell 3 to 4 with 16-pixel tiles and offset 12 gives 4*16 +
		// (3-4)*12 = 52, four pixels past cell 3.
		screenX = posX * tile + (fromX - posX) * offset - camX;
		screenY = posY * tile + (fromY - posY) * offset - camY;
	}

	/** World pixel of the cell's top-left, including the step in progress. */
	int worldX() {
		// Uses fixed 16-pixel cells, unlike place, which takes the tile size.
		return posX * 16 + (fromX - posX) * offset;
	}

	int worldY() {
		return posY * 16 + (fromY - posY) * offset;
	}

	/** Jumps to a cell ("msprite"). */
	public void moveTo(int x, int y, byte facing) {
		fromX = posX = x;
		fromY = posY = y;
		this.facing = facing;
		// Clearing offset and stepsLeft stops any step or serial walk, so the sprite stands at the
		// new cell at once.
		offset = 0;
		arrived = false;
		stepsLeft = 0;
		runDir = -1;
	}

	/** Walks back to the cell it came from ("backward"); the return runs no event. */
	public void moveBack() {
		// No step has been taken since the last jump or step start, so there is no cell to go back
		// to.
		if (fromX == posX && fromY == posY) {
			return;
		}
		int x = posX;
		int y = posY;
		posX = fromX;
		posY = fromY;
		fromX = x;
		fromY = y;
		// The remaining distance turns over; for example, 4 pixels left to the new cell become 12
		// back to the old one.
		offset = 16 - offset;
		// backing is what makes advance leave arrived false when this walk ends.
		backing = true;
		arrived = false;
		runDir = -1;
	}

	/** Starts a step in direction dir (the caller checked the cell is free). */
	void step(int dir) {
		facing = dir;
		fromX = posX;
		fromY = posY;
		posX += DX[dir];
		posY += DY[dir];
		offset = 16;
		backing = false;
		leadStat++;
	}

	public void setCommands(ObjectList list) {
		commands = list;
		// Resets the serial counters so the new list starts at its first record instead of
		// finishing the old walk or wait.
		stepsLeft = 0;
		waitTicks = 0;
	}

	public void setStill(StillMode mode) {
		control = mode;
		runDir = -1;
		stepsLeft = 0;
		arrived = false;
	}

	public void setAnimation(Animation a) {
		animation = a;
	}

	/** Restarts the action at record i. */
	public void restartAction(int i) {
		if (scriptArgs != null && scriptArgs.length > 0) {
			playing = scriptArgs;
			// Clamped into the list; for example, i = 7 on a 3-record action plays record 2.
			actionIndex = i < 0 ? 0 : i < scriptArgs.length ? i : scriptArgs.length - 1;
			actionTick = 0;
		}
	}

	/** One frame: the step goes on, the clocks tick. */
	void advance() {
		// With SPEED 4, a 16-pixel step ends after 4 frames.
		if (offset > 0) {
			offset -= SPEED;
			if (offset <= 0) {
				offset = 0;
				arrived = !backing;
				backing = false;
			}
		}
		animTick++;
		// A different scriptArgs array, or null, restarts at record 0. The check compares
		// references, so editing the old array in place does not restart it.
		if (playing != scriptArgs) {
			playing = scriptArgs;
			actionIndex = 0;
			actionTick = 0;
		}
		if (playing != null && playing.length > 0) {
			String[] r = (String[]) playing[actionIndex];
			// A record without a tick count lasts one frame, and the index wraps to 0 after the
			// last record.
			if (++actionTick >= (r.length > 1 ? Integer.parseInt(r[1]) : 1)) {
				actionTick = 0;
				actionIndex = (actionIndex + 1) % playing.length;
			}
		}
	}

	/** The frame to draw: the action's, else the animation's. */
	int frame() {
		if (playing != null && playing.length > 0) {
			return Integer.parseInt(((String[]) playing[actionIndex])[0]);
		}
		if (animation == null) {
			return 0;
		}
		// A standing 4-facing sprite shows the first frame of its facing.
		return animation.frame(facing, offset == 0 && animation.facings > 1 ? 0 : animTick);
	}

	/** Draws the sprite at its placed position, feet on the cell's bottom edge. */
	void draw(Graphics g, int tile) {
		Sprite s = ResourceManager.getSprite(spriteName);
		if (s == null) {
			return;
		}
		// Centres the frame across the cell and puts its bottom on the cell's bottom edge.
		// Example: a 16-pixel tile with a 24x32 frame draws at screenX - 4, screenY - 16.
		s.drawFrame(g, frame(), screenX + (tile - s.getWidth()) / 2, screenY + tile - s.getHeight());
		// drawFrame left the clip on the frame, so it is reset to the full 128x160 screen.
		g.setClip(0, 0, 128, 160);
	}
}
