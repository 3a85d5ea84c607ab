/*
 * Checks the state right after startup: the sample loads 32 assets from 1998 to 2016, and its five
 * clusters are named after the top word pairs, with four known pairs among both the top five pair
 * filter terms and the cluster names.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.data.StringList;

class StartTest {

  @Test
  void loadsTheSampleAndNamesClustersAfterTheTopWordPairs() throws Exception {
    Explorer app = RunningExplorer.app();
    assertEquals(32, app.assets.size());
    assertEquals(1998, app.firstYear);
    assertEquals(2016, app.lastYear);

    StringList topPairs = app.filterController.pairFilter.getFilterTerms().getSubset(0, 5);
    StringList clusters = app.starfieldView.galaxyNames;
    assertEquals(5, clusters.size());
    for (String name : new String[] { "power grid", "immune system", "machine learning", "climate change" }) {
      assertTrue(topPairs.hasValue(name), name);
      assertTrue(clusters.hasValue(name), name);
    }
    // Two dots are expected to fall outside every cluster.
    assertEquals(2, app.starfieldView.nonGalaxyDotNum.getTarget());
  }
}
