/*
 * Runs the text search over the app's documents and keeps the search box, result statistics and
 * breadcrumb history in step. Key presses and clicks change the term through changeSearchTermTo,
 * which only raises runSearchFlag. The next update() runs the inner engine over every asset. When
 * newResultsFlag is up, it recomputes the per-year and per-type tallies, signals the timeline,
 * starfield and filter views, and refreshes the last breadcrumb. update() clears hoverState each
 * frame, draw() sets it again, and mousePress reads it, so a click acts on what the latest frame
 * drew.
 */
package info.fathom.disco;

import info.fathom.disco.animated.AniInt;
import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;
import processing.data.FloatDict;
import processing.data.IntDict;
import processing.data.StringList;

public class SearchController { // ============================================ SEARCHCONTROLLER

  Explorer app;

  /**
   * runSearch calls run() on this directly, so the engine works on the caller's thread and writes
   * straight into matchedBySearch and privilegedMatches.
   */
  private SearchEngine engine = new SearchEngine();
  /**
   * cancelSearch interrupts this thread when it is set, searchInProgress treats a non-null value
   * as a search underway, and handleSearchResults resets it to null.
   */
  private Thread engineThread = null;

  String searchTerm = ""; // the current raw input text

  /**
   * Maps each term pushed to history to the filter button names that existed at push time;
   * clearHistory leaves it untouched.
   */
  Map<String,StringList> filtersHistory = new HashMap<String,StringList>();
  /**
   * Maps each pushed term to matchedBySearch's size at the moment of the push, which may still be
   * the previous search's result.
   */
  IntDict searchHistorySizes = new IntDict();

  /**
   * Rebuilt by splitting the term on single spaces each time changeSearchTermTo runs.
   */
  String[] searchTermSplit = new String[2];

  static final int SEARCH_BOX_WIDTH = 304;

  int posX, posY;

  int overviewPosX, overviewPosY;

  /**
   * Animated toward 70 while the mouse is over the type bar and toward 255 otherwise; the
   * non-hovered segments use it as their alpha.
   */
  AniInt docTypeBreakdownBarOpac = new AniInt(255, 255, 0.3f, 0, false); // opacity of the doc type breakdown bar

  int width, height;

  boolean searchCursorFill = true;
  boolean active = true;

  List<DocumentAsset> matchedBySearch = new ArrayList<DocumentAsset>();

  /**
   * Its target is the match count, or the size of app.assets when the term is empty.
   */
  AniInt matchedNum = new AniInt(0, 0, 0.2f, 0, true);

  /**
   * Counts the matches whose privilege is non-null; it is reset by prepareForSearch and by an
   * empty search.
   */
  int privilegedMatches = 0;

  /**
   * Raised when results are ready; update() then runs handleSearchResults, which lowers it.
   */
  private boolean newResultsFlag = false;
  /**
   * While true, runSearch does nothing and runSearchFlag stays up, so the search is retried on
   * each later update().
   */
  private boolean matchesLockedFlag = false;
  /**
   * Raised by changeSearchTermTo, so a term change only runs its search on the next update().
   */
  private boolean runSearchFlag = false;

  final static int HOVER_NONE = 0;
  final static int HOVER_CLEAR = 3;
  final static int HOVER_BREADCRUMB = 4;
  final static int HOVER_DOC_TYPE_BAR = 5;
  final static int HOVER_CLEAR_HISTORY = 6;

  int hoverState = HOVER_NONE;

  int breadCrumbX = 20;
  int breadCrumbStartY = 0;
  /**
   * The last element is the current search. Earlier elements are past searches, stacked by
   * updateBreadCrumbPos.
   */
  List<HistoryItem> breadCrumbs = new ArrayList<HistoryItem>();

  boolean updateHistoryFiltersFlag = false;

  /**
   * The count includes the current-search crumb, which is never drawn, so at most 18 crumbs are
   * drawn.
   */
  static final int MAX_DRAWN_CRUMBS = 19;

  float maxSearchMatchCtByDateNorm = 0.0f; // get maximum normalized count for a
                                      // search

  Map<Integer, Float> searchMatchCtByDateNormToAssets = 
      new ConcurrentHashMap<Integer, Float>();

  /**
   * Holds each type code's share of the results, refilled by updateResultsTypeMix and sorted
   * largest first.
   */
  FloatDict currentResultsTypePcts = new FloatDict(); // result breakdown by
                                                      // document type

  boolean spaceKeyBuffer = false; // a space typed after the current term,
                                  // not yet part of the search term

  int clearHistoryButtonWidth = 22;
  /**
   * Centre of the round clear-history button: with the 22 px width it ends up at (31, 689).
   */
  int clearHistoryX = 0;
  int clearHistoryY = 0;

  SearchController(
    Explorer app,
    int x,
    int y,
    int overviewY,
    int w,
    int h
  ) {

    this.app = app;

    posX = x;
    posY = y;

    overviewPosY = overviewY;

    width = w;
    height = h;

    // The overview's x is fixed and does not come from the constructor's arguments.
    overviewPosX = 413;

    breadCrumbStartY = posY + 56;

    // The year keys are set only here. updateSearchMatchCtByDate resets and rewrites these keys
    // but never adds one, so years outside firstYear..lastYear are never tallied.
    for (int key = app.firstYear; key <= app.lastYear; key++) {
      // initialize countByDate structure to 0
      searchMatchCtByDateNormToAssets.put(key, 0f);
    }

    // Runs with an empty term, so the first tallies cover every asset. It must come after the year
    // map is filled, and it needs the app's timelineView, starfieldView and filterController to
    // exist already.
    handleSearchResults();

    clearHistoryX = 20 + clearHistoryButtonWidth / 2;
    clearHistoryY = 700 - clearHistoryButtonWidth / 2;

  }

  /**
   * Runs once per frame, ahead of draw(): it starts a pending search, takes in its results, blinks
   * the cursor and animates the crumbs.
   */
  void update() {

    matchedNum.update();

    // Cleared here so that draw() and the crumbs can set it again from the current mouse position.
    hoverState = HOVER_NONE;

    if (runSearchFlag) {
      // Because the engine runs synchronously, newResultsFlag is normally already up when the next
      // check runs, so results are handled in the same frame.
      runSearch();
    }

    if (newResultsFlag) {
      handleSearchResults();
      // Runs after handleSearchResults, so the last crumb receives the new per-year shares.
      updateBreadCrumbInfo();
    }

    if (app.frameCount % 15 == 0) {
      // Toggles every 15 frames, giving a blinking cursor.
      searchCursorFill = !searchCursorFill;
    }

    // The last crumb is the current search and is not animated here.
    for (int idx = 0; idx < breadCrumbs.size() - 1; idx++) {
      HistoryItem b = breadCrumbs.get(idx);
      b.update();
    }

    if (updateHistoryFiltersFlag) {
      updateHistoryFilters();
    }

    docTypeBreakdownBarOpac.update();
  }


  
  // Updates the last breadcrumb with the latest search results
  
  void updateBreadCrumbInfo() {
    // Only the last crumb is refreshed, and only when its term matches the nonempty current term,
    // so a crumb for an earlier term keeps its data.
    if (breadCrumbs.size() > 0) {
      // check if we need to update the last crumb
      HistoryItem lastCrumb = breadCrumbs.get(breadCrumbs.size() - 1);
      if (searchTerm.length() > 0 && searchTerm.equals(lastCrumb.term)) {
        lastCrumb.updateCrumbInfo(matchedBySearch, 
            searchMatchCtByDateNormToAssets, searchTerm);
      }
    }
  }

  
  
  /**
   * Flattens the button names of every filter list, in list order, into one list;
   * pushTermToHistory stores it in filtersHistory.
   */
  StringList getRelatedTerms() {
    StringList terms = new StringList();
    for (FilterList list : app.filterController.filterLists) {
      for (String s : list.getButtonNames()) {
        terms.push(s);
      }
    }
    return terms;
  }

  /**
   * Keeps the filters of crumbs that are either filter-locked or currently hovered, in trail
   * order.
   */
  List<Filter> getActiveBreadCrumbFilters() {
    List<Filter> filters = new ArrayList<Filter>();
    for (HistoryItem b : breadCrumbs) {
      if (!b.filterLocked && !b.hovered)
        continue;
      filters.add(b.filter);
    }
    return filters;
  }

  
  // Puts the current SearchController settings into history
  
  void pushTermToHistory(boolean fromTextBox) {
    // With no crumbs yet, an empty term adds nothing, and a nonempty one becomes the first crumb.
    if (breadCrumbs.size() == 0) {
      if (searchTerm.length() > 0) {
        filtersHistory.put(searchTerm, getRelatedTerms());
        searchHistorySizes.set(searchTerm, matchedBySearch.size());
        breadCrumbs.add(
            new HistoryItem(
                this,
                searchTerm, 
                fromTextBox, 
                matchedBySearch,
                searchMatchCtByDateNormToAssets
           ));
      }
    } else {
  
      // The crumbs receive matchedBySearch as it stands now. changeSearchTermTo calls this before
      // the new search runs, and updateBreadCrumbInfo refreshes the last crumb once results
      // arrive.
      HistoryItem lastCrumb = breadCrumbs.get(breadCrumbs.size() - 1);
  
      boolean alreadySearched = false;
  
      // Only crumbs before the last count, so re-entering a term from earlier in the trail adds
      // nothing, while repeating the current term refreshes it below.
      for (int i = 0; i < breadCrumbs.size(); i++) {
        if (breadCrumbs.get(i).term.equals(searchTerm)
            && i < breadCrumbs.size() - 1) {
          alreadySearched = true;
        }
      }
  
      if (!alreadySearched) {
  
        // An empty term never takes this branch. Clearing the search after "tax" therefore appends
        // a blank crumb, which the next distinct term replaces instead of stacking after it.
        if (searchTerm.length() > 0 && searchTerm.equals(lastCrumb.term)) {
          // check if we need to update the last crumb

          lastCrumb.updateCrumbInfo(matchedBySearch,
              searchMatchCtByDateNormToAssets, searchTerm);
        } else {
  
          filtersHistory.put(searchTerm, getRelatedTerms());
          searchHistorySizes.set(searchTerm, matchedBySearch.size());
  
          // don't push a new crumb if the previous one is blank
          if (lastCrumb.term.length() > 0)
            breadCrumbs.add(
                new HistoryItem(
                    this, 
                    searchTerm, 
                    fromTextBox, 
                    matchedBySearch,
                    searchMatchCtByDateNormToAssets
                ));
          else {
            // Replaces the blank last crumb, so the crumbs for "tax" and "" become "tax" and
            // "vote" after "vote" is entered.
            breadCrumbs.set(breadCrumbs.size() - 1,
               new HistoryItem(
                  this, 
                  searchTerm, 
                  fromTextBox, 
                  matchedBySearch,
                  this.searchMatchCtByDateNormToAssets
              ));
          }
        }
      }
    }
    // Every branch ends here, so the stacked positions always match the current list.
    updateBreadCrumbPos();
  }

  
  
  
  
  // Draw the search box and controls
  
  void draw() {
    // A translucent rounded box, 40 px tall, placed 10 px below posY.
    app.fill(app.color(0, 40));
    app.noStroke();
    app.rectMode(PApplet.CORNER);
    app.rect(posX, posY + 10, SEARCH_BOX_WIDTH, 40, 6, 6, 6, 6);

    app.fill(app.TEXT_COLOR_SEC);
    app.textFont(app.stdFont);
    app.textSize(14);
    app.textAlign(PApplet.LEFT);

    app.fill(app.TEXT_COLOR_PRIM);
    app.textSize(22);

    String searchTermDisp = searchTerm;
    int maxWidth = 224;

    // Drops leading characters until the text fits 224 px, so the end of a long term, where typing
    // happens, stays visible.
    if (app.textWidth(searchTerm) > maxWidth) {
      while (app.textWidth(searchTermDisp) > maxWidth) {
        searchTermDisp = searchTermDisp.substring(1);
      }
    }

    app.text(searchTermDisp, posX + 10, posY + 10 + 27);

    // we only want to see the cancel button if there is a term
    // being searched
    if (searchTerm.length() > 0) {
      // Hit box for the 20 px clear circle, whose centre is 19 px in from the box's right edge.
      if (app.mouseInsideWH(posX + SEARCH_BOX_WIDTH - 29, posY + 20, 20, 20)) {
        hoverState = HOVER_CLEAR;
      }

      if (hoverState == HOVER_CLEAR) {
        app.fill(app.TEXT_COLOR_PRIM);
      } else {
        app.fill(app.TEXT_COLOR_PRIM, 60);
      }

      app.ellipse(posX + SEARCH_BOX_WIDTH - 19, posY + 20 + 10, 20, 20);

      app.stroke(app.BACKGROUND_COLOR);
      app.strokeWeight(1.5f);
      app.noFill();
      app.line(posX + SEARCH_BOX_WIDTH - 24, posY + 20 + 5, posX
          + SEARCH_BOX_WIDTH - 14, posY + 20 + 15);
      app.line(posX + SEARCH_BOX_WIDTH - 14, posY + 20 + 5, posX
          + SEARCH_BOX_WIDTH - 24, posY + 20 + 15);

      // ===================================================== cancel button
      // text
      app.pushStyle();
      app.fill(app.TEXT_COLOR_SEC);
      app.textSize(14);
      String msg = "Clear this search";
      // Unless the clear button is hovered, the label shows the match count with grouping
      // separators, for example "1 document" or "1,204 documents".
      if (hoverState != HOVER_CLEAR) {
        int docCount = matchedBySearch.size();
        msg = PApplet.nfc(docCount) + " document";
        if (docCount != 1)
          msg += "s";
      }
      app.text(msg, posX + SEARCH_BOX_WIDTH + 8, posY + 10 + 25);
      app.popStyle();
    }

    // A small line chart of the last crumb's resultBarHeight values, 2 px apart, rising from a
    // baseline 38 px below posY.
    if (searchTerm.length() > 0 && breadCrumbs.size() > 0
        && matchedBySearch.size() > 0) {

      float miniStartX = posX + SEARCH_BOX_WIDTH - 72;
      float thisX = miniStartX;
      float miniY = posY + 38;
      app.rectMode(PApplet.CORNER);
      app.stroke(app.ACCENT_COLOR);
      app.strokeWeight(1.0f);

      // The sentinel marks that no point exists yet, so the first value draws no segment.
      float[] prev = { -9999, -9999 };

      for (float thisHt : breadCrumbs.get(breadCrumbs.size() - 1).resultBarHeight) {
        float x = thisX;
        float y = miniY - thisHt;

        if (prev[0] != -9999)
          app.line(prev[0], prev[1], x, y);
        prev[0] = x;
        prev[1] = y;
        thisX += 2;
      }
    }

    if (searchCursorFill) {
      app.fill(app.TEXT_COLOR_SEC);
      app.noStroke();
    } else {
      app.noFill();
      app.noStroke();
    }

    app.rectMode(PApplet.CORNER);

    int cursorHt = 19;

    // Measured on the displayed, possibly shortened text, so the cursor stays at its visible end;
    // a pending space moves it one space width further right.
    float searchTermWd = app.textWidth(searchTermDisp);
    if (spaceKeyBuffer)
      searchTermWd += app.textWidth(" ");

    app.rect(posX + 10 + 3 + searchTermWd, posY + 10 + 28 - cursorHt, 1,
        cursorHt);

    drawBreadCrumbs();
    drawResultsOverview();

    // The hit area spans from the circle's left edge to 100 px right of its centre, so it also
    // covers the label.
    if (app.mouseInsideXY(clearHistoryX - clearHistoryButtonWidth / 2, clearHistoryY
        - clearHistoryButtonWidth / 2, clearHistoryX + 100, clearHistoryY
        + clearHistoryButtonWidth / 2)) {
      hoverState = HOVER_CLEAR_HISTORY;
      app.hoveredElementCode = app.HOVER_HISTORY_ITEM;
    }

    app.noStroke();
    if (hoverState == HOVER_CLEAR_HISTORY)
      app.fill(0, 180);
    else
      app.fill(0, 80);
    app.ellipse(clearHistoryX, clearHistoryY, clearHistoryButtonWidth,
        clearHistoryButtonWidth);

    if (hoverState == HOVER_CLEAR_HISTORY) {
      app.stroke(app.TEXT_COLOR_PRIM);
    } else {
      app.stroke(app.TEXT_COLOR_SEC);
    }

    app.strokeWeight(1.0f);

    int clearXDim = clearHistoryButtonWidth / 4;

    app.line(clearHistoryX - clearXDim, clearHistoryY - clearXDim, clearHistoryX
        + clearXDim, clearHistoryY + clearXDim);

    app.line(clearHistoryX - clearXDim, clearHistoryY + clearXDim, clearHistoryX
        + clearXDim, clearHistoryY - clearXDim);

    if (hoverState == HOVER_CLEAR_HISTORY) {
      app.fill(app.TEXT_COLOR_PRIM);
    } else {
      app.fill(app.TEXT_COLOR_SEC);
    }

    app.textFont(app.stdFont);
    app.textSize(11);
    app.text("Clear history", clearHistoryX + clearHistoryButtonWidth / 2 + 6,
        clearHistoryY + 4);

  }

  public void updateBreadCrumbPos() {
    int crumbY = breadCrumbStartY;
    // The last crumb is skipped, so positioning starts at the second-to-last crumb, which ends up
    // at the top.
    int countFrom = 2; // the last crumb is the current search
    for (int idx = breadCrumbs.size() - countFrom; idx >= 0; idx--) {
      HistoryItem b = breadCrumbs.get(idx);
      int x = breadCrumbX;
      // Crumbs that are not major are centred on x = breadCrumbX + 77 instead of left-aligned.
      if (!b.majorCrumb) {
        x += 77 - b.width / 2;
      }
      b.setPos(x, crumbY);

      if (idx < breadCrumbs.size() - 1 && breadCrumbs.size() > 1) {
        b.opac.setTarget(255);
      }

      // Each older crumb stacks below the previous one with a 3 px gap.
      crumbY += b.height + 3;
    }
  }

  public void drawBreadCrumbs() {
    int i;
    // Starts at most 19 from the end and skips the last crumb. A crumb is drawn only once its
    // animated y has reached the start of the trail.
    for (i = PApplet.max(0, breadCrumbs.size() - MAX_DRAWN_CRUMBS); i < breadCrumbs
        .size(); i++) {
      if (i < breadCrumbs.size() - 1
          && breadCrumbs.get(i).posY.get() >= breadCrumbStartY) {
        breadCrumbs.get(i).draw();
      }
    }
  }

  
  // Clear the breadcrumb trail
  
  public void clearHistory() {
    // Keeps only the current-search crumb, so the search box's mini chart still has data.
    HistoryItem lastCrumb = null;
    if (breadCrumbs.size() > 0)
      lastCrumb = breadCrumbs.get(breadCrumbs.size() - 1);
    breadCrumbs.clear();
    if (lastCrumb != null)
      breadCrumbs.add(lastCrumb);
  }

  
  // Shows a quick numeric summary of the current search result
  
  public void drawResultsOverview() {

    app.textAlign(PApplet.LEFT);
    app.textTitle("Overview", overviewPosX, overviewPosY);

    // ==================================================== here, an accent line
    app.stroke(app.ACCENT_COLOR);
    app.strokeWeight(1.0f);

    // Length of the accent rule, which starts 35 px left of the title.
    int ln = 214;

    app.line(overviewPosX - 35, overviewPosY + 11, overviewPosX - 35 + ln,
        overviewPosY + 11);

    // print document total

    int spacing = 44;
    app.textFont(app.largeFont, 22);

    String num = PApplet.nfc(DocumentAsset.getDocumentCount()) + " ";
    app.text(num, overviewPosX, overviewPosY + spacing);

    float numWd = app.textWidth(num);
    app.textSize(11);
    // The "1 document total" versus "N total documents" wording follows the full document count,
    // not the search results.
    String phrase = (DocumentAsset.getDocumentCount() == 1) ? "document total"
        : "total documents";
    app.text(phrase, overviewPosX + numWd, overviewPosY + spacing);

    float barWd = 188f;
    float barHt = 14f;
    float slant = 5f;
    float bdBarY = overviewPosY + 62;
    // The background is a parallelogram: its top edge is shifted right by the slant, 5 px,
    // relative to its bottom edge.
    float barX = overviewPosX - slant * 2;

    // The hover box adds the slant on three sides and sets hoverState for this frame, after the
    // mouse checks in draw() have run.
    if (app.mouseInsideXY(barX, bdBarY - slant, barX + barWd + slant, bdBarY
        + barHt + slant)) {
      hoverState = HOVER_DOC_TYPE_BAR;
      docTypeBreakdownBarOpac.setTarget(70);
    } else {
      docTypeBreakdownBarOpac.setTarget(255);
    }

    app.noStroke();
    app.fill(0x0f000000);
    app.beginShape();
    app.vertex(barX + slant, bdBarY);
    app.vertex(barX + slant + barWd, bdBarY);
    app.vertex(barX + barWd, bdBarY + barHt);
    app.vertex(barX, bdBarY + barHt);
    app.endShape();

    app.textFont(app.stdFont);
    app.textSize(11);
    app.textAlign(PApplet.LEFT);

    // Segments are laid end to end from here. Each one is its type's share of the 188 px width, so
    // shares of 0.5, 0.3 and 0.2 give 94, 56.4 and 37.6 px.
    float lastBarX = barX - slant;
    for (String key : currentResultsTypePcts.keys()) {
      float pct = currentResultsTypePcts.get(key);
      float thisX = barWd * pct;

      boolean thisBlockHovered = false;
      if (hoverState == HOVER_DOC_TYPE_BAR) {
        if (app.mx() >= lastBarX && app.mx() <= lastBarX + thisX) {
          thisBlockHovered = true;
        }
      }

      // Without hover, only segments wider than 30 px get a label. With hover, only the segment
      // under the mouse does, with its percentage added.
      if ((hoverState != HOVER_DOC_TYPE_BAR && thisX > 30) // if there's room
          || (hoverState == HOVER_DOC_TYPE_BAR && thisBlockHovered)) { // if hovering
        app.fill(app.TEXT_COLOR_PRIM);
        String blockStr = key;
        if (thisBlockHovered) {
          int pctRound = PApplet.round(currentResultsTypePcts.get(key) * 100);
          // A share that rounds to 0 but is not 0 shows "<1%": 0.004 gives round(0.4) = 0, while
          // 0.256 gives "26%".
          String pctStr = (pctRound > 0 || currentResultsTypePcts.get(key) == 0) ? " "
              + pctRound + "%"
              : " <1%";
          blockStr += pctStr;
        }
        app.text(blockStr, lastBarX, overviewPosY + 96);
      }

      if (thisBlockHovered) {
        app.fill(app.ACCENT_COLOR);
      } else {
        app.fill(app.ACCENT_COLOR, docTypeBreakdownBarOpac.get());
      }

      // The segment is shortened by 1 px on its right side, which leaves a gap between neighbours.
      app.beginShape();
      app.vertex(lastBarX + slant, bdBarY);
      app.vertex(lastBarX + slant + thisX - 1, bdBarY);
      app.vertex(lastBarX + thisX - 1, bdBarY + barHt);
      app.vertex(lastBarX, bdBarY + barHt);
      app.endShape();
      // Advances the start of the next segment by this segment's width.
      lastBarX += thisX;

    }
  }

  // Clears any pre-existing search before a new one starts
  
  void prepareForSearch() {
    // Stops any running engine thread before the filter controller resets for the new search.
    cancelSearch();

    app.filterController.prepareForNewSearch();
    privilegedMatches = 0;

    app.spinner.activate();
  }

  void changeSearchTermTo(
      String searchTerm,
      boolean pushToHistory,
      boolean fromTextBox) {
    // This updates only the state; the search itself runs on the next update() through
    // runSearchFlag, and the optional history push below uses whatever matchedBySearch holds now.
    this.searchTerm = searchTerm;
    searchTermSplit = PApplet.split(searchTerm, ' ');
    cancelSearch();
    app.filterController.prepareFilters();
    runSearchFlag = true;
    if (pushToHistory) {
      PApplet.println("!!!! trying to push to history: " + this.searchTerm);
      pushTermToHistory(fromTextBox);
      if (searchTerm.length() > 0)
        PApplet.println("!!!! searchterm > 0");
      else
        PApplet.println("!!!! searchterm == 0");
    }
  }

  
  // Determine which assets should receive a highlight
  
  void runSearch() {

    // The nonempty path clears the old matches, resets filters and the privileged count, and then
    // runs the engine to completion.
    if (searchTerm.length() > 0) {
      // make sure this isn't already locked.
      if (!matchesLockedFlag) {

        matchedBySearch.clear();

        prepareForSearch();

        engine.run();
      }
    } else {
      // there's no search engine to run
      // but we will still do an empty search to clean things up
      matchedBySearch.clear();
      // An empty term skips the engine but still raises newResultsFlag, so handleSearchResults
      // resets the views to all assets.
      privilegedMatches = 0;
      newResultsFlag = true;
      runSearchFlag = false;
    }
  }

  /**
   * Also releases the match lock, but only when a thread was recorded.
   */
  void cancelSearch() {
    if (engineThread != null) {
      engineThread.interrupt();
      engineThread = null;
      matchesLockedFlag = false;
    }
  }

  boolean searchInProgress() {
    if (engineThread != null)
      return true;
    else
      return false;
  }

  void updateHistoryFilters() {

    // Lowered before the call, so the filter refresh runs once per request.
    updateHistoryFiltersFlag = false;

    app.filterController.handleNewState();
  }

  
  // after filtering 
  
  void updateMatchedNum() {
    // With no term, every asset is counted. A document counts if it is FILTERED_IN or
    // FILTERED_NONE.
    List<DocumentAsset> docsToCalc;
    if (searchTerm.length() > 0)
      docsToCalc = matchedBySearch;
    else
      docsToCalc = app.assets;

    int newCt = 0;
    for (int idx = 0; idx < docsToCalc.size(); idx++) {
      DocumentAsset d = docsToCalc.get(idx);
      // Counts documents that pass the filters or have none; any other status is left out of the
      // animated total.
      if ((d.filterStatus == DocumentAsset.FILTERED_IN)
          || (d.filterStatus == DocumentAsset.FILTERED_NONE)) {
        newCt++;
      }
    }
    matchedNum.setTarget(newCt);
  }

  
  // count matches per year, normalized by the number of all documents in that year
  
  void updateSearchMatchCtByDate() {

    // Values are recomputed from zero, so the previous search leaves nothing behind.
    maxSearchMatchCtByDateNorm = 0;

    List<DocumentAsset> docsToCalc = (searchTerm.length() > 0) ? 
        matchedBySearch : app.assets;

    for (Integer i : searchMatchCtByDateNormToAssets.keySet()) {
      searchMatchCtByDateNormToAssets.put(i, 0f);
    }

    // A document adds to its year only if that year is one of the preset keys. Year 0 is skipped
    // silently; any other unknown year prints a stack trace.
    for (DocumentAsset d : docsToCalc) {
      int key = d.getYear();
      if (searchMatchCtByDateNormToAssets.containsKey(key)) {
        float currentCt = searchMatchCtByDateNormToAssets.get(key);
        searchMatchCtByDateNormToAssets.put(key, ++currentCt);
      } else {
        if (key != 0) {
          new Exception("bad date: " + key).printStackTrace(System.out);
        }
      }
    }

    // normalize results

    for (Integer key : searchMatchCtByDateNormToAssets.keySet()) {
      float rawCount = searchMatchCtByDateNormToAssets.get(key);
      // The -9999 default marks a year missing from the timeline's totals and triggers the printed
      // error.
      int totalAssetCount = app.timelineView.allAssetsCountByDate.getOrDefault(
          key, -9999);
      if (totalAssetCount == -9999) {
        new Exception("error for date: " + key).printStackTrace(System.out);
      }

      // For example, 3 matches among 12 documents from 1990 gives 0.25. The largest such share
      // becomes maxSearchMatchCtByDateNorm.
      float pct = rawCount / totalAssetCount;
      searchMatchCtByDateNormToAssets.put(key, pct);

      if (pct > maxSearchMatchCtByDateNorm) {
        maxSearchMatchCtByDateNorm = pct;
      }
    }
  }

  
  // after the results of a search are turned in
  
  void handleSearchResults() {

    // Returning to the full dataset reinitialises the starfield dots.
    if (searchTerm.length() == 0) {
      app.starfieldView.dotsToInit();
    }

    // The animated total becomes the raw match count, or all assets when there is no term, before
    // any filtering.
    if (searchTerm.length() > 0)
      matchedNum.setTarget(matchedBySearch.size());
    else
      matchedNum.setTarget(app.assets.size());

    updateSearchMatchCtByDate();
    updateResultsTypeMix();

    app.timelineView.topAuthorsAndKeywordsNeedUpdate = true;
    app.timelineView.newFilteredSearchResults = true;

    app.mouseMovedSinceSearchUpdate = false;

    app.filterController.triggerFilterListUpdate();

    // Clears the thread reference and the results flag, so update() handles each set of results
    // once.
    engineThread = null;
    newResultsFlag = false;

    app.starfieldView.triggerColorUpdateAllDots();
  }

  
  // breakdown by doc type
  
  void updateResultsTypeMix() {
    boolean allDocs = false;
    if (searchTerm.length() == 0)
      allDocs = true;

    // An empty term measures the whole collection; otherwise only the current matches.
    List<DocumentAsset> docsToCalc = (allDocs) ? app.assets
        : matchedBySearch;

    IntDict currentResultsTypeCounts = new IntDict();
    // Documents whose tag is null count neither in a type nor in the total, so the shares sum to 1
    // over tagged documents. With 6 documents tagged A, A, A, B, C and null, A gets 0.6, B 0.2 and
    // C 0.2.
    float totalDocsWithValidTags = 0; // excludes docs w/o a proper type code
    for (DocumentAsset d : docsToCalc) {
      String code = d.tag;
      if (code != null) {
        totalDocsWithValidTags++;
        if (!currentResultsTypeCounts.hasKey(code)) {
          currentResultsTypeCounts.set(code, 0);
        }
        currentResultsTypeCounts.increment(code);
      }
    }

    // Emptied before refilling, so types absent from the new results disappear from the bar.
    currentResultsTypePcts.clear();

    for (String typeCode : currentResultsTypeCounts.keys()) {
      if (typeCode != null) {
        currentResultsTypePcts.set(typeCode, currentResultsTypeCounts.get(typeCode)
            / totalDocsWithValidTags);
      } else {
        PApplet.println("@@@@ Bad article type code: " + typeCode);
      }
    }
    // Largest share first, so the overview bar draws the biggest type at its left.
    currentResultsTypePcts.sortValuesReverse();
  }

  void handleBreadCrumbClick(int mouseButton) {
    for (HistoryItem b : breadCrumbs) {
      if (!b.hovered)
        continue;
      b.handleClick(mouseButton);
      // Only the first hovered crumb gets the click. A right click also restacks the trail.
      if (mouseButton == PApplet.RIGHT) {
        updateBreadCrumbPos();
      }
      break;
    }
  }

  
  // Clear the search term and go back to default dataset view
  
  void clearSearch() {
    // Records the empty term in history, so a blank crumb follows the last real one.
    changeSearchTermTo("", true, false);
    updateBreadCrumbPos();
  }

  
  // Something clicked
  
  void mousePress(int mouseButton) {
    // Only a left click clears the search. Clicks on a crumb and on clear-history act for any
    // mouse button.
    if (mouseButton == PApplet.LEFT) {
      if (hoverState == HOVER_CLEAR) {
        clearSearch();
      }
    }
    if (hoverState == HOVER_BREADCRUMB) {
      handleBreadCrumbClick(mouseButton);
    }
    if (hoverState == HOVER_CLEAR_HISTORY) {
      clearHistory();
    }
  }

  // Handle typing in the search box
  
  void keyPress(char key, int keyCode) {

    // Tab, Escape, Delete and coded keys such as the arrows leave the term unchanged.
    if (key == PApplet.TAB)
      return;
    if (key == PApplet.ESC)
      return;
    if (key == PApplet.DELETE)
      return;
    if (key == PApplet.CODED)
      return;
    // Enter re-runs the current term and is the only key that pushes it into history.
    if (key == PApplet.ENTER || key == PApplet.RETURN) {
      changeSearchTermTo(searchTerm, true, true);

    } else {
      app.mouseMovedSinceSearchUpdate = false;
      if (key == PApplet.BACKSPACE) { // handle backspace
        // Backspace first removes a pending space, which was never part of searchTerm.
        if (spaceKeyBuffer) {
          spaceKeyBuffer = false;
          return;
        }
        if (searchTerm.length() > 0) {
          String newSearchTerm = searchTerm.substring(0,
              searchTerm.length() - 1);
          int strLen = newSearchTerm.length();
          // If the deletion exposes a trailing space, that space goes back into the buffer and
          // trim removes it from the term. "tax r" becomes "tax" with the buffer set.
          if (strLen > 0 && newSearchTerm.charAt(strLen - 1) == ' ') {
            spaceKeyBuffer = true;
            newSearchTerm = newSearchTerm.trim();
          } else
            spaceKeyBuffer = false;
          changeSearchTermTo(newSearchTerm, false, true);
        }
      } else if (key == ' ') {
        // A space only sets the buffer and runs no search, so repeated spaces collapse into one.
        spaceKeyBuffer = true;
      } else {
        if (spaceKeyBuffer) {
          searchTerm += " ";
        }
        // The pending space is added only now, and the whole term is lowercased. "tax" followed by
        // a space and 'R' becomes "tax r".
        changeSearchTermTo((searchTerm + key).toLowerCase(), false, true);
        spaceKeyBuffer = false;
      }
    }
  } // keypress

  /**
   * Reports whether the engine's lock is held; runSearch will not start a search while it is.
   */
  boolean isLocked() {
    return matchesLockedFlag;
  }

  /**
   * Lets callers outside the class set or clear the same lock that the engine and cancelSearch
   * use.
   */
  void setLocked(boolean which) {
    matchesLockedFlag = which;
  }

  /**
   * Clears the plotting lock on every crumb whose term matches, duplicates included.
   */
  void removePlotLock(String term) {
    for (HistoryItem b : breadCrumbs) {
      if (b.term.equals(term)) {
        b.plottingLocked = false;
      }
    }
  }

  /**
   * Walks every asset once, tests it against the current term and collects the assets that have at
   * least one match.
   */
  class SearchEngine implements Runnable {

    @Override
    public void run() {

      // Held for the whole pass, so runSearch will not start another search during it.
      matchesLockedFlag = true;

      boolean hasSpace = searchTerm.indexOf(' ') != -1; // choose method based on space
      int starttime = app.millis();
      // A term with no space is looked up once in the Dictionary and matched by index; a term with
      // a space is matched as a full string.
      int termIdx = hasSpace ? -1 : Dictionary.getIndex(searchTerm, 
          -1);

      for (DocumentAsset a : app.assets) {

        if (hasSpace) {
          a.checkMatchAndSetHighlight(searchTerm, hasSpace);
        } else {
          a.checkMatchAndSetHighlight(termIdx);
        }

        // The asset's match check is expected to have set numMatches before this test.
        if (a.numMatches > 0) {
          matchedBySearch.add(a);
          if (a.privilege != null)
            privilegedMatches++;
        }

        // an interrupted search stops without reporting results
        if (Thread.interrupted())
          return;
      }

      PApplet.println("Finding matches took: " + (app.millis() - starttime) + " ms");

      // Lowering runSearchFlag here, after a full pass, ends the retries; an interrupted pass
      // returns before this and leaves the lock and the run request set.
      newResultsFlag = true;
      matchesLockedFlag = false;
      runSearchFlag = false;

    }

  } // SearchEngine

} // searchcontroller
