package info.fathom.disco;

import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.filter.PairFilterList;
import info.fathom.disco.filter.StarfieldFilterList;
import info.fathom.disco.filter.WordFilterList;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import processing.data.FloatDict;
import processing.data.IntList;
import processing.data.StringList;

public class FilterController {

  Explorer app; 
  
  PairFilterList pairFilter;
  WordFilterList wordFilter;
  StarfieldFilterList starfieldFilter;
  
  static final int MAX_ITEMS = 100;

  // filterStatus values: no filter is active, or the document passes every filter
  static final int SEARCH_MATCH = DocumentAsset.FILTERED_NONE;
  static final int SEARCH_MATCH_SELECT = DocumentAsset.FILTERED_IN;
  
  // the filters themselves 
  List <FilterList> filterLists = new ArrayList <FilterList> (); 
  List <Filter> filterStack = new ArrayList <Filter> (); // store the actual filter objects 
  List <DocumentAsset> filteredAssets = new ArrayList <DocumentAsset> (); 
  
  boolean hasActiveFilters; 
  
  boolean active = true; // disabled when toggled 
  
  
  
  boolean filterHovered;
  
  static final int  FILTER_LIST_MARGIN = 75; 
  
  // flags to do intermediate updates 
  boolean newFiltersAreActive = false; // searchKey or filter is newly selected 
  boolean needToUpdateFilterButtons = true;


  // filter engine / threading 
  FilterEngine engine = new FilterEngine(); // loading labels is done in its own thread 
  Thread engineThread; 
  
  // codes of the filter lists updated for the current search 
  IntList updatedFilterLists = new IntList(); 
  
  
  
  private static final String ignoreList []= {
      "unlimited",
      "distribution",
      "release",
      "public",
      "article",
      "approved",
      "unlimited distribution",
      "public release",
      "release request",
      "none",
      "none none",
      "research",
      "end end",
      "views expressed",
      "findings contained",
      "united states",
      "new york",
      "official views",
      "official policy",
      "either expressed",
      "using",
      "high",
      "use",
      "used",
  };
  
  /**
   * Shared by all instances and filled from ignoreList on the first notIgnored call.
   */
  static Set<String>ignoreSet; // built lazily on first use

  String searchTermForList = "";
  
  /**
   * Example arrow layout: carouselPosX 991 gives prev at 969 and next at 969 + 6 + 4 = 979. Both
   * arrows sit CAROUSEL_BUTTON_H (8) px above filterY.
   */
  FilterController (Explorer inputApp, int filterY) {
    app = inputApp; 
    
    wordPairX = 702;
    carouselPosX = 991;
    
    carouselPrevX = carouselPosX - 22;
    carouselNextX = carouselPrevX + CAROUSEL_BUTTON_W + CAROUSEL_GAP;
    carouselButtonY = filterY - CAROUSEL_BUTTON_H;
    
    setupFilterLists(filterY); 
    
    
  }
  

  /**
   * The add order fixes the order lists are updated, drawn and clicked. Only wordFilter is in the
   * carousel, so the arrows stay inactive while it holds one list.
   */
  void setupFilterLists(int filterY) {
    
    pairFilter = new PairFilterList(this, "Word Pairs", wordPairX, filterY);
    filterLists.add(pairFilter);
    
    wordFilter = new WordFilterList (this, "Key Words", carouselPosX, filterY);
    filterLists.add(wordFilter);
    
    

    starfieldFilter = new StarfieldFilterList(this, "Starfield Clusters", 0, filterY);
    filterLists.add(starfieldFilter);

    carouselFilterLists.add(wordFilter);

    
    // The file holds an int count followed by that many (UTF string, float) pairs. If an
    // IOException occurs, wordFilter.initScores is left unset.
    try (DataInputStream in = app.createAssetDataInput(DiscoApp.FILE_WORD_TFIDF)) {
      
      int wordCount = in.readInt();
      
      FloatDict scores = new FloatDict(wordCount);
      
      for (int i=0; i<wordCount; i++) {
        String key = in.readUTF();
        float tfidf = in.readFloat();
        scores.set(key, tfidf);

      }
      
      wordFilter.initScores = scores;
      
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
        try (DataInputStream in = app.createAssetDataInput(DiscoApp.FILE_PAIR_TFIDF)) {
      
      int pairCount = in.readInt();
      
      FloatDict scores = new FloatDict(pairCount);
      
      // Only the first MAX_ITEMS (100) pairs are read; the rest of the file is ignored. On an
      // early end of file initScores is not assigned, because the assignment comes after the loop.
      for (int i=0; i<Math.min(pairCount, MAX_ITEMS); i++) {
        String key = in.readUTF();
        float tfidf = in.readFloat();
        
        scores.set(key, tfidf);

      }
      
      pairFilter.initScores = scores;
      
    } catch (EOFException eof) {
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    
  }
  
  
  
  
  
  /**
   * Exact, case-sensitive match against ignoreList. Single words and two-word phrases are listed
   * separately.
   */
  public boolean notIgnored(String term) {
    if (ignoreSet == null) {
      ignoreSet = ConcurrentHashMap.newKeySet();
  
      for (String item : ignoreList) {
        ignoreSet.add(item);
      }
    }
    return !ignoreSet.contains(term);
  }
  
  

  
  // handle name list retrieval for StarField 
  public void setClusterList(StringList terms) {
    String searchTerm = app.getSearchTerm();
    app.starfieldView.setGalaxyNames(terms, searchTerm);
    starfieldFilter.clearCount();
    
    for (String k : terms) { 
      // Every cluster name gets count 1, so all buttons share one width.
      starfieldFilter.setCount(k, 1); // crude, just reuse button width 
    }
    
  }

  
  
  /**
   * A key containing a space is looked up as a word pair, otherwise as a single word. Returns -1
   * when no button in that list matches.
   */
  public int getPips(String key) {
    return (key.indexOf(' ') == -1) ? getWordPips(key) : getPairPips(key);
  }


    
    
  private int getPairPips(String key) { 
    for (FilterList.FilterButton b : pairFilter.buttons) {
      if (b.isFilterFor(key))
        return b.numPips; 
    }
    return -1; 
  }


    
  private int getWordPips(String key) {
    for (FilterList.FilterButton b : wordFilter.buttons) {
      if (b.isFilterFor(key))
        return b.numPips; 
    }
    return -1; 
  }

    
  void handleNewState() {
    newFiltersAreActive = true; 
  }
  
  /**
   * Pending filter changes are applied before the lists update, so they see the new filterStatus
   * values. A new engine starts only while the search controller is unlocked; the engine holds
   * that lock for its whole run.
   */
  void update() {
    if (active) {
      filterHovered = false; 
      
      if (newFiltersAreActive) applyNewFilters(); 
      
      
      // updated filter button labels if nec 
      
      if (needToUpdateFilterButtons && !app.searchController.isLocked()       ) {

        if (engineThread != null) cancelUpdate(); 
        engineThread = new Thread(engine);
        engineThread.start();
        needToUpdateFilterButtons = false; 
      }
      
      for (FilterList list : filterLists) {
        if (app.starfieldView.active || list.filterCode != Filter.STARFIELD) { // don't show clusters unless in starfield view
          list.update();
        }
      }
      
    // update carousel arrows ... 
    carouselHoverState = CAROUSEL_NONE; 
    // The arrows respond only when the carousel has more than one list; prev is tested first.
    if (carouselFilterLists.size() > 1) {
      if (app.mouseInsideWH(carouselPrevX, carouselButtonY, CAROUSEL_BUTTON_W, CAROUSEL_BUTTON_H)) {
        carouselHoverState = CAROUSEL_PREV; 
        return; 
      }
      
      if (app.mouseInsideWH(carouselNextX, carouselButtonY, CAROUSEL_BUTTON_W, CAROUSEL_BUTTON_H)) {
        carouselHoverState = CAROUSEL_NEXT; 
        return; 
      }
    }
      
      
      
    } // end if-active 
  }
  
  
  void draw() {
    
    if (active) {
      
      if (carouselFilterLists.size() > 1) {
        app.noStroke();
        if (carouselHoverState == CAROUSEL_PREV) {
          app.fill(app.TEXT_COLOR_PRIM);
        } else {
          app.fill(app.TEXT_COLOR_SEC);
        }
        app.triangle(carouselPrevX, carouselButtonY + 4, carouselPrevX + CAROUSEL_BUTTON_W, carouselButtonY, carouselPrevX + CAROUSEL_BUTTON_W, carouselButtonY + CAROUSEL_BUTTON_H);
  
        if (carouselHoverState == CAROUSEL_NEXT) {
          app.fill(app.TEXT_COLOR_PRIM);
        } else {
          app.fill(app.TEXT_COLOR_SEC);
        }
        app.triangle(carouselNextX, carouselButtonY, carouselNextX, carouselButtonY + CAROUSEL_BUTTON_H, carouselNextX + CAROUSEL_BUTTON_W, carouselButtonY + CAROUSEL_BUTTON_H/2);
      }
      
      
      for (FilterList list : filterLists) {
        if (app.starfieldView.active || list.filterCode != Filter.STARFIELD) { // don't show clusters unless in starfield view
          list.draw();
        }
      }
      
    } // end if-active
    
  } // draw 
  
  /**
   * Clicks go only to hovered lists; the carousel arrows respond only when no filter list is
   * hovered.
   */
  void handleClick() {
    
    if (filterHovered) { // skip click if no hover 
      for (FilterList f : filterLists) {
        if (f.listHovered) f.handleClick();
      }
      
    } else if (carouselHoverState == CAROUSEL_NEXT) {
      nextCarousel();

    } else if (carouselHoverState == CAROUSEL_PREV) {
      prevCarousel(); 
    }
  }

  void removePlotLock(String filterTerm) {
    for (FilterList f : filterLists) {
      f.removePlotLock(filterTerm);
    } 
  }
    
  
  /**
   * filterStatus is FILTERED_IN for an asset that passes every filter, FILTERED_OUT for one that
   * fails any, and FILTERED_NONE for all assets when no filter is active. Candidates are the
   * search matches when there is a search term, otherwise all assets. With filters active, assets
   * outside the candidates keep their previous status.
   */
  void applyNewFilters() {
    List <DocumentAsset> docsToCluster;
    
    if (app.hasSearchTerm()) {
      docsToCluster = app.searchController.matchedBySearch;
    } else {
      docsToCluster = app.assets;
    }
    
        
    filteredAssets.clear();
    filterStack.clear();

    for (FilterList f : filterLists) {
      filterStack.addAll(f.getActiveFilters());
    }
    
    // Breadcrumb filters join the list filters, and an asset must pass all of them. Every filter
    // is evaluated, even after one has failed.
    filterStack.addAll(app.searchController.getActiveBreadCrumbFilters());

    // now run through list of assets, testing against each 
    if (filterStack.size() > 0) {
      
      for (int i=0; i<docsToCluster.size(); i++) {
        DocumentAsset asset = docsToCluster.get(i);
        boolean passedFilters = true;
        for (Filter f : filterStack) {
          if (!f.pass(asset)) {
            // failed filter 
            passedFilters = false; 
          }
        }
        
        if (passedFilters) {
          asset.filterStatus = DocumentAsset.FILTERED_IN; 
          filteredAssets.add(asset); 
        } else {
          asset.filterStatus = DocumentAsset.FILTERED_OUT; 
        }        
      }
      
      
    } else { // no filters: reset all assets 
      for (DocumentAsset asset : app.assets) {
        asset.filterStatus = DocumentAsset.FILTERED_NONE; 
      }

    } 
        

    // let the timeline know that it should rebuild the glyphs
    app.timelineView.newFiltersFlag = true;
    app.timelineView.topAuthorsAndKeywordsNeedUpdate = true;

    
    newFiltersAreActive = false; 
    // Read by HistoryItem.draw to dim crumbs that are not hovered.
    hasActiveFilters = filterStack.size() > 0; 
    
    app.starfieldView.triggerColorUpdateAllDots(); 
    app.starfieldView.updateNonClusteredDotCt();
    app.searchController.updateMatchedNum();
    
  }
  
  void unlockFilters() {
    for (FilterList f : filterLists) {
      f.unlockFilters();
    }
    applyNewFilters(); 

  }
  

  
  // after changes, update labels after search result returns (and set is dirty)
  void triggerFilterListUpdate() {
    needToUpdateFilterButtons = true;
  }
  
  
  
  
    
  /**
   * Interruption is only checked between filter lists in FilterEngine.run, so a list already
   * inside f.engine runs to completion. Clearing needToUpdateFilterButtons keeps update() from
   * starting a new engine on the next frame.
   */
  void cancelUpdate() {
    if (engineThread != null) {
      engineThread.interrupt();
    }
    engineThread = null;
    needToUpdateFilterButtons = false; 
  }
  
  
  /**
   * Runs on the engine thread at the end of a run. The spinner stops only if the current search
   * term still equals the one this run started with; otherwise a newer search is still pending.
   */
  void handleUpdate( String searchTerm) {
    
    searchTermForList = searchTerm;

    for (FilterList f : filterLists) {
      f.buttonsNeedUpdate = true; // tell buttonsLists to update for search key 
    }
 
   
    engineThread = null; 

    
    // turn off spinner if this hasn't changed since start of update 
    if (app.searchTermEquals(searchTermForList)) {
      app.spinner.deactivate();
    }
    
  }

  
  
  
  /**
   * unlockFilters already reapplies the filters, so the pending flag is cleared to stop update()
   * from applying them a second time.
   */
  void prepareForNewSearch() {
    cancelUpdate();
    unlockFilters();

    newFiltersAreActive = false; 
    
    prepareFilters();
  }
  
  void prepareFilters() {
    for (FilterList list : filterLists) {
      list.updateInProgress = true;
    }
  }
  
  
  
  // Starfield strategy 
  
  void addToClusterList(String filterTerm) {
    app.starfieldView.addToClusterNames (filterTerm);
    starfieldFilter.setCount(filterTerm, 1); // just use "1" as the count
    
    starfieldFilter.changeButtons(); 

  }
  
  
  void toggleStarfieldHover(String filterTerm) {
    if (starfieldFilter.hasFilterTerm(filterTerm)) {
      removeFromClusterList(filterTerm);
    } else {
      addToClusterList(filterTerm);
    }
  }
  
  
    /**
     * A term without a space goes back to the word list, otherwise to the pair list. Its bottom
     * button is shown again before it leaves the cluster list.
     */
    void removeFromClusterList(String filterTerm) {

    // first show the bottom filter list button again 
      FilterList bottomList;
      if (filterTerm.indexOf(' ') == -1) { // no space, a word ...
        bottomList = wordFilter;
      } else {
        bottomList = pairFilter;
      }
      bottomList.showButton(filterTerm);                
   
    
    // then update the cluster names ..
    app.starfieldView.removeFromClusterNames(filterTerm);
    starfieldFilter.removeCount(filterTerm);
    starfieldFilter.changeButtons();

  }
  
  
  
  void hideGalaxyButtonsFromBottom() {

    for (String key : starfieldFilter.getFilterTerms()) {
      
      if (key.indexOf(' ') == -1) { // it's a word 
        wordFilter.hideButton(key);
      } else {
        pairFilter.hideButton(key);
      }
    }
  }
  
    
  void showGalaxyButtonsInBottom() {
    for (String key : starfieldFilter.getFilterTerms()) {
      
      if (key.indexOf(' ') == -1) { // it's a word 
        wordFilter.showButton(key);
      } else {
        pairFilter.showButton(key);
      }
    }
  }
  
  
  
  
  /**
   * Reports for a term other than the current search are dropped. The record clears once the
   * collocation, pair and word lists have all reported.
   */
  void handleUpdatedList(int filterCode, String searchTerm) {
    if (app.searchTermEquals(searchTerm)) updatedFilterLists.append(filterCode);
    
    if (updatedFilterLists.hasValue(Filter.SEARCH_COLLOC) && updatedFilterLists.hasValue(Filter.PAIR_FREQ)
        && updatedFilterLists.hasValue(Filter.WORD_FREQ)) {
      updatedFilterLists.clear();
    } 
    
    
    
  }
  
  
  
  
  // filter engine is a runnable do its thing breaking up long loops 

  class FilterEngine implements Runnable {
    
    /**
     * Reset to false at the start of each run and set true only after every list has run, so a
     * cancelled run leaves it false.
     */
    private boolean success = false; // catch cancelled update  
    
    public void run() {

      // The term is captured once, so every list and handleUpdate see the same term even if the
      // search changes while this thread runs.
      String searchTerm = app.getSearchTerm();  // hold this when beginning 
  
      app.searchController.setLocked(true);
      
      success = false; 
      
      List <DocumentAsset> docsToAnalyze = null;
      
      if (searchTerm.length() > 0) {
        docsToAnalyze = app.searchController.matchedBySearch;
      } else {
        docsToAnalyze = app.assets;
      }
      
      
      
      for (FilterList f : filterLists) {
        // Thread.interrupted() also clears the flag. A cancelled run releases the search lock and
        // returns here, skipping success and handleUpdate.
        if (Thread.interrupted()) {
          app.searchController.setLocked(false);
          return;
        }
        // hand list reference to each Filter 
        
        f.engine(searchTerm, docsToAnalyze);
      }
    
      success = true; 
      
      handleUpdate(searchTerm); // single handler, with searchTerm as arg
      app.searchController.setLocked(false);

    }
    
    boolean wasSuccessful() {
      return success;
    }
 
  } // end engine 
  
  
  // Horizontal carousel of filter lists
  int activeCarouselIndex = 0;

  List <FilterList> carouselFilterLists = new ArrayList <FilterList> (); // store the actual filter objects 

  // Carousel scrolling control
  static final int CAROUSEL_PREV = -1;
  static final int CAROUSEL_NONE = 0;
  static final int CAROUSEL_NEXT = 1; 
  int carouselHoverState = CAROUSEL_NONE;
  static final int CAROUSEL_BUTTON_W = 6;
  static final int CAROUSEL_BUTTON_H = 8;
  static final int CAROUSEL_GAP = 4; // px between prev/next in 
  int carouselPrevX, carouselNextX, carouselButtonY;
  int carouselPosX;
  int wordPairX;
  String searchTermForCurrentClusters = "";
  
  /**
   * Wraps around, and exactly one carousel list is enabled after each step; for example, with 3
   * lists, index 2 goes to 0.
   */
  void nextCarousel() {
    carouselFilterLists.get(activeCarouselIndex).enabled = false; 
    activeCarouselIndex++;
    if (activeCarouselIndex > carouselFilterLists.size() - 1) activeCarouselIndex = 0;
    carouselFilterLists.get(activeCarouselIndex).enabled = true; 
  }
  
  /**
   * Wraps from index 0 to the last list.
   */
  void prevCarousel() {
    carouselFilterLists.get(activeCarouselIndex).enabled = false; 
    activeCarouselIndex--;
    if (activeCarouselIndex < 0) activeCarouselIndex = carouselFilterLists.size() - 1;
    carouselFilterLists.get(activeCarouselIndex).enabled = true; 
  }

}
