/*
 * JUnit checks of the containers package with no window: the static word Dictionary, the corpus
 * and per-document frequency tables, DocumentAsset records, TimeRemaining formatting and the
 * concurrent count dictionaries. Every DocumentAsset under test is built by record(), which
 * serializes it and reads it back, so the assertions cover the stream format as well as the
 * getters. inFourThreads runs one task on four threads and joins them, so lost updates show up as
 * wrong totals. Dictionary is shared with every other test in the JVM, so indexes are compared
 * with each other, never with fixed numbers.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.fathom.disco.containers.ConIntDict;
import info.fathom.disco.containers.ConLongDict;
import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.containers.PairFreqTable;
import info.fathom.disco.containers.TimeRemaining;
import info.fathom.disco.containers.WordFreqTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;

import processing.data.IntDict;
import processing.data.StringList;

/** The containers package as the importer uses it, without a window. */
class ContainersTest {

  /**
   * toByteArray takes a snapshot, so each call gives a fresh stream at offset 0 over the same
   * bytes; the frequency tests read one buffer twice, once as a corpus table and once with a
   * threshold.
   */
  static DataInputStream read(ByteArrayOutputStream bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   * Arguments alternate key and Integer count, e.g. dict("pollen", 3, "dust", 1) gives two entries
   * summing to 4. An odd count of arguments fails at keysAndCounts[i + 1], and a non-Integer count
   * fails the cast.
   */
  static IntDict dict(Object... keysAndCounts) {
    IntDict dict = new IntDict();
    for (int i = 0; i < keysAndCounts.length; i += 2) {
      dict.set((String) keysAndCounts[i], (Integer) keysAndCounts[i + 1]);
    }
    return dict;
  }

  /**
   * Each thread receives its own id from 0 to 3, and the work can use it to pick distinct keys.
   * The id is copied into a local because the lambda needs an effectively final value. Joining
   * every thread before returning lets the caller assert on the complete result.
   */
  static void inFourThreads(IntConsumer work) throws InterruptedException {
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      int id = t;
      threads[t] = new Thread(() -> work.accept(id));
      threads[t].start();
    }
    for (Thread thread : threads) thread.join();
  }

  /** A record written with DocumentAsset.write and read back with the stream constructor. */
  static DocumentAsset record(String title, String journal, String tag, IntDict words, IntDict pairs,
                              int thresh, String... authors) throws Exception {
    // Id 7 is the value the round-trip test expects back as idNum.
    DocumentAsset asset = new DocumentAsset(7);
    asset.title = title;
    asset.journal = journal;
    asset.tag = tag;
    // The stamp is read back as year 2009 and month 6, so it packs a date as yyyymmdd.
    asset.stamp = 20090602;
    asset.relativePath = "health/allergy-review.doc";
    // A record without a journal also comes without a metadata source.
    asset.metaDataSource = journal == null ? "" : "endnote";
    asset.authors = new StringList(authors);
    // The totals are the denominators for getSimilarity: pollen 3 plus dust 1 gives 4, and
    // pollen's similarity comes out as 3 / 4 = 0.75.
    asset.wordCount = words.sum();
    asset.pairCount = pairs.sum();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    asset.write(new DataOutputStream(bytes), words, pairs);
    // thresh goes to the reading side only. With thresh 2, dust (count 1) is dropped on read,
    // which is why getWordFreq("dust", -1) then returns its default.
    return new DocumentAsset(read(bytes), thresh);
  }

  @Test
  void dictionarySavesAndInitsWordsByIndex() throws Exception {
    // getIndex with one argument adds an unseen word and returns the same index on every later
    // call. The two-argument form returns the given default and does not add the word.
    int solar = Dictionary.getIndex("solar");
    int panels = Dictionary.getIndex("panels");
    assertEquals(solar, Dictionary.getIndex("solar"));
    assertEquals(-1, Dictionary.getIndex("unseen", -1));
    File file = Files.createTempFile("dictionary", ".gz").toFile();
    // The save, the addition of "later" and the reload from the file are ordered so that init is
    // shown to replace the in-memory dictionary: "later" is unknown afterwards, while "solar" and
    // "panels" keep their saved indexes.
    Dictionary.save(file);
    Dictionary.getIndex("later");
    Dictionary.init(file);
    assertEquals("panels", Dictionary.getWord(panels));
    assertEquals(solar, Dictionary.getIndex("solar", -1));
    assertEquals(-1, Dictionary.getIndex("later", -1));

    // Four threads add 20000 distinct words at once. Then every word from thread 3 must map to an
    // index that maps back to the same word.
    inFourThreads(t -> {
      for (int i = 0; i < 5000; i++) Dictionary.getIndex("word" + t + "-" + i);
    });
    for (int i = 0; i < 5000; i++) {
      assertEquals("word3-" + i, Dictionary.getWord(Dictionary.getIndex("word3-" + i, -1)));
    }
  }

  @Test
  void corpusTablesRankByCountAndDocumentTablesKeepCountsFromTheThreshold() throws Exception {
    WordFreqTable words = new WordFreqTable();
    words.put(Dictionary.getIndex("grid"), 2);
    words.put(Dictionary.getIndex("solar"), 9);
    words.put(Dictionary.getIndex("storage"), 5);
    words.put(Dictionary.getIndex("wind"), 1);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    words.write(new DataOutputStream(bytes));
    // A table read without a threshold ranks words by count, and the percentile is rank divided by
    // size. solar (9) is rank 0 and gives 0, storage (5) gives 1/4, grid (2) gives 2/4 and wind
    // (1) gives 3/4. A word not in the table gives -1.
    WordFreqTable corpus = new WordFreqTable(read(bytes));
    assertEquals(0f, corpus.getPercentile("solar"));
    assertEquals(0.25f, corpus.getPercentile("storage"));
    assertEquals(0.75f, corpus.getPercentile("wind"));
    assertEquals(-1f, corpus.getPercentile("unranked"));
    assertEquals(9, corpus.getOrDefault("solar", 0));

    // Threshold 5 keeps counts of 5 and above, so the limit is inclusive: solar 9 and storage 5
    // stay, and grid 2 and wind 1 go. contains accepts either a dictionary index or the word
    // itself.
    WordFreqTable document = new WordFreqTable(read(bytes), 5);
    assertEquals(2, document.size());
    assertTrue(document.contains(Dictionary.getIndex("storage")));
    assertFalse(document.contains(Dictionary.getIndex("grid")));
    assertFalse(document.contains("grid"));
    assertTrue(document.contains("storage"));

    PairFreqTable pairs = new PairFreqTable();
    pairs.put("power grid", 3);
    pairs.put("solar panels", 8);
    bytes = new ByteArrayOutputStream();
    pairs.write(new DataOutputStream(bytes));
    // Ranking works the same way for pairs. solar panels (8) is rank 0 and power grid (3) is rank
    // 1 of 2, giving 0.5. getOrDefault looks up whole two-word keys, so the single word "power"
    // falls back to 0.
    PairFreqTable corpusPairs = new PairFreqTable(read(bytes));
    assertEquals(0f, corpusPairs.getPercentile("solar panels"));
    assertEquals(0.5f, corpusPairs.getPercentile("power grid"));
    assertEquals(-1f, corpusPairs.getPercentile("wind power"));
    assertEquals(3, corpusPairs.getOrDefault("power grid", 0));
    assertEquals(0, corpusPairs.getOrDefault("power", 0));
    assertEquals("power grid", PairFreqTable.getWords(PairFreqTable.getIndex("power grid")));

    // Threshold 4 drops power grid (3) and keeps solar panels (8).
    PairFreqTable documentPairs = new PairFreqTable(read(bytes), 4);
    assertFalse(documentPairs.contains("power grid"));
    assertTrue(documentPairs.contains("solar panels"));
  }

  @Test
  void documentRecordsRoundTripWithEmptyAndFilledStrings() throws Exception {
    // Threshold 1 keeps every word and pair, so the filled record reports pollen's full count of
    // 3.
    DocumentAsset filled = record("A Review", "Allergy Today", "doc", dict("pollen", 3, "dust", 1),
                                  dict("immune response", 2), 1, "Priya Patel", "Maria Lopez");
    assertEquals(7, filled.idNum);
    assertEquals("A Review", filled.title);
    assertEquals("Allergy Today", filled.journal);
    assertEquals(2009, filled.getYear());
    assertEquals(6, filled.getMonth());
    assertEquals(2, filled.authors.size());
    assertEquals(3, filled.getWordFreq("pollen", 0));
    assertTrue(filled.matchesPair("immune response"));

    // Null title, journal and tag come back as null, not as empty strings. objectId is never set,
    // so it also reads back null, and an empty author list reads back with size 0.
    DocumentAsset empty = record(null, null, null, dict("pollen", 3, "dust", 1), dict(), 2);
    assertNull(empty.title);
    assertNull(empty.journal);
    assertNull(empty.objectId);
    assertEquals(0, empty.authors.size());
    assertEquals(-1, empty.getWordFreq("dust", -1));
  }

  @Test
  void aDocumentWithoutArchivedTextOrMetadataSourceShowsOpensAndExports() throws Exception {
    // The zip is the one SampleAssets writes. Its entries are keyed by
    // DocumentAsset.getFullTextPath of each relative path.
    DocumentAsset.initFullText(new File("assets/full-text.zip"));
    DocumentAsset doc = record("Notes", null, null, dict("pollen", 3), dict(), 1);
    // This path is changed after the record is read and has no entry in the zip, so the display
    // name, the open call and the export all take the no-text path.
    doc.relativePath = "health/not-archived.doc";
    // record() wrote an empty metadata source because the journal is null, and it reads back as
    // null.
    assertNull(doc.metaDataSource);
    assertEquals("Notes", doc.getDisplayName());
    // The only requirement here is that the call returns without throwing.
    doc.openOriginalDocument(true);
    StringWriter json = new StringWriter();
    doc.writeJSON(new PrintWriter(json));
    // With no archived text the export still writes the fullText field, empty and last, just
    // before the closing brace.
    assertTrue(json.toString().endsWith("\"fullText\": \"\"" + System.lineSeparator() + "}"), json.toString());
  }

  @Test
  void similarityIsTheTermsShareOfTheDocumentsWordsOrPairs() throws Exception {
    // wordCount is 3 + 1 = 4 and pairCount is 1 + 3 = 4. pollen gives 3 / 4 = 0.75. The two-word
    // term "immune response" is looked up among the pairs and gives 1 / 4 = 0.25. A term in
    // neither table gives -1.
    DocumentAsset doc = record("t", null, null, dict("pollen", 3, "dust", 1),
                               dict("immune response", 1, "pollen dust", 3), 1);
    assertEquals(0.75f, doc.getSimilarity("pollen"));
    assertEquals(0.25f, doc.getSimilarity("immune response"));
    assertEquals(-1f, doc.getSimilarity("vaccine trial"));
  }

  @Test
  void matchesInContextComeFromTheFullTextZip() throws Exception {
    DocumentAsset.initFullText(new File("assets/full-text.zip"));
    // record() always sets relativePath to health/allergy-review.doc, so the matches come from
    // that document's zip entry even though the record's own counts are empty.
    DocumentAsset doc = record("t", null, null, dict(), dict(), 1);
    // That entry contains "immune" twice. The first match starts at the beginning of the text, and
    // asking with 1 instead of 5 returns a single match. A word absent from the text returns an
    // empty list.
    StringList matches = doc.getMatchesInContext("immune", 5);
    assertEquals(2, matches.size());
    assertEquals("Allergy is an immune system overreaction. Pollen and", matches.get(0));
    assertTrue(matches.get(1).contains("trigger an immune response"));
    assertEquals(1, doc.getMatchesInContext("immune", 1).size());
    assertEquals(0, doc.getMatchesInContext("volcano", 5).size());
  }

  @Test
  void formatTimeLeavesOutHoursUnderAnHour() {
    // 247 s is 4 min 7 s, shown as 4:07 with the seconds padded to two digits. 3725 s is 1 h 2 min
    // 5 s, shown as 1:02:05, with the hour only once there is one.
    assertEquals("4:07", TimeRemaining.formatTime(247));
    assertEquals("1:02:05", TimeRemaining.formatTime(3725));
  }

  @Test
  void concurrentDictsAddAndMergeCountsAndListTheHighestFirst() throws Exception {
    ConIntDict ints = new ConIntDict();
    // grid gets 2 from add and 1 from increment, then 1 more from the merge, for 4. wind is new
    // and is copied over with 3. keysByValuesReverse then yields solar 5, grid 4, wind 3.
    ints.add("grid", 2);
    ints.increment("grid");
    ints.add("solar", 5);
    ConIntDict more = new ConIntDict();
    more.add("wind", 3);
    more.add("grid", 1);
    ints.mergeFrom(more);
    assertEquals(4, ints.get("grid"));
    List<String> order = new ArrayList<>();
    ints.keysByValuesReverse().forEach(order::add);
    assertArrayEquals(new String[] { "solar", "grid", "wind" }, order.toArray());

    // The long variant holds counts beyond int range: 5000000000 plus 1 from increment plus 1 from
    // the merge gives 5000000002. The merge adds wind, so the size is 2.
    ConLongDict longs = new ConLongDict();
    longs.add("grid", 5000000000L);
    longs.increment("grid");
    ConLongDict other = new ConLongDict();
    other.add("grid", 1);
    other.add("wind", 2);
    longs.mergeFrom(other);
    assertEquals(5000000002L, longs.get("grid"));
    assertEquals(2, longs.size());

    ConIntDict sharedInts = new ConIntDict();
    ConLongDict sharedLongs = new ConLongDict();
    // 4 threads times 20000 increments must total exactly 80000 in both dictionaries. Any lost
    // concurrent update would leave the total short.
    inFourThreads(t -> {
      for (int i = 0; i < 20000; i++) {
        sharedInts.increment("grid");
        sharedLongs.increment("grid");
      }
    });
    assertEquals(80000, sharedInts.get("grid"));
    assertEquals(80000L, sharedLongs.get("grid"));
  }
}
