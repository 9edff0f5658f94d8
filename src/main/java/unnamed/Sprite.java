/*
 * Draws one frame of a sheet by clipping to the frame's rectangle and drawing the whole image
 * shifted so that frame lands at x, y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 切成等大帧的图片，帧按行排列
public final class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int columns;
	private int frameCount;

	public Sprite(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.columns = image.getWidth() / frameWidth;
		this.frameCount = columns * (image.getHeight() / frameHeight);
	}

	// 画一帧，左上角在 x,y；越界的帧不画。会改变剪裁区，由调用者恢复
	public void drawFrame(Graphics g, int frame, int x, int y) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		g.setClip(x, y, frameWidth, frameHeight);
		// Example: with 4 columns of 16x16 frames, frame 6 is column 2, row 1, so the image is
		// drawn at x - 32, y - 16.
		g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	// 画第 0 帧
	public void draw(Graphics g, int x, int y) {
		drawFrame(g, 0, x, y);
	}

	// 帧宽
	public int getWidth() {
		return frameWidth;
	}

	// 帧高
	public int getHeight() {
		return frameHeight;
	}
}
