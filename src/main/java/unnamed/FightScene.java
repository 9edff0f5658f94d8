/*
 * Runs one turn-based battle screen on a 128x160 display. setActive(true) loads enemy and
 * background resources, places enemies and queues the opening log. setActive(false) releases them
 * and empties the roster. Each update() call first drains queued messages, pre-battle scripts and
 * log lines, then picks the next fighter by the counter in stat 10 column 4. Allies choose through
 * the four-level ListMenu in handleMenu and enemies through enemyTurn; both paths end in
 * startAction, which fills targets and hitResults. update then plays effect steps, calls a resolve
 * method, and reports hp and mp changes and defeats. paint draws the background, enemies, effect
 * parts, the party strip prepared by drawPartyPanel and the overlays, sharing screenEffect and
 * effectTimer with update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FightScene extends BaseMenu {
   /**
    * Screen effect code read by paint: 1 and 2 shake the panel or the background through the
    * static tables, 3 to 7 fill an area with one color for a single frame, 8 toggles the
    * background, and 0 means none.
    */
   private int screenEffect;
   /**
    * Frames since the current effect began; paint increments it once per frame and uses it to step
    * through the shake tables one dx,dy pair at a time.
    */
   private int effectTimer;
   /**
    * Item kinds passed to collectItems when the item command is opened.
    */
   private static final short[] itemKinds = new short[]{0, 1, 2, 3, 4, 5};
   public String backgroundName;
   /**
    * Message texts shown one per update before the first turn, and only once the opening log has
    * been cleared; emptied when the scene is left.
    */
   public ObjectList preBattleScripts = new ObjectList(20);
   /**
    * Message texts shown one per update once one side has no active fighters, before finishBattle
    * settles the result.
    */
   public ObjectList postBattleScripts = new ObjectList(20);
   /**
    * Every fighter in join order; a fighter's uid is its index here, which startAction and
    * randomTargetId compare against.
    */
   private ObjectList fighters = new ObjectList(10);
   /**
    * Active fighters per side, raised by addFighter and kept in step by update as fighters fall,
    * flee or come back; turns continue only while both counts are above zero.
    */
   private int allyCount;
   private int enemyCount;
   /**
    * The four lists shown by the menu, in order: commands, skills, items and targets; their list
    * index 0 to 3 is what handleMenu switches on.
    */
   private Vector commandList = new Vector();
   private Vector skillList = new Vector();
   private Vector itemList = new Vector();
   private Vector targetList = new Vector();
   private ListMenu menu;
   private short[] enemyPositions;
   /**
    * The ally awaiting a menu choice, or the enemy chosen by enemyTurn; startAction uses it as the
    * one acting, and setAction clears it, so null with actionType 0 means a new turn must be
    * picked.
    */
   private Fighter actor;
   /**
    * Fighter whose turn is being played; kept after actor is cleared so the resolve steps, the
    * effect choice and the panel highlight still know it.
    */
   private Fighter turnFighter;
   private boolean escaped;
   private boolean battleOver;
   /**
    * Phase of the current action: 0 choosing, 1 attack, 2 skill, 3 item, 4 waiting for target
    * animations before the results are reported.
    */
   private int actionType;
   private int actionItemId;
   /**
    * Short messages shown one at a time for ten updates each at the bottom of the screen; while
    * one is showing, update does nothing else.
    */
   private ObjectList messageQueue;
   /**
    * Log shown four lines at a time in a larger box; while it holds any line, update waits for
    * input code 4 and starts no turn.
    */
   private ObjectList logLines;
   private String currentMessage;
   /**
    * Fighters hit by the current action; hitResults holds, at the same position, each one's
    * result: 0 dodged, 1 normal, 2 a critical by an enemy, 3 a critical by an ally.
    */
   private Vector targets;
   private int[] hitResults;
   private String previousMusic;
   /**
    * Row last chosen per party member and per list, so reopening the menu returns to it; indexed
    * by partyIndex and rebuilt as four by four on each entry.
    */
   private int[][] lastMenuRows;
   private static byte[] panelShake;
   private static byte[] backgroundShake;
   /**
    * Current effect step as records of five bytes: effect sprite, frame, x offset, y offset and
    * the lane layer it is drawn on.
    */
   private byte[] effectFrame;
   /**
    * Origin 0 places effect records relative to the first target, otherwise relative to a fixed
    * screen point; anchor 0 additionally moves that point to a middle height.
    */
   private int effectOrigin;
   private int effectAnchor;
   private int messageTimer;
   private int tick;
   /**
    * Step of the current effect; when it reaches the effect's step count the action resolves. It
    * is reset to 0 by the first update that has no effect to play.
    */
   private int effectFrameIndex;
   /**
    * Set when a different track should start once the pre-battle scripts are done.
    */
   private boolean pendingMusicSwitch;
   private boolean backgroundHidden;
   /**
    * Height of the party strip at the top of the screen; the background is drawn below it and the
    * flash effects are split at it.
    */
   private int panelHeight;

   /**
    * Builds the four-level menu with one layout row per list and fills the command list with four
    * labels and the values 3, 1, 2 and -1 through fillItems.
    */
   public FightScene(ScriptRunner app) {
      super(app);
      this.menu = new ListMenu(new Vector[]{this.commandList, this.skillList, this.itemList, this.targetList}, new short[][]{{34, 4, 0, 1, 1, 4, 84}, {120, 4, 0, 1, 0, 4, 84}, {120, 4, 0, 1, 0, 4, 84}, {120, 4, 0, 1, 0, 4, 84}});
      // Enemy placement as x,y pairs grouped by enemy count: the group for n enemies starts at
      // pair n*(n-1)/2, so the six pairs cover fights of one, two and three enemies.
      this.enemyPositions = new short[]{64, 140, 42, 136, 84, 144, 90, 146, 30, 144, 62, 132};
      this.messageQueue = new ObjectList(30);
      this.logLines = new ObjectList(20);
      this.targets = new Vector(4);
      this.hitResults = new int[4];
      this.panelHeight = 64;
      // Rows are attack, magic, item and flee in that order; handleMenu's row cases 0 to 3 follow
      // it.
      GameUtils.fillItems(this.commandList, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{3, 1, 2, -1});
      this.menu.padding = 2;
   }

   /**
    * Called with true when the battle starts and false when it ends; entering saves the playing
    * track, loads resources, places enemies, refills counters and starts battle music, while
    * leaving unloads, clears the roster and flags, and restores the saved track.
    */
   public final void setActive(boolean entering) {
      if(entering) {
         // Saved so leaving can restore it; when it is null, leaving stops music instead.
         this.previousMusic = MusicPlayer.getInstance().fileName;
         MusicPlayer.getInstance().stop();
      }

      Fighter fighter;
      for(int i = 0; i < this.fighters.size; ++i) {
         if((fighter = (Fighter)this.fighters.get(i)).isEnemy) {
            if(entering) {
               // Only enemy sprites are loaded and unloaded here.
               ResourceManager.load("/fighter.bin", fighter.spriteName);
            } else {
               ResourceManager.unload(fighter.spriteName);
            }
         }
      }

      if(entering) {
         ResourceManager.load("/effect.bin", this.backgroundName);
      } else {
         ResourceManager.unload(this.backgroundName);
      }

      if(entering) {
         // Raised on entry; update lowers it once the battle is over and the log has been read.
         ++this.gameData.blockDepth;
         this.lastMenuRows = new int[4][4];
         // Starts in the choosing phase with no actor, so the first free update picks a turn.
         this.setAction(0, 0);
         this.messageQueue.clear();
         this.logLines.clear();
         int lane = 0;

         for(int i = 0; i < this.fighters.size; ++i) {
            fighter = (Fighter)this.fighters.get(i);
            if(fighter.isEnemy) {
               // enemy slots are laid out by the number of enemies in the fight
               int pos = this.enemyCount * this.enemyCount - this.enemyCount + 2 * lane;
               fighter.lane = lane++;
               // With two enemies, lanes 0 and 1 read pos 2 and 4, placing them at (42,136) and
               // (84,144).
               fighter.setPosition(this.enemyPositions[pos], this.enemyPositions[pos + 1]);
               this.logLines.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(fighter.name)).append("出现了"))));
            }

            fighter.refresh(true);
            // Starts every fighter's counter in stat 10 column 4 at the value getStat(10) returns.
            fighter.setStat(10, 4, fighter.getStat(10), true);
         }

         this.logLines.push("进入战斗");
         this.backgroundHidden = false;
         // Renders the party strip into the off-screen graphics that paint copies to the top of
         // the screen.
         this.drawPartyPanel();
      } else {
         // Leaving resets everything addFighter built up, so the next battle starts from an empty
         // roster.
         this.preBattleScripts.clear();
         this.postBattleScripts.clear();
         this.fighters.clear();
         this.enemyCount = 0;
         this.allyCount = 0;
         this.escaped = false;
         this.battleOver = false;
      }

      if(entering) {
         // Fight type 1 starts its track at once; other types pick a track by whether pre-battle
         // scripts exist and switch tracks in update once those scripts are shown.
         if(this.gameData.fightType == 1) {
            MusicPlayer.getInstance().play("2.mid", -1);
            this.pendingMusicSwitch = false;
         } else {
            if(this.preBattleScripts.size > 0) {
               MusicPlayer.getInstance().play("4.mid", -1);
            } else {
               MusicPlayer.getInstance().play("1.mid", -1);
            }

            this.pendingMusicSwitch = true;
         }
      } else if(this.previousMusic != null) {
         MusicPlayer.getInstance().play(this.previousMusic, -1);
      } else {
         MusicPlayer.getInstance().stop();
      }

   }

   /**
    * Enters a phase and clears actor and tick; with type 0 this hands control back to turn
    * selection in update.
    */
   private void setAction(int type, int itemId) {
      this.actionType = type;
      this.actionItemId = itemId;
      this.actor = null;
      this.tick = 0;
   }

   private void setScreenEffect(int effect) {
      this.screenEffect = effect;
      this.effectTimer = 0;
   }

   /**
    * Must be called before setActive(true), which walks the roster to load sprites and place
    * enemies; uid is the index the fighter takes in the roster.
    */
   public final void addFighter(Fighter fighter) {
      fighter.active = true;
      fighter.uid = this.fighters.size;
      if(fighter.isEnemy) {
         ++this.enemyCount;
      } else {
         ++this.allyCount;
      }

      fighter.active = true;
      fighter.fled = false;
      this.fighters.push(fighter);
   }

   /**
    * Rebuilds list from fighters of one side whose dead flag equals dead and who have not fled, so
    * revive kinds list fallen fighters; each listed fighter's target field is zeroed, which sends
    * handleMenu back to list 0 after a pick.
    */
   private void collectTargets(Vector list, boolean enemies, boolean dead) {
      list.removeAllElements();

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter;
         if((fighter = (Fighter)this.fighters.get(i)).isEnemy == enemies && fighter.dead == dead && !fighter.fled) {
            fighter.target = 0;
            list.addElement(fighter);
         }
      }

   }

   /**
    * Skips a random number of living, non-fled fighters of one side and returns the next one's
    * uid, or -1 if too few match. With skip 2 the first two matches are passed and the third is
    * returned.
    */
   private int randomTargetId(boolean enemy) {
      int skip = GameUtils.randomInt(enemy?this.enemyCount:this.allyCount);

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter;
         if((fighter = (Fighter)this.fighters.get(i)).isEnemy == enemy && !fighter.fled && !fighter.dead && skip-- <= 0) {
            return fighter.uid;
         }
      }

      return -1;
   }

   /**
    * Settles the result from escaped and allyCount: escape sets fightResult 0, surviving allies
    * set 1 and earn experience, coins, drops and level-ups, and a wipe sets 0 with a loss line.
    */
   private void finishBattle() {
      // Stage commands for the script runner: the first is queued on escape, victory or when
      // fightLevel is 0, the second only on a loss.
      if(this.escaped || this.allyCount > 0 || this.gameData.fightLevel == 0) {
         this.gameData.enqueue(new String[]{"stage", String.valueOf(4), "0"}, true);
      }

      if(!this.escaped && this.allyCount == 0) {
         this.gameData.enqueue(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
      }

      if(this.escaped) {
         this.gameData.fightResult = 0;
         this.logLines.push("逃离战斗");
      } else if(this.allyCount > 0) {
         this.gameData.fightResult = 1;
         this.logLines.push("战斗胜利");
         MusicPlayer.getInstance().play("3.mid", 1);
         int exp = 0;
         int coins = 0;
         NameBuffer dropList = new NameBuffer(20);

         int j;
         int i;
         Fighter fighter;
         for(i = 0; i < this.fighters.size; ++i) {
            if((fighter = (Fighter)this.fighters.get(i)).isEnemy && !fighter.fled) {
               // Experience and coins come from every enemy that did not flee; each drop pair is
               // rolled once per enemy.
               exp += fighter.getStat(1, 0);
               coins += fighter.getStat(18, 0);

               // drops hold pairs of item id and chance in percent
               for(j = 0; fighter.drops != null && j < fighter.drops.length; j += 2) {
                  if(GameUtils.randomInt(100) < fighter.drops[j + 1]) {
                     dropList.add(fighter.drops[j]);
                  }
               }
            }
         }

         this.logLines.push(String.valueOf(String.valueOf(new StringBuffer("获得经验").append(exp).append("点"))));

         for(i = 0; i < this.fighters.size; ++i) {
            if(!(fighter = (Fighter)this.fighters.get(i)).isEnemy) {
               // Only members whose stat 0 is below 14 receive the experience.
               if(fighter.getStat(0, 0) < 14) {
                  fighter.setStat(1, 4, exp, false);
               }

               int level;
               // At most one level is gained per battle: leftover experience is the remainder
               // against the old requirement, and the requirement becomes upgradeCost of the new
               // stat 0. Stat 2 grows as j + j*(level+1)/(level*30) + 1, so 100 at level 2 becomes
               // 106.
               if(fighter.getStat(1, 4) >= fighter.getStat(1, 0)) {
                  fighter.setStat(0, 0, 1, false);
                  fighter.setStat(1, 4, fighter.getStat(1, 4) % fighter.getStat(1, 0), true);
                  fighter.setStat(1, 0, GameUtils.upgradeCost(fighter.getStat(0, 0)), true);
                  level = fighter.getStat(0, 0);
                  j = fighter.getStat(2, 0);
                  fighter.setStat(2, 0, j + j * (level + 1) / (level * 30) + 1, true);
                  j = fighter.getStat(4, 0);
                  fighter.setStat(4, 0, j + j * (level + 1) / (level * 28) + 1, true);
                  fighter.setStat(6, 0, fighter.getStat(6, 0) * 103 / 100 + 2, true);
                  fighter.setStat(7, 0, fighter.getStat(7, 0) * 103 / 100 + 1, true);
                  fighter.setStat(8, 0, fighter.getStat(8, 0) * 103 / 100 + 1, true);
                  fighter.setStat(9, 0, fighter.getStat(9, 0) * 102 / 100 + 1, true);
                  fighter.setStat(10, 0, fighter.getStat(10, 0) * 103 / 100 + 1, true);

                  // Column 3 of every stat from index 2 on is recomputed as (col0 + col1) * col2 /
                  // 100; 50 and 10 at 120 give 72.
                  for(j = 2; j < fighter.stats.length; ++j) {
                     int[] stat;
                     (stat = fighter.stats[j])[3] = (stat[0] + stat[1]) * stat[2] / 100;
                  }

                  // Stats 3 and 5 are copied from the new column 3 values of stats 2 and 4, and
                  // the member is no longer dead.
                  fighter.setStat(3, 0, fighter.getStat(2, 3), true);
                  fighter.setStat(5, 0, fighter.getStat(4, 3), true);
                  fighter.dead = false;
                  this.logLines.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(fighter.name)).append("(等级提升"))));
                  // skillTables is indexed by fighter.id; every pair matching the new level
                  // teaches its skill.
                  short[] levelSkills = GameConstants.skillTables[fighter.id];
                  level = fighter.getStat(0, 0);

                  // pairs of level and skill id learned at that level
                  for(j = 0; j < levelSkills.length; j += 2) {
                     if(levelSkills[j] == level) {
                        Item skill = ResourceManager.getItem(levelSkills[j + 1]);
                        this.gameData.setPlayerState(fighter.id, true, skill.id);
                        this.logLines.push(String.valueOf(String.valueOf(new StringBuffer("习得(").append(skill.name))));
                     }
                  }
               }
            }
         }

         this.gameData.money += coins;
         this.logLines.push(String.valueOf(String.valueOf(new StringBuffer("获得银币").append(coins).append("枚"))));

         for(j = 0; j < dropList.length; ++j) {
            Item item = ResourceManager.getItem(dropList.get(j));
            this.logLines.push(String.valueOf(String.valueOf(new StringBuffer("获得物品(").append(item.name))));
            // Drops whose item count is above 8 are announced but not added to stock.
            if(item.count > 8) {
               this.logLines.push("已达该物品上限");
            } else {
               ResourceManager.addItem(item.id, 1);
            }
         }

         this.drawPartyPanel();
      } else {
         this.gameData.fightResult = 0;
         this.logLines.push("战斗失败");
      }
   }

   /**
    * Position of the fighter in activePlayers by identity, or -1; used as the first index into
    * lastMenuRows.
    */
   private int partyIndex(Fighter fighter) {
      for(int i = 0; i < this.gameData.activePlayers.size(); ++i) {
         if(this.gameData.activePlayers.elementAt(i) == fighter) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Works only while no dialog is open. Advances the menu and, when it returns 2, acts on the
    * current list: list 0 prepares the next list, lists 1 and 2 collect targets for the chosen
    * skill or item, list 3 starts the action. For results 2 and 3 it also records rows per member.
    */
   private void handleMenu() {
      if(this.gameData.messages.isClosed()) {
         int action = this.menu.update();
         int cursor = this.menu.depth;
         int list = this.menu.getListIndex(cursor);
         int row = this.menu.getRow(cursor);
         Object selected = this.menu.getItem(cursor);
         Fighter current = this.actor;
         switch(list) {
         case 0:
            if(action == 2) {
               switch(row) {
               case 0:
                  this.collectTargets(this.targetList, true, false);
                  break;
               case 1:
                  // With no skills, pendingMoves is set on the menu instead of filling the skill
                  // list.
                  if(this.actor.skills.length < 1) {
                     this.menu.pendingMoves = 1;
                  } else {
                     ResourceManager.collectSkills(this.actor.skills, this.skillList, 3);

                     // Skills whose params[2] cost exceeds the actor's stat 5 are removed; i is
                     // stepped back so the element that shifted into place is checked too.
                     for(int i = 0; i < this.skillList.size(); ++i) {
                        if(((Item)this.skillList.elementAt(i)).params[2] > this.actor.getStat(5, 0)) {
                           this.skillList.removeElementAt(i--);
                        }
                     }
                  }
                  break;
               case 2:
                  ResourceManager.collectItems(itemKinds, this.itemList, 3);
                  break;
               case 3:
                  // Fleeing works only in fight type 1, with stat 13 as the percent chance;
                  // success sets escaped and zeroes allyCount, so turn selection ends the battle.
                  // Clearing actor either way ends this member's turn.
                  if(this.gameData.fightType == 1) {
                     if(GameUtils.randomInt(100) < this.actor.getStat(13)) {
                        this.escaped = true;
                        this.allyCount = 0;
                     } else {
                        this.messageQueue.push("逃跑失败");
                     }

                     this.actor = null;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 1:
         case 2:
            if(action == 2) {
               Item item = (Item)selected;
               // Skill types are offset by 20 so both lists share kind numbers: kinds above 3
               // target enemies, kinds 2 and 3 target fallen fighters, and odd kinds put the
               // target list in whole-side mode.
               int kind = list == 1?item.type - 20:item.type;
               this.collectTargets(this.targetList, kind > 3, kind == 2 || kind == 3);
               this.menu.setSelected(this.menu.depth + 1, item.type % 2 > 0);
            }
            break;
         case 3:
            if(action == 2) {
               int command;
               // Command row 0 is a plain attack on the chosen fighter, started as action type 1.
               if((command = this.menu.getRow(0)) == 0) {
                  this.startAction(1, ((Fighter)selected).uid, false, 0);
               }

               if(command > 0) {
                  // The skill or item comes from the list one level up; command 1 or 2 becomes
                  // action type 2 or 3.
                  Item item = (Item)this.menu.getItem(cursor - 1);
                  int kind = command == 1?item.type - 20:item.type;
                  int target = ((Fighter)selected).uid;
                  // odd kinds hit a whole side instead of one target
                  if(kind % 2 == 1) {
                     target = kind > 3?-2:-1;
                  }

                  // startAction reads -1 as the actor's own side and -2 as the other side, so for
                  // an ally kind 5 hits every enemy and kinds 1 and 3 every ally.
                  this.startAction(command + 1, target, kind == 2 || kind == 3, item.id);
               }
            }
            break;
         default:
            break;
         }

         if(action != 0) {
            int member = this.partyIndex(current);
            if(action == 2) {
               int nextList;
               // The chosen entry's target field names the list to open next; negative values fall
               // back to list 0.
               if((nextList = selected instanceof Item?((Item)selected).target:((Fighter)selected).target) < 0) {
                  nextList = 0;
               }

               // A row different from the remembered one is stored and the next list opens at row
               // 0; the same row reopens the next list at its remembered row.
               if(this.lastMenuRows[member][list] != row) {
                  this.lastMenuRows[member][list] = row;
                  this.menu.setRow(nextList, 0);
               } else {
                  this.menu.setRow(nextList, this.lastMenuRows[member][nextList]);
               }
            }

            if(action == 3) {
               this.lastMenuRows[member][list] = row;
            }
         }

      }
   }

   /**
    * Picks an enemy's action: in fight type 1 it may flee by stat 13 percent, otherwise it reads
    * its skill script at skillIndex, where 0 is a plain attack and other ids are skills, chooses
    * targets and calls startAction.
    */
   private void enemyTurn(Fighter enemy) {
      if(this.gameData.fightType == 1 && GameUtils.randomInt(100) < enemy.getStat(13)) {
         enemy.fled = true;
         this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(enemy.name)).append("逃走了"))));
         return;
      }

      short skill;
      // a negative entry makes the enemy jump randomly within the next entries
      if((skill = enemy.skills[enemy.skillIndex]) < 0) {
         // An entry of -3 at index 4 uses one of indices 5 to 7 and moves skillIndex to 7, which
         // the increment below turns into 8.
         int index = enemy.skillIndex + GameUtils.randomInt(-skill) + 1;
         enemy.skillIndex += -skill;
         skill = enemy.skills[index];
      }

      // A skill costing more than the enemy's stat 5 falls back to a plain attack on a random
      // ally.
      int type = skill == 0?1:2;
      int target = this.randomTargetId(false);
      if(type == 2) {
         Item item;
         if((item = ResourceManager.getItem(skill)).params[2] <= enemy.getStat(5, 0)) {
            // Types below 22 act on the enemy's own side, even ones on one random enemy and odd
            // ones on all (-1); from 22 on, even ones pick one ally and odd ones all allies (-2).
            if(item.type < 22) {
               target = item.type % 2 == 0?this.randomTargetId(true):-1;
            } else {
               target = item.type % 2 == 0?this.randomTargetId(false):-2;
            }
         } else {
            type = 1;
         }
      }

      // Advances past the used entry and wraps the script back to 0 at its end.
      enemy.skillIndex = ++enemy.skillIndex % enemy.skills.length;
      this.actor = enemy;
      this.startAction(type, target, false, skill);
   }

   /**
    * Queues the announcement, gathers every fighter matching target (a uid, -1 for the actor's
    * side or -2 for the other) whose dead flag equals deadTargets, and rolls results. It ends by
    * setting the phase: 0 after a dodge, otherwise type with itemId.
    */
   private void startAction(int type, int target, boolean deadTargets, int itemId) {
      this.targets.removeAllElements();
      Item item = ResourceManager.getItem(itemId);
      switch(type) {
      case 1:
         this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(this.actor.name)).append("攻击"))));
         break;
      case 2:
         this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer("施展").append(item.name))));
         break;
      case 3:
         this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer("使用").append(item.name))));
         break;
      default:
         break;
      }

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter = (Fighter)this.fighters.get(i);
         if((target == -1 && this.actor.isEnemy == fighter.isEnemy || target == -2 && this.actor.isEnemy != fighter.isEnemy || target == fighter.uid) && fighter.dead == deadTargets && !fighter.fled) {
            this.targets.addElement(fighter);
            int slot = this.targets.size() - 1;
            if(type == 1) {
               // A plain attack rolls a dodge against the target's stat 12 and a critical against
               // the actor's stat 11; a dodge cancels the whole action and returns to the choosing
               // phase.
               if(GameUtils.randomInt(100) <= fighter.getStat(12)) {
                  this.hitResults[slot] = 0;
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(fighter.name)).append("躲过攻击"))));
                  this.setAction(0, 0);
                  return;
               }

               if(GameUtils.randomInt(100) < this.actor.getStat(11)) {
                  this.hitResults[slot] = this.actor.isEnemy?2:3;
                  this.messageQueue.push("致命一击");
               } else {
                  this.hitResults[slot] = 1;
               }
            } else {
               this.hitResults[slot] = 1;
            }
         }
      }

      this.setAction(type, itemId);
   }

   /**
    * One frame of battle logic in strict priority: a showing message, an open dialog, pre-battle
    * scripts, the unread log, then either turn selection or the current action. Each early return
    * holds later steps until the earlier stage is empty.
    */
   public final void update() {
      ++this.tick;
      // A new message is taken only when the timer is idle, so each stays for ten updates; the
      // strip is redrawn with it.
      if(this.messageQueue.size > 0 && this.messageTimer == 0) {
         this.messageTimer = 10;
         this.currentMessage = (String)this.messageQueue.pop();
         this.drawPartyPanel();
      }

      if(this.messageTimer > 0) {
         --this.messageTimer;
         if(this.messageTimer == 0) {
            this.currentMessage = null;
         }

         return;
      }

      if(!this.gameData.messages.isClosed()) {
         return;
      }

      if(this.logLines.size == 0 && this.preBattleScripts.size > 0) {
         this.gameData.showMessage(-1, (String)this.preBattleScripts.pop(), null, false);
         return;
      }

      if(this.pendingMusicSwitch && this.preBattleScripts.size == 0) {
         this.pendingMusicSwitch = false;
         MusicPlayer.getInstance().play("1.mid", -1);
      }

      if(this.logLines.size > 0) {
         // Input code 4 removes the four lines currently shown.
         if(Input.isPressed(4)) {
            Input.consume();

            for(int i = 0; i < 4 && this.logLines.size > 0; ++i) {
               this.logLines.pop();
            }
         }

         return;
      }

      if(this.battleOver && this.logLines.size == 0) {
         --this.gameData.blockDepth;
         return;
      }

      // Turn selection first brings the side counts in line with the flags: fallen or fled
      // fighters are deactivated, and inactive fighters alive again are counted back in.
      if(this.actor == null && this.actionType == 0) {
         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter fighter;
            if((fighter = (Fighter)this.fighters.get(i)).active && (fighter.dead || fighter.fled)) {
               fighter.active = false;
               if(fighter.isEnemy) {
                  fighter.onField = false;
                  --this.enemyCount;
               } else {
                  --this.allyCount;
               }
            }

            if(!fighter.dead && !fighter.active && !fighter.fled) {
               fighter.active = true;
               if(fighter.isEnemy) {
                  fighter.onField = true;
                  ++this.enemyCount;
               } else {
                  ++this.allyCount;
               }
            }
         }

         if(this.allyCount > 0 && this.enemyCount > 0) {
            Fighter next;
            // pick the fighter with the highest remaining speed; refill everyone when it has run out
            while(true) {
               next = (Fighter)this.fighters.get(0);

               for(int i = 1; i < this.fighters.size; ++i) {
                  Fighter other;
                  if(!(other = (Fighter)this.fighters.get(i)).dead && !other.fled && (other.getStat(10, 4) > next.getStat(10, 4) || next.dead || next.fled)) {
                     next = other;
                  }
               }

               // Zero means every living fighter has spent its counter; all counters are refilled
               // from getStat(10), refreshed, and the search repeats.
               if(next.getStat(10, 4) != 0) {
                  break;
               }

               for(int i = 0; i < this.fighters.size; ++i) {
                  Fighter fighter;
                  (fighter = (Fighter)this.fighters.get(i)).setStat(10, 4, fighter.getStat(10), true);
                  fighter.refresh(false);
               }
            }

            // The chosen fighter's counter drops to 0 so it waits for the refill; counters 5 and 3
            // give turns to the 5, then the 3, then a refill.
            next.setStat(10, 4, 0, true);
            if(next.isEnemy) {
               this.enemyTurn(next);
            } else {
               this.actor = next;
               this.menu.reset();
               // Allies get a fresh menu whose command row is restored from their party slot.
               this.menu.setRow(0, this.lastMenuRows[this.partyIndex(this.actor)][0]);
            }

            this.turnFighter = next;
            this.drawPartyPanel();
            return;
         }

         // No more turns: post-battle scripts are shown one per update, then the result is settled
         // once.
         if(!this.battleOver) {
            if(this.postBattleScripts.size > 0) {
               this.gameData.showMessage(-1, (String)this.postBattleScripts.pop(), null, false);
               return;
            }

            this.battleOver = true;
            this.finishBattle();
            this.turnFighter = null;
            this.drawPartyPanel();
         }

         return;
      }

      // Plays the chosen action: attacks use effect 2 or 3 for an enemy and 5 or 6 for an ally by
      // whether the hit was critical; spells use the skill's params[1] against enemies and 4 or 7
      // otherwise; items use 1.
      boolean finished = true;
      short effect = 0;
      switch(this.actionType) {
      case 0:
         if(this.actor != null) {
            this.handleMenu();
         }
         break;
      case 1: {
         boolean normalHit = this.hitResults[0] < 2;
         if(this.turnFighter.isEnemy) {
            effect = normalHit?(short)2:(short)3;
            break;
         }

         effect = normalHit?(short)5:(short)6;
         break;
      }
      case 2: {
         short spellEffect = ResourceManager.getItem(this.actionItemId).params[1];
         Fighter first = (Fighter)this.targets.elementAt(0);
         if(this.turnFighter.isEnemy) {
            effect = first.isEnemy?spellEffect:(short)4;
            break;
         }

         effect = first.isEnemy?spellEffect:(short)7;
         break;
      }
      case 3:
         effect = 1;
         break;
      default:
         break;
      }

      if(effect != 0) {
         // After the last step the action is resolved once and the phase becomes 4, which has no
         // effect, so the next update resets effectFrameIndex.
         if(this.effectFrameIndex >= ResourceManager.getStepCount(effect)) {
            switch(this.actionType) {
            case 1:
               this.resolveAttack();
               break;
            case 2:
               this.resolveSpell();
               break;
            case 3:
               this.resolveItem();
               break;
            default:
               break;
            }

            this.setAction(4, 0);
         } else {
            this.effectOrigin = ResourceManager.getEffectOrigin(effect);
            this.effectAnchor = ResourceManager.getEffectAnchor(effect);
            this.effectFrame = ResourceManager.getEffectData(effect, this.effectFrameIndex);
            int value;
            // A positive step value starts that screen effect; a negative one sets every enemy
            // target's pose to its absolute value.
            if((value = ResourceManager.getEffectValue(effect, this.effectFrameIndex)) > 0) {
               this.setScreenEffect(value);
            }

            if(value < 0) {
               for(int i = 0; i < this.targets.size(); ++i) {
                  Fighter target;
                  if((target = (Fighter)this.targets.elementAt(i)).isEnemy) {
                     target.setPose(-value);
                  }
               }
            }
         }

         finished = false;
         ++this.effectFrameIndex;
      } else {
         this.effectFrameIndex = 0;
      }

      // The action also waits until every enemy target reports isReady.
      for(int i = 0; i < this.targets.size(); ++i) {
         Fighter target;
         if((target = (Fighter)this.targets.elementAt(i)).isEnemy && !target.isReady()) {
            finished = false;
         }
      }

      // Reports each ally target's hp and mp changes, clears every target's deltas, marks targets
      // with stat 3 at 0 as dead, and returns to turn selection.
      if(this.actionType == 4 && finished) {
         for(int i = 0; i < this.targets.size(); ++i) {
            Fighter target;
            if(!(target = (Fighter)this.targets.elementAt(i)).isEnemy) {
               if(target.hpDelta > 0) {
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(target.name)).append("生命+").append(Math.abs(target.hpDelta)))));
               }

               if(target.hpDelta < 0) {
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(target.name)).append("生命-").append(Math.abs(target.hpDelta)))));
               }

               if(target.mpDelta > 0) {
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(target.name)).append("魔法+").append(Math.abs(target.mpDelta)))));
               }

               if(target.mpDelta < 0) {
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(target.name)).append("魔法-").append(Math.abs(target.mpDelta)))));
               }
            }

            target.mpDelta = 0;
            target.hpDelta = 0;
            if(target.getStat(3, 0) == 0) {
               target.dead = true;
               target.onField = false;
               if(target.isEnemy) {
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(target.name)).append("被消灭了"))));
               } else {
                  this.messageQueue.push(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(target.name)).append("无法战斗"))));
               }
            }
         }

         this.setScreenEffect(0);
         this.setAction(0, 0);
      }
   }

   /**
    * The first target takes the hit with its result; pose 4 follows a critical and pose 3 a normal
    * hit.
    */
   private void resolveAttack() {
      Fighter target;
      (target = (Fighter)this.targets.elementAt(0)).receiveAttack(this.turnFighter, this.hitResults[0]);
      if(this.hitResults[0] > 1) {
         target.setPose(4);
         return;
      }

      target.setPose(3);
   }

   /**
    * Charges the caster the skill's params[2] from stat 5, then applies the skill to each target
    * and sets pose 3.
    */
   private void resolveSpell() {
      Item spell = ResourceManager.getItem(this.actionItemId);
      this.turnFighter.setStat(5, 0, -spell.params[2], false);

      for(int i = 0; i < this.targets.size(); ++i) {
         Fighter target;
         (target = (Fighter)this.targets.elementAt(i)).applySkill(this.turnFighter, spell);
         target.setPose(3);
      }

   }

   /**
    * One of the item is taken from stock once, before it is applied to each target.
    */
   private void resolveItem() {
      Item item = ResourceManager.getItem(this.actionItemId);
      ResourceManager.addItem(item.id, -1);

      for(int i = 0; i < this.targets.size(); ++i) {
         Fighter target;
         (target = (Fighter)this.targets.elementAt(i)).useItem(item);
      }

   }

   /**
    * Draws the party strip into GameUtils.screenGraphics[0]: faces 31 pixels apart from x 5, a box
    * around the member whose turn it is, and two bars under each face.
    */
   private void drawPartyPanel() {
      Graphics g;
      (g = GameUtils.screenGraphics[0]).setClip(0, 0, 128, 160);
      GameUtils.drawPanel(g, 2, 2, 124, this.panelHeight - 4, 0);
      Sprite faces = ResourceManager.getSprite("charface");

      for(int i = 0; i < this.gameData.activePlayers.size(); ++i) {
         int x = 5 + i * 31;
         Fighter member;
         if((member = (Fighter)this.gameData.activePlayers.elementAt(i)) == this.turnFighter) {
            g.setColor(10053188);
            GameUtils.drawBox(g, x, 4, 29, 33);
         }

         faces.drawFrame(g, member.faceIndex, x, 4);
         g.setClip(0, 0, 128, 160);
         g.setClip(0, 0, 128, 160);
         GameUtils.drawStatBar(member, true, true, true, g, x + 2, 39, 27, 2);
         GameUtils.drawStatBar(member, false, true, true, g, x + 2, 50, 27, 2);
      }

      GameUtils.drawBorderFrame(g, 2, 2, 124, this.panelHeight - 4, 0);
   }

   /**
    * Draws one frame from back to front: background, shadows, enemies and effect parts by lane,
    * the party strip copied from screens[0], the message box, the log, the menu and any flash.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      // Effect 8 flips background visibility once and clears itself.
      if(this.screenEffect == 8) {
         this.backgroundHidden = !this.backgroundHidden;
         this.setScreenEffect(0);
      }

      if(!this.backgroundHidden) {
         if(this.screenEffect == 2) {
            // Shake 2 uses one pair per frame, five frames with this table, then ends; the check
            // below then draws the background unshaken in the same frame.
            if(this.effectTimer * 2 >= backgroundShake.length) {
               this.setScreenEffect(0);
            } else {
               byte dx = backgroundShake[this.effectTimer * 2];
               byte dy = backgroundShake[this.effectTimer * 2 + 1];
               ResourceManager.getSprite(this.backgroundName).draw(g, dx, this.panelHeight + dy);
            }
         }

         if(this.screenEffect != 2) {
            ResourceManager.getSprite(this.backgroundName).draw(g, 0, this.panelHeight);
         }
      }

      Sprite shadow = ResourceManager.getSprite("shadow");

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter;
         if((fighter = (Fighter)this.fighters.get(i)).isEnemy && !fighter.dead && !fighter.fled) {
            shadow.draw(g, fighter.posX + fighter.shakeX - 17, fighter.posY + fighter.shakeY - 9);
         }
      }

      // draw from the back lane to the front, with effect parts placed on their lanes
      for(int layer = 4; layer >= 0; --layer) {
         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter fighter;
            if((fighter = (Fighter)this.fighters.get(i)).isEnemy && fighter.lane == layer) {
               fighter.paint(g);
               break;
            }
         }

         // Records whose fifth byte equals the layer are drawn after that lane's enemy, so effects
         // can sit between enemy lanes.
         for(int i = 0; this.effectFrame != null && i * 5 < this.effectFrame.length; ++i) {
            if(this.effectFrame[i * 5 + 4] == layer) {
               Fighter target = (Fighter)this.targets.elementAt(0);
               int base = i * 5;
               int x = this.effectFrame[base + 2];
               int y = this.effectFrame[base + 3];
               // Anchor 0 uses the target's sprite middle when origin is 0, or the middle below
               // the strip otherwise, which is (64,112) with panelHeight 64; other anchors use the
               // target's position or the fixed point (64,140).
               if(this.effectAnchor == 0) {
                  Sprite sprite = ResourceManager.getSprite(target.spriteName);
                  if(this.effectOrigin == 0) {
                     x += target.posX;
                     y += target.posY - sprite.getHeight() / 2;
                  } else {
                     x += 64;
                     y += this.panelHeight + (160 - this.panelHeight) / 2;
                  }
               } else if(this.effectOrigin == 0) {
                  x += target.posX;
                  y += target.posY;
               } else {
                  x += 64;
                  y += 140;
               }

               ResourceManager.getEffectSprite(this.effectFrame[base]).drawFrame(g, this.effectFrame[base + 1], x, y);
            }
         }
      }

      if(this.screenEffect == 1) {
         // Panel shake lasts seven frames with this table and moves the copied strip by each pair.
         if(this.effectTimer >= panelShake.length / 2) {
            this.setScreenEffect(0);
         } else {
            byte dx = panelShake[this.effectTimer * 2];
            byte dy = panelShake[this.effectTimer * 2 + 1];
            g.setClip(dx, 0, 128, GameUtils.clamp(this.panelHeight, dy + this.panelHeight));
            g.drawImage(GameUtils.screens[0], dx, dy, 0);
         }
      }

      // Without shake the strip is copied in place.
      if(this.screenEffect != 1) {
         g.setClip(0, 0, 128, this.panelHeight);
         g.drawImage(GameUtils.screens[0], 0, 0, 0);
      }

      g.setClip(0, 0, 128, 160);
      if(this.currentMessage != null) {
         GameUtils.drawPanel(g, 4, 140, 120, 16, 2);
         g.setColor(16777215);
         GameUtils.drawText(this.currentMessage, 999, 0, 0, g, (128 - GameUtils.stringWidth(this.currentMessage)) / 2, 139);
         GameUtils.drawBorderFrame(g, 4, 140, 120, 16, 2);
      }

      if(this.logLines.size > 0) {
         GameUtils.drawPanel(g, 4, 84, 120, 72, 2);
         g.setColor(16777215);

         // Only the first four log lines are drawn, 18 pixels apart; tick % 4 bobs the marker by
         // up to three pixels.
         for(int i = 0; i < 4 && i < this.logLines.size; ++i) {
            GameUtils.drawText((String)this.logLines.get(i), 120, 0, 0, g, 4, 84 + i * 18);
         }

         ResourceManager.getSprite("flag").drawFrame(g, 11, 116, 148 + this.tick % 4);
         GameUtils.drawBorderFrame(g, 4, 84, 120, 72, 2);
      }

      if(this.actor != null) {
         this.menu.draw(this, g);
      }

      // Effects 3 to 7 fill the area below the strip, or for 5 to 7 the strip itself, with one
      // color for a single frame, then clear themselves.
      boolean flash = false;
      boolean topOnly = false;
      int color = 0;
      switch(this.screenEffect) {
      case 3:
         flash = true;
         color = 16711680;
         break;
      case 4:
         flash = true;
         color = 16777215;
         break;
      case 5:
         flash = true;
         topOnly = true;
         color = 16711680;
         break;
      case 6:
         flash = true;
         topOnly = true;
         color = 15774750;
         break;
      case 7:
         flash = true;
         topOnly = true;
         color = 16777215;
         break;
      default:
         break;
      }

      if(flash) {
         g.setColor(color);
         if(topOnly) {
            g.setClip(0, 0, 128, this.panelHeight);
         } else {
            g.setClip(0, this.panelHeight, 128, 160 - this.panelHeight);
         }

         g.fillRect(0, 0, 128, 160);
         g.setClip(0, 0, 128, 160);
         this.setScreenEffect(0);
      }

      // Counts painted frames, which paces the shake tables.
      ++this.effectTimer;
   }

   /**
    * When the target list holds enemies, draws an animated cursor over the chosen enemy, or over
    * every listed enemy in whole-side mode, and returns true; otherwise returns false.
    */
   public final boolean paintListCustom(Graphics g, int index) {
      int cursor = this.menu.depth;
      int list;
      Fighter selected;
      if((list = this.menu.getListIndex(cursor)) == 3 && (selected = (Fighter)this.menu.getItem(cursor)) != null && selected.isEnemy) {
         Sprite arrow = ResourceManager.getSprite("cursor");
         int row = this.menu.getRow(cursor);

         for(int i = 0; i < this.targetList.size(); ++i) {
            Fighter target = (Fighter)this.targetList.elementAt(i);
            if(this.menu.isSelected(cursor) || i == row) {
               Sprite sprite = ResourceManager.getSprite(target.spriteName);
               // The cursor is centred on posX and lifted by half the sprite height plus half its
               // own height.
               int x = target.posX - arrow.getWidth() / 2;
               int y = target.posY - (sprite.getHeight() + arrow.getHeight()) / 2;
               arrow.drawFrame(g, this.tick / 2 % 2, x, y);
            }
         }

         g.setClip(0, 0, 128, 160);
         return true;
      }

      return false;
   }

   /**
    * Adds a right-aligned cost number to skill rows, and to item rows holding more than one a
    * count frame, frame count - 1, so a count of 3 draws frame 2.
    */
   public final void paintItemOverlay(Graphics g, int index, Object entry, int row, int x, int y) {
      int list = this.menu.getListIndex(index);
      int right = this.menu.drawWidth - this.menu.scrollBarWidth - 6;
      if(list == 1) {
         Item skill = (Item)entry;
         GameUtils.drawNumber(skill.params[2], false, 2, g, x + right, y);
         return;
      }

      if(list == 2) {
         Item goods = (Item)entry;
         byte count;
         if((count = goods.count) > 1) {
            ResourceManager.getSprite("goodsnum").drawFrame(g, count - 1, x + 8, y + 6);
            g.setClip(0, 0, 128, 160);
         }
      }

   }

   /**
    * Reports whether menu level index is drawn as active: deeper levels only when current, and
    * level 0 not while enemies are being targeted.
    */
   public final boolean isListActive(int index) {
      int list = this.menu.getListIndex(this.menu.depth);
      if(index > 0 && this.menu.depth != index) {
         return false;
      }

      if(index == 0 && list == 3 && this.targetList.size() > 0 && ((Fighter)this.targetList.elementAt(0)).isEnemy) {
         return false;
      }

      if(index > 0 && this.menu.depth != index) {
         return false;
      }

      return true;
   }

   static {
      // Shake tables as dx,dy pairs, one pair per frame: seven for the panel and five for the
      // background.
      panelShake = new byte[]{-3, 2, 2, -2, -2, 0, 2, 1, -1, -1, 1, 1, 0, 0};
      backgroundShake = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
   }
}
