/*
 * Floating 500x300 panel that lists the documents passed to show, with a title built from year and
 * month, a scrolling list, arrow buttons, a close cross and a download button. It draws into its
 * own offscreen graphics at local coordinates and then places the image at xPos, yPos. Hit tests
 * therefore add xPos and yPos to the local shapes. draw records what the mouse is over, and
 * mousePress acts on that record, so draw must run before clicks are handled. scroll is a pixel
 * offset that is zero or negative and moves 5 px per arrow click.
 */
package info.fathom.disco;

import info.fathom.disco.containers.DocumentAsset;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PGraphics;

public class DownloadList {
  Explorer app;
  PGraphics og;
  
  static final int WIDE = 500;
  static final int HIGH = 300;
  
  boolean visible;
  List<DocumentAsset> assets;
  int xPos, yPos;
  int bgColor;
  int year, month;
  
  boolean dismissHovered;
  DocumentAsset hoveredAsset;
  /**
   * The asset already opened while it stays hovered, so repeated clicks do not open it again.
   */
  DocumentAsset lastOpened;
  
  static final int SCROLL_WIDTH = 25;
  static final int TEXT_MARGIN = 10;
  
  static final int LEADING = 27;
  
  static final int HOVER_NONE = 0;
  static final int HOVER_BOX = 1;
  static final int HOVER_UP = 2;
  static final int HOVER_DOWN = 3;
  int hoverState;
  
  static final int ITEM_COUNT = 11;
  
  int scroll = 0;
  
  /**
   * Triangle vertices as x,y pairs in panel-local coordinates. The arrow hit boxes in draw are
   * derived from them.
   */
  int[] scrollUpVerts = { 487, 38, 482, 48, 492, 48  };
  int[] scrollDownVerts = { 487, 248, 482, 238, 492, 238  };
    
  public DownloadList(Explorer app) {
    this.app = app;
    bgColor = app.color(13, 22, 32); 
    xPos = 390;
    yPos = 160;
    assets = new ArrayList<DocumentAsset>();
    
    og = app.createGraphics(WIDE, HIGH);
  }
  
  /**
   * Copies the entries, so later changes to the caller's list do not affect the panel, and returns
   * to the top.
   */
  public void show(List<DocumentAsset> list, int year, int month) {
    assets.clear();
    for (DocumentAsset asset : list) {
      assets.add(asset);
    }
    this.year = year;
    this.month = month;
    
    scroll = 0;
    
    visible = true;
  }

  public void draw() {
    if (!visible) return;
    
    hoverState = HOVER_NONE;
    if (app.mouseInsideWH(xPos, yPos, WIDE, HIGH)) {
      // Up-arrow hit box in local terms: x 477 to 495, y 35 to 48. The down box is x 477 to 495, y
      // 235 to 248.
      if (app.mouseInsideXY(xPos + scrollUpVerts[0] - 10, yPos + scrollUpVerts[1] - 3, 
                            xPos + scrollUpVerts[4] + 3, yPos + scrollUpVerts[3])) {
        hoverState = HOVER_UP;
      } else if (app.mouseInsideXY(xPos + scrollDownVerts[0] - 10, yPos + scrollDownVerts[3] - 3, 
                                   xPos + scrollDownVerts[4] + 3, yPos + scrollDownVerts[1])) {
        hoverState = HOVER_DOWN;
      } else
        hoverState = HOVER_BOX;
    } 
    
    og.beginDraw();
    og.noStroke();
    // Clears to transparent so the rounded corners show what lies behind the panel.
    og.background(bgColor, 0);
    
    og.fill(bgColor);
    og.rect(0, 0, WIDE, HIGH, 8);
    
    og.textFont(app.stdFont);
    og.textSize(14);
    og.textAlign(PApplet.LEFT);
    
    int x = 20;
    int y = 50;
    int count = 0;
    
    
    og.pushMatrix();
    // Only the sub-row remainder is translated, since whole rows are skipped through startAt. With
    // scroll -32, startAt is 32/27 = 1, and Java's remainder is -5, so asset 1 is drawn 5 px above
    // the first row slot.
    og.translate(0, (scroll % LEADING));
    
    DocumentAsset newAsset = null;
    // Rows under the header or the footer are covered, so they are not hovered.
    boolean mouseInList = app.mouseInsideXY(xPos, yPos + 30, xPos + WIDE, yPos + HIGH - 45);
    int startAt = PApplet.max(0, PApplet.floor(-scroll/LEADING));
    // This is an end index, so at most ITEM_COUNT rows are drawn.
    int visibleCount = PApplet.min(assets.size(), startAt + ITEM_COUNT);
    for (int idx = startAt; idx < visibleCount; idx++) {
      DocumentAsset asset = assets.get(idx);
      // The row box starts 18 px above the text baseline and is LEADING tall.
      float itemTop = y - 13 - 5;
      
      boolean itemHovered = false;
      // The mouse does not see og's translate, so the hit box is shifted by the same remainder by
      // hand.
      if (mouseInList && app.mouseInsideXY(xPos + 10, yPos + itemTop + (scroll % LEADING), 
                            xPos + WIDE - SCROLL_WIDTH, yPos + itemTop + LEADING + (scroll % LEADING))) {
        itemHovered = true;
        newAsset = asset;
      }
      
      if (itemHovered) {
        og.fill(app.TEXT_COLOR_PRIM);
        og.rect(10, itemTop, 475, LEADING);      
      } else if (count % 2 == 0) {
        og.fill(app.TEXT_COLOR_SEC, 40);
        og.rect(10, y - 13.5f - 5, 475, LEADING);
      }
      
      if (itemHovered)
        og.fill(app.BACKGROUND_COLOR);
      else
        og.fill(app.TEXT_COLOR_PRIM);
      og.text(asset.getDisplayName(), x, y);
      y += LEADING;
      count++;
    }
    
    // When the hovered row changes, the panel forgets the last opened asset, so moving away and
    // back allows opening it again.
    if (newAsset != hoveredAsset) {
      hoveredAsset = newAsset;
      lastOpened = null;
    }
    
    // The matrix is restored before the header, footer and scroll column are drawn, so they stay
    // fixed and cover rows scrolled beneath them.
    og.popMatrix();
    
    og.fill(app.BACKGROUND_COLOR);
    og.rect(0, 0, WIDE, 30);    
    og.fill(bgColor);
    og.rect(0, 0, WIDE, 30, 8, 8, 0, 0);
    
    og.fill(app.TEXT_COLOR_SEC);
    og.textSize(11);
    og.textAlign(PApplet.CENTER);
    
    String monthStr = "";
    // A month index past the table or equal to the "Undated" entry gets no month name. An index
    // past the table also drops the year from the title.
    if (month >= app.monthByNumber.length || "Undated".equals(app.monthByNumber[month]))
      monthStr = "";
    else
      monthStr = app.monthByNumber[month] + " ";
    
    String dlTitle = "";
    if (month < app.monthByNumber.length)
      dlTitle = "Downloads for " + monthStr + year + " ";
    else
      dlTitle += "Downloads "; 
    dlTitle += " \u2014 " + assets.size() + " files";
    og.text(dlTitle, WIDE/2, 20);
  
    // dlBtn
    
    og.fill(app.BACKGROUND_COLOR);
    og.rect(0, HIGH - 20, WIDE, 20);
   
    boolean dlHovered = false;
    if (app.mouseInsideWH(xPos+10, yPos+HIGH-35, 100, 25))
      dlHovered = true;
    
    og.fill(bgColor);
    og.noStroke();
    og.rect(0, HIGH - 45, WIDE, 45, 8);
    
    og.strokeWeight(0.5f);
    if (dlHovered) {
      og.fill(app.TEXT_COLOR_PRIM);
      og.stroke(bgColor);
    } else {
      og.noFill();
      og.stroke(app.TEXT_COLOR_SEC);
    }
    og.rect(10, HIGH - 35, 100, 22, 4);
    
    if (dlHovered)
      og.fill(bgColor);
    else
      og.fill(app.TEXT_COLOR_SEC);
    
    og.noStroke();
    og.textSize(11);
    og.textAlign(PApplet.CENTER);
    og.text("Download all", 60, HIGH-20);
    
    // scroll
    og.fill(bgColor);
    og.rect(475, 10, 25, 280);
    if (hoverState == HOVER_UP)
      og.fill(app.TEXT_COLOR_PRIM);
    else
      og.fill(app.TEXT_COLOR_SEC);
    og.triangle(scrollUpVerts[0], scrollUpVerts[1], scrollUpVerts[2], scrollUpVerts[3], scrollUpVerts[4], scrollUpVerts[5]);
    
    if (hoverState == HOVER_DOWN)
      og.fill(app.TEXT_COLOR_PRIM);
    else
      og.fill(app.TEXT_COLOR_SEC);
    og.triangle(scrollDownVerts[0], scrollDownVerts[1], scrollDownVerts[2], scrollDownVerts[3], scrollDownVerts[4], scrollDownVerts[5]);
    
    // x close
    int xDim = 15;
    int xMargin = 8;
    // The close target is the 23x23 px top-right corner, which includes the margin.
    if (app.mouseInsideXY(xPos + WIDE - xDim - xMargin, yPos, xPos + WIDE, yPos + xMargin + xDim)) {
      og.stroke(app.TEXT_COLOR_PRIM);
      dismissHovered = true;
    } else {
      og.stroke(app.TEXT_COLOR_PRIM, 100);
      dismissHovered = false;
    }
    og.strokeWeight(1);
    og.line(WIDE - xDim - xMargin, xMargin, WIDE - xMargin, xMargin + xDim);
    og.line(WIDE - xDim - xMargin, xMargin + xDim, WIDE - xMargin, xMargin);
    
    og.endDraw();
    app.image(og, xPos, yPos);
  }
  
  /**
   * Checks run in order: close, then the hovered row, then the arrows. A right click is passed to
   * the opener as true.
   */
  public void mousePress(int mouseButton) {
    if (!visible) return;
    
    if (dismissHovered) {
      dismiss();
    } else if (hoveredAsset != null) {
      if (lastOpened != hoveredAsset) {
        hoveredAsset.openOriginalDocument(mouseButton == PApplet.RIGHT);
        lastOpened = hoveredAsset;
      }
    } else if (hoverState == HOVER_UP) {
      if (scroll < 0)
        scroll += 5;
      // The offset is clamped so the list never scrolls above its first row.
      if (scroll > 0) scroll = 0;
    } else if (hoverState == HOVER_DOWN) {
      // Scrolls down until the last 5 rows reach the top. With 20 assets it stops at scroll -405
      // (15 rows of 27 px).
      if ((assets.size() - ITEM_COUNT/2) * LEADING + scroll > 0)
        scroll -= 5;
    }
   }
  
  public void hide() {
    this.visible = false;
  }

  /**
   * Unlike hide, dismiss also clears the close-button hover.
   */
  public void dismiss() {
    this.visible = false;
    dismissHovered = false;
  }
}
