/*
 * Panel screens draw a framed message over a black 128 x 160 screen and let the player scroll it
 * line by line with up and down. The request streams give subclasses a byte buffer to build
 * requests in.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A screen with a message panel: the online shop, the archive, the duel lobby, the title. Texts
 * mark highlights with "(…)" or "@…$" and break lines with '|'.
 */
public class BaseScreen extends BaseMenu {
	public int state;
	public int mode;
	public String message;
	/** First line of the message shown; up and down scroll it. */
	public int messageScroll;
	/** The member id read from record "member" on entering. */
	public String memberName;
	public int screenX = 4, screenY = 4, width = 120;
	/** Height of the message panel, set by layoutMessage. */
	public int height = 152;
	/** Frames a direction key has been held, for key repeat. */
	public int holdTicks;
	public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
	public DataOutputStream requestStream = new DataOutputStream(requestBuffer);

	public BaseScreen(ScriptRunner runner) {
		super(runner);
	}

	/** Sets the message panel to the whole screen. */
	public final void layoutMessage() {
		screenX = 4;
		screenY = 4;
		width = 120;
		height = 152;
	}

	/** Clears the screen and draws the message in the panel; up and down scroll it. */
	public final void drawMessage(Graphics g, String text) {
		g.setColor(0);
		// The whole 128 x 160 screen is cleared before the panel is drawn.
		g.fillRect(0, 0, 128, 160);
		GameUtils.drawPanel(g, screenX, screenY, width, height, 2);
		if (text == null) {
			return;
		}
		// Both highlight forms are turned into parentheses, so they are drawn the same way.
		text = text.replace('@', '(').replace('$', ')');
		// Rows are 18 pixels high, so the full 152-pixel panel holds 8 rows.
		int rows = height / 18;
		// The result is used as the total line count: scrolling down stops at lines - rows, so 12
		// lines in 8 rows allow scroll values 0..4.
		int lines = GameUtils.drawText(text, width - 4, messageScroll, rows, g, screenX + 2, screenY + 2);
		boolean up = Input.isPressed(0), down = Input.isPressed(2);
		if (!up && !down) {
			holdTicks = 0;
		} else if (holdTicks++ % 3 == 0) {
			if (up && messageScroll > 0) {
				messageScroll--;
			} else if (down && messageScroll < lines - rows) {
				messageScroll++;
			}
		}
	}
}
