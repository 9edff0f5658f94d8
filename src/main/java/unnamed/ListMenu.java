package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Nested list menu kept as a stack of up to 5 frames in state, each drawn over its parent.
 */
public final class ListMenu
{
	// Panel padding in pixels between the box edge and its content.
	public int padding;

	// Style config per list: [width, rows, descLines, rememberRow, centered, posX, posY].
	private short[][] listConfig;

	private Vector[] lists;

	// Last selected row per list; restored when re-entering a list.
	private int[] savedRows;

	// Navigation stack frame layout (5 frames of 4 ints each):
	//   [f*4+0] = listIndex, [f*4+1] = cursor row, [f*4+2] = windowStart, [f*4+3] = windowEnd
	private int[] state;

	/**
	 * Per stack depth; when set, every row of that level is highlighted. Cleared on pop.
	 */
	private boolean[] selectedFlags;

	// Depth of the current top of the navigation stack.
	public int depth;

	private int currentList;

	private int cursor;

	/**
	 * Number of extra levels update pops before handling input.
	 */
	public int pendingMoves;

	// Pending navigation action: 1 = push into submenu, -1 = pop to parent, 0 = none.
	private int pendingAction;

	// Target list index to push into (matches item target field).
	private int target;

	private int windowStart;

	private int windowEnd;

	// Cursor-up repeat state machine.
	private int upRepeatState;
	private int upRepeatCount;

	// Cursor-down repeat state machine.
	private int downRepeatState;
	private int downRepeatCount;

	public int drawWidth;
	public int drawHeight;
	public int drawX;
	public int drawY;
	public int descLines;
	public int scrollBarWidth;

	private int descHeight;
	public int descScroll;

	public ListMenu(Vector[] l, short[][] config)
	{
		state = new int[20];
		selectedFlags = new boolean[20];

		padding = 4;
		descHeight = 0;
		descScroll = 0;
		lists = l;
		listConfig = config;

		savedRows = new int[l.length];
		reset();
	}

	/**
	 * Lists with rememberRow 0 always open at row 0.
	 */
	private int savedRow(int listIndex)
	{
		if (listConfig[listIndex][3] == 0)
			return 0;
		else
			return savedRows[listIndex];
	}

	public final void reset()
	{
		currentList = 0;
		depth = 0;
		state[1] = 0;
		state[0] = 0;
		pendingAction = 0;
		pendingMoves = 0;
		cursor = savedRow(currentList);
		clampWindow();
	}

	public final int getListIndex(int frame)
	{
		return state[frame * 4 + 0];
	}

	public final int getRow(int frame)
	{
		return state[frame * 4 + 1];
	}

	/**
	 * Null when the frame's list is empty.
	 */
	public final Object getItem(int frame)
	{
		Vector list;

		list = lists[state[frame * 4 + 0]];

		return list.size() > 0 ? list.elementAt(state[frame * 4 + 1]) : null;
	}

	/**
	 * Updates every stack frame showing listIndex as well as the saved row.
	 */
	public final void setRow(int listIndex, int index)
	{
		int i;

		for (i = 0; i <= depth; ++i)
		{
			if (listIndex == state[i * 4 + 0])
				state[i * 4 + 1] = index;
		}
		savedRows[listIndex] = index;

		if (currentList == listIndex)
		{
			cursor = index;
			windowStart = 0;
			clampWindow();
		}
	}

	public final void setSelected(int index, boolean flag)
	{
		selectedFlags[index] = flag;
	}

	public final boolean isSelected(int index)
	{
		return selectedFlags[index];
	}

	/**
	 * The current window is stored into the frame before depth increases because a pop restores
	 * the window from there. A target below 0 pushes nothing, yet the action is still cleared.
	 */
	private void pushOrPopList()
	{
		if (pendingAction > 0 && target >= 0)
		{
			state[depth * 4 + 2] = windowStart;
			state[depth * 4 + 3] = windowEnd;

			++depth;
			currentList = target;
			cursor = savedRow(currentList);
			state[depth * 4 + 0] = currentList;
			state[depth * 4 + 1] = cursor;
			windowStart = 0;

			clampWindow();
		}

		if (pendingAction < 0)
		{
			setSelected(depth, false);

			--depth;
			currentList = state[depth * 4 + 0];
			cursor = state[depth * 4 + 1];
			windowStart = state[depth * 4 + 2];
			windowEnd = state[depth * 4 + 3];
		}

		pendingAction = 0;

		descScroll = 0;
	}

	private void moveCursor(int delta)
	{
		// Wraps both ways. Example: size 5, cursor 0, delta -1 gives 4. The list must be
		// non-empty.
		cursor = (cursor + delta + lists[currentList].size()) % lists[currentList].size();

		clampWindow();

		descScroll = 0;
	}

	/**
	 * An out-of-range cursor resets to 0. The window holds listConfig rows. Example: 4 rows,
	 * window 0 to 4, cursor 7 gives window 4 to 8.
	 */
	private void clampWindow()
	{
		int i;

		i = lists[currentList].size();

		if (cursor < 0)
			cursor = 0;

		if (cursor >= i)
			cursor = 0;

		if (windowStart <= 0)
		{
			windowStart = 0;
			windowEnd = listConfig[currentList][1];
		}

		// Scroll window so the bottom edge stays flush with the end of the list.
		while (windowStart > 0 && i < windowEnd)
		{
			--windowStart;
			windowEnd = windowStart + listConfig[currentList][1];
		}

		// Scroll window up to reveal the cursor when it moves above the window top.
		if (cursor < windowStart)
		{
			windowStart = cursor;
			windowEnd = windowStart + listConfig[currentList][1];
		}

		// Scroll window down to reveal the cursor when it moves below the window bottom.
		if (cursor >= windowEnd)
		{
			windowEnd = cursor + 1;
			windowStart = windowEnd - listConfig[currentList][1];
		}
	}

	public final int update()
	{
		// Actions from the previous frame apply before input is read; each pending move becomes
		// one pop.
		while (pendingAction != 0 || pendingMoves > 0)
		{
			pushOrPopList();

			if (pendingMoves > 0)
			{
				pendingAction = -1;
				--pendingMoves;
			}
		}

		clampWindow();

		// Keeps the frame in step so getRow and draw see the live cursor.
		state[depth * 4 + 1] = cursor;

		if (lists[currentList].size() > 0)
		{
			// Cursor-up with delayed key repeat.
			if (Input.isPressed(0))
			{
				// A held key moves on frame 1, waits through frame 6, then moves every third
				// frame: 7, 10, 13.
				if (upRepeatState >= 2)
				{
					++upRepeatCount;
					if (upRepeatCount > 3)
						upRepeatState = ++upRepeatState % 3;
				}
				else
					upRepeatState = ++upRepeatState % 3;

				if (upRepeatState == 1)
				{
					moveCursor(-1);
					return KEY_RESULT_NAVIGATE;
				}
			}
			else
			{
				upRepeatState = 0;
				upRepeatCount = 0;
			}

			// Cursor-down with delayed key repeat.
			if (Input.isPressed(2))
			{
				if (downRepeatState >= 2)
				{
					++downRepeatCount;
					if (downRepeatCount > 3)
						downRepeatState = ++downRepeatState % 3;
				}
				else
					downRepeatState = ++downRepeatState % 3;

				if (downRepeatState == 1)
				{
					moveCursor(1);
					return KEY_RESULT_NAVIGATE;
				}
			}
			else
			{
				downRepeatState = 0;
				downRepeatCount = 0;
			}

			if (Input.isPressed(4))
			{
				Input.consume();

				pendingAction = 1;

				// Remember which list to push into on the next update.
				Object selected = lists[currentList].elementAt(cursor);

				// The element must be an Item or a Fighter; the push happens on the next update.
				target = selected instanceof Item ? ((Item) selected).target : ((Fighter) selected).target;

				savedRows[currentList] = cursor;

				return KEY_RESULT_CONFIRM;
			}
		}

		// Back: pop one stack level or exit the root list.
		if (Input.isPressed(5))
		{
			Input.consume();
			// At the root only KEY_RESULT_EXIT is returned and nothing is popped.
			if (depth > 0)
				pendingAction = -1;
			savedRows[currentList] = cursor;
			return KEY_RESULT_EXIT;
		}
		else if (Input.isPressed(6))
		{
			// Page through the description text, wrapping back to the start.
			Input.consume();
			if (descScroll + listConfig[currentList][2] < descHeight)
				descScroll += listConfig[currentList][2];
			else
				descScroll = 0;
			return KEY_RESULT_NAVIGATE;
		}

		return KEY_RESULT_NONE;
	}

	// Return code from update(): no key handled.
	public static final int KEY_RESULT_NONE = 0;
	// Return code from update(): cursor moved or description scrolled.
	public static final int KEY_RESULT_NAVIGATE = 1;
	// Return code from update(): centre key pressed, push into submenu.
	public static final int KEY_RESULT_CONFIRM = 2;
	// Return code from update(): back key pressed, pop or exit.
	public static final int KEY_RESULT_EXIT = 3;

	/**
	 * Draws every level from root to top; lower levels use their saved frame, the top uses the
	 * live fields. The public draw fields end up holding the last drawn level's geometry.
	 */
	public final void draw(BaseMenu menu, Graphics g)
	{
		Vector list;
		Object item;
		Object selectedItem;
		int i;
		int j;
		int row;
		int start;
		int end;
		int x0;
		int y0;
		int k;
		int listIndex;
		int x;
		int y;

		for (i = 0; i <= depth; ++i)
		{
			if (!menu.isListActive(i))
				continue;

			listIndex = state[i * 4 + 0];
			row = (i == depth ? cursor : state[i * 4 + 1]);
			start = (i == depth ? windowStart : state[i * 4 + 2]);
			end = (i == depth ? windowEnd : state[i * 4 + 3]);

			list = lists[listIndex];
			drawWidth = listConfig[listIndex][0];
			drawHeight = listConfig[listIndex][1] * 18;

			descLines = listConfig[listIndex][2];
			if (descLines != 0)
				drawHeight += descLines * 18 + padding * 2;

			drawX = listConfig[listIndex][5];
			drawY = listConfig[listIndex][6];
			// -1 centres on screen. Example: width 100 gives drawX 14.
			if (drawX == -1)
				drawX = (128 - drawWidth) / 2;
			if (drawY == -1)
				drawY = (160 - drawHeight) / 2;

			x0 = drawX + 3;

			selectedItem = null;

			if (menu.paintListCustom(g, i))
				continue;

			GameUtils.drawPanel(g, drawX, drawY, drawWidth, drawHeight, padding);

			scrollBarWidth = list.size() > listConfig[listIndex][1] ? 5 : 0;
			if (scrollBarWidth > 0)
			{
				x = drawX + drawWidth - 3;
				y = listConfig[listIndex][1] * 18;

				g.setColor(6710886);
				g.fillRect(x, drawY, 3, y);

				g.setColor(11184810);

				// Thumb top and length are scaled to the track; within 2 pixels of the end it
				// snaps flush. Example: 4 rows (72 pixels), 10 items, start 6 gives 43 and 28,
				// stretched to 29.
				j = start * y / list.size();
				k = listConfig[listIndex][1] * y / list.size();
				if (Math.abs(j + k - y) < 2)
					k = y - j;

				g.fillRect(x, drawY + j, 3, k);
			}

			for (k = start, j = 0; k < list.size() && k < end; ++k, ++j)
			{
				y0 = drawY + j * 18;
				item = list.elementAt(k);

				if (row == k || selectedFlags[i])
				{
					g.setColor(9530440);
					g.fillRect((drawX), (y0), listConfig[listIndex][0] - scrollBarWidth, 18);

					selectedItem = item;
				}

				g.setColor(16777215);

				if (!menu.paintItemCustom(g, i, item, k, x0, y0))
				{
					String s = (item instanceof Item ? ((Item) item).name : ((Fighter) item).name);

					short[] icons = (item instanceof Item ? ((Item) item).icons : null);

					x = 0;
					if (icons != null)
					{
						ResourceManager.getSprite("itemicon").drawFrame(g, icons[0], x0 - 1, y0 + 1);
						g.setClip(0, 0, 128, 160);
						x = 16;
					}

					String name = s;

					if (listConfig[listIndex][4] == 0)
					{
						GameUtils.drawText(name, 999, 0, 99, g, x0 + x, y0);
					}
					else
					{
						x = (drawWidth - scrollBarWidth - GameUtils.stringWidth(name)) / 2;

						GameUtils.drawText(name, 999, 0, 99, g, drawX + x + 1, y0);
					}
				}

				menu.paintItemOverlay(g, i, item, k, x0, y0);
			}

			if (selectedItem != null && descLines > 0)
			{
				j = drawY + (listConfig[listIndex][1] * 18) + padding;

				g.setColor(7630661);
				g.drawLine(drawX - padding, j + 1, drawX + drawWidth + padding, j + 1);

				String s2 = (selectedItem instanceof Item ? ((Item) selectedItem).description : null);

				if (s2 != null)
				{
					g.setColor(16777215);

					// Kept as a line count so update can page the description.
					this.descHeight = GameUtils.drawText(s2, drawWidth, descScroll, descLines, g, drawX + 3, j + padding * 2 - 1);
				}
			}

			GameUtils.drawBorderFrame(g, drawX, drawY, drawWidth, drawHeight, padding);
		}
	}
}
