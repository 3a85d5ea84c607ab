/*
 * Counts how many of the given documents come from each journal and sorts the journals from most
 * to least frequent.
 */
package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

public class JournalFilterList extends FilterList {

  JournalFilterList(FilterController con, String title, int x, int y) {
    super(con, title, x, y, Filter.JOURNAL);
  }


  @Override
  public void calculate(String searchTerm, List<DocumentAsset> documentsToCluster) {
    for (DocumentAsset doc : documentsToCluster) {
      if (Thread.interrupted()) {
        return;
      }
      // A journal not yet seen starts from 0, so each document adds exactly 1.
      float newVal = scores.get(doc.journal,0.0f) + 1.0f;
      scores.set(doc.journal,newVal);
    }
    scores.sortValuesReverse();
  }

}
