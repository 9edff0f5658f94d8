/*
 * Plays one sound resource at a time from /audio on a background thread. play() records the file
 * name and loop count and wakes the thread, which builds a MIDI or WAV player, applies the stored
 * volume and starts it. stop() clears the name and releases the player. setVolume(0) stops
 * playback but keeps the name, so a later nonzero volume can restart the same file.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音乐播放器
public final class MusicPlayer implements Runnable {
	// 单件
	private static MusicPlayer instance;
	// 音乐播放线程
	private Thread          thread;
	// 是否忙
	private boolean         busy;
	// 音乐播放器
	private Player          player;
	// 音量控制器
	private VolumeControl   volumeControl;
	// 音量设置
	private int             volume = 100;
	// 音乐名称
	public String           fileName;
	// 播放循环数
	private int             loopCount;
	
	// 隐藏构造函数
	private MusicPlayer() {
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	// 获得单件
	public static MusicPlayer getInstance() {
		if(instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	// 设定音量
	public final void setVolume(int level) {
		if(level != 0) {
			// setFrom0 marks a return from silence: with no live player and a remembered file,
			// that file is played again with its old loop count; fileName is cleared first because
			// play() ignores a name equal to it.
			boolean setFrom0 = volume == 0;
			volume = level;
			// 设置音量
			if(volumeControl != null) {
				volumeControl.setLevel(volume);
			}
			// 从0转到有音量，需要恢复音乐，并且有音乐才需要恢复
			else if(setFrom0 && fileName != null) {
				String file = fileName; fileName = null; play(file, loopCount);
			}
		}
		else {
			// stop() clears fileName, so the name is saved and restored around it; volume becomes
			// 0 only after stop.
			String file = fileName;
			stop();
			volume = 0;
			fileName = file;
		}
	}
	
	// 播放
	public final void play(String file, int loop) {
		// Calls are dropped while the thread is building a player, and a request for the file
		// already named is ignored.
		if(!busy && (fileName == null || !fileName.equals(file))) {
			// 停止当前播放
			stop();
			// 设置当前播放
			fileName = file;
			loopCount = loop;
			// 如果设置了音量，则发出播放通知
			if(volume > 0) {
				// At volume 0 the thread is not woken; the stored name waits for setVolume to
				// restart it.
				synchronized(this) {
					this.notify();
				}
			}
		}
	}
	
	// 播放音效 "n.wav" 一次；先清空 fileName，同一音效可以重复播放
	public final void playEffect(int n) {
		fileName = null;
		play(new StringBuffer().append(n).append(".wav").toString(), 1);
	}
	
	// 播放线程
	public final void run() {
		for(;;) {
			if(!busy && fileName != null) {
				busy = true;
				try {
					// 读入文件
					InputStream in = getClass().getResourceAsStream(new StringBuffer("/audio/").append(fileName).toString());
					// Any name containing ".mid" plays as MIDI, all others as WAV.
					if(fileName.indexOf(".mid") >= 0) {
						// MIDI播放
						player = Manager.createPlayer(in, "audio/midi");
					}
					else {
						// WAV播放
						player = Manager.createPlayer(in, "audio/x-wav");
					}
					// 准备播放器
					if(player.getState() == Player.UNREALIZED) {
						player.realize();
					}
					if(player.getState() == Player.REALIZED) {
						player.prefetch();
					}
					// 获得控制器来设定音量
					volumeControl = (VolumeControl)player.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					// 设置循环次数
					player.setLoopCount(loopCount);
					// 播放
					player.start();
				}
				catch(Exception e) {
					// A failure releases whatever was built and clears fileName.
					stop();
				}
				busy = false;
			}
			// 等待新的消息
			try {
				synchronized(this) {
					this.wait();
				}
			}
			catch(Exception e) {
			}
		}
	}

	// 停止播放
	public final void stop() {
		this.fileName = null;
		try {	
			// When no player exists these calls throw; the exception is ignored, so the fields
			// below are still cleared.
			if(player.getState() == Player.STARTED) {
				player.stop();
			}
			if(player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			player.close();
		}
		catch(Exception e) {
		}
		volumeControl = null;
		player        = null;
		System.gc();
	}
	
}
