package info.fathom.disco;

import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

import processing.core.PApplet;
import processing.data.IntDict;

public class CountingView extends View {
  CountList[] lists;
  // the search term the lists were counted for; null has them recounted
  String countedTerm;
  static final int LIST_TOP = 100;

  public CountingView(Explorer app, int x, int y, int w, int h) {
    super(app, x, y, w, h, false);
  }
  
  class CountList {
    final String title;
    final int listX;
    final int listY;
    final int visibleCount;
    
    IntDict dict;
    
    static final int leading = 14;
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
      app.textSize(11);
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

  
  /**
   * Counts documents per author, journal and tag over the documents in view: the search matches
   * while there is a search term, otherwise all assets.
   */
  @Override
  public void update() {
    if (app.getSearchTerm().equals(countedTerm)) {
      return;
    }
    countedTerm = app.getSearchTerm();
    List<DocumentAsset> docs = app.hasSearchTerm() ? app.searchController.matchedBySearch : app.assets;
    IntDict authors = new IntDict();
    IntDict journals = new IntDict();
    IntDict tags = new IntDict();
    for (DocumentAsset doc : docs) {
      for (String author : doc.authors) {
        authors.increment(author);
      }
      if (doc.journal != null) {
        journals.increment(doc.journal);
      }
      if (doc.tag != null) {
        tags.increment(doc.tag);
      }
    }
    lists = new CountList[] {
      countList("Authors", authors, 0), countList("Journals", journals, 1), countList("Tags", tags, 2)
    };
  }

  /**
   * The lists stand side by side, right of the search box and between it and the overview, each
   * showing as many rows as fit below its title.
   */
  private CountList countList(String title, IntDict dict, int column) {
    dict.sortValuesReverse();
    int rows = PApplet.min(dict.size(), (app.CONTEXT_INFO_POS_Y - LIST_TOP) / CountList.leading - 2);
    CountList list = new CountList(title, viewX + viewW * (column + 1) / 4, LIST_TOP, rows);
    list.setDict(dict);
    return list;
  }

  @Override
  public void draw() {
    for (CountList list : lists) {
      list.draw();
    }
  }
  
  @Override
  void mousePress(int mouseButton) { }
  
  @Override
  void keyPress(char key, int keyCode) { }
}
