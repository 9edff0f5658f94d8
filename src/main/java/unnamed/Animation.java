/*
 * Parses a "D*S*F" spec into three counts, and maps a facing and a tick counter to a frame index
 * in a sheet laid out facing by facing.
 */
package unnamed;

// 地图精灵的动画规格 "D*S*F"：D 个朝向 (1 或 4)，每帧 S 个节拍，每个朝向 F 帧
public final class Animation {
	public final int facings;
	public final int ticks;
	public final int frames;

	public Animation(String desc) {
		int a = desc.indexOf('*');
		int b = desc.indexOf('*', a + 1);
		facings = Integer.parseInt(desc.substring(0, a));
		ticks = Integer.parseInt(desc.substring(a + 1, b));
		frames = Integer.parseInt(desc.substring(b + 1));
	}

	// 朝向 facing、第 tick 个节拍时的帧号
	public int frame(int facing, int tick) {
		// Example: with "4*3*2", facing 2 and tick 7 give 2*2 + (7/3)%2 = 4. The facing % facings
		// term makes a one-facing sheet ignore the facing.
		return (facing % facings) * frames + (tick / ticks) % frames;
	}
}
