/*
 * Builds one button per key of a given score dict for the starfield list, rather than computing
 * scores of its own, and passes per-cluster document counts to those buttons. Each button carries
 * a filter holding the key and its dictionary index, and each key is recorded as a filter term.
 */
package info.fathom.disco.filter;

import info.fathom.disco.Filter;
import info.fathom.disco.FilterController;
import info.fathom.disco.FilterList;
import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;

import java.util.List;

import processing.data.FloatDict;
import processing.data.IntDict;

public class StarfieldFilterList extends FilterList {

    public StarfieldFilterList(FilterController fc, String title, int x, int y) {
        super(fc, title, x, y, Filter.STARFIELD);
    }

    /**
     * Every button in this list must be a StarfieldFilterButton, or the cast throws
     * ClassCastException.
     */
    public void setClusterCounts(IntDict counts) {
        for (FilterButton b : buttons) {
            ((StarfieldFilterButton) b).setDocumentCount(counts);
        }
    }

    @Override
    public void calculate(String searchTerm, List<DocumentAsset> clusterDocs) {
        // no scores are computed for this list
    }

    @Override
    public void createButtons(FloatDict newScores, int count) {
        for (String k : newScores.keys()) {
            // A result of -1 from the controller is turned into 0 pips.
            int numPips = controller.getPips(k);
            if (numPips == -1) {
                numPips = 0;
            }
            numPips = 0;
            Filter filter = new Filter(filterCode, k,
                    Dictionary.getIndex(k, -1));
            buttons.add(new StarfieldFilterButton(k, k, newScores.get(k),
                    posX, getButtonY(count), filter, numPips));
            addFilterTerm(k);
        }
    }

}
