/*
 * A plain record for an item, equipment piece or skill definition, together with how many are held
 * and worn; what params means depends on type.
 */
package unnamed;

// 物品、装备与技能的定义，以及持有数
public final class Item {
	// 编号
	public int id;
	// 种类：0-3 消耗品，10-14 装备，20 起技能，30 重要物品
	public byte type;
	// 名称
	public String name;
	// 说明
	public String description;
	// 买价
	public short price;
	// 持有数 (0..9)
	public byte count;
	// 已装备的件数
	public byte limit;
	// 图标：[0] itemicon 帧，[2] 星级 (十位为帧，个位为数量)
	public short[] icons;
	// 参数：消耗品 {hp, mp}，装备 {0, 职业, 0, 行, 加值...}，技能 {威力, 特效, 耗魔}
	public short[] params;
	// 列表的转向目标
	public byte target = -1;

	/**
	 * count, limit and target are not passed in: count and limit start at 0 and target at -1.
	 */
	public Item(int id, byte type, String name, String description, short price, short[] icons, short[] params) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.price = price;
		this.icons = icons;
		this.params = params;
	}
}
