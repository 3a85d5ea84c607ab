package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

public class TagFilterList extends FilterList {

  TagFilterList(FilterController con, String title, int x, int y) {
    super(con, title, x, y, Filter.TAG);
  }


  //Processes all the tags in the list of documents, adds them
  //to the list of tags, sorts the list and drops blank tags near the top
  @Override
  public void calculate(String searchTerm, List<DocumentAsset> documentsToCluster) {
    for (DocumentAsset doc: documentsToCluster) {
      if (Thread.interrupted()) {
        return;
      }
      // Null tags are skipped. Blank tags are counted here and removed after sorting.
      if (doc.tag != null) {
        scores.add(doc.tag, 1);
      }
    } // end for documentsToCluster
    scores.sortValuesReverse();
    // Only the first 40 positions are checked, so blank tags ranked lower stay in the list.
    for (int i = 0; i < 40 && i < scores.size(); i++) {
      if (scores.key(i).trim().length() == 0) {
        // The next entry moves into index i, so i is checked again.
        scores.remove(scores.key(i--));
      }
    } // end for scores
  }

}
