/*
 * Ranks word pairs across the given documents: each document adds its pair counts into scores, the
 * totals are reordered by rankPairsByTfIdf and deduplicated, and the search term is dropped if it
 * sits near the top. Timing of each stage is printed. When buttons are built, up to five of the
 * top terms are hidden as buttons and handed to the controller as the cluster list instead.
 */
package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

import processing.core.PApplet;
import processing.data.FloatDict;
import processing.data.StringList;

public class PairFilterList extends FilterList {

  public PairFilterList(FilterController fc, String title, int x, int y) {
    super(fc, title, x, y, Filter.PAIR_FREQ);
  }

  @Override
  public void calculate(String term, List<DocumentAsset> documents) {
    System.out.println("PairFilterList.calculate()");
    int t1 = app.millis();
    for (DocumentAsset asset : documents) {
      if (Thread.interrupted()) {
        return;
      }
      asset.addPairFreqTo(scores);
    }

    int t2 = app.millis();
    PApplet.println("adding pair counts took " + (t2 - t1) + " ms");
    rankPairsByTfIdf();
    int t3 = app.millis();
    PApplet.println("rankPairsByTfIdf() took " + (t3 - t2) + " ms");
    dedupeStrings();
    int t4 = app.millis();
    PApplet.println("dedupeStrings() took " + (t4 - t3) + " ms");

    // The term is removed only if it is among the first 15 ranked entries; a lower match stays in
    // the list.
    int index = earlyIndex(term);
    if (index != -1) {
      scores.removeIndex(index);
    }
    int t5 = app.millis();
    PApplet.println("remove took " + (t5 - t4) + " ms");
  }

  private int earlyIndex(String term) {
    // Scanning stops at 15 entries, or sooner when fewer scores exist.
    int num = PApplet.min(scores.size(), 15);
    for (int i = 0; i < num; i++) {
      if (scores.key(i).equals(term)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public void createButtons(FloatDict countsToAdd, int count) {
    super.createButtons(countsToAdd, count);

    StringList terms = getFilterTerms();
    System.out.println("PairFilterList.createButtons() terms.size() is " + terms.size());
    // With only three terms the subset holds all three; otherwise it holds the first five.
    int maxTerms = PApplet.min(terms.size(), 5);
    StringList passToClusters = terms.getSubset(0,maxTerms);
    // Every button matching a passed term is hidden, so those terms show as clusters rather than
    // as filter buttons.
    for (String term : passToClusters) {
      for (FilterButton b : buttons) {
        if (b.isFilterFor(term)) {
          b.setVisible(false);
        }
      }
    }
    controller.setClusterList(passToClusters);
  }

}
