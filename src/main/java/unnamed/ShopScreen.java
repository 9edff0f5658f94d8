/*
 * Runs an online shop screen as a state machine that is polled once per frame through update,
 * while paint draws whatever the current state needs. State 0 shows a notice, state 1 checks the
 * server connection, state 4 logs in with the member name, state 5 browses classes and then goods
 * through the list menu, and state 6 sends a take or buy request. Within each state the step
 * counter orders the work. An idle step comes first, then the network call, then key 4 to retry or
 * continue and key 5 to leave through openStage. The fields rows, classID, topLevel and
 * selectedRow are shared by states 5 and 6 and by paintItemCustom.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {

	// list menu used in state 5
	private ListMenu menu;

	/**
	 * Entries shown by the menu's single panel; GameUtils.fillItems refills it with either the
	 * names from rows or the two confirm choices.
	 */
	private Vector items;

	public ShopScreen(ScriptRunner runner) {
		super(runner);

		short panel1[] = { 120, 4, 2, 1, 0, -1, 44 };

		items = new Vector();

		menu = new ListMenu(new Vector[] { items }, new short[][] { panel1 });
		menu.padding = 2;
	}

	/**
	 * Set from the connect, take and buy replies; decides whether key 4 moves on or repeats the
	 * request.
	 */
	private boolean failed;

	/**
	 * Activating the screen reloads the member name and restarts at the notice; deactivating
	 * leaves every field as it was.
	 */
	public final void setActive(boolean on) {
		if (on) {
			memberName = GameUtils.readMemberName();
			state = 0;
			failed = false;
			step = 0;
		}
	}

	/**
	 * Leaves the shop by queuing a stage request on gameData.
	 */
	private void openStage() {
		gameData.enqueue(new String[] {
				"stage", String.valueOf(4), "0" }, false);
	}

	/**
	 * One entry per server record with five slots: slot 0 is the id sent as class_id, store_id or
	 * goods_id; slots 1 and 2 are shown strings; slot 3 is a short drawn as a number; slot 4 is an
	 * item id looked up in ResourceManager.
	 */
	private Object rows[][];

	private String classID;
	private boolean topLevel;
	private int selectedRow;

	/**
	 * Sub-phase within the current state; it is set back to 0 (or to a chosen step) whenever state
	 * changes.
	 */
	private int step;

	public final void update() {
		switch (state) {
		case 0:
			message = "@在线商店$功能只有购买过游戏的@会员$才能使用。|"
					+ "取出物品后请务必@保存游戏$后再退出，否则购买的物品将会@丢失$。|"
					+ "有任何问题请访问官方网站 wap.shop.example。";

			if (Input.isPressed(4)) {
				state = 1;
				messageScroll = 0;
				Input.consume();
			} else if (Input.isPressed(5)) {
				openStage();
				Input.consume();
			}
			break;
		case 1:
			// Step 0 only advances, so one frame is painted before the blocking read in step 1.
			if (step == 0) {
				step++;
			} else if (step == 1) {
				String url = "http://127.0.0.1"
						+ "/shop_rc/servlet/rc_1"
						+ "/WapServlet?action=connect";
				try {
					DataInputStream data = NetworkWorker.getInstance().openStream(url, null,
							false);
					// The reply is a success flag followed by a UTF message, and that message is
					// shown whether or not the flag was true.
					failed = !data.readBoolean();
					message = data.readUTF();
				} catch (Exception e) {
					message = "(无法连接网络)，请重新设置手机的网络功能。||"
							+ "(确定键)重试|(取消键)退出";
					failed = true;
				}
				step++;
			} else if (Input.isPressed(4)) {
				// After a failure, key 4 keeps state 1 and resets step to 0, so the connect
				// request is sent again.
				if (!failed)
					state = 4;
				step = 0;
				Input.consume();
			} else if (Input.isPressed(5)) {
				openStage();
				Input.consume();
			}
			break;
		case 4:
			if (step == 0) {
				step++;
			} else if (step == 1) {
				try {
					String url = "http://127.0.0.1"
							+ "/shop_rc/servlet/rc_1"
							+ "/WapServlet?action=login";
					StringBuffer data = new StringBuffer();
					data.append("member_id=").append(memberName);
					DataInputStream reader = NetworkWorker.getInstance().openStream(url,
							data.toString().getBytes(), false);
					// On failure step becomes 2, which waits for key 4 (retry from step 0) or key
					// 5 (leave).
					if (reader.readBoolean()) {
						step = 0;
						state = 5;
					} else {
						message = "会员验证失败，请检查输入的@手机号$和@密码$是否正确。"
								+ "||(确定键)重试|(取消键)退出";
						messageScroll = 0;
						step++;
					}
				} catch (Exception e) {
					message = "(无法连接网络)，请重新设置手机的网络功能。||"
							+ "(确定键)重试|(取消键)退出";
					messageScroll = 0;
					step++;
				}
			} else if (Input.isPressed(4)) {
				Input.consume();
				step = 0;
			} else if (Input.isPressed(5)) {
				Input.consume();
				openStage();
			}
			break;
		case 5:
			if (step == 0) {
				if (classID != null && classID.equals("store"))
					message = "请选择您要@取出的物品$，操作成功之后务必@存盘$后再退出。";
				else
					message = "请选择您要@购买的物品$，操作成功之后务必@存盘$后再退出。";
				// Starts from an empty list with topLevel true, so the first request fetches
				// classes.
				rows = new Object[][] {};
				topLevel = true;
				step++;
			} else if (step == 1) {
				// Another idle frame before the list request blocks; returning to step 1 after
				// changing level repeats it.
				step++;
			} else if (step == 2) {
				StringBuffer url = new StringBuffer();
				url.append("http://127.0.0.1" + "/shop_rc/servlet/rc_1"
						+ "/WapServlet?action=list");
				if (topLevel) {
					url.append("&mode=class");
				} else {
					url.append("&mode=goods&class_id=").append(classID);
				}
				try {
					DataInputStream reader = NetworkWorker.getInstance().openStream(
							url.toString(), null, false);
					if (reader.readBoolean()) {
						int count = reader.readInt();

						// If the server sends a negative count, the array allocation throws, and
						// the catch below leaves an empty list.
						rows = new Object[count][];
						for (int i = 0; i < rows.length; i++) {
							rows[i] = new Object[5];
							rows[i][0] = reader.readUTF();
							rows[i][1] = reader.readUTF();
							rows[i][2] = reader.readUTF();
							rows[i][3] = new Integer(reader.readShort());
							rows[i][4] = new Integer(reader.readInt());
						}
					} else {
						// A false flag and any read error both give an empty list rather than
						// keeping the old rows.
						rows = new Object[][] {};
					}
				} catch (Exception e) {
					rows = new Object[][] {};
				}
				step++;
			} else if (step == 3) {
				String[] dataID = new String[rows.length];
				String[] dataName = new String[rows.length];
				int[] dataItemType = new int[rows.length];

				for (int i = 0; i < dataID.length; i++) {
					dataID[i] = (String) rows[i][1];
					dataName[i] = (String) rows[i][2];
					dataItemType[i] = -1;
				}

				GameUtils.fillItems(items, dataID, dataName, dataItemType);
				step++;
			} else if (step == 4) {
				// A result of 2 is handled as a selection and 3 as back; the selected index y is
				// used directly as an index into rows.
				int x = menu.update();
				int y = menu.getRow(menu.depth);

				if (x == 2) {
					if (topLevel) {
						// Choosing a class stores its id and returns to step 1, so that class's
						// goods are fetched.
						classID = (String) rows[y][0];
						topLevel = false;
						step = 1;
						break;
					}

					boolean success = false;

					Item item = ResourceManager
							.getItem(((Integer) rows[y][4]).intValue());
					// Goods are selectable only if the item is unknown or its count is below 9;
					// with a count of 9, success stays false and nothing happens.
					if (item == null || item.count < 9)
						success = true;

					if (success) {
						selectedRow = y;
						if (classID.equals("store"))
							GameUtils
									.fillItems(items, new String[] { "取回选择的物品",
											"返回上一步" }, null, new int[] { -1,
											-1 });
						else
							GameUtils.fillItems(items, new String[] { "定购选择的物品",
									"返回上一步" }, null, new int[] { -1, -1 });

						// The menu now holds the two-entry confirm list; step 5 is handled by the
						// final else.
						menu.reset();
						step++;
					}
				}

				if (x == 3) {
					// Back at class level leaves the shop; at goods level it returns to the class
					// list.
					if (topLevel)
						openStage();
					else {
						topLevel = true;
						step = 1;
						break;
					}
				}
				break;
			} else {
				int x = menu.update();
				int y = menu.getRow(menu.depth);

				if (x == 2) {
					// Row 0 confirms; any other row, or back, rebuilds the goods list from the
					// cached rows at step 3 without fetching again.
					if (y == 0) {
						step = 0;
						state = 6;
					} else {
						step = 3;
					}
				}

				if (x == 3) {
					step = 3;
					break;
				}
			}
			break;
		case 6:
			if (step == 0) {
				step++;
			} else if (step == 1) {
				StringBuffer url = new StringBuffer();
				DataInputStream reader;

				if (classID.equals("store")) {
					url.append("http://127.0.0.1" + "/shop_rc/servlet/rc_1"
							+ "/WapServlet?action=take&store_id=");
					url.append((String) rows[selectedRow][0]);

					try {
						reader = NetworkWorker.getInstance().openStream(url.toString(), null,
								false);
						failed = !reader.readBoolean();
						if (!failed) {
							// take succeeded: add the item
							failed = false;

							// read additional item data from server
							Item item = ResourceManager.readItem(reader);

							// The item read from the reply is registered only when it is unknown,
							// and one is added to its count either way.
							if (ResourceManager.getItem(item.id) == null)
								ResourceManager.storeItem(item);
							ResourceManager.addItem(item.id, 1);
						}
					} catch (Exception e) {
						failed = true;
					}
				} else {
					url.append("http://127.0.0.1" + "/shop_rc/servlet/rc_1"
							+ "/WapServlet?action=buy&goods_id=");
					url.append((String) rows[selectedRow][0]);
					try {
						reader = NetworkWorker.getInstance().openStream(url.toString(), null,
								false);
						if (failed = !reader.readBoolean())
							failed = true;
					} catch (Exception e) {
						failed = true;
					}
				}
				step++;
			} else if (step == 2) {
				if (failed)
					message = "@操作失败$，可能是因为联接超时或是网络连接中断所引起的问题。||"
							+ "(确定键)重试|(取消键)退出。";
				else
					message = "@操作成功$||(确定键)继续|@取消键$结束";
				step++;
			} else if (Input.isPressed(4)) {
				Input.consume();
				// Step 0 resends the same request for the same selectedRow.
				if (failed) {
					step = 0;
					break;
				} else {
					// Returns to the goods list built from the cached rows; topLevel is false, so
					// paintItemCustom draws the extra details.
					state = 5;
					topLevel = false;
					step = 3;
				}
			} else if (Input.isPressed(5)) {
				Input.consume();
				openStage();
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
		case 1:
		case 4:
		case 6:
			layoutMessage();
			drawMessage(g, message);
			break;
		case 5:
			g.setColor(0);
			// Clears the fixed 128x160 area, then draws a panel whose height is what remains after
			// the menu and 18 pixels.
			g.fillRect(0, 0, 128, 160);
			GameUtils.drawPanel(g, screenX, screenY, width,
					160 - menu.drawHeight - 18, 2);

			g.setColor(16777215);
			// The '@' and '$' markers become parentheses here, while drawMessage in the other
			// states gets the raw text.
			GameUtils.drawText(message.replace('@', '(').replace('$', ')'), width, 0, 99,
					g, screenX + 2, screenY + 2);

			menu.draw(this, g);
			break;
		}
	}

	public final boolean paintItemCustom(Graphics g, int index, Object row, int y, int width,
			int height) {
		// Returns false for the class list and the confirm list; only the goods list at step 4 is
		// drawn here, with the number placed inside the padding and scroll bar, and the clip is
		// reset to the full screen afterwards.
		if (topLevel || step != 4)
			return false;
		else {
			g.setColor(16777215);
			g.drawString((String) rows[y][1], width, height + 0, 0);
			GameUtils.drawNumber(((Integer) rows[y][3]).intValue(), false, 2,
					g, width + menu.drawWidth - menu.padding - menu.scrollBarWidth - 2, height);
			g.setClip(0, 0, 128, 160);
			return true;
		}
	}
}
