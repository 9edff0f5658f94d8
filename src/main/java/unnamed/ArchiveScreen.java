/*
 * Runs a save-transfer screen as a state machine: a connection test, then a member check, then an
 * upload-or-download menu, then the transfer itself. update() advances one step per call, and
 * paint() draws the screen for the current state. The fields state and step record progress; state
 * 0 is the test, 1 the member check, 2 the menu and 3 the transfer. Each state's step 0 sets a
 * status message and returns. Its step 1 makes the blocking request on a later call. After that,
 * key input chooses whether to retry, move on or enqueue a command. The failed flag carries a
 * request's outcome forward to the later message and key handling.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Owns one ListMenu whose single column is backed by menuItems. The direction of transfer is fixed
 * when the screen is built.
 */
public final class ArchiveScreen extends BaseScreen
{

    /**
     * Set only by the constructor; it chooses upload or download in states 2 and 3.
     */
    private boolean uploading;
    public ListMenu menu;
    private Vector menuItems = new Vector();
    /**
     * Outcome of the most recent request, read by the steps that follow it. It is reset only when
     * the screen is activated or an upload succeeds.
     */
    private boolean failed;
    /**
     * Sub-step within the current state. Every state change sets it back to 0, so the new state
     * starts by setting its message.
     */
    private int step;

    public ArchiveScreen(ScriptRunner script, boolean uploading)
    {
        super(script);
        this.uploading = uploading;
        // The menu gets a one-element array of Vectors wrapping menuItems, so the entries that
        // fillItems writes in state 2 belong to the Vector passed here.
        menu = new ListMenu(new Vector[] {
            menuItems
        }, new short[][] {
            new short[] {
                120, 4, 2, 1, 0, -1, 92
            }
        });
        menu.padding = 2;
    }

    /**
     * Entering re-reads the member name and restarts at the connection test. Leaving
     * keeps the current state and step.
     */
    public final void setActive(boolean on)
    {
        if (on)
        {
            memberName = GameUtils.readMemberName();
            state = 0;
            step = 0;
            failed = false;
        }
    }

    /**
     * Queues a fixed command on gameData; codes other than 0, 1 and 2 do nothing.
     */
    private void sendCommand(int i)
    {
        switch (i)
        {
        case 0:
            gameData.enqueue(new String[] {
                "stage", "" + 4, "0"
            }, false);
            break;

        case 1:
            gameData.enqueue(new String[] {
                "reset"
            }, false);
            break;

        case 2:
            gameData.enqueue(new String[] {
                "trigger", "1"
            }, false);
            break;
        }
    }

    public final void update()
    {
        NetworkWorker net = NetworkWorker.getInstance();
        // The loop runs only when a branch uses continue. That lets a state change take effect in
        // the same call, for example a retry that jumps straight back to step 0.
        while (true)
        {
            switch (state)
            {

            case 0:
                if (step == 0)
                {
                    message = "正在测试连接……";
                    step++;
                    return;
                }
                if (step == 1)
                {
                    String url = "http://127.0.0.1/3gnpc_rc/servlet/rc_1/WapServlet?action=connect";
                    try
                    {
                        // The reply starts with a boolean success flag followed by a UTF message,
                        // and the message replaces the status text whether or not the test passed.
                        DataInputStream in = net.openStream(url, null, false);
                        failed = !in.readBoolean();
                        message = in.readUTF();
                    }
                    catch (Exception exception)
                    {
                        message = "(无法连接网络)，请重新设置手机的网络功能。||(确定键)重试|(取消键)退出";
                        failed = true;
                    }
                    step++;
                    return;
                }
                // Reached from step 2 on, after the result has been shown. Key 4 moves to state 1
                // only if the test passed; otherwise step is reset and the test reruns in this
                // same call.
                if (Input.isPressed(4))
                {
                    if (!failed)
                    {
                        state = 1;
                    }
                    step = 0;
                    Input.consume();
                    continue;
                } else
                if (Input.isPressed(5))
                {
                    sendCommand(0);
                    Input.consume();
                    return;
                }
                return;

            case 1:
                if (step == 0)
                {
                    message = "正在验证会员……";
                    step++;
                    return;
                }
                if (step == 1)
                {
                    String url = "http://127.0.0.1/3gnpc_rc/servlet/rc_1/WapServlet?action=login";
                    String data;
                    // Posts the body "member_id=" followed by the name read in setActive. For a
                    // name abc the body is member_id=abc.
                    data = (new StringBuffer()).append("member_id=").append(memberName).toString();
                    try
                    {
                        DataInputStream in = net.openStream(url, data.toString().getBytes(), false);
                        // On success the menu is entered within this call. A false reply or an
                        // exception both leave step at 2, which waits for a key.
                        if (in.readBoolean())
                        {
                            step = 0;
                            state = 2;
                            continue;
                        } else
                        {
                            message = "(游戏认证错误)，用户验证失败。||(确定键)重试|(取消键)退出";
                            messageScroll = 0;
                            step++;
                        }
                        return;
                    }
                    catch (Exception exception)
                    {
                        message = "(无法连接网络)，请重新设置手机的网络功能。||(确定键)重试|(取消键)退出";
                        messageScroll = 0;
                    }
                    step++;
                    return;
                }
                // Key 4 repeats verification whatever the earlier outcome, since this state does
                // not read failed.
                if (Input.isPressed(4))
                {
                    Input.consume();
                    step = 0;
                    continue;
                } else
                if (Input.isPressed(5))
                {
                    Input.consume();
                    sendCommand(0);
                    return;
                }
                return;

            case 2:
                if (step == 0)
                {
                    // Fills the menu only on the first pass (step 0 to 1). Later calls just poll
                    // menu.update.
                    if (uploading)
                    {
                        GameUtils.fillItems(menuItems, new String[] {
                            "上传当前进度", "返回游戏"
                        }, null, new int[] {
                            -1, -1
                        });
                        message = "上传当前的游戏数据，没有星级的普通装备物品会被(剔除)。";
                    } else
                    {
                        GameUtils.fillItems(menuItems, new String[] {
                            "下载前章进度", "返回游戏"
                        }, null, new int[] {
                            -1, -1
                        });
                        message = "请选择您要下载的存档，操作成功之后务必(存盘)后再退出。";
                    }
                    step++;
                }
                int action = menu.update();
                int row = menu.getRow(menu.depth);
                // Action 2 on row 0, the transfer entry, starts state 3. Action 2 on row 1, or
                // action 3, enqueues command 0 instead.
                switch (action)
                {
                case 2:
                    if (row == 0)
                    {
                        step = 0;
                        state = 3;
                        continue;
                    } else
                    {
                        sendCommand(0);
                    }
                    break;

                case 3:
                    sendCommand(0);
                    return;
                }
                return;

            case 3:
                if (step == 0)
                {
                    message = "正在进行操作……";
                    step++;
                    return;
                }
                if (step == 1)
                {
                    if (uploading)
                    {
                        // Strip equipment without a star rating before uploading
                        Vector temp[] = {
                            gameData.activePlayers, gameData.benchedPlayers
                        };
                        for (int m = 0; m < temp.length; m++)
                        {
                            Vector members = temp[m];
                            for (int i = 0; i < members.size(); i++)
                            {
                                Fighter bu = (Fighter)members.elementAt(i);
                                // Checks every equipment slot of both rosters, skipping empty
                                // slots, which hold 0.
                                for (int j = 0; j < bu.equipment.length; j++)
                                {
                                    if (bu.equipment[j] != 0)
                                    {
                                        Item item = ResourceManager.getItem(bu.equipment[j]);
                                        if (item.icons[2] == 0)
                                        {
                                            bu.equip(item, false);
                                        }
                                    }
                                }

                            }

                        }

                        // The 10240-byte size is only an initial capacity; the stream grows if the
                        // save is larger.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
                        DataOutputStream dos = new DataOutputStream(bos);
                        // The save goes to slot 0 after trimming, so the uploaded data leaves out
                        // the unequipped items.
                        gameData.saveGame(0, dos);
                        String url = "http://127.0.0.1/3gnpc_rc/servlet/rc_1/WapServlet?action=upload&type=1";
                        try
                        {
                            // Any exception, including one while reading the reply, counts as
                            // failure.
                            DataInputStream in = net.openStream(url, bos.toByteArray(), true);
                            if (in.readBoolean())
                            {
                                failed = false;
                            } else
                            {
                                failed = true;
                            }
                        }
                        catch (Exception exception)
                        {
                            failed = true;
                        }
                    } else
                    {
                        // Builds the same base URL with action=download and type=1, matching the
                        // type used by the upload.
                        String url = (new StringBuffer()).append("http://127.0.0.1/3gnpc_rc/servlet/rc_1/WapServlet?action=").append("download").append("&type=").append(1).toString();
                        try
                        {
                            DataInputStream in = net.openStream(url, null, false);
                            failed = !in.readBoolean();
                            if (!failed)
                            {
                                // Save data follows the success flag in the same stream and is
                                // loaded into slot 0 only when the flag is true. An exception
                                // during loading sets failed.
                                gameData.loadGame(0, in);
                            }
                        }
                        catch (Exception exception2)
                        {
                            failed = true;
                        }
                    }
                    step++;
                    return;
                }
                // Step 2 chooses the message from failed and the direction. Step 3 and beyond wait
                // for input.
                if (step == 2)
                {
                    if (failed)
                    {
                        message = "出现错误，可能是超时或是网络错误。||(确定键)重试|(取消键)退出。";
                    } else
                    if (uploading)
                    {
                        message = "上传存档成功||(确定键)继续";
                    } else
                    {
                        message = "下载存档成功||(确定键)继续";
                    }
                    step++;
                    return;
                }
                // On failure, key 4 resets step to 0 and returns, so the next call shows the busy
                // message before the transfer is retried. On success it enqueues command 1 after
                // an upload or command 2 after a download.
                if (Input.isPressed(4))
                {
                    Input.consume();
                    if (failed)
                    {
                        step = 0;
                        return;
                    }
                    if (uploading)
                    {
                        sendCommand(1);
                    } else
                    {
                        sendCommand(2);
                    }
                } else
                if (Input.isPressed(5))
                {
                    Input.consume();
                    if (failed)
                    {
                        sendCommand(1);
                    }
                }
                return;

            default:
                return;
            }
        }
    }

    public final void paint(Graphics graphics)
    {
        switch (state)
        {
        case 2:
            graphics.setColor(0);
            // Clears a fixed 128x160 area before drawing the panel.
            graphics.fillRect(0, 0, 128, 160);
            // The panel leaves room for the menu below it. With a menu drawHeight of 40 the panel
            // is 160 - 40 - 18 = 102 pixels tall.
            GameUtils.drawPanel(graphics, screenX, screenY, width, 160 - menu.drawHeight - 18, 2);
            graphics.setColor(0xffffff);
            GameUtils.drawText(message, width, 0, 99, graphics, screenX + 2, screenY + 2);
            menu.draw(this, graphics);
            return;

        case 0:
        case 1:
        case 3:
            // The other states share the base class message layout.
            layoutMessage();
            drawMessage(graphics, message);
            break;

        default:
            break;
        }
    }

    /**
     * True only for the category equal to the menu's current depth.
     */
    public final boolean isListActive(int categoryID)
    {
        if (categoryID == menu.depth)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
