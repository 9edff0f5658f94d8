/*
 * Runs the in-game party menu as a stack of nine item lists driven by one ListMenu controller,
 * reached from a main menu of attributes, equipment, bag items, skills, save, load and quit. Each
 * frame, update reads the controller's event and the list shown at the current depth, refills the
 * list the next level will open, and applies equip, item-use, skill, save/load or quit actions.
 * The chosen-character indices and the bag tab are shared between update and the panel painters,
 * so a change in one is reflected by the next redraw. Drawing goes to off-screen buffer 0 only
 * while redrawCount is positive. The controller's draw receives this menu, whose paint and
 * isListActive hooks choose their drawing from the list index at a given depth.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ========================================================================
// CharacterMenu - 角色菜单（扩展 BaseMenu）
//
// 数据源: BaseMenu 的 GameApp 引用
// 子菜单: 主菜单(属性/装备/物品/魔法/存档/读档/退出) / 角色属性 / 装备栏 / 物品栏 / 存档槽 等
// ========================================================================
public final class CharacterMenu extends BaseMenu {
    private Vector mainMenuItems = new Vector();
    private Vector hintItems = new Vector();
    private Vector equipItems = new Vector();
    private Vector bagItems = new Vector();
    private Vector storageItems = new Vector();
    private Vector saveSlots = new Vector();
    private Vector filteredItems = new Vector();
    private Vector targetCharacters = new Vector();
    private Vector confirmItems = new Vector();
    /**
     * Index into activePlayers for the attribute page (list 7); wraps at both ends when changed in
     * update.
     */
    private int attributeCharIndex;
    /**
     * Character whose equipment fills list 1 and who equips or unequips in list 5; drawItemDetail
     * reads the same character.
     */
    private int selectedCharIndex;
    /**
     * Row of tabSlots used for the bag list; wraps over 0..2 because tabSlots has three rows,
     * matching the three tab icons drawn by drawItemSlots.
     */
    private int selectedTabIndex;
    /**
     * Character whose skills fill list 3 and whose stat 5 pays the cost when list 6 applies a
     * skill.
     */
    private int equipCharIndex;
    /**
     * Number of coming paint calls that rebuild buffer 0: set to 1 after a local change such as
     * switching character, and to 2 after any nonzero controller event.
     */
    private int redrawCount;
    private ListMenu menuController;
    /**
     * Id groups handed to collectItems, one row per bag tab.
     */
    private short[][] tabSlots;
    /**
     * One single-id group per equipment slot, indexed by the row picked in the equipment list, so
     * its five rows line up with equipSlotNames.
     */
    private short[][] filterSlots;
    /**
     * One shared placeholder for every empty equipment slot, so several rows of equipItems can
     * hold the same instance.
     */
    private Item emptyItem;
    /**
     * Always inserted at row 0 of filteredItems; update treats row 0 as unequip, and
     * paintItemOverlay recognises it by its name text.
     */
    private Item unequipItem;
    private String[] equipSlotNames;
    /**
     * First attribute row shown; clamped to 0..totalRows - visibleRows, which is 0..8 with 14 rows
     * and 6 visible.
     */
    private int scrollOffset;
    private int scrollDirection;
    /**
     * Auto-repeat counter for held up/down keys on the attribute page; a scroll step happens
     * whenever it exceeds 3.
     */
    private int holdCount;
    private int totalRows;
    private int visibleRows;
    /**
     * True while buffer 1 still holds the main-menu side panel; cleared by setActive and whenever
     * another list is painted, so the panel is rebuilt with current stats.
     */
    private boolean backgroundDrawn;
    /**
     * Value last returned by GameUtils.drawText for an item description, compared with the
     * controller's descScroll to restart the text.
     */
    private int textScrollPos;

    public CharacterMenu(ScriptRunner gameData) {
        super(gameData);
        // The position in this array is the list index that getListIndex returns and that update
        // and the paint hooks switch on: 0 main menu, 1 equipment, 2 bag, 3 skills, 4 save slots,
        // 5 equipment choices, 6 targets, 7 attribute hint, 8 quit confirmation.
        Vector[] listItems = new Vector[]{this.mainMenuItems, this.equipItems, this.bagItems, this.storageItems, this.saveSlots, this.filteredItems, this.targetCharacters, this.hintItems, this.confirmItems};
        // One layout row per list, in the same order as listItems; both arrays must keep the same
        // length and order.
        short[][] layoutInfos = new short[][]{{36, (short)7, (short)0, (short)1, (short)1, (short)4, (short)4}, {120, (short)3, (short)2, (short)1, (short)0, (short)-1, (short)-1}, {120, (short)4, (short)2, (short)1, (short)0, (short)-1, (short)-1}, {120, (short)3, (short)2, (short)1, (short)0, (short)-1, (short)-1}, {104, (short)3, (short)0, (short)1, (short)0, (short)-1, (short)-1}, {120, (short)3, (short)2, (short)0, (short)0, (short)-1, (short)-1}, {80, (short)4, (short)0, (short)0, (short)0, (short)-1, (short)-1}, {0, (short)1, (short)0, (short)0, (short)0, (short)-1, (short)-1}, {48, (short)2, (short)0, (short)0, (short)1, (short)-1, (short)-1}};
        this.menuController = new ListMenu(listItems, layoutInfos);
        this.tabSlots = new short[][]{{0, (short)1, (short)2, (short)3}, {10, 11, 12, 13, 14}, {30}};
        this.filterSlots = new short[][]{{10}, {11}, {12}, {13}, {14}};
        this.emptyItem = new Item(0, (byte)0, "", "", (short)0, (short[])null, (short[])null);
        this.unequipItem = new Item(0, (byte)0, "卸下当前的装备", "", (short)0, (short[])null, (short[])null);
        this.equipSlotNames = new String[]{"武", "头", "身", "手", "饰"};
        this.totalRows = 14;
        this.visibleRows = 6;
        this.backgroundDrawn = false;
        this.textScrollPos = 0;
        // The int per label lines up with the list indices handled in update: 7 attributes, 1
        // equipment, 2 bag, 3 skills, 4 for both save and load, and 8 for quit; the save-slot case
        // tells save from load by the parent row.
        GameUtils.fillItems(this.mainMenuItems, new String[]{"属性", "装备", "物品", "魔法", "存档", "读档", "退出"}, (String[])null, new int[]{7, 1, 2, 3, 4, 4, 8});
        GameUtils.fillItems(this.saveSlots, new String[]{"存档一", "存档二", "存档三"}, (String[])null, (int[])null);
        GameUtils.fillItems(this.hintItems, new String[]{""}, (String[])null, new int[]{-1});
        GameUtils.fillItems(this.confirmItems, new String[]{"确定", "取消"}, (String[])null, (int[])null);
        // Every panel position below is computed from this padding, e.g. drawAttributes places its
        // list at x = 2 + 2 = 4.
        this.menuController.padding = 2;
        this.showsLoading = false;
    }

    /**
     * On activation the controller is reset, one full redraw is queued and the cached side panel
     * is invalidated so it reflects current party stats.
     */
    public final void setActive(boolean active) {
        if (active) {
            this.menuController.reset();
            this.redrawCount = 1;
            this.backgroundDrawn = false;
        }

    }

    /**
     * Rebuilds list 1 with exactly one entry per equipment slot; a slot id of zero or less shows
     * emptyItem. Every entry gets target 5, the index of the equipment-choice list.
     */
    private void loadEquipment(Fighter charData) {
        this.equipItems.removeAllElements();

        for(int i = 0; i < charData.equipment.length; ++i) {
            Item item = this.emptyItem;
            if (charData.equipment[i] > 0) {
                item = this.resources.getItem(charData.equipment[i]);
            }

            item.target = 5;
            this.equipItems.addElement(item);
        }

    }

    /**
     * Refills the bag list for one tab. Items whose count equals their limit are dropped; the
     * index is decremented after removal so the element that slides into place is not skipped.
     * Items of type above 4 stay listed but get target -1, whereas loadEquipment sets target 5 on
     * selectable entries.
     */
    private void loadBagTab(int tabIndex) {
        this.resources.collectItems(this.tabSlots[tabIndex], this.bagItems, 6);

        for(int i = 0; i < this.bagItems.size(); ++i) {
            Item item;
            if ((item = (Item)this.bagItems.elementAt(i)).count == item.limit) {
                this.bagItems.removeElementAt(i--);
            } else if (item.type > 4) {
                item.target = -1;
            }
        }

    }

    /**
     * Refills the skill list for one character. Skills whose params[2] exceeds the character's
     * stat 5 are removed, e.g. with stat 5 at 12 a skill with params[2] 15 disappears while one
     * with 10 stays. For a dead character, or a skill type above 23, the entry stays but gets
     * target -1. update's list-6 case subtracts the same params[2] from stat 5 on use.
     */
    private void loadCharItems(Fighter charData) {
        this.resources.collectSkills(charData.skills, this.storageItems, 6);

        for(int i = 0; i < this.storageItems.size(); ++i) {
            Item item;
            if ((item = (Item)this.storageItems.elementAt(i)).params[2] > charData.getStat(5, 0)) {
                this.storageItems.removeElementAt(i--);
            } else if (charData.dead || item.type > 23) {
                item.target = -1;
            }
        }

    }

    /**
     * itemType is the equipment-slot row and selects the filterSlots group. An item is removed
     * when its params[1] is nonzero and differs from the character's job, or when its count equals
     * its limit. The unequip entry is inserted at row 0 afterwards, so real choices start at row
     * 1.
     */
    private void loadFilteredItems(Fighter charData, int itemType) {
        this.resources.collectItems(this.filterSlots[itemType], this.filteredItems, -1);

        for(int i = 0; i < this.filteredItems.size(); ++i) {
            Item item;
            short requiredJob;
            if (((requiredJob = (item = (Item)this.filteredItems.elementAt(i)).params[1]) != 0 && requiredJob != charData.job) || item.count == item.limit) {
                this.filteredItems.removeElementAt(i--);
            }
        }

        this.filteredItems.insertElementAt(this.unequipItem, 0);
    }

    /**
     * targetType 0 takes every active player, 1 only living ones, 2 only dead ones; && binds
     * tighter than ||, so each type test pairs with its own dead check. Every added fighter gets
     * target -1.
     */
    private void loadTargets(int targetType) {
        this.targetCharacters.removeAllElements();

        for(int i = 0; i < this.gameData.activePlayers.size(); ++i) {
            Fighter charData = (Fighter)this.gameData.activePlayers.elementAt(i);
            if (targetType == 0 || targetType == 1 && !charData.dead || targetType == 2 && charData.dead) {
                charData.target = -1;
                this.targetCharacters.addElement(charData);
            }
        }

    }

    /**
     * Nothing runs while a message box is open. The list type, row and item are read after the
     * controller's update, so they describe the list now at the current depth.
     */
    public final void update() {
        if (this.gameData.messages.isClosed()) {
            int sendEvent = this.menuController.update();
            if (sendEvent != 0) {
                this.redrawCount = 2;
            }

            // After the nonzero-event check so they describe the list reached by this frame's
            // input rather than the previous one.
            int listType = this.menuController.getListIndex(this.menuController.depth);
            int listRow = this.menuController.getRow(this.menuController.depth);
            Object listData = this.menuController.getItem(this.menuController.depth);
            Item itemData;
            Fighter charData;
            boolean updatePanel;
            switch (listType) {
                case 0:
                    // Event 2 on a main-menu row fills the list that row leads to before it is
                    // shown; the skill row uses equipCharIndex, not selectedCharIndex.
                    if (sendEvent == 2) {
                        switch (listRow) {
                            case 1:
                                charData = (Fighter)this.gameData.activePlayers.elementAt(this.selectedCharIndex);
                                this.loadEquipment(charData);
                                break;
                            case 2:
                                this.loadBagTab(this.selectedTabIndex);
                                break;
                            case 3:
                                charData = (Fighter)this.gameData.activePlayers.elementAt(this.equipCharIndex);
                                this.loadCharItems(charData);
                        }
                    }

                    if (sendEvent == 3) {
                        this.gameData.switchScene(4, 0);
                    }
                    break;
                case 1:
                    updatePanel = false;
                    // Key 3 steps to the previous character and key 1 to the next, wrapping at
                    // both ends; the key is consumed once handled and list 1 is reloaded for the
                    // new character.
                    if (this.input.isPressed(3)) {
                        --this.selectedCharIndex;
                        if (this.selectedCharIndex < 0) {
                            this.selectedCharIndex = this.gameData.activePlayers.size() - 1;
                        }

                        updatePanel = true;
                    } else if (this.input.isPressed(1)) {
                        ++this.selectedCharIndex;
                        if (this.selectedCharIndex >= this.gameData.activePlayers.size()) {
                            this.selectedCharIndex = 0;
                        }

                        updatePanel = true;
                    }

                    if (updatePanel) {
                        this.input.consume();
                        this.redrawCount = 1;
                        charData = (Fighter)this.gameData.activePlayers.elementAt(this.selectedCharIndex);
                        this.loadEquipment(charData);
                    }

                    // listRow is the equipment slot picked, used to filter the matching equipment
                    // choices for this character.
                    if (sendEvent == 2) {
                        this.loadFilteredItems((Fighter)this.gameData.activePlayers.elementAt(this.selectedCharIndex), listRow);
                    }
                    break;
                case 2:
                    updatePanel = false;
                    if (this.input.isPressed(3)) {
                        --this.selectedTabIndex;
                        if (this.selectedTabIndex < 0) {
                            this.selectedTabIndex = this.tabSlots.length - 1;
                        }

                        updatePanel = true;
                    } else if (this.input.isPressed(1)) {
                        ++this.selectedTabIndex;
                        if (this.selectedTabIndex >= this.tabSlots.length) {
                            this.selectedTabIndex = 0;
                        }

                        updatePanel = true;
                    }

                    if (updatePanel) {
                        this.input.consume();
                        this.redrawCount = 1;
                        // Row reset to 0 before reloading so the cursor never points past the end
                        // of a shorter tab.
                        this.menuController.setRow(listType, 0);
                        this.loadBagTab(this.selectedTabIndex);
                    }

                    if (sendEvent == 2) {
                        itemData = (Item)listData;
                        // Bit 0 of the item type marks an item that affects the whole target list;
                        // case 6 then applies it to every fighter in targetCharacters.
                        this.menuController.setSelected(this.menuController.depth + 1, itemData.type % 2 > 0);
                        // Bit 1 of the type chooses dead targets, otherwise living ones; e.g. type
                        // 3 gives every dead party member at once, type 0 one living member.
                        if (itemData.type % 4 > 1) {
                            this.loadTargets(2);
                        } else {
                            this.loadTargets(1);
                        }
                    }
                    break;
                case 3:
                    updatePanel = false;
                    if (this.input.isPressed(3)) {
                        --this.equipCharIndex;
                        if (this.equipCharIndex < 0) {
                            this.equipCharIndex = this.gameData.activePlayers.size() - 1;
                        }

                        updatePanel = true;
                    } else if (this.input.isPressed(1)) {
                        ++this.equipCharIndex;
                        if (this.equipCharIndex >= this.gameData.activePlayers.size()) {
                            this.equipCharIndex = 0;
                        }

                        updatePanel = true;
                    }

                    if (updatePanel) {
                        this.input.consume();
                        this.redrawCount = 1;
                        // Row reset for the same reason as on bag tabs: the new character's skill
                        // list may be shorter.
                        this.menuController.setRow(listType, 0);
                        charData = (Fighter)this.gameData.activePlayers.elementAt(this.equipCharIndex);
                        this.loadCharItems(charData);
                    }

                    if (sendEvent == 2) {
                        itemData = (Item)listData;
                        this.menuController.setSelected(this.menuController.depth + 1, itemData.type % 2 > 0);
                        if (itemData.type % 4 > 1) {
                            this.loadTargets(2);
                        } else {
                            this.loadTargets(1);
                        }
                    }
                    break;
                case 4:
                    if (sendEvent == 2) {
                        // The parent row tells save from load: row 4 saves, any other row (the
                        // load row) loads. Slot numbers are listRow + 1, so 1 to 3.
                        if (this.menuController.getRow(this.menuController.depth - 1) == 4) {
                            if (this.gameData.saveGame(listRow + 1, (DataOutputStream)null)) {
                                this.gameData.showMessage(-1, "存档完成", null, true);
                                // The scene-change command is queued only after a successful save;
                                // a failed load shows its message and leaves the menu as it is.
                                this.gameData.enqueue(new String[]{"stage", "4", "0"}, true);
                            } else {
                                this.gameData.showMessage(-1, "此处不行", null, true);
                            }
                        } else if (!this.gameData.loadGame(listRow + 1, (DataInputStream)null)) {
                            this.gameData.showMessage(-1, "无效存档", null, true);
                        }
                    }
                    break;
                case 5:
                    charData = (Fighter)this.gameData.activePlayers.elementAt(this.selectedCharIndex);
                    if (sendEvent == 2) {
                        itemData = (Item)listData;
                        // Row 0 is the unequip entry inserted by loadFilteredItems; for it, the
                        // item now in the slot picked at the parent depth is passed with false.
                        if (listRow > 0) {
                            charData.equip(itemData, true);
                        } else {
                            charData.equip(this.resources.getItem(charData.equipment[this.menuController.getRow(this.menuController.depth - 1)]), false);
                        }

                        // The equipment list is rebuilt so the parent list shows the new slot
                        // contents, and one pending move is queued on the controller.
                        this.loadEquipment(charData);
                        this.menuController.pendingMoves = 1;
                    }

                    // Event 3 also reloads list 1, so it is current when this list is left.
                    if (sendEvent == 3) {
                        this.loadEquipment(charData);
                    }
                    break;
                case 6:
                    if (sendEvent == 2) {
                        // The parent list decides the action: the bag list uses an item, otherwise
                        // it is a skill from list 3.
                        listType = this.menuController.getListIndex(this.menuController.depth - 1);
                        itemData = (Item)this.menuController.getItem(this.menuController.depth - 1);
                        if (listType == 2) {
                            if (itemData.type % 2 > 0) {
                                // Odd item types reach every fighter in targetCharacters; listRow
                                // is reused as the loop counter since the picked row is no longer
                                // needed.
                                for(listRow = 0; listRow < this.targetCharacters.size(); ++listRow) {
                                    ((Fighter)this.targetCharacters.elementAt(listRow)).useItem(itemData);
                                }
                            } else {
                                ((Fighter)listData).useItem(itemData);
                            }

                            // Exactly one unit is removed after use, whether one or all targets
                            // were affected; reloading the bag drops items that reached their
                            // limit.
                            this.resources.addItem(itemData.id, -1);
                            this.loadBagTab(this.selectedTabIndex);
                        } else {
                            (charData = (Fighter)this.gameData.activePlayers.elementAt(this.equipCharIndex)).setStat(5, 0, -itemData.params[2], false);
                            if (itemData.type % 2 > 0) {
                                for(listRow = 0; listRow < this.targetCharacters.size(); ++listRow) {
                                    ((Fighter)this.targetCharacters.elementAt(listRow)).applySkill(charData, itemData);
                                }
                            } else {
                                ((Fighter)listData).applySkill(charData, itemData);
                            }

                            // Reloading removes skills the caster can no longer afford with the
                            // reduced stat 5.
                            this.loadCharItems(charData);
                        }

                        this.menuController.pendingMoves = 1;
                    }
                    break;
                case 7:
                    if (this.input.isPressed(3)) {
                        --this.attributeCharIndex;
                        if (this.attributeCharIndex < 0) {
                            this.attributeCharIndex = this.gameData.activePlayers.size() - 1;
                        }

                        this.redrawCount = 1;
                        this.input.consume();
                    } else if (this.input.isPressed(1)) {
                        ++this.attributeCharIndex;
                        if (this.attributeCharIndex >= this.gameData.activePlayers.size()) {
                            this.attributeCharIndex = 0;
                        }

                        this.redrawCount = 1;
                        this.input.consume();
                    }

                    this.scrollDirection = 0;
                    if (this.input.isPressed(0)) {
                        this.scrollDirection = -1;
                    } else if (this.input.isPressed(2)) {
                        this.scrollDirection = 1;
                    }

                    // 按住方向键时先等待几帧再连续滚动
                    if (this.scrollDirection != 0) {
                        if (this.holdCount == 0) {
                            this.holdCount = 3;
                        }

                        ++this.holdCount;
                    } else {
                        this.holdCount = 0;
                    }

                    if (this.holdCount > 3) {
                        this.scrollOffset += this.scrollDirection;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }

                        // Upper clamp: with 14 rows and 6 visible, scrollOffset never exceeds 8,
                        // so the last page shows rows 8 to 13.
                        if (this.scrollOffset > this.totalRows - this.visibleRows) {
                            this.scrollOffset = this.totalRows - this.visibleRows;
                        }

                        this.holdCount = 1;
                        this.redrawCount = 1;
                    }
                    break;
                case 8:
                    if (sendEvent == 2) {
                        // Row 0 of the quit confirmation stops the host; any other row queues one
                        // pending move on the controller.
                        if (listRow == 0) {
                            this.gameData.host.stop();
                        } else {
                            this.menuController.pendingMoves = 1;
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Buffer 0 is cleared and redrawn only while redrawCount is positive, and is copied to the
     * screen on every call, so frames without changes cost one image draw.
     */
    public final void paint(Graphics g) {
        if (this.redrawCount > 0) {
            GameUtils.screenGraphics[0].setClip(0, 0, 128, 160);
            GameUtils.screenGraphics[0].setColor(0);
            GameUtils.screenGraphics[0].fillRect(0, 0, 128, 160);
            this.menuController.draw(this, GameUtils.screenGraphics[0]);
            --this.redrawCount;
        }

        g.drawImage(GameUtils.screens[0], 0, 0, 0);
    }

    /**
     * Draws the backdrop behind the list at the given depth. The main menu reuses buffer 1, built
     * once until backgroundDrawn is cleared; every other list clears that flag. Only list 7
     * returns true; every other list returns false.
     */
    public final boolean paintListCustom(Graphics g, int depth) {
        int listIndex;
        if ((listIndex = this.menuController.getListIndex(depth)) == 0) {
            if (!this.backgroundDrawn) {
                this.backgroundDrawn = true;
                Graphics bgG;
                (bgG = GameUtils.screenGraphics[1]).setClip(0, 0, 128, 160);
                bgG.setColor(0);
                bgG.fillRect(0, 0, 128, 160);
                this.drawCharacterList(GameUtils.screenGraphics[1]);
            }

            g.setClip(0, 0, 128, 160);
            g.drawImage(GameUtils.screens[1], 0, 0, 0);
            return false;
        } else {
            this.backgroundDrawn = false;
            if (listIndex == 7) {
                this.drawAttributes(g);
                return true;
            } else {
                if (listIndex == 1) {
                    this.drawStatePanel(g);
                } else if (listIndex == 2) {
                    this.drawItemSlots(g);
                } else if (listIndex == 3) {
                    this.drawEquipPanel(g);
                } else if (listIndex == 5) {
                    this.drawItemDetail(g, depth);
                }

                return false;
            }
        }
    }

    private void drawItemDetail(Graphics g, int depth) {
        // Pushes the list to the bottom of the screen, 4 pixels above the edge; the panel above
        // fills the rest, e.g. drawHeight 60 with padding 2 gives drawY 96 and a panel 96 - 4 - 10
        // = 82 high.
        this.menuController.drawY = 160 - this.menuController.drawHeight - 4;
        Fighter charData = (Fighter)this.gameData.activePlayers.elementAt(this.selectedCharIndex);
        String itemDesc = null;
        short equipId;
        // Shows the description of the item currently in the slot picked at the parent depth, not
        // of the highlighted choice.
        if ((equipId = charData.equipment[this.menuController.getRow(depth - 1)]) != 0) {
            itemDesc = this.resources.getItem(equipId).description;
        }

        int panelHeight = this.menuController.drawY - this.menuController.padding * 2 - 10;
        int textX = this.menuController.drawX + 3;
        GameUtils.drawPanel(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
        if (itemDesc != null) {
            // When the controller's descScroll passes the value drawText last returned, the text
            // restarts at 0.
            int textScroll = this.menuController.descScroll > this.textScrollPos ? 0 : this.menuController.descScroll;
            this.textScrollPos = GameUtils.drawText(itemDesc, this.menuController.drawWidth, textScroll, 2, g, textX, 8);
        } else {
            g.drawString("当前位置为空", textX, 8, 0);
        }

        GameUtils.drawBorderFrame(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
    }

    private void drawEquipPanel(Graphics g) {
        this.menuController.drawY = 160 - this.menuController.drawHeight - 4;
        int panelHeight = this.menuController.drawY - this.menuController.padding * 2 - 10;
        GameUtils.drawPanel(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
        this.drawCharacterRow(g, this.equipCharIndex, true, 6);
        GameUtils.drawBorderFrame(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
    }

    private void drawItemSlots(Graphics g) {
        this.menuController.drawY = 160 - this.menuController.drawHeight - 4;
        int panelHeight = this.menuController.drawY - this.menuController.padding * 2 - 10;
        GameUtils.drawPanel(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
        Sprite itemFaces = this.resources.getSprite("itemface");

        // Three tab icons 31 pixels apart at x 4, 35 and 66; the selected tab gets a 29 by 29 box
        // behind its icon, and the clip is set back to the full screen after each frame.
        for(int i = 0; i < 3; ++i) {
            int tabX = 4 + 31 * i;
            if (i == this.selectedTabIndex) {
                g.setColor(10053188);
                GameUtils.drawBox(g, tabX, 4, 29, 29);
            }

            itemFaces.drawFrame(g, i, tabX, 4);
            g.setClip(0, 0, 128, 160);
        }

        GameUtils.drawBorderFrame(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
    }

    private void drawStatePanel(Graphics g) {
        this.menuController.drawY = 160 - this.menuController.drawHeight - 4;
        int panelHeight = this.menuController.drawY - this.menuController.padding * 2 - 10;
        GameUtils.drawPanel(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
        Fighter charData = (Fighter)this.gameData.activePlayers.elementAt(this.selectedCharIndex);
        // The selected character is framed in the row of portraits; below a divider, four flag
        // icons 30 pixels apart show stats 6 to 9 (the attack and defence values labelled on the
        // attribute page).
        this.drawCharacterRow(g, this.selectedCharIndex, false, 4);
        Sprite numFont = this.resources.getSprite("statenum");
        Sprite flagIcons = this.resources.getSprite("flag");
        g.setColor(7630661);
        g.drawLine(1, 40, 126, 40);
        flagIcons.drawFrame(g, 4, 7, 43);
        GameUtils.drawNumberWithFont(charData.getStat(6, 3), 0, numFont, g, 18, 44);
        flagIcons.drawFrame(g, 5, 37, 43);
        GameUtils.drawNumberWithFont(charData.getStat(7, 3), 0, numFont, g, 48, 44);
        flagIcons.drawFrame(g, 6, 67, 43);
        GameUtils.drawNumberWithFont(charData.getStat(8, 3), 0, numFont, g, 78, 44);
        flagIcons.drawFrame(g, 7, 97, 43);
        GameUtils.drawNumberWithFont(charData.getStat(9, 3), 0, numFont, g, 108, 44);
        GameUtils.drawBorderFrame(g, this.menuController.drawX, 4, this.menuController.drawWidth, panelHeight, 2);
    }

    private void drawAttributes(Graphics g) {
        // With visibleRows 6 and padding 2: list height 108, listY 160 - 108 - 4 = 48, width 120
        // at x 4, and the upper portrait panel 48 - 10 - 4 = 34 high.
        int listHeight = this.visibleRows * 18;
        int listY = 160 - listHeight - this.menuController.padding * 2;
        int listWidth = 124 - this.menuController.padding * 2;
        int listX = 2 + this.menuController.padding;
        GameUtils.drawPanel(g, listX, 2 + this.menuController.padding, listWidth, listY - 10 - this.menuController.padding * 2, 2);
        GameUtils.drawPanel(g, listX, listY, listWidth, listHeight, 2);
        Fighter charData = (Fighter)this.gameData.activePlayers.elementAt(this.attributeCharIndex);
        // Column x positions: labels at 7, values at 43, a separator frame at 75 and a second
        // value at 83, used by the life and magic rows to show stat 3 against stat 2 and stat 5
        // against stat 4.
        int labelOffset = listX + 3;
        int valueOffset = labelOffset + 32 + 4;
        int labelY = valueOffset + 32;
        int itemX = labelY + 8;
        this.drawCharacterRow(g, this.attributeCharIndex, false, 4);
        Sprite font = this.resources.getSprite("ascii");
        int rowY = listY;
        g.setColor(16777215);

        // Only the rows from scrollOffset to scrollOffset + 5 are drawn, each 18 pixels below the
        // previous; the row number picks the label and stat.
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; ++i) {
            if (i == 0) {
                g.drawString("名称", labelOffset, rowY + 0, 0);
                g.drawString(charData.name, valueOffset, rowY + 0, 0);
            } else if (i == 1) {
                g.drawString("职业", labelOffset, rowY + 0, 0);
                g.drawString(GameConstants.jobNames[charData.job], valueOffset, rowY + 0, 0);
            } else if (i == 2) {
                g.drawString("等级", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(0, 0), false, 0, g, valueOffset, rowY);
            } else if (i == 3) {
                g.drawString("经验", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(1, 0) - charData.getStat(1, 4), false, 0, g, valueOffset, rowY);
            } else if (i == 4) {
                g.drawString("生命", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(3, 0), false, 0, g, valueOffset, rowY);
                font.drawFrame(g, 14, labelY, rowY + 1);
                GameUtils.drawNumber(charData.getStat(2, 3), false, 0, g, itemX, rowY);
            } else if (i == 5) {
                g.drawString("魔法", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(5, 0), false, 0, g, valueOffset, rowY);
                font.drawFrame(g, 14, labelY, rowY + 1);
                GameUtils.drawNumber(charData.getStat(4, 3), false, 0, g, itemX, rowY);
            } else if (i == 6) {
                g.drawString("物攻", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(6, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 7) {
                g.drawString("魔攻", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(7, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 8) {
                g.drawString("物防", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(8, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 9) {
                g.drawString("魔防", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(9, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 10) {
                g.drawString("速度", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(10, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 11) {
                g.drawString("重击", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(11, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 12) {
                g.drawString("闪避", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(12, 3), false, 0, g, valueOffset, rowY);
            } else if (i == 13) {
                g.drawString("逃跑", labelOffset, rowY + 0, 0);
                GameUtils.drawNumber(charData.getStat(13, 3), false, 0, g, valueOffset, rowY);
            }

            rowY += 18;
        }

        // 滚动条
        if (this.visibleRows < this.totalRows) {
            g.setColor(6710886);
            g.fillRect(listWidth + 1, listY, 3, listHeight);
            g.setColor(11184810);
            // Thumb position and size scale with the list height; e.g. at scrollOffset 8, thumbY =
            // 8 * 108 / 14 = 61 and thumbHeight = 6 * 108 / 14 = 46, ending at 107, one pixel
            // short.
            int thumbY = this.scrollOffset * listHeight / this.totalRows;
            int thumbHeight = this.visibleRows * listHeight / this.totalRows;
            // Integer division can leave the thumb a pixel short of the bottom; within 2 pixels it
            // is stretched to end exactly at listHeight, 47 in the example above.
            if (Math.abs(thumbY + thumbHeight - listHeight) < 2) {
                thumbHeight = listHeight - thumbY;
            }

            g.fillRect(listWidth + 1, listY + thumbY, 3, thumbHeight);
        }

        GameUtils.drawBorderFrame(g, listX, 2 + this.menuController.padding, listWidth, listY - 10 - this.menuController.padding * 2, 2);
        GameUtils.drawBorderFrame(g, listX, listY, listWidth, listHeight, 2);
    }

    /**
     * Draws every active player's portrait 31 pixels apart from x 4, boxing the one at index
     * selected; with showHpBar two flag icons and two 22-pixel stat bars are added 35 and 40
     * pixels below y.
     */
    private void drawCharacterRow(Graphics g, int selected, boolean showHpBar, int y) {
        Sprite charFaces = this.resources.getSprite("charface");
        Sprite flagIcons = this.resources.getSprite("flag");

        for(int i = 0; i < this.gameData.activePlayers.size(); ++i) {
            int charX = 4 + 31 * i;
            Fighter charInfo = (Fighter)this.gameData.activePlayers.elementAt(i);
            if (i == selected) {
                g.setColor(10053188);
                GameUtils.drawBox(g, charX, y, 29, 33);
            }

            charFaces.drawFrame(g, charInfo.faceIndex, charX, y + 1);
            g.setClip(0, 0, 128, 160);
            if (showHpBar) {
                flagIcons.drawFrame(g, 9, charX, y + 35);
                flagIcons.drawFrame(g, 10, charX, y + 40);
                g.setClip(0, 0, 128, 160);
                GameUtils.drawStatBar(charInfo, true, false, false, g, charX + 7, y + 35 + 1, 22, 2);
                GameUtils.drawStatBar(charInfo, false, false, false, g, charX + 7, y + 40 + 1, 22, 2);
            }
        }

    }

    private void drawCharacterList(Graphics g) {
        // The panel starts at drawWidth + padding*4 +
        // 6.
        int panelWidth = 128 - this.menuController.drawWidth - this.menuController.padding * 4 - 10;
        GameUtils.drawPanel(g, this.menuController.drawWidth + this.menuController.padding * 4 + 6, 2 + this.menuController.padding, panelWidth, 156 - this.menuController.padding * 2, 2);

        // Entries sit 39 pixels apart and alternate sides: even indices put the portrait at x 54
        // and the numbers and bars at 86, odd ones the portrait at 90 and the bars at 51.
        for(int i = 0; i < this.gameData.activePlayers.size(); ++i) {
            Fighter charInfo = (Fighter)this.gameData.activePlayers.elementAt(i);
            int barX = i % 2 == 0 ? 51 + 35 : 51;
            int faceX = i % 2 == 0 ? 51 + 3 : 51 + 39;
            int barY = 7 + i * 39;
            Sprite charFaces;
            (charFaces = this.resources.getSprite("charface")).drawFrame(g, charInfo.faceIndex, faceX, barY - 2);
            g.setClip(0, 0, 128, 160);
            Sprite numFont = this.resources.getSprite("statenum");
            Sprite flagIcons;
            (flagIcons = this.resources.getSprite("flag")).drawFrame(g, 1, barX, barY);
            // Shows stat 1 variant 0 minus stat 1 variant 4, the same value the attribute page
            // lists as experience.
            GameUtils.drawNumberWithFont(charInfo.getStat(1, 0) - charInfo.getStat(1, 4), 0, numFont, g, barX + 12, barY);
            // barY is advanced by 10 inside the call, then by 11 more, so the two bars sit 10 and
            // 21 pixels under the number.
            GameUtils.drawStatBar(charInfo, true, true, true, g, barX + 4, barY += 10, 32, 2);
            barY += 11;
            GameUtils.drawStatBar(charInfo, false, true, true, g, barX + 4, barY, 32, 2);
            // A divider is drawn only under the first three entries.
            if (i < 3) {
                g.setColor(7630661);
                g.drawLine(48, barY + 13, 125, barY + 13);
            }
        }

        GameUtils.drawBorderFrame(g, this.menuController.drawWidth + this.menuController.padding * 4 + 6, 2 + this.menuController.padding, panelWidth, 156 - this.menuController.padding * 2, 2);
        GameUtils.drawNumber(this.gameData.money, false, 1, g, 23, 142);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws a whole row for list 1 (slot letter, item name, star icon at the right edge) and
     * returns true; for list 6 it adds two 20-pixel stat bars beside the target's row and returns
     * false, as for every other list.
     */
    public final boolean paintItemCustom(Graphics g, int depth, Object item, int index, int startX, int startY) {
        int listIndex;
        if ((listIndex = this.menuController.getListIndex(depth)) == 1) {
            Item slotInfo = (Item)item;
            g.setColor(16777215);
            g.drawString(this.equipSlotNames[index], startX, startY + 0, 0);
            g.drawString(slotInfo.name, startX + 16 + 4, startY + 0, 0);
            GameUtils.drawStarIcon(slotInfo, g, startX + this.menuController.drawWidth - this.menuController.padding - 2 - this.menuController.scrollBarWidth, startY);
            g.setClip(0, 0, 128, 160);
            return true;
        } else {
            Fighter charInfo;
            if (listIndex == 6) {
                charInfo = (Fighter)item;
                GameUtils.drawStatBar(charInfo, true, false, false, g, startX + 48 + 4, startY + 5, 20, 2);
                GameUtils.drawStatBar(charInfo, false, false, false, g, startX + 48 + 4, startY + 5 + 5, 20, 2);
                g.setColor(16777215);
                g.setClip(0, 0, 128, 160);
            }

            return false;
        }
    }

    /**
     * Adds extras after a row is drawn: play time on save slots, and counts, stars or costs on
     * item and skill lists; other lists get nothing.
     */
    public final void paintItemOverlay(Graphics g, int depth, Object item, int index, int startX, int startY) {
        int listIndex;
        if ((listIndex = this.menuController.getListIndex(depth)) != 2 && listIndex != 3 && listIndex != 5) {
            if (listIndex == 4) {
                long usedTime;
                // timeSlots holds milliseconds; e.g. 5,430,000 ms is 5430 s, giving 1 hour and
                // 5430 % 3600 / 60 = 30 minutes. Nothing is drawn for an empty slot whose time is
                // 0.
                int usedHour = (int)((usedTime = this.gameData.timeSlots[index] / 1000L) / 3600L);
                int usedMinute = (int)(usedTime % 3600L / 60L);
                if (usedTime > 0L) {
                    Sprite numFont = this.resources.getSprite("ascii");
                    int offsetX = startX + 48 + 24;
                    GameUtils.drawNumber(usedHour, false, 2, g, offsetX, startY);
                    numFont.drawFrame(g, 25, offsetX, startY + 1);
                    offsetX += 24;
                    GameUtils.drawNumber(usedMinute, false, 2, g, offsetX, startY);
                }

                return;
            }
        } else {
            Item slotInfo;
            // count minus limit is the amount shown; items where these are equal were already
            // removed by the loaders.
            int count = (slotInfo = (Item)item).count - slotInfo.limit;
            int rightPadding = this.menuController.drawWidth - this.menuController.scrollBarWidth - 6;
            if (listIndex == 2 || listIndex == 5) {
                if (slotInfo.name.equals("卸下当前的装备")) {
                    return;
                }

                // The quantity sprite frame is count - 1 and is drawn only for two or more.
                if (count > 1) {
                    this.resources.getSprite("goodsnum").drawFrame(g, count - 1, startX + 6 + 2, startY + 6);
                }

                GameUtils.drawStarIcon(slotInfo, g, startX + this.menuController.drawWidth - 2 - this.menuController.padding - this.menuController.scrollBarWidth, startY);
                g.setClip(0, 0, 128, 160);
            } else {
                // The skill list shows params[2], the stat-5 cost checked in loadCharItems.
                GameUtils.drawNumber(slotInfo.params[2], false, 2, g, startX + rightPadding + 1, startY);
            }
        }

    }

    /**
     * The parameter is a depth: it is compared with the controller's depth and passed to
     * getListIndex as one. Apart from the two cases below, only the list at the current depth
     * counts as active.
     */
    public final boolean isListActive(int listIndex) {
        int currentType = this.menuController.getListIndex(this.menuController.depth);
        int listType = this.menuController.getListIndex(listIndex);
        // 选择目标角色时，物品/魔法列表保持高亮
        if ((listType == 2 || listType == 3) && currentType == 6) {
            return true;
        }

        // 存档/读档及退出确认时，主菜单保持高亮
        if (listType == 0 && (currentType == 4 || currentType == 8)) {
            return true;
        }

        return listIndex == this.menuController.depth;
    }
}
