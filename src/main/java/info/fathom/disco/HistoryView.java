/*
 * Draws the search history as a horizontal row of circles ("orbs"), one for each breadcrumb
 * recorded by the search controller. Under each orb it shows the search term and its document
 * count. Hovering over an orb fills it and fans out a column of smaller circles for the filter
 * terms stored under that term in filtersHistory. Hovering over one of those smaller circles shows
 * its term beside it. All input comes from the search controller's breadcrumbs, filtersHistory and
 * searchHistorySizes, read fresh on every draw call.
 */
package info.fathom.disco;

import processing.core.PApplet;

/**
 * A frame that displays search history for an Explorer.
 */
public class HistoryView extends View {

  static final float REL_ORB_SIZE = 20;
  static final float MIN_ORB_SIZE = 50;
  static final int MARGIN_LEFT = 50, MARGIN_RIGHT = 150;

  public HistoryView(Explorer explorer, int x, int y, int width, int height) {
    super(explorer, x, y, width, height, false);
  }

  public void update() {}

  public void draw() {

    // The orbs are spread over the view width minus both margins and a further 100 px. For
    // example, viewW 1000 gives 700 px, and 4 orbs are then placed 233.3 px apart. A single orb
    // gets spacing 0, which avoids dividing by zero.
    int numOrbs = app.searchController.breadCrumbs.size();
    float orbSpacing = 0;
    if (numOrbs > 1) {
      orbSpacing = (float)(viewW - MARGIN_LEFT - MARGIN_RIGHT - 50 -50 ) / (numOrbs-1);
    }

    // The first orb's centre sits one orb radius in from the left margin.
    float orbX = viewX + MARGIN_LEFT + MIN_ORB_SIZE;
    float orbY = viewY + viewH * 0.5f + 54;

    // loop through recorded search steps and display term and #docs with an orb
    for (int i = 0; i < app.searchController.breadCrumbs.size(); i ++) {

      String searchTerm = app.searchController.breadCrumbs.get(i).term;
      // The hover band reaches one radius to the left of the centre but 70 px past the right edge,
      // so the fan of filter orbs drawn to the right still counts as part of this orb.
      boolean hovered = app.mx() > 0 && app.mx() < DiscoApp.WIDTH && app.my() > viewY && app.my() < viewY + viewH && app.mx() > orbX - MIN_ORB_SIZE && app.mx() < orbX + MIN_ORB_SIZE + 70;

      if (hovered) {
        app.fill(app.TEXT_COLOR_PRIM);
        app.noStroke();
      } else {
        app.noFill();
        app.stroke(app.TEXT_COLOR_SEC);
        app.strokeWeight(1f);
      }

      // big time draw all circles here.
      app.ellipse(orbX, orbY, MIN_ORB_SIZE*2, MIN_ORB_SIZE*2);

      if (hovered) {
        // draw relations as little smaller circles that curve away from the orb
        int numRels = app.searchController.filtersHistory.get(searchTerm).size();
        // The column starts half its total height above the orb centre, so it is vertically
        // centred. Each slot is 24 px (20 × 1.2), so 5 relations start 60 px above orbY.
        float relOrbY = orbY - (numRels * 0.5f * (REL_ORB_SIZE * 1.2f));

        for (String relTerm : app.searchController.filtersHistory.get(searchTerm)) {
          // The x offset shrinks with the square of the vertical distance from the orb centre,
          // which bends the column into an arc. For example, a distance of 110 maps to 0.5,
          // squares to 0.25, and pulls the orb in by 5 px, to orbX + 85.
          float thisRelOrbX = orbX + MIN_ORB_SIZE + REL_ORB_SIZE * 2 - PApplet.sq(PApplet.map(PApplet.abs(relOrbY - orbY), 0, 220, 0f, 1f)) * REL_ORB_SIZE;

          boolean relHovered = app.mouseInsideXY(thisRelOrbX - REL_ORB_SIZE / 2, relOrbY - REL_ORB_SIZE / 2,
                  thisRelOrbX + REL_ORB_SIZE/2, relOrbY + REL_ORB_SIZE/2);
          if (relHovered) {
            app.fill(app.TEXT_COLOR_PRIM);
            app.noStroke();
            app.textSize(14f);
            app.textAlign(PApplet.LEFT);
            app.text(relTerm, thisRelOrbX + REL_ORB_SIZE/2 + 10, relOrbY+5);
          } else {
            app.noFill();
            app.stroke(app.TEXT_COLOR_SEC);
            app.strokeWeight(1f);
          }

          app.ellipse(thisRelOrbX, relOrbY, REL_ORB_SIZE, REL_ORB_SIZE);
          relOrbY += REL_ORB_SIZE * 1.2f;
        }
      }
      app.fill(app.TEXT_COLOR_PRIM);
      app.noStroke();
      app.textFont(app.captionFont);
      app.textSize(14f);
      app.textAlign(PApplet.CENTER);
      app.text(searchTerm, orbX, orbY + 80);
      app.textFont(app.stdFont);
      app.textSize(11f);
      // searchHistorySizes must also hold the term; nfc formats the count with thousands
      // separators.
      app.text(PApplet.nfc(app.searchController.searchHistorySizes.get(searchTerm)) + " docs", orbX, orbY + 98);

      orbX += orbSpacing;
    }
  }

  void mousePress(int mouseButton) {

  }

  void keyPress(char key, int keyCode) {

  }

}
