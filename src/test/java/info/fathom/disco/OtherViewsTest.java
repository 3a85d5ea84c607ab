/*
 * Checks the counting view, opened with '$', and the history view, opened with '#', against the 32
 * sample documents. The counting view lists authors, journals and tags of the documents in view,
 * highest count first, and a search narrows what it counts. History keeps each entered search term
 * with the number of documents it matched, and the last breadcrumb holds the latest term.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class OtherViewsTest {

  @Test
  void countingViewCountsAuthorsJournalsAndTagsOfTheDocumentsInView() throws Exception {
    Explorer app = RunningExplorer.app();
    RunningExplorer.key('$', 0);
    assertTrue(app.countingView.active);
    CountingView.CountList[] lists = app.countingView.lists;
    assertEquals("Authors", lists[0].title);
    // Helen Ford is on 5 of the sample documents, more than any other author, and the visible
    // count of 13 matches the 13 distinct authors.
    assertEquals("Helen Ford", lists[0].dict.key(0));
    assertEquals(5, lists[0].dict.value(0));
    assertEquals(13, lists[0].visibleCount);
    assertEquals("Journals", lists[1].title);
    assertEquals("Tags", lists[2].title);
    assertEquals("pdf", lists[2].dict.key(0));
    // pdf is the most common tag at 14, and the tag counts sum to 32 because each document has
    // exactly one tag.
    assertEquals(14, lists[2].dict.value(0));
    assertEquals(32, lists[2].dict.sum());

    // This is the same point RunningExplorer.app() clicks to return to the starfield view.
    RunningExplorer.click(1220, 22, PApplet.LEFT);
    RunningExplorer.type("immune");
    RunningExplorer.key('$', 0);
    lists = app.countingView.lists;
    // The 8 health documents are the ones containing "immune". Of these, 4 carry the journal tag,
    // and 2 appear in the journal Vaccine.
    assertEquals(8, lists[2].dict.sum());
    assertEquals("journal", lists[2].dict.key(0));
    assertEquals("Vaccine", lists[1].dict.key(0));
    assertEquals(2, lists[1].dict.value(0));
  }

  @Test
  void historyKeyShowsTheRecordedSearchesWithTheirDocumentCounts() throws Exception {
    Explorer app = RunningExplorer.app();
    RunningExplorer.type("grid");
    RunningExplorer.key(PApplet.ENTER, 10);
    // Escape clears the first search before the second one is typed.
    RunningExplorer.key(PApplet.ESC, 27);
    RunningExplorer.type("climate");
    RunningExplorer.key(PApplet.ENTER, 10);
    RunningExplorer.settle();
    RunningExplorer.key('#', 0);
    RunningExplorer.frames(2);
    assertTrue(app.historyView.active);
    assertFalse(app.starfieldView.active || app.timelineView.active || app.countingView.active);
    // grid matched 9 documents: 8 energy texts that mention the power grid, plus the bus routes
    // text. climate matched all 7 climate texts.
    assertEquals(9, app.searchController.searchHistorySizes.get("grid"));
    assertEquals(7, app.searchController.searchHistorySizes.get("climate"));
    assertEquals("climate", app.searchController.breadCrumbs.get(app.searchController.breadCrumbs.size() - 1).term);
  }
}
