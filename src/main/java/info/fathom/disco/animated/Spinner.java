/*
 * Draws a four-dot loading indicator around a centre point whose highlighted dot steps clockwise
 * from the top every four frames. activate and deactivate only retarget a linear opacity fade,
 * which draw advances each frame; the active flag clears once opacity has faded to zero.
 */
package info.fathom.disco.animated;

import info.fathom.disco.Explorer;

/**
 * Animated loading circle
 */
public class Spinner{
	
	Explorer sketch;
	
	int activeDot = 0;
	int numDots = 4;
	
	float midX;
	float midY;
	int hiCol;
	int loCol;
	
	int dotSize = 20;
	
	AniInt opacity;
	int maxOpac = 220;
	
	boolean active;
	
	public Spinner(Explorer sketch, float midX, float midY, int hiCol, int loCol){
		this.sketch = sketch;
		this.midX = midX;
		this.midY = midY;
		this.hiCol = hiCol;
		this.loCol = loCol;
		
		opacity = new AniInt(0,0,0.2f,0,false);
		
	}
	
	public void activate(){
		this.active = true;
		opacity.setTarget(maxOpac);
	}
	
	public void deactivate(){
		opacity.setTarget(0);
	}
	
	public void draw(){
		
		opacity.update();
		// frameCount/4 % 4 gives 0 for frames 0–3, 1 for 4–7 and so on, matching top, right,
		// bottom, left.
		activeDot = sketch.frameCount/4 % numDots;
		
		if (opacity.get() == 0 && opacity.getTarget() == 0)
			active = false;
		
		if (opacity.get() > 0){
			
			sketch.noStroke();
			
			// top
			sketch.fill(activeDot == 0 ? hiCol : loCol, opacity.get());
			sketch.ellipse(midX, midY - (dotSize*2), dotSize, dotSize);
			
			// right
			sketch.fill(activeDot == 1 ? hiCol : loCol, opacity.get());
			sketch.ellipse(midX + (dotSize*2), midY, dotSize, dotSize);
			
			// bottom
			sketch.fill(activeDot == 2 ? hiCol : loCol, opacity.get());
			sketch.ellipse(midX, midY + (dotSize*2), dotSize, dotSize);
			
			// left
			sketch.fill(activeDot == 3 ? hiCol : loCol, opacity.get());
			sketch.ellipse(midX - (dotSize*2), midY, dotSize, dotSize);
			
		}
		
	}
}
