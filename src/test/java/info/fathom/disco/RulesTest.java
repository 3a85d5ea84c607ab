/*
 * Window-free checks of Filter.pass for every filter type, of DiscoApp.readConfigFile, and of
 * DiscoApp.formatNumber. The documents come from ContainersTest.record, so the filters see records
 * that have been through the stream format.
 */
package info.fathom.disco;

import static info.fathom.disco.ContainersTest.dict;
import static info.fathom.disco.ContainersTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** Filters, the config file and number formatting, without a window. */
class RulesTest {

  @Test
  void eachFilterTypeTestsItsOwnField() throws Exception {
    // doc carries an author, a journal, a tag, the word antibody and the pair "vaccine trial".
    // bare has none of these, so each filter type is tried once on a record that has its field and
    // once on one that lacks it.
    DocumentAsset doc = record("t", "Vaccine", "journal", dict("antibody", 2),
                               dict("vaccine trial", 1), 1, "Ana Silva");
    DocumentAsset bare = record("t", null, null, dict("pollen", 1), dict(), 1);
    int antibody = Dictionary.getIndex("antibody");

    assertTrue(new Filter(Filter.AUTHOR, "Ana Silva", -1).pass(doc));
    assertFalse(new Filter(Filter.AUTHOR, "Ana Silva", -1).pass(bare));
    assertTrue(new Filter(Filter.SEARCH_COLLOC, "vaccine trial", -1).pass(doc));
    assertFalse(new Filter(Filter.PAIR_FREQ, "vaccine trial", -1).pass(bare));
    // Word filters take the dictionary index as their third argument. Pair, author, tag and
    // journal filters get -1 there.
    assertTrue(new Filter(Filter.WORD_FREQ, "antibody", antibody).pass(doc));
    assertFalse(new Filter(Filter.WORD_FREQ, "antibody", antibody).pass(bare));
    assertTrue(new Filter(Filter.TAG, "journal", -1).pass(doc));
    assertFalse(new Filter(Filter.TAG, "journal", -1).pass(bare));
    assertTrue(new Filter(Filter.JOURNAL, "Vaccine", -1).pass(doc));
    assertFalse(new Filter(Filter.JOURNAL, "Vaccine", -1).pass(bare));
    // A search-history filter passes a single word given by index and also a two-word term given
    // with -1.
    assertTrue(new Filter(Filter.SEARCH_HISTORY, "antibody", antibody).pass(doc));
    assertTrue(new Filter(Filter.SEARCH_HISTORY, "vaccine trial", -1).pass(doc));
    assertFalse(new Filter(Filter.STARFIELD, "vaccine trial", -1).pass(bare));
    assertTrue(new Filter(Filter.STARFIELD, "antibody", antibody).pass(doc));
    // An unknown type number passes nothing.
    assertFalse(new Filter(99, "antibody", antibody).pass(doc));
  }

  @Test
  void configFileSetsKnownKeysAndSkipsTheRest() throws Exception {
    File folder = Files.createTempDirectory("config").toFile();
    // The lines cover spaces around '=', an unknown key that is skipped, and
    // "document_thresh=4=5". The test expects 3 afterwards, so a line with two '=' does not
    // replace the earlier value.
    PApplet.saveStrings(new File(folder, "config.txt"), new String[] {
      "document_source = pmcxml", "original_doc_root=/data/originals", "document_thresh=3",
      "term_percentile=0.5", "unknown=1", "document_thresh=4=5"
    });
    DiscoApp app = new DiscoApp() {
      @Override
      public File getAssetFolder() {
        return folder;
      }
    };
    app.readConfigFile();
    assertEquals("pmcxml", app.documentSource);
    assertEquals("/data/originals", DocumentAsset.originalRootDir);
    assertEquals(3, app.documentThresh);
    assertEquals(0.5f, app.termPercentileCutoff);

    // With no config file in the asset folder, the fields keep their defaults: documentSource
    // stays null and documentThresh stays 10.
    DiscoApp missing = new DiscoApp() {
      @Override
      public File getAssetFolder() {
        return new File(folder, "none");
      }
    };
    missing.readConfigFile();
    assertNull(missing.documentSource);
    assertEquals(10, missing.documentThresh);
  }

  @Test
  void formatNumberShortensThousandsAndMillions() {
    // Values under 10000 keep comma grouping. 12345 becomes 12.3k, with one decimal in thousands.
    // 2500000 becomes 2.5m.
    assertEquals("9,999", DiscoApp.formatNumber(9999));
    assertEquals("12.3k", DiscoApp.formatNumber(12345));
    assertEquals("2.5m", DiscoApp.formatNumber(2500000));
  }
}
