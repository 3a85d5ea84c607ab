/*
 * Builds the sample collection in assets/ that the window tests load: binary document records, a
 * full-text zip, plain-text originals, corpus word and pair tables, tf-idf lists, a config file
 * and the dictionary. For each DOCS row it splits the text into word and pair counts. It writes
 * the record to one of the asset files in turn, adds the text to the zip, and accumulates per-term
 * document frequencies and total occurrences. After the loop the corpus tables are built from the
 * document frequencies and the tf-idf files from both maps. The dictionary is saved last, after
 * the word table has indexed every word.
 */
package info.fathom.disco;

import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.containers.PairFreqTable;
import info.fathom.disco.containers.WordFreqTable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import processing.core.PApplet;
import processing.data.FloatDict;
import processing.data.IntDict;
import processing.data.StringList;

/**
 * Writes the sample collection in assets/ (run from the project root) with the project's own
 * writers. Rerun with:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=info.fathom.disco.SampleAssets
 */
public class SampleAssets {

  /**
   * A token in this set counts as neither a word nor part of a pair, and it breaks the run of
   * neighbouring words. Membership is an exact string match on the tokens that indexableText
   * yields.
   */
  static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
    "a", "an", "the", "of", "in", "on", "for", "to", "and", "or", "is", "are", "was", "were", "be",
    "been", "by", "with", "as", "at", "from", "that", "this", "these", "it", "its", "their", "they",
    "we", "our", "than", "which", "into", "can", "has", "have", "had", "not", "but", "also", "how",
    "each", "both", "when", "where", "while", "after", "over", "more", "most", "so", "such", "one"));

  // relativePath | title | authors (semicolons) | journal | stamp | tag | source | privilege | objectId | text
  static final String[][] DOCS = {
    { "health/immune-aging.pdf", "Aging and the Immune System", "Maria Lopez; John Chen", "Journal of Immunology",
      "19980415", "journal", "endnote", "", "", "The immune system changes with age. Older adults show a weaker immune response "
      + "to infection. T cells decline and the thymus shrinks. A vaccine trial in older adults measured antibody levels." },
    { "health/pmc-3101.xml", "Antibody Levels After a Vaccine Trial", "John Chen; Ana Silva", "Vaccine",
      "20010900", "journal", "pmcxml", "", "3101", "A vaccine trial followed two hundred volunteers. The immune response "
      + "was strong after the second dose. Antibody levels stayed high for a year. The immune system of each volunteer was tested monthly." },
    { "health/gut-microbes.pdf", "Gut Microbes Train the Immune System", "Ana Silva", "Cell Reports",
      "20040312", "pdf", "scraped", "", "", "Gut microbes train the immune system early in life. Mice without gut microbes "
      + "had a weak immune response. The immune system learns to tolerate food and friendly bacteria." },
    { "health/pmc-4420.xml", "Immune Response to Influenza", "Maria Lopez", "Vaccine",
      "20060000", "journal", "pmcxml", "", "4420", "Influenza vaccines protect most adults. The immune response to influenza "
      + "varies from season to season. A vaccine trial compared two doses and found the higher dose gave stronger protection." },
    { "health/allergy-review.doc", "A Review of Allergy", "Priya Patel; Maria Lopez", "Allergy Today",
      "20090602", "doc", "endnote", "pad", "", "Allergy is an immune system overreaction. Pollen and dust trigger an immune response "
      + "in sensitive people. Early exposure may lower the risk of allergy later in life." },
    { "health/vaccine-safety.pdf", "Vaccine Safety Monitoring", "Priya Patel", "Public Health Reports",
      "20110720", "pdf", "scraped", "closeout", "", "Vaccine safety monitoring tracks rare side effects. Each vaccine trial reports "
      + "adverse events. The immune system of children responds quickly, so doses are spaced carefully." },
    { "health/pmc-5203.xml", "T Cells and Cancer", "Ana Silva; John Chen", "Nature Immunology",
      "20130105", "journal", "pmcxml", "", "5203", "T cells of the immune system can attack cancer. New therapies boost the immune "
      + "response against tumors. Clinical trials show lasting remission for some patients." },
    { "health/sleep-immunity.doc", "Sleep and Immunity", "", "",
      "0", "doc", "scraped", "", "", "Poor sleep weakens the immune system. People who slept five hours had a smaller immune response "
      + "to a vaccine. Regular sleep helps antibody levels rise." },

    { "energy/solar-grid-1999.pdf", "Solar Panels on the Power Grid", "Robert King", "Energy Policy",
      "19990301", "pdf", "endnote", "", "", "Solar panels feed electricity into the power grid. Utilities worry about the power grid "
      + "when clouds pass over solar panels. Energy storage could smooth the supply." },
    { "energy/wind-farms.pdf", "Wind Farms and Grid Stability", "Laura Becker; Robert King", "Energy Policy",
      "20020814", "pdf", "scraped", "", "", "Wind farms change output with the weather. The power grid must balance supply and demand "
      + "every second. Energy storage and better forecasts keep the power grid stable." },
    { "energy/battery-storage.ppt", "Battery Energy Storage", "Laura Becker", "",
      "20050500", "ppt", "scraped", "", "", "Battery energy storage is falling in price. Large batteries support the power grid "
      + "at night. Energy storage lets solar panels deliver power after sunset." },
    { "energy/rooftop-solar.pdf", "Rooftop Solar Adoption", "Omar Haddad", "Renewable Energy",
      "20080910", "pdf", "endnote", "", "", "Rooftop solar panels are common in sunny towns. Homeowners sell extra power to the power grid. "
      + "Net metering rules shape adoption of solar panels." },
    { "energy/smart-meters.doc", "Smart Meters", "Omar Haddad; Laura Becker", "Grid Review",
      "20100000", "doc", "scraped", "closeout", "", "Smart meters report household demand every fifteen minutes. The power grid operator "
      + "uses the readings to plan energy storage. Customers see their own use online." },
    { "energy/microgrids.pdf", "Microgrids for Remote Towns", "Robert King", "Renewable Energy",
      "20120418", "pdf", "endnote", "", "", "Microgrids connect solar panels, batteries and diesel generators. A remote town can run "
      + "without the main power grid. Energy storage covers cloudy days." },
    { "energy/grid-outage.ppt", "Lessons From a Grid Outage", "Laura Becker", "",
      "20140203", "ppt", "scraped", "pad", "", "A storm caused a large outage of the power grid. Hospitals with energy storage kept "
      + "running. The report asks for stronger lines and more solar panels." },
    { "energy/electric-cars.pdf", "Electric Cars and Charging", "Omar Haddad", "Energy Policy",
      "20160607", "pdf", "scraped", "", "", "Electric cars add new demand to the power grid. Charging at night uses spare capacity. "
      + "Car batteries could one day serve as backup power." },

    { "computing/ml-intro.ppt", "An Introduction to Machine Learning", "Wei Zhang", "",
      "20000110", "ppt", "scraped", "", "", "Machine learning finds patterns in training data. A neural network learns weights from "
      + "examples. Good training data matters more than clever code." },
    { "computing/speech.pdf", "Neural Networks for Speech", "Wei Zhang; Sarah Novak", "Computational Linguistics",
      "20030920", "pdf", "endnote", "", "", "A neural network can turn speech into text. Machine learning systems need hours of "
      + "recorded training data. Errors drop as the neural network grows." },
    { "computing/image-search.doc", "Image Search", "Sarah Novak", "Vision Letters",
      "20070000", "doc", "scraped", "", "", "Image search relies on machine learning. A neural network labels photos by content. "
      + "Training data came from millions of tagged pictures." },
    { "computing/fraud.pdf", "Detecting Card Fraud", "David Moss", "Data Mining Review",
      "20090115", "pdf", "endnote", "closeout", "", "Banks use machine learning to flag card fraud. Models learn from the history "
      + "of past transactions. Unusual purchases raise an alert." },
    { "computing/translation.ppt", "Machine Translation", "Wei Zhang", "",
      "20110303", "ppt", "scraped", "", "", "Machine learning changed translation. A neural network reads a sentence and writes it "
      + "in another language. Parallel texts serve as training data." },
    { "computing/fairness.pdf", "Fairness in Machine Learning", "Sarah Novak; David Moss", "Data Mining Review",
      "20150825", "pdf", "endnote", "", "", "Machine learning can repeat bias in training data. Audits check how a model treats "
      + "different groups. Fairness needs careful review." },
    { "computing/notes.doc", "Lab Notes on Neural Networks", "David Moss", "",
      "0", "doc", "scraped", "", "", "These notes describe a small neural network for handwriting. Machine learning on a laptop "
      + "took one hour. More training data improved accuracy." },

    { "climate/sea-level.pdf", "Rising Sea Level", "Helen Ford", "Climate Dynamics",
      "19980905", "pdf", "endnote", "", "", "Sea level is rising as oceans warm. Climate change melts glaciers and ice sheets. "
      + "Coastal cities plan for higher sea level." },
    { "climate/carbon-budget.pdf", "The Carbon Budget", "Helen Ford; Tom Weber", "Climate Dynamics",
      "20030000", "pdf", "scraped", "", "", "Carbon emissions drive climate change. The carbon budget limits how much more carbon "
      + "emissions the world can release. Forests absorb part of it." },
    { "climate/coral.doc", "Coral Reefs Under Stress", "Tom Weber", "Marine Biology",
      "20060712", "doc", "endnote", "", "", "Climate change warms the oceans and bleaches coral reefs. Sea level rise also "
      + "drowns some reefs. Cutting carbon emissions would help." },
    { "climate/pmc-6710.xml", "Heat Waves and Health", "Helen Ford", "Environmental Health",
      "20100830", "journal", "pmcxml", "", "6710", "Heat waves are more frequent with climate change. Hospitals see more patients "
      + "during heat waves. Cities plant trees to cool streets." },
    { "climate/farming.ppt", "Farming in a Warmer World", "Tom Weber; Helen Ford", "",
      "20130400", "ppt", "scraped", "", "", "Climate change shifts growing seasons. Farmers plant earlier and choose crops that "
      + "need less water. Carbon emissions from farms can also fall." },
    { "climate/flood-maps.pdf", "New Flood Maps", "Tom Weber", "Climate Dynamics",
      "20150210", "pdf", "scraped", "", "", "New flood maps include sea level rise. Climate change makes storms stronger, "
      + "so more homes face flooding." },
    { "climate/policy-brief.doc", "Climate Policy Brief", "Helen Ford", "",
      "0", "doc", "scraped", "", "", "This brief reviews climate change policy. A price on carbon emissions is the cheapest tool. "
      + "Sea level rise will cost coastal towns." },

    { "transport/bike-lanes.pdf", "City Bike Lanes", "Nina Olsen", "Urban Studies",
      "20070403", "pdf", "scraped", "", "", "Protected bike lanes doubled cycling downtown. Shop owners feared lost parking, "
      + "but sales held steady. Bike lanes also calmed traffic." },
    { "transport/bus-routes.doc", "Redesigning Bus Routes", "Nina Olsen", "",
      "20120911", "doc", "scraped", "", "", "The city redrew its bus routes around a frequent grid. Riders wait less "
      + "and transfer more. Ridership rose within a year." },
  };


  /**
   * The path is relative to the working directory, so this must be run from the project root.
   */
  public static void main(String[] args) throws IOException {
    write(new File("assets"));
  }


  static void write(File folder) throws IOException {
    File originals = new File(folder, "originals");
    IntDict wordDocs = new IntDict();
    IntDict pairDocs = new IntDict();
    FloatDict wordCounts = new FloatDict();
    FloatDict pairCounts = new FloatDict();
    // DiscoApp.ASSET_FILE_COUNT record files, each named by formatting ASSET_FILE_FMT with its
    // index.
    DataOutputStream[] outs = new DataOutputStream[DiscoApp.ASSET_FILE_COUNT];
    for (int i = 0; i < outs.length; i++) {
      File f = new File(folder, String.format(DiscoApp.ASSET_FILE_FMT, i));
      outs[i] = new DataOutputStream(PApplet.createOutput(f));
    }
    ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(folder, DiscoApp.FILE_FULL_TEXT_ZIP).toPath()));

    for (int i = 0; i < DOCS.length; i++) {
      String[] row = DOCS[i];
      DocumentAsset asset = new DocumentAsset(i + 1);
      asset.relativePath = row[0];
      asset.filename = new File(row[0]).getName();
      asset.title = row[1];
      asset.authors = new StringList();
      // Authors are split on ';' and trimmed, so "Priya Patel; Maria Lopez" gives two names and an
      // empty column gives none.
      for (String author : PApplet.splitTokens(row[2], ";")) {
        asset.authors.append(author.trim());
      }
      // A journal that is absent becomes null, matching how records without a journal read back in
      // the tests.
      asset.journal = row[3].isEmpty() ? null : row[3];
      asset.stamp = Integer.parseInt(row[4]);
      asset.tag = row[5];
      asset.metaDataSource = row[6];
      asset.privilege = row[7].isEmpty() ? null : row[7];
      asset.objectId = row[8].isEmpty() ? null : row[8];
      String text = row[9];

      IntDict words = new IntDict();
      IntDict pairs = new IntDict();
      // pairs are neighbouring words within a clause, neither of them a stop word
      for (String clause : PApplet.splitTokens(DocumentAsset.indexableText(text), ".,;:!?()")) {
        String previous = null;
        for (String token : PApplet.splitTokens(clause, " \"-")) {
          if (STOP_WORDS.contains(token)) {
            // Clearing previous means the words on either side of a stop word never form a pair.
            previous = null;
            continue;
          }
          words.increment(token);
          if (previous != null) {
            pairs.increment(previous + " " + token);
          }
          previous = token;
        }
      }
      // These totals count every occurrence, including repeats, and are the denominators for
      // getSimilarity.
      asset.wordCount = words.sum();
      asset.pairCount = pairs.sum();
      // Keys are unique within one document, so wordDocs gains 1 per document containing the word,
      // which is its document frequency. wordCounts adds the in-document count, giving total
      // occurrences across the corpus.
      for (String w : words.keys()) {
        wordDocs.increment(w);
        wordCounts.add(w, words.get(w));
      }
      for (String p : pairs.keys()) {
        pairDocs.increment(p);
        pairCounts.add(p, pairs.get(p));
      }
      // Row i goes to file i mod the file count, so consecutive rows land in different files.
      asset.write(outs[i % outs.length], words, pairs);

      // The entry name comes from getFullTextPath, the same mapping the tests use to find a
      // document's text and its JSON export.
      zip.putNextEntry(new ZipEntry(DocumentAsset.getFullTextPath(asset.relativePath)));
      zip.write(text.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();

      // PubMed Central records have no local original; the rest keep a plain text copy
      if (!DiscoApp.METADATA_SOURCE_PMC_XML.equals(asset.metaDataSource)) {
        File original = new File(originals, asset.relativePath);
        // Creates subfolders such as health/ under originals before writing.
        original.getParentFile().mkdirs();
        Files.write(original.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    for (DataOutputStream out : outs) {
      out.close();
    }
    zip.close();

    // The corpus tables hold document frequencies, not total occurrences, so percentiles rank
    // terms by how many documents contain them.
    WordFreqTable wordTable = new WordFreqTable();
    for (String w : wordDocs.keys()) {
      // getIndex adds each word to the static Dictionary, which is saved at the end of write.
      wordTable.put(Dictionary.getIndex(w), wordDocs.get(w));
    }
    wordTable.write(new DataOutputStream(PApplet.createOutput(new File(folder, DiscoApp.FILE_WORD_FREQ))));
    PairFreqTable pairTable = new PairFreqTable();
    for (String p : pairDocs.keys()) {
      pairTable.put(p, pairDocs.get(p));
    }
    pairTable.write(new DataOutputStream(PApplet.createOutput(new File(folder, DiscoApp.FILE_PAIR_FREQ))));

    // tf-idf combines the total occurrences with the document frequencies gathered in the loop.
    writeTfIdf(new File(folder, DiscoApp.FILE_WORD_TFIDF), wordCounts, wordDocs);
    writeTfIdf(new File(folder, DiscoApp.FILE_PAIR_TFIDF), pairCounts, pairDocs);

    // A threshold of 1 keeps every term with a count of at least 1 in each record when it is read.
    // The original root is relative, so it resolves against the working directory of the running
    // app.
    PApplet.saveStrings(new File(folder, DiscoApp.FILE_CONFIG), new String[] {
      DiscoApp.CONFIG_KEY_DOC_SOURCE + "=scraped",
      DiscoApp.CONFIG_KEY_ORIGINAL_DOC_ROOT + "=assets/originals",
      DiscoApp.CONFIG_KEY_THRESHOLD + "=1",
      DiscoApp.CONFIG_KEY_PERCENTILE + "=1"
    });
    // Saving after the word table is built means the file covers every index that the table was
    // written with.
    Dictionary.save(new File(folder, DiscoApp.FILE_DICTIONARY));
  }


  /** Count, then each term and its corpus tf-idf score, highest first. */
  static void writeTfIdf(File file, FloatDict counts, IntDict docFreq) throws IOException {
    // The score is total count times ln(N / df), with N = 32 rows. For example, a term in 16
    // documents with 20 occurrences scores 20 × ln 2 ≈ 13.86, and a term in every document scores
    // 0. df is never 0 here, because every key in counts was also incremented in docFreq.
    FloatDict scores = new FloatDict();
    for (String key : counts.keys()) {
      scores.set(key, counts.get(key) * (float) Math.log((double) DOCS.length / docFreq.get(key)));
    }
    scores.sortValuesReverse(true);
    DataOutputStream out = new DataOutputStream(PApplet.createOutput(file));
    // writeUTF writes modified UTF-8 with a two-byte length prefix, so a key must encode to at
    // most 65535 bytes.
    out.writeInt(scores.size());
    for (int i = 0; i < scores.size(); i++) {
      out.writeUTF(scores.key(i));
      out.writeFloat(scores.value(i));
    }
    out.close();
  }
}
