/*
 * Sums word counts from every given document into scores, removes words tied to the search term,
 * then ranks the rest by tf-idf and deduplicates them. Interruption stops either loop early and
 * skips the ranking.
 */
package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

public class WordFilterList extends FilterList {

  public WordFilterList(FilterController con, String title, int x, int y) {
    super(con, title, x, y, Filter.WORD_FREQ);
  }

  @Override
  public void calculate(String searchTerm, List<DocumentAsset> documents) {
    System.out.println("starting WordFilterList.calculate() with scores.size() = " + scores.size());
    for (DocumentAsset asset : documents) {
      if (Thread.interrupted()) {
        return;
      }

      asset.addWordFreqTo(scores);
    }
    // Only these three suffixed forms are removed; for "tree" these are "trees", "treees" and
    // "treed".
    scores.remove(searchTerm +"s");
    scores.remove(searchTerm +"es");
    scores.remove(searchTerm +"ed");

    //drop words that are part of the search term
    for (String k : scores.keys()) {
      if (Thread.interrupted()) {
        return;
      }
      if (searchTerm.indexOf(k) != -1) {
        scores.remove(k);
      }
    }

    // Ranking runs only after the search-related words are gone, so they never take places in the
    // ranked list.
    rankWordsByTfIdf();
    dedupeStrings();
  }

}
