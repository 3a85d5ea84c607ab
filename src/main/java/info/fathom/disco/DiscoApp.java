/*
 * Base sketch that reads settings, loads the frequency tables, dictionary, full-text archive and
 * document assets from the sketch's assets folder, and maps the window onto a fixed 1280x720
 * design space. readConfigFile should run before loadAssets, because the threshold it sets is
 * passed into every DocumentAsset as it is read. applyAspect sets the scale and offsets that mx,
 * my and the mouseInside helpers divide back out. Each loader that fails calls showError, which
 * shows a dialog and ends the process.
 */
package info.fathom.disco;

import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.containers.PairFreqTable;
import info.fathom.disco.containers.WordFreqTable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PFont;

abstract public class DiscoApp extends PApplet {
  public static final String FILE_CONFIG = "config.txt";
  /**
   * Keys recognized in config.txt, each written as key = value on its own line.
   */
  public static final String CONFIG_KEY_DOC_SOURCE = "document_source";
  public static final String CONFIG_KEY_ORIGINAL_DOC_ROOT = "original_doc_root";
  public static final String CONFIG_KEY_THRESHOLD = "document_thresh";
  public static final String CONFIG_KEY_PERCENTILE = "term_percentile";

  public static final String FILE_ASSETS = "assets.gz";
  public static final String FILE_DICTIONARY = "dictionary.gz";
  public static final String FILE_FULL_TEXT_ZIP = "full-text.zip";
  public static final String FILE_WORD_TFIDF = "tfidf-word.gz";
  public static final String FILE_PAIR_TFIDF = "tfidf-pair.gz";
  public static final String FILE_WORD_FREQ = "freq-word.gz";
  public static final String FILE_PAIR_FREQ = "freq-pair.gz";

  /**
   * When ASSET_MULTI is set, assets are read from 16 files named assets-00.gz through
   * assets-15.gz; otherwise from the single assets.gz.
   */
  public static final String ASSET_FILE_FMT = "assets-%02d.gz";
  public static final int ASSET_FILE_COUNT = 16;
  public static final boolean ASSET_MULTI = true;
  
  public static final String METADATA_SOURCE_ENDNOTE = "endnote";
  public static final String METADATA_SOURCE_SCRAPED = "scraped";
  public static final String METADATA_SOURCE_PMC_XML = "pmcxml";

  // These are used for DocumentAsset assetType values
  static final String ASSET_TYPE_JOURNAL = "journal"; // journal article
  static final String ASSET_TYPE_PDF = "pdf"; // generic PDF
  static final String ASSET_TYPE_PPT = "ppt";
  static final String ASSET_TYPE_MSDOC = "doc";
  static final String ASSET_TYPE_IMAGE = "image";
  static final String ASSET_TYPE_AUDIO = "audio";
  static final String ASSET_TYPE_VIDEO = "video";
  public static final String ASSET_TYPE_OTHER = "other";

  // These are used for DocumentAsset privileges values
  public static final String PRIVILEGE_CLOSEOUT = "closeout";
  public static final String PRIVILEGE_TECH_COUNCIL_BRIEF = "techCouncilBrief";
  public static final String PRIVILEGE_PAD = "pad";
  public static final String PRIVILEGE_BAA = "baa";
  
  /**
   * Defaults kept when config.txt lacks the key or is missing.
   */
  int documentThresh = 10;
  float termPercentileCutoff = 1;
  String documentSource;
  
  /**
   * Atomic because the loader threads in deserializeAssetsMulti all increment it.
   */
  AtomicInteger assetCount = new AtomicInteger();
  
  public static final int WIDTH = 1280;
  public static final int HEIGHT = 720;
  int aspectTop;
  int aspectLeft;
  float aspect;
  
  /**
   * Letterboxes the design space: one uniform scale, the smaller of the two ratios, centered on
   * the other axis. For a 1920x1200 window the ratios are 1.5 and 1.667, so aspect is 1.5, the
   * content is 1920x1080, aspectLeft is 0 and aspectTop is 60.
   */
  public void applyAspect() {
    float aspectX = (float)width / WIDTH;
    float aspectY = (float)height / HEIGHT;
    aspect = min(aspectX, aspectY);
    int high = (int)(aspect * HEIGHT);
    aspectTop = (height - high) / 2;
    int wide = (int)(aspect * WIDTH);
    aspectLeft = (width - wide) / 2;
    translate(aspectLeft, aspectTop);
    scale(aspect, aspect);
  }
  
  /**
   * Undoes applyAspect's translate and scale. With aspect 1.5 and aspectLeft 0, mouseX 960 gives
   * 640.
   */
  public int mx() {
    return (int)((mouseX - aspectLeft)/aspect);
  }
  
  public int my() {
    return (int)((mouseY - aspectTop)/aspect);
  }
  
  /**
   * Converts a design-space size into device pixels, counting both the letterbox scale and the
   * display's pixel density.
   */
  public float scalePixels(float value) {
    return value * pixelDensity * aspect;
  }
  
  /**
   * Takes two corners; edges count as inside.
   */
  public boolean mouseInsideXY(float x1, float y1, float x2, float y2) {
    if (mx() >= x1 && mx() <= x2 &&
        my() >= y1 && my() <= y2) {
      return true;
    } else 
      return false;
  }
  
  /**
   * Takes an origin plus width and height; edges count as inside.
   */
  public boolean mouseInsideWH(float x, float y, float w, float h) {
    if (mx() >= x && mx() <= x+w && 
        my() >= y && my() <= y+h) {
      return true;
    } else 
      return false;
  }
  
  public float mouseDist(float x, float y) {
    return dist(x, y, mx(), my());
  }
  
  /**
   * Below 10000 this gives grouped digits, for example "9,999". Larger values get one decimal and
   * a suffix: 12345 gives "12.3k" and 2500000 gives "2.5m".
   */
  public static String formatNumber(int number) {
    if (number < 10000)
      return nfc(number);
    else if (number < 1000000)
      return nfc(number / 1000f, 1) + "k";
    else
      return nfc(number / 1000000f, 1) + "m";
  }
  
  public File getAssetFolder() {
    return new File(sketchPath("assets"));
  }
  
  public File getAsset(String filename) {
    return new File(getAssetFolder(), filename);
  }
  
  /**
   * Lines without exactly one '=' and unknown keys are skipped. A value that does not parse as a
   * number throws out of this method.
   */
  public void readConfigFile() {
    File configFile = getAsset(FILE_CONFIG);
    if (configFile.exists()) {
      String[] lines = loadStrings(configFile);
      if (lines != null) {
        for (String line : lines) {
          String[] parts = trim(split(line, '='));
          if (parts.length == 2) {
            String key = parts[0];
            String value = parts[1];
            switch (key) {
              case CONFIG_KEY_DOC_SOURCE:
                documentSource = value;
                break;
              case CONFIG_KEY_ORIGINAL_DOC_ROOT:
                DocumentAsset.originalRootDir = value;
                break;
              case CONFIG_KEY_THRESHOLD:
                documentThresh = Integer.parseInt(value);
                break;
              case CONFIG_KEY_PERCENTILE:
                termPercentileCutoff = Float.parseFloat(value);
                break;
            }
          }
        }
      }
    } // else config file missing
  }
  
  /**
   * showError ends the process, so the null return only satisfies the compiler.
   */
  public WordFreqTable loadWords() {
    try {
      return new WordFreqTable(createAssetDataInput(FILE_WORD_FREQ));
    } catch (IOException e) {
      showError("Error while loading words", e);
      return null;
    }
  }

  /**
   * Unlike the other loaders, a failure here only prints the stack trace, and startup continues.
   */
  public void initDictionary() {
    try {
      Dictionary.init(getAsset(FILE_DICTIONARY));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public PairFreqTable loadPairs() {
    try {
      return new PairFreqTable(createAssetDataInput(FILE_PAIR_FREQ));
    } catch (IOException e) {
      showError("Error while loading pairs", e);
      return null;
    }
  }
  
  public void initFullText() {
    DocumentAsset.initFullText(getAsset(FILE_FULL_TEXT_ZIP));
  }
  
  public List<DocumentAsset> loadAssets() {
    // Synchronized because worker threads append to this list at the same time in multi-file mode.
    List<DocumentAsset> assets = Collections.synchronizedList(new ArrayList<DocumentAsset>(DocumentAsset.getDocumentCount()));
    if (ASSET_MULTI) {
      deserializeAssetsMulti(assets);
    } else {
      deserializeAssets(assets);
    }
    return assets;
  }
  
  void deserializeAssets(List<DocumentAsset> assets) {
    try (DataInputStream in = createAssetDataInput(FILE_ASSETS)) {
      deserializeAssets(assets, in);
    } catch (Exception e) {
      showError("Error while opening asset files", e);
    }
  }
    
  void deserializeAssets(List<DocumentAsset> assets, DataInputStream in) {
    // Records are read back to back until the stream ends. The EOFException marks the normal end,
    // and any other failure exits through showError.
    try {
      while (true) {
        assets.add(new DocumentAsset(in, documentThresh));
        assetCount.incrementAndGet();
      }
    } catch (EOFException e) {
      // finished
    } catch (Exception ioe) {
      showError("Error while loading asset files", ioe);
    }
  }
  
  void deserializeAssetsMulti(final List<DocumentAsset> allAssets) {
    // The pool has one thread per processor, and there is one task per asset file.
    int proc = Runtime.getRuntime().availableProcessors();
    ExecutorService threadPool = Executors.newFixedThreadPool(proc);

    for (int i = 0; i < ASSET_FILE_COUNT; i++) {
      final String filename = String.format(ASSET_FILE_FMT, i);
      threadPool.execute(new Runnable() {
        public void run() {
          try (DataInputStream in = createAssetDataInput(filename)) {
            // Each task fills a private list and appends it in one addAll, so a file's assets stay
            // together. The order of files in the result depends on which threads finish first.
            List<DocumentAsset> threadAssets = new ArrayList<>();
            deserializeAssets(threadAssets, in);
            allAssets.addAll(threadAssets);
          } catch (Exception e) {
            showError("Error while loading asset files", e);
          }
        }
      });
    }
    // shutdown lets the queued tasks finish but accepts no new ones. awaitTermination then blocks
    // the caller until every file is loaded; the 10-day limit effectively means no timeout.
    threadPool.shutdown();
    try {
      threadPool.awaitTermination(10, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      showError("Error during asset loading", e);
    }
  }
  
  void showError(String msg) {
    showError(msg, "Error");
  }
  
  /**
   * The dialog is modal over the sketch frame, and exit status 1 follows, so callers never
   * continue after it.
   */
  void showError(String msg, Throwable t) {
    if (t != null) {
      t.printStackTrace();
    }
    JOptionPane.showMessageDialog(frame, msg, "Error", JOptionPane.ERROR_MESSAGE);
    System.exit(1);
  }

  void showError(String msg, String title) {
    JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
    System.exit(1);
  }
  
  public PFont createScaledFont(String filename, float size) {
    return createFont(filename, scalePixels(size));
  }
  
  /**
   * Processing's createInput decompresses files whose names end in .gz, which is why the assets
   * are read directly as data streams.
   */
  public DataInputStream createAssetDataInput(String filename) throws IOException {
    return new DataInputStream(createInput(getAsset(filename)));
  }
}
