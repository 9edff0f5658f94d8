/*
 * Offers three groups of helpers. start, runner and view find the running game. get, set, call and
 * staticField reach into its objects by field and method name, walking up superclasses. press,
 * hold, frames and waitFor pace the test against the game loop by sleeping. Keys go straight to
 * the emulator's display, so the game receives them like device keys. Every reflection failure
 * becomes an AssertionError, so the test fails with the cause attached.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator (headless) in this JVM and drives it with key codes, as a
 * player would. The game's classes live in the emulator's MIDlet class loader, so its objects
 * are read through reflection by field name.
 */
public final class GameDriver {
	/**
	 * Key codes passed unchanged to the display's keyPressed and keyReleased.
	 */
	public static final int UP = -1, RIGHT = -4, DOWN = -2, LEFT = -3, OK = -6, CANCEL = -7;

	/** Starts engine.GameMIDlet once and waits for the engine to be built. */
	public static synchronized void start() {
		// The emulator starts only once per JVM; later calls only wait for the engine.
		if (MIDletBridge.getCurrentMIDlet() == null) {
			System.setProperty("java.awt.headless", "true");
			// The record store is kept in memory, so saves do not outlive the run.
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "engine.GameMIDlet" });
		}
		waitFor("the engine", () -> runner() != null);
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The game's Canvas. */
	public static Object view() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** The ScriptRunner, or null while it is rebuilt. */
	public static Object runner() {
		Object view = midlet() == null ? null : view();
		// engine is read from the current Canvas, so this is null before the MIDlet exists or
		// while another displayable is shown.
		return view == null ? null : get(view, "engine");
	}

	/** Follows a dotted path of fields (private ones included); "[i]" indexes an array. */
	public static Object get(Object o, String path) {
		for (String part : path.split("\\.")) {
			if (o == null) {
				return null;
			}
			int bracket = part.indexOf('[');
			String name = bracket < 0 ? part : part.substring(0, bracket);
			// An empty name, as in "[2]", indexes the current object itself. Example:
			// "fighters.items[3]" reads fighters, then items, then element 3.
			o = name.isEmpty() ? o : read(o, field(o.getClass(), name));
			if (bracket >= 0) {
				o = java.lang.reflect.Array.get(o, Integer.parseInt(part.substring(bracket + 1, part.length() - 1)));
			}
		}
		return o;
	}

	/** A static field of a game class: the class of {@code of} or one in its package. */
	public static Object staticField(String className, String name) {
		try {
			// The game's own class loader is needed; the test's loader would give a separate Class
			// with separate statics.
			Class<?> c = Class.forName("unnamed." + className, true, runner().getClass().getClassLoader());
			return read(null, field(c, name));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			// Finds the field in o's class or a superclass; a primitive field takes its boxed
			// value.
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of a game object or, with a String target naming a class, a static one. */
	public static Object call(Object o, String name, Object... args) {
		try {
			Class<?> c = o instanceof String
					? Class.forName("unnamed." + o, true, runner().getClass().getClassLoader())
					: o.getClass();
			// The first method with a matching name and argument count wins, searching a class
			// before its superclasses, so overloads with the same count are not told apart.
			for (; c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						// An exception thrown inside the method arrives wrapped in
						// InvocationTargetException and ends as an AssertionError.
						return m.invoke(o instanceof String ? null : o, args);
					}
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	private static Object read(Object o, Field f) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Paints a game object (a screen, a box) on a 128x160 image and returns its pixels, 0xRRGGBB. */
	public static int[] paint(Object o) {
		Image image = Image.createImage(128, 160);
		// The object paints into an offscreen image, never onto the screen.
		call(o, "paint", image.getGraphics());
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so pixels compare as plain RGB values.
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** Presses and releases a key, holding it for two frames. */
	public static void press(int keyCode) {
		hold(keyCode, 2);
	}

	public static void hold(int keyCode, int frameCount) {
		display().keyPressed(keyCode);
		frames(frameCount);
		display().keyReleased(keyCode);
		// Two frames after the release let the game see the key go up before the next press.
		frames(2);
	}

	/** Waits about n frames of the game loop (71 ms each). */
	public static void frames(int n) {
		try {
			// 75 ms per frame, a little over the 71 ms loop period.
			Thread.sleep(75L * n);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to 15 seconds for the condition. */
	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before the first sleep, so one that already holds returns at
		// once; one frame is slept between checks.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}
}
