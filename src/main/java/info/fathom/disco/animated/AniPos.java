/*
 * Animates a 2D point toward a target with squared easing, rounded to whole coordinates, advancing
 * one step per update call once a delay countdown ends. The public x and y mirror the internal
 * value each step so drawing code can read them directly. The constructor starts active with the
 * target equal to the start, so the first updates only finish that empty animation.
 */
package info.fathom.disco.animated;

import processing.core.PApplet;

public class AniPos{
	
	public float x;
	public float y;
	
	float valueX;
	float valueY;
	
	float baseX;
	float baseY;
	
	float targetX;
	float targetY;
	
	private float progress;
	private float speed;
	
	private int delay;
	private int delayCountdown;
	
	private boolean active;
	 
	public AniPos(float x, float y, float speed, int delay){
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.delay = delay;
		this.valueX = x; 
		this.valueY = y;
		this.baseX = x;
		this.baseY = y;
		this.targetX = x;
		this.targetY = y;
		this.delayCountdown = delay;
		this.active = true;
	}
	
	public void update(){
		if (active){
			if (delayCountdown > 0){
				delayCountdown--;
			} else {
				
				//reached target
				if (progress >= 1){
					x = valueX = targetX;
					y = valueY = targetY;
					progress = 1;
					active = false;
				}	
				
				//not there yet
				else {
					x = valueX = square(baseX, targetX, progress);
					y = valueY = square(baseY, targetY, progress);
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
	
	public void setTarget(float newX, float newY){
		// Both axes share one progress, so changing either coordinate restarts both from the
		// current point; from (0,0) toward (100,50) with speed 0.5 the updates give (0,0),
		// (25,13), then (100,50).
		if (newX != targetX || newY != targetY){
			progress = 0;
			
			baseX = valueX;
			baseY = valueY;
			
			targetX = newX;
			targetY = newY;
			
			delayCountdown = delay;
			active = true;
		}
	}
	
	public void setHard(float newX, float newY){
		setHard(newX, newY, false);
	}
	
	public void setHard(float newX, float newY, boolean remainActive){
		baseX = newX;
		baseY = newY;
		
		valueX = baseX;
		valueY = baseY;
		
		x = newX;
		y = newY;
		
		targetX = baseX;
		targetY = baseY;
		
		progress = 1;
		delayCountdown = 0;
		active = remainActive;
	}

	public boolean isActive() {
		return active;
	}
}
