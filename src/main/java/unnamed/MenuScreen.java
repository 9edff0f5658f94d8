/*
 * Runs the title menu: a ListMenu of four lists (main menu, three save slots, a scrolling help
 * page and four volume steps) drawn over a moving starfield and the title images. setActive()
 * loads the images and title music, and puts the cursor on continue when any save record exists.
 * update() advances the stars every frame and acts on the menu result only while the message box
 * is closed. The help page is rendered into offscreen buffer 0. update() sets the scroll direction
 * and counters that paintListCustom() consumes, and the buffer is redrawn when scrollMode is 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 菜单界面
public final class MenuScreen extends BaseScreen {
	// 菜单控制器
	private ListMenu        menuController;
	// 主菜单项
	private Vector          mainItems     = new Vector();
	// 存档
	private Vector          saveSlots     = new Vector();
	// 操作指南
	private Vector          optionItems   = new Vector();
	// 声音设置
	private Vector          sizeItems     = new Vector();
	// 操作指南的占位项
	private Item            infoItem;
	// 帮助文本
	private String          helpText;
	// 帮助文本滚动信息
	private int             scrollOffset, scrollDir, scrollTicks, scrollMode;
	// 星空状态
	private int[][]         starfield;
	
	// 构造函数
	public MenuScreen(ScriptRunner core) {
		super(core);
		// 初始化菜单控制器
		menuController = new ListMenu(new Vector[] {
			// 主菜单
			mainItems,
			// 存档选择
			saveSlots,
			// 操作说明
			optionItems,
			// 声音选项
			sizeItems
		},
		new short[][] {
			// 主菜单
			new short[] {80, 3, 0, 1, 1, -1, -1},
			// 存档选择
			new short[] {104, 3, 0, 1, 0, -1, -1},
			// 操作说明
			new short[] {0, 1, 0, 0, 0, -1, -1},
			// 声音选项
			new short[] {48, 4, 0, 1, 1, -1, -1}
		});
		// 操作指南的占位项
		infoItem = new Item(0, (byte)0, "无", "", (short)0, null, null);
		// 帮助文本
		helpText = new String("在游戏中对人物和菜单的操作都统一如下"
				             + "|(向上：)方向键或2键"
				             + "|(向下：)方向键或5键"
				             + "|(向左：)方向键或4键"
				             + "|(向右：)方向键或6键"
				             + "|(确定：)左软键或1键"
				             + "|(取消：)右软键或3键"
				             + "|(滚动：)8键"
				             + "||贴心设定"
				             + "|(奔跑：)双击方向键启动自动行走模式，按与运动方向相反的键退出"
				             + "||星火游戏旗下小组"
				             + "|Spark.team"
				             + "|倾力制作"
				             + "|www.spark.example"
				             + "|wap.spark.example");
		// 星空状态
		starfield = new int[25][5];
		// 主菜单
		GameUtils.fillItems(mainItems,
			     new String[] {"新的故事", "继续游戏", "操作指南", "声音选项", "退出游戏"},
			     null,
			     new int[] {-1, 1, 2, 3, -1});
		// 存档
		GameUtils.fillItems(saveSlots,
			     new String[] {"存档一", "存档二", "存档三"},
			     null,
			     null);
		// 操作指南
		infoItem.target = -1;
		// The help list holds only this placeholder item.
		optionItems.addElement(infoItem);
		// 声音选项
		GameUtils.fillItems(sizeItems,
			     new String[] {"关闭", "较小", "中等", "较大"},
			     null,
			     null);
		// 边框宽度
		menuController.padding = 2;
	}

	// 设置是否激活
	public final void setActive(boolean active) {
		if(active) {
			// 载入标题画面图
			ResourceManager.load("/other/3.png", "title");
			ResourceManager.load("/other/4.png", "circle");
			ResourceManager.loadSprite("/other/5.png", "stars", 5, 7);
			// 循环播放标题音乐
			MusicPlayer.getInstance().play("0.mid", -1);
			// 初始化星空状态
			for(int i = 0; i < 9; i++) {
				// Nine steps run before the first frame: every row starts at zero, which fails the
				// x > 0 test, so the first call spawns the stars and later calls move them.
				updateStars();
			}
			// 判断存档
			if(GameUtils.loadRecord("record1") != null || GameUtils.loadRecord("record2") != null || GameUtils.loadRecord("record3") != null) {
				// Row 1 of the main list is 继续游戏; it becomes the cursor row when any of the three
				// records exists.
				menuController.setRow(0, 1);
			}
		}
		else {
			MusicPlayer.getInstance().stop();
		}
	}

	// 更新星空状态
	private void updateStars() {
		// Only rows 1 to 23 of the 25 are stepped.
		for(int i = 1; i < starfield.length - 1; i++) {
			int[] star = starfield[i];
			// A star keeps moving while its x is strictly between 0 and 176 and its y is at most
			// 208; otherwise it respawns at y 90.
			if(star[1] > 0 && star[1] < 176 && star[2] <= 208) {
				star[1] += star[3];
				star[2] += star[4];
			}
			else {
				// Respawn traced for row 1: fromX = 176/25 = 7, toX = 14 - 88 = -74, depth = 88/25
				// = 3, speed = 2 + randomInt(1), dx = (-74 - 7) * 2 / 118 = -1, so edge rows drift
				// sideways; row 12 gets depth 0, fromX 84 and toX 80, and falls almost straight
				// down.
				int fromX = 176 * i / starfield.length;
				int toX = 352 * i / starfield.length - 88;
				int depth = 8 * Math.abs(i - starfield.length / 2) / starfield.length;
				int speed = 5 - depth + GameUtils.randomInt(4 - depth);
				star[0] = GameUtils.randomInt(4 - depth);
				star[1] = fromX;
				star[2] = 90;
				// dx spreads the sideways travel from fromX to toX over the 118 pixels from y 90
				// to 208, scaled by speed and truncated by integer division.
				star[3] = (toX - fromX) * speed / (208 - star[2]);
				star[4] = speed;
			}
		}
	}	
	
	// 更新
	public final void update() {
		// Stars move every frame, even while a message box blocks the menu.
		updateStars();
		// 在每一次操作有效时
		if(gameData.messages.isClosed()) {
			// Only a result of 2 from ListMenu.update() is acted on as a selection below.
			int activeType  = menuController.update();
			// 激活的菜单
			int menuId  = menuController.getListIndex(menuController.depth);
			// 选中的项目
			int selectedId = menuController.getRow(menuController.depth);
			switch(menuId) {
				// 主菜单
				case 0 : {
					// 主菜单触发
					if(activeType == 2) {
						// 新的故事
						if(selectedId == 0) {
							// A new story zeroes the elapsed-time base, then queues the script
							// command {"trigger", "0"}.
							GameUtils.setElapsedBase(0);
							// 构造参数
							String[] command= new String[2];
							command[0] = "trigger";
							command[1] = "0";
							gameData.enqueue(command, false);
						}
						// 继续游戏
						if(selectedId == 1) {
							// The default slot is the one with the largest timeSlots value: times
							// {5, 9, 3} give slotA 1, slotB 1 and bestSlot 1; on ties the later
							// slot wins.
							int slotA = gameData.timeSlots[0] > gameData.timeSlots[1] ? 0 : 1;
							int slotB = gameData.timeSlots[1] > gameData.timeSlots[2] ? 1 : 2;
							int bestSlot = gameData.timeSlots[slotA] > gameData.timeSlots[slotB] ? slotA : slotB;
							menuController.setRow(1, bestSlot);
						}
						// 操作指南
						if(selectedId == 2) {
							scrollMode = 1;
						}
						// 声音选项
						if(selectedId == 3) {
							// Opens the volume list on the current level, since rows 0 to 3 match
							// soundLevel.
							menuController.setRow(3, GameView.soundLevel);
						}
						// 退出游戏
						if(selectedId == 4) {
							// stop() clears GameView.running, so the game loop ends and the MIDlet
							// is destroyed; the return skips the rest of update.
							gameData.host.stop();
							return;
						}
					}
					break;
				}
				// 存档
				case 1 : {
					if(activeType == 2) {
						// 读取存档
						if(!gameData.loadGame(selectedId + 1, (DataInputStream)null)) {
							gameData.showMessage(-1, "无效存档", null, true);
							return;
						}
					}
					break;
				}
				// 操作帮助
				case 2 : {
					// Scroll traced: a press with scrollTicks at 0 sets ticks to 3 and the
					// increment below makes 4. The next paintListCustom sees ticks > 3, moves
					// scrollOffset by scrollDir and sets ticks to 1. The next update finds ticks
					// nonzero, clears the direction and zeroes ticks, so another step needs
					// another update with ticks at 0.
					if(Input.isPressed(0) && scrollTicks == 0) {
						scrollDir = 1;
						scrollTicks = 3;
					}
					else if(Input.isPressed(2) && scrollTicks == 0) {
						scrollDir = -1;
						scrollTicks = 3;
					}
					else {
						scrollDir = 0;
					}
					if(scrollDir != 0) {
						scrollTicks++;
						// scrollMode 2 delays the redraw to the second paint, after the first
						// paint has moved the offset.
						scrollMode = 2;
					}
					else {
						scrollTicks = 0;
					}
					if(activeType == 2) {
						menuController.pendingMoves = 1;
						return;
					}
					break;
				}
				// 音量
				case 3 : {
					if(activeType == 2) {
						// Level 0 calls setVolume(0), which stops the music but keeps its name so
						// a later nonzero level can restart it; level 3 gives volume 99.
						MusicPlayer.getInstance().setVolume(selectedId * 33);
						GameView.soundLevel = selectedId;
						menuController.pendingMoves = 1;
					}
					break;
				}
			}
		}
	}

	// 绘制背景
	public final void paint(Graphics g) {
		// 绘制背景色与图片
		if(menuController.getListIndex(menuController.depth) != 2) {
			// The help list is drawn full screen by paintListCustom, so the starfield background
			// is skipped for it.
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			Sprite stars = ResourceManager.getSprite("stars");
			for(int i = 0; i < starfield.length; i++) {
				int[] star = starfield[i];
				stars.drawFrame(g, star[0], star[1], star[2]);
			}
			ResourceManager.getSprite("circle").draw(g, 0, 0);
			Sprite title;
			(title = ResourceManager.getSprite("title")).draw(g, (176 - title.getWidth()) / 2, 15);
		}
		menuController.draw(this, g);
	}
	
	// 绘制菜单
	public final boolean paintListCustom(Graphics g, int ind) {
		int menuId = menuController.getListIndex(ind);
		// 操作指南
		if(menuId == 2) {
			// 菜单信息
			int realWidth = 172 - menuController.padding * 2;
			int realHeight = 204 - menuController.padding * 2;
			int left = 2 + menuController.padding;
			int top = 2 + menuController.padding;
			int scrollLeft = left + realWidth - 3;
			// 一页可显示的高度
			int realDeltaHeight = realHeight / 18;
			// 绘制文字
			int pageCount = 0;
			int totalLines;
			Graphics pGraphics = GameUtils.screenGraphics[pageCount];
			// 滚动
			if(scrollMode == 1) {
				// With scrollMode 1, buffer 0 is cleared and the panel, the text at -scrollOffset
				// and the border are drawn. Other values skip the clear and panel and call
				// drawText with other arguments, whose result still supplies totalLines.
				pGraphics.setColor(0);
				pGraphics.fillRect(0, 0, 176, 208);
				GameUtils.drawPanel(pGraphics, left, top, realWidth, realHeight, menuController.padding);
				totalLines = GameUtils.drawText(helpText, realWidth - 4, -scrollOffset, 11, pGraphics, left, top + 1);
				GameUtils.drawBorderFrame(pGraphics, left, top, realWidth, realHeight, menuController.padding);
			}
			// 固定
			else {
				totalLines = GameUtils.drawText(helpText, realWidth - 4, 99, 10, pGraphics, left, top + 1);
			}
			if(scrollTicks > 3) {
				scrollOffset += scrollDir;
				// The clamp keeps scrollOffset between realDeltaHeight - totalLines and 0: with 30
				// lines the lowest offset is 11 - 30 = -19.
				if(scrollOffset < realDeltaHeight - totalLines) {
					scrollOffset = realDeltaHeight - totalLines;
				}
				if(scrollOffset > 0) {
					scrollOffset = 0;
				}
				scrollTicks = 1;
			}
			// 绘制滚动条
			if(scrollMode == 1) {
				pGraphics.setClip(0, 0, 176, 208);
				pGraphics.setColor(0x666666);
				pGraphics.fillRect(scrollLeft, top, 3, realHeight);
				pGraphics.setColor(0xAAAAAA);
				// Thumb traced for 30 lines at offset -19: sH = 200 * 19 / 30 = 126 and cH = 2200
				// / 30 = 73. 126 + 73 is 1 short of 200, so cH becomes 74 and the thumb ends
				// exactly at the bottom.
				int sH = realHeight * -scrollOffset / totalLines;
				int cH = realHeight * realDeltaHeight / totalLines;
				if(Math.abs(sH + cH - realHeight) < 2) {
					cH = realHeight - sH;
				}
				pGraphics.fillRect(scrollLeft, top + sH, 3, cH);
			}
			// Counts down from 2 to 1 to 0, so a scroll set in update is rendered one paint later.
			if(scrollMode > 0) {
				scrollMode--;
			}
			g.drawImage(GameUtils.screens[pageCount], 0, 0, 0);
			return true;
		}
		// For every other list the drawing position moves down 56 pixels and false is returned;
		// only the help list returns true.
		menuController.drawY += 56;
		return false;
	}

	// 绘制时间
	public final void paintItemOverlay(Graphics g, int entry, Object data, int slot, int left, int top) {
		int menuId = menuController.getListIndex(entry);
		// 存档界面
		if(menuId == 1) {
			// 累计游戏时间
			long realT;
			// timeSlots holds milliseconds: 5,400,000 gives 5400 seconds, so hour 1 and minute 30;
			// a slot at zero draws no time.
			int hour   = (int)((realT = gameData.timeSlots[slot] / 1000) / 3600L);
			int minute = (int)(realT % 3600L / 60L);
			if(realT > 0) {
				Sprite nums = ResourceManager.getSprite("ascii");
				// Hours go at left + 72, then frame 25 of the "ascii" sprite, then minutes 24
				// pixels further right.
				int pos = left + 48 + 24;
				GameUtils.drawNumber(hour, false, 2, g, pos, top);
				nums.drawFrame(g, 25, pos, top + 1);
				pos += 24;
				GameUtils.drawNumber(minute, false, 2, g, pos, top);
			}
		}
	}

	// 是否选中
	public final boolean isListActive(int ind) {
		// True only for the list at the current menu depth.
		return ind == menuController.depth ? true : false;
	}
	
}
