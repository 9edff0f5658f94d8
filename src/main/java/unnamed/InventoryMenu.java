/*
 * Runs an in-game pause menu on a ListMenu of nine lists: hero attributes, changing equipment,
 * using items and spells on party members, saving or loading one of three slots, and quitting. The
 * constructor fills the fixed lists. The load methods rebuild the changing lists from the active
 * party and ResourceManager whenever a page opens, a tab changes or an action finishes. update
 * reads the ListMenu action and the list at the current depth, then acts on it. paint rebuilds an
 * offscreen image only while redrawCount is positive, and ListMenu calls back into
 * paintListCustom, paintItemCustom, paintItemOverlay and isListActive while it draws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryMenu
    extends BaseScreen
{
	// menu lists: main options, equipment slots, items, spells, save slots, equipment choices, party
	private Vector g1l1;
	private Vector g1l2;
	private Vector g1l3;
	private Vector g1l4;
	private Vector g1l5;
	private Vector g1l6;

	private Vector g1l7;

	// attributes page and quit confirmation
	private Vector g2l1;
	private Vector g2l2;
	/**
	 * Number of coming paint calls that rebuild the offscreen image: 1 after a tab change or
	 * reset, 2 after any ListMenu action.
	 */
	private int redrawCount;
	private ListMenu menu;

	// item types shown on each tab of the items page
	private short[][] itemTypes;
	// item type for each equipment slot
	private short[][] itemEquipTypes;
	/**
	 * Stands in for any equipment slot whose id is 0 or below; it has id 0 and a blank name.
	 */
	private Item emptyItem;
	/**
	 * loadChoiceList always puts this at row 0 of the choice list. update treats row 0 there as
	 * unequip, and paintItemOverlay finds it by its name so it gets no count or star.
	 */
	private Item unequipItem;
	private String[] equipSlotNames;
	/**
	 * First attribute row on screen; update keeps it between 0 and listLength minus pageSize,
	 * which is 0 to 6 with the values set below.
	 */
	private int scrollOffset;
	private int scrollDir;
	/**
	 * Frame counter for hold-to-scroll on the attributes page; 0 means no scroll key is held.
	 */
	private int holdCount;
	private int listLength;
	private int pageSize;
	/**
	 * True while screens[1] holds a current party overview; it is cleared when any other list
	 * paints or the menu is reset.
	 */
	private boolean drawn;
	/**
	 * Width that drawText returned last time, used to wrap the description scroll back to the
	 * start.
	 */
	private int textWidth;

	/**
	 * Party indexes kept across visits: the equipment hero, the item tab, the spell caster and the
	 * hero shown on the attributes page. update wraps each one at both ends.
	 */
	private int cursorHeroIndex;
	private int cursorItemTypeIndex;
	private int cursorMageIndex;
	private int viewHeroIndex;

	public InventoryMenu(ScriptRunner game)
	{
		super(game);
		this.drawn = false;
		this.textWidth = 0;

		this.g1l1= this.g1l1 = new Vector();
		this.g1l2= this.g1l2 = new Vector();
		this.g1l3= this.g1l3 = new Vector();
		this.g1l4= this.g1l4 = new Vector();
		this.g1l5= this.g1l5 = new Vector();
		this.g1l6= this.g1l6 = new Vector();
		this.g1l7= this.g1l7 = new Vector();
		this.g2l1= this.g2l1 = new Vector();
		this.g2l2= this.g2l2 = new Vector();
		// The switch cases in update and the paint hooks use the same 0 to 8 numbering as the
		// order of this array.
		Vector[] dataGroups= {
			this.g1l1, this.g1l2, this.g1l3, this.g1l4, this.g1l5, this.g1l6, this.g1l7,
			this.g2l1, this.g2l2
		};

		// One row of seven values per list, in the same order as dataGroups, passed to ListMenu as
		// its layout.
		short[][] lineConfigs=
		{
			{40, 7,  0, 1, 1, 4, 4},  // main options
			{168, 5, 2, 1, 0, -1, -1}, // equipment slots
			{168, 6, 2, 1, 0, -1, -1}, // items
			{168, 5, 2, 1, 0, -1, -1}, // spells
			{104, 3, 0, 1, 0, -1, -1},  // save slots
			{168, 6, 2, 0, 0, -1, -1},       // equipment choices
			{80, 4, 0, 0, 0, -1, -1},       // party
			{0, 1, 0, 0, 0, -1, -1},      // attributes
			{48, 2, 0, 0, 1, -1, -1}   // confirm
		};

		this.menu = new ListMenu(dataGroups, lineConfigs);

		this.cursorItemTypeIndex = 0;
		this.cursorMageIndex = 0;
		this.viewHeroIndex = 0;
		this.cursorHeroIndex = 0;

		// One row per tab on the items page. paintStorageSlots draws a fixed three tab icons, so
		// the number of rows has to stay in step with that loop.
		this.itemTypes = new short[][]
		{
			{
				0, 1, 2, 3
			}, {
				10, 11, 12, 13, 14
			}, {
				30
			}
		};

		// Indexed by the row picked in the equipment slot list, so row order must match
		// hero.equipment and equipSlotNames.
		this.itemEquipTypes = new short[][]
		{
			{
				10
			}, {
				11
			}, {
				12
			}, {
				13
			}, {
				14
			}
		};

		this.emptyItem= new Item(0, (byte)0, "", "", (short)0, null, null);
		this.unequipItem= new Item(0, (byte)0, "卸下当前的装备", "", (short)0, null, null);
		this.equipSlotNames = new String[]
		{
			"武器", "头部", "身体", "手部", "饰品"
		};
		// listLength must equal the number of rows paintAttributes knows, indices 0 to 13.
		// pageSize 8 at 18 px per row gives the 144 px lower panel.
		this.listLength = 14;
		this.pageSize = 8;


		// The numbers follow the list order above: attributes 7, equipment 1, items 2, spells 3,
		// save and load both 4, quit 8.
		GameUtils.fillItems(this.g1l1,
				new String[]
				{
					"属性",
					"装备",
					"物品",
					"魔法",
					"存档",
					"读档",
					"退出"
				},
				null, new int[]
				{
					7,
					1,
					2,
					3,
					4,
					4,
					8
				});

		GameUtils.fillItems(this.g1l5,
				new String[]
				{
					"存档一","存档二","存档三"
				}, null, null);

		// A single placeholder row marked -1, so the attributes page exists as a level;
		// paintAttributes draws all of its content.
		GameUtils.fillItems(this.g2l1,
				new String[]
				{
					""
				}, null,
				new int[]
				{
					-1
				});

		GameUtils.fillItems(this.g2l2, new String[]
		{
			"确定","取消"
		}, null, null);
		// Every panel position in the paint methods is computed from this padding.
		this.menu.padding = 2;
		this.active = false;
	}

	public final void setActive(boolean reset)
	{
		// Only a true argument resets the ListMenu; false leaves cursors and lists as they were.
		if (reset == true)
		{
			this.menu.reset();
			// Forces one full redraw and a fresh party overview on the next paint.
			this.redrawCount = 1;
			this.drawn = false;
		}
	}

	private void loadEquipment(Fighter hero)
	{
		// Builds one row per slot, in slot order. target 5 is the choice list's index, in the same
		// way the main options' numbers are list indexes.
		this.g1l2.removeAllElements();
		for (int i = 0; i < hero.equipment.length; i++)
		{
			Item item = this.emptyItem;
			if (hero.equipment[i] > 0)
			{
				item = ResourceManager.getItem(hero.equipment[i]);
			}
			item.target = 5;
			this.g1l2.addElement(item);
		}
	}

	private void loadItemList(int type)
	{
		// Fills g1l3 with items whose type belongs to the current tab.
		ResourceManager.collectItems(this.itemTypes[type], this.g1l3, 6);

		for (int i= 0; i < this.g1l3.size(); i++)
		{
			Item item= (Item)this.g1l3.elementAt(i);
			// count minus limit is the quantity that paintItemOverlay shows, so an entry where
			// they are equal holds none and is dropped. The i-- rechecks the index that the next
			// element slides into: removing index 2 of 5 moves the old index 3 to 2.
			if (item.count == item.limit)
			{
				this.g1l3.removeElementAt(i--);
			}
			else if (item.type > 4)
			{
				// Items with a type above 4 stay in the list but get target -1, the same value the
				// party rows carry.
				item.target = -1;
			}
		}
	}

	private void loadSpellList(Fighter hero)
	{
		ResourceManager.collectSkills(hero.skills, this.g1l4, 6);

		for (int i= 0; i < this.g1l4.size(); i++)
		{
			Item spell= (Item)this.g1l4.elementAt(i);
			// params[2] is the cost that update subtracts from stat 5 when a spell is cast. Spells
			// costing more than the hero's current stat 5 are dropped: a cost of 12 with 10 left
			// removes the spell.
			if (spell.params[2] > hero.getStat(5, 0))
			{
				this.g1l4.removeElementAt(i--);
			}
			else if ((hero.dead == true) || (spell.type > 23))
			{
				// Every spell of a dead hero, and any spell with a type above 23, stays listed but
				// gets target -1.
				spell.target = -1;
			}
		}
	}

	// from the given slot type, add all eligible items to the choice list and add the unequip item
	private void loadChoiceList(Fighter hero, int type)
	{
		ResourceManager.collectItems(this.itemEquipTypes[type], this.g1l6, -1);

		for (int i= 0; i < this.g1l6.size(); i++)
		{
			boolean removeItem= false;
			Item item= (Item)this.g1l6.elementAt(i);
			// A params[1] of 0 lets any job equip the item; any other value must equal hero.job.
			if ((item.params[1] != 0) && (item.params[1] != hero.job))
			{
				removeItem = true;
			}

			if (item.count == item.limit)
			{
				removeItem = true;
			}

			if (removeItem == true)
			{
				this.g1l6.removeElementAt(i--);
			}
		}

		// add unequip item
		this.g1l6.insertElementAt(this.unequipItem, 0);
	}

	// fill the party list with the heroes matching the filter
	private void loadPartyList(int type)
	{
		this.g1l7.removeAllElements();
		for (int i= 0; i < this.gameData.activePlayers.size(); i++)
		{
			Fighter hero = (Fighter)this.gameData.activePlayers.elementAt(i);

			// 0: all heroes
			// 1: heroes without the isMage flag
			// 2: heroes with the isMage flag
			if (((type== 0) ||
			     ((type== 1) && (hero.dead == false)) ||
			     ((type== 2) && (hero.dead == true))))
			{
				// Type 1 keeps living heroes and type 2 dead ones, judged by hero.dead; every hero
				// kept gets target -1.
				hero.target = -1;
				this.g1l7.addElement(hero);
			}

		}
	}

	public final void update()
	{
		// Nothing is handled while a message box is open.
		if (this.gameData.messages.isClosed() == true)
		{
			Object selectedObject;
			int tabOption;
			// An action of 0 means nothing happened; the cases below treat 2 as select and 3 as
			// cancel. Any action schedules two redraws.
			int action= this.menu.update();
			if (action != 0)
			{
				this.redrawCount = 2;
			}

			// Both values come from the current depth, so each case reacts to the page on top.
			int selectedType= this.menu.getListIndex(this.menu.depth);
			int selectedValue= this.menu.getRow(this.menu.depth);

			selectedObject= this.menu.getItem(this.menu.depth);
			switch (selectedType)
			{
				case 0: // main options
					switch (action)
					{
						case 2: // select
							// selectedValue is the main row: 1 equipment, 2 items, 3 spells, 4
							// save, 5 load. Each of these lists is filled here from the current
							// cursors.
							switch (selectedValue)
							{
								case 1:
									Fighter selectedHero= (Fighter)this.gameData.activePlayers.elementAt(this.cursorHeroIndex);
									this.loadEquipment(selectedHero);
									break;

								case 2:
									this.loadItemList(this.cursorItemTypeIndex);
									break;

								case 3:
									Fighter selectedMage= (Fighter)this.gameData.activePlayers.elementAt(this.cursorMageIndex);
									this.loadSpellList(selectedMage);
									break;

								case 4:
								case 5:
									// put the cursor on the slot with the longest play time
									int first= (this.gameData.timeSlots[0] > this.gameData.timeSlots[1]) ? 0 : 1;
									int second= (this.gameData.timeSlots[1] > this.gameData.timeSlots[2]) ? 1 : 2;
									tabOption= (this.gameData.timeSlots[first] > this.gameData.timeSlots[second]) ? first : second;
									this.menu.setRow(4, tabOption);
									break;
							}
							break;

						case 3: // exit
							// Cancelling at the top level leaves the menu through switchScene.
							this.gameData.switchScene(4,0);
							break;
					}
					break;


				case 1: // equipment slots
					boolean changeTab= false;

					// Keys 3 and 1 cycle the hero and wrap around: with three heroes, going left
					// from 0 gives 2.
					if (this.input.isPressed(3) == true)
					{  // left
						if (--this.cursorHeroIndex < 0)
						{
							this.cursorHeroIndex = this.gameData.activePlayers.size() - 1;
						}
						changeTab = true;
					}
					else if (this.input.isPressed(1) == true)
					{  // right
						if (++this.cursorHeroIndex >= this.gameData.activePlayers.size())
						{
							this.cursorHeroIndex = 0;
						}
						changeTab = true;
					}

					if (changeTab == true)
					{
						this.input.consume();

						this.redrawCount = 1;
						Fighter selectedHero= (Fighter)this.gameData.activePlayers.elementAt(this.cursorHeroIndex);
						// Rebuilds the slot list for the newly chosen hero.
						this.loadEquipment(selectedHero);
					}

					if (action == 2)   // select
					// choose equipment slot
					{
						Fighter selectedHero= (Fighter)this.gameData.activePlayers.elementAt(this.cursorHeroIndex);
						// selectedValue is the slot row, which picks the equipment type from
						// itemEquipTypes.
						this.loadChoiceList(selectedHero, selectedValue);
					}
					break;


				case 2: // items
					changeTab = false;

					if (this.input.isPressed(3) == true)
					{  // left
						if (--this.cursorItemTypeIndex < 0)
						{
							this.cursorItemTypeIndex = this.itemTypes.length - 1;
						}
						changeTab = true;
					}
					else if (this.input.isPressed(1) == true)
					{  // right
						if (++this.cursorItemTypeIndex >= this.itemTypes.length)
						{
							this.cursorItemTypeIndex = 0;
						}
						changeTab = true;
					}

					if (changeTab == true)
					{
						this.input.consume();

						this.redrawCount = 1;
						// Puts the item list's cursor back at row 0 so it cannot point past the
						// end of a shorter tab.
						this.menu.setRow(selectedType, 0);
						this.loadItemList(this.cursorItemTypeIndex);
					}

					if (action == 2)   // choose a target to use the item on
					{
						Item item= (Item)selectedObject;

						// Targeting is read from the item type: an odd type hits all targets, and
						// a remainder above 1 after dividing by 4 lists dead heroes. Type 3 hits
						// every dead hero, and type 0 one living hero.
						boolean selectAll= (item.type % 2) > 0;
						this.menu.setSelected(this.menu.depth + 1, selectAll);

						if ((item.type % 4) > 1)
						{ // heroes with the isMage flag
							this.loadPartyList(2);
						}
						else
						{ // heroes without the isMage flag
							this.loadPartyList(1);
						}
					}
					break;



				case 3: // spells
					changeTab = false;

					if (this.input.isPressed(3) == true)
					{  // left
						if (--this.cursorMageIndex < 0)
						{
							this.cursorMageIndex = this.gameData.activePlayers.size() - 1;
						}
						changeTab = true;
					}
					else if (this.input.isPressed(1) == true)
					{  // right
						if (++this.cursorMageIndex >= this.gameData.activePlayers.size())
						{
							this.cursorMageIndex = 0;
						}
						changeTab= true;
					}

					if (changeTab == true)
					{
						this.input.consume();

						this.redrawCount = 1;
						this.menu.setRow(selectedType, 0);
						Fighter selectedMage= (Fighter)this.gameData.activePlayers.elementAt(this.cursorMageIndex);
						this.loadSpellList(selectedMage);
					}

					if (action== 2)
					{
						// choose a target to use the spell on
						Item item= (Item)selectedObject;

						// Spells use the same targeting rule as items.
						boolean selectAll= (item.type % 2) > 0;
						this.menu.setSelected(this.menu.depth + 1, selectAll);

						if ((item.type % 4) > 1)
						{ // heroes with the isMage flag
							this.loadPartyList(2);
						}
						else
						{ // heroes without the isMage flag
							this.loadPartyList(1);
						}
					}
					break;



				case 4: // choose save slot
					if (action == 2)
					{
						// This is the main list's row under the save page: 4 means save, and any
						// other row, which is 5, means load.
						if (this.menu.getRow(this.menu.depth - 1) == 4)
						{
							// save the game
							if (this.gameData.saveGame(selectedValue + 1, (DataOutputStream) null) == true)
							{
								this.gameData.showMessage(-1, "存档完成", null, true);

								String[] action1= {
									"stage", "4", "0"
								};
								// After the success message, a three-string script command is
								// queued.
								this.gameData.enqueue(action1, true);
							}
							else
							{
								this.gameData.showMessage(-1, "此处不行", null, true);
								return;
							}
						}
						else
						{
							if (this.gameData.loadGame(selectedValue + 1, (DataInputStream) null) == false)
							{
								this.gameData.showMessage(-1, "无效存档", null, true);
								return;
							}
						}

					}
					break;

				case 5: // modify current equipment
					Fighter selectedHero = (Fighter)this.gameData.activePlayers.elementAt(this.cursorHeroIndex);
					if (action == 2)   // select
					{
						Item choice= (Item)selectedObject;
						// Row 0 is the unequip entry that loadChoiceList inserted; higher rows are
						// real items.
						if (selectedValue > 0)
						{ // choice
							selectedHero.equip(choice, true);
						}
						else
						{ // unequip
							// The slot row is taken from the slot list one level down, and the
							// item now in that slot is passed to equip with false.
							Item unequipItem= ResourceManager.getItem(selectedHero.equipment[this.menu.getRow(this.menu.depth - 1)]);
							selectedHero.equip(unequipItem, false);

						}
						// The slot list is rebuilt to show the change. pendingMoves is set to 1,
						// as it also is after using an item or spell and after declining to quit.
						this.loadEquipment(selectedHero);
						this.menu.pendingMoves = 1;
					}

					if (action== 3)
					{ // cancel
						// Cancelling also rebuilds the slot list for the same hero.
						this.loadEquipment(selectedHero);
					}
					break;

				case 6: // choose the target of an item or spell
					if (action == 2)   // select
					{
						// The list one level down decides the path: 2 means an item is being used,
						// and anything else means a spell.
						tabOption = this.menu.getListIndex(this.menu.depth - 1);

						Item item= (Item)this.menu.getItem(this.menu.depth - 1);
						if (tabOption == 2)
						{
							boolean selectAll= (item.type % 2) > 0;
							if (selectAll)
							{
								for (int i= 0; i < this.g1l7.size(); i++)
								{
									Fighter hero= (Fighter)this.g1l7.elementAt(i);
									hero.useItem(item);
								}
							}
							else
							{
								Fighter target= (Fighter)selectedObject;
								target.useItem(item);
							}
							// Exactly one unit is removed, even when the item hit every hero in
							// the list. The reload then drops the item if none are left.
							ResourceManager.addItem(item.id, -1);
							this.loadItemList(this.cursorItemTypeIndex);
						}
						else
						{
							Fighter caster= (Fighter)this.gameData.activePlayers.elementAt(this.cursorMageIndex);
							int mpCost= item.params[2];
							// The cost comes off the caster's stat 5 before any effect is applied.
							caster.setStat(5, 0, -mpCost, false);

							boolean selectAll= (item.type % 2) > 0;

							if (selectAll)
							{
								for (int i= 0; i < this.g1l7.size(); i++)
								{
									Fighter hero= (Fighter)this.g1l7.elementAt(i);
									hero.applySkill(caster, item);
								}
							}
							else
							{
								Fighter target= (Fighter)selectedObject;
								target.applySkill(caster, item);
							}

							// Rebuilt so that spells the caster can no longer pay for disappear.
							this.loadSpellList(caster);
						}
						this.menu.pendingMoves = 1;
					}
					break;


				case 7:
					if (this.input.isPressed(3) == true)
					{  // left
						if (--this.viewHeroIndex < 0)
						{
							this.viewHeroIndex = this.gameData.activePlayers.size() - 1;
						}
						this.redrawCount = 1;
						this.input.consume();
					}
					else if (this.input.isPressed(1) == true)
					{  // right
						if (++this.viewHeroIndex >= this.gameData.activePlayers.size())
						{
							this.viewHeroIndex = 0;
						}
						this.redrawCount = 1;
						this.input.consume();
					}

					// scroll the attribute list up or down while the key is held
					this.scrollDir = 0;
					if (this.input.isPressed(0) == true)
					{
						this.scrollDir = -1;    // up
					}
					else if (this.input.isPressed(2) == true)
					{
						this.scrollDir = 1; // down
					}
					if (this.scrollDir != 0)
					{
						// Holding a key scrolls one row at once, then one row every third frame.
						// On the first frame the counter goes 0 to 3 to 4 and scrolls, then resets
						// to 1; later frames count 2, 3, 4 and scroll again. Releasing the key
						// sets it to 0.
						if (this.holdCount == 0)
						{
							this.holdCount = 3;
						}
						this.holdCount++;
					}
					else
					{
						this.holdCount = 0;
					}

					if (this.holdCount > 3)
					{
						this.scrollOffset += this.scrollDir;
						if (this.scrollOffset < 0)
						{
							this.scrollOffset = 0;
						}

						// The offset is clamped: with 14 rows and 8 visible, it stays between 0
						// and 6.
						if (this.scrollOffset > (this.listLength - this.pageSize))
						{
							this.scrollOffset = this.listLength - this.pageSize;
						}

						this.holdCount = 1;
						this.redrawCount = 1;
					}
					break;


				case 8:
					// confirm
					if (action==2)
					{
						if (selectedValue == 0)     // yes
						{
							// Confirming the quit stops the host; any other row sets pendingMoves
							// instead.
							this.gameData.host.stop();
						}
						else     // no
						{
							this.menu.pendingMoves = 1;
						}
					}
					break;

			}

		}
	}

	public final void paint(Graphics painter)
	{
		// screens[0] is rebuilt only while redrawCount is positive, but every call still copies it
		// to the screen.
		if (this.redrawCount > 0)
		{
			GameUtils.screenGraphics[0].setClip(0,0,176,208);
			GameUtils.screenGraphics[0].setColor(0);
			GameUtils.screenGraphics[0].fillRect(0, 0, 176, 208);
			this.menu.draw(this, GameUtils.screenGraphics[0]);

			this.redrawCount--;
		}

		painter.drawImage(GameUtils.screens[0], 0, 0, 0);
	}

	// returns true only for the attributes page
	public final boolean paintListCustom(Graphics painter, int stateIndex)
	{
		int optionType= this.menu.getListIndex(stateIndex);

		if (optionType== 0)
		{ // main options
			// The party overview is drawn once into screens[1] and then copied on each call until
			// drawn is cleared.
			if (this.drawn == false)
			{
				this.drawn = true;

				Graphics bufferPainter= GameUtils.screenGraphics[1];
				bufferPainter.setClip(0, 0, 176, 208);
				bufferPainter.setColor(0);
				bufferPainter.fillRect(0, 0, 176, 208);
				this.paintPartyCards(GameUtils.screenGraphics[1]);     // party overview
			}

			painter.setClip(0, 0, 176, 208);
			painter.drawImage(GameUtils.screens[1], 0, 0, 0);
			return false;
		}

		// Every list except the main one clears drawn, so going back to the main list draws the
		// overview again with current stats.
		this.drawn = false;

		if (optionType== 7)
		{
			this.paintAttributes(painter);
			return true;
		}
		else if (optionType== 1)
		{
			this.paintStatus(painter);
			return false;
		}
		else if (optionType== 2)
		{
			this.paintStorageSlots(painter);
			return false;
		}
		else if (optionType== 3)
		{
			this.paintArchive(painter);
			return false;
		}
		else if (optionType== 5)
		{
			this.paintItemInfo(painter, stateIndex);
			return false;
		}

		return false;
	}


	private void paintItemInfo(Graphics painter, int stateIndex)
	{
		// Moves the list to the bottom of the screen at 208 - drawHeight - 4. The info panel fills
		// the space above it, with height drawY - 14 when padding is 2.
		this.menu.drawY = 208 - this.menu.drawHeight - 4;

		Fighter hero= (Fighter)this.gameData.activePlayers.elementAt(this.cursorHeroIndex);

		String text= null;
		// The slot row comes from the list one level below this one; slot id 0 shows the
		// empty-slot text.
		short equippedItemId= hero.equipment[this.menu.getRow(stateIndex - 1)];
		if (equippedItemId != 0)
		{
			Item item= ResourceManager.getItem(equippedItemId);
			text = item.description;
		}

		int panY= 4;
		int panHeight= this.menu.drawY - (this.menu.padding * 2) - 10;
		int infoX= this.menu.drawX + 3;
		GameUtils.drawPanel(painter, this.menu.drawX, panY, this.menu.drawWidth, panHeight, 2);

		if (text != null)
		{
			// descScroll starts again from 0 once it passes the width drawText reported last time,
			// so the description loops.
			int offset= (this.menu.descScroll > this.textWidth) ? 0 : this.menu.descScroll;
			this.textWidth = GameUtils.drawText(text, this.menu.drawWidth, offset, 2, painter, infoX, 8);
		}
		else
		{
			painter.drawString("当前位置为空", infoX, 8, 0);
		}

		GameUtils.drawBorderFrame(painter, this.menu.drawX, panY, this.menu.drawWidth, panHeight, 2);
	}


	private void paintArchive(Graphics painter)
	{
		this.menu.drawY = 208 - this.menu.drawHeight - 4;

		int panelY= 4;
		int panelHeight= this.menu.drawY - (this.menu.padding * 2) - 10;
		GameUtils.drawPanel(painter, this.menu.drawX, panelY, this.menu.drawWidth, panelHeight, 2);
		// Shows the party portraits with the caster highlighted, plus the extra flags and two bars
		// under each one.
		this.paintCharacters(painter, this.cursorMageIndex, true, 6);
		GameUtils.drawBorderFrame(painter, this.menu.drawX, panelY, this.menu.drawWidth, panelHeight, 2);
	}


	private void paintStorageSlots(Graphics painter)
	{
		this.menu.drawY = 208 - this.menu.drawHeight - 4;

		int panelY= 4;
		int panelHeight= this.menu.drawY - (this.menu.padding * 2) - 10;
		GameUtils.drawPanel(painter, this.menu.drawX, panelY, this.menu.drawWidth, panelHeight, 2);

		Sprite icons= ResourceManager.getSprite("itemface");

		for (int i= 0; i < 3; i++)
		{
			// Three icons 42 px apart, at x 4, 46 and 88. The current tab gets a highlight box,
			// and icon i is frame i of the sprite.
			int iconX= 4 + (i * 42);
			int iconY= 5;
			if (i == this.cursorItemTypeIndex)
			{
				painter.setColor(10053188);
				GameUtils.drawBox(painter, iconX, iconY, 39,39);
			}
			icons.drawFrame(painter, i, iconX + 2, iconY + 2);
			// The clip is restored after each sprite draw, as it is throughout this class.
			painter.setClip(0, 0, 176, 208);
		}


		GameUtils.drawBorderFrame(painter, this.menu.drawX, panelY, this.menu.drawWidth, panelHeight, 2);
	}


	private void paintStatus(Graphics painter)
	{
		this.menu.drawY = 208 - this.menu.drawHeight - 4;

		int panelY= 4;
		int panelHeight= this.menu.drawY - (this.menu.padding * 2) - 10;
		GameUtils.drawPanel(painter, this.menu.drawX, panelY, this.menu.drawWidth, panelHeight, 2);

		Fighter hero= (Fighter)this.gameData.activePlayers.elementAt(this.cursorHeroIndex);
		this.paintCharacters(painter, this.cursorHeroIndex, false, 5);

		Sprite statFont= ResourceManager.getSprite("statenum");
		Sprite statIcons= ResourceManager.getSprite("flag");

		//set the color for drawing the status line
		painter.setColor(7630661);
		painter.drawLine(1, 52, 174, 52);

		int numX= 12;
		int iconX= 4;

		// draw the five combat stats
		statIcons.drawFrame(painter, 4, iconX + 1, 55);
		// Shows stats 6 to 10 in mode 3, the ones the attributes page labels as attacks, defenses
		// and speed. Icons sit at x 5, 39, 73, 107 and 141, each with its number 11 px to the
		// right.
		GameUtils.drawNumberWithFont(hero.getStat(6, 3), 0, statFont, painter, numX + 4, 56);

		iconX = 4 + 34;
		numX = 12 + 34;
		statIcons.drawFrame(painter, 5, iconX + 1, 55);
		GameUtils.drawNumberWithFont(hero.getStat(7, 3), 0, statFont, painter, numX + 4, 56);

		iconX = 4 + 34 + 34;
		numX = 12 + 34 + 34;
		statIcons.drawFrame(painter, 6, iconX + 1, 55);
		GameUtils.drawNumberWithFont(hero.getStat(8, 3), 0, statFont, painter, numX + 4, 56);

		iconX = 4 + 34 + 34 + 34;
		numX = 12 + 34 + 34 + 34;
		statIcons.drawFrame(painter, 7, iconX + 1, 55);
		GameUtils.drawNumberWithFont(hero.getStat(9, 3), 0, statFont, painter, numX + 4, 56);

		iconX = 4 + 34 + 34 + 34 + 34;
		numX = 12 + 34 + 34 + 34 + 34;
		statIcons.drawFrame(painter, 8, iconX + 1, 55);
		GameUtils.drawNumberWithFont(hero.getStat(10, 3), 0, statFont, painter, numX + 4, 56);


		GameUtils.drawBorderFrame(painter, this.menu.drawX, panelY, this.menu.drawWidth, panelHeight, 2);
	}


	private void paintAttributes(Graphics painter)
	{
		// With pageSize 8 and padding 2: h is 144, panelY is 60, frameX is 4 and frameWidth is
		// 168. The top panel spans y 4 to 50.
		int h=this.pageSize*18;
		int panelY= 208 - h - (this.menu.padding * 2);

		int frameWidth= 176 - 4 - (this.menu.padding * 2);
		int frameX= 2 + this.menu.padding;

		// draw top frame
		GameUtils.drawPanel(painter, frameX, 2 + this.menu.padding, frameWidth, panelY - 10 - (this.menu.padding * 2), 2);
		// draw bottom frame
		GameUtils.drawPanel(painter, frameX, panelY, frameWidth, h, 2);

		Fighter hero= (Fighter)this.gameData.activePlayers.elementAt(this.viewHeroIndex);
		// With frameX 4 the columns are: labels at 7, values at 63, the separator glyph at 107 and
		// max values at 119.
		int labelX= frameX+3;
		int labelWidth= 48;
		int valueX= labelX+labelWidth+8;
		int slashX= valueX+32+8;
		int maxX= slashX+16;

		// hero portraits
		this.paintCharacters(painter, this.viewHeroIndex, false, 5);

		int textY= panelY;
		int itemIndex= this.scrollOffset;

		int diff;
		Sprite statFont= ResourceManager.getSprite("ascii");

		painter.setColor(0xFFFFFF);
		// Draws pageSize rows 18 px apart, starting at scrollOffset. An index outside 0 to 13
		// draws nothing but still moves textY down.
		for (; itemIndex < (this.scrollOffset + this.pageSize); itemIndex++)
		{
			if (itemIndex == 0)
			{  // name
				painter.drawString("名　称", labelX,textY+0,0);
				painter.drawString(hero.name, valueX, textY+0,0);
			}
			else if (itemIndex == 1)
			{  // profession
				painter.drawString("职　业",  labelX, textY+0,0);
				painter.drawString(GameConstants.jobNames[hero.job], valueX, textY+0,0);
			}
			else if (itemIndex == 2)
			{  // level
				painter.drawString("等　级",  labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(0, 0), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 3)
			{   // current exp
				painter.drawString("经验值",  labelX,textY+0,0);
				// Experience shows stat 1 in mode 0 minus mode 4, the same value the party cards
				// show.
				diff = hero.getStat(1, 0) - hero.getStat(1, 4);
				GameUtils.drawNumber(diff, false, 0,painter ,valueX, textY);
			}
			else if (itemIndex == 4)
			{    // hp
				painter.drawString("生命值",  labelX,textY+0,0);
				// The current value comes from mode 0 and the max from stat 2 in mode 3, with
				// frame 14 of the ascii sprite between them. MP below follows the same pattern
				// with stats 5 and 4.
				GameUtils.drawNumber(hero.getStat(3, 0), false, 0, painter, valueX, textY);
				statFont.drawFrame(painter,14,slashX+4,textY+1);
				GameUtils.drawNumber(hero.getStat(2, 3), false, 0, painter, maxX, textY);
			}
			else if (itemIndex == 5)
			{    // mp
				painter.drawString("魔法值",  labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(5, 0), false, 0, painter, valueX, textY);
				statFont.drawFrame(painter,14,slashX+4,textY+1);
				GameUtils.drawNumber(hero.getStat(4, 3), false, 0,painter, maxX, textY);
			}
			else if (itemIndex == 6)
			{    // phys attack
				painter.drawString("物　攻", labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(6, 3), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 7)
			{    // magic attack
				painter.drawString("魔　攻", labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(7, 3),false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 8)
			{    // phys defense
				painter.drawString("物　防",labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(8, 3), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 9)
			{    // magic defense
				painter.drawString("魔　防",labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(9, 3), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 10)
			{    // speed
				painter.drawString("速　度", labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(10, 3), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 11)
			{    // critical rate
				painter.drawString("重击率", labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(11, 3), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 12)
			{    // dodge rate
				painter.drawString("闪避率",labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(12, 3), false, 0, painter, valueX, textY);
			}
			else if (itemIndex == 13)
			{    // run rate
				painter.drawString("逃跑率",labelX,textY+0,0);
				GameUtils.drawNumber(hero.getStat(13, 3), false, 0, painter, valueX, textY);
			}

			textY += 18;
		}

		// draw scrollbar
		if (this.pageSize < this.listLength)
		{
			painter.setColor(6710886);
			painter.fillRect(frameWidth+1, panelY, 3, h);

			painter.setColor(11184810);
			// Thumb size is in proportion to the track: 8 * 144 / 14 = 82 px. At offset 6 it
			// starts at 61 and ends at 143, which is within 2 of 144, so it grows to 83 and
			// reaches the bottom.
			int barStart= this.scrollOffset*h/this.listLength;
			int barHeight= this.pageSize*h/this.listLength;
			if (Math.abs((barStart + barHeight) - h) < 2)
			{
				barHeight = h-barStart;
			}
			painter.fillRect(frameWidth+1, panelY+barStart, 3,barHeight);
		}

		// redraw top frame edge
		GameUtils.drawBorderFrame(painter, frameX, 2 + this.menu.padding, frameWidth, panelY - 10 - (this.menu.padding * 2), 2);
		// redraw bottom frame edge
		GameUtils.drawBorderFrame(painter, frameX, panelY, frameWidth, h, 2);
	}


	private void paintCharacters(Graphics painter, int activeHeroIndex, boolean drawEquipFlags, int boxY)
	{
		Sprite faces= ResourceManager.getSprite("charface");
		Sprite flags= ResourceManager.getSprite("flag");

		for (int index= 0; index < this.gameData.activePlayers.size(); index++)
		{
			// Portraits sit 42 px apart from x 5. The active hero gets a 39 by 44 highlight box,
			// and the flags and two bars are added only when drawEquipFlags is true.
			int boxX= 5 + (index * 42);
			Fighter hero = (Fighter)this.gameData.activePlayers.elementAt(index);

			if (index == activeHeroIndex)
			{
				painter.setColor(10053188);
				GameUtils.drawBox(painter, boxX, boxY, 39, 44);
			}

			faces.drawFrame(painter, hero.faceIndex, boxX, boxY + 1);
			painter.setClip(0, 0, 176, 208);
			if ((drawEquipFlags == true))
			{
				flags.drawFrame(painter,9, boxX - 1, boxY + 46);
				flags.drawFrame(painter,10, boxX - 1, boxY + 51);
				painter.setClip(0, 0, 176, 208);

				GameUtils.drawStatBar(hero, true, false, false, painter, boxX + 6, boxY + 47, 33, 2);
				GameUtils.drawStatBar(hero, false, false, false, painter, boxX + 6, boxY + 52, 33, 2);
			}
		}
	}


	// party overview with level, experience and bars, plus the silver count
	private void paintPartyCards(Graphics painter)
	{
		// The panel sits to the right of the main list: it starts at drawWidth + 4 * padding + 6
		// and its width is 176 minus that start minus 4.
		int frameWidth= 176 - this.menu.drawWidth - (this.menu.padding * 4) - 10;
		GameUtils.drawPanel(painter,this.menu.drawWidth+(this.menu.padding * 4)+6, 2+this.menu.padding, frameWidth, 204-(this.menu.padding * 2),2);

		int px= 60;
		for (int index= 0; index < this.gameData.activePlayers.size(); index++)
		{
			Fighter hero = (Fighter)this.gameData.activePlayers.elementAt(index);

			int faceX;
			// Cards alternate sides: even heroes have the face at x 60 and text at 107, odd heroes
			// have text at 60 and the face at 128.
			if ((index % 2) == 0)
			{
				px = 107;
				faceX = 60;
			}
			else
			{
				px = 60;
				faceX = 128;
			}

			int nameX= px;
			// Each card takes 51 px, so cards start at y 3, 54, 105 and 156.
			int py= 3+(index*51);

			Sprite faces= ResourceManager.getSprite("charface");
			faces.drawFrame(painter, hero.faceIndex, faceX, py + 4);
			painter.setClip(0, 0, 176, 208);

			painter.setColor(0xfff082);
			painter.drawString(hero.name, nameX - 1, py + 0 - 1, 0);
			py += 17;

			int levelX= nameX;

			Sprite statFont= ResourceManager.getSprite("statenum");

			Sprite statIcons= ResourceManager.getSprite("flag");
			statIcons.drawFrame(painter,0, levelX, py);
			GameUtils.drawNumberWithFont(hero.getStat(0, 0), 0, statFont, painter, levelX + 12, py);

			// draw exp
			statIcons.drawFrame(painter,1, levelX + 12 + 13, py);
			GameUtils.drawNumberWithFont(hero.getStat(1, 0) - hero.getStat(1, 4), 0, statFont, painter, levelX + 12 + 12 + 13, py);
			py += 9;
			GameUtils.drawStatBar(hero, true, true, false, painter, nameX, py, 59, 2);
			py += 11;
			GameUtils.drawStatBar(hero, false, true, false, painter, nameX, py, 59, 2);

			// draw separator
			if (index < 3)
			{
				painter.setColor(7630661);
				painter.drawLine(52, py + 12, 173, py + 12);
			}
		}

		// draw overlapping frame border
		GameUtils.drawBorderFrame(painter,this.menu.drawWidth+(this.menu.padding * 4)+6, 2+this.menu.padding, frameWidth, 204-(this.menu.padding * 2),2);

		int gp = 0;

		painter.setColor(0xfff082);
		// The silver label and the party money go in the lower left, below the main list.
		painter.drawString("银币", 9, 172,0);
		GameUtils.drawNumber(this.gameData.money, false, 1, painter, 25, 190);
		painter.setClip(0, 0, 176, 208);
	}

	public final boolean paintItemCustom(Graphics painter, int stateIndex, Object param, int rowIndex, int rowX, int rowY)
	{
		int optionType= this.menu.getListIndex(stateIndex);

		if (optionType == 1)
		{ // equipment
			Item item= (Item)param;
			painter.setColor(0xFFFFFF);
			// Equipment rows draw the slot name, the item name 38 px to the right and a star icon
			// at the right edge inside the scrollbar. Returning true marks the row as fully drawn
			// here.
			painter.drawString(this.equipSlotNames[rowIndex],rowX,rowY+0,0);

			painter.drawString(item.name,rowX+32+6,rowY+0,0);
			GameUtils.drawStarIcon(item, painter, rowX + this.menu.drawWidth - this.menu.padding - this.menu.scrollBarWidth-2, rowY);

			painter.setClip(0, 0, 176, 208);
			return true;
		}
		else if (optionType== 6)
		{ // party
			Fighter hero= (Fighter)param;

			// Party rows get two small bars; the method still returns false, as it does for every
			// list except 1.
			GameUtils.drawStatBar(hero, true, false, false, painter, rowX + 48 + 4, rowY + 5, 20,2);
			GameUtils.drawStatBar(hero, false, false, false, painter, rowX + 48 + 4, rowY + 10, 20,2);
			painter.setColor(0xFFFFFF);
			painter.setClip(0, 0, 176, 208);
		}

		return false;
	}


	public final void paintItemOverlay(Graphics painter, int stateIndex, Object param, int rowIndex, int rowX, int rowY)
	{
		int optionType= this.menu.getListIndex(stateIndex);

		if ((optionType == 3) || (optionType == 2)
		    || (optionType == 5))
		{
			Item item= ((Item)param);
			// The same count-minus-limit quantity that loadItemList uses to drop items with none
			// left.
			int count= item.count - item.limit;
			int px= this.menu.drawWidth - this.menu.scrollBarWidth - 6;

			if ((optionType == 2) || (optionType == 5))
			{
				// The unequip entry is found by its name and gets no count or star.
				if (item.name.equals("卸下当前的装备"))
				{
					return;
				}

				if (count > 1)
				{
					Sprite icons= ResourceManager.getSprite("goodsnum");
					// A quantity is shown only when it is above one, using frame count - 1 of the
					// sprite.
					icons.drawFrame(painter,count - 1, rowX + 6 + 2, rowY + 6);
				}

				GameUtils.drawStarIcon(item, painter, rowX + this.menu.drawWidth - this.menu.padding - this.menu.scrollBarWidth-2, rowY);
				painter.setClip(0, 0, 176, 208);
			}
			else
			{
				// Spell rows show params[2], the cost that update charges, near the right edge.
				GameUtils.drawNumber(item.params[2], false, 2, painter, rowX + px, rowY);
			}
		}
		else if (optionType == 4)
		{
			// play time of the save slot as hours and minutes
			long ms = (gameData.timeSlots[rowIndex]) / 1000;
			int hours = (int)(ms / 3600);
			int minutes = (int)((ms % 3600) / 60);

			if (ms > 0)
			{
				Sprite statFont= ResourceManager.getSprite("ascii");

				// Hours are drawn at rowX + 72, then frame 25 of the ascii sprite, then minutes 24
				// px further right.
				int py= rowX + 48 + 24;
				GameUtils.drawNumber(hours, false, 2, painter, py+0, rowY);
				statFont.drawFrame(painter,25, py+0,rowY + 1);
				py += 24;
				GameUtils.drawNumber(minutes, false, 2, painter, py, rowY);
			}
		}
	}


	public final boolean isListActive(int index)
	{
		// Also returns true for lists below the current one: the item or spell list while the
		// target list (6) is open, and the main list while the save page (4) or the quit dialog
		// (8) is open.
		int currentMode= this.menu.getListIndex(this.menu.depth);
		int optionType= this.menu.getListIndex(index);

		if (((optionType == 3) || (optionType == 2)) && (currentMode == 6))
		{
			return true;
		}

		if ((optionType == 0) && ((currentMode == 4) || (currentMode == 8)))
		{
			return true;
		}

		if (index == this.menu.depth)
		{
			return true;
		}

		return false;
	}
}
