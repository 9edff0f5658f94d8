/*
 * Shows a game message box that holds up its ScriptRunner while open: open builds the text and
 * layout and raises the runner's blockDepth and fadeDepth, update handles timing and keys and
 * lowers those counters again on dismissal, and paint both draws and advances the reveal. Paint
 * and update share the typing flag: paint reveals two characters per call and clears typing when
 * the text ends or two lines fill, while update ignores page and option keys until then. A
 * dismissed choice box writes the chosen index to the runner's lastChoice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog / message box — typewriter text, speaker name, and option selection.
 */
public final class DialogBox {

    public int x;
    public int y;
    private String text;
    private String options;
    private Vector optionList;
    private int selected;
    /**
     * Count of characters revealed; paint raises it by two per frame and cuts it back to the first
     * character that did not fit on the page.
     */
    private int visibleChars;
    /**
     * Index of the first character drawn on the current page; earlier characters are skipped,
     * though parentheses among them still switch the colour.
     */
    private int pageStart;
    private boolean compact;
    private boolean typing;
    private boolean open;
    /**
     * Counts update calls while open; paint uses it to bob the continue arrow over four pixels.
     */
    private int tick;
    private int waitFrames;
    private int width;
    private int height;
    public ScriptRunner context;

    public DialogBox(ScriptRunner page) {
        optionList = new Vector();
        context = page;
    }

    public final boolean isClosed() {
        return !open;
    }

    public final void open(String speaker, String body, String options, boolean compact) {
        // A second call while open is ignored, so the runner counters rise once per dialog and
        // drop once in update.
        if (open) return;
        context.blockDepth++;
        context.fadeDepth++;

        StringBuffer buf = new StringBuffer();
        // Speaker is wrapped in parentheses, which paint turns into a highlight colour for the
        // name.
        if (speaker != null)
            buf.append('(').append(speaker).append('：').append(')');
        if (body.length() > 0)
            buf.append(body);
        text = buf.toString();

        this.options = options;
        this.compact = compact;
        // Paint reveals text while typing is true and
        // clears it when the page is full or all text is shown. Update only reacts to input while
        // it is false.
        typing = true;
        open = true;
        waitFrames = 0;
        visibleChars = 0;
        pageStart = 0;

        if (compact) {
            // Centred on the 128x160 screen, e.g. body width 60 gives width 64, x 32, y 70.
            width = GameUtils.stringWidth(body) + 4;
            height = 20;
            x = (128 - width) / 2;
            y = (160 - height) / 2;
            // Compact boxes skip typing; paint draws the whole text in one call.
            visibleChars = body.length();
        } else {
            width = 120;
            height = 36;
            x = 4;
            y = 160 - height - 4;
        }

        if (options != null) {
            selected = 0;
            optionList.removeAllElements();
            int start = 0;
            // Splits on '|': "Yes|No" gives two options, and a trailing '|' leaves an empty last
            // option.
            for (int i = 0; i < options.length(); i++) {
                if (options.charAt(i) == '|') {
                    optionList.addElement(options.substring(start, i));
                    start = i + 1;
                }
            }
            optionList.addElement(options.substring(start, options.length()));
        }
    }

    public final void update() {
        if (!open) return;
        boolean dismiss = false;

        if (compact) {
            // Inline mini-popup: just display briefly
            waitFrames++;
            // Closes on the 17th update after opening, with no key needed.
            if (waitFrames > 16) {
                dismiss = true;
            }
        } else if (!typing) {
            if (Input.isPressed(4)) {
                typing = true;
                // The next page starts at the character where paint stopped; if all text was shown
                // the same press closes the box instead.
                pageStart = visibleChars;
                if (visibleChars == text.length())
                    dismiss = true;
                Input.consume();
            }
            if (options != null) {
                if (Input.isPressed(3)) {
                    // Both directions clamp rather than wrap, keeping selected within 0 to size-1.
                    if (--selected < 0) selected = 0;
                    Input.consume();
                }
                if (Input.isPressed(1)) {
                    if (++selected >= optionList.size())
                        selected = optionList.size() - 1;
                    Input.consume();
                }
            }
        }

        if (dismiss) {
            // lastChoice is only written for boxes with options.
            if (options != null)
                context.lastChoice = selected;
            open = false;
            context.blockDepth--;
            context.fadeDepth--;
        }
        tick++;
    }

    public final void paint(Graphics g) {
        if (!open) return;

        GameUtils.drawPanel(g, x, y, width, height, 2);
        int lines = 0;
        int px = x;
        int py = y;
        g.setColor(0xffffff);

        if (compact) {
            GameUtils.drawText(text, 0, 0, 0, g, px + 2, py + 1);
        } else {
            Sprite icons = ResourceManager.getSprite("ascii");
            px += 3;
            int i = 0;
            while (i < visibleChars) {
                char c = text.charAt(i);
                if (c == '(') {
                    g.setColor(0xfff082);
                } else if (c == ')') {
                    g.setColor(0xffffff);
                } else if (c == '|' && i >= pageStart) {
                    px += width;
                } else if (c != '"' && i >= pageStart) {
                    // With width 120 a wrap happens once px - x exceeds 101.
                    if ((px - x) > (width - 16 - 3)) {
                        lines++;
                        // A second wrap means both 18-pixel lines are full, so the page ends here
                        // and typing stops until update gets the key.
                        if (lines >= 2) {
                            visibleChars = i;
                            typing = false;
                            break;
                        }
                        px = x + 3;
                        py += 18;
                    }
                    if (c > 255) {
                        g.drawChar(c, px, py + 0, 0);
                        px += 16;
                    } else {
                        // Non-wide characters come from the ascii sprite, indexed from '!' as
                        // frame 0, then the clip is reset to the full screen.
                        icons.drawFrame(g, c - '!', px, py + 1);
                        g.setClip(0, 0, 128, 160);
                        px += 8;
                    }
                }
                i++;
            }

            if (!typing) {
                if (options == null) {
                    Sprite arrow = ResourceManager.getSprite("flag");
                    arrow.drawFrame(g, 11, 59, 151 + (tick % 4));
                } else {
                    py += 18;
                    int ox = x + 3;
                    for (int j = 0; j < optionList.size(); j++) {
                        String opt = (String) optionList.elementAt(j);
                        int tw = GameUtils.stringWidth(opt);
                        if (j == selected) {
                            g.setColor(0x916c48);
                            g.fillRect(ox, py, tw + 8, 18);
                        }
                        g.setColor(0xffffff);
                        g.drawString(opt, ox + 4, py + 0, 0);
                        ox += tw + 8;
                    }
                }
            } else {
                int total = text.length();
                if (visibleChars < total) {
                    // Reveal speed is tied to paint calls, not update calls; once at the end, the
                    // next paint clears typing.
                    visibleChars += 2;
                    if (visibleChars >= total)
                        visibleChars = total;
                } else {
                    typing = false;
                }
            }
        }

        GameUtils.drawBorderFrame(g, x, y, width, height, 2);
    }
}
