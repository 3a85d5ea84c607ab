/*
 * Drives a running Explorer through simulated keys, clicks and mouse moves from RunningExplorer,
 * then checks the search controller, starfield dots and hoverbox against the loaded assets.
 * withWord gives the expected match count for one word, and crumb finds a history entry by its
 * term. search clears any term with ESC, types the new one and commits it with ENTER so it is
 * recorded as a breadcrumb. The tests cover word and pair searches, the match snippets shown on
 * hover, and locking, removing and clearing breadcrumbs.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.fathom.disco.containers.DocumentAsset;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** Searching, hovering a document while searching, and the search history. */
class SearchTest {

  /**
   * Counts the assets whose frequency for the word is above zero, passing 0 as getWordFreq's
   * second argument; a one-word search should match exactly these.
   */
  static int withWord(Explorer app, String word) {
    int count = 0;
    for (DocumentAsset asset : app.assets) {
      if (asset.getWordFreq(word, 0) > 0) count++;
    }
    return count;
  }

  @Test
  void typingSearchesWordsAndPairsAndDimsTheRest() throws Exception {
    Explorer app = RunningExplorer.app();
    RunningExplorer.type("Grid");
    // The term is typed as "Grid" but is expected back lowercased.
    assertEquals("grid", app.getSearchTerm());
    assertEquals(withWord(app, "grid"), app.searchController.matchedBySearch.size());
    // An unmatched dot's colour target must equal DIM_COLOR at full alpha 255 exactly.
    int dim = app.color(app.DIM_COLOR, 255);
    for (StarfieldView.AssetDot dot : app.starfieldView.assetDots) {
      boolean matched = app.searchController.matchedBySearch.contains(dot.asset);
      assertEquals(matched, dot.asset.numMatches > 0);
      // A dot is dimmed exactly when its asset is unmatched; the title is the failure message.
      assertEquals(!matched, dot.colorTarget == dim, dot.asset.title);
    }

    // ESC empties the previous term so that the next typed text starts a new search.
    RunningExplorer.key(PApplet.ESC, 27);
    RunningExplorer.type("power ");
    assertEquals("power", app.getSearchTerm());
    // The trailing space is not part of the term; it waits in spaceKeyBuffer, and one backspace
    // drops only that pending space.
    assertTrue(app.searchController.spaceKeyBuffer);
    RunningExplorer.key(PApplet.BACKSPACE, 8);
    assertFalse(app.searchController.spaceKeyBuffer);
    assertEquals("power", app.getSearchTerm());
    RunningExplorer.type(" grid");
    assertEquals("power grid", app.getSearchTerm());
    // The pair search matches 8 sample assets, and each must match the whole pair rather than
    // either word alone.
    assertEquals(8, app.searchController.matchedBySearch.size());
    for (DocumentAsset asset : app.searchController.matchedBySearch) {
      assertTrue(asset.matchesPair("power grid"));
    }
    // Four backspaces delete "grid", leaving the space buffered again and the search back to the
    // one-word count for "power".
    for (int i = 0; i < 4; i++) {
      RunningExplorer.key(PApplet.BACKSPACE, 8);
    }
    RunningExplorer.settle();
    assertEquals("power", app.getSearchTerm());
    assertTrue(app.searchController.spaceKeyBuffer);
    assertEquals(withWord(app, "power"), app.searchController.matchedBySearch.size());
  }

  @Test
  void hoveringAMatchedDotShowsItsMatchesInContext() throws Exception {
    Explorer app = RunningExplorer.app();
    RunningExplorer.type("immune");
    // The loop keeps the last hoverable dot with a match, so which dot is chosen follows assetDots
    // order.
    StarfieldView.AssetDot hovered = null;
    for (StarfieldView.AssetDot dot : app.starfieldView.assetDots) {
      if (dot.hoverable && dot.asset.numMatches > 0) hovered = dot;
    }
    RunningExplorer.moveTo(hovered.pos.x, hovered.pos.y);
    assertEquals(hovered.asset, app.starfieldView.hoveredAsset);
    // The hoverbox must show the same snippets that getMatchesInContext returns for the term with
    // argument 5.
    assertArrayEquals(hovered.asset.getMatchesInContext("immune", 5).array(), app.hoverbox.matchesInContext.array());
    assertFalse(app.hoverbox.matchesInContext.size() == 0);
    for (String context : app.hoverbox.matchesInContext) {
      // Each snippet must contain the term once passed through DocumentAsset.indexableText.
      assertTrue(DocumentAsset.indexableText(context).contains("immune"), context);
    }
  }

  /**
   * Returns the breadcrumb whose term is exactly equal, or null, which is how removal is checked.
   */
  static HistoryItem crumb(Explorer app, String term) {
    for (HistoryItem item : app.searchController.breadCrumbs) {
      if (item.term.equals(term)) return item;
    }
    return null;
  }

  /**
   * Without ESC first the typed text would be appended to the current term; settle runs the app
   * before the caller asserts.
   */
  static void search(String term) throws Exception {
    RunningExplorer.key(PApplet.ESC, 27);
    RunningExplorer.type(term);
    RunningExplorer.key(PApplet.ENTER, 10);
    RunningExplorer.settle();
  }

  @Test
  void crumbsRecordSearchesFilterWhenLockedAndGoAway() throws Exception {
    Explorer app = RunningExplorer.app();
    search("storage");
    search("solar");
    StringBuilder terms = new StringBuilder();
    for (HistoryItem item : app.searchController.breadCrumbs) terms.append("[" + item.term + "]");
    // Breadcrumbs are kept in search order, oldest first.
    assertEquals("[storage][solar]", terms.toString());
    HistoryItem storage = crumb(app, "storage");
    // The click point is derived from the crumb's position after ten frames; the offsets 60 and 14
    // aim inside the crumb.
    RunningExplorer.frames(10);
    float x = storage.posX.get() + 60;
    float y = storage.posY.get() + 14;

    RunningExplorer.click(x, y, PApplet.LEFT);
    // Moving the mouse away shows that the lock outlasts the hover.
    RunningExplorer.moveTo(700, 450);
    assertTrue(storage.filterLocked);
    int passed = 0;
    for (DocumentAsset asset : app.searchController.matchedBySearch) {
      // With "storage" locked over the "solar" results, filterStatus is 2 for results that also
      // contain "storage" and 1 for the rest.
      assertEquals(asset.getWordFreq("storage", 0) > 0 ? 2 : 1, asset.filterStatus);
      if (asset.filterStatus == 2) passed++;
    }
    assertEquals(4, passed);
    assertNotEquals(app.searchController.matchedBySearch.size(), passed);
    // 4 results pass, fewer than all matched, and the matched counter targets that 4.
    assertEquals(passed, app.searchController.matchedNum.getTarget());

    // A second left click on the same point unlocks, then a right click removes the crumb.
    RunningExplorer.click(x, y, PApplet.LEFT);
    RunningExplorer.click(x, y, PApplet.RIGHT);
    assertEquals(null, crumb(app, "storage"));

    search("wind");
    // With "storage" gone, "solar" and "wind" remain.
    assertEquals(2, app.searchController.breadCrumbs.size());
    // Clearing the history keeps only the current search, "wind".
    RunningExplorer.click(app.searchController.clearHistoryX, app.searchController.clearHistoryY, PApplet.LEFT);
    assertEquals(1, app.searchController.breadCrumbs.size());
    assertEquals("wind", app.searchController.breadCrumbs.get(0).term);
  }
}
