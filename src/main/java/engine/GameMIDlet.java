/*
 * MIDlet entry point. On the first start it creates the game view, shows it and runs it on its own
 * thread; destroying the app stops the view.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

// 游戏入口
public class GameMIDlet extends MIDlet {
	private GameView view;

	protected void startApp() {
		// Only the first start builds the view, so resuming after a pause keeps the running view
		// and its thread.
		if (view == null) {
			view = new GameView(this);
			Display.getDisplay(this).setCurrent(view);
			new Thread(view).start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		view.stop();
	}
}
