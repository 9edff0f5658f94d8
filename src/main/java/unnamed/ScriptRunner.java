package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Script interpreter. It owns the instruction queue, the five screens, both party lists and
 * save/load. Each instruction is a String[] whose element 0 is the command name.
 */
public final class ScriptRunner {
	public GameView host;
	public String sessionToken;
	/**
	 * While above 0, update() treats the runner as busy and leaves the queue alone. "black" raises
	 * it and paint() lowers it when that screen's timer runs out.
	 */
	public int blockDepth;
	/**
	 * Counted down once per update(). The queue runs only when it is 0. Set by "delay", and to 14
	 * by runFight.
	 */
	public int delayFrames;
	/**
	 * update() calls mapScene.setRunning each time this counter moves between 0 and a positive
	 * value.
	 */
	public int fadeDepth;
	/** Whether the screen-fade overlay is currently engaged. */
	private boolean fadeActive;
	/** Gates script processing while true. */
	private boolean busy;
	/**
	 * BattleUnit lists. "aplayer" adds an id only if neither list holds it; "fplayer" and
	 * "jplayer" move a unit between the lists.
	 */
	public Vector activePlayers = new Vector();
	public Vector benchedPlayers = new Vector();
	/** Sprite name of the player character. */
	public String playerSprite;
	/** Current player-sprite animation descriptor, e.g. "4*2*3". */
	public String animationName = "4*2*3";
	/** Game difficulty. */
	public byte difficulty = 2;
	public int money;
	/** Scene fields read by loadGame before the saved scene is reloaded. */
	private int sceneMap;
	private int sceneX;
	private int sceneY;
	private int sceneStep;
	private int sceneMode;
	public int lastChoice;
	/** Active fight type and battle-level parameter (set by the "fight" command). */
	public int fightType;
	public int fightResult;
	public int fightLevel;
	/** Elapsed play time at the end of each save slot (three independent slots). */
	public int[] timeSlots = new int[3];
	private boolean eventFired;
	/**
	 * Ten script-addressed slots. "caction" stores Object[] records and "cserial" stores an
	 * ObjectList. Readers cast to the type they expect, so a slot must be filled by the matching
	 * command.
	 */
	private Object[] actionSlots = new Object[10];
	private ObjectList scriptQueue = new ObjectList(79);
	/** True once the running script has executed a non-control instruction this burst. */
	private boolean scriptAdvanced;
	/**
	 * Reused one-element wrapper that lets a lone String[] instruction be pushed as a batch. It is
	 * overwritten on every such call.
	 */
	private Object[] argsBuffer = new Object[1];
	
	private TextScene textScene;
	private CharacterMenu characterMenu;
	private FightScene fightScene;
	private TradeMenu shopScene;
	private MapScene mapScene;
	/**
	 * Every screen the script can activate, indexed by scene id (the order of this
	 * array is the script "stage" command's argument). Index 4 ({@link #mapScene})
	 * is the map view; the others are the text, character-menu, shop and fight
	 * screens.
	 */
	private BaseMenu[] scenes;
	/**
	 * -1 until the first switchScene; while -1, there is no scene to deactivate.
	 */
	private int currentScene = -1;
	/** The one dialog window shared by info/message/choice instructions. */
	public DialogBox messages = new DialogBox(this);
	/** Evaluator for the conditions of "if" instructions. */
	private ConditionEvaluator conditions = new ConditionEvaluator(this);
	/**
	 * Frames left of the "black" screen. It counts down in paint(), not update().
	 */
	private int blackFrames;
	/** Arguments of the "black" command; the message lines start at index 2. */
	private String[] blackText;
	/** Film-mode bars flag and their current visibility level (0..7). */
	private boolean filmMode;
	private int filmOffset;
	/**
	 * Only "init" is queued here, so the heavy loading runs from the first update() rather than
	 * the constructor.
	 */
	public ScriptRunner(GameView host) {
		this.host = host;
		setBusy(true, 0);
		textScene=new TextScene(this);
		characterMenu = new CharacterMenu(this);
		shopScene=new TradeMenu(this);
		fightScene=new FightScene(this);
		mapScene = new MapScene(this);
		scenes = new BaseMenu[5];
		/* scene ids are the script "stage" arguments */
		scenes[0]=textScene;
		scenes[1] = characterMenu;
		scenes[2]=shopScene;
		scenes[3]=fightScene;
		scenes[4] = mapScene;
		scriptQueue.clear();
		scriptQueue.push(new String[]{"init"});
		// Slot -1 sets the elapsed base to 0. The result is ignored, so a missing time record
		// leaves all slots at 0.
		loadTimestamp(-1);
		setBusy(false, 0);
	}
	/** Forwards the flag to the host around resource loading and scene changes. */
	private void setBusy(boolean busy, int reason) {
		/* the second argument is unused */
		host.setLoading(busy);
	}
	/** Asks the host to repaint. */
	public final void refresh() {
		host.repaint();
	}
	/** One-time engine setup: registers animations and control modes, loads the
	   data files and shared images, then enters scene 0. */
	private void init() {
		setBusy(true, 0);
		ResourceManager.register("1*1*1", new Animation("1*1*1"));
		ResourceManager.register("1*1*2", new Animation("1*1*2"));
		ResourceManager.register("4*1*1", new Animation("4*1*1"));
		ResourceManager.register("4*2*2", new Animation("4*2*2"));
		ResourceManager.register("4*2*3", new Animation("4*2*3"));
		ResourceManager.register("still", new StillMode(this));
		ResourceManager.register("manual", new ManualMode(this));
		ResourceManager.register("auto", new AutoMode(this));
		ResourceManager.register("serial", new SerialMode(this));
		// Every data file goes through the shared GameUtils.resourceStream. Nulling it and
		// collecting frees each buffer before the next file opens.
		GameUtils.openResource("/event.bin", -1);
		ResourceManager.loadEvents(GameUtils.resourceStream);
		GameUtils.resourceStream = null;
		System.gc();
		GameUtils.openResource("/property.bin", -1);
		ResourceManager.loadProperties(GameUtils.resourceStream);
		GameUtils.resourceStream = null;
		System.gc();
		GameUtils.openResource("/item.bin", -1);
		ResourceManager.loadItems(GameUtils.resourceStream);
		GameUtils.resourceStream = null;
		System.gc();
		ResourceManager.loadSprite("/other/50.png", "charface", 30, 34);
		ResourceManager.loadSprite("/other/51.png", "itemface", 30, 30);
		System.gc();
		ResourceManager.loadSprite("/other/20.png", "itemicon", 16, 16);
		ResourceManager.loadSprite("/other/21.png", "flag", 9, 9);
		ResourceManager.loadSprite("/other/22.png", "star", 11, 12);
		ResourceManager.loadSprite("/other/40.png", "ascii", 8, 16);
		ResourceManager.loadSprite("/other/41.png", "statenum", 5, 7);
		ResourceManager.loadSprite("/other/42.png", "goodsnum", 8, 11);
		ResourceManager.loadSprite("/other/27.png", "border", 14, 14);
		ResourceManager.loadSprite("/other/23.png", "shadow", 34, 18);
		ResourceManager.loadSprite("/other/24.png", "cursor", 9, 8);
		ResourceManager.loadSprite("/other/25.png", "smallface", 24, 16);
		System.gc();
		setBusy(false, 0);
		/* the first run enters scene 0 with argument 0, later runs with argument 1 */
		if (GameView.initialized) {
			switchScene(0, 1);
		} else {
			switchScene(0, 0);
			GameView.initialized = true;
		}
	}
	/**
	 * Appends script instructions. With {@code preserve} set, any queued
	 * instructions are saved and replayed AFTER the new ones. A single-element
	 * instruction may be passed unwrapped.
	 */
	public final boolean enqueue(Object[] items, boolean preserve) {
		// Null or empty input leaves the queue unchanged.
		if (items == null || items.length < 1) {
			return false;
		}
		// A String[] is also an Object[], so the runtime type tells one instruction from a batch.
		// For example, {"stage","4","0"} becomes one instruction, not three.
		if (items instanceof String[]) {
			argsBuffer[0] = items;
			items = argsBuffer;
		}
		Object[] saved = (Object[]) null;
		// Pending instructions are taken out so the new ones run first. For example, pending A,B
		// with new X gives X,A,B.
		if (preserve && scriptQueue.size > 0) {
			saved = new Object[scriptQueue.size];
			for (int i = 0; i < saved.length; i++) {
				saved[i] = scriptQueue.pop();
			}
		}
		for (int i = 0; i < items.length; i++) {
			scriptQueue.push(items[i]);
		}
		if (saved != null) {
			for (int i = 0; i < saved.length; i++) {
				// Saved entries are cast to String[], so everything in the queue must be an
				// instruction array.
				scriptQueue.push((String[]) saved[i]);
			}
			return true;
		}
		return true;
	}
	/** Linear search a characters-vector by character id; returns list index or -1. */
	private static int indexOfPlayer(Vector vector, int id) {
		for (int i = 0; i < vector.size(); i++) {
			if (((Fighter) vector.elementAt(i)).id == id) {
				return i;
			}
		}
		return -1;
	}
	/** The instruction interpreter. Runs instructions from scriptQueue. */
	private void runScript() {
		while (scriptQueue.size >= 1) {
			String[] args;

			/* --- control flow: a failed "if" skips to its matching "end" --- */
			if ((args = (String[]) scriptQueue.pop())[0].equals("if")) {
				int depth = 1;
				if (!conditions.evaluate(args[1])) {
					String[] nextArgs;
					do {
						if ((nextArgs = (String[]) scriptQueue.pop())[0].equals("if"))
							depth++;
						if (nextArgs[0].equals("end"))
							depth--;
					} while (nextArgs != null && depth != 0);
					continue;
				}
			}
			if (args[0].equals("end"))
				continue;
			// Set by every instruction except "if" and "end"; runEvent reports it.
			scriptAdvanced = true;

			if (args[0].equals("halt")) {
				scriptQueue.clear();
				return;
			}
			/* dialogue / choice / info popups (signal "wait for input") */
			if (args[0].equals("say")) {
				showMessage(Integer.parseInt(args[1]), args[2], null, false);
				return;
			}
			if (args[0].equals("choose")) {
				showMessage(Integer.parseInt(args[1]), args[2], args[3], false);
				return;
			}
			if (args[0].equals("info")) {
				showMessage(-1, args[1], null, true);
				return;
			}
			/* --- fights, shops --- */
			if (args[0].equals("fight")) {
				runFight(args);
				return;
			}
			if (args[0].equals("trigger")) {
				enqueue(ResourceManager.getEvent(Integer.parseInt(args[1])), false);
				continue;
			}
			/* --- inventory & money --- (stacks are capped at 9) */
			if (args[0].equals("item")) {
				int first = Integer.parseInt(args[1]);/* item id to add or remove. */
				int second = Integer.parseInt(args[2]);/* quantity to add (positive) or remove (negative). */
				Item item;

				// Additions stop at 9. For example, count 7 plus 5 adds only 2. Negative
				// quantities pass unchanged.
				if (( item = ResourceManager.getItem(first)).count+second > 9) {
					second = 9 - item.count;
				}
				ResourceManager.addItem(first, second);
				continue;
			}
			if (args[0].equals("money")) {
				money +=Integer.parseInt(args[1]);/*money delta*/
				continue;
			}
			/* --- world & camera --- */
			if (args[0].equals("backward")) {
				mapScene.getSprite(0).moveBack();
				return;
			}
			if (args[0].equals("map")) {
				mapScene.setMapView(
						Integer.parseInt(args[1]),
						Integer.parseInt(args[2]),
						Integer.parseInt(args[3]),
						Integer.parseInt(args[4])
				);
				continue;
			}
			/* --- characters & action sequences --- */
			if (args[0].equals("caction")) {
				actionSlots[Integer.parseInt(args[1])] = GameUtils.parseRecords(args[2], '/', ',');
				continue;/* The parsed records are stored in an action slot. */
			}
			if (args[0].equals("saction")) {
				mapScene.getSprite(Integer.parseInt(args[1])).scriptArgs = (Object[]) actionSlots[Integer.parseInt(args[2])];
				return;
			}
			if (args[0].equals("cserial")) {
				actionSlots[Integer.parseInt(args[1])] = new ObjectList(GameUtils.parseRecords(args[2], '/', ','));
				continue;/* The parsed records are stored in an action slot as a command list. */
			}
			if (args[0].equals("sserial")) {
				mapScene.getSprite(Integer.parseInt(args[1])).setCommands((ObjectList) actionSlots[Integer.parseInt(args[2])]);
				return;
			}
			if (args[0].equals("scenter")) {
				mapScene.centerSprite = mapScene.getSprite(Integer.parseInt(args[1]));
				continue;
			}
			if (args[0].equals("pcenter")) {
				int first = Integer.parseInt(args[1]);
				int second = Integer.parseInt(args[2]);
				int third = Integer.parseInt(args[3]);

				// Tile to pixel with 16-pixel tiles, offset 8 across and 12 down. For example,
				// tile (3,2) gives (56,44).
				mapScene.centerOn(first * 16 + 8, second * 16 + 12, third);
				return;
			}
			if (args[0].equals("csprite")) {
				createSprite(args);/* Create a character object.*/
				continue;
			}
			if (args[0].equals("dsprite")) {
				mapScene.removeSprite(Integer.parseInt(args[1]));
				continue;
			}
			/* --- sprite state --- */
			if (args[0].equals("control")) {
				mapScene.getSprite(Integer.parseInt(args[1])).setStill(ResourceManager.getStill(args[2]));
				continue;
			}
			if (args[0].equals("msprite")) {
				int first = Integer.parseInt(args[1]);
				int second = Integer.parseInt(args[2]);
				int third = Integer.parseInt(args[3]);
				byte facing = (byte) Integer.parseInt(args[4]);

				mapScene.getSprite(first).moveTo(second, third, facing);
				continue;
			}
			/* --- party --- */
			if (args[0].equals("aplayer")) {
				int id = Integer.parseInt(args[1]);/* BattleUnit id */

				// An id already in either list is ignored.
				if (indexOfPlayer(activePlayers, id) < 0 && indexOfPlayer(benchedPlayers, id) < 0) {
					activePlayers.addElement(new Fighter(id, false));
				}
				continue;
			}
			if (args[0].equals("dplayer")) {
				int id = Integer.parseInt(args[1]);
				int index;

				// Only the active list is searched; benched units stay.
				if (( index=indexOfPlayer(activePlayers, id)) >= 0) {
					activePlayers.removeElementAt(index);
				}
				continue;
			}
			if (args[0].equals("fplayer")) {
				int id = Integer.parseInt(args[1]);
				int index;

				if (( index=indexOfPlayer(activePlayers, id)) >= 0) {
					benchedPlayers.addElement((Fighter) activePlayers.elementAt(index));
					activePlayers.removeElementAt(index);
				}
				continue;
			}
			if (args[0].equals("jplayer")) {
				int id = Integer.parseInt(args[1]);
				int index;

				if (( index=indexOfPlayer(benchedPlayers, id)) >= 0) {
					activePlayers.addElement(benchedPlayers.elementAt(index));
					benchedPlayers.removeElementAt(index);
				}
				continue;
			}
			/* --- player appearance --- */
			if (args[0].equals("sanimation")) {
				Animation animation;

				// An unknown name changes neither the sprite nor animationName, so the saved name
				// stays loadable.
				if (( animation=ResourceManager.getAnimation(args[1])) != null) {
					mapScene.getSprite(0).setAnimation(animation);
					animationName = args[1];
				}
				continue;
			}
			if (args[0].equals("splayer")) {
				// Same "sprite_" prefix that createSprite loads images under.
				playerSprite = new StringBuffer("sprite_").append(args[1]).toString();
				mapScene.setPlayerSprite(playerSprite);
				continue;
			}
			/* --- party member state (args 1 and 2 apply to every active member) --- */
			if (args[0].equals("state")) {
				setPlayerPose(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
				continue;
			}
			/* --- scene transitions --- */
			if (args[0].equals("init")) {
				init();
				return;
			}
			if (args[0].equals("stage")) {
				switchScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]));/* second arg is the enter argument */
				continue;
			}
			if (args[0].equals("scene")) {
				loadScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
				continue;
			}
			/* --- timed cinematic screens --- */
			if (args[0].equals("black")) {
				// Arguments 2 and up are the message lines. The queue stays blocked until paint()
				// counts this down.
				blackFrames = Integer.parseInt(args[1]);/* durationFrames */
				blackText = args;
				blockDepth++;
				fadeDepth++;
				return;
			}
			/* --- save / load / restart --- */
			if (args[0].equals("save")) {
				// The result is ignored; a refused save does not stop the script.
				saveGame(Integer.parseInt(args[1]), (DataOutputStream) null);/* record */
				continue;
			}
			if (args[0].equals("load")) {
				loadGame(Integer.parseInt(args[1]), (DataInputStream) null);/* record */
				continue;
			}
			if (args[0].equals("reset")) {
				host.unloadEngine();
				return;
			}
			if (args[0].equals("shop")) {
				runShop(args);
				return;
			}
			/* --- party state --- */
			if (args[0].equals("magic")) {
				// Argument order: 1 is the add flag, 2 the character id, 3 the state value.
				setPlayerState(Integer.parseInt(args[2]), /* player id */
						args[1].equals("1"),  /* true adds the state, false removes it */
						Integer.parseInt(args[3]) /* state value */
						);
				continue;
			}
			if (args[0].equals("equip")) {
				int index;

				if (( index=indexOfPlayer(activePlayers, Integer.parseInt(args[1]))) == -1) {
					continue;
				}
				((Fighter) activePlayers.elementAt(index)).equip(ResourceManager.getItem(Integer.parseInt(args[2])), true);
				continue;
			}
			/* --- audio --- */
			if (args[0].equals("psound")) {
				MusicPlayer.getInstance().play(args[1], 
					Integer.parseInt(args[2]));
				continue;
			}
			if (args[0].equals("ssound")) {
				MusicPlayer.getInstance().stop();
				continue;
			}
			if (args[0].equals("csound")) {
				MusicPlayer.getInstance().playEffect(Integer.parseInt(args[1]));
				continue;
			}
			/* --- presentation --- */
			if (args[0].equals("delay")) {
				delayFrames = Integer.parseInt(args[1]);
				return;
			}
			if (args[0].equals("show")) {
				mapScene.getSprite(Integer.parseInt(args[1])).visible =  /* Whether the sprite object is visible. */
					args[2].equals("1");
				continue;
			}
			if (args[0].equals("film")) {
				filmMode = args[1].equals("1");
				continue;
			}
			if (args[0].equals("register")) {
				if ( GameUtils.readMemberName() == null) {
					// With no stored member name, queues a switch to scene 4 and ends this burst.
					scriptQueue.clear(); enqueue(new String[]{"stage", String.valueOf(4), "0"}, false);
					return;
				}
				continue;
			}
		}
	}
	/**
	 * Adds or removes one state of an active party character.
	 * @param id    character id
	 * @param set   true to put the state in a free slot, false to clear it
	 * @param state state value
	 */
	public final void setPlayerState(int id,boolean set,int state) {
		int pi;
		if ((pi=indexOfPlayer(activePlayers, id))==-1)return;
		Fighter unit=((Fighter)activePlayers.elementAt(pi));
		if (set) {
			int si;
			if ((si=indexOfState(unit.skills,0)) >= 0) {
				unit.skills[si]=(short) state;
			} 
		} else {
			int si;
			if ((si=indexOfState(unit.skills,state)) >= 0) {
				unit.skills[si]=0;
			} 
		}
		
	}
	/**
	 * Returns the first index holding the value, or -1.
	 */
	private static int indexOfState(short[] states,int state) {
		for(int i=0;i<states.length;i++) {
			if (states[i]==state) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * "fight": loads a fight scene and switches to it.
	 * Parameters: type, level, background, unit count, units..., and optional
	 * event scripts (queued before the scene is entered).
	 */
	private void runFight(String[] args) {
		
		fightType= Integer.parseInt(args[1]);
		fightLevel=Integer.parseInt(args[2]);
		fightScene.backgroundName = new StringBuffer("effect_").append(args[3]).toString();
		for (int i = 0; i < activePlayers.size(); i++) {
			fightScene.addFighter((Fighter) activePlayers.elementAt(i));
		}
		int count = Integer.parseInt(args[4]);
		for (int i = 0; i < count; i++) {
			fightScene.addFighter(new Fighter(Integer.parseInt(args[i + 5]), true));
		}
		if (args.length > count + 5) {
			Object[] parts;
			String[] queued =  (String[])(parts=GameUtils.parseRecords(args[count + 5], '&', '@'))[0];
			/* two optional script lists handed to the fight scene */
			for (int i = 0; i < queued.length; i++) {
				fightScene.preBattleScripts.push(queued[i]);
			}
			if (parts.length > 1) {
				String[] pending = (String[])parts[1];
				for (int i = 0; i < pending.length; i++) {
					fightScene.postBattleScripts.push(pending[i]);
				}
			}
		}
		// Holds the queue for 14 updates after the fight screen is entered.
		delayFrames = 14;
		switchScene(3, 0);/* scene index 3 is the fight screen */
	}
	/**
	 * "shop": flag 0 opens a buy list of the listed item ids; any other flag
	 * opens the sell list.
	 */
	private void runShop(String[] args) {
		// Example: {"shop","0","5","8"} opens a buy list of items 5 and 8.
		if (Integer.parseInt(args[1])==0) {
			shopScene.isBuying =true;
			int[] ids=new int[args.length-2];
			for(int i=2;i<args.length;i++) {
				ids[i-2]=Integer.parseInt(args[i]);
			}
			shopScene.itemIds=ids;
		} else {
			shopScene.isBuying =false;
		}
		switchScene(2, 0);
	}
	/**
	 * "state": sets values 3 and 5 of every active party member; -1 restores
	 * them from values 2 and 4.
	 * @param pose value for value 3
	 * @param frame value for value 5
	 */
	private void setPlayerPose(int pose, int frame) {
		for (int i = 0; i < activePlayers.size(); i++) {
			Fighter unit = (Fighter) activePlayers.elementAt(i);

			if (pose >= 0) {
				unit.setStat(3, 0, pose, true);
				if (pose >= 0) {
					unit.dead = false;
				} else {
					unit.dead = true;
				}
			}
			if (pose == -1) {
				unit.setStat(3, 0, unit.getStat(2, 3), true);
				unit.dead = false;
			}
			if (frame >= 0) {
				unit.setStat(5, 0, frame, true);
			}
			if (frame == -1) {
				unit.setStat(5, 0, unit.getStat(4, 3), true);
			}
		}
		
	}
	/** "scene": loads map data into the map view and queues the scene's script. */
	private void loadScene(int mapId, int x, int y, int step) {
		setBusy(true, 0);
		GameUtils.openResource("/scene.bin", mapId);
		mapScene.loadLayout(GameUtils.resourceStream, mapId, x, y, step);
		fadeActive = false;
		if (mapScene.pendingScript != null) {
			enqueue(mapScene.pendingScript, true);
		}
		/* release the resource buffer for the GC */
		GameUtils.resourceStream = null;
		System.gc();
		// Drops key presses made during loading.
		Input.consume();
		setBusy(false, 0);
	}
	/** Leaves the current scene and enters {@code scenes[index]} with the given enter argument. */
	public final void switchScene(int index, int value) {
		setBusy(scenes[index].showsLoading, 0);
		if (currentScene != -1) {
			scenes[currentScene].setActive(false, value);
		}
		scenes[index].enterArg = value;
		scenes[index].setActive(true, value);
		currentScene = index;
		Input.consume();
		setBusy(false, 0);
	}
	/** Script command "csprite": creates a sprite on the map from args 1..16 and
	   loads its images from "/sprite.bin". */
	private void createSprite(String[] args) {
		int id = Integer.parseInt(args[1]);
		String label = args[2];/*Object's name*/
		int x = Integer.parseInt(args[3]);
		int y = Integer.parseInt(args[4]);
		byte layer = (byte) Integer.parseInt(args[5]);
		byte propertyId = (byte) Integer.parseInt(args[6]);
		byte visibility = (byte) Integer.parseInt(args[7]);
		byte triggerId = (byte) Integer.parseInt(args[8]);
		Animation animation = ResourceManager.getAnimation(args[9]);
		String spriteName = new StringBuffer("sprite_").append(args[10]).toString();
		StillMode still = ResourceManager.getStill(args[11]);
		ObjectList states = (ObjectList) actionSlots[Integer.parseInt(args[12])];/*action slot of the command list*/
		byte stateId = (byte) Integer.parseInt(args[13]);
		Object[] scriptArgs = (Object[]) actionSlots[Integer.parseInt(args[14])];/*action slot of the script arguments*/
		mapScene.spriteNames.addElement(spriteName);
		ResourceManager.loadSprite("/sprite.bin", spriteName, Integer.parseInt(args[15]),Integer.parseInt(args[16]));
		
		UnitList sprite = new UnitList(id, label, x, y, layer, propertyId, visibility, triggerId, animation,
				spriteName, still, states, stateId, scriptArgs);
		sprite.place(mapScene.cameraX, mapScene.cameraY, mapScene.tileSize);
		mapScene.addSprite(sprite);
	}
	/**
	 * Opens the dialog box for the "say", "choose" and "info" script
	 * instructions; the speaker's name comes from sprite {@code index} when it is
	 * >= 0.
	 */
	public final void showMessage(int index, String text, String choice, boolean compact) {
		String speaker = index >= 0 ? mapScene.getSprite(index).displayName : null;
		messages.open(speaker, text, choice, compact);
		this.busy = true;
	}
	/** Writes a save-stream: the two party vectors, resource manager state,
	   money, player animation/sprite, difficulty and the player's map position.
	   With a given stream returns true after the status data; with a null stream
	   stores the data in record {@code slot} and updates the time record. */
	public final boolean saveGame(int slot, DataOutputStream stream) {
		UnitList lead = mapScene.getSprite(0);

		/* saving is refused where the map forbids it or the player stands on a listed cell */
		if (!mapScene.saveAllowed) {
			return false;
		}
		for (int i = 0; i < mapScene.trail.length / 2; i++) {
			if (lead.posX == mapScene.trail[i * 2] && lead.posY == mapScene.trail[i * 2 + 1]) {
				return false;
			}
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
		DataOutputStream out = stream != null ? stream : new DataOutputStream(buffer);
		try {
			Vector[] groups = { activePlayers, benchedPlayers };
			for (int i = 0; i < groups.length; i++) {
				out.writeInt(groups[i].size());
				for (int j = 0; j < groups[i].size(); j++) {
					Fighter unit = (Fighter) groups[i].elementAt(j);
					out.writeInt(unit.id);
					unit.writeTo(out);
				}
			}
			ResourceManager.saveState(out, stream != null);
			ResourceManager.saveCache(out, stream != null);
			out.writeInt(money);
			out.writeUTF(animationName);/* The current animation name used by the playable character*/
			out.writeUTF(playerSprite);/*playerSprite*/
			out.writeByte(difficulty);/*The difficulty level value of the game. */
			out.writeInt(mapScene.mapId);/*The current map ID.*/
			out.writeInt(lead.posX);/* player grid x  */
			out.writeInt(lead.posY);/* player grid y  */
			out.writeInt(lead.facing);/* player sprite facing */
			out.writeInt(mapScene.viewMode);/* map layout type*/
			if (stream != null) {
				ResourceManager.saveStatus(stream);
				return true;
			}
			ResourceManager.saveStatus((DataOutputStream) null);
			byte[] bytes = buffer.toByteArray();
			// Record name is "record" plus slot. Slots 1..3 map to time slots 0..2.
			if (!GameUtils.saveRecord(new StringBuffer("record").append(slot).toString(), bytes, bytes.length)) {
				return false;
			}
			if (!saveTimestamp(slot - 1)) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/** Inverse of {@link #saveGame}; with a null stream it reads record
	   {@code slot} and re-enters the saved scene on the map view. */
	public final boolean loadGame(int slot, DataInputStream stream) {
		try {
			// An unreadable time record blocks the load before any state changes.
			if (!loadTimestamp(slot - 1) && stream == null) {
				return false;
			}
			DataInputStream in = stream != null ? stream : new DataInputStream(
					new ByteArrayInputStream(GameUtils.loadRecord(new StringBuffer("record").append(slot).toString())));
			Vector[] groups = { activePlayers, benchedPlayers };
			for (int i = 0; i < groups.length; i++) {
				int count = in.readInt();

				// Each list is emptied before its saved units are read.
				groups[i].removeAllElements();
				for (int j = 0; j < count; j++) {
					Fighter unit;

					(unit = new Fighter( in.readInt(), false)).readFrom(in);
					groups[i].addElement(unit);
				}
			}
			ResourceManager.loadState(in, stream != null);
			ResourceManager.loadCache(in, stream != null);
			money = in.readInt();
			animationName = in.readUTF();
			playerSprite = in.readUTF();
			difficulty = in.readByte();
			sceneMap = in.readInt();
			sceneX = in.readInt();
			sceneY = in.readInt();
			sceneStep = in.readInt();
			sceneMode = in.readInt();
			if (stream != null) {
				ResourceManager.loadStatus(in);
				return true;
			}
			switchScene(4, 0);
			loadScene(sceneMap, sceneX, sceneY, sceneStep);
			// Assigned after loadScene, so the saved mode is the one left in place.
			mapScene.viewMode = sceneMode;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * Stores the current elapsed time in the given slot and writes all three
	 * slots to the "time" record.
	 */
	private boolean saveTimestamp(int slot) {
		timeSlots[slot] = GameUtils.getElapsed();
		GameUtils.setElapsedBase(timeSlots[slot]);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < timeSlots.length; i++) {
			String timeText = String.valueOf(timeSlots[i]);
			for (int j = 0; j < 10 - timeText.length(); j++) {
				buffer.append('0');
			}
			buffer.append(timeText);
		}
		byte[] bytes = buffer.toString().getBytes();
		if (GameUtils.saveRecord("time", bytes, bytes.length)) {
			return true;
		}
		return false;
	}
	/**
	 * Fills the three timestamp slots from the record (zero-padded 10-digit
	 * entries); with a valid {@code slot} (>= 0) the elapsed base is set to that
	 * slot's value, otherwise to 0.
	 * @return whether the record was readable
	 */
	private boolean loadTimestamp(int slot) {
		byte[] data = GameUtils.loadRecord("time");
		int[] stored = new int[timeSlots.length];
		try {
			String text = new String(data);
			for (int i = 0; i < timeSlots.length; i++) {
				stored[i] = Integer.parseInt(text.substring(i * 10, i * 10 + 10));
			}
			if (slot >= 0) {
				GameUtils.setElapsedBase(timeSlots[slot]);
			} else {
				GameUtils.setElapsedBase(0);
			}
			for (int i = 0; i < timeSlots.length; i++) {
				if (stored[i] != 0) {
					timeSlots[i] = stored[i];
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * Once per script run, passes {@code value} to sprite {@code index} as its
	 * frame if the sprite has script arguments.
	 */
	public final void triggerEffect(int index, int value) {
		if (!eventFired) {
			eventFired = true;
			UnitList sprite;

			if (( sprite=mapScene.getSprite(index)).scriptArgs != null && sprite.scriptArgs.length > 0) {
				sprite.restartAction((byte) value);
			}
		}
	}
	public final void clearMap() {
		mapScene.clear();
	}
	/** Finds an event at the cell and runs it; returns true if it blocked. */
	public final boolean runEvent(int x, int y) {
		enqueue(mapScene.findEvent(x, y), false);
		scriptAdvanced = false;
		runScript();
		if (scriptAdvanced) {
			return true;
		} else {
			return false;
		}
	}
	public final int getLeadStat() {
		return mapScene.getSprite(0).leadStat;
	}
	/** Resets the map scene. */
	public final void resetScene() {
		mapScene.reset();
	}
	/** One frame of engine logic: delays, queue, fade, active scene, dialog box. */
	public final void update() {
		busy = blockDepth > 0;
		if (delayFrames > 0) {
			delayFrames--;
		}
		if (!busy && delayFrames == 0 && scriptQueue.size > 0) {
			eventFired = false;
			runScript();
		}
		if (fadeDepth > 0 && !fadeActive) {
			mapScene.setRunning(false);
			fadeActive = true;
		}
		if (fadeDepth == 0 && fadeActive) {
			mapScene.setRunning(true);
			fadeActive = false;
		}
		for (int i = 0; i < scenes.length; i++) {
			if (scenes[i] != null && ( scenes[i]).active) {
				( scenes[i]).update();
			}
		}
		messages.update();
	}
	public final void paint(Graphics g) {
		// Fixed 128x160 screen.
		g.setClip(0, 0, 128, 160);
		for (int i = 0; i < scenes.length; i++) {
			if (scenes[i] != null && ( scenes[i]).active) {
				( scenes[i]).paint(g);
			}
		}
		/* film-mode letterbox bars slide in/out in up to 7 steps */
		if (filmMode) {
			filmOffset++;
		} else {
			filmOffset--;
		}
		filmOffset = GameUtils.clamp(filmOffset, 7);
		if (filmOffset > 0) {
			// 3 pixels per step, so 7 steps give 21-pixel bars top and bottom.
			int bar = filmOffset * 3;
			g.setColor(0);
			g.fillRect(0, 0, 128, bar);
			g.fillRect(0, 160 - bar, 128, bar);
		}
		messages.paint(g);
		/* timed message screen drawn over the current scene */
		if (blackFrames > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
			g.setColor(16777215);
			// Lines are 16 pixels apart, but the block is centred on 18 per line. For example, two
			// lines start at y = (160 - 36) / 2 = 62.
			int lineHeight = 18 * (blackText.length - 2);
			for (int i = 2; i < blackText.length; i++) {
				GameUtils.drawText(blackText[i], 999, 0,0, g,(128 - GameUtils.stringWidth(blackText[i])) / 2, (160 - lineHeight) / 2 + (i - 2) * 16);
			}
			if (--blackFrames <= 0) {
				blockDepth--;
				fadeDepth--;
				blackText = null;
			}
			return;
		}
	}
}
