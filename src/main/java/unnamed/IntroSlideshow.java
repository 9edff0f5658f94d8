package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slideshow of three full-screen images; each slide holds for a number of
 * frames, then the script moves on to scene 0.
 */
public final class IntroSlideshow extends BaseMenu {
	private int slideTicks;
	private int slideIndex;
	private String[] slideNames = { "other_0", "other_1", "other_2" };

	public IntroSlideshow(ScriptRunner runner) {
		super(runner);
	}

	/**
	 * Entering loads all three images from "/other.bin" and restarts at slide 0. Leaving releases
	 * them.
	 */
	public final void setActive(boolean active) {
		if (active) {
			for (int i = 0; i < slideNames.length; i++) {
				ResourceManager.load("/other.bin", slideNames[i]);
			}
			slideIndex = 0;
			slideTicks = 0;
		} else {
			for (int i = 0; i < slideNames.length; i++) {
				ResourceManager.unload(slideNames[i]);
			}
		}
	}

	public final void update() {
		/* slide 2 holds twice as long as the others */
		int hold = (slideIndex == 2 ? 4 : 2);
		// Slides 0 and 1 advance after 29 updates (over 28 ticks). The last slide waits over 56
		// ticks.
		if (slideTicks > 14 * hold) {
			if (slideIndex < slideNames.length - 1) {
				slideIndex++;
				slideTicks = 0;
			} else {
				/* after the last slide, go to scene 0 */
				gameData.enqueue(new String[] { "stage", "0", "1" }, false);
			}
		}
		slideTicks++;
	}

	public final void paint(Graphics g) {
		// White background with the slide centred on the 128x160 screen.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 160);
		Sprite sprite = ResourceManager.getSprite(slideNames[slideIndex]);
		sprite.draw(g, (128 - sprite.getWidth()) / 2,
				(160 - sprite.getHeight()) / 2);
	}
}
