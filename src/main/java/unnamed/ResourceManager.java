/*
 * Holds every loaded game resource in static tables: named sprites, a registry of animations and
 * control modes, event scripts, effect definitions with their sheets, unit records and items.
 * Loaders parse streams through the GameUtils readers and fill the tables. The getters then read
 * them with range checks that turn unknown numbers into null or 0. Items live both in a hash keyed
 * by id and in a list sorted by id, and putItem changes both together. saveState writes the item
 * definitions added at run time and the per-item counts, and loadState reads them back in the same
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 资源管理：图片、事件、物品、特效、单位数据与注册表（全部静态）
public final class ResourceManager {
	// 名称 -> Sprite
	private static Hashtable sprites = new Hashtable();
	// 名称 -> Animation 或 StillMode
	private static Hashtable registry = new Hashtable();
	// 事件脚本，下标为事件号
	private static Object[] events = new Object[0];
	// 编号 -> Item
	private static Hashtable items = new Hashtable();
	// 全部物品，按编号排序
	private static Vector itemList = new Vector();
	// 运行中存入的物品定义（存档时保存）
	private static Vector storedItems = new Vector();
	// 特效图表：记录 k = {文件号, 帧宽, 帧高}
	private static Object[] sheets = new Object[0];
	// 已载入的特效图表
	private static Sprite[] sheetSprites = new Sprite[0];
	// 特效 e: {origin, anchor}，每步的值，每步的图块 (每 5 字节一组)
	private static int[][] effectHeads = new int[0][];
	/**
	 * The three effect arrays are indexed in parallel by effect number; an effect whose record was
	 * missing keeps null in all three.
	 */
	private static int[][] effectValues = new int[0][];
	private static byte[][][] effectData = new byte[0][][];
	// 单位记录（GameUtils.readArray 的结果）
	private static Object[] units = new Object[0];

	private ResourceManager() {
	}

	// ---- 图片 ----

	// 按名称查找，未载入时为 null
	public static Sprite getSprite(String name) {
		// Hashtable.get throws on a null key, so a null name is answered here without a lookup.
		return name == null ? null : (Sprite) sprites.get(name);
	}

	// 载入并切成 frameW x frameH 的帧；已载入时直接返回
	public static Sprite loadSprite(String path, String name, int frameW, int frameH) {
		return open(path, name, frameW, frameH, 1);
	}

	// 整张图为一帧
	public static Sprite load(String path, String name) {
		return open(path, name, 0, 0, 1);
	}

	// 横向排列的 frames 帧
	public static Sprite load(String path, String name, int frames) {
		return open(path, name, 0, 0, frames);
	}

	// 帧宽为 0 时取图宽 / frames，帧高为 0 时取图高。图片缺失时返回 null
	private static Sprite open(String path, String name, int frameW, int frameH, int frames) {
		// The cache is keyed by name only, so a later call with the same name but other frame
		// sizes gets the first Sprite back unchanged.
		Sprite sprite = getSprite(name);
		if (sprite != null) {
			return sprite;
		}
		// MapScene 可能正在读 resourceStream，用完放回
		DataInputStream saved = GameUtils.resourceStream;
		int savedNumber = GameUtils.currentResource;
		try {
			// ".bin" 路径按名称的数字后缀打开编号文件，如 "/sprite.bin" + "sprite_12" -> /sprite/12.png
			GameUtils.openResource(path, path.endsWith(".bin") ? GameUtils.parseSuffixNumber(name) : -1);
			// Decodes from the stream that openResource left in GameUtils.resourceStream.
			Image image = Image.createImage(GameUtils.resourceStream);
			GameUtils.resourceStream.close();
			// Example: a 96x32 image loaded with frames 3 and both sizes 0 gives 32x32 frames.
			sprite = new Sprite(image, frameW > 0 ? frameW : image.getWidth() / frames, frameH > 0 ? frameH : image.getHeight());
			sprites.put(name, sprite);
		}
		catch (Exception e) {
			// A failure, such as a missing file, caches nothing, so the next call with this name
			// tries again.
			sprite = null;
		}
		// The saved stream and number are put back on both the success and the failure path,
		// because opening this image replaced them.
		GameUtils.resourceStream = saved;
		GameUtils.currentResource = savedNumber;
		return sprite;
	}

	// 释放；null 或未知名称无事
	public static void unload(String name) {
		if (name != null) {
			sprites.remove(name);
		}
	}

	// 卸载引擎：清空全部（下次 init 重新载入）
	public static void clear() {
		sprites.clear();
		registry.clear();
		items.clear();
		itemList.removeAllElements();
		storedItems.removeAllElements();
		events = new Object[0];
		// Sheet records stay loaded, so sheetSprites keeps the same length and getEffectSprite
		// indexes still fit; each sheet image is loaded again on its next use.
		sheetSprites = new Sprite[sheetSprites.length];
	}

	// ---- 注册表 ----

	public static void register(String name, Object value) {
		// A later register with the same name replaces the earlier entry.
		registry.put(name, value);
	}

	// 未知名称为 null
	public static Animation getAnimation(String name) {
		Object o = registry.get(name);
		// A name registered with the other kind of object also gives null.
		return o instanceof Animation ? (Animation) o : null;
	}

	public static StillMode getStill(String name) {
		Object o = registry.get(name);
		return o instanceof StillMode ? (StillMode) o : null;
	}

	// ---- 事件 ----

	// /event.bin："E;"，然后 E 个脚本串（readArray）
	public static void loadEvents(DataInputStream in) {
		// Only the first number of the count line is used; a missing line leaves no events.
		int[] count = GameUtils.readIntArray(in);
		events = new Object[count == null ? 0 : count[0]];
		for (int i = 0; i < events.length; i++) {
			events[i] = GameUtils.readArray(in);
		}
	}

	// Object[]，元素为 String[] 指令；空或未知为 null
	public static Object[] getEvent(int n) {
		// An out-of-range n gives null instead of an exception.
		return n >= 0 && n < events.length ? (Object[]) events[n] : null;
	}

	// ---- 特效与单位 ----

	// /property.bin：特效图表，"N;"，N 个特效串，然后 "M;" 与 M 个单位串
	public static void loadProperties(DataInputStream in) {
		// A missing sheet table becomes an empty array, so the lengths below are 0 rather than a
		// null dereference.
		sheets = GameUtils.readArray(in);
		if (sheets == null) {
			sheets = new Object[0];
		}
		sheetSprites = new Sprite[sheets.length];
		int[] count = GameUtils.readIntArray(in);
		int n = count == null ? 0 : count[0];
		effectHeads = new int[n][];
		effectValues = new int[n][];
		effectData = new byte[n][][];
		for (int e = 0; e < n; e++) {
			Object[] records = GameUtils.readArray(in);
			// A missing record leaves all three slots of this effect null, which hasEffect then
			// reports as unknown.
			if (records == null) {
				continue;
			}
			// 记录 0 = "origin anchor"，其后每步一条 "value [sheet frame dx dy layer]..."
			String[] head = (String[]) records[0];
			// Example: a head of {"0","1"} gives origin 0 and anchor 1.
			effectHeads[e] = new int[] { Integer.parseInt(head[0]), Integer.parseInt(head[1]) };
			// Record 0 is the head, so an effect with R records has R - 1 steps.
			effectValues[e] = new int[records.length - 1];
			effectData[e] = new byte[records.length - 1][];
			for (int s = 1; s < records.length; s++) {
				String[] fields = (String[]) records[s];
				effectValues[e][s - 1] = Integer.parseInt(fields[0]);
				byte[] data = new byte[fields.length - 1];
				for (int i = 1; i < fields.length; i++) {
					// Each number is cut to a byte, so values outside -128..127 wrap; for example,
					// 200 becomes -56.
					data[i - 1] = (byte) Integer.parseInt(fields[i]);
				}
				effectData[e][s - 1] = data;
			}
		}
		count = GameUtils.readIntArray(in);
		// The unit list follows the effects in the same stream, so every effect record must be
		// read first.
		units = new Object[count == null ? 0 : count[0]];
		for (int i = 0; i < units.length; i++) {
			units[i] = GameUtils.readArray(in);
		}
	}

	private static boolean hasEffect(int effect) {
		// Only the head slot is checked, because loadProperties fills all three arrays for an
		// effect together or leaves all of them null.
		return effect >= 0 && effect < effectHeads.length && effectHeads[effect] != null;
	}

	// 特效的步数，未知为 0
	public static int getStepCount(int effect) {
		return hasEffect(effect) ? effectValues[effect].length : 0;
	}

	// 0 = 相对第一个目标，其他 = 相对屏幕
	public static int getEffectOrigin(int effect) {
		return hasEffect(effect) ? effectHeads[effect][0] : 0;
	}

	// 0 = 纵向取中心，其他 = 取脚下
	public static int getEffectAnchor(int effect) {
		return hasEffect(effect) ? effectHeads[effect][1] : 0;
	}

	// 该步的图块：每 5 字节 = 图表号, 帧, dx, dy, 层
	public static byte[] getEffectData(int effect, int step) {
		return hasEffect(effect) && step >= 0 && step < effectData[effect].length ? effectData[effect][step] : null;
	}

	// >0 屏幕效果，<0 目标姿势 -v，0 无
	public static int getEffectValue(int effect, int step) {
		return hasEffect(effect) && step >= 0 && step < effectValues[effect].length ? effectValues[effect][step] : 0;
	}

	// 图表 k 的 Sprite，首次使用时从 /effect/<文件号>.png 载入
	public static Sprite getEffectSprite(int sheet) {
		// sheet must be below the number of sheet records, since this index is not range-checked.
		if (sheetSprites[sheet] == null) {
			String[] record = (String[]) sheets[sheet];
			// A failed load stores null, so the next call tries to load again.
			sheetSprites[sheet] = loadSprite("/effect.bin", "fx_" + record[0], Integer.parseInt(record[1]), Integer.parseInt(record[2]));
		}
		return sheetSprites[sheet];
	}

	// 记录 0 字段 0 为 id 的单位记录，没有则为 null
	public static Object[] getUnit(int id) {
		for (int i = 0; i < units.length; i++) {
			Object[] unit = (Object[]) units[i];
			// Linear search that parses the id string on every call; if ids repeat, the first
			// match wins.
			if (unit != null && Integer.parseInt(((String[]) unit[0])[0]) == id) {
				return unit;
			}
		}
		return null;
	}

	// ---- 物品 ----

	// /item.bin："N;"，然后 N 个物品，每个 5 个串（格式见 readItem）
	public static void loadItems(DataInputStream in) {
		// A missing count line loads nothing.
		int[] count = GameUtils.readIntArray(in);
		for (int i = 0; count != null && i < count[0]; i++) {
			putItem(readItem(in));
		}
	}

	// 一个物品：“id type price;”，名称，说明，图标 "i0 i1 star;"，参数 "p0 p1 ...;"
	public static Item readItem(DataInputStream in) {
		int[] head = GameUtils.readIntArray(in);
		String name = GameUtils.readString(in);
		String description = GameUtils.readString(in);
		short[] icons = GameUtils.readShortArray(in);
		short[] params = GameUtils.readShortArray(in);
		// head must hold id, type and price. A missing description becomes an empty string, while
		// a missing name stays null.
		return new Item(head[0], (byte) head[1], name, description == null ? "" : description, (short) head[2], icons, params);
	}

	// 运行中加入的定义，会随存档保存
	public static void storeItem(Item item) {
		// putItem first drops any older definition with this id from storedItems, so the save
		// holds one entry per id.
		putItem(item);
		storedItems.addElement(item);
	}

	// 加入或替换，保持按编号排序
	private static void putItem(Item item) {
		// The new object does not take over the replaced one's count or limit.
		Item old = getItem(item.id);
		if (old != null) {
			itemList.removeElement(old);
			storedItems.removeElement(old);
		}
		items.put(new Integer(item.id), item);
		int i = itemList.size();
		// Walks back from the end past larger ids. Example: with ids 1, 3, 7 and a new id 5, i
		// stops at 2 and the list becomes 1, 3, 5, 7.
		while (i > 0 && ((Item) itemList.elementAt(i - 1)).id > item.id) {
			i--;
		}
		itemList.insertElementAt(item, i);
	}

	// 共享的物品对象，未知编号为 null
	public static Item getItem(int id) {
		return (Item) items.get(new Integer(id));
	}

	// 持有数加 delta，限定在 0..9
	public static void addItem(int id, int delta) {
		Item item = getItem(id);
		if (item != null) {
			int count = item.count + delta;
			// Example: count 8 with delta 3 is 11 and is stored as 9; count 1 with delta -4 is
			// stored as 0.
			item.count = (byte) (count < 0 ? 0 : count > 9 ? 9 : count);
		}
	}

	// 按种类表的顺序收集持有的物品（同种类按编号），设定列表目标
	public static void collectItems(short[] types, Vector out, int target) {
		// A type listed twice in types adds its items twice.
		out.removeAllElements();
		for (int t = 0; types != null && t < types.length; t++) {
			for (int i = 0; i < itemList.size(); i++) {
				Item item = (Item) itemList.elementAt(i);
				if (item.type == types[t] && item.count > 0) {
					// target is written onto the shared Item, so every other holder of that item
					// sees it too.
					item.target = (byte) target;
					out.addElement(item);
				}
			}
		}
	}

	// 按编号表收集（技能，不看持有数）；跳过 0 与未知编号
	public static void collectSkills(short[] ids, Vector out, int target) {
		out.removeAllElements();
		for (int i = 0; ids != null && i < ids.length; i++) {
			// Unlike collectItems, held counts are ignored, and a repeated id adds the same object
			// again.
			Item item = ids[i] > 0 ? getItem(ids[i]) : null;
			if (item != null) {
				item.target = (byte) target;
				out.addElement(item);
			}
		}
	}

	// ---- 存档 ----

	// 运行中存入的定义，然后持有数与装备数
	public static void saveState(DataOutputStream out, boolean remote) throws Exception {
		// Stream order: the stored count, then each stored item's id, type, name, description,
		// price, icons and params; then the number of held items, then id, count and limit for
		// each. loadState reads in exactly this order.
		out.writeInt(storedItems.size());
		for (int i = 0; i < storedItems.size(); i++) {
			Item item = (Item) storedItems.elementAt(i);
			out.writeInt(item.id);
			out.writeByte(item.type);
			out.writeUTF(item.name == null ? "" : item.name);
			out.writeUTF(item.description);
			out.writeShort(item.price);
			GameUtils.writeShortArray(out, item.icons);
			GameUtils.writeShortArray(out, item.params);
		}
		// Counted first because the number comes before the entries; an item with count and limit
		// both 0 is left out and comes back as 0 on load.
		int n = 0;
		for (int i = 0; i < itemList.size(); i++) {
			Item item = (Item) itemList.elementAt(i);
			if (item.count != 0 || item.limit != 0) {
				n++;
			}
		}
		out.writeInt(n);
		for (int i = 0; i < itemList.size(); i++) {
			Item item = (Item) itemList.elementAt(i);
			if (item.count != 0 || item.limit != 0) {
				out.writeInt(item.id);
				out.writeByte(item.count);
				out.writeByte(item.limit);
			}
		}
	}

	public static void loadState(DataInputStream in, boolean remote) throws Exception {
		// Counts and limits are zeroed first, so items absent from the save end at zero.
		for (int i = 0; i < itemList.size(); i++) {
			Item item = (Item) itemList.elementAt(i);
			item.count = 0;
			item.limit = 0;
		}
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Java evaluates arguments left to right, so the reads follow saveState's order: id,
			// type, name, description, price, icons, params.
			storeItem(new Item(in.readInt(), in.readByte(), in.readUTF(), in.readUTF(), in.readShort(),
					GameUtils.readShortArrayChecked(in), GameUtils.readShortArrayChecked(in)));
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Both bytes are read even for an unknown id, so the stream stays aligned for the next
			// entry.
			Item item = getItem(in.readInt());
			byte count = in.readByte();
			byte limit = in.readByte();
			if (item != null) {
				item.count = count;
				item.limit = limit;
			}
		}
	}

	// 预留，目前不存内容
	public static void saveCache(DataOutputStream out, boolean remote) {
	}

	public static void loadCache(DataInputStream in, boolean remote) {
	}

	// 预留，目前不存内容；out 可为 null
	public static void saveStatus(DataOutputStream out) {
	}

	public static void loadStatus(DataInputStream in) {
	}
}
