/*
 * Holds the runner that every screen talks to, and gives empty hooks that subclasses override for
 * activation, the frame update, painting and ListMenu's list and row drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen: ScriptRunner switches between them, and ListMenu.draw calls back into
 * them. The runner calls setActive(boolean, int), update() and paint(g).
 */
public class BaseMenu {
	public ScriptRunner gameData;
	/** Whether the runner updates and paints this screen. */
	public boolean active;
	/** Whether switching to this screen shows the loading screen. */
	public boolean showsLoading = true;
	/** The argument the screen was last entered with. */
	public int enterArg;
	protected Input input;
	protected ResourceManager resources;

	public BaseMenu(ScriptRunner runner) {
		gameData = runner;
	}

	/**
	 * The flag is stored before the hook runs, so an override of setActive(boolean) already sees
	 * the new active value.
	 */
	public final void setActive(boolean on, int arg) {
		active = on;
		setActive(on);
	}

	public void setActive(boolean on) {
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/** Whether list level i of a ListMenu is drawn. */
	public boolean isListActive(int i) {
		// By default every list level is drawn.
		return true;
	}

	/** Draws list level i itself; true skips ListMenu's own drawing. */
	public boolean paintListCustom(Graphics g, int i) {
		return false;
	}

	/** Draws one row itself; true skips ListMenu's own row. */
	public boolean paintItemCustom(Graphics g, int i, Object item, int row, int x, int y) {
		return false;
	}

	public void paintItemOverlay(Graphics g, int i, Object item, int row, int x, int y) {
	}

	/**
	 * Forwards unchanged to the runner, so subclasses need no reference of their own.
	 */
	public final void showMessage(int index, String text, String choice, boolean compact) {
		gameData.showMessage(index, text, choice, compact);
	}

	public final void switchScene(int index, int arg) {
		gameData.switchScene(index, arg);
	}
}
