/*
 * Holds the per-frame view of input that game code queries: keys that went down this frame, keys
 * held, and the mouse position, button and scroll. update copies in what an InputAccumulator
 * gathered since the last frame. Handlers then query this state and may consume a key or button
 * press so that later handlers no longer see it. While disabled, the key and button queries report
 * nothing.
 */
package nl.zalrerio.game.input;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The current state of the user input devices (eg. keyboard and mouse).
 */
public class UserInput {

	private boolean enabled;

	/**
	 * Keys that went down this frame; cleared on each update.
	 */
	private Set<Integer> keysPressed;
	/**
	 * Pressed keys that a handler has claimed this frame.
	 */
	private Set<Integer> keysConsumed;
	/**
	 * Keys currently down; unlike keysPressed, these persist across frames until released.
	 */
	private Set<Integer> keysHeld;
	
	private int mouseX, mouseY;
	private int mouseButton;
	/**
	 * Only one button is tracked at a time; 0 means none, as set on release.
	 */
	private boolean mouseButtonConsumed;
	private int mouseScroll;

	public UserInput() {
		keysPressed = new HashSet<Integer>();
		keysConsumed = new HashSet<Integer>();
		keysHeld = new HashSet<Integer>();
		
		enabled = true;
	}
	
	public UserInput(UserInput i) {
		this();
		this.enabled = i.enabled;
		// The sets are copied, so later updates to either object do not affect the other.
		keysPressed.addAll(i.keysPressed);
		keysConsumed.addAll(i.keysConsumed);
		keysHeld.addAll(i.keysHeld);
		mouseX = i.mouseX;
		mouseY = i.mouseY;
		mouseButton = i.mouseButton;
		mouseButtonConsumed = i.mouseButtonConsumed;
		mouseScroll = i.mouseScroll;
	}
	
	/**
	 * Returns a copy of this UserInput object.
	 */
	public UserInput copy() {
		return new UserInput(this);
	}
	
	/**
	 * Updates the state of this UserInput object for the current frame.
	 */
	public void update(InputAccumulator accum) {
		synchronized (accum) {
			// Pressed and consumed are reset each frame while keysHeld carries over; presses are
			// replayed before releases.
			keysPressed.clear();
			keysConsumed.clear();
			for (Integer i : accum.getPressedKeys()) {
				onKeyPressed(i);
			}
			for (Integer i : accum.getReleasedKeys()) {
				onKeyReleased(i);
			}
			
			if (accum.hasMouseEvents()) {
				mouseX = accum.getMouseX();
				mouseY = accum.getMouseY();
				// A change of button makes the new one pressable again, while the same button
				// still down stays consumed.
				if (mouseButton != accum.getMouseButton()) {
					mouseButton = accum.getMouseButton();
					mouseButtonConsumed = false;
				}
			}
			
			// Scroll is replaced, not added, so it holds the net rotation since the previous
			// update.
			mouseScroll = accum.getMouseScroll();
			
			accum.clearAll();		
		}
	}
	
	//Modification functions
	public boolean consumeKey(int keycode) {
		Integer keycodeI = keycode;
		if (keysPressed.contains(keycodeI)) {
			// Set.add returns false once a key is consumed, so only the first claim in a frame
			// succeeds: of two handlers asking for one key, the first gets true and the second
			// false.
			return keysConsumed.add(keycodeI);
		}
		return false;
	}
	
	public boolean consumeMouseButton(int button) {
		if (!enabled) return false;
		if (mouseButton == button && !mouseButtonConsumed) {
			mouseButtonConsumed = true;
			return true;
		}
		return false;
	}
	
	public void clearAll() {
		keysPressed.clear();
		keysConsumed.clear();
		
		// keysHeld and the mouse position are left as they are.
		mouseButton = 0;
		mouseButtonConsumed = false;
		
		mouseScroll = 0;
	}
	
	//Getters
	public boolean isEnabled() { return enabled; }
	
	public boolean isKeyHeld(int keycode) {
		if (!enabled) return false;
		return keysHeld.contains(keycode);
	}
	
	public boolean isKeyPressed(int keycode) {
		if (!enabled) return false;
		Integer keycodeI = keycode;
		if (keysPressed.contains(keycodeI) && !keysConsumed.contains(keycodeI)) {
			return true;
		}
		return false;
	}
	
	public int[] getKeysHeld() {
		if (!enabled) return new int[0];
		int result[] = new int[keysHeld.size()];
		int t = 0;
		for (Integer i : keysHeld) {
			result[t++] = i;
		}
		return result;
	}	
	
	public int[] getKeysPressed() {
		if (!enabled) return new int[0];
		int result[] = new int[keysPressed.size()];
		int t = 0;
		for (Integer i : keysPressed) {
			if (!keysConsumed.contains(i)) {
				result[t++] = i;
			}
		}
		// Trimmed to the unconsumed keys: 3 pressed with 1 consumed gives 2 entries.
		return Arrays.copyOf(result, t);
	}
	
	public boolean isMouseButtonDown(int button) {
		if (!enabled) return false;
		// True while this is the tracked button, even after it has been consumed.
		if (this.mouseButton == button) {
			return true;
		}
		return false;
	}
	
	public boolean isMouseButtonPressed(int button) {
		if (!enabled) return false;
		if (mouseButton == button && !mouseButtonConsumed) {
			return true;
		}
		return false;
	}
	
	public int getMouseX() { return mouseX; }
	
	public int getMouseY() { return mouseY; }
	
	public int getMouseScroll() { return mouseScroll; }
	
	//Setters
	public void setEnabled(boolean e) { enabled = e; }
	
	public void onKeyPressed(int keycode) {
		Integer keycodeI = keycode;
		keysPressed.add(keycodeI);
		keysHeld.add(keycodeI);		
	}

	public void onKeyReleased(int keycode) {
		Integer keycodeI = keycode;
		// A release removes the key from all three sets.
		keysHeld.remove(keycodeI);
		keysPressed.remove(keycodeI);				
		keysConsumed.remove(keycodeI);
	}
	
	public void setMousePos(int mx, int my) {
		this.mouseX = mx;
		this.mouseY = my;
	}
	
}
