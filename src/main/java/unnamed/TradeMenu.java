/*
 * Runs a shop screen over a three-list ListMenu: the item list plus a buy or a sell confirm list,
 * each with an action and a cancel button. setActive refills the item list for the current mode;
 * update reacts to cursor events by checking money and item caps, then charging or paying money
 * and changing stock through ResourceManager; the paint hooks draw a price panel and per-item
 * badges. Input is ignored while the shared message box is open, so warnings from showMessage hold
 * the screen until they close.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Merchant screen — buy/sell toggle, item list, price display.
 */
public final class TradeMenu extends BaseMenu {

    /**
     * Chooses buy or sell mode; must be set before setActive, which builds the matching list.
     */
    public boolean isBuying = true;
    /**
     * Must be filled before setActive in buy mode, since rebuildBuyItems reads its length.
     */
    public int[]   itemIds;
    public Vector  items;

    private Vector   buyButtons;
    private Vector   sellButtons;

    private ListMenu cursor;

    private short[]  itemOrder;

    public TradeMenu(ScriptRunner page) {
        super(page);
        items = new Vector();
        buyButtons = new Vector();
        sellButtons = new Vector();
        cursor = new ListMenu(
                new Vector[]{items, buyButtons, sellButtons},
                new short[][]{
                        {120, 3, 2, 0, 0, 4, 4},
                        {51, 2, 0, 0, 1, -1, -1},
                        {51, 2, 0, 0, 1, -1, -1}
                }
        );
        itemOrder = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
        // Labels read Buy and Cancel; row 0 is the action update treats as confirm.
        String[] labels = {"购买", "取消"};
        GameUtils.fillItems(buyButtons, labels, null, null);
        labels = new String[]{"卖出", "取消"};
        GameUtils.fillItems(sellButtons, labels, null, null);
        cursor.padding = 2;
    }

    public final void setActive(boolean on) {
        // Only activation does work; deactivation leaves the list and cursor as they are.
        if (!on) return;
        cursor.reset();
        if (isBuying) rebuildBuyItems();
        else rebuildSellItems();
    }

    private void rebuildBuyItems() {
        items.removeAllElements();
        for (int i = 0; i < itemIds.length; i++) {
            Item item = ResourceManager.getItem(itemIds[i]);
            item.target = 1;
            items.addElement(item);
        }
    }

    private void rebuildSellItems() {
        ResourceManager.collectItems(itemOrder, items, 2);
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            // Drops entries whose count equals limit; i-- rechecks the same index after a removal,
            // so removing index 2 then checks the element that shifted into 2.
            if (item.count == item.limit)
                items.removeElementAt(i--);
        }
    }

    public final void update() {
        // Toast messages freeze the menu until dismissed.
        if (!gameData.messages.isClosed()) return;

        int event = cursor.update();
        int nav = cursor.getListIndex(cursor.depth);
        int row = cursor.getRow(cursor.depth);
        // Always the item highlighted in list 0, which the confirm lists act on.
        Item selected = (Item) cursor.getItem(0);

        switch (nav) {
            case 0:
                if (event == 2 && isBuying) {
                    // Buying needs money at least equal to the price and a count of 8 or less, so
                    // stock can reach 9.
                    if (gameData.money < selected.price) {
                        cursor.pendingMoves = 1;
                        showMessage(-1, "银币不足", null, true);
                    } else if (selected.count > 8) {
                        cursor.pendingMoves = 1;
                        showMessage(-1, "已达该物品上限", null, true);
                    }
                }
                if (event == 3) {
                    switchScene(4, 0);
                }
                break;
            case 1:
            case 2:
                if (event == 2) {
                    // Row 0 is the buy or sell button; row 1 (cancel) only resets the cursor
                    // below.
                    if (row == 0) {
                        if (isBuying) {
                            gameData.money -= selected.price;
                            ResourceManager.addItem(selected.id, 1);
                        } else {
                            // Sells at 70 percent with integer division, e.g. price 25 pays
                            // 1750/100 = 17.
                            gameData.money += selected.price * 70 / 100;
                            ResourceManager.addItem(selected.id, -1);
                            // Rebuilt because a sale can bring count down to limit, removing the
                            // entry.
                            rebuildSellItems();
                        }
                    }
                    cursor.setRow(0, 0);
                    cursor.pendingMoves = 1;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        cursor.draw(this, g);
    }

    public final boolean paintListCustom(Graphics g, int index) {
        int level = cursor.getListIndex(index);
        if (level > 0) return false;

        Item item = (Item) cursor.getItem(index);
        int w = cursor.drawWidth;
        // The panel fills the space under the list, e.g. drawHeight 100 and padding 2 give panelY
        // 114 and height 42, ending 4 pixels above the bottom.
        int panelH = 160 - cursor.drawHeight - cursor.padding * 4 - 10;
        int panelY = cursor.drawHeight + cursor.padding * 2 + 10;
        int px = cursor.drawX;
        int textY = panelY + 3;

        GameUtils.drawPanel(g, px, panelY, w, panelH, cursor.padding);

        if (item != null) {
            g.setColor(0xffffff);
            String label;
            int price;
            if (isBuying) {
                label = "买入价格";
                price = item.price;
            } else {
                label = "卖出价格";
                // Same 70 percent rounding as update, so the shown price matches the payout.
                price = item.price * 70 / 100;
            }
            g.drawString(label, px + 3, textY + 0, 0);
            GameUtils.drawNumber(price, false, 0, g, px + 72, textY);
        }

        // A divider 21 pixels below the price line separates the remaining money row.
        textY += 21;
        g.setColor(0x746f45);
        g.drawLine(cursor.drawX - cursor.padding, textY,
                cursor.drawX + cursor.drawWidth + cursor.padding, textY);
        textY += 4;
        g.setColor(0xffffff);
        g.drawString("剩余银币", px + 3, textY + 0, 0);
        GameUtils.drawNumber(gameData.money, false, 0, g, px + 72, textY);

        GameUtils.drawBorderFrame(g, px, panelY, w, panelH, cursor.padding);
        return false;
    }

    public final void paintItemOverlay(Graphics g, int index, Object entry, int selected, int itemX, int slotY) {
        int level = cursor.getListIndex(index);
        if (level != 0) return;

        Item item = (Item) entry;
        GameUtils.drawStarIcon(item, g,
                itemX + cursor.drawWidth - cursor.padding - cursor.scrollBarWidth - 2, slotY);

        if (!isBuying) {
            // Sell mode only: a count badge is drawn when count exceeds limit by more than one,
            // e.g. count 5, limit 1 uses frame 3.
            int remaining = item.count - item.limit;
            if (remaining > 1) {
                ResourceManager.getSprite("goodsnum").drawFrame(g, remaining - 1, itemX + 8, slotY + 6);
                g.setClip(0, 0, 128, 160);
            }
        }
    }
}
