/*
 * Holds one criterion, chosen by filterType, that pass tests against a document. filterString is
 * used for the author, tag, journal and pair matches. filterIdx is used for term matches:
 * WORD_FREQ and single-word SEARCH_HISTORY or STARFIELD filters.
 */
package info.fathom.disco;

import info.fathom.disco.containers.DocumentAsset;

import processing.core.PApplet;

public class Filter {
  public static final int AUTHOR = 0;
  public static final int SEARCH_COLLOC = 1;
  public static final int PAIR_FREQ = 2;
  public static final int WORD_FREQ = 3;
  public static final int TAG = 4;
  public static final int JOURNAL = 5;
  public static final int SEARCH_HISTORY = 6;
  public static final int STARFIELD = 7;
  
  int filterType;
  String filterString;
  int filterIdx;
  
  /**
   * false if filterString contains multiple words separated by spaces.
   */
  boolean singleWord;
  
  public Filter(int filterType, String filterString, int filterIdx) {
    this.filterType = filterType;
    this.filterString = filterString;
    this.filterIdx = filterIdx;
    // A null string counts as a single word. Any string containing a space, such as "gene
    // therapy", is matched as a pair.
    this.singleWord = (filterString == null || filterString.indexOf(' ') == -1);
  }
  
  boolean pass(DocumentAsset asset) {
    switch (filterType) {
      case AUTHOR:
        // Documents with no author list fail.
        if (asset.authors != null && asset.authors.hasValue(filterString))
          return true;
        else 
          return false;
  
      case SEARCH_COLLOC:
        return asset.matchesPair(filterString);
  
      case PAIR_FREQ:
        return asset.matchesPair(filterString);
  
      case WORD_FREQ:
        return asset.matchesTerm(filterIdx);

      case TAG:
        return asset.tag != null && asset.tag.equals(filterString);
      
      case JOURNAL:
        return asset.journal != null && asset.journal.equals(filterString);
  
      case SEARCH_HISTORY:
        return singleWord ? 
          asset.matchesTerm(filterIdx) : asset.matchesPair(filterString);
  
      case STARFIELD:
        return singleWord ? 
          asset.matchesTerm(filterIdx) : asset.matchesPair(filterString);
        
      // Unknown types print a message and reject every document.
      default:
        PApplet.println("Unexpected filter type. Failing filter check.");  
        return false;
    }
  }
}
