/*
 * Draws a year-by-year timeline. The top half plots line charts of documents matching the search,
 * the filtered set and up to five extra terms, and the bottom half shows bars of total documents
 * per year. The constructor counts assets per year once. updateResultsByDateCount and
 * handleTermToggle rebuild the per-year match lists and call updateYAxis, which sets the animated
 * top of the vertical scale. Each frame, update() tracks hover, rebuilds results when the flags
 * are set and steps the animations; draw() then renders into an offscreen graphic and adds the
 * hover readout, legend and early/late keyword boxes. mousePress acts on the hover state left by
 * the previous draw().
 */
package info.fathom.disco;

import info.fathom.disco.animated.AniFloat;
import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.containers.WordFreqTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.data.IntDict;
import processing.data.StringList;

public class TimelineView extends View {
  /**
   * Set from outside and polled by update(). While either is true, updateResultsByDateCount reruns
   * each frame until it gets past its lock check and clears both.
   */
  boolean newFilteredSearchResults = false;
  boolean newFiltersFlag = false;
  /**
   * Largest yearly total; it is the full-height value of the bottom-half bars and the "docs"
   * figure beside that axis.
   */
  int allAssetsMaxCount;
  /**
   * Years of the first and last plotted match, zeroed at the start of every draw(); 0 means none
   * found yet, and drawOverview relies on that.
   */
  int resultsFirstDate, resultsLastDate;
  /**
   * Filled in the constructor only, with keys firstYear..lastYear. Every loop here reads it by
   * year and would fail on a missing key.
   */
  Map<Integer, Integer> allAssetsCountByDate = new HashMap<Integer, Integer>();
  /**
   * Each year's list is created once and reused: updateResultsByDateCount clears and refills it
   * rather than replacing it.
   */
  Map<Integer, List<DocumentAsset>> unFilteredSearchResultsByDate = new HashMap<Integer, List<DocumentAsset>>();
  Map<Integer, List<DocumentAsset>> filteredSearchResultsByDate = new HashMap<Integer, List<DocumentAsset>>();
  /**
   * Extra plotted term mapped to year and then to the assets containing it. It shares its keys
   * with otherPlotTermsList and otherPlotTermToColor, and handleTermToggle updates all three
   * together.
   */
  Map<String, Map<Integer, List<DocumentAsset>>> otherPlotTermsToCounts = new HashMap<String, Map<Integer, List<DocumentAsset>>>();
  boolean unFilteredResultsExist = false;
  boolean filteredResultsExist = false;
  /**
   * Set only while the cursor is over a legend entry during draw(), then read by mousePress.
   */
  String hoveredPlotTerm = null;
  Map<String, Integer> otherPlotTermToColor = new HashMap<String, Integer>();
  StringList otherPlotTermsList = new StringList();
  String hoveredUnit = "";
  float hoveredX, hoveredY;

  /**
   * Top of the upper scale, in the same units as the plotted values: matches per normalizingMult
   * assets when scaling, else raw counts.
   */
  AniFloat topYAxisValue;
  final static int MARGIN_TOP = 120;
  final static int MARGIN_BOTTOM = 107;
  final static int MARGIN_LEFT_BASELINE = 50;
  final static int MARGIN_RIGHT = 130;
  final static int maxNumTermsToPlot = 5;
  float topHalfYLowVal, bottomHalfYLowVal;
  float yearAxisY;
  float topHalfYHighVal, bottomHalfYHighVal;
  /**
   * marginLeft is the horizontal scroll offset from which every drawing loop starts its x;
   * barWidth is the x step per year.
   */
  AniFloat marginLeft, barWidth;
  float barWdBaseline;
  int axisX;
  int labelX;

  int resultsColor, hoverColor, baselineColor;
  boolean graphHovered = false;
  int hoveredDate = 0, hoveredValue = 0, hoveredPct = 0;
  PGraphics tlGraphic;
  /**
   * Per-year author and keyword tallies over the filtered results, rebuilt by
   * updateTopAuthorsAndKeywords.
   */
  Map<Integer, IntDict> dateToTopAuthors = new HashMap<Integer, IntDict>();
  Map<Integer, IntDict> dateToTopKeywords = new HashMap<Integer, IntDict>();
  boolean topAuthorsAndKeywordsNeedUpdate = true;

  /**
   * When true, a year's value is matches / assets that year * normalizingMult. For example, 3 of
   * 200 documents gives 0.015 * 100000 = 1500.
   */
  boolean scaleByTotalAssets = true;
  int normalizingMult = 100000;

  float marginLeftInit;

  TimelineView(Explorer app, int x, int y, int width, int height, List<DocumentAsset> assets) {
    super(app, x, y, width, height, false);
    topYAxisValue = new AniFloat(0.01f, 0.01f, 0.2f, 0, false);
    marginLeft = new AniFloat(MARGIN_LEFT_BASELINE, MARGIN_LEFT_BASELINE, 0.1f, 0, false);
    barWidth = new AniFloat(0.0f, 0.0f, 0.1f, 0, false);
    axisX = 1170;
    labelX = 1184;
    // Upper-half values rise from topHalfYLowVal toward y = 10, while lower-half bars hang down
    // from bottomHalfYLowVal toward height - 10. With height 400 these are 277→10 and 307→390, and
    // the year labels sit near 293.
    topHalfYLowVal = height - MARGIN_BOTTOM - 16;
    topHalfYHighVal = 10;
    bottomHalfYLowVal = height - MARGIN_BOTTOM + 20 - 6;
    bottomHalfYHighVal = height - 10;
    yearAxisY = height - MARGIN_BOTTOM;

    // The offscreen graphic stops one pixel left of the vertical axis at axisX. Chart code
    // subtracts viewX to convert screen x into its coordinates.
    int graphicWd = axisX - 1 - viewX;
    tlGraphic = app.createGraphics(graphicWd, height);
    tlGraphic.smooth(4);

    // The division is done in integers, so the fraction is dropped. For example, width 1000 over
    // 60 years gives 16, not 16.67.
    barWdBaseline = width / (app.lastYear - Explorer.FIRST_YEAR + 1);
    barWidth.setHard(barWdBaseline);
    resultsColor = app.color(app.TEXT_COLOR_PRIM, 120);
    hoverColor = app.HILITE_COLOR;
    baselineColor = app.color(app.TEXT_COLOR_PRIM, 30);
    // Places the starting scroll so that app.firstYear is lined up relative to
    // Explorer.FIRST_YEAR. If the two are equal this is barWdBaseline + 18; if firstYear is ten
    // years earlier it is 18 - 9 * barWdBaseline.
    marginLeftInit = -((Explorer.FIRST_YEAR - app.firstYear - 1) * barWdBaseline) + 18;
    marginLeft.setHard(marginLeftInit);
    // Initialize lists
    for (int yr = app.firstYear; yr <= app.lastYear; yr++) {
      allAssetsCountByDate.put(yr, 0);
      filteredSearchResultsByDate.put(yr, new ArrayList<DocumentAsset>());
      unFilteredSearchResultsByDate.put(yr, new ArrayList<DocumentAsset>());
    }
    // Count assets
    for (DocumentAsset asset : assets) {
      int key = asset.getYear();
      // Year 0 means an undated asset and is skipped silently. A nonzero year outside
      // firstYear..lastYear is only reported and not counted.
      if (key != 0) {
        if (allAssetsCountByDate.containsKey(key)) {
          int oldCt = allAssetsCountByDate.get(key);
          allAssetsCountByDate.put(key, oldCt + 1);
        } else {
          PApplet.println("Bad date key: " + key);
        }
      }
    }
    allAssetsMaxCount = 0;
    // Set max for bottom bars
    for (Integer d : allAssetsCountByDate.keySet()) {
      int v = allAssetsCountByDate.get(d);
      if (v > allAssetsMaxCount) allAssetsMaxCount = v;
    }

    // Initialize word and author frequency maps
    for (int key = app.firstYear; key <= app.lastYear; key++) {
      dateToTopAuthors.put(key, new IntDict());
      dateToTopKeywords.put(key, new IntDict());
    }
  }
  /**
   * Plots one series as dots joined by lines in tlGraphic, one point per year, and records
   * resultsFirstDate/resultsLastDate as a side effect. A null map draws nothing.
   */
  void drawLineChart(String term, Map<Integer, List<DocumentAsset>> resultsToDraw, boolean drawingSearchResults, int lineColor) {
    if (resultsToDraw == null) return;

    app.rectMode(PApplet.CORNERS);
    // Screen x of the first year; each later year is one barWidth further right.
    float x = marginLeft.get() + viewX - MARGIN_RIGHT;
    // -9999 marks "no previous point"; the prevXY[0] > 0 test below keeps the first point from
    // being joined to it.
    final float[] prevXY = {-9999.0f, -9999.0f};
    final float[] finalXY = {-9999.0f, -9999.0f};
    for (int key = app.firstYear; key <= app.lastYear; key++) {
      int assetsThisDate = allAssetsCountByDate.get(key);
      int rawResultsThisDate = resultsToDraw.get(key).size();
      int resultsThisDate;
      if (scaleByTotalAssets) {
        // With no assets in a year this divides by zero in float arithmetic; the result goes
        // through PApplet.round before plotting.
        resultsThisDate = PApplet.round(((float)(rawResultsThisDate) / assetsThisDate) * normalizingMult);
      } else {
        resultsThisDate = rawResultsThisDate;
      }
      // Each call leaves resultsLastDate at the latest year with a match in the series it drew,
      // and the first series with matches sets resultsFirstDate. draw() resets both every frame.
      if (rawResultsThisDate > 0) resultsLastDate = key;
      if (rawResultsThisDate > 0 && resultsFirstDate == 0) resultsFirstDate = key;

      // Linear map onto the upper half, inverted so larger values are higher. For example, 1500
      // with the axis top at 3000 and height 400 gives 277 + 0.5 * (10 - 277) = 143.5.
      float resultY = PApplet.map(resultsThisDate, 0, topYAxisValue.get(), topHalfYLowVal, topHalfYHighVal);

      // Search series are drawn only while a search term is set, and they skip years with no
      // assets at all. Other series draw every year.
      if (!drawingSearchResults || (app.hasSearchTerm() && assetsThisDate > 0)) {
        // Draw the points and the line
        if (prevXY[0] > 0) {
          tlGraphic.stroke(lineColor);
          tlGraphic.strokeWeight(1);
          tlGraphic.noFill();
          tlGraphic.line(prevXY[0] - viewX, prevXY[1], x - viewX, resultY);
        }
        tlGraphic.noStroke();
        tlGraphic.fill(lineColor);
        tlGraphic.ellipse(x - viewX, resultY, 6, 6);
      }
      // The previous point advances even for years that were not drawn, so the next drawn year is
      // joined straight back to it.
      prevXY[0] = x;
      prevXY[1] = resultY;
      finalXY[0] = x;
      finalXY[1] = resultY;
      x += barWidth.get();
    }
    // use the final points we saved to complete the line, so last date is included
    if (finalXY[0] != -9999.0f) {
      tlGraphic.stroke(lineColor);
      tlGraphic.strokeWeight(1);
      tlGraphic.noFill();
      tlGraphic.line(prevXY[0] - viewX, prevXY[1], finalXY[0] - viewX, finalXY[1]);
    }
  }

  /**
   * Draws bars directly on the sketch in screen coordinates: match values above the baseline, and
   * each year's match percentage below it. It also records hover values for the bar under the
   * mouse.
   */
  void drawHisto(String resultsLabel, Map<Integer, List<DocumentAsset>> resultsToDraw, boolean drawAxis) {
    float x = marginLeft.get() + viewX - MARGIN_RIGHT;
    for (int yr = app.firstYear; yr <= app.lastYear; yr++) {
      // One bar per year: numQtrs is 1, so m is only ever 0 and the m == 0 test for labels always
      // passes.
      int numQtrs = 1;
      for (int m=0; m<numQtrs; m++, x+=barWidth.get()) {
        boolean thisDateHovered = false;

        app.noStroke();
        app.rectMode(PApplet.CORNERS);
        int assetsThisDate = allAssetsCountByDate.get(yr);
        int rawResultsThisDate = resultsToDraw.get(yr).size();
        int resultsThisDate;
        if (scaleByTotalAssets) {
          resultsThisDate = PApplet.round(((float)(rawResultsThisDate) / assetsThisDate) * normalizingMult);
        } else {
          resultsThisDate = rawResultsThisDate;
        }
        int resultsPctThisDate = 0;
        if (assetsThisDate > 0) {
          // The percentage uses raw counts, so 7 matches out of 20 documents gives 35, whatever
          // the scale setting.
          resultsPctThisDate = PApplet.round(100.0f * rawResultsThisDate / assetsThisDate);
        }
        if (rawResultsThisDate > 0) resultsLastDate = yr;

        // The hit test spans the bar's own width, from x to x + barWidth.
        if (graphHovered && app.mx() >= x
          && app.mx() <= x + barWidth.get()) {
          hoveredDate = yr;

          thisDateHovered = true;
          hoveredValue = rawResultsThisDate;
        }

        float ht;
        if (resultsThisDate > 0) {
          app.noStroke();
          // Draw Results (Top)
          ht = PApplet.map(resultsThisDate, 0, topYAxisValue.get(), viewH-MARGIN_BOTTOM, MARGIN_TOP);
          ht = PApplet.round(ht);
          if (thisDateHovered && !app.downloadList.visible) {
            app.fill(hoverColor, 200);
            hoveredX = x + (barWidth.get() / 2.0f);
            hoveredY = ht;
            hoveredUnit = " docs";
          } else {
            app.fill(resultsColor, 100);
          }
          app.rect(x, viewH - MARGIN_BOTTOM, x + barWidth.get(), ht);
        }

        // Draw Percentages (Bottom)
        app.noStroke();
        // 0–100% maps to 0–95 pixels below the baseline; 40% gives a 38-pixel bar.
        ht = PApplet.map(resultsPctThisDate, 0, 100, 0, 20*4.75f);
        ht = PApplet.round(ht);
        if (thisDateHovered) {
          hoveredPct = resultsPctThisDate;
          app.fill(hoverColor, 200);
        } else {
          app.fill(resultsColor, 100);
        }
        app.rect(x, viewH - MARGIN_BOTTOM+2, x + barWidth.get(), viewH - MARGIN_BOTTOM+2+ht);

        // Labels
        if (drawAxis && (yr == app.firstYear || yr == app.lastYear || yr % 10 == 0) && m == 0) {
          app.fill(app.TEXT_COLOR_SEC);
          app.noStroke();
          app.rect(x + 1, viewH, x + 2, viewH + 4);
          app.fill(app.TEXT_COLOR_PRIM);
          app.textAlign(PApplet.CENTER);
          app.textFont(app.stdFont);
          app.textSize(11);
          app.text(yr, x, viewH + 20);
        }
      }
    }
  }
  /**
   * Draws the lower half into tlGraphic: one grey 22-pixel stroke per year whose length is
   * proportional to that year's total, plus the year labels and the horizontal baseline.
   */
  void drawAxisAndAllAssetsBars() {
    float x = marginLeft.get() + viewX - MARGIN_RIGHT;
    for (int yr = app.firstYear; yr <= app.lastYear; yr++) {
      int assetsThisDate = allAssetsCountByDate.get(yr);
      // Maps the count against the busiest year; with a maximum of 500, a year with 250 reaches
      // halfway down, 307 + 0.5 * 83 = 348.5 at height 400.
      float totalAssetY = PApplet.map(assetsThisDate, 0, 
        allAssetsMaxCount, 
        bottomHalfYLowVal, 
        bottomHalfYHighVal);
      // Forces at least one pixel for any year that has documents, so small years still show a
      // mark.
      if (assetsThisDate > 0) totalAssetY = PApplet.max(totalAssetY, bottomHalfYLowVal + 1);

      tlGraphic.stroke(app.color(137, 140, 148));
      tlGraphic.strokeWeight(22);
      tlGraphic.line(x - viewX, bottomHalfYLowVal, x - viewX, totalAssetY);

      // Labels
      if (yr == app.firstYear || yr == app.lastYear || yr % 10 == 0) {
        tlGraphic.stroke(app.TEXT_COLOR_SEC);
        tlGraphic.strokeWeight(1);
        tlGraphic.fill(app.TEXT_COLOR_PRIM);
        tlGraphic.textAlign(PApplet.CENTER);
        tlGraphic.textFont(app.stdFont);
        tlGraphic.textSize(11);
        tlGraphic.noStroke();
        tlGraphic.text(yr, x - viewX, yearAxisY+4);
      }
      x += barWidth.get();
    }
    // Horiz axis line
    tlGraphic.stroke(app.TEXT_COLOR_SEC, 80);
    // Once the loop ends, x is one step past the last year, so stepping back ends the baseline at
    // the last bar.
    tlGraphic.line(0, bottomHalfYLowVal, x - barWidth.get() - viewX, bottomHalfYLowVal);
  }
  /**
   * Each frame: reset per-frame state, clear the offscreen graphic, draw all series and the lower
   * bars into it, then add labels, the hover readout, the legend and the overview on the sketch.
   * The hover readout is layered around the graphic image.
   */
  @Override
  void draw() {
    // These are rebuilt during this frame. The drawLineChart calls fill the result dates, and
    // calculateHoveredVals or the legend loop fill the hover fields.
    resultsFirstDate = 0;
    resultsLastDate = 0;
    hoveredDate = 0;
    hoveredValue = 0;
    hoveredPct = 0;
    hoveredUnit = "";
    hoveredX = 0;
    hoveredY = 0;
    tlGraphic.beginDraw();
    if (graphHovered) calculateHoveredVals();
    // Fills with fully transparent white, so the previous frame's lines are wiped without hiding
    // what lies beneath the image.
    tlGraphic.background(255, 255, 255, 0);
    tlGraphic.endDraw();

    app.stroke(app.TEXT_COLOR_SEC);
    app.strokeWeight(1);

    // Draw results from result map as lines
    tlGraphic.beginDraw();
    // The filtered series is drawn only when an unfiltered search series exists.
    if (unFilteredResultsExist) {
      drawLineChart(app.getSearchTerm(), unFilteredSearchResultsByDate, true, app.TEXT_COLOR_PRIM);

      if (filteredResultsExist) {
        drawLineChart(app.getSearchTerm(), filteredSearchResultsByDate, false, app.TEXT_COLOR_SEC);
      }
    }
    // Draw non-filtered, non-search results
    for (String chartTerm : otherPlotTermsToCounts.keySet()) {
      // Every extra term is drawn after the search series, so the last one drawn decides
      // resultsLastDate.
      drawLineChart(chartTerm, otherPlotTermsToCounts.get(chartTerm), false, otherPlotTermToColor.get(chartTerm));
    }
    // Draw background bars and axis
    drawAxisAndAllAssetsBars();

    // Draw top and bottom chart label
    app.textFont(app.captionFont);
    app.textSize(11);
    app.textAlign(PApplet.LEFT);
    app.noStroke();
    app.fill(app.TEXT_COLOR_PRIM);
    app.textLeading(17);
    app.text("Term as %\nof archive", labelX, topHalfYLowVal - 20 + viewY);
    app.text("Size of\narchive", labelX, bottomHalfYLowVal + 10 + viewY);

    // Draw axis and axis labels
    String pctStr;
    int pct;
    if (scaleByTotalAssets) {
      // normalizingMult / 100 is 1000, which turns matches per 100000 into a percentage. An axis
      // top of 2500 shows "3%", and anything that rounds to 0 shows "<1%".
      pct = PApplet.round(topYAxisValue.get() / (normalizingMult/100));
    } else {
      pct = PApplet.round(topYAxisValue.get());
    }
    if (pct == 0) {
      pctStr = "<1%";
    } else {
      pctStr = pct + "%";
    }

    app.text(pctStr, labelX, topHalfYHighVal + 4 + viewY);
    app.text(PApplet.nfc(allAssetsMaxCount) + "\ndocs", labelX, bottomHalfYHighVal + viewY);
    app.stroke(app.TEXT_COLOR_SEC, 80);
    app.line(axisX, topHalfYLowVal + viewY, axisX, topHalfYHighVal + viewY);
    app.line(axisX, bottomHalfYLowVal + viewY, axisX, bottomHalfYHighVal + viewY);

    app.line(axisX - 4, topHalfYHighVal + viewY - 1, axisX + 4, topHalfYHighVal + viewY -1);
    app.line(axisX - 4, topHalfYLowVal + viewY + 1, axisX + 4, topHalfYLowVal+ viewY + 1);

    app.line(axisX - 4, bottomHalfYLowVal + viewY - 1, axisX + 4, bottomHalfYLowVal + viewY -1);
    app.line(axisX - 4, bottomHalfYHighVal + viewY + 1, axisX + 4, bottomHalfYHighVal+ viewY + 1);
    tlGraphic.endDraw();

    // Draw numbers over graph for mouse hover
    if (graphHovered && hoveredDate > 0 && (unFilteredResultsExist || otherPlotTermsList.size() > 0)
      && !app.downloadList.visible) {
      // The box background is drawn before the chart image, so the plotted lines stay visible over
      // it.
      drawHoverBox(hoveredDate, hoveredValue, hoveredPct, hoveredX, hoveredY, hoveredUnit);
    }

    // Puts the whole offscreen chart on screen at the view's origin, on top of the hover box
    // background.
    app.image(tlGraphic, viewX, viewY);

    // Redraw hovered number over graph (otherwise it would be blocked)
    if (graphHovered && hoveredDate > 0 && (unFilteredResultsExist || otherPlotTermsList.size() > 0)
      && !app.downloadList.visible) {
      app.fill(app.BACKGROUND_COLOR_B, 255);
      app.noStroke();

      // Masks the chart behind the hovered value so the number drawn next is readable. Its centre,
      // hoveredX - barWidth/2, is the hovered point's own x.
      app.rect(hoveredX-((3*barWidth.get())/4)-5, hoveredY-5, hoveredX-(barWidth.get()/4)+5, hoveredY+14+22+10);

      app.textAlign(PApplet.CENTER, PApplet.BOTTOM);
      app.fill(app.TEXT_COLOR_PRIM);
      app.noStroke();
      app.textSize(14);
      if (hoveredPct == 0) {
        pctStr = "<1%";
      } else {
        pctStr = hoveredPct + "%";
      }
      app.text(pctStr, hoveredX - barWidth.get()/2.0f, hoveredY + viewY-22-15);
      app.stroke(app.TEXT_COLOR_SEC);
      app.noFill();
      app.line(hoveredX-(barWidth.get()/2.0f)-7, hoveredY + viewY-22-12, hoveredX-(barWidth.get()/2.0f)+7, hoveredY+viewY-22-12);
      app.noStroke();
      app.textSize(11);
      app.textLeading(12);
      app.fill(app.TEXT_COLOR_SEC);
      app.text(DiscoApp.formatNumber(hoveredValue) + "\ndocs", hoveredX - barWidth.get()/2.0f, hoveredY + viewY-5);
    }

    // Legend of other plotted terms
    hoveredPlotTerm = null;
    // Legend entries start at a fixed screen position and stack downward 20 pixels apart, in the
    // order the terms were added.
    int termX = 354;
    int termY = 69;

    for (String plotTerm : otherPlotTermsList) {
      app.fill(app.TEXT_COLOR_PRIM);
      app.noStroke();
      app.textFont(app.stdFont);
      app.textSize(11);
      app.textAlign(PApplet.LEFT);
      app.text(plotTerm, termX, termY);
      float thisWd = app.textWidth(plotTerm);
      boolean thisHov = false;
      // The hit area stretches 20 pixels left of the text to cover the dismiss button, so clicking
      // either one toggles the term off through mousePress.
      if (app.mouseInsideXY(termX - 20, termY - 11 - 4, termX + thisWd + 10, termY + 4)) {
        hoveredPlotTerm = plotTerm;
        app.hoveredElementCode = app.HOVER_TIMELINE_TERM;
        thisHov = true;
      }
      app.drawDismissFilterButton(termX - 13, termY - 5 + 1, thisHov);
      app.noStroke();
      app.fill(otherPlotTermToColor.get(plotTerm));
      app.rectMode(PApplet.CORNER);
      app.rect(termX + thisWd + 8, termY - 5, 12, 3);
      termY+=20;
    }
    // drawOverview must run after the charts, because it reads the result dates those calls set
    // this frame.
    if (app.hasSearchTerm()) {
      drawOverview();
    }
  }
  /**
   * Finds the year whose point is nearest the cursor horizontally, then picks the plotted series
   * whose point at that year is nearest vertically. It sets hoveredX/Y, hoveredValue and
   * hoveredPct for draw().
   */
  void calculateHoveredVals() {
    float x = marginLeft.get() + viewX - MARGIN_RIGHT;
    for (int yr = app.firstYear; yr <= app.lastYear; yr++) {
      // Each year owns half a bar on either side of its point, and the first year that matches
      // wins.
      if (graphHovered && app.mx() >= x - barWidth.get() / 2
        && app.mx() <= x + barWidth.get() / 2) {
        hoveredX = x + (barWidth.get() / 2.0f);
        hoveredDate = yr;
        break;
      }
      x += barWidth.get();
    }

    // Holds raw counts from every visible series at the hovered year. It stays empty when no year
    // is hovered, which leaves the hover fields as draw() reset them.
    List<Integer> yVals = new ArrayList<Integer>();
    if (hoveredDate > 0) {
      // search results
      if (filteredResultsExist) {
        yVals.add(filteredSearchResultsByDate.get(hoveredDate).size());
      }
      if (unFilteredResultsExist) {
        yVals.add(unFilteredSearchResultsByDate.get(hoveredDate).size());
      }

      // other plot terms
      for (Map<Integer, List<DocumentAsset>> otherResults : otherPlotTermsToCounts.values()) {
        yVals.add(otherResults.get(hoveredDate).size());
      }
    }

    // Pick the plotted value closest to the cursor
    float minDist = viewH;
    // Starting minDist at viewH means a point further than the view height from the cursor is
    // never picked. With points at y 200 and 150 and the cursor at 160, the 150 series wins.
    for (int yVal : yVals) {
      int assetsThisDate = allAssetsCountByDate.get(hoveredDate);
      int rawResultsThisDate = yVal;
      int resultsThisDate;

      if (scaleByTotalAssets) {
        resultsThisDate = PApplet.round(((float)(rawResultsThisDate) / assetsThisDate) * normalizingMult);
      } else {
        resultsThisDate = rawResultsThisDate;
      }

      float tempResultY = PApplet.map(resultsThisDate, 0, topYAxisValue.get(), topHalfYLowVal, topHalfYHighVal);
      float cursorDist = PApplet.abs(tempResultY - app.my());
      if (cursorDist < minDist) {
        minDist = cursorDist;
        hoveredY = tempResultY;
        hoveredValue = yVal;
        hoveredUnit =  " docs";
        if (assetsThisDate > 0) {
          hoveredPct = PApplet.round(100.0f * hoveredValue / assetsThisDate);
        } else {
          hoveredPct = 0;
        }
      }
    }
  }
  /**
   * Draws the panel behind the hover readout, from the hovered point down past that year's
   * total-documents bar, and prints the year's total on it.
   */
  void drawHoverBox(int date, int value, int pct, float barX, float barY, String unit) {
    int assetCt = allAssetsCountByDate.get(hoveredDate);
    // Uses the same mapping as drawAxisAndAllAssetsBars, so the text is placed just below the
    // bar's end.
    float bottomOfBar = PApplet.map(assetCt, 0, allAssetsMaxCount, bottomHalfYLowVal, bottomHalfYHighVal);
    app.fill(app.BACKGROUND_COLOR_B, 255);
    app.noStroke();
    app.rect(hoveredX-3*barWidth.get()/4-5, hoveredY-5, hoveredX-barWidth.get()/4+5, viewY+bottomOfBar+33+15);
    app.noStroke();
    app.textSize(11);
    app.textLeading(12);
    app.fill(app.TEXT_COLOR_SEC);
    app.textAlign(PApplet.CENTER, PApplet.TOP);
    app.text(DiscoApp.formatNumber(assetCt) + "\ntotal\ndocs", hoveredX - (barWidth.get() / 2.0f), viewY + bottomOfBar + 5);
  }
  /**
   * Draws two boxes under the chart showing up to three of the most frequent words in the search
   * matches from the first and last matching years. The search term and ignored words are skipped.
   */
  void drawOverview() {
    final int leading = 18;
    int x = viewX;
    int startY = viewH + 4 + leading * 2;
    int y = startY;
    final int maxAuths = 3;
    final int overviewWd = 190;
    final int overviewHt = 86;
    app.fill(app.TEXT_COLOR_PRIM, 10);
    app.noStroke();
    app.textAlign(PApplet.LEFT);

    app.noStroke();
    app.fill(app.TEXT_COLOR_PRIM);
    app.textSize(11);
    // 0 means no series had a match this frame, so neither box is drawn.
    if (resultsFirstDate != 0) {
      int firstYr = resultsFirstDate;
      // The month is fixed at 0, so the label is the year alone, such as "1987".
      int firstMo = 0;

      String earlyStr;
      if (firstMo > 0) {
        earlyStr = app.monthByNumber[firstMo] + " " + firstYr;
      } else {
        earlyStr = firstYr + "";
      }
      app.fill(app.color(8, 23, 36, 180));
      app.rectMode(PApplet.CORNER);
      // The left box has its right corners rounded. The right box, drawn below, ends at x 1170 and
      // has its left corners rounded.
      app.rect(x-20, y, overviewWd, overviewHt, 0, 8, 8, 0);

      app.fill(app.TEXT_COLOR_PRIM);
      app.text("Early key words – " + earlyStr, x, y += leading);
      app.fill(app.TEXT_COLOR_PRIM);
      IntDict firstWords = new IntDict();
      for (DocumentAsset doc : unFilteredSearchResultsByDate.get(resultsFirstDate)) {
        doc.addWordFreqTo(firstWords);
      }
      // Sorts words from most to least frequent, so the loop below takes the top entries that pass
      // the checks.
      firstWords.sortValuesReverse();
      app.fill(app.TEXT_COLOR_PRIM);
      int ct = 0;
      for (int i = 0; i < firstWords.size() && ct < maxAuths; i++) {
        String word = firstWords.key(i);
        if (!app.searchTermEquals(word) && app.filterController.notIgnored(word)) {
          app.text(word, x, y += leading);
          ct++;
        }
      }
      y += leading;

      int lastYr = resultsLastDate;
      int lastMo = 0;

      String lateStr;
      if (lastMo > 0) {
        lateStr = app.monthByNumber[lastMo] + " " + lastYr;
      } else {
        lateStr = lastYr + "";
      }
      // Returns to the top so the late-words box sits level with the early one.
      y = startY;
      app.fill(app.color(8, 23, 36, 180));
      app.rect(1170-overviewWd, y, overviewWd, overviewHt, 8, 0, 0, 8);

      app.fill(app.TEXT_COLOR_PRIM);
      app.text("Late key words – " + lateStr, 1170-overviewWd+20, y+=leading);
      app.fill(app.TEXT_COLOR_PRIM);
      IntDict lastWords = new IntDict();
      for (DocumentAsset doc : unFilteredSearchResultsByDate.get(resultsLastDate)) {
        doc.addWordFreqTo(lastWords);
      }
      lastWords.sortValuesReverse();
      app.fill(app.TEXT_COLOR_PRIM);
      ct = 0;

      for (int i = 0; i < lastWords.size() && ct < maxAuths; i++) {
        String word = lastWords.key(i);
        if (!app.searchTermEquals(word) && app.filterController.notIgnored(word)) {
          app.text(word, 1170 - overviewWd + 20, y += leading);
          ct++;
        }
      }
    }
  }
  /**
   * Adds the term as an extra plotted series if it is absent, or removes it if present, and then
   * rescales the vertical axis. Returns false only when adding is refused because
   * maxNumTermsToPlot terms are already shown.
   */
  boolean handleTermToggle(String termToToggle) {
    if (!otherPlotTermsToCounts.containsKey(termToToggle)) {
      // If we're less the max, add the term
      if (otherPlotTermsList.size() >= maxNumTermsToPlot) {
        return false;
      }
      // Add term to our list of terms that are being plotted
      otherPlotTermsList.append(termToToggle);
      // And catalogue it
      Map<Integer, List<DocumentAsset>> countsForThisTerm = new HashMap<Integer, List<DocumentAsset>>();

      // Initialize an empty list for each date
      for (int dateKey = app.firstYear; dateKey <= app.lastYear; dateKey++) {
        countsForThisTerm.put(dateKey, new ArrayList<DocumentAsset>());
      }

      // Go through assets and add counts to dates
      boolean hasSpace = (termToToggle.indexOf(' ') != -1);
      for (DocumentAsset asset : app.assets) {
        int dateSortable = asset.getYear();
        // Only the lower bound is checked here; undated assets (year 0) fall below it.
        if (dateSortable >= app.firstYear) {
          int numMatches = 0;
          if (hasSpace) {
            numMatches = asset.getPairFreq(termToToggle, 0);
          } else {
            numMatches = asset.getWordFreq(termToToggle, 0);
          }
          if (numMatches > 0) {
            countsForThisTerm.get(dateSortable).add(asset);
          }
        }
      }
      otherPlotTermsToCounts.put(termToToggle, countsForThisTerm);
      // The colour is the first palette entry that no plotted term holds, so the third of three
      // terms added takes secondaryPalette[2]. The palette has one colour per plottable term.
      int newColorInd = 0;
      while (otherPlotTermToColor.containsValue(app.secondaryPalette[newColorInd])) newColorInd++;
      otherPlotTermToColor.put(termToToggle, app.secondaryPalette[newColorInd]);
    } else {
      // The count map, the legend list and the colour map are cleared together, which frees this
      // term's colour for the next term added.
      otherPlotTermsToCounts.remove(termToToggle);
      // Remove from the list
      otherPlotTermsList.removeValue(termToToggle);
      // Remove from the color map
      otherPlotTermToColor.remove(termToToggle);
    }

    // Runs after both adding and removing, so the axis can shrink when the tallest series goes
    // away.
    updateYAxis();

    return true;
  }
  /**
   * Rebuilds the per-year lists from the search controller's matches and the filter controller's
   * assets, and optionally rescales the axis.
   */
  void updateResultsByDateCount(boolean updateYFlag) {
    unFilteredResultsExist = filteredResultsExist = false;

    // While the search is locked, both existence flags stay false, so nothing from search is
    // drawn. The new-results flags also stay set, so update() retries each frame.
    if (app.searchController.isLocked()) {
      return;
    }

    // Clears the existing lists instead of replacing them, so the keys from the constructor
    // remain.
    for (Integer i : unFilteredSearchResultsByDate.keySet()) {
      unFilteredSearchResultsByDate.get(i).clear();
    }
    for (Integer i : filteredSearchResultsByDate.keySet()) {
      filteredSearchResultsByDate.get(i).clear();
    }

    if (app.searchController.matchedBySearch != null) {
      for (DocumentAsset asset : app.searchController.matchedBySearch) {
        int dateSortable = asset.getYear();
        // Undated assets are left out. One dated asset is enough to mark the series as present.
        if (dateSortable > 0) {
          unFilteredResultsExist = true;
          unFilteredSearchResultsByDate.get(dateSortable).add(asset);
        }
      }
    }

    if (app.filterController.filteredAssets != null) {
      for (DocumentAsset asset : app.filterController.filteredAssets) {
        int dateSortable = asset.getYear();
        if (dateSortable > 0) {
          filteredResultsExist = true;
          filteredSearchResultsByDate.get(dateSortable).add(asset);
        }
      }
    }

    if (updateYFlag) {
      updateYAxis();
    }

    // Reached only after a full rebuild, which ends the per-frame retries from update().
    newFilteredSearchResults = false;
    newFiltersFlag = false;
  }
  /**
   * Sets the animated target for the top of the upper scale to the largest value among the
   * unfiltered search series and all extra terms, computed the same way as the plots. The filtered
   * series is not considered.
   */
  void updateYAxis() {
    // Starting at 0.01 keeps the axis range above zero when nothing matches, so the plotting maps
    // never get an empty range.
    float maxValOfResultsToPlot = 0.01f;
    // go through unfiltered (search or all) and find max results value
    int finalCountValue;
    for (Integer date : unFilteredSearchResultsByDate.keySet()) {
      if (scaleByTotalAssets) {
        finalCountValue = PApplet.round((unFilteredSearchResultsByDate.get(date).size()/(float)allAssetsCountByDate.get(date))*normalizingMult);
      } else {
        finalCountValue = unFilteredSearchResultsByDate.get(date).size();
      }
      if (finalCountValue > maxValOfResultsToPlot) {
        maxValOfResultsToPlot = finalCountValue;
      }
    }
    PApplet.println("#### search: " + maxValOfResultsToPlot);

    // go through other plot terms and see if max value
    for (String term : otherPlotTermsToCounts.keySet()) {
      for (Integer date : otherPlotTermsToCounts.get(term).keySet()) {
        if (scaleByTotalAssets) {
          finalCountValue = PApplet.round((otherPlotTermsToCounts.get(term).get(date).size() / (float) allAssetsCountByDate.get(date)) * normalizingMult);
        } else {
          finalCountValue = otherPlotTermsToCounts.get(term).get(date).size();
        }
        if (finalCountValue > maxValOfResultsToPlot) {
          maxValOfResultsToPlot = finalCountValue;
        }
      }
      PApplet.println("#### " + term + ": " + maxValOfResultsToPlot);
    }
    PApplet.println("####\n");
    // Only the target changes; update() moves topYAxisValue toward it over later frames, so the
    // chart rescales smoothly.
    topYAxisValue.setTarget(maxValOfResultsToPlot);
  }
  /**
   * Called every frame before draw(). It sets hover and rebuilds results when flagged, then steps
   * all three animated values.
   */
  @Override
  void update() {
    // The hover region spans from just inside the left edge of the view to just past the vertical
    // axis, and from the top of the sketch to the bottom of the view.
    graphHovered = app.mouseInsideXY(viewX + 10, 0, 1176, viewY + viewH);

    if (newFiltersFlag || newFilteredSearchResults) {
      updateResultsByDateCount(true);
    }
    marginLeft.update();
    barWidth.update();

    topYAxisValue.update();
  }
  /**
   * Rebuilds the per-year author and keyword tallies from the filtered results and sorts each one
   * by descending count. Keyword ids from each asset's table are turned into words through
   * Dictionary.
   */
  void updateTopAuthorsAndKeywords() {
    for (Integer y : dateToTopAuthors.keySet()) {
      dateToTopAuthors.get(y).clear();
      dateToTopKeywords.get(y).clear();
    }
    // Reload topAuthors
    // Go through all authors in all articles in all years, and add to author -> count
    for (Integer y : filteredSearchResultsByDate.keySet()) {
      for (DocumentAsset d : filteredSearchResultsByDate.get(y)) {
        for (String name : d.authors) {
          dateToTopAuthors.get(y).increment(name);
        }
        WordFreqTable wft = d.getWordFreqTable();
        for (Map.Entry<Integer, Integer> entry : wft.entrySet()) {
          IntDict yearDict = dateToTopKeywords.get(y);
          // add sums counts, so a word used in several documents of the same year gets their
          // combined frequency.
          yearDict.add(Dictionary.getWord(entry.getKey()), entry.getValue());
        }
      }
    }
    for (Integer y : dateToTopAuthors.keySet()) {
      dateToTopAuthors.get(y).sortValuesReverse();
      dateToTopKeywords.get(y).sortValuesReverse();
    }
    topAuthorsAndKeywordsNeedUpdate = false;
  }
  /**
   * An empty list never opens the download list. Otherwise the list opens tagged with the
   * currently hovered year.
   */
  void showAssetList(List<DocumentAsset> list) {
    if (list.size() == 0) return;
    app.downloadList.show(list, hoveredDate, 0);
  }
  /**
   * Arrow keys move the scroll target 100 pixels at a time, and marginLeft eases toward it in
   * update().
   */
  @Override
  void keyPress(char key, int keyCode) {
    if (keyCode == PApplet.RIGHT) {
      // Right shifts the timeline left to show later years, never past marginLeftInit. With an
      // initial value of -182, a target of 18 goes to -82, then -182, and then stays there.
      float newTarget = marginLeft.getTarget() - 100;
      if (newTarget < marginLeftInit) {
        newTarget = marginLeftInit;
      }
      marginLeft.setTarget(newTarget);
    }
    // Left is allowed only while the target is below 80, so the target can reach at most 179.
    if (keyCode == PApplet.LEFT && marginLeft.getTarget() < 80) {
      marginLeft.setTarget(marginLeft.getTarget() + 100);
    }
  }
  /**
   * Acts on the hover state from the last draw(): a click on a legend entry removes that term, and
   * a click over a year with search matches lists those documents.
   */
  @Override
  void mousePress(int mouseButton) {
    if (hoveredPlotTerm != null) {
      // The term is already plotted, so this toggle removes it. The plot locks are released only
      // if the toggle reports success.
      if (handleTermToggle(hoveredPlotTerm)) {
        app.searchController.removePlotLock(hoveredPlotTerm);
        app.filterController.removePlotLock(hoveredPlotTerm);
      }
    }
    if (hoveredDate > 0) {
      if (unFilteredSearchResultsByDate.get(hoveredDate).size() > 0 && !app.downloadList.visible) {
        showAssetList(unFilteredSearchResultsByDate.get(hoveredDate));
      }
    }
  }
}
