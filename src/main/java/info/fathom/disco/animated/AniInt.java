/*
 * Integer counterpart of a float easing: each update after the delay countdown moves value from
 * base toward target by lerp with linear or squared progress, rounded to an int. setTarget
 * restarts from the current value unless the target is unchanged; setHard jumps and stops.
 */
package info.fathom.disco.animated;

import processing.core.PApplet;

public class AniInt{
	
	//values
	int value;
	int base;
	int target;
	
	//animation
	float progress;
	float speed;
	
	private int delay;
	private int delayCountdown;
	
	private boolean active;
	
	boolean square;
	 
	public AniInt(int value, int target, float speed, int delay, boolean square){
		this.value = value;
		this.base = value;
		this.target = target;
		this.speed = speed;
		this.delay = delay;
		this.delayCountdown = delay;
		this.square = square;
		this.active = true;
	}
	
	public void update(){
		if (active){
			if (delayCountdown > 0){
				delayCountdown--;
			} else {
				
				//reached target
				if (progress >= 1){
					progress = 1;
					active = false;
					value = target;
				}
				
				//not there yet
				else {
					if (square){
						value = square(base, target, progress);
					} else {
						value = linear (base, target, progress);
					}
					progress += speed;
				}
	
				
			}
		}
		
	}
	
	private static int square(float base, float target, float progress){
		return PApplet.round(PApplet.lerp(base, target, progress * progress));
	}
	
	private static int linear(int base, int target, float progress){
		return PApplet.round(PApplet.lerp(base, target, progress));
	}
	
	
	//// PUBLIC METHODS
	public int get(){
		return value;
	}
	
	/**
	 * Ignoring an unchanged target keeps a running fade from restarting; any other target rebases
	 * at the current value and waits the full delay again.
	 */
	public void setTarget(int newTarget){
		if (newTarget != target){
			progress = 0;
			base = value;
			target = newTarget;
			delayCountdown = delay;
			active = true;
		}
	}
	
	public void setHard(int newTarget){
		base = newTarget;
		value = newTarget;
		target = newTarget;
		progress = 1;
		delayCountdown = 0;
		active = false;
	}
	
	public int getTarget(){
		return target;
	}
}
