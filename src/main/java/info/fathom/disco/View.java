/*
 * Base for a rectangular region of the Explorer app holding position, size and an active flag;
 * subclasses implement drawing, updating and input handling.
 */
package info.fathom.disco;

public abstract class View {
	Explorer app;
	int viewX;
	int viewY;
	int viewW;
	int viewH;
	boolean active;
	
	public View(Explorer app, int x, int y, int w, int h, boolean active){
		this.app = app;
		this.viewX = x;
		this.viewY = y;
		this.viewW = w;
		this.viewH = h;
		this.active = active;
	}
	
	abstract void draw();
	abstract void update();
	abstract void mousePress(int btn);
	abstract void keyPress(char key, int keycode);
}
