/*
 * Runs a turn-based battle between units kept in a static roster, kept in step with a remote peer
 * through NetworkWorker messages. Call enlistUnit for each unit, then setActive(true), which loads
 * resources, places units and opens the session; setActive(false) clears everything. Each round,
 * update lets the local units pick commands through a ListMenu and sends the plan to the server.
 * The server's reply supplies every unit's actions plus a table of roll values, and update then
 * animates and settles each action in turn. paint draws each frame from state that update changes
 * (phase, turnState, state, effectFrames, inRangeUnits), and the menu callbacks at the end draw
 * target cursors, faces and skill costs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗界面
 */
public final class BattleScreen extends BaseMenu {
    /**
     * Screen effect chosen by setState and read by paint: 1 shakes the upper image, 2 shakes the
     * background sprite, and 3 or 4 fill the screen with a colour for one frame.
     */
    private int state;
    /**
     * Paints since the last setState; paint reads cursorOffsets in pairs by it, so a shake lasts 5
     * paints (10 bytes, 2 per paint).
     */
    private int tick;
    /**
     * Background sprite name, loaded from "/effect.bin" by setActive(true) and drawn at y 67 by
     * paint, so it must be set before the battle is entered.
     */
    public static String backgroundName;
    /** 所有参战角色 */
    private static ObjectList units = new ObjectList(10);
    /**
     * Counters of units in play: units flagged isEnemy are counted in allyCount and the rest in
     * enemyCount. A counter at zero ends the battle at the next recount, and endBattle reports
     * victory while enemyCount is above zero.
     */
    private static int enemyCount;
    private static int allyCount;

    /** 指令菜单的各级列表 */
    private Vector commands;
    /**
     * The order commands, items, magicItems, targets gives the list indices 0 to 3 that
     * menu.getListIndex returns and that applyCommand switches on.
     */
    private Vector items;
    private Vector magicItems;
    private Vector targets;

    /**
     * Four-level menu over the lists above; paint draws it only while activeUnit is set.
     */
    private ListMenu menu;
    /** 角色登场的坐标集 */
    private short[] spawnCoords;
    /** 当前选择指令或行动中的角色 */
    private Fighter activeUnit;
    /** 状态栏中显示的角色 */
    private Fighter selectedUnit;

    /** 战斗结束状态 */
    private boolean battleEnded;

    /** 战斗阶段 0：选择行动 1：攻击 2：魔法 3：结算 */
    private int phase;
    /**
     * Item id stored by setPhase; in phase 2 it selects the skill whose effect plays and which
     * castArea applies.
     */
    private int selAction;
    /**
     * Queue of pop-up texts; update shows each one as overlayText for 10 frames before taking the
     * next.
     */
    private ObjectList messageLog;
    /**
     * Narration lines; while any remain, update does nothing else, and key 4 removes up to four at
     * once, the same number paint shows.
     */
    private ObjectList battleLog;
    private String overlayText;
    /**
     * Units hit by the current action, rebuilt by selectTargets; paint anchors effects to element
     * 0, and attackTarget hits only element 0.
     */
    private Vector inRangeUnits;
    /**
     * Attack outcome per slot, aligned with inRangeUnits: 0 dodged, 1 normal, 3 critical;
     * attackTarget shows pose 4 for values above 1.
     */
    private int[] attackModes;
    /** 战斗前的bgm */
    private String previousBgm;
    /** 每个角色上次选择的菜单行 */
    private int [] [] commandState ;
    /** 画面震动的偏移 */
    private final static byte[] cursorOffsets = {
        -2, -2, 2, -2, -2, 2, 2, -2, 0, 0
    };
    /**
     * Records of the current animation step, five bytes each: effect sprite, frame, x offset, y
     * offset, lane. Null when no effect is playing.
     */
    private byte[] effectFrames;
    /**
     * 0 places effect records relative to the first in-range unit; any other value places them
     * relative to a fixed screen point.
     */
    private int effectSide;
    /**
     * With 0, unit-relative records are raised by half the unit's sprite height and fixed records
     * use y 113; other values use posY directly or y 160.
     */
    private int effectAnchor;
    private int messageTimer; //弹出消息的时间
    /** 动画tick计数*/
    private int animTick;
    /**
     * Animation step of the running effect; it advances once per update and resets to 0 on any
     * update where no effect plays.
     */
    private int stepIndex;
    /**
     * 1 plans commands, 2 waits for the server reply, and 3 runs the returned actions one by one;
     * 0 after the battle ends, which stops the planning loop.
     */
    private int turnState;
    /**
     * Holds the units that chose actions during planning; after the server reply it holds every
     * active unit, sorted, and state 3 takes them from the front.
     */
    private Vector pendingActions;
    /**
     * 0 makes the next planning pass recount both sides and rebuild readyUnits; any other value
     * means the round is choosing commands.
     */
    private int planRounds;
    /**
     * Active units without isEnemy that still have to choose a command this round, sorted by
     * getStat(10).
     */
    private Vector readyUnits;
    /**
     * Shared scratch buffer for every outgoing message; each writer resets it first, so messages
     * must be built one at a time.
     */
    private ByteArrayOutputStream outBuffer;
    private DataOutputStream outStream;
    /**
     * Roll values received in server op 11; selectTargets takes its dodge and critical rolls from
     * here in order, not from a local random source.
     */
    private NameBuffer rollTable;

    /**
     * Adds a unit to the static roster before setActive(true). uid is the roster index at
     * insertion, and the server reply addresses units by that index; for example, the third unit
     * enlisted gets uid 2.
     */
    public static void enlistUnit(Fighter battleUnit)
    {
        battleUnit.active = true;
        battleUnit.uid = units.size;
        // The side counters start here, and the planning pass in update keeps them in step with
        // the active flags.
        if (battleUnit.isEnemy) {
            allyCount++;
        } else {
            enemyCount++;
        }

        battleUnit.active = true;
        battleUnit.fled = false;
        units.push(battleUnit);
    }

    /**
     * Empties the roster and both counters when the battle is left, so the next battle starts with
     * none.
     */
    private static void clearUnits()
    {
        units.clear();
        allyCount = 0;
        enemyCount = 0;
    }

    /**
     * Builds the four menu lists and the reusable buffers once; the roster and counters are static
     * and are not touched here.
     */
    public BattleScreen(ScriptRunner scriptRunner) {
    	super(scriptRunner );
    	commands = new Vector();
    	items = new Vector();
    	magicItems = new Vector();
    	targets = new Vector(  );

        // One configuration row for each menu list, in the same order as the Vector array passed
        // next.
        short[][] listConfig = { { 34, 4, 0, 1, 1, 4, 84 }, { 127, 4, 0, 1, 0, 45, 84 }, { 127, 4, 0, 1, 0, 45, 84 }, { 127, 4, 0, 1, 0, 45, 84 } };
        menu = new ListMenu(new Vector[] { commands, items, magicItems, targets }, listConfig );
        // Ten x,y pairs. setActive takes n units' pairs from index n*(n-1): 1 unit uses pair 0, 2
        // units pairs 1-2, 3 units pairs 3-5, and 4 units pairs 6-9.
        spawnCoords = new short[] {  88, 166, 114, 181, 55, 173, 125, 185, 44, 178, 88, 159, 100, 187, 30, 180, 140, 164, 70, 156 };
        messageLog = new ObjectList( 30);
        battleLog = new ObjectList(20);
        inRangeUnits = new Vector(4);
        attackModes = new int[4];

        // Starts in planning so the first update recounts the units.
        turnState = 1;
        pendingActions = new Vector();
        planRounds = 0;
        readyUnits = new Vector();
        outBuffer = new ByteArrayOutputStream(1024);
        outStream = new DataOutputStream(outBuffer );
        rollTable = new NameBuffer(20);

        // Row order matters: applyCommand treats row 0 as attack, 1 as magic and 3 as flee, and
        // row 2 has no handling of its own.
        String []command = {
            "攻击", "魔法", "防御", "逃跑"        };
        int  [] kind = {
            3, 1, -1, -1        };
        GameUtils.fillItems(commands, command, null, kind  );

        menu.padding = 2;
    }

    /**
     * 进入战斗时为true,结束为false.负责资源和角色的载入
     */
    public final void setActive(boolean enter){
        int i;
        if (enter)
        {
            // The playing track is saved before it is stopped, so leaving the battle can resume
            // it.
            previousBgm = MusicPlayer.getInstance().fileName;
            MusicPlayer.getInstance().stop();
        }
        for (i = 0; i < units.size; i++)
        {
            Fighter battleUnit = (Fighter)units.get(i);
            if (battleUnit.isEnemy) //载入或释放角色图像
            {
                // Only units flagged isEnemy have a sprite loaded or unloaded; the others appear
                // only as faces in the HUD and the menu.
                if (enter)
                {
                    ResourceManager.load("/fighter.bin", battleUnit.spriteName );
                }
                else
                {
                    ResourceManager.unload( battleUnit.spriteName);
                }
            }
        }

        if (enter) {
            ResourceManager.load( "/effect.bin", backgroundName);
        } else {
            ResourceManager.unload(backgroundName);
        }
        if (enter)
        {
            // blockDepth goes up here and down in update once the battle has ended and its log is
            // empty; the other fields clear what a previous battle left behind.
            gameData.blockDepth++; battleEnded = false; turnState = 1; planRounds = 0;
            // Remembered menu rows, indexed by findUnitIndex and menu list index, for at most four
            // units per side.
            commandState = new int[4][4];
            setPhase(0, 0);
            int iter = 0;
            for (i = 0; i < units.size; i++) {
                Fighter battleUnit = (Fighter)units.get(i);
                if (battleUnit.isEnemy) { //角色登场的位置
                    // With allyCount 2, j is 2 for the first unit and 4 for the second, giving
                    // (114,181) and (55,173); lane keeps the order for back-to-front painting.
                    int j = allyCount * allyCount - allyCount + iter * 2;
                    battleUnit.lane = iter++;
                    battleUnit.setPosition(spawnCoords[j], spawnCoords[j + 1]);
                }
                battleUnit.refresh(true);
                battleUnit.setStat( 10, 4, battleUnit.getStat( 10), true);
            }

            battleLog.push("挑战玩家加入");
            battleLog.push("对战开始");

            //通知服务器玩家加入
            NetworkWorker net = NetworkWorker.getInstance();
            String url = null;
            url = "http://127.0.0.1/3gnpc_rc/servlet/rc_1/GameServlet";
            try {
                outBuffer.reset();
                // The payload is the fixed marker value followed by the session token, and it is
                // stored on the worker before configure; a failure in writing skips configure and
                // is ignored.
                outStream.writeInt( 0xABCDEF);
                outStream.writeUTF( gameData.sessionToken);
                net.sessionPayload = outBuffer.toByteArray();
                net.configure(url, 5000);
            } catch (Exception ex){
            }
            // The HUD is redrawn only when the shown unit or message changes, not on every frame.
            drawBattleHud();
        } else {
            clearUnits();
            NetworkWorker.getInstance().configure(null, 0);
        }
        if (enter) {
            // fightType 1 selects its own track; every other value plays the default battle track.
            if (gameData.fightType == 1) {
                MusicPlayer.getInstance().play("2.mid", -1);
            }else{
                  MusicPlayer.getInstance().play("1.mid", -1);
            }
        } else if (previousBgm != null) {
            MusicPlayer.getInstance().play(previousBgm, -1);
        } else {
            MusicPlayer.getInstance().stop();
        }
    }

    /** 设置当前战斗数据 */
    private void setPhase(int i, int j)
    {
        phase = i;
        selAction = j;
        activeUnit = null;
        animTick = 0;
        effectFrames = null;
    }

    /**
     * Resets tick so the chosen screen effect plays from its first offset.
     */
    private void setState(int i)
    {
        state = i;
        tick = 0;
    }

    /**
     * Rebuilds a target list with the units of one side and one dead flag, skipping fled ones;
     * target is set to 0 so confirming a unit leads applyCommand back to list 0.
     */
    private static void collectUnits(Vector vector, boolean enemies, boolean dead)
    {
        vector.removeAllElements();
        for(int i = 0;i  < units.size; i++)
        {
            Fighter battleUnit = (Fighter)units.get(i);
            if (battleUnit.isEnemy == enemies
                && battleUnit.dead == dead
                && !battleUnit.fled )  {
                    battleUnit.target = 0;
                vector.addElement(battleUnit);
            }
        }
    }

    /**
     * Queues a stage entry on gameData, then sends op 14 with a boolean that is true on defeat.
     * victory is judged by enemyCount, the counter of units without isEnemy.
     */
    private void endBattle()
    {
        gameData.enqueue(new String[] {
                                              "stage", String.valueOf(0), String.valueOf(6)        }, true);
        try {
            boolean victory = enemyCount > 0;
            NetworkWorker net = NetworkWorker.getInstance();
            outBuffer.reset();
            int op = 14;
            outStream.writeInt(op );
            if (!victory) {
                battleLog.push( "我方全灭，战斗失败");
                outStream.writeBoolean(true );
            } else {
                battleLog.push( "敌人全灭，战斗胜利");
                MusicPlayer.getInstance().play("3.mid", 1);
                outStream.writeBoolean(false );
            }
            net.enqueue(outBuffer.toByteArray());
            battleLog.push("对战结束");
        } catch (Exception ex){
        }
    }

    /**
     * Gives the unit's position among units of its own side, or -1 if it is not in the roster.
     * Example: with roster [E0, P0, E1, P1], where E is flagged isEnemy, P1 gives 1, E1 gives 1
     * and E0 gives 0.
     */
    private static int findUnitIndex(Fighter battleUnit)     {
        int side = 0;
        int index = 0;
        for (int i = 0; i < units.size; i++)
        {
            Fighter other = (Fighter)units.get(i);
            if (other == battleUnit)
            {
                if (battleUnit.isEnemy)
                    return side;
                else
                    return index;
            }

            if (other.isEnemy)
                side++;
            else
                index++;
        }
        return -1;
    }

    /**
     * Runs one menu update for activeUnit while no script message is open. When update returns 2,
     * the list-specific handling below runs; any nonzero result updates commandState.
     */
    private void applyCommand()     {
        if (gameData.messages.isClosed())
        {
            int cmdId = menu.update();
            int graphDepth = menu.depth;
            int cmdIndex = menu.getListIndex(graphDepth );
            int cmdSel = menu.getRow(graphDepth);
            Object selObj = menu.getItem(graphDepth);
            Fighter previousUnit = activeUnit;
            switch (cmdIndex)   {
                case 0: //指令菜单
                    if (cmdId != 2)
                        break;
                    switch (cmdSel)     {
                        case 0: //攻击选项
                            collectUnits(targets, true, false);
                            break;

                        case 1: //魔法选项
                            // A unit with no skills sets pendingMoves on the menu instead of
                            // filling the skill list.
                            if (activeUnit.skills.length < 1)
                            {
                                menu.pendingMoves = 1;
                                break;
                            }
                            ResourceManager.collectSkills( activeUnit.skills, items, 3);
                            // Drops skills whose params[2] exceeds getStat(5,0), the amount
                            // castArea later deducts. l-- rechecks the element that shifts into
                            // the freed slot: with costs [3,9,2] and stat 5, removing 9 makes
                            // index 1 hold 2, which is checked next.
                            for (int l = 0; l < items.size(); l++)
                                if (((Item)items.elementAt( l)).params[2] > activeUnit.getStat(5, 0))
                                    items.removeElementAt(l--);

                            break;

                        case 3: //逃跑，结束战斗
                            // Fleeing zeroes enemyCount, which the planning pass checks when it
                            // next recounts, and clearing activeUnit closes the menu.
                            enemyCount = 0;
                            activeUnit = null;
                            break;

                        default:
                            break;
                    }
                    break;

                case 1: //魔法列表
                    if (cmdId != 2)
                        break;
                    Item item = (Item)selObj;
                    // Skill types are offset by 20. A kind above 3 targets isEnemy units, kinds 2
                    // and 3 target dead units, and odd types select the whole list; for example,
                    // type 25 gives kind 5, every living isEnemy unit at once.
                    int kind = cmdIndex == 1 ? item.type - 20 : item.type;
                    boolean enemies = kind > 3;
                    boolean dead = kind == 2 || kind == 3;
                    collectUnits( targets, enemies, dead );
                    menu.setSelected(menu.depth + 1, item.type % 2 > 0);//种类为奇数时作用于全体
                    break;
                case 3 : //目标选择
                    if (cmdId != 2)
                        break;
                    // Row 0 of the command list is attack, stored as action [1, target uid, 0, 0].
                    int commandRow = menu.getRow(0);
                    if (commandRow == 0)   {
                        activeUnit.actions = new int[] {
                            1, ((Fighter)selObj).uid, 0, 0        };
                        pendingActions.addElement(activeUnit);
                        activeUnit = null;
                    }
                    if (commandRow == 1){
                        // The skill chosen one level up gives the kind. Odd kinds become -1 (the
                        // caster's side) or -2 (the other side), which selectTargets widens to
                        // every matching unit.
                        Item magicItem = (Item)menu.getItem(graphDepth - 1);
                        int magicKind = commandRow == 1 ? magicItem.type - 20 : magicItem.type;
                        int targetId = ((Fighter)selObj).uid;
                        if (magicKind % 2 == 1)
                            targetId = magicKind > 3 ? -2 : -1;
                        boolean targetsDead = false;
                        if (magicKind == 2 || magicKind == 3)
                            targetsDead = true;
                        // Layout [type, target, dead flag, item id]: the same four ints sent to
                        // the server and replayed by selectTargets.
                        activeUnit.actions = new int[] { commandRow + 1, targetId, targetsDead ? 1 : 0, magicItem.id };
                        pendingActions.addElement(activeUnit);
                        activeUnit = null;
                    }
                    break;

                default:
                    break;
            }
            if (cmdId != 0)
            {
                // Rows are remembered per acting unit and per list, so reopening the menu for the
                // same unit restores its last choices.
                int unitIndex = findUnitIndex(previousUnit);
                if (cmdId == 2)
                {
                    int nextList;
                    if (selObj instanceof Item)
                        nextList = ((Item)selObj).target;
                    else
                        nextList = ((Fighter)selObj).target;
                    if (nextList < 0)
                        nextList = 0;
                    // Choosing a different row than last time opens the next list at row 0;
                    // choosing the same row restores the remembered row of that list.
                    if (commandState[unitIndex][cmdIndex] != cmdSel)
                    {
                        commandState[unitIndex][cmdIndex] = cmdSel;
                        menu.setRow( nextList, 0);
                    } else {
                        menu.setRow( nextList, commandState[unitIndex][nextList]);
                    }
                }
                if (cmdId == 3)
                    commandState[unitIndex][cmdIndex] = cmdSel;
            }
        }
    }

    /**
     * Fills inRangeUnits with units that match key (-1 the actor's side, -2 the other side,
     * otherwise a uid) and the dead flag, and logs the action. If any unit matched, it enters
     * phase type with itemId.
     */
    private void selectTargets( int type, int key, boolean dead, int itemId )
    {
        inRangeUnits.removeAllElements();
        for( int i = 0; i < units.size; i++)
        {
            Fighter battleUnit = (Fighter)units.get(i);
            if (((key == -1 && activeUnit.isEnemy == battleUnit.isEnemy) || (key == -2 && activeUnit.isEnemy != battleUnit.isEnemy)
                || key == battleUnit.uid) && battleUnit.dead == dead && !battleUnit.fled) {
                inRangeUnits.addElement(battleUnit);
                int slot = inRangeUnits.size() - 1;
                if (type == 1)
                {
                    battleLog.push(new StringBuffer(String.valueOf(activeUnit.name)).append("攻击").append(
                        battleUnit.name).toString());
                    // A roll at or below getStat(12,3) is a dodge: the phase drops back to 0 at
                    // once, so no animation or damage follows.
                    if (rollTable.next() <= battleUnit.getStat(12, 3))
                    {
                        attackModes[slot] = 0;
                        battleLog.push(new StringBuffer(String.valueOf(battleUnit.name)).append("躲过攻击").toString());
                        setPhase(0, 0);
                        return;
                    }
                    // A roll strictly below getStat(11,3) is a critical (mode 3); any other roll
                    // gives mode 1.
                    if (rollTable.next() < activeUnit.getStat(11, 3))
                    {
                        attackModes[slot] = 3;
                        battleLog.push("致命一击");
                    } else
                    {
                        attackModes[slot] = 1;
                    }
                    continue;
                }
                // Skills always use mode 1 and log the skill name once per affected unit.
                attackModes[slot] = 1;
                Item item = ResourceManager.getItem( itemId);
                battleLog.push(new StringBuffer(String.valueOf(activeUnit.name)).append("施展").append( item .name).toString());
            }
        }

        if (inRangeUnits.size() > 0)
            setPhase(type, itemId);
    }

    /**
     * Sorts ascending by getStat(10) by swapping each later, smaller element into place i.
     * Example: 7,3,5 becomes 3,7,5 after i=0, then 3,5,7.
     */
    private static void sortBySpeed(Vector objs)    {
        for(int i = 0; i < objs.size(); i++)
        {
            for(int j = i + 1; j < objs.size(); j++)
            {
                Fighter first = (Fighter)objs.elementAt(i);
                Fighter second = (Fighter)objs.elementAt(j);
                if (second.getStat(10) < first.getStat(10))
                {
                    objs.setElementAt(second, i);
                    objs.setElementAt(first, j);
                }
            }
        }
    }

    /** 每帧更新战斗流程 */
    public final void update(){
        animTick++;
        // A pop-up message pauses everything else for 10 frames.
        if (messageLog.size > 0 && messageTimer == 0)
        {
            messageTimer = 10;
            overlayText = (String)messageLog.pop();
            drawBattleHud();
        }
        if (messageTimer > 0)
        {
            if (--messageTimer == 0)
                overlayText = null;
            return;
        }
        if (battleLog.size > 0)
        {
            if (Input.isPressed(4))
            {
                Input.consume();
                for (int i = 0; i < 4 && battleLog.size > 0; i++)
                    battleLog.pop();

            }
            return;
        }
        // After the battle ends and the log is read, the thread sleeps 5000 ms, then undoes the
        // blockDepth increment made in setActive.
        if (battleEnded && battleLog.size == 0)
        {
            try {
                Thread.sleep(5000);
            } catch(Exception ex) {
            }
            gameData.blockDepth--;
            return;
        }
        // Stays true only if no effect is animating and every affected isEnemy unit reports
        // isReady.
        boolean stageDone = true;
        int effectId = 0;

        if (phase == 0){
            //回合流程
            while (turnState == 1)     {
                if (planRounds == 0)   {
                    pendingActions.removeAllElements();
                    readyUnits.removeAllElements();
                    // Brings the counters in line with the flags: a unit that dies or flees lowers
                    // its side's counter, and a unit that becomes able to act again raises it.
                    for (int j = 0; j < units.size; j++)
                    {
                        Fighter battleUnit = (Fighter)units.get(j);
                        if (battleUnit.active && (battleUnit.dead || battleUnit.fled))
                        {
                            battleUnit.active = false;
                            if (battleUnit.isEnemy)
                            {
                                battleUnit.onField = false;
                                allyCount--;
                            }
                            else
                            {
                                enemyCount--;
                            }
                        }
                        if (!battleUnit.dead && !battleUnit.active && !battleUnit.fled)
                        {
                            battleUnit.active = true;
                            if (battleUnit.isEnemy)
                            {
                                battleUnit.onField = true;
                                allyCount++;
                            } else
                            {
                                enemyCount++;
                            }
                        }
                        battleUnit.refresh(false);
                        if (!battleUnit.isEnemy && battleUnit.active )
                            readyUnits.addElement( battleUnit);
                    }
                    // Either side at zero ends the battle once, and turnState 0 stops further
                    // planning.
                    if (enemyCount == 0 || allyCount == 0) {
                        selectedUnit = null;
                        if (!battleEnded) {
                            battleEnded = true;
                            endBattle();
                            turnState = 0;
                            drawBattleHud();
                        }
                        break;
                    }
                    else
                    {
                        // Otherwise the round begins: planRounds becomes 1 and op 10 is sent.
                        sortBySpeed(readyUnits);
                        planRounds++;
                        try {
                            NetworkWorker net2 = NetworkWorker.getInstance();
                            outBuffer.reset();
                            short op = 10;
                            outStream.writeInt(op );

                            net2.enqueue(outBuffer.toByteArray());
                        } catch(Exception ex1) {
                        }
                    }
                } else {
                    if (activeUnit == null) {
                        if (readyUnits.size() > 0)
                        {
                            // Takes the next ready unit and opens its menu at its remembered
                            // top-level row.
                            activeUnit = (Fighter)readyUnits.elementAt( 0);
                            readyUnits.removeElementAt(0);
                            selectedUnit = activeUnit;
                            menu.reset();
                            menu.setRow(0, commandState[findUnitIndex( activeUnit )][0]);
                            drawBattleHud();
                        } else {
                            //所有角色已选择指令，发送给服务器
                            try {
                                NetworkWorker net1 = NetworkWorker.getInstance();
                                outBuffer.reset();
                                // The body is a count, then for each unit its uid and four action
                                // ints; it is then wrapped as op 11 with its byte length.
                                outStream.writeInt(pendingActions.size()  );
                                for (int i = 0; i < pendingActions.size(); i++) {
                                    Fighter unit = (Fighter)pendingActions.elementAt(i);
                                    outStream.writeInt(unit.uid );
                                    for (int j = 0; j < 4; j++)
                                        outStream.writeInt(unit.actions[j] );
                                }

                                pendingActions.removeAllElements();
                                byte rawData[] = outBuffer.toByteArray();
                                outBuffer.reset();
                                short op = 11;
                                outStream.writeInt(op );

                                outStream.writeInt(rawData.length  );
                                outStream.write(rawData );
                                net1.enqueue(outBuffer.toByteArray());
                                // Now waiting for the reply; if the send fails, the round restarts
                                // from planning.
                                turnState = 2;
                            } catch(Exception ex2) {
                                turnState = 1;
                                planRounds = 0;
                            }
                            // continue retests the loop condition, which exits now that turnState
                            // is 2, so the reply is polled in the same frame.
                            continue;
                        }
                    }
                    // At most one menu update runs per frame, and only while a local unit is
                    // choosing.
                    if (activeUnit != null)
                        applyCommand();
                    break;
                }
            }

            if (turnState == 2) //等待对方指令，处理服务器消息
            {
                NetworkWorker net = NetworkWorker.getInstance();
                DataInputStream dis = null;
                try {
                    if ((dis = net.takeResponse()) != null)
                    {
                        int op = dis.readInt();
                        if (op == 11)
                        {
                            // op 11 carries a flag that is skipped, the roll table, then n entries
                            // of unit index plus four action ints; entries with an index outside
                            // the roster are read and dropped.
                            dis.readBoolean();
                            int rollCount = dis.readInt();
                            int n;
                            rollTable.clear();
                            for (int i = 0; i < rollCount; i++)
                                rollTable.add( dis.readInt());
                            n = dis.readInt();
                            for (int j = 0; j < n; j++)
                            {
                                int unitIndex = dis.readInt();
                                int[] actions = new int[4];
                                for (int j2 = 0; j2 < 4; j2++)
                                    actions[j2] = dis.readInt();
                                if (unitIndex >= 0 && unitIndex < units.size)
                                {
                                    Fighter unit = (Fighter)units.get( unitIndex);
                                    unit.actions = actions;
                                }

                            }
                            // Every active unit, local or not, is queued, sorted by getStat(10)
                            // and run in state 3.
                            for (int i = 0; i < units.size; i++)
                            {
                                Fighter unit = (Fighter)units.get( i);
                                if (unit.active)
                                    pendingActions.addElement(unit);
                            }
                            sortBySpeed(pendingActions);
                            turnState = 3;
                        }
                        if (op == 12)
                        {
                            // op 12 zeroes allyCount and restarts planning, where the zero ends
                            // the battle unless units of that side become active again.
                            allyCount = 0;
                            phase = 0;
                            turnState = 1;
                            planRounds = 0;
                        }
                        if (op == 13)
                        {
                            // op 13 zeroes one side's counter: enemyCount when the flag is true,
                            // allyCount otherwise.
                            boolean flag = dis.readBoolean();
                            if (flag)
                                enemyCount = 0;
                            else
                                allyCount = 0;
                            phase = 0;
                            turnState = 1;
                            planRounds = 0;
                        }
                    }
                } catch(Exception ex) {
                }
            } else if (turnState == 3)     {
                //从pendingActions中取出下一个可行动的角色，执行其指令
                Fighter actor = null;
                while (pendingActions.size() > 0) {
                    Fighter candidate = (Fighter)pendingActions.elementAt(0);
                    pendingActions.removeElementAt(0);
                    if (!candidate.dead && !candidate.fled) {
                        actor = candidate;
                        break;
                    }
                }
                if (actor == null) { //本回合结束
                    turnState = 1;
                    planRounds = 0;
                } else {
                    // selectTargets reads activeUnit as the actor; for isEnemy actors it is
                    // cleared afterwards so that no menu is drawn for them.
                    activeUnit = actor;
                    int [] actions = actor.actions;
                    selectTargets(actions[0], actions[1], actions[2] == 1, actions[3]);
                    if (actor.isEnemy)
                        activeUnit = null;
                    selectedUnit = actor;
                    drawBattleHud();
                }
            }
        }
        else if (phase == 1){
            // The attack effect id is 1 for isEnemy attackers and skillLevel plus 1 for the
            // others; for skills it is the item's params[1].
            effectId = selectedUnit.isEnemy ? 1 : selectedUnit.skillLevel + 1;
        } else if (phase == 2){
            effectId = ResourceManager.getItem( selAction).params[1] ;
        }
        if (effectId != 0){//播放行动动画，结束后结算
            // After the last step, damage is applied and phase 3 waits for the units to settle.
            if (stepIndex >= ResourceManager.getStepCount(effectId))
            {
                switch(phase)
                {
                    case 1:
                        attackTarget();
                        break;
                    case 2:
                        castArea();
                        break;                      
                }
                setPhase(3, 0);
            } else {
                effectSide = ResourceManager.getEffectOrigin(effectId);
                effectAnchor = ResourceManager.getEffectAnchor(effectId);
                effectFrames = ResourceManager.getEffectData(effectId, stepIndex);
                int effectValue = ResourceManager.getEffectValue(effectId, stepIndex);
                // A positive step value starts a screen effect; a negative value sets pose -value
                // on the affected isEnemy units.
                if (effectValue > 0)
                    setState(effectValue);
                if (effectValue < 0)
                {
                    for (int i = 0; i < inRangeUnits.size(); i++)
                    {
                        Fighter unit = (Fighter)inRangeUnits.elementAt(i);
                        if (unit.isEnemy)
                            unit.setPose(-effectValue);
                    }
                }
            }
            stageDone = false;
            stepIndex++;
        } else {
            // Resetting here lets the next animation start at step 0.
            stepIndex = 0;
        }
        for(int i = 0; i < inRangeUnits.size(); i++)     {
            Fighter unit = (Fighter)inRangeUnits.elementAt(i);
            if (unit.isEnemy && !unit.isReady())
                stageDone = false;
        }

        // Settlement logs and clears the hp and mp changes and marks units whose getStat(3,0) is 0
        // as dead. It then returns to phase 0, where state 3 goes on with the next actor.
        if (phase == 3 && stageDone){
            for(int i = 0; i < inRangeUnits.size(); i++)     {
                Fighter unit = (Fighter)inRangeUnits.elementAt(i);
                if (!unit.isEnemy)
                {
                    if (unit.hpDelta > 0)
                        battleLog.push(new StringBuffer(String.valueOf(unit.name)).append("体力回复").append(
                                    Math.abs( unit.hpDelta)).toString());
                    if (unit.hpDelta < 0)
                        battleLog.push(new StringBuffer(String.valueOf(unit.name)).append("体力减少").append(
                                    Math.abs( unit.hpDelta)).toString());
                    if (unit.mpDelta > 0)
                        battleLog.push(new StringBuffer(String.valueOf(unit.name)).append("魔力回复").append(
                                    Math.abs( unit.mpDelta)).toString());
                }
                unit.mpDelta = 0 ;
                unit.hpDelta = 0 ;
                if (unit.getStat(3, 0) == 0)
                {
                    unit.dead = true;
                    unit.onField = false;
                    if (unit.isEnemy)
                        battleLog.push(new StringBuffer(String.valueOf(unit.name)).append("被消灭了").toString());
                    else
                        battleLog.push(new StringBuffer(String.valueOf(unit.name)).append("行动不能").toString());
                }
            }

            setState(0);
            setPhase(0, 0);
        }
    }

    /**
     * Hits only the first in-range unit, with its rolled mode, then shows pose 4 for a critical
     * and pose 3 otherwise.
     */
    private void attackTarget()
    {
        Fighter battleUnit =  (Fighter) inRangeUnits.elementAt( 0);
        battleUnit.receiveAttack(selectedUnit , attackModes[0]);
        if (attackModes[0] > 1)
            battleUnit.setPose(4);
        else
            battleUnit.setPose(3);
    }

    /**
     * Applies the skill to every in-range unit, then deducts params[2] from the caster's stat 5
     * once, whatever the number of targets.
     */
    private void castArea()
    {
        Item item = ResourceManager.getItem( selAction );
        int i = 0 ;
        for( i = 0; i < inRangeUnits.size(); i++)
        {
            Fighter battleUnit = (Fighter)inRangeUnits.elementAt(i);
            battleUnit.applySkill(selectedUnit, item);
            battleUnit.setPose(3);
        }
        selectedUnit.setStat(5, 0, -item.params[2], false);
    }

    /**
     * Draws a face and two stat bars for each unit without isEnemy, 30 pixels apart from x 56,
     * framing selectedUnit in the highlight colour. It then draws a large portrait for
     * selectedUnit, or an empty frame when none is shown.
     */
    private void drawBattleHud()
    {
        Graphics g = GameUtils.screenGraphics[0];
        g.setClip(0, 0, 128, 160 );

        GameUtils.drawPanel(g, 2, 2, 172, 63 , 0);
        Sprite spriteSmall = ResourceManager.getSprite("smallface");
        int pX = 0 ;

        int i;
        for( i = 0; i < units.size; ++i ){
            Fighter unit = (Fighter)units.get( i);
            if( !unit.isEnemy ){
                int x = 56 + pX * 30;
                spriteSmall.drawFrame(g, unit.faceIndex, x, 6);
                g.setClip(0, 0, 128, 160);
                if( unit == selectedUnit ) g.setColor(0xFFF082);
                else g.setColor(0x746F45);
                g.drawRect(x - 1, 5, 26, 17 );
                GameUtils.drawStatBar(unit, true, true, true, g, x, 26, 26, 1 );
                GameUtils.drawStatBar(unit, false, true, true, g, x, 35, 26, 1 );
                pX++;
            }
        }

        Sprite spriteLarge = ResourceManager.getSprite("charface");
        if( selectedUnit != null ){
            if( selectedUnit.isEnemy ){
                spriteLarge.drawFrame(g, 0, 5, 6);
                g.setClip(0, 0, 128, 160);
                g.setColor(0xC5C5C5);
                g.drawString( selectedUnit.name, 5, 45, 0);
            } else {
                spriteLarge.drawFrame(g, selectedUnit.faceIndex + 1, 5, 6);
                g.setClip(0, 0, 128, 160);
                g.setColor(0x746F45);
                g.drawRect(4, 5, 47, 38);
                g.setColor(0xFFFFFF);
                g.drawString(selectedUnit.name, 5, 45, 0);
                GameUtils.drawStatBar(selectedUnit, true, true, false, g, 56, 50, 55, 3 );
                GameUtils.drawStatBar(selectedUnit, false, true, false, g, 116, 50, 55, 3 );
            }
        } else {
            g.setColor(0x746F45);
            g.drawRect(4, 5, 47, 38);
        }
    }

    /**
     * Clears the screen, then draws the background sprite and the upper image; during a shake, one
     * of them is offset by cursorOffsets.
     */
    public final void paint(Graphics g){
        g.setClip(0, 0, 128, 160);
        g.setColor(0 );
        g.fillRect(0, 0, 128, 160  );


        if (state == 2)
        {
            // Ticks 0 to 4 read pairs 0 to 4, and at tick 5 the shake ends.
            if (tick * 2 >= cursorOffsets.length)
            {
                setState(0);
            }
            else
            {
                byte off_x = cursorOffsets[tick * 2];
                byte off_y = cursorOffsets[tick * 2 + 1];
                ResourceManager.getSprite( backgroundName).draw(g, off_x, 67 + off_y );
            }
        }
        if (state != 2)
            ResourceManager.getSprite( backgroundName).draw(g, 0, 67 );
        if (state == 1)
        {
            if (tick * 2 >= cursorOffsets.length)
            {
                setState(0);
            }
            else
            {
                byte off_x = cursorOffsets[tick * 2];
                byte off_y = cursorOffsets[tick * 2 + 1];
                g.setClip(off_x, off_y, 128, 67);
                g.drawImage( GameUtils.screens[0], off_x, off_y, 0 );
            }
        }
        if (state != 1)
        {
            g.setClip(0, 0, 128, 67);
            g.drawImage( GameUtils.screens[0], 0, 0, 0 );
        }
        // Shadows are drawn before any unit so that units cover them.
        Sprite spriteShadow = ResourceManager.getSprite("shadow");
        for( int k = 0; k < units.size; k++)
        {
            Fighter battleUnit = (Fighter)units.get( k);
            if (battleUnit.isEnemy && !battleUnit.dead && !battleUnit.fled)
                spriteShadow.draw(g, battleUnit.posX + battleUnit.shakeX - 17, battleUnit.posY + battleUnit.shakeY - 9 );
        }

        // Lanes are painted from 3 down to 0, each followed by the effect records tagged with that
        // lane, so effects sit between the units.
        for( int i = 3; i >= 0; i--)
        {
            for(int l = 0; l < units.size; l++)
            {
                Fighter unit = (Fighter)units.get( l);
                if (unit.isEnemy && unit.lane == i)
                {
                    unit.paint(g);
                    break;
                }
            }

            for( int l = 0; effectFrames != null && l * 5 < effectFrames.length; l++)
            {
                if (effectFrames[l * 5 + 4] == i)
                {
                    Fighter unit = (Fighter)inRangeUnits.elementAt(0);
                    int base = l * 5;
                    int x = effectFrames[base + 2];
                    int y = effectFrames[base + 3];
                    // Unit-relative positions use the first in-range unit; fixed positions use x
                    // 64, the middle of the 128-pixel width.
                    if (effectAnchor == 0)
                    {
                        Sprite s = ResourceManager.getSprite( unit.spriteName );
                        if (effectSide == 0)
                        {
                            x += unit.posX;
                            y += unit.posY - s.getHeight() / 2;
                        } else
                        {
                            x += 64;
                            y += 113;
                        }
                    } else
                    if (effectSide == 0)
                    {
                        x += unit.posX;
                        y += unit.posY;
                    } else
                    {
                        x += 64;
                        y += 160;
                    }
                    ResourceManager.getEffectSprite( effectFrames[base]).drawFrame(g, effectFrames[ base + 1], x, y );
                }
            }
        }

        g.setClip(0, 0, 128, 160);
        if (overlayText != null)  {
            GameUtils.drawPanel(g, 4, 140, 120, 16, 2);
            g.setColor(0xFFFFFF);
            g.drawString( overlayText, (128 - GameUtils.stringWidth( overlayText )) / 2, 139, 0);
        }
        if (battleLog.size > 0)
        {
            GameUtils.drawPanel(g, 4, 84, 120, 72, 2);
            g.setColor(16777215);
            for(int j = 0; j < 4 && j < battleLog.size; j++) {
                GameUtils.drawText( (String)battleLog.get(j), 120, 0, 0, g, 4, 84 + j * 18 );
            }
            ResourceManager.getSprite("flag").draw(g, 116, 148 + animTick % 4);
        }
        if (activeUnit != null)
            menu.draw(this, g );
        // The flash fills the screen for a single frame, red for state 3 and light gray for state
        // 4, then resets the state.
        if (state == 3 || state == 4)
        {
        g.setColor(state != 3 ? 13684944 : 16711680);
            g.setClip(0, 0, 128, 160);
            g.fillRect(0, 0, 128, 160 );

            setState(0);
        }
        // While the server reply is awaited, a fixed notice is shown in the bottom panel.
        if (turnState == 2)   {
            GameUtils.drawPanel(g, 4, 140, 120, 16, 2);
            g.setColor(16777215);
            String s = "\u7B49\u5F85\u5BF9\u65B9\u51B3\u7B56\u4E2D";
            g.drawString(s, (128 - GameUtils.stringWidth(s)) / 2, 139, 0);
        }
        // tick advances once per paint, so shakes are timed by frames drawn, not by updates.
        tick++;
    }

    //菜单描画前的回调，选择目标时绘制光标
    public final boolean paintListCustom(Graphics g, int drawFunc){
        // Runs only on the target list when the highlighted unit is isEnemy. It draws a name panel
        // (a fixed string instead when the whole list is selected) and a blinking cursor over each
        // targeted unit, then returns true; in other cases it returns false.
        int drawDepth = menu.depth;
        int listKind = menu.getListIndex( drawDepth );
        if (listKind != 3)
            return false;
        Fighter battleUnit = (Fighter)menu.getItem(drawDepth );
        if (!battleUnit.isEnemy)
            return false;
        int boxX = 48 - menu.padding - 2;
        int boxY = 144 - menu.padding - 2;
        GameUtils.drawPanel(g, boxX, boxY, 80, 16, menu.padding );

        String name = battleUnit.name;
        boxY--;
        if (menu.isSelected(drawDepth))
            name = "\u5168\u4F53\u653B\u51FB";
        g.drawString(name, boxX + (80 - GameUtils.stringWidth(name)) / 2, boxY, 0);
        Sprite spriteCur = ResourceManager.getSprite("cursor");
        int targetSelRow = menu.getRow(drawDepth);
        for(int i = 0; i < targets.size(); i++)
        {
            Fighter battleEnemy = (Fighter)targets.elementAt(i);
            // The cursor frame changes every 2 animTicks; when the whole list is selected, every
            // target gets a cursor.
            if (menu.isSelected(drawDepth) || i == targetSelRow)
            {
                Sprite spriteEnemy = ResourceManager.getSprite(battleEnemy.spriteName );
                int pntX = battleEnemy.posX - spriteCur.getWidth() / 2;
                int pntY = battleEnemy.posY - (spriteEnemy.getHeight() + spriteCur.getHeight()) / 2;
                spriteCur.drawFrame(g, animTick / 2 % 2, pntX, pntY);
            }
        }
        g.setClip(0, 0, 128, 160);
        return true;
    }

    //菜单项描画前的回调
    public final boolean paintItemCustom(Graphics g, int depth, Object paintObj, int paintRow, int x, int y)  {
        // Rows of the target list are drawn as a small face and a name, and return true; other
        // lists return false.
        int drawKind = menu.getListIndex(depth );
        if (drawKind == 3)  {
            Fighter battleUnit = (Fighter)paintObj;
            ResourceManager.getSprite("smallface").drawFrame(g, battleUnit.faceIndex, x - menu.padding, y + 1);
            g.setClip(0, 0, 128, 160);
            g.setColor(0x746F45);
            g.drawRect(x - menu.padding, y + 1, 24, 15);
            g.setColor(0xFFFFFF);
            g.drawString(battleUnit.name, x + 27, y, 0);
            return true;
        }
        else
            return false;
    }

    //菜单项描画后的回调
    public final void paintItemOverlay(Graphics g, int depth, Object paintObj, int paintRow, int x, int y)  {
        // In the skill list, draws params[2], the cost castArea deducts, right-aligned before the
        // scroll bar.
        int drawKind = menu.getListIndex(depth );
        int rightOffset = menu.drawWidth - menu.scrollBarWidth - 6;
        if (drawKind == 1)
        {
            Item item = (Item)paintObj;
            GameUtils.drawNumber(item.params[2], false, 2, g, x + rightOffset, y);
        }
    }

    /** 菜单选择时的回调。
   @param menuItem 选择的层级
   @return 无效时为false */
    public final boolean isListActive(int menuItem)     {
        int drawDepth = menu.depth;
        int drawKind = menu.getListIndex(drawDepth );
        // A level above 0 that is not the current depth is refused.
        if ((menuItem > 0 && menu.depth != menuItem))
            return false;
        // At level 0, while the target list at the current depth holds isEnemy units, returns
        // false.
        if( menuItem ==0 && drawKind == 3 )  {
            Fighter battleUnit =  (Fighter) targets.elementAt( 0);
            if (battleUnit.isEnemy)
                return false;
        }

        return true ;
    }
}
