/*
 * Forwards setActive, update and paint to the screen that enterArg picks. The picked screen is
 * kept in current until the next setActive call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 0: holds the full-screen screens; the enter argument picks one. 0 the intro slides, 1 and
 * 2 the title, 3 the online shop, 4 the archive upload, 5 the archive download, 6 the duel lobby,
 * 7 the duel battle.
 */
public final class TextScene extends BaseMenu {
	private BaseMenu[] screens;
	private BaseMenu current;

	public TextScene(ScriptRunner runner) {
		super(runner);
		BaseMenu title = new MenuScreen(runner);
		// Indexes 1 and 2 share one menu object, so entering either one reaches the same state.
		screens = new BaseMenu[] { new IntroSlideshow(runner), title, title, new ShopScreen(runner),
				new ArchiveScreen(runner, true), new ArchiveScreen(runner, false), new DuelScreen(runner),
				new BattleScreen(runner) };
	}

	public final void setActive(boolean on) {
		if (current != null) {
			// The old screen is always closed before a new one opens, so re-entering the same
			// screen closes it and then reopens it.
			current.setActive(false, enterArg);
			current = null;
		}
		if (on) {
			current = screens[enterArg];
			current.setActive(true, enterArg);
		}
	}

	public final void update() {
		// Needs an active screen, since current is null after setActive(false).
		current.update();
	}

	public final void paint(Graphics g) {
		current.paint(g);
	}
}
