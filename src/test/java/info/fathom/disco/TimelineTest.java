/*
 * Switches to the timeline view with a search active, then checks the cap on plotted terms, the
 * first and last result years, opening a year's download list, scrolling that list, and ESC.
 * timelineWithSearch types a term and clicks the timeline button, and yearX turns a year into the
 * x of its column for clicks. Calls that change view state directly are wrapped in
 * RunningExplorer.run.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class TimelineTest {

  /**
   * The click at (1250, 22) hits the timeline view button; the assertion stops a test early if the
   * view did not switch.
   */
  static Explorer timelineWithSearch(String term) throws Exception {
    Explorer app = RunningExplorer.app();
    RunningExplorer.type(term);
    RunningExplorer.click(1250, 22, PApplet.LEFT);
    RunningExplorer.settle();
    assertTrue(app.timelineView.active);
    return app;
  }

  /** The centre of a year's column in the timeline, in design coordinates. */
  static float yearX(Explorer app, int year) {
    TimelineView t = app.timelineView;
    // For example, 2009 with firstYear 1998 lies 11 bar widths right of marginLeft + viewX −
    // MARGIN_RIGHT.
    return t.marginLeft.get() + t.viewX - TimelineView.MARGIN_RIGHT + (year - app.firstYear) * t.barWidth.get();
  }

  @Test
  void timelineTakesFivePlottedTermsAndTheViewButtonsSwitchBack() throws Exception {
    Explorer app = timelineWithSearch("grid");
    String[] terms = { "solar", "wind", "climate", "immune", "vaccine", "storage" };
    boolean[] added = new boolean[terms.length];
    RunningExplorer.run(() -> {
      for (int i = 0; i < terms.length; i++) added[i] = app.timelineView.handleTermToggle(terms[i]);
    });
    // handleTermToggle reports whether the term was added: the fifth term, "vaccine", is accepted
    // and the sixth, "storage", is refused.
    assertTrue(added[4]);
    assertFalse(added[5]);
    assertEquals(5, app.timelineView.otherPlotTermsList.size());
    assertFalse(app.timelineView.otherPlotTermsList.hasValue("storage"));
    // Toggling the same five terms again takes them off the plot.
    RunningExplorer.run(() -> {
      for (int i = 0; i < 5; i++) app.timelineView.handleTermToggle(terms[i]);
    });

    // (1220, 22) is the starfield view button, just left of the timeline button.
    RunningExplorer.click(1220, 22, PApplet.LEFT);
    assertTrue(app.starfieldView.active);
    assertFalse(app.timelineView.active);
  }

  @Test
  void firstAndLastResultYearsAreTheEarliestAndLatestYearsWithMatches() throws Exception {
    Explorer app = timelineWithSearch("immune");
    // Matches for "immune" span 1998 to 2013.
    assertEquals(1998, app.timelineView.resultsFirstDate);
    assertEquals(2013, app.timelineView.resultsLastDate);
  }

  @Test
  void clickingAYearWithMatchesOpensThatYearsList() throws Exception {
    Explorer app = timelineWithSearch("immune");
    RunningExplorer.click(yearX(app, 2009), 200, PApplet.LEFT);
    assertTrue(app.downloadList.visible);
    assertEquals(2009, app.downloadList.year);
    assertEquals(0, app.downloadList.month);
    // The list holds the unfiltered 2009 results, in the same list the timeline keeps for that
    // year.
    assertEquals(app.timelineView.unFilteredSearchResultsByDate.get(2009), app.downloadList.assets);
    assertEquals("A Review of Allergy", app.downloadList.assets.get(0).title);
  }

  @Test
  void aLongListScrollsToItsLastRowAndTheFooterCoversRows() throws Exception {
    Explorer app = timelineWithSearch("grid");
    DownloadList list = app.downloadList;
    // All 32 assets are shown as one 2014 list, long enough to need scrolling.
    RunningExplorer.run(() -> list.show(app.assets, 2014, 0));
    // The "Download all" button, drawn over the tenth row.
    RunningExplorer.moveTo(list.xPos + 60, list.yPos + 280);
    // No asset counts as hovered under the footer button.
    assertNull(list.hoveredAsset);

    // 200 presses at this point are more than the list needs to scroll to its end, after which the
    // row at +150 shows the last asset.
    RunningExplorer.moveTo(list.xPos + 487, list.yPos + 243);
    RunningExplorer.run(() -> {
      for (int i = 0; i < 200; i++) list.mousePress(PApplet.LEFT);
    });
    RunningExplorer.moveTo(list.xPos + 200, list.yPos + 150);
    assertEquals(app.assets.get(app.assets.size() - 1), list.hoveredAsset);
  }

  @Test
  void escapeClearsTheSearchAndClosesTheListWithoutQuitting() throws Exception {
    Explorer app = timelineWithSearch("immune");
    RunningExplorer.click(yearX(app, 2009), 200, PApplet.LEFT);
    assertTrue(app.downloadList.visible);
    // ESC, which by default quits a Processing sketch, must here only clear the search and close
    // the list while the app keeps running.
    RunningExplorer.key(PApplet.ESC, 27);
    RunningExplorer.settle();
    assertEquals("", app.getSearchTerm());
    assertFalse(app.downloadList.visible);
    assertFalse(app.exitCalled());
    assertTrue(app.frameCount > 0 && !app.finished);
  }
}
