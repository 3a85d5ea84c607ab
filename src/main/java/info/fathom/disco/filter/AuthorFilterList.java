/*
 * Counts how many of the given documents list each author, one point per listing, and sorts the
 * authors from most to least frequent.
 */
package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

public class AuthorFilterList extends FilterList {

    AuthorFilterList(FilterController con, String title, int x, int y) {
        super(con, title, x, y, Filter.AUTHOR);
    }

    @Override
    public void calculate(String searchTerm, List<DocumentAsset> documentsToCluster) {
        for (DocumentAsset doc : documentsToCluster) {
            // An interrupted calculation stops here, leaving the scores partly counted and
            // unsorted.
            if (Thread.interrupted()) {
                return;
            }
            for (String author : doc.authors) {
                scores.add(author, 1);
            }
        }
        scores.sortValuesReverse();
    }

}
