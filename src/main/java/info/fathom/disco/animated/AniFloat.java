/*
 * Eases a float from a base value to a target over repeated update calls, one step per call once a
 * delay countdown ends. Retargeting restarts from the current value, and setHard jumps at once;
 * steps are rounded to whole numbers, with only the last step landing exactly on the target.
 */
package info.fathom.disco.animated;

import processing.core.PApplet;

public class AniFloat{
	
	//values
	float value;
	float base;
	float target;
	
	//animation
	float progress;
	float speed;
	
	private int delay;
	private int delayCountdown;
	
	boolean square;
	 
	boolean active;
	
	public AniFloat(float value, float target, float speed, int delay, boolean square){
		this.value = value;
		this.base = value;
		this.target = target;
		this.speed = speed;
		this.delay = delay;
		this.delayCountdown = delay;
		this.square = square;
		this.active = true;
	}
	
	/**
	 * Value is set from progress before progress grows, so it trails by one step; with base 0,
	 * target 100, speed 0.25 and squared easing, updates give 0, 6, 25, 56, then 100, and that
	 * fifth update stops the animation.
	 */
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
	
	private static float square(float base, float target, float progress){
		return PApplet.round(PApplet.lerp(base, target, progress * progress));
	}
	
	private static float linear(float base, float target, float progress){
		return PApplet.round(PApplet.lerp(base, target, progress));
	}
	
	
	//// PUBLIC METHODS
	public float get(){
		return value;
	}
	
	public float getTarget(){
		return target;
	}
	
	public void setTarget(float newTarget){
		if (newTarget != target){
			progress = 0;
			base = value;
			target = newTarget;
			delayCountdown = delay;
			active = true;
		}
	}
	
	public void setHard(float newTarget){
		setHard(newTarget, false);
	}
	
	public void setHard(float newTarget, boolean newActive){
		base = newTarget;
		value = newTarget;
		target = newTarget;
		progress = 1;
		delayCountdown = 0;
		active = newActive;
	}

	public boolean isActive() {
		return active;
	}
}
