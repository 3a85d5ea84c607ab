/*
 * Drives the running Explorer to check the Key Words and Word Pairs lists. Hovering a term filters
 * the documents, and clicking it keeps the filter locked after the pointer leaves. Each document's
 * filterStatus must then be 2 if it passes every active filter and 1 otherwise. A pair's action
 * button turns the pair into a starfield cluster, and that cluster's cross removes it again. Each
 * test begins with RunningExplorer.app(), which clears filters and the search first.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.fathom.disco.containers.DocumentAsset;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** The "Key Words" and "Word Pairs" lists and the cluster labels. */
class FilterListTest {

  /**
   * Returns the first button that is both visible and active, or null when there is none.
   */
  static FilterList.FilterButton firstVisible(FilterList list) {
    for (FilterList.FilterButton b : list.buttons) {
      if (b.visible && b.active) return b;
    }
    return null;
  }

  /**
   * Passing every given filter means status 2, failing any means 1. The filters must also split
   * the collection, with at least one document passing and one failing. The matched count's target
   * must equal the number of passing documents.
   */
  static void assertStatuses(Explorer app, Filter... filters) {
    int passed = 0;
    for (DocumentAsset asset : app.assets) {
      boolean pass = true;
      for (Filter f : filters) pass &= f.pass(asset);
      assertEquals(pass ? 2 : 1, asset.filterStatus, asset.title);
      if (pass) passed++;
    }
    assertTrue(passed > 0 && passed < app.assets.size());
    assertEquals(passed, app.searchController.matchedNum.getTarget());
  }

  @Test
  void hoveringAndLockingTermsFiltersTheDocuments() throws Exception {
    Explorer app = RunningExplorer.app();
    FilterList.FilterButton word = firstVisible(app.filterController.wordFilter);
    RunningExplorer.moveTo(word.x + 10, word.y - 6);
    assertTrue(word.hovered);
    assertStatuses(app, word.filter);

    // After the click, moving the pointer well away from the button shows that the locked filter
    // stays applied without hover.
    RunningExplorer.click(word.x + 10, word.y - 6, PApplet.LEFT);
    RunningExplorer.moveTo(700, 450);
    assertTrue(word.locked);
    assertStatuses(app, word.filter);
    float[] textSize = new float[1];
    // The text size is set to 22 before the dismiss button is drawn and read afterwards on the
    // same animation-thread task, so the drawing call must leave it unchanged.
    RunningExplorer.run(() -> {
      app.textSize(22);
      app.drawDismissFilterButton(word.x - 11, word.y - 4, false);
      textSize[0] = app.g.textSize;
    });
    assertEquals(22, textSize[0]);

    // The loop picks the last visible pair that at least one document shares with the locked word.
    // Hovering it then checks that the hovered pair and the locked word filter together.
    FilterList.FilterButton pair = null;
    for (FilterList.FilterButton b : app.filterController.pairFilter.buttons) {
      for (DocumentAsset asset : app.assets) {
        if (b.visible && b.filter.pass(asset) && word.filter.pass(asset)) pair = b;
      }
    }
    RunningExplorer.moveTo(pair.x + 10, pair.y - 6);
    assertStatuses(app, word.filter, pair.filter);
  }

  @Test
  void aCancelledListUpdateReleasesTheSearch() throws Exception {
    Explorer app = RunningExplorer.app();
    // The interrupt flag is set on the animation thread before the filter engine runs there
    // directly, so the engine starts out interrupted. Afterwards the search must be unlocked and
    // typing must still match documents.
    RunningExplorer.run(() -> {
      Thread.currentThread().interrupt();
      app.filterController.engine.run();
    });
    assertFalse(app.searchController.isLocked());
    RunningExplorer.type("solar");
    assertFalse(app.searchController.matchedBySearch.isEmpty());
  }

  @Test
  void plusAddsAClusterAndTheClusterCrossRemovesIt() throws Exception {
    Explorer app = RunningExplorer.app();
    FilterList.FilterButton pair = firstVisible(app.filterController.pairFilter);
    String term = pair.filterString;
    // Clicking the action button makes the pair's text a galaxy name and hides the pair in the
    // Word Pairs list.
    RunningExplorer.click(pair.actionButtonStartX + 20, pair.actionButtonStartY, PApplet.LEFT);
    RunningExplorer.settle();
    assertTrue(app.starfieldView.galaxyNames.hasValue(term));
    assertFalse(pair.visible);

    FilterList.FilterButton label = null;
    for (FilterList.FilterButton b : app.filterController.starfieldFilter.buttons) {
      if (b.filterString.equals(term)) label = b;
    }
    // The cross sits at offset (19, 36) from the label's field origin. Clicking it removes the
    // galaxy name and shows the pair in its list again.
    RunningExplorer.click(label.fieldX + 19, label.fieldY + 36, PApplet.LEFT);
    RunningExplorer.settle();
    assertFalse(app.starfieldView.galaxyNames.hasValue(term));
    assertTrue(pair.visible);
  }
}
