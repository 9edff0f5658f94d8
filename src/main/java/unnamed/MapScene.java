/*
 * Loads a map from its .sce record and from the tile map that record points to. It keeps the
 * sprite list with the player always in it, and each frame runs the control modes, advances the
 * sprites and moves the camera. Control modes query it through cellEvent, spriteAt, isFree and
 * findEvent, and scripts change it through addSprite, setMapView and centerOn. A load counter lets
 * update stop when an event swaps the map under it. paint draws the tiles on screen, then the
 * sprites sorted by layer and y.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 4, the map: tiles, walls, cell events and the map sprites (sprite 0 is the player).
 * A map is /scene/N.sce (src/main/data/scene/N.sce.txt tells the layout) plus the tile map it
 * names, /mapdata/M.map (src/main/data/mapdata/M.map.txt). The screen is 8 x 10 cells.
 */
public final class MapScene extends BaseMenu {
	/** Player sheets are cut into frames of this size. */
	private static final int PLAYER_W = 16;
	private static final int PLAYER_H = 24;

	/** The map's entry script, queued by the runner after loadLayout; null for none. */
	public Object[] pendingScript;
	/** Whether saving is allowed on this map. */
	public boolean saveAllowed;
	/** Cells where saving is refused, as x y pairs. */
	public short[] trail = new short[0];
	public int mapId;
	/** 0: the camera follows centerSprite; 1: it stays where the map load or "pcenter" put it. */
	public int viewMode;
	/** Sheet names loaded by "csprite", unloaded when the map is cleared. */
	public Vector spriteNames = new Vector();
	/** Camera, in map pixels: the screen's top-left. */
	public int cameraX;
	public int cameraY;
	/**
	 * The cell size passed to the sprites; tile drawing and camera bounds use a fixed 16.
	 */
	public int tileSize = 16;
	/** The sprite the camera follows; null while "pcenter" holds it. */
	public UnitList centerSprite;
	/** False while a dialog or the black screen is up: nothing moves by itself then. */
	public boolean running = true;

	/**
	 * Map sprite 0. clear and removeSprite never remove it.
	 */
	private UnitList player;
	private Vector sprites = new Vector();
	/**
	 * Map size in cells; both are 0 after reset.
	 */
	private int width;
	private int height;
	/** Tile frame and wall flag of each cell, row by row. */
	private short[] tiles;
	private boolean[] walls;
	private String tileSheet;
	/** Cell events as x, y, event id triples. */
	private int[] cellEvents = new int[0];
	/**
	 * The camera target of a centerOn pan.
	 */
	private int panX;
	private int panY;
	/**
	 * Pixels per frame the camera moves toward panX and panY. At 0 or less the camera has already
	 * jumped there.
	 */
	private int panSpeed;
	/** Counts map loads, so update stops when an event loads another map under it. */
	private int loads;

	public MapScene(ScriptRunner runner) {
		super(runner);
		// The player sprite is built once, with id 0, and reused on every map.
		player = new UnitList(0, GameConstants.jobNames[1], 0, 0, (byte) 1, (byte) 0, (byte) 1, (byte) -1,
				null, null, null, null, (byte) 0, null);
		sprites.addElement(player);
		centerSprite = player;
	}

	/**
	 * Builds map mapId from its .sce stream and puts the player on cell (x, y), turned to facing.
	 * The NPCs of the map before are removed; the entry script makes this map's.
	 */
	public void loadLayout(DataInputStream in, int mapId, int x, int y, int facing) {
		clear();
		// The count change tells an update loop already running to stop.
		loads++;
		// The runner forgets the pause here (loadScene clears fadeActive), so a new map runs.
		running = true;
		this.mapId = mapId;
		// Header ints: [0] the tile map index in /mapdata.bin, [1] the save flag, [2] the view
		// mode.
		int[] head = GameUtils.readIntArray(in);
		saveAllowed = head[1] != 0;
		viewMode = head[2];
		trail = GameUtils.readShortArray(in);
		if (trail == null) {
			trail = new short[0];
		}
		Object[] events = GameUtils.readArray(in);
		// Each event row has three tokens and is flattened: rows {3,4,7} and {5,1,2} become
		// 3,4,7,5,1,2.
		cellEvents = new int[events == null ? 0 : events.length * 3];
		for (int i = 0; i < cellEvents.length; i++) {
			cellEvents[i] = Integer.parseInt(((String[]) events[i / 3])[i % 3]);
		}
		pendingScript = GameUtils.readArray(in);
		// The shared resource stream is saved and restored, so the stream it held before is back
		// in place afterwards.
		DataInputStream saved = GameUtils.resourceStream;
		GameUtils.openResource("/mapdata.bin", head[0]);
		readMap(GameUtils.resourceStream);
		if (gameData.playerSprite != null) {
			setPlayerSprite(gameData.playerSprite);
		}
		GameUtils.resourceStream = saved;
		player.moveTo(x, y, (byte) facing);
		player.setAnimation(ResourceManager.getAnimation(gameData.animationName));
		player.setStill(ResourceManager.getStill("manual"));
		player.visible = true;
		if (gameData.activePlayers.size() > 0) {
			player.displayName = ((Fighter) gameData.activePlayers.elementAt(0)).name;
		}
		centerSprite = player;
		// Centring subtracts half of the 128 x 160 screen (64, 80). clamp keeps the camera within
		// the map's pixel size less one screen.
		cameraX = clamp(player.worldX() + 8 - 64, width * 16 - 128);
		cameraY = clamp(player.worldY() + 12 - 80, height * 16 - 160);
	}

	/** Reads the tile map: "width height sheet;", the wall tiles, then one row string a line. */
	private void readMap(DataInputStream in) {
		int[] head = GameUtils.readIntArray(in);
		short[] solid = GameUtils.readShortArray(in);
		width = head[0];
		height = head[1];
		tiles = new short[width * height];
		walls = new boolean[width * height];
		for (int y = 0; y < height; y++) {
			String row = GameUtils.readString(in);
			for (int x = 0; x < width; x++) {
				// Each character is one tile frame in base 36.
				int t = Character.digit(row.charAt(x), 36);
				tiles[y * width + x] = (short) t;
				// A cell is a wall when its tile frame is in the solid list.
				for (int k = 0; solid != null && k < solid.length; k++) {
					if (solid[k] == t) {
						walls[y * width + x] = true;
					}
				}
			}
		}
		String sheet = "tile_" + head[2];
		// The tile sheet is reloaded only when the map uses a different one, and the old sheet is
		// unloaded first.
		if (!sheet.equals(tileSheet)) {
			ResourceManager.unload(tileSheet);
			tileSheet = sheet;
			ResourceManager.loadSprite("/tile.bin", sheet, 16, 16);
		}
	}

	public UnitList getSprite(int id) {
		// A linear search; the first sprite with the id wins.
		for (int i = 0; i < sprites.size(); i++) {
			UnitList u = (UnitList) sprites.elementAt(i);
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	/** Adds a sprite; one with the same id is replaced. */
	public void addSprite(UnitList u) {
		removeSprite(u.id);
		sprites.addElement(u);
	}

	public void removeSprite(int id) {
		UnitList u = getSprite(id);
		// The player is never removed. If the camera followed the removed sprite, it falls back to
		// the player.
		if (u != null && u != player) {
			sprites.removeElement(u);
			if (centerSprite == u) {
				centerSprite = player;
			}
		}
	}

	/** Gives the player the sheet name ("sprite_N", frames 16 x 24), loading it. */
	public void setPlayerSprite(String name) {
		// The old sheet is unloaded only when the name changes.
		if (player.spriteName != null && !player.spriteName.equals(name)) {
			ResourceManager.unload(player.spriteName);
		}
		player.spriteName = name;
		ResourceManager.loadSprite("/sprite.bin", name, PLAYER_W, PLAYER_H);
	}

	/** Centres the camera on map pixel (px, py), moving n pixels a frame (n <= 0: at once). */
	public void centerOn(int px, int py, int n) {
		// Dropping centerSprite stops the follow in update, which then pans. centerOn(200, 100, 4)
		// on a 30 x 20 map aims at (136, 20) and moves 4 pixels a frame.
		centerSprite = null;
		panX = clamp(px - 64, width * 16 - 128);
		panY = clamp(py - 80, height * 16 - 160);
		panSpeed = n;
		if (n <= 0) {
			cameraX = panX;
			cameraY = panY;
		}
	}

	/** "map x y tile wall": cell (x, y) shows tile frame `tile` and is a wall if `wall` is 1. */
	public void setMapView(int x, int y, int tile, int wall) {
		// Cells outside the map are ignored.
		if (x >= 0 && y >= 0 && x < width && y < height) {
			tiles[y * width + x] = (short) tile;
			walls[y * width + x] = wall != 0;
		}
	}

	/**
	 * The script of the event at cell (x, y): the cell's own event, else that of a visible sprite
	 * (not the player) standing there; null if none.
	 */
	public Object[] findEvent(int x, int y) {
		int e = cellEvent(x, y);
		if (e < 0) {
			UnitList u = spriteAt(x, y);
			e = u == null ? -1 : u.triggerId;
		}
		return e < 0 ? null : ResourceManager.getEvent(e);
	}

	/** Event id of cell (x, y), -1 for none. */
	int cellEvent(int x, int y) {
		// A linear scan of the triples; if a cell is listed twice, the first match wins.
		for (int i = 0; i < cellEvents.length; i += 3) {
			if (cellEvents[i] == x && cellEvents[i + 1] == y) {
				return cellEvents[i + 2];
			}
		}
		return -1;
	}

	/** A visible sprite other than the player on cell (x, y), or null. */
	UnitList spriteAt(int x, int y) {
		for (int i = 0; i < sprites.size(); i++) {
			UnitList u = (UnitList) sprites.elementAt(i);
			if (u != player && u.visible && u.posX == x && u.posY == y) {
				return u;
			}
		}
		return null;
	}

	/** Whether mover may enter cell (x, y): on the map, no wall, no visible blocking sprite. */
	boolean isFree(int x, int y, UnitList mover) {
		if (x < 0 || y < 0 || x >= width || y >= height || walls[y * width + x]) {
			return false;
		}
		for (int i = 0; i < sprites.size(); i++) {
			UnitList u = (UnitList) sprites.elementAt(i);
			// Invisible sprites never block, and only sprites with propertyId 0 block at all.
			if (u != mover && u.visible && u.propertyId == 0 && u.posX == x && u.posY == y) {
				return false;
			}
		}
		return true;
	}

	/** Removes every sprite but the player and unloads their sheets. */
	public void clear() {
		// Walks backwards so that removals do not shift the indices still to visit.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			if (sprites.elementAt(i) != player) {
				sprites.removeElementAt(i);
			}
		}
		for (int i = 0; i < spriteNames.size(); i++) {
			// The player's sheet stays loaded even if a script loaded it by name.
			if (!spriteNames.elementAt(i).equals(player.spriteName)) {
				ResourceManager.unload((String) spriteNames.elementAt(i));
			}
		}
		spriteNames.removeAllElements();
		centerSprite = player;
	}

	/** clear(), and the map itself is dropped until the next loadLayout. */
	public void reset() {
		// Unlike clear, also drops the tile sheet and the map data, so paint shows only black
		// until the next loadLayout.
		clear();
		ResourceManager.unload(tileSheet);
		tileSheet = null;
		tiles = null;
		walls = null;
		width = height = 0;
		cellEvents = new int[0];
		trail = new short[0];
		pendingScript = null;
		saveAllowed = false;
	}

	/** The runner passes false while a dialog or the black screen is up. */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/** Runs each sprite's control mode, moves the sprites, then the camera. */
	public void update() {
		// Snapshots the load counter and the sprite list, so control modes may add or remove
		// sprites without disturbing this loop.
		int n = loads;
		UnitList[] list = new UnitList[sprites.size()];
		sprites.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			if (list[i].control != null) {
				list[i].control.update(this, list[i]);
				// An event in a control mode loaded another map, so the rest of this frame, which
				// belongs to the old map, is skipped.
				if (loads != n) {
					return;
				}
			}
		}
		// Movement runs only after every control mode has run.
		for (int i = 0; i < list.length; i++) {
			list[i].advance();
		}
		// The camera follows the sprite only in viewMode 0 and holds in viewMode 1. With no follow
		// sprite, it pans toward the centerOn target.
		if (centerSprite != null) {
			if (viewMode == 0) {
				cameraX = clamp(centerSprite.worldX() + 8 - 64, width * 16 - 128);
				cameraY = clamp(centerSprite.worldY() + 12 - 80, height * 16 - 160);
			}
		} else if (panSpeed > 0) {
			cameraX = approach(cameraX, panX, panSpeed);
			cameraY = approach(cameraY, panY, panSpeed);
		}
	}

	/** Tiles, then the visible sprites (the player among them) by layer and from top to bottom. */
	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		if (tiles == null) {
			return;
		}
		Sprite sheet = ResourceManager.getSprite(tileSheet);
		// Only cells that overlap the screen are drawn: a camera at (40, 0) covers columns 2..10
		// and rows 0..9.
		int x0 = Math.max(0, cameraX / 16);
		int y0 = Math.max(0, cameraY / 16);
		int x1 = Math.min(width - 1, (cameraX + 127) / 16);
		int y1 = Math.min(height - 1, (cameraY + 159) / 16);
		for (int y = y0; sheet != null && y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				sheet.drawFrame(g, tiles[y * width + x], x * 16 - cameraX, y * 16 - cameraY);
			}
		}
		g.setClip(0, 0, 128, 160);
		UnitList[] list = new UnitList[sprites.size()];
		sprites.copyInto(list);
		// Insertion sort by layer, then by y.
		for (int i = 1; i < list.length; i++) {
			UnitList u = list[i];
			int j = i;
			// The sort is stable: sprites with equal keys keep their list order, so the one added
			// earlier is drawn first.
			for (; j > 0 && order(list[j - 1]) > order(u); j--) {
				list[j] = list[j - 1];
			}
			list[j] = u;
		}
		for (int i = 0; i < list.length; i++) {
			// place runs for every sprite, visible or not, before any drawing.
			list[i].place(cameraX, cameraY, tileSize);
			if (list[i].visible) {
				list[i].draw(g, tileSize);
			}
		}
	}

	private static int order(UnitList u) {
		// On maps less than 100000 pixels high, a layer step outweighs any y, so a higher layer is
		// drawn over a lower one.
		return u.layer * 100000 + u.worldY();
	}

	/** Keeps a camera coordinate within 0..max; a map smaller than the screen is centred. */
	private static int clamp(int v, int max) {
		if (max <= 0) {
			// A map smaller than the screen gives a negative max, and half of it centres the map:
			// a 6-cell-wide map gives 96 - 128 = -32, so the camera sits at -16.
			return max / 2;
		}
		return v < 0 ? 0 : v > max ? max : v;
	}

	private static int approach(int v, int target, int step) {
		// Moves by step without passing the target.
		if (v < target) {
			return Math.min(v + step, target);
		}
		return Math.max(v - step, target);
	}
}
