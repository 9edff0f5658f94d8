/*
 * Builds a combatant from its unit record and keeps its 19 x 5 stat table consistent: the
 * effective column is recomputed and HP and MP are clamped. Equipment, items, skills and attacks
 * all go through one change path that records hpDelta and mpDelta. Party members round-trip
 * through write and read, which rebuild the record defaults from the id and then overwrite the
 * changing state. Painting plays a short shake pose, and isReady lets the battle wait for it to
 * end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy. Its data comes from the unit record ResourceManager.getUnit(id)
 * (layout in src/main/data/property.bin.2-units.txt): record 0 "id name job faceIndex spriteName",
 * record 1 column 0 of stats rows 0..18, record 2 skills, record 3 drops (item id, % chance pairs).
 * Stats rows: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 magic, 8 defence,
 * 9 magic defence, 10 speed, 11 critical %, 12 evasion %, 13 flee %, 18 coins. Columns: 0 base,
 * 1 bonus, 2 percent, 3 effective = (c0 + c1) * c2 / 100, 4 counter (row 1 exp, row 10 turn).
 */
public final class Fighter {
	/** Skill slots of a party member; the free ones are 0. */
	private static final int SKILL_SLOTS = 16;
	/** Ticks a hit pose lasts. */
	private static final int POSE_TICKS = 8;

	public int id;
	/** The opposing side: enemies in a fight, the other player's units in a duel. */
	public boolean isEnemy;
	public boolean dead;
	public boolean active;
	public boolean fled;
	/** Drawn by paint. */
	public boolean onField = true;
	/** Index in the battle's unit list. */
	public int uid;
	public int lane;
	/** Foot point (bottom centre) of the sprite. */
	public int posX;
	public int posY;
	/** Shake offsets of the pose animation. */
	public int shakeX;
	public int shakeY;
	/** Frame of "charface". */
	public int faceIndex;
	public String name;
	/** "fighter_N" = /fighter/N.png. */
	public String spriteName;
	/** Index of GameConstants.jobNames; 0 for enemies. */
	public int job;
	public int[][] stats = new int[19][5];
	/** Item ids in the slots 武 头 身 手 饰 (item type - 10); 0 = empty. */
	public short[] equipment = new short[5];
	/** Party: learned skill ids. Enemies: AI list (0 attack, id spell, -n one of the next n). */
	public short[] skills;
	public int skillIndex;
	/** Pairs of item id and % chance; may be null. */
	public short[] drops;
	/**
	 * HP gained (positive) or lost (negative) since the last refresh, summed over every change
	 * actually applied.
	 */
	public int hpDelta;
	/**
	 * MP gained or lost since the last refresh, summed the same way.
	 */
	public int mpDelta;
	/** Duel command: type, target uid (-1 own side, -2 other side), dead targets 0/1, item id. */
	public int[] actions = new int[4];
	/** Attack effect id - 1 in the duel. */
	public int skillLevel;
	/** Duel label. */
	public String tag;
	/** List a menu pushes when this unit is confirmed (-1 none). */
	public byte target;
	/**
	 * The current pose; paint resets it to 0 when its ticks run out.
	 */
	private int pose;
	/**
	 * Paint frames left in the pose; each paint call takes one.
	 */
	private int poseTicks;
	/**
	 * Calls of isReady left before it reports ready, even if the pose has not been painted out; it
	 * starts at twice the pose length.
	 */
	private int readyWait;

	public Fighter(int id, boolean isEnemy) {
		this.id = id;
		this.isEnemy = isEnemy;
		Object[] rec = ResourceManager.getUnit(id);
		String[] head = field(rec, 0);
		// Missing record fields fall back to defaults: the id as name, "fighter_" + id as sprite,
		// and 0 for numbers.
		name = head != null && head.length > 1 ? head[1] : String.valueOf(id);
		job = number(head, 2);
		faceIndex = number(head, 3);
		spriteName = head != null && head.length > 4 ? head[4] : "fighter_" + id;
		String[] base = field(rec, 1);
		// Only the base column comes from the record. Every percent column starts at 100, so the
		// effective value equals base + bonus until a percent changes.
		for (int i = 0; i < stats.length; i++) {
			stats[i][0] = number(base, i);
			stats[i][2] = 100;
		}
		// every unit needs a nonzero maximum for the stat bars
		if (stats[2][0] < 1) {
			stats[2][0] = 1;
		}
		if (stats[4][0] < 1) {
			stats[4][0] = 1;
		}
		if (!isEnemy) {
			// Party members keep, in row 1 column 0, the value upgradeCost gives for their level.
			stats[1][0] = GameUtils.upgradeCost(stats[0][0]);
		}
		recompute();
		// recompute has already run, so HP and MP start full at the effective maximum: a base max
		// HP of 40 gives HP 40.
		stats[3][0] = stats[2][3];
		stats[5][0] = stats[4][3];
		short[] list = shorts(field(rec, 2));
		if (isEnemy) {
			// An enemy without a skill list gets a single 0 entry, which its AI list reads as a
			// plain attack.
			skills = list != null ? list : new short[1];
			skillLevel = 1;
		} else {
			skills = new short[SKILL_SLOTS];
			// Ids of 0 or less are dropped and the rest are packed to the front; ids past the 16th
			// are ignored.
			for (int i = 0, n = 0; list != null && i < list.length && n < SKILL_SLOTS; i++) {
				if (list[i] > 0) {
					skills[n++] = list[i];
				}
			}
			skillLevel = 4;
		}
		drops = shorts(field(rec, 3));
	}

	private static String[] field(Object[] rec, int i) {
		// Field i of the record as a token array, or null when the record or the field is missing.
		return rec != null && i < rec.length ? (String[]) rec[i] : null;
	}

	private static int number(String[] f, int i) {
		// A missing token reads as 0. A token that is not a number makes parseInt throw
		// NumberFormatException.
		return f != null && i < f.length ? Integer.parseInt(f[i]) : 0;
	}

	private static short[] shorts(String[] f) {
		if (f == null) {
			return null;
		}
		short[] a = new short[f.length];
		for (int i = 0; i < f.length; i++) {
			// The cast keeps only the low 16 bits.
			a[i] = (short) Integer.parseInt(f[i]);
		}
		return a;
	}

	/**
	 * Reads what write wrote. The id comes first so the constructor can restore the record
	 * defaults; readFrom then overwrites the state.
	 */
	public static Fighter read(DataInputStream in) throws IOException {
		Fighter f = new Fighter(in.readInt(), false);
		f.readFrom(in);
		return f;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(id);
		writeTo(out);
	}

	/** Stats, equipment, skills and dead; name, sprite, face and job come from the id. */
	public void writeTo(DataOutputStream out) throws IOException {
		// The row count goes first so readFrom can size the table; each row has a fixed 5 columns.
		out.writeInt(stats.length);
		for (int i = 0; i < stats.length; i++) {
			for (int j = 0; j < 5; j++) {
				out.writeInt(stats[i][j]);
			}
		}
		writeShorts(out, equipment);
		writeShorts(out, skills);
		out.writeBoolean(dead);
	}

	/** Does not equip: item equipped counts are restored with the inventory. */
	public void readFrom(DataInputStream in) throws IOException {
		// The table is replaced, so its size follows the saved row count.
		stats = new int[in.readInt()][5];
		for (int i = 0; i < stats.length; i++) {
			for (int j = 0; j < 5; j++) {
				stats[i][j] = in.readInt();
			}
		}
		equipment = readShorts(in);
		skills = readShorts(in);
		dead = in.readBoolean();
		// A fallen member stays off the field after loading.
		onField = !dead;
	}

	private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
		// Length-prefixed, so readShorts rebuilds an array of the same size.
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] a = new short[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	public int getStat(int stat, int col) {
		return stats[stat][col];
	}

	/** The effective value (column 3). */
	public int getStat(int stat) {
		return stats[stat][3];
	}

	/** set: assign, else add. HP and MP stay within 0..max. */
	public void setStat(int stat, int col, int value, boolean set) {
		int[] s = stats[stat];
		s[col] = set ? value : s[col] + value;
		// Only a change to base, bonus or percent refreshes the effective column. A write to
		// column 3 or 4 stays as written until the next recompute.
		if (col < 3) {
			// Example: base 20, bonus 5 and percent 150 give 25 * 150 / 100 = 37, since integer
			// division drops the half.
			s[3] = (s[0] + s[1]) * s[2] / 100;
		}
		// Clamping after every change keeps HP and MP valid even when a maximum drops.
		clamp();
	}

	/** Column 3 of every row, then HP/MP within their maximum. */
	private void recompute() {
		for (int i = 0; i < stats.length; i++) {
			int[] s = stats[i];
			s[3] = (s[0] + s[1]) * s[2] / 100;
		}
		clamp();
	}

	private void clamp() {
		// Checks rows 3 and 5 (HP, MP), each against the effective value of the row before it (max
		// HP, max MP); only column 0 is clamped.
		for (int i = 3; i <= 5; i += 2) {
			int max = stats[i - 1][3];
			if (stats[i][0] > max) {
				stats[i][0] = max;
			}
			if (stats[i][0] < 0) {
				stats[i][0] = 0;
			}
		}
	}

	/**
	 * Puts on (or takes off) an equipment item (types 10..14) and keeps Item.limit and the
	 * bonuses in step. Item params: {0, job, 0, row, bonus, row, bonus, ...}, bonus to column 1.
	 * A null item or one not worn is ignored.
	 */
	public void equip(Item item, boolean on) {
		if (item == null || item.type < 10 || item.type > 14) {
			return;
		}
		int slot = item.type - 10;
		if (on) {
			// An occupied slot is emptied first through this same method, so the old item's limit
			// and bonuses are undone before the new ones apply.
			if (equipment[slot] != 0) {
				equip(ResourceManager.getItem(equipment[slot]), false);
			}
			equipment[slot] = (short) item.id;
			++item.limit;
		} else {
			if (equipment[slot] != item.id) {
				return;
			}
			equipment[slot] = 0;
			--item.limit;
		}
		short[] p = item.params;
		// Reads pairs from index 3 on. params {0, 1, 0, 6, 5} add 5 to the attack bonus (row 6,
		// column 1), and taking the item off subtracts the same 5.
		for (int i = 3; p != null && i + 1 < p.length; i += 2) {
			stats[p[i]][1] += on ? p[i + 1] : -p[i + 1];
		}
		// recompute refreshes every effective value and re-clamps, so removing a max-HP bonus can
		// lower the current HP.
		recompute();
	}

	/** Consumables: types 0..3 (odd = all, 2/3 = the fallen), params {hp, mp}. */
	public void useItem(Item item) {
		// Missing params read as 0, so an item with a single param restores no MP.
		restore(item.type, param(item, 0), param(item, 1));
	}

	/**
	 * Skills: params {power, effectId, mpCost}; the caller pays the cost. Types 20..23 heal (or
	 * revive) by power + half the caster's magic; higher types hurt by power + caster magic -
	 * half the magic defence.
	 */
	public void applySkill(Fighter caster, Item skill) {
		int kind = skill.type - 20;
		if (kind > 3) {
			// Example: power 30, caster magic 20 and target magic defence 10 give 30 + 20 - 5 = 45
			// damage. hurt raises any result below 1 to 1.
			hurt(param(skill, 0) + caster.getStat(7) - getStat(9) / 2);
		} else {
			// A heal adds half the caster's magic and never touches MP: power 30 with magic 21
			// restores 30 + 10 = 40.
			restore(kind, param(skill, 0) + caster.getStat(7) / 2, 0);
		}
	}

	/** hit 1 normal, 2 or 3 critical (one and a half times the damage). */
	public void receiveAttack(Fighter attacker, int hit) {
		// Attack minus half the defence: 20 - 15/2 = 13.
		int damage = attacker.getStat(6) - getStat(8) / 2;
		if (hit >= 2) {
			// A critical hit first raises a result below 1 to 1, so it deals at least 1 * 3 / 2 =
			// 1; a 13-point hit becomes 19.
			damage = Math.max(damage, 1) * 3 / 2;
		}
		hurt(damage);
	}

	private static int param(Item item, int i) {
		return item.params != null && i < item.params.length ? item.params[i] : 0;
	}

	private void hurt(int damage) {
		// Every hit costs at least 1 HP.
		if (damage < 1) {
			damage = 1;
		}
		// The delta is the change actually made after clamping, so 50 damage to a unit with 10 HP
		// adds -10.
		hpDelta += change(3, -damage);
	}

	/** kind % 4 > 1 revives the fallen; the others only help the living. */
	private void restore(int kind, int hp, int mp) {
		boolean revive = kind % 4 > 1;
		// A revive skips the living, and a heal or MP restore skips the fallen.
		if (dead != revive) {
			return;
		}
		if (revive) {
			dead = false;
			onField = true;
			// A revival always leaves at least 1 HP.
			hp = Math.max(hp, 1);
		}
		hpDelta += change(3, hp);
		mpDelta += change(5, mp);
	}

	private int change(int stat, int amount) {
		// Adds through setStat, which clamps, then returns the real difference.
		int old = stats[stat][0];
		setStat(stat, 0, amount, false);
		return stats[stat][0] - old;
	}

	/** true at battle start: also back on the field unless fallen. */
	public void refresh(boolean battleStart) {
		setPose(0);
		hpDelta = 0;
		mpDelta = 0;
		if (battleStart) {
			// Units are put back on the field only at battle start, and only if they are alive.
			onField = !dead;
		}
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/** 0 idle; others shake for a few ticks (3 hit, 4 critical hit, which also blinks). */
	public void setPose(int p) {
		pose = p;
		// Any pose other than 0 lasts 8 ticks. readyWait then starts at 16, so isReady can give up
		// if paint stops counting the pose down.
		poseTicks = p == 0 ? 0 : POSE_TICKS;
		readyWait = 2 * poseTicks;
		shakeX = 0;
		shakeY = 0;
	}

	/** The pose has ended; also true after a while when the unit is not painted. */
	public boolean isReady() {
		// Each call counts down, so a unit that is never painted still turns ready after 16 calls.
		if (readyWait > 0) {
			--readyWait;
		}
		return poseTicks <= 0 || readyWait <= 0;
	}

	/** Draws the sprite with its bottom centre at the foot point and advances the pose. */
	public void paint(Graphics g) {
		if (poseTicks > 0) {
			--poseTicks;
			// The shake is the pose number held within 1..4 pixels. It changes sign each tick and
			// returns to 0 on the last tick: pose 3 gives -3, +3, -3, … and then 0.
			int amount = Math.min(Math.max(pose, 1), 4);
			shakeX = poseTicks == 0 ? 0 : (poseTicks % 2 == 0 ? amount : -amount);
			if (poseTicks == 0) {
				pose = 0;
			}
		}
		Sprite sprite = ResourceManager.getSprite(spriteName);
		// Pose 4 hides the sprite on two ticks out of every four, which makes it blink.
		if (!onField || sprite == null || pose == 4 && poseTicks % 4 >= 2) {
			return;
		}
		// From the foot point to the top-left corner: half the width to the left and the full
		// height up, plus the shake.
		sprite.draw(g, posX + shakeX - sprite.getWidth() / 2, posY + shakeY - sprite.getHeight());
	}
}
