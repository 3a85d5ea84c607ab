package info.fathom.disco;

import processing.core.PApplet;
import processing.data.IntDict;

public class CountingView extends View {
  public CountingView(Explorer app, int x, int y, int w, int h) {
    super(app, x, y, w, h, false);
  }
  
  class CountList {
    final String title;
    final int listX;
    final int listY;
    final int visibleCount;
    
    IntDict dict;
    
    final int leading = 14;
    final int wide = 200;
    
    CountList(String title, int x, int y, int visibleCount) {
      this.title = title;
      this.listX = x;
      this.listY = y;
      this.visibleCount = visibleCount;
    }
    
    void setDict(IntDict dict) {
      this.dict = dict;
    }
    
    void draw() {
      app.textAlign(PApplet.LEFT);
      app.textFont(app.captionFont);
      int x = listX;
      // Baseline of the title row: one leading below listY, raised by the descent so descenders
      // stay inside the row.
      float y = listY + leading - app.textDescent();
      app.fill(app.TEXT_COLOR_PRIM);
      app.text(title, x, y);
      y += leading;
      
      app.fill(app.TEXT_COLOR_SEC);
      // Reads dict by position, so setDict must have been called with at least visibleCount
      // entries, already sorted as they should be shown.
      for (int i = 0; i < visibleCount; i++) {
        app.textAlign(PApplet.RIGHT);
        // Counts are right-aligned to end at x + 45, so their digits line up whatever their width.
        app.text(PApplet.nfc(dict.value(i)), x + 45, y);
        app.textAlign(PApplet.LEFT);
        app.text(dict.key(i), x + 50, y); // 5 px after
        y += leading;
      }
    }
  }

  
  @Override
  public void update() { }

  @Override
  public void draw() { }
  
  @Override
  void mousePress(int mouseButton) { }
  
  @Override
  void keyPress(char key, int keyCode) { }
}
