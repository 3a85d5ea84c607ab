package info.fathom.disco;

import info.fathom.disco.animated.AniFloat;
import info.fathom.disco.animated.AniInt;
import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;

// class to store breadcrumb state

class HistoryItem {

  Explorer app;
  SearchController parent;

  // state of the button
  boolean majorCrumb; // always true, compaction is turned off
  String term;
  boolean hovered = false;
  boolean hoverUpdateFlag = false; // to keep this from having to update the parent. 
  
  // position to animate
  AniFloat posX;
  AniFloat posY;
  AniInt opac;
  
  // dimensions
  static final int MAJOR_WIDTH = 155; // width of displayed text w/ padding
  static final int MAJOR_HEIGHT = 28;
  static final int MINOR_DIM = 5;
  static final int CRUMB_MARGIN = 3;
  static final int EXTRA_TIMELINE_SPACE = 70;
  
  int width, height;


  int [] matchedDocIndices; // write indices of matched Docs, to avoid rerunning search when re-engaging HistoryItem

  boolean filterLocked; // flag to lock in this search result in conjunction with other filters
  boolean plottingLocked; // flag to lock in filters set based on this breadcrumb

  Filter filter; // filter for this crumb's term, so that the filter stack can be reapplied consistently


  static final int FIRST_YEAR = 2000;
  int resultBarCount; // annual results since 2000, up to the last year
  float [] resultCounts; // yearly match counts
  float [] resultBarHeight; // heights of each



  static final int TIMELINE_X = MAJOR_WIDTH + 22;
  static final int TIMELINE_BAR_WIDTH = 2;
  static final int TIMELINE_VERT_MARGIN = 5; // keep bar graph from being right against the edge

  static final int CIRCLE_SMALL = 5;
  static final int CIRCLE_MEDIUM = 11;
  static final int CIRCLE_LARGE = 19;

  int numMatches;
  int circleSize; // small, medium or large
  boolean pivotHover, bookmarkHover, toggleHover; // get pushed down from the controller
  float actionButtonX, actionButtonY; // position of the action buttons
  
  
  public HistoryItem(SearchController parent, String term, boolean major
    , List <DocumentAsset> matchesVolatile
    , Map<Integer, Float> timeline) {
    PApplet.println("!!!! creating crumb for " + term + " : " + matchesVolatile.size());
    this.parent = parent;
    this.term = term;
    this.app = parent.app;

    // One bar per year from FIRST_YEAR through lastYear inclusive: lastYear 2014 gives 15 bars. A
    // lastYear before 2000 still gives 1.
    this.resultBarCount = Math.max(app.lastYear-FIRST_YEAR, 0) + 1; // add one for current year 
    resultCounts = new float [resultBarCount];
    resultBarHeight = new float [resultBarCount];

    majorCrumb = true; // all crumbs are major 

    if (majorCrumb) {
      width = MAJOR_WIDTH;
      height = MAJOR_HEIGHT;
    } else {
      width = MINOR_DIM;
      height = MINOR_DIM;
    }

    // majorCrumb is always true here, so x is always breadCrumbX.
    int x = (majorCrumb) ? parent.breadCrumbX : parent.breadCrumbX + 77; // bigger margins for big crumbs 

    posX = new AniFloat(x, x, 0.2f, 0, true);
    posY = new AniFloat(parent.posY+10, parent.posY+10, 0.2f, 0, true);
    // Starts fully transparent.
    opac = new AniInt(0, 0, 0.2f, 7, true);
    opac.setHard(0);



    filter = new Filter (Filter.SEARCH_HISTORY, term, Dictionary.getIndex(term, -1));

    setNumMatches(matchesVolatile.size()); // set dot according to number of matches 

    updateCrumbInfo(matchesVolatile, timeline, term);
  } // end constructor

  public void setNumMatches(int num) {
    numMatches = num;
    // More than 3000 matches gives the large circle, 101 to 3000 the medium, and 100 or fewer the
    // small.
    if (numMatches > 3000) { // arbitrary cutoffs for now
      circleSize = CIRCLE_LARGE;
    } else if (numMatches > 100) {
      circleSize = CIRCLE_MEDIUM;
    } else {
      circleSize = CIRCLE_SMALL;
    }
  }

  public void updateCrumbInfo(List <DocumentAsset> matchesVolatile, Map<Integer, Float> timeline, String term) {
    // The copy keeps the indices consistent while the caller's list changes. Because of the copy,
    // the null check below always passes.
    List <DocumentAsset> matches = new ArrayList <DocumentAsset> (matchesVolatile); // copy, since the source list may change
        
    if (matches != null) {
      matchedDocIndices = new int[matches.size()];
      for (int i=0; i<matches.size(); i++) {
        matchedDocIndices[i] = matches.get(i).idNum;
      }
    }

    filter.filterString = term;
    filter.singleWord = !term.trim().contains(" ");
    
    setNumMatches(matches.size());

    
    // Years before FIRST_YEAR are skipped. Each year fills its own slot, so keys 2001 and 2003
    // fill slots 1 and 3, and a missing year leaves its slot at 0.
    for (int i: timeline.keySet()){
        if (i>=FIRST_YEAR) {
        resultCounts[i - FIRST_YEAR] = timeline.get(i);
      }
    }
  



    // grab max presentation value, reset bar heights. Starting above 0 keeps map() from dividing
    // by zero, so an all-zero timeline gives 1 px bars.
    float resultMax = Float.MIN_VALUE;
    for (int i=0; i<resultCounts.length; i++) {
      if (resultCounts[i] > resultMax) resultMax = resultCounts[i];
    }

    // make tiny bar heights relative to the max count
    for (int i=0; i<resultCounts.length; i++) {

      // Maps counts linearly from 0..max onto 1..height-10. With height 28, the max count gets 18
      // px and a zero count gets 1 px.
      resultBarHeight[i] = PApplet.map(resultCounts[i], 0, resultMax, 1, height-10);
    }

  } // end updateCrumbInfo



  public void setPos(int x, int y) {
    posX.setTarget(x);
    posY.setTarget(y);
  }

  /**
   * hoveredStates holds the whole crumb at [0], pivot at [1], bookmark at [2] and toggle at [3].
   * Sub-element hovers count only while the crumb is hovered. hoverUpdateFlag is true only on the
   * update where the crumb's hover state flips.
   */
  public void setHoveredFlags(boolean [] hoveredStates) {

    // flush out empty crumbs, if they occur
    if (term.length() == 0) {
      hovered = false; 
      pivotHover = false;
      bookmarkHover = false;
      toggleHover = false;
      return;
    } 

    // otherwise ...
    if (hoveredStates[0]) {
      if (!hovered) { // flag to register filters 

        hoverUpdateFlag = true;
        parent.updateHistoryFiltersFlag = true;
      } else {
        hoverUpdateFlag = false;
      }

      hovered = true; 
      parent.hoverState = SearchController.HOVER_BREADCRUMB;
      app.hoveredElementCode = app.HOVER_HISTORY_ITEM;
    } else {
      if (hovered) { // flag to register filters 

        hoverUpdateFlag = true;
        parent.updateHistoryFiltersFlag = true;
      } else {
        hoverUpdateFlag = false;
      }
      hovered = false;
    }

    // default for others
    pivotHover = false;
    bookmarkHover = false;
    toggleHover = false;

    // treat sub-elements ..

    if (hovered) {


      pivotHover = hoveredStates[1];

      bookmarkHover = hoveredStates[2];

      toggleHover = hoveredStates[3];
    }
  }



  public boolean isHovered() {
    return hovered;
  }

  public void draw() {


    int dimOpac = 100; // opacity of hilited items when something is in "dim" state.

    app.noStroke();

    app.rectMode(PApplet.CORNER);
    app.textFont(app.stdFont);
    int textSz = 14;


    // draw circle denoting how many results the search yielded
    if (filterLocked) {

      app.drawDismissFilterButton(posX.get()+9, posY.get()+height/2, hovered);
    } else if (plottingLocked && app.currentView == Explorer.VIEW_TIMELINE) {

      app.drawPlottingIcon(posX.get()+9, posY.get()+height/2);
    } else  {

      app.noFill();
      app.strokeWeight(1);
      if (opac.get() == 0) { // hacky to not get opacity to always work right
        app.fill(0, 0);
      } else  if (!hovered && app.filterController.hasActiveFilters) {
        app.stroke(app.ACCENT_COLOR, dimOpac);
      } else {
        app.stroke(app.ACCENT_COLOR, opac.get());
      }

      app.ellipse(posX.get()+9, posY.get()+height/2, circleSize, circleSize);
    }


    // draw rounded corner background 
    app.noStroke();
    app.textAlign(PApplet.LEFT, PApplet.CENTER);
    // The background is drawn at one sixth of the crumb's opacity.
    int op = opac.get()/6; // even more transparent
    app.fill(app.color(0), op);

    app.rect(posX.get()+CIRCLE_LARGE+10, posY.get(), width+EXTRA_TIMELINE_SPACE, height, 4, 4, 4, 4);



    // actually draw the text itself
    app.textSize(textSz);
    int textMargin = 15;
    if (opac.get() == 0) { // hacky to not get opacity to always work right
      app.fill(0, 0);
    } else  if (app.filterController.hasActiveFilters && !hovered && !filterLocked) {
      app.fill(app.TEXT_COLOR_PRIM, dimOpac);
    } else {
      app.fill(app.TEXT_COLOR_PRIM, opac.get());
    }

    
    if (app.textWidth(term) < width) { // if it fits. draw it.
      app.text(term, posX.get()+CIRCLE_LARGE+10+textMargin, posY.get()+height/2 - 2);
    } else { // truncate and draw it
      String bcStr = term;
      // Shortens two characters at a time until the text plus "..." fits within width.
      while (app.textWidth(bcStr + "...") > width) {
        bcStr = bcStr.substring(0, bcStr.length()-2);
      } // while textWidth

      app.text(bcStr + "...", posX.get()+CIRCLE_LARGE+10+textMargin, posY.get()+height/2 - 2);
    } // if textWidth

    // bar chart
    app.strokeWeight(1);
    if (opac.get() == 0) { // hacky to not get opacity to always work right
      app.stroke(0, 0);
    } else  if (app.filterController.hasActiveFilters && !hovered && !filterLocked) {
      app.stroke(app.ACCENT_COLOR, dimOpac*0.7f);
    } else {
      app.stroke(app.ACCENT_COLOR, opac.get());
    }

    app.noFill();
    app.beginShape();

    for (int i=0; i<resultBarHeight.length; i++) {
      // One vertex per year, TIMELINE_BAR_WIDTH px apart; 15 years span 28 px.
      float x = posX.get()+CIRCLE_LARGE+10+TIMELINE_X + i*TIMELINE_BAR_WIDTH;
      float y = posY.get()+height-resultBarHeight[i] - TIMELINE_VERT_MARGIN;

      app.vertex(x, y);
    }

    app.endShape();

    // hovered elements 
    if (hovered) {
      app.drawActionButtons(actionButtonX, actionButtonY, pivotHover, toggleHover, false, filterLocked);
    }
  } // end draw


  /**
   * A left click acts on the hovered action button, or toggles filterLocked when none is hovered.
   * Toggle works only in the starfield view (clusters) and the timeline view (plot lock).
   */
  public void handleClick(int mouseButt ) {
    if (mouseButt == PApplet.LEFT) {

      if (pivotHover) {
        app.setSearchTermByHovered(term, true);
      } else if (bookmarkHover) {
        PApplet.println("@@@@ bookmark stubbed out for : " + term); 
      } else if (toggleHover) {
        if (app.currentView == Explorer.VIEW_STARFIELD) {
          app.filterController.toggleStarfieldHover(term);
        } else if (app.currentView == Explorer.VIEW_TIMELINE) {
          if (app.timelineView.handleTermToggle(term)) { // returns true if this flips state of plotLocked
            // The lock flips only when the timeline reports that its state changed.
            plottingLocked = !plottingLocked; 
          } 
        }        
      } else {

        // locks in filter for this search term


        filterLocked = !filterLocked;
        // Makes the parent rebuild the history filters so the lock takes effect.
        parent.updateHistoryFiltersFlag = true;
      }
      // right click removes the crumb
    } else if (mouseButt == PApplet.RIGHT) {
      // A right click removes this crumb from the parent's list.
      parent.breadCrumbs.remove(this);
    }
  } // end handleclick

  public void update() {
    // update animated values 
    
    posX.update();
    posY.update();
    opac.update();
    
    // Example: posX + 155 + 70 + 47 puts the buttons at posX + 272.
    actionButtonX = posX.get() + width + EXTRA_TIMELINE_SPACE + 47; // 47 = custom, relative to the timeline
    actionButtonY = posY.get() + 15; // 15 is appx, center of bar 
    
    // update hover states
    boolean [] hoveredStates = app.getHoverStates(posX.get(), actionButtonX, posY.get(), actionButtonY, height, Filter.SEARCH_HISTORY);
    setHoveredFlags(hoveredStates);

  } // end update       


} // end HistoryItem class
