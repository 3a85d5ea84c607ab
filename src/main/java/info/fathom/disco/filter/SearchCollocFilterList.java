/*
 * Scores word pairs from each document's pair table by how they relate to the search term, then
 * sorts or ranks and deduplicates them. A one-word search keeps pairs that contain the term
 * without being equal to it; a multi-word search keeps pairs that contain any one of its words but
 * not the whole phrase. The app supplies the split search words.
 */
package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.containers.PairFreqTable;

import java.util.List;
import java.util.Map;

public class SearchCollocFilterList extends FilterList {

    SearchCollocFilterList(FilterController con, String title, int x, int y) {
        super(con, title, x, y, Filter.SEARCH_COLLOC);
    }

    @Override
    public void calculate(String searchTerm, List<DocumentAsset> docs) {
        // An empty search term leaves the scores untouched and unsorted.
        if (searchTerm.length() == 0) {
            return;
        }

        // With wdCt false, each matching pair adds 1 per document it appears in, whatever its
        // count inside that document; true would add the pair's count instead.
        boolean wdCt = false; // NOTE :: false makes indifferent to number of
        // collocates
        for (DocumentAsset doc : docs) {
            PairFreqTable pft = doc.getPairFreqTable();
            for (Map.Entry<Long, Integer> entry : pft.entrySet()) {
                if (Thread.interrupted()) {
                    return;
                }

                String[] searchTermSplit = app.getSearchTermSplit();
                if (searchTermSplit.length == 1) {
                    String cStr = PairFreqTable.getWords(entry.getKey());
                    if (wdCt) {
                        // Containment is a substring test, so a search for "art" also matches a
                        // pair containing "party".
                        if (cStr.indexOf(searchTerm) != -1 && !cStr.equals(searchTerm)) {
                            scores.add(cStr, entry.getValue());
                        }
                    } else if (cStr.indexOf(searchTerm) != -1 && !cStr.equals(searchTerm)) {
                        scores.add(cStr, 1);
                    }

                } else if (searchTermSplit.length > 1) {
                    // For a search of "red wine", a pair "red grape" matches on "red" and lacks
                    // "red wine", so it scores; break keeps a pair matching both words from being
                    // counted twice.
                    for (String s : searchTermSplit) {
                        String cStr = PairFreqTable.getWords(entry.getKey());
                        if (cStr.indexOf(s) != -1 && (cStr.indexOf(searchTerm) == -1)) {
                            if (wdCt) {
                                scores.add(cStr, entry.getValue());
                                break;
                            } else {
                                scores.add(cStr, 1);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // With wdCt false the raw document counts are only sorted; ranking by tf-idf is used for
        // the count-weighted case.
        if (!wdCt) {
            scores.sortValuesReverse();
        } else {
            rankPairsByTfIdf();
        }
        dedupeStrings();
    }
}
