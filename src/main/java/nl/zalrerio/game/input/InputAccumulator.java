/*
 * Collects keyboard and mouse events as they arrive and holds running totals for one frame. Event
 * handlers and UserInput.update share this state only through this object's monitor: each handler
 * is synchronized, and update locks the same object while it reads and then calls clearAll. Mouse
 * position and button survive clearAll, while keys and scroll start fresh.
 */
package nl.zalrerio.game.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Buffers incoming AWT events until they are read by
 * {@link UserInput#update(InputAccumulator)}.
 */
public class InputAccumulator {
	
	private Set<Integer> pressedKeys; //onKeyPressed() was called
	private Set<Integer> releasedKeys; //onKeyReleased() was called
	/**
	 * When false, hasMouseEvents reports false, so update ignores position and button; scroll is
	 * still read.
	 */
	private boolean collectsMouseEvents;
	private boolean hasMouseEvents;
	private int mouseX, mouseY;
	private int mouseButton;
	/**
	 * Net wheel rotation since the last clearAll; rotations of +1, +1, +1 and -1 sum to 2.
	 */
	private int mouseScroll;
	
	public InputAccumulator(boolean collectsMouseEvents) {
		this.collectsMouseEvents = collectsMouseEvents;
		pressedKeys = new TreeSet<Integer>();
		releasedKeys = new TreeSet<Integer>();
	}
	
	//Functions
	public synchronized void onMouseMoved(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		
		hasMouseEvents = true;
	}

	public synchronized void onMousePressed(MouseEvent e) {
		mouseButton = e.getButton();
		
		hasMouseEvents = true;
	}

	public synchronized void onMouseReleased(MouseEvent e) {
		mouseButton = 0;
		
		hasMouseEvents = true;
	}
	
	public synchronized void onMouseScrolled(MouseWheelEvent e) {
		// Scrolling does not set hasMouseEvents.
		mouseScroll += e.getWheelRotation();
	}
	
	public synchronized void onKeyPressed(int keycode) {
		// A press cancels a pending release of the same key and vice versa, so only the last event
		// per key survives a frame; a key pressed and released before update is seen only as
		// released.
		releasedKeys.remove(keycode);
		pressedKeys.add(keycode);
	}
	
	public synchronized void onKeyReleased(int keycode) {
		pressedKeys.remove(keycode);		
		releasedKeys.add(keycode);
	}
	
	public synchronized void clearAll() {
		pressedKeys.clear();
		releasedKeys.clear();
		
		hasMouseEvents = false; //Don't clear mouseX, mouseY or mouseButton		
		
		mouseScroll = 0;
	}
	
	public boolean hasMouseEvents() {
		if (collectsMouseEvents && hasMouseEvents) {
			return true;
		}
		return false;
	}
	
	/**
	 * These return the live sets, so readers must hold this object's lock, as update does.
	 */
	Collection<Integer> getPressedKeys() { return pressedKeys; }
	
	Collection<Integer> getReleasedKeys() { return releasedKeys; }
	
	int getMouseX() { return mouseX; }
	
	int getMouseY() { return mouseY; }
	
	int getMouseButton() { return mouseButton; }
		
	int getMouseScroll() { return mouseScroll; }
	
}
