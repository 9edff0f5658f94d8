/*
 * Runs the online duel screen as a per-frame state machine: connect (state 1), login with party
 * upload (4), first-time name entry and submission (5, 6), waiting for or issuing a challenge (7,
 * 8), answering an incoming challenge (9) and a timed hand-off into battle (10). setActive must
 * run before update, because it builds the session payload for the shared NetworkWorker and resets
 * state to 1. update() queues requests through requestBuffer/requestStream and polls
 * takeResponse(), checking each reply's leading int against the request code. States 5 and 7 share
 * the on-screen keyboard through handleNameInput, moveCursor and drawNameInput, which all index
 * keyLayout with cursorCol and cursorRow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DuelScreen extends BaseScreen {
	// 名字输入缓冲区，最多 12 个字符
	private NameBuffer nameInput = new NameBuffer(12);
	/**
	 * Five rows of ten keys, indexed row-major as cursorRow * gridCols + cursorCol: indices 36–39
	 * are spaces that act as dead keys, and row 4 holds '@' at column 0 and '$' at column 5, with
	 * '_' filler that moveCursor keeps the cursor off.
	 */
	private String keyLayout = new String("abcdefghijklmnopqrstuvwxyz0123456789    @____$____");
	// 四个方向的光标位移 (dx, dy)
	private int[] cursorSteps = new int[] { 0, -1, 1, 0, 0, 1, -1, 0 };

	/**
	 * Labels drawn in place of the '@' and '$' keys: index 0 for '@', index 1 for '$'.
	 */
	private String[] challengeMenu = new String[]{"挑战", "退出"};
	private String[] nameMenu = new String[]{"挑战", "退出"};
	// 光标移动方向索引（0=上 1=右 2=下 3=左）
	private int cursorDir;

	// 字符键盘的绘制原点和行列数
	private int originX = 12, originY = 80, gridCols = 10, gridRows = 5;
	// 光标位置
	private int cursorCol, cursorRow;

	// 挑战者名字、挑战对象名字
	private String challengerName, targetName;
	// 对方和己方的队伍数据
	private byte[] challengerData, ownData;
	/**
	 * Set by the server's reply flag in states 1 and 6; in state 1 it decides whether the confirm
	 * key goes on to login or retries the connection.
	 */
	private boolean hasError;
	// 当前状态内的步骤
	private int step;

	public DuelScreen(ScriptRunner runner) {
		super(runner);
		this.mode = 2;
	}

	// 激活时加载资源并设置连接参数，停用时释放
	public final void setActive(boolean isActive) {
		super.setActive(isActive);
		if (isActive) {
			ResourceManager.load("/other/26.png", "box", 2);
			// 读取玩家名
			this.memberName = GameUtils.readMemberName(); this.step = 0;
			NetworkWorker net = NetworkWorker.getInstance();
			String url = "http://127.0.0.1/3gnpc_rc/servlet/rc_1/GameServlet";
			try {
				// The session payload handed to the worker is a fixed int marker followed by the
				// stored token, or a fixed placeholder string when no login has happened yet.
				requestBuffer.reset();
				requestStream.writeInt(11259375);
				if (gameData.sessionToken == null) {
					requestStream.writeUTF("00000000000000000000000000000000");
				} else {
					requestStream.writeUTF(gameData.sessionToken);
				}
				net.sessionPayload = requestBuffer.toByteArray();
				net.configure(url, 5000);
			} catch (Exception e) {
			}
			// step was zeroed above, so each activation restarts at the connect request.
			this.state = 1;
			this.hasError = false;
		} else {
			ResourceManager.unload("box");
			// Undoes the configure call made on activation.
			NetworkWorker.getInstance().configure(null, 0);
		}
	}

	// 读取带长度前缀的数据块，按实际收到的字节逐段读取
	private static byte[] readBlock(DataInputStream in) throws IOException {
		// A negative size is rejected. Example: a declared size of 2500 is read in chunks of at
		// most 1024, 1024 and 452 bytes; if the stream ends early the loop stops and a shorter
		// array is returned without an exception.
		int size = in.readInt();
		if (size < 0) {
			throw new IOException();
		}
		// The initial capacity is capped at 1024, so a large declared size does not allocate up
		// front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 1024));
		byte[] buf = new byte[1024];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	// 离开对战界面
	private void backToMenu() {
		// Only queues a stage command on gameData; state and step are left unchanged here.
		String[] args = new String[] { "stage", String.valueOf(4), "0" };
		gameData.enqueue(args, false);
	}

	public final void update() {
		NetworkWorker net = NetworkWorker.getInstance();
		Object arg = null;
		// continue re-runs the switch with the new state in the same frame, so one state can hand
		// over to the next; any break reaches the return and ends the frame.
		while (true) {
			switch (state) {
				case 1:
					switch (step) {
						case 0:
							// 连接服务器
							message = "正在连接服务器……";
							messageScroll = 0;
							try {
								requestBuffer.reset();
								requestStream.writeInt(1);
								net.enqueue(requestBuffer.toByteArray());
								step++;
							} catch (Exception e) {
								hasError = true;
								message = "(无法连接网络)，请重新设置手机的网络功能。||(确定键)重试|(取消键)退出";
								// Skips the wait step and goes straight to the retry/exit key
								// handling.
								step += 2;
							}
							break;
						case 1:
							// 等待服务器响应
							hasError = true;
							try {
								DataInputStream reader;
								// A null reader means no reply yet; step stays at 1 and polling
								// repeats next frame.
								if ((reader = net.takeResponse()) != null) {
									int version;
									if ((version = reader.readInt()) == 1) {
										hasError = !(reader.readBoolean());
										message = reader.readUTF();
										step++;
										break;
									} else if (version == 2) {
										// 直接进入等待挑战界面
										state = 7;
										hasError = false;
										continue;
									} else {
										message = "@通信数据错误$，可能是服务器错误。||(确定键)重试|(取消键)退出";
										step++;
										break;
									}
								}
							} catch (Exception e) {
								message = "(无法连接网络)，请重新设置手机的网络功能。||(确定键)重试|(取消键)退出";
								step++;
								break;
							}
							break;
						default:
							// After success, confirm moves to login in this same frame; after a
							// failure it resets the cursor and restarts the connect request on the
							// next frame.
							if (Input.isPressed(4)) {
								if (!hasError) {
									state = 4; step = 0;
									Input.consume();
									continue;
								} else {
									step = 0;
									cursorCol = 0;
									cursorRow = 0;
									Input.consume();
								}
								break;
							}
							if (Input.isPressed(5)) {
								Input.consume();
								this.backToMenu();
								break;
							}
					}
					break;
				case 4:
					switch (step) {
						case 0:
							// 上传用户名和队伍数据
							message = "正在验证用户……";
							messageScroll = 0;
							try {
								requestBuffer.reset();
								requestStream.writeInt(2); // 用户登录
								requestStream.writeUTF(memberName); // 用户名
								// The party is serialized as a count followed by each Fighter, and
								// the bytes are kept in ownData so that state 10 rebuilds this
								// side's units from the same data.
								ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024);
								DataOutputStream dataOut = new DataOutputStream(byteOut);
								Vector party = gameData.activePlayers;
								dataOut.writeInt(party.size());
								for (int i = 0; i < party.size(); i++) {
									Fighter f;
									(f = (Fighter) party.elementAt(i)).write(dataOut);
								}
								ownData = byteOut.toByteArray();
								requestStream.writeInt(ownData.length); // 数据大小
								requestStream.write(ownData);
								
								net.enqueue(requestBuffer.toByteArray());
								step = 1; // 等待服务器响应
							} catch (Exception e) {
								// A serialization failure skips the wait and goes straight to the
								// retry/exit key handling.
								step = 2;
							}
							break;
						case 1:
							// 等待登录响应
							try {
								DataInputStream reader;
								if ((reader = net.takeResponse()) != null) {
									if (reader.readInt() == 2) {
										if (reader.readBoolean()) {
											// 验证成功，保存令牌并更新连接参数
											gameData.sessionToken = reader.readUTF();
											// Replaces the payload built in setActive, so the
											// worker now holds the newly issued token.
											requestBuffer.reset();
											requestStream.writeInt(11259375);
											requestStream.writeUTF(gameData.sessionToken); // 登录令牌
											net.sessionPayload = requestBuffer.toByteArray();
											
											if (reader.readBoolean()) {
												// 已有用户名，直接进入等待挑战界面
												state = 7;
											} else {
												// 没有用户名，进入输入用户名界面
												state = 5;
											}
											// Emptied so that the name-entry and challenge screens
											// both start blank.
											nameInput.clear();
											continue;
										} else {
											// 验证失败
											message = "(游戏认证错误)，用户验证失败。||(确定键)重试|(取消键)退出";
											step++;
											break;
										}
									}
								}
							} catch (Exception e) {
								// Any read failure after connecting falls back to a full
								// reconnect.
								state = 1;
								step = 0;
								continue;
							}
							break;
						default:
							if (Input.isPressed(4)) {
								state = 4; step = 0;
								Input.consume();
								continue;
							} else if (Input.isPressed(5)) {
								this.backToMenu();
								Input.consume();
							}
							break;
					}
					break;
				case 5:
					// 输入用户名
					message = "第一次进入游戏，请输入@用户名$。";
					// The keyboard result becomes step: 1 means '@' (submit, go to state 6), 2
					// means '$' (leave).
					step = handleNameInput(nameInput);
					if (step == 1) {
						this.cursorCol = 0;
						this.cursorRow = 0;
						state = 6;
						step = 0;
						continue;
					}
					if (step == 2) {
						this.cursorCol = 0;
						this.cursorRow = 0;
						this.backToMenu();
						continue;
					}
					break;
				case 6:
					// 提交新用户名
					switch (step) {
						case 0:
							message = "正在更新用户名……";
							try {
								requestBuffer.reset();
								requestStream.writeInt(3); // 更新用户名
								StringBuffer nameBuf = new StringBuffer();
								for (int i = 0; i < nameInput.length; i++) {
									nameBuf.append((char) nameInput.get(i));
								}
								requestStream.writeUTF(nameBuf.toString());
								net.enqueue(requestBuffer.toByteArray());
							} catch (Exception e) {
							}
							step++;
							break;
						case 1:
							try {
								DataInputStream reader;
								if ((reader = net.takeResponse()) != null) {
									if (reader.readInt() == 3) {
										// A true flag goes on to waiting for challenges; otherwise
										// the prompt offers confirm, which returns to state 5 with
										// the typed name kept, or cancel, which leaves.
										hasError = !reader.readBoolean();
										if (!hasError) {
											state = 7;
											continue;
										}
										message = "设置失败，已经存在或格式不正确。||(确定键)重试|@取消键$返回";
										step++;
										break;
									}
								}
								break;
							} catch (Exception e) {
								state = 1;
								step = 0;
								continue;
							}
						default:
							if (Input.isPressed(4)) {
								state = 5;
								Input.consume();
								continue;
							} else if (Input.isPressed(5)) {
								this.backToMenu();
								Input.consume();
								continue;
							}
							break;
					}
					break;
				case 7:
					// 等待挑战
					try {
						DataInputStream reader;
						if ((reader = net.takeResponse()) != null) {
							// A type-5 message is an incoming challenge, made of the challenger's
							// name and a length-prefixed party block; replies of any other type
							// are ignored.
							if (reader.readInt() == 5) {
								// 收到挑战
								this.challengerName = reader.readUTF();
								this.challengerData = readBlock(reader);
								this.message = new StringBuffer("挑战者名称：| ")
										.append(challengerName)
										.append("||(确定键)接受|@取消键$拒绝").toString();
								state = 9;
								continue;
							}
						}
					} catch (Exception e) {
						state = 1;
						step = 0;
						continue;
					}
					// 输入名字挑战，名字为空则系统速配
					message = "@等待挑战者$或输入@用户名$挑战";
					// Polling runs before key handling, so an incoming challenge takes over from
					// typing in the same frame.
					step = handleNameInput(nameInput);
					if (step == 1) {
						// 用户输入完毕
						StringBuffer nameBuf = new StringBuffer();
						for (int i = 0; i < nameInput.length; i++) {
							nameBuf.append((char) nameInput.get(i));
						}
						this.targetName = nameBuf.toString();
						// 准备挑战
						this.challengerName = null;
						// An empty target is still sent as an empty string in state 8 and is shown
						// as a system match.
						if (targetName.length() < 1) {
							this.message = "挑战对象名：|  系统速配||等待回应……";
						} else {
							this.message = new StringBuffer("挑战对象名：|  ")
									.append(targetName).append("||等待回应……").toString();
						}
						state = 8;
						step = 0;
						this.cursorCol = 0;
						this.cursorRow = 0;
						continue;
					}
					if (step == 2) {
						// 用户中止
						this.cursorCol = 0;
						this.cursorRow = 0;
						this.backToMenu();
						continue;
					}
					break;
				case 8:
					// 等待对方响应
					switch (step) {
						case 0:
							// 发送挑战请求
							messageScroll = 0;
							try {
								requestBuffer.reset();
								requestStream.writeInt(4); // 挑战请求
								requestStream.writeUTF(this.targetName);
								net.enqueue(requestBuffer.toByteArray());
							} catch (Exception e) {
							}
							step++;
							break;
						case 1:
							try {
								DataInputStream reader;
								if ((reader = net.takeResponse()) != null) {
									if (reader.readInt() == 4) {
										if (reader.readBoolean()) {
											// 获得了对方数据
											this.challengerData = readBlock(reader);
											state = 10;
											step = 0;
											continue;
										} else {
											// 挑战失败了
											if (this.targetName.length() > 0) {
												this.message = "挑战失败了。||可能是|  对方拒绝了|  对方不在线|  网络超时";
											} else {
												this.message = "挑战失败了。||可能是|  无空闲玩家|  网络超时";
											}
											step++;
											break;
										}
									}
								}
							} catch (Exception e) {
								state = 1;
								step = 0;
								continue;
							}
							break;
						default:
							// 按键返回
							if (Input.isPressed(4) || Input.isPressed(5)) {
								state = 7;
								Input.consume();
								continue;
							}
							break;
					}
					break;
				case 9:
					// 收到挑战，等待玩家接受或拒绝
					try {
						DataInputStream reader;
						if ((reader = net.takeResponse()) != null) {
							// A second type-5 message while the player decides drops this
							// challenge without sending an answer.
							if (reader.readInt() == 5) {
								state = 7;
								continue;
							}
						}
					} catch (Exception e) {
						state = 1;
						step = 0;
						continue;
					}
					// Accepting goes to state 10 straight away, without waiting for a server
					// reply, and keeps challengerName set.
					if (Input.isPressed(4)) {
						// 接受挑战
						try {
							requestBuffer.reset();
							requestStream.writeInt(5);
							requestStream.writeBoolean(true);
							net.enqueue(requestBuffer.toByteArray());
						} catch (Exception e) {
						}
						state = 10;
						step = 0;
						Input.consume();
						continue;
					} else if (Input.isPressed(5)) {
						// 拒绝挑战
						try {
							requestBuffer.reset();
							requestStream.writeInt(5);
							requestStream.writeBoolean(false);
							net.enqueue(requestBuffer.toByteArray());
						} catch (Exception e) {
						}
						state = 7;
						Input.consume();
						continue;
					}
					break;
				case 10:
					// 进入战斗，添加双方单位
					message = "准备进入战斗……";
					// step counts frames in state 10 and is incremented at the end of each call,
					// so the units are built once: on frame 140 when this side was challenged, or
					// on frame 14 when it issued the challenge.
					if (challengerName != null && step == 140 || challengerName == null && step == 14) {
						// 等待若干帧后进入战斗
						byte[][] data;
						// The challenger's party always comes first. Example: if challenged with 3
						// opposing fighters and 2 of our own, tags 0–2 are enemies and tags 3–4
						// are ours.
						if (this.challengerName != null) {
							// 对方是挑战者，先加入对方、再加入己方
							data = new byte[][] { challengerData, ownData
							};
						} else {
							// 己方是挑战者，先加入己方、再加入对方
							data = new byte[][] { ownData, challengerData
							};
						}
						int tag = 0; // 单位序号
						for (int i = 0; i < data.length; i++) {
							try {
								// Each block is parsed on its own; an exception stops only that
								// block, and units already enlisted from it remain.
								ByteArrayInputStream byteIn = new ByteArrayInputStream(data[i]);
								DataInputStream dataIn = new DataInputStream(byteIn);
								int count = dataIn.readInt();
								for (int j = 0; j < count; j++) {
									Fighter f = Fighter.read(dataIn);
									if ((this.challengerName != null && i == 0) || (this.challengerName == null
											&& i == 1)) {
										f.isEnemy = true; // 对方单位
									}
									BattleScreen.enlistUnit(f);
									f.tag = String.valueOf(tag);
									tag++;
								}
							} catch (Exception e) {
							}
						}
						BattleScreen.backgroundName = "effect_1";
						String[] args = new String[] { "stage", String.valueOf(0), String.valueOf(7)
						};
						gameData.enqueue(args, false);
						// Cleared after the hand-off; step moves on to 141, already past 14, so
						// the null branch cannot fire again.
						this.challengerName = null;
					}
					step++;
					break;
			}
			return;
		}
	}

	// 按状态绘制界面
	public final void paint(Graphics g) {
		switch (state) {
			case 1:
			case 4:
			case 6:
			case 8:
			case 9:
			case 10:
				layoutMessage();
				drawMessage(g, message);
				break;
			case 5:
				// 输入用户名
				drawNameInput(g, nameInput, nameMenu);
				g.setColor(16777215);
				// The '@' and '$' markers in the message are turned into parentheses before
				// GameUtils.drawText.
				GameUtils.drawText(message.replace('@', '(').replace('$', ')'), width, 0, 2, g, screenX + 2, screenY + 2);
				break;
			case 7:
				// 等待挑战或输入挑战对象
				drawNameInput(g, nameInput, challengeMenu);
				g.setColor(16777215);
				GameUtils.drawText(message.replace('@', '(').replace('$', ')'), width, 0, 2, g, screenX + 2, screenY + 2);
				break;
		}
	}

	// 按方向移动光标，越界时回绕；落在 '_' 上时跳到 @ 或 $
	private void moveCursor() {
		// cursorSteps holds (dx, dy) pairs per direction, e.g. direction 1 adds (1, 0). Each axis
		// wraps: moving right from column 9 gives 10, which becomes 0.
		cursorCol += cursorSteps[cursorDir * 2];
		cursorRow += cursorSteps[cursorDir * 2 + 1];
		if (cursorCol < 0) {
			cursorCol = gridCols - 1;
		}
		if (cursorCol > gridCols - 1) {
			cursorCol = 0;
		}
		if (cursorRow < 0) {
			cursorRow = gridRows - 1;
		}
		if (cursorRow > gridRows - 1) {
			cursorRow = 0;
		}
		char target = this.keyLayout.charAt(cursorRow * gridCols + cursorCol);
		// Landing on '_' snaps to a button. Moving vertically, columns 5–9 go to '$' and 0–4 go to
		// '@'. Moving horizontally toggles between them: from '@' (0) right to 1, or left to 9,
		// gives 5; from '$' (5) left to 4, or right to 6, gives 0.
		if (target == '_') {
			int mid = gridCols / 2;
			if (cursorDir % 2 == 0) {
				// 竖向移动
				if (cursorCol >= mid) {
					cursorCol = mid;
				} else {
					cursorCol = 0;
				}
			} else {
				// 横向移动
				if (cursorCol == 1 || cursorCol == gridCols - 1) {
					cursorCol = mid;
				}
				if (cursorCol == mid - 1 || cursorCol == mid + 1) {
					cursorCol = 0;
				}
			}
		}
	}

	// 名字输入处理：确定键输入字符，取消键删除；返回 1 表示选中 @，2 表示选中 $
	private int handleNameInput(NameBuffer input) {
		// The key under the cursor is read before any movement, so confirm and cancel act on the
		// position from the start of the frame.
		char ch = this.keyLayout.charAt(cursorRow * gridCols + cursorCol);
		if (Input.isPressed(4)) { // 确定键
			Input.consume();
			// Returning here skips direction handling for this frame.
			if (ch == '@') {
				return 1;
			}
			if (ch == '$') {
				return 2;
			}
			if (ch == ' ') {
				return 0;
			}
			// The limit of 12 matches the NameBuffer capacity and the highlight check in
			// drawNameInput.
			if (input.length < 12) {
				input.add(ch);
			}
		}
		if (Input.isPressed(5)) { // 取消键
			Input.consume();
			// Cancel on a button or a space key deletes nothing.
			if (ch != '@' && ch != '$' && ch != ' ') {
				if (input.length > 0) {
					input.deleteLast();
				}
			}
		}
		// 长按四个方向键持续移动光标
		boolean moved = false;
		if (Input.isPressed(0)) {
			cursorDir = 0;
			moved = true;
		} else if (Input.isPressed(1)) {
			cursorDir = 1;
			moved = true;
		} else if (Input.isPressed(2)) {
			cursorDir = 2;
			moved = true;
		} else if (Input.isPressed(3)) {
			cursorDir = 3;
			moved = true;
		} else {
			holdTicks = 0;
		}
		// 按下时立即移动一格，之后每三帧移动一格
		if (moved && holdTicks == 0) {
			holdTicks = 3;
		}
		if (holdTicks != 0) {
			holdTicks++;
			if (holdTicks > 3) {
				holdTicks = 1;
				moveCursor();
			}
		}
		return 0;
	}

	// 绘制名字输入界面
	private void drawNameInput(Graphics g, NameBuffer input, String[] backBtn) {
		Sprite font = ResourceManager.getSprite("ascii");
		// 清屏
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		// 提示面板
		GameUtils.drawPanel(g, screenX, screenY, width, 36, 2);
		// 输入面板
		GameUtils.drawPanel(g, screenX, screenY + 36 + 10, width, 106, 2);
		int y = screenY + 36 + 14;
		g.drawRect(screenX + 3, y - 1, (screenX + width - 11), 18 + 3);
		// 下一个字符位置的高亮块
		if (input.length < 12) {
			g.setColor(16773250);
			// Each typed character is 8 pixels wide; with 3 characters the highlight is at x = 12
			// + 24 = 36.
			g.fillRect(originX + input.length * 8, y + 2, 8, 16);
		}
		// 已输入的字符
		for (int i = 0; i < input.length; i++) {
			// The sprite frame index is the character code minus 33.
			font.drawFrame(g, (input.get(i) - 32 - 1), originX + i * 8, y + 1);
		}
		// 字符键盘
		g.setClip(0, 0, 128, 160);
		int charCol = originX, charRow = originY;
		for (int i = 0; i < keyLayout.length(); i++) {
			// A new row starts every 10 keys, 20 pixels lower; keys sit 16 pixels apart.
			if (i != 0) {
				if (i % 10 == 0) {
					charCol = originX;
					charRow += 20;
				}
			}
			char ch = keyLayout.charAt(i);
			// Spaces and filler move the position on without drawing anything.
			if (ch == '_' || ch == ' ') {
				charCol += 16;
				continue;
			}
			if (ch == '@' || ch == '$') {
				g.setClip(0, 0, 128, 160);
				int index = ch == '@' ? 0 : 1;
				g.setColor(16777215);
				g.drawString(backBtn[index], charCol, charRow + 0, 0);
			} else {
				font.drawFrame(g, (ch - 32 - 1), charCol, charRow);
			}
			charCol += 16;
		}
		// 光标两侧的框
		Sprite box = ResourceManager.getSprite("box");
		// Example: at column 2, row 1, the left box is at x = 32 + 12 - 5 = 39 and y = 100, and
		// the right box at x = 53.
		int arrowX1 = cursorCol * 16 + originX - 5;
		int arrowY1 = cursorRow * 20 + originY;
		int arrowX2 = (cursorCol + 0) * 16 + originX + 9;
		// @ 与 $ 按钮较宽，右框后移
		char ch2 = keyLayout.charAt(cursorRow * gridCols + cursorCol);
		if (ch2 == '@' || ch2 == '$') {
			// Button labels are wider than one key, so the right box moves (5 - 1) * 16 = 64
			// pixels further right.
			arrowX2 += (gridCols / 2 - 1) * 16;
		}
		box.drawFrame(g, 0, arrowX1, arrowY1);
		box.drawFrame(g, 1, arrowX2, arrowY1);
	}
}
