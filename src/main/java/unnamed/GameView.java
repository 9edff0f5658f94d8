/*
 * Runs the game on its own thread. Each pass of run() creates the ScriptRunner if none exists,
 * updates it and repaints, then sleeps out the rest of a frame of about 71 ms. paint() shows a
 * black loading screen while loading is set or no engine exists. unloadEngine() drops the engine,
 * so the next frame builds a new one. stop() ends the loop and saves soundLevel to the record
 * "sound", which the constructor reads back.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 游戏画布
public final class GameView extends Canvas implements Runnable {
	// 游戏初始类
	private GameMIDlet midlet;
	// 游戏核心
	private ScriptRunner engine;
	// 音效设置
	public static boolean soundEnabled;
	// 引擎已初始化过一次（重启后进入标题）
	public static boolean initialized;
	/**
	 * Volume step from 0 to 3, stored as one byte; the player volume is soundLevel * 33, so 2
	 * gives 66.
	 */
	public static int soundLevel = 2;
	
	private boolean running, paused, loading;

	// 输出帧计数
	private int frameCounter;
	
	// 构造函数
	public GameView(GameMIDlet midlet) {
		this.midlet = midlet;
		// 全屏模式
		this.setFullScreenMode(true);
		// 标记运行
		this.running = true;
		// 读取音效设置
		loadSound();
		// 启动音效
		MusicPlayer.getInstance().setVolume(soundLevel * 33);
	}
	
	// 键盘按下
	public final void keyPressed(int key) {
		Input.onKey(true, key);
	}

	// 键盘抬起
	public final void keyReleased(int key) {
		Input.onKey(false, key);
	}

	// 被隐藏时
	public final void hideNotify() {
		// While hidden, run() only yields; the music is stopped here and showNotify does not
		// restart it.
		paused = true;
		Input.consume();
		MusicPlayer.getInstance().stop();
	}

	// 被显示时
	public final void showNotify() {
		paused = false;
		Input.consume();
	}

	// 运行游戏线程
	public final void run() {
		try {
			while(running) {
				if(paused) {
					Thread.yield();
				}
				else {
					// 时戳
					long startMills = System.currentTimeMillis();
					// 创建游戏核心
					if(engine == null) {
						// Built lazily on the game thread, and built again here after
						// unloadEngine() sets it to null.
						engine = new ScriptRunner(this);
					}
					System.currentTimeMillis();
					// 核心更新
					engine.update();
					System.currentTimeMillis();
					// 绘图
					this.repaint();
					// 服务绘图
					this.serviceRepaints();
					System.currentTimeMillis();
					// 间隔
					long remainder = 71 - System.currentTimeMillis() + startMills;
					// The frame budget is 71 ms less a 7 ms margin: if update and paint took 20
					// ms, remainder is 51 and the thread sleeps 44 ms; a frame over 64 ms skips
					// the sleep.
					if(remainder - 7 > 0) {
						try {
							Thread.sleep(remainder - 7);
						}
						catch(Exception e) {
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Reached when stop() clears running or when any exception escapes the loop.
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}
	
	// 绘制
	public final void paint(Graphics g) {
		g.setFont(GameConstants.font);
		// 读取中或引擎未初始化时，输出等待
		if(loading || engine == null) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawString("读取中", 125, 187, 0);
		}
		else {
			engine.paint(g);
		}
		// 每140帧进行一次gc
		if(++frameCounter == 140) {
			// paint() runs once per repaint, so this forces a collection every 140 frames.
			frameCounter = 0;
			System.gc();
		}
	}

	// 设置进入读取状态
	public final void setLoading(boolean on) {
		this.loading = on;
		// 立即刷新界面
		if(loading) {
			// serviceRepaints blocks until the loading screen is drawn, so it is on screen before
			// setLoading returns.
			this.repaint();
			this.serviceRepaints();
		}
	}
	
	// 卸载引擎
	public final void unloadEngine() {
		ResourceManager.clear();
		engine = null;
		System.gc();
	}
	
	// 终止
	public final void stop() {
		this.running = false;
		// 存储
		saveSound();
	}

	// 保存音效
	private static void saveSound() {
		byte[] b = new byte[] {(byte)soundLevel};
		GameUtils.saveRecord("sound", b, b.length);
	}
	
	// 加载音效
	private static void loadSound() {
		byte[] b;
		// A missing or empty record leaves the default level 2.
		if((b = GameUtils.loadRecord("sound")) != null && b.length > 0) {
			soundLevel = b[0];
		}
	}
	
}
