/*
 * Runs the DISCO Explorer Processing sketch: it sizes the window, shows an animated loading screen
 * while a background thread loads word and pair frequencies, full text and document assets, and
 * then builds and drives the interactive views. The volatile startupState moves through the
 * StartupState phases in order. The loader thread sets every phase up to GUI, and draw then calls
 * setupInterface on the animation thread, which sets DONE. From then on draw calls display each
 * frame, and key and mouse-press events are routed to the controllers and the active view. setView
 * keeps one view's active flag on and adjusts the filter and search controllers to match.
 */
package info.fathom.disco;

import info.fathom.disco.animated.Spinner;
import info.fathom.disco.containers.DocumentAsset;
import info.fathom.disco.containers.PairFreqTable;
import info.fathom.disco.containers.TimeRemaining;
import info.fathom.disco.containers.WordFreqTable;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.IntDict;


@SuppressWarnings("serial")
public class Explorer extends DiscoApp {

  /**
   * These views and controllers are built in setupInterface, so they are null until startup
   * reaches DONE; draw, keyPressed and mousePressed touch them only in that state.
   */
  SearchController searchController;
  StarfieldView starfieldView;
  TimelineView timelineView;
  HistoryView historyView;
  CountingView countingView;
  FilterController filterController;
  HoverBox hoverbox;
  Spinner spinner;

  static final int FIRST_YEAR = 2000;

  // Layout parameters...
  static final int SIDE_MARGIN = 20;
  static final int TOP_MARGIN = 50;
  /**
   * Static and toggled by the '!' key; while true, draw clears to black instead of painting the
   * background image.
   */
  static boolean highContrast = false;

  // Search box, search box hits
  static final int SEARCH_BOX_POS_Y = 45;

  /**
   * Phases in the order setupData enters them on the loader thread; drawLoadingScreen picks its
   * status text from the current phase.
   */
  enum StartupState {
    NOT_STARTED, WORDS, PAIRS, FULL_TEXT, ASSETS, SORTING, GUI, DONE
  }

  // Visualization views: starfield, timeline, history, counting
  static final int VIEW_NONE       = -1;
  /**
   * Codes 0 and 1 are also the indexes of the two buttons in drawViewButtons, so a hovered button
   * index can be passed straight to setView.
   */
  static final int VIEW_STARFIELD  =  0;
  static final int VIEW_TIMELINE   =  1;
  static final int VIEW_HISTORY    =  2;
  static final int VIEW_COUNTING   =  3;

  int currentView = VIEW_STARFIELD;
  /**
   * Reset to VIEW_NONE each time drawViewButtons runs and set to a button index while the mouse is
   * over it; mousePress reads it to switch views.
   */
  int hoveredViewButtonCode = VIEW_NONE;
  int constellationSpacer = 22;

  PFont stdFont;
  PFont largeFont;
  PFont logoFont;
  PFont captionFont;
  PFont titleFont;

  DownloadList downloadList;

  IntDict privilegePalette = new IntDict();

  private PFont loadingFont;
  private PImage logo;

  // for possible values of hoveredElementCode...
  final int HOVER_NONE             = 10;
  final int HOVER_ARTICLE          = 11;
  final int HOVER_CONSTELLATION    = 12;
  final int HOVER_VIEW_BUTTON      = 22;
  final int HOVER_ADD_CONSTELLATION= 32;
  final int HOVER_TIMELINE_TERM    = 42;
  final int HOVER_HISTORY_ITEM     = 52;
  /**
   * Reset to HOVER_NONE at the start of each DONE frame and set by whatever drawing code finds the
   * mouse over it; draw then shows an arrow cursor for NONE or ARTICLE and a hand cursor
   * otherwise.
   */
  int hoveredElementCode = HOVER_NONE;

  final int BACKGROUND_COLOR = color(18, 39, 59); //#12273b
  final int BACKGROUND_COLOR_B = color(8, 23, 36, 230);
  final int DIM_COLOR = color(255,0);
  PImage backgroundImg;

  final int CONSTELLATION_START_Y = 670;
  final int CONTEXT_INFO_POS_Y = 550;

  final int NORM_COLOR_MIN = color(120, 137, 150);
  final int NORM_COLOR_MAX = color(255);
  final int HILITE_COLOR = color(250, 163, 0);
  final int HOVER_BOX_COLOR = color(8,17,24,200);
  final int TEXT_COLOR_PRIM = color(255,255,255);
  final int TEXT_COLOR_SEC = color(163,173,178,150);
  final int CONSTELLATION_BASELINE_COLOR = color(200,200,200);
  final int ACCENT_COLOR = color(149,211,251);
  /**
   * PHI is (√5+1)/2 − 1 ≈ 0.618, so GOLDEN_ANGLE ≈ 0.618 × 2π ≈ 3.883 radians, about 222.5°.
   */
  static final float PHI= (sqrt(5)+1)/2-1;
  static final float GOLDEN_ANGLE=PHI*TWO_PI;
  static final int TEXT_SIZE_PRIMARY = 14;
  static final int TEXT_SIZE_SECONDARY = 11;
  static final int TEXT_SIZE_LARGE = 22;

  /**
   * Index 0 is "Undated", so month numbers 1 to 12 index their names directly and month 0 means no
   * month, matching how setupData counts only getMonth() > 0 as dated.
   */
  final String[] monthByNumber = {
    "Undated", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  final int[] secondaryPalette = {
    color(130, 213, 255),
    color(231, 175, 106),
    color(231, 139, 139),
    color(167, 158, 232),
    color(227, 212, 134)
  };

  /**
   * Set by mouseMoved; until it is true, draw leaves the cursor alone and getHoverStates reports
   * nothing hovered.
   */
  boolean mouseMovedSinceSearchUpdate = false;

  /**
   * Start values chosen so the first asset with a nonzero year replaces both; if no asset has a
   * year they keep these values.
   */
  int firstYear = Integer.MAX_VALUE;
  int lastYear  = -1;

  List<DocumentAsset> assets;
  WordFreqTable wordFreq;
  PairFreqTable pairFreq;

  static final float LOADING_DOT_SIZE = 5;
  static final float LOADING_DOT_CURRENT = 6;
  static final int LOADING_DOT_COUNT = 17;
  static final int LOADING_RING_RADIUS = 55;
  /**
   * Volatile because the loader thread writes it while the animation thread reads it in draw and
   * the event handlers.
   */
  volatile StartupState startupState = StartupState.NOT_STARTED;

  /**
   * Created just before the ASSETS phase, so drawLoadingScreen checks it for null.
   */
  TimeRemaining assetTimer;

  static final float ACTION_BUTTON_DIAM = 16;
  /**
   * Diameter 16 gives radius 8 and spacing 4, so the second action button's centre sits 20 px
   * right of the first.
   */
  static final float ACTION_BUTTON_RADIUS = ACTION_BUTTON_DIAM/2;
  static final float ACTION_BUTTON_SPACING = ACTION_BUTTON_DIAM/4;


  /**
   * The "assets" folder inside the sketch folder.
   * @return asset folder directory
   */
  public File getAssetFolder() {
    return new File(sketchPath("assets"));
  }


  /**
   * Runs before setup. checkAssets goes first so missing files are reported before any window
   * opens. If a "bin" folder exists the size is fixed; otherwise a code-source path containing
   * "frame" gives a scaled window, and anything else gives full screen.
   */
  public void settings() {
    checkAssets();

    boolean windowed = false;
    try {
      // If the code-source lookup throws, windowed stays false and the exported case falls through
      // to full screen.
      String where = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getSchemeSpecificPart();
      windowed = where.contains("frame");
    } catch (Exception ee) { }

    if (sketchFile("bin").exists()) {
      // running outside of an export
      size(WIDTH, HEIGHT);

    } else if (windowed) {
      // running inside a packaging, in a window
      final float FACTOR = 0.95f;

      int wide = (int) (displayWidth * FACTOR);
      int high = (int) (displayHeight * FACTOR);

      // keep the 1280x720 aspect ratio while fitting the display
      float aspectX = (float) wide / WIDTH;
      // Example for a 1920×1200 display and a 1280×720 base: 0.95 gives 1824×1140, aspectX = 1.425
      // and aspectY ≈ 1.583, so the smaller 1.425 is kept and the window becomes 1824×1026.
      float aspectY = (float) high / HEIGHT;
      float aspect = min(aspectX, aspectY);

      wide = (int) (aspect * WIDTH);
      high = (int) (aspect * HEIGHT);

      size(wide, high);

    } else {
      // running inside a packaging, full screen
      fullScreen();
    }

    // Matches the display's pixel density, for example 2 on a high-density screen.
    pixelDensity(displayDensity());
  }


  public void setup() {
    frameRate(30);

    surface.setTitle("DISCO Explorer");
    surface.setResizable(true);
    surface.setIcon(loadImage("icon.png"));

    // Must run before the logo choice below, which reads documentSource.
    readConfigFile();

    // The loading font and logo are loaded here, before the loader thread starts, because
    // drawLoadingScreen uses them from the first frame.
    loadingFont = createFont("SpaceMono-Regular.ttf", 14);

    if (METADATA_SOURCE_PMC_XML.equals(documentSource)) {
      logo = loadImage("logo-pubmed.png");
    } else {
      logo = loadImage("logo-darpa.png");
    }

    backgroundImg = loadImage("background.png");

    // Loading runs off the animation thread so draw keeps animating the loading screen; setupData
    // ends by setting GUI, which hands control back to draw.
    new Thread(new Runnable() {
      public void run() {
        setupData();
      }
    }).start();
  }


  @Override
  public void stop() {
    DocumentAsset.shutdown();
    super.stop();
  }


  @Override
  public void exit() {
    // The shutdown failure is caught and printed so that super.exit still runs.
    try {
      DocumentAsset.shutdown();
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.exit();
  }


  public void draw() {
    if (highContrast){
      background(0);

    } else {
      // The background is drawn before applyAspect runs, at the full window width and height.
      image(backgroundImg, 0, 0, width, height);
    }

    applyAspect();

    if (startupState == StartupState.DONE) {
      // Cleared before display so that only this frame's drawing decides the hovered element and
      // the cursor.
      hoveredElementCode = HOVER_NONE;  // reset
      display();
      if (mouseMovedSinceSearchUpdate) {
        if (hoveredElementCode == HOVER_NONE || hoveredElementCode == HOVER_ARTICLE) {
          cursor(ARROW);
        } else {
          cursor(HAND);
        }
      }

    } else if (startupState == StartupState.GUI) {
      // Runs on the animation thread on the first frame after the loader reaches GUI and sets
      // DONE, so it runs once; that frame shows only the background.
      setupInterface();

    } else {
      drawLoadingScreen();
    }
  }


  /**
   * Show the loading progress.
   */
  public void drawLoadingScreen() {
    // Layout uses fixed coordinates: the logo at quarter scale centred at (640, 140), the ring at
    // (640, 360), and the status text 190 px below it.
    pushMatrix();
    translate(640, 140);
    scale(0.25f);
    tint(255, 255, 255, 200);
    image(logo, -logo.width/2, -logo.height/2);
    noTint();
    popMatrix();

    fill(TEXT_COLOR_PRIM, 180);
    noStroke();

    pushMatrix();
    translate(640, 360);
    for (int i = 0; i < LOADING_DOT_COUNT; i++) {
      // The highlighted dot advances every 4 frames; at 30 fps that is 7.5 dots per second, and
      // one lap of 17 dots takes 68 frames, about 2.3 s.
      final boolean current = (i == (frameCount / 4) % LOADING_DOT_COUNT);
      if (current) {
        fill(TEXT_COLOR_PRIM);
      } else {
        fill(TEXT_COLOR_PRIM, 80);
      }
      // theta runs from 2π down toward 0, so dot 0 sits at (0, +55), the bottom of the ring. Each
      // later index moves left and up, so the highlight travels clockwise on screen.
      final float theta = map(i, 0, LOADING_DOT_COUNT, TWO_PI, 0);
      final float x = LOADING_RING_RADIUS * sin(theta);
      final float y = LOADING_RING_RADIUS * cos(theta);
      final float size = current ? LOADING_DOT_CURRENT : LOADING_DOT_SIZE;
      ellipse(x, y, size, size);
    }

    translate(0, 190);
    fill(TEXT_COLOR_PRIM);

    textFont(loadingFont);
    textAlign(CENTER, TOP);
    if (startupState == StartupState.WORDS) {
      // The word loader's static counters decide the message: while wordsRead differs from
      // numWords the count is shown, otherwise the dictionary is being loaded.
      if (WordFreqTable.wordsRead != WordFreqTable.numWords) {
        text("Reading " + nfc(WordFreqTable.numWords) + " words…", 0, 0);
      } else {
        text("Loading dictionary…", 0, 0);
      }

    } else if (startupState == StartupState.PAIRS) {
      text("Reading " + nfc(PairFreqTable.pairsRead) + " of " +
        nfc(PairFreqTable.numPairs) + " word pairs…", 0, 0);

    } else if (startupState == StartupState.FULL_TEXT) {
      // starts with 0, so make sure not to show that for documents parsed
      int docCount = DocumentAsset.getDocumentCount();
      if (docCount == 0) {
        text("Reading documents…", 0, 0);
      } else {
        text("Reading " + nfc(docCount) + " documents…", 0, 0);
      }

    } else if (startupState == StartupState.ASSETS) {
      // Progress is assetCount against the document count read during FULL_TEXT; the time estimate
      // appears only once at least one document is done.
      int numDocs = assetCount.get();
      int totalDocs = DocumentAsset.getDocumentCount();
      text("Preparing " + nfc(numDocs) + " of " +
        nfc(totalDocs) + " documents for exploration…", 0, 0);
      if (assetTimer != null && numDocs > 0) {
        text(assetTimer.getTimeRemaining(numDocs) + " remaining", 0, 60);
      }
      // now draw the progress bar
      float lineWidth = 400;
      float lineLeft = -lineWidth/2.f;
      float lineTop = 35;
      float lineHeight = 20;
      noStroke();
      fill(BACKGROUND_COLOR_B);
      // Each bar is a parallelogram 400 wide and 20 tall whose top edge is shifted 10 px right and
      // bottom edge 10 px left, giving the slant.
      quad(lineLeft + 10, lineTop,
           lineLeft + lineWidth + 10, lineTop,
           lineLeft + lineWidth - 10, lineTop + lineHeight,
           lineLeft - 10, lineTop + lineHeight);

      noStroke();
      fill(ACCENT_COLOR);
      // The fill width scales done over total: for example 250 of 1000 documents gives 100 of 400
      // px.
      float far = map(numDocs, 0, DocumentAsset.getDocumentCount(), 0, lineWidth);
      quad(lineLeft + 10, lineTop,
           lineLeft + far + 10, lineTop,
           lineLeft + far - 10, lineTop + lineHeight,
           lineLeft - 10, lineTop + lineHeight);


    } else if (startupState == StartupState.SORTING) {
      text("Sorting documents and setting up the Explorer…", 0, 0);

    } else if (startupState == StartupState.GUI) {
      text("Building the interface…", 0, 0);
    }

    popMatrix();
  }


  void setupData() {
    // Each phase is set before its work starts so the loading screen describes what is running
    // now.
    startupState = StartupState.WORDS;
    initDictionary();
    wordFreq = loadWords();

    startupState = StartupState.PAIRS;
    pairFreq = loadPairs();

    // load everything from the full text
    startupState = StartupState.FULL_TEXT;
    initFullText();

    // ready for counter, assuming nothing has happened inbetween...
    assetTimer = new TimeRemaining(DocumentAsset.getDocumentCount());
    startupState = StartupState.ASSETS;
    assets = loadAssets();

    // sort the assets
    startupState = StartupState.SORTING;
    int t7 = millis();
    // Uses DocumentAsset's natural ordering; the views built in setupInterface receive this sorted
    // list.
    Collections.sort(assets);
    int t8 = millis();
    println("sorting assets was " + nfc(t8 - t7) + "ms of finishSetup()");

    println(nfc(assets.size()) + " records parsed.");

    // get max and min years out of this bad boy
    int dateCount = 0;
    int noYear = 0;
    // Assets with year 0 are counted as undated and left out of the range. For example, years 0,
    // 2004 and 2011 give noYear 1, firstYear 2004 and lastYear 2011.
    for (DocumentAsset asset : assets) {
      if (asset.getMonth() > 0) {
        dateCount++;
      }
      int year = asset.getYear();
      if (year == 0) {
        noYear++;

      } else {
        if (year < firstYear) {
          firstYear = year;
        }
        if (year > lastYear) {
          lastYear = year;
        }
      }
    }

    println("articles with date: " + nfc(dateCount));
    println("articles with no year: " + nfc(noYear));
    println("first year: " + firstYear + ", last year: " + lastYear);

    int t9 = millis();
    println("getting years/months was " + nfc(t9 - t8) + " ms of finishSetup()");

    // Hands off to draw, which builds the interface on the animation thread.
    startupState = StartupState.GUI;
  }


  void setupInterface() {
    // All four privilege codes map to the same red.
    privilegePalette.set(PRIVILEGE_CLOSEOUT, color(196, 59, 76, 255));
    privilegePalette.set(PRIVILEGE_PAD, color(196, 59, 76, 255));
    privilegePalette.set(PRIVILEGE_TECH_COUNCIL_BRIEF, color(196, 59, 76, 255));
    privilegePalette.set(PRIVILEGE_BAA, color(196, 59, 76, 255));

    stdFont = createFont("Roboto-Regular.ttf", TEXT_SIZE_PRIMARY);
    largeFont = createFont("Roboto-Regular.ttf", 44);
    captionFont = createFont("RobotoSlab-Regular.ttf", TEXT_SIZE_LARGE);
    titleFont = createFont("Archivo-Bold.ttf", 28);
    logoFont = createFont("Archivo-Bold.ttf", TEXT_SIZE_LARGE);

    hoverbox = new HoverBox(this);
    // Starfield and timeline get the sorted asset list; each view gets a fixed region in base
    // coordinates (x, y, width, height).
    starfieldView = new StarfieldView(this, 340, 55, 920, 465, assets);
    timelineView = new TimelineView(this, 340, 50, 920, 390, assets);
    historyView = new HistoryView(this, 20, 50, 1240, 450);
    countingView = new CountingView(this, 20, 50, 1240, 620);
    spinner = new Spinner(this, 640, 312, TEXT_COLOR_PRIM, color(118, 125, 136));

    downloadList = new DownloadList(this);

    filterController = new FilterController(this, 550);
    searchController = new SearchController(this, 20, 45, 550, 300, 200);

    // put the starfield filter into starfield mode
    filterController.starfieldFilter.setStarfieldMode();

    // Set only after every object above exists, because display dereferences all of them.
    startupState = StartupState.DONE;
  }


  /**
   * Report missing assets: quits if the assets folder itself is missing,
   * otherwise shows an error for each required file that is not there.
   */
  void checkAssets() {
    // showError ends the program with status 1, so only the first missing folder or file is
    // reported.
    if (!getAssetFolder().exists()) {
      showError("The “assets” folder is missing. Please place it in the same\n" +
                "folder as the DISCO Explorer application (or vice versa).\n" +
                "Or use the DISCO Importer to create a new assets folder.",
        "Assets Missing");
      // Reached only if showError returns.
      System.exit(1);
    }

    // Each name is resolved through getAsset; the dictionary is checked separately below with its
    // own message.
    String[] requiredAssets = {
      FILE_CONFIG, FILE_FULL_TEXT_ZIP,
      FILE_PAIR_FREQ, FILE_WORD_FREQ,
      FILE_PAIR_TFIDF, FILE_WORD_TFIDF
    };

    for (String filename : requiredAssets) {
      if (!getAsset(filename).exists()) {
        showError(filename + " is missing from the assets folder.\n" +
                  "Please re-import this document set.", "Missing Asset");
      }
    }

    if (!getAsset(FILE_DICTIONARY).exists()) {
      showError("The dictionary file is missing from the assets folder.\n" +
                "Please re-import this document set.", "Missing Dictionary");
    }
  }


  /**
   * Bound to the '=' key. Writes one JSON file per asset under assets/log/json.
   */
  private void exportJSON() {
    File jsonFolder = new File(getAssetFolder(), "log/json");
    for (DocumentAsset asset : assets) {
      String name = asset.getFullTextPath();
      File jsonFile = new File(jsonFolder,
                               name.substring(0, name.length() - 3) + "json");
      PrintWriter writer = createWriter(jsonFile);
      asset.writeJSON(writer);
      writer.flush();
      writer.close();
    }
    System.out.println("Done with JSON export.");
  }


  /**
   * Return the text with an ellipsis appended if the text is too long.
   *
   * @param text text to display
   * @param space space allocated
   * @return ellipsized text
   */
  public String ellipsisText(String text, int space){
    // Remove all the crlfs because they lead to trouble
    text = trim(text.replace('\n', ' '));

    // If too long, cut it down to fit within the allotted space
    if (textWidth(text) > space) {
      // Widths come from the current font, so callers must set the font and size first. If the
      // ellipsis alone does not fit, an empty string is returned; this check also makes sure the
      // loop below ends before the text is empty, since textWidth("") plus the ellipsis then fits.
      final float ellipsisWidth = textWidth("…");
      if (ellipsisWidth > space) {
        return "";
      }

      // drop whole words where possible, otherwise single characters
      while (textWidth(text) + ellipsisWidth > space) {
        // Example: "alpha beta gamma" loses "gamma", then "beta" if needed; a single long word
        // with no spaces loses one character per pass instead.
        int lastSpace = text.lastIndexOf(' ');
        if (lastSpace != -1) {
          text = text.substring(0, lastSpace);
        } else {
          text = text.substring(0, text.length()-1);
        }
      }
      // strip off additional nonalphanumeric chars at the end
      while (text.length() > 0 &&
             !Character.isLetterOrDigit(text.charAt(text.length()-1))) {
        // For example, "alpha," becomes "alpha" before "…" is added, so the ellipsis never follows
        // punctuation or spaces.
        text = text.substring(0, text.length()-1);
      }
      text += "…";
      return text;
    }
    return text;
  }


  void display() {
    // Controllers update before the views; later draw calls paint on top, so the search box and
    // the hover box, drawn last, overlay everything else.
    textFont(stdFont);

    // search controller
    searchController.update();

    // filter controller
    filterController.update();

    if (starfieldView.active) {
      // starfield view
      starfieldView.update();
      starfieldView.draw();
    }

    if (timelineView.active) {
      // timeline view
      timelineView.update();
      timelineView.draw();

    } else {
      // Leaving the timeline closes the download list if it is open.
      if (downloadList.visible) {
        downloadList.dismiss();
      }
    }

    if (historyView.active) {
      historyView.update();
      historyView.draw();
    }

    if (countingView.active) {
      countingView.update();
      countingView.draw();
    }

    // The filter panel, logo, view buttons and search box appear only after the starfield has
    // finished its first grouping.
    if (starfieldView.initialGroupingDone) {
      filterController.draw();
    }

    if (starfieldView.initialGroupingDone) {

      textLogo(20, 30);
      drawViewButtons();
    }
    downloadList.draw();
    spinner.draw();
    if (starfieldView.initialGroupingDone) {

      searchController.draw();
    }
    hoverbox.draw();
  }


  private void drawViewButtons() {
    noStroke();
    // Cleared first so a button counts as hovered only while the mouse is inside it during this
    // frame.
    hoveredViewButtonCode = VIEW_NONE;

    int y = 22;
    int diam = 20;

    // Two buttons, 30 px apart at x = 1220 and 1250 and y = 22, hit-tested within a 10 px radius;
    // the hovered one's label is right-aligned at x = 1200. The current view's icon uses the
    // primary colour.
    for (int i = 0; i < 2; i++) {
      int x = 1220 + i*30;
      if (mouseDist(x, y) <= diam/2) {
        hoveredViewButtonCode = i;
        hoveredElementCode = HOVER_VIEW_BUTTON;
        fill(TEXT_COLOR_SEC);
        textFont(stdFont);
        textSize(14);
        textAlign(RIGHT);
        text("View " + ((i == 0) ? "Clusters" : "Timeline"), 1200, y+5);
      }
      int color = ((i == currentView) ? TEXT_COLOR_PRIM : TEXT_COLOR_SEC);

      // The clusters icon is nine 3 px dots in a diamond spaced 3 px apart; the timeline icon is a
      // four-point zigzag.
      if (i == 0) {
        noStroke();
        fill(color);

        float lilDotSize = 3;
        ellipse(x, y - 6, lilDotSize, lilDotSize);
        ellipse(x - 3, y - 3, lilDotSize, lilDotSize);
        ellipse(x + 3, y - 3, lilDotSize, lilDotSize);

        ellipse(x - 6, y, lilDotSize, lilDotSize);
        ellipse(x, y, lilDotSize, lilDotSize);
        ellipse(x + 6, y, lilDotSize, lilDotSize);

        ellipse(x - 3, y + 3, lilDotSize, lilDotSize);
        ellipse(x + 3, y + 3, lilDotSize, lilDotSize);
        ellipse(x, y + 6, lilDotSize, lilDotSize);

      } else if (i == 1) {
        float lilDotSize = 3.6f;
        float spaceX = 3.3f;
        float spaceY = 6.4f;

        stroke(color);
        strokeWeight(1);
        line(x - spaceX*2, y, x - spaceX, y + spaceY);
        line(x - spaceX, y + spaceY, x + spaceX, y - spaceY);
        line(x + spaceX, y - spaceY, x + spaceX*2, y);
        noStroke();
        fill(color);
        ellipse(x - spaceX*2, y, lilDotSize, lilDotSize);
        ellipse(x - spaceX, y + spaceY, lilDotSize, lilDotSize);
        ellipse(x + spaceX, y - spaceY, lilDotSize, lilDotSize);
        ellipse(x + spaceX*2, y, lilDotSize, lilDotSize);
      }
    }
  }


  private void setView(int newView) {
    // One view is left active. The starfield requests regrouping and repositions clusters, and the
    // galaxy buttons are hidden for it and shown for the timeline. History and counting turn off
    // the filter and search controllers, and counting also clears countedTerm.
    currentView = newView;
    if (newView == VIEW_STARFIELD) {
      starfieldView.active = true;
      starfieldView.dotsNeedGrouping = true;
      filterController.active = starfieldView.active;
      searchController.active = starfieldView.active;
      timelineView.active = false;
      starfieldView.setClusterPos();
      historyView.active = false;
      filterController.hideGalaxyButtonsFromBottom();
      countingView.active = false;

    } else if (newView == VIEW_TIMELINE) {
      timelineView.active = true;
      filterController.active = timelineView.active;
      searchController.active = timelineView.active;
      starfieldView.active = false;
      historyView.active = false;
      filterController.showGalaxyButtonsInBottom();
      countingView.active = false;

    } else if (newView == VIEW_HISTORY) {
      historyView.active = true;
      filterController.active = false;
      searchController.active = false;
      starfieldView.active = false;
      timelineView.active = false;
      countingView.active = false;

    } else if (newView == VIEW_COUNTING) {
      countingView.active = true;
      countingView.countedTerm = null;
      historyView.active = false;
      filterController.active = false;
      searchController.active = false;
      starfieldView.active = false;
      timelineView.active = false;
    }
  }


  public float getPercentile(String term) {
    // A term with no space is looked up as a single word, and anything else as a pair, for example
    // "neural network".
    if (term.indexOf(' ') == -1) {
      return wordFreq.getPercentile(term);
    }
    return pairFreq.getPercentile(term);
  }


  // A term is relevant if it is known (percentile not -1) and within the percentile cutoff.
  public boolean relevantPercentile(String term) {
    // -1 means the term is unknown. Otherwise lower percentiles pass: with a cutoff of 20, a
    // percentile of 15 is relevant and one of 35 is not.
    float pct = getPercentile(term);
    if (pct == -1) {
      return false;
    }
    if (pct <= termPercentileCutoff) {
      return true;
    }
    return false;
  }


  /** Returns whether there exists a search term at all (or whether it's length 0). */
  public boolean hasSearchTerm() {
    return getSearchLength() != 0;
  }


  /**
   * Returns the number of characters in the search term (0 is none).
   * @return length of the search term
   */
  public int getSearchLength() {
    return getSearchTerm().length();
  }


  public String getSearchTerm() {
    return searchController.searchTerm;
  }


  public boolean searchTermEquals(String what) {
    return what.equals(searchController.searchTerm);
  }


  public String[] getSearchTermSplit() {
    return searchController.searchTermSplit;
  }


  public void setSearchTermByHovered(String term, boolean fromHistory) {
    spinner.activate();
    // A term chosen from the history is not pushed onto the history again; the spinner shows while
    // the starfield regroups for the new term.
    boolean pushToHist = !fromHistory;
    searchController.changeSearchTermTo(term, pushToHist, false);
    starfieldView.dotsNeedGrouping = true;
  }


  public void mousePress(int mouseButton) {
    // The view switch happens first, so after clicking the timeline button the timeline view also
    // receives this same press. The download list and search controller see every press.
    if (hoveredViewButtonCode != VIEW_NONE && hoveredViewButtonCode != currentView) {
      setView(hoveredViewButtonCode);
    }

    if (currentView == VIEW_STARFIELD) {
      starfieldView.mousePress(mouseButton);
    }
    if (currentView == VIEW_TIMELINE) {
      timelineView.mousePress(mouseButton);
    }
    downloadList.mousePress(mouseButton);

    searchController.mousePress(mouseButton);
  }


  public void keyPress(char key, int keyCode) {
    // ESC only hides the download list here; keyPressed has already cleared the search before
    // calling this.
    if (key == ESC) {
      if (downloadList.visible) {
        downloadList.hide();
      }
      // Processing quits after keyPressed() while the key field still holds ESC.
      this.key = 0;

    } else if (key == '!') {
      // '!', '[', ']', '$', '#' and '=' are shortcuts consumed here; every other key goes to the
      // search controller if it is active and to the current view.
      highContrast = !highContrast;

    } else if (key == ']') {
      filterController.nextCarousel();

    } else if (key == '[') {
      filterController.prevCarousel();

    } else if (key == '$') {
      setView(VIEW_COUNTING);

    } else if (key == '#') {
      setView(VIEW_HISTORY);

    } else if (key == '=') {
      exportJSON();

    } else {
      if (searchController.active) {
        searchController.keyPress(key, keyCode);
      }
      if (currentView == VIEW_TIMELINE) {
        timelineView.keyPress(key, keyCode);
      }
      if (currentView == VIEW_STARFIELD) {
        starfieldView.keyPress(key, keyCode);
      }
    }
  }


  public void keyPressed() {
    // Keys are ignored until startup is DONE; ESC clears the search first and is then handled in
    // keyPress.
    if (startupState == StartupState.DONE) {
      if (key == ESC) {
        searchController.clearSearch();
      }
      keyPress(key, keyCode);
    }
  }


  public void mousePressed() {
    if (startupState == StartupState.DONE) {
      // Presses over the filter panel or carousel go only to the filter controller and only for
      // the left button; other buttons there are ignored.
      if (filterController.filterHovered || filterController.carouselHoverState != 0) {
        if (mouseButton == LEFT) {
          filterController.handleClick();
        }
      } else {
        mousePress(mouseButton);
      }
    }
  }


  public void mouseMoved() {
    mouseMovedSinceSearchUpdate = true;
  }


  private void textLogo(int x, int y) {
    textFont(logoFont);
    textAlign(LEFT);
    fill(255, 180);
    text("DISCO", 20, 30);
  }


  public void textTitle(String title, float x, float y) {
    // Titles are drawn upper-cased in the bold title font at size 14 and alpha 160.
    fill(TEXT_COLOR_PRIM, 160);
    textFont(titleFont);
    textSize(14);
    text(title.toUpperCase(), x, y);
  }


  // Text is drawn at rounded (whole pixel) coordinates.
  public void text(String str, float x, float y, float w, float h) {
    // These overrides catch every text call made through this class, so, for example, x = 10.6 is
    // drawn at 11.
    super.text(str, round(x), round(y), w, h);
  }


  public void text(String str, float x, float y, float w) {
    super.text(str, round(x), round(y), w);
  }


  public void text(String str, float x, float y) {
    super.text(str, round(x), round(y));
  }


  void drawDismissFilterButtonX(float x, float y, boolean bold) {
    // Draws a 10 px X; bold uses full opacity and otherwise alpha 80.
    final int SIZE = 5;
    if (bold) {
      stroke(TEXT_COLOR_PRIM);

    } else {
      stroke(TEXT_COLOR_PRIM, 80);
    }
    strokeWeight(1);
    noFill();
    line(x - SIZE, y - SIZE, x + SIZE, y + SIZE);
    line(x - SIZE, y + SIZE, x + SIZE, y - SIZE);
  }


  void drawDismissFilterButton(float x, float y, boolean bold) {
    // pushStyle and popStyle keep the caller's font, size and alignment after the 7 pt "FILTER"
    // label.
    pushStyle();
    textFont(stdFont);
    textSize(7);
    textLeading(7);
    textAlign(CENTER);
    text("FILTER", x - 4, y + 3);
    popStyle();
  }


  void drawActionButtons(float x, float y,
                         boolean pivotButtonHovered, boolean toggleButtonHovered,
                         boolean dismiss, boolean filtered) {
    textFont(stdFont);
    textAlign(LEFT);
    fill(TEXT_COLOR_SEC);
    textSize(11);
    String hoverMessage = null;
    // Message priority: pivot hover, then toggle hover, then the filter state; the text goes 7 px
    // left of and 25 px below the first button.
    if (pivotButtonHovered) {
      hoverMessage = "Pivot to this term";
    } else if (toggleButtonHovered) {
      if (dismiss) {
        hoverMessage = "Hide this cluster";
      } else {
        hoverMessage = "Add to clusters";
      }
    } else if (filtered) {
      hoverMessage = "Click to remove filter";
    } else {
      hoverMessage = "Click to add filter";
    }

    if (hoverMessage != null) {
      text(hoverMessage, x - 7, y + 25);
    }

    // circle for "drill in" button
    noStroke();
    fill(BACKGROUND_COLOR_B);
    ellipse(x, y, ACTION_BUTTON_DIAM, ACTION_BUTTON_DIAM);
    if (pivotButtonHovered) {
      stroke(TEXT_COLOR_PRIM);
    } else {
      stroke(TEXT_COLOR_PRIM, 100);
    }
    noFill();
    strokeWeight(1);
    line(x - 4, y, x + 4, y);
    line(x, y - 3, x + 4, y);
    line(x + 4, y, x, y + 3);

    // The toggle button sits 20 px right of the pivot button and shows an X when it would hide a
    // cluster, or "+" when it would add one.
    x += ACTION_BUTTON_DIAM + ACTION_BUTTON_SPACING;
    noStroke();
    fill(BACKGROUND_COLOR_B);
    ellipse(x, y, ACTION_BUTTON_DIAM, ACTION_BUTTON_DIAM);
    fill(toggleButtonHovered ? TEXT_COLOR_PRIM : TEXT_COLOR_SEC);
    noStroke();
    if (dismiss) {
      final int SIZE = 3;
      stroke(toggleButtonHovered ? TEXT_COLOR_PRIM : TEXT_COLOR_SEC);
      noFill();
      line(x - SIZE, y - SIZE, x + SIZE, y + SIZE);
      line(x - SIZE, y + SIZE, x + SIZE, y - SIZE);

    } else {
      textSize(15);
      textAlign(CENTER);
      text("+", x, y + 5);
    }
  }


  void drawPlottingIcon(float x, float y) {
    // A four-segment zigzag 16 px wide with rises and falls of 4 px, drawn with a 2 px stroke.
    float wd = 4;
    float ht = 4;
    strokeWeight(2);
    stroke(TEXT_COLOR_SEC);
    noFill();
    line(x - wd*2, y, x - wd, y - ht);
    line(x - wd, y - ht, x, y);
    line(x, y, x + wd, y + ht);
    line(x + wd, y + ht, x + wd*2, y);
  }


  /**
   * Calculates all the multiple mouseover states because it was a
   * little unwieldy when kept as was in-line in the draw loop.
   */
  boolean[] getHoverStates(float x, float btnX, float startY, float actionButtonStartY, float buttonHeight, int filterCode) {
    // The returned array holds overall, pivot, bookmark and toggle at indexes 0 to 3. The outer
    // region spans x − 20 to btnX + 60 and buttonHeight rows from startY.
    boolean overall = false;
    boolean pivot = false;
    boolean bookmark = false;
    boolean toggle = false;

    if (mouseMovedSinceSearchUpdate) {
      if (mouseInsideXY(x - 20, startY, btnX + 60, startY + buttonHeight)) {
        overall = true;

        // author, tag and journal filters get no action buttons
        if (filterCode != Filter.TAG && filterCode != Filter.AUTHOR && filterCode != Filter.JOURNAL) {
          // Each hit box is a 16 px square centred on a button: the pivot at (btnX,
          // actionButtonStartY) and the toggle 20 px to its right, matching drawActionButtons.
          pivot = mouseInsideWH(btnX - ACTION_BUTTON_RADIUS, actionButtonStartY - ACTION_BUTTON_RADIUS,
                                ACTION_BUTTON_DIAM, ACTION_BUTTON_DIAM);

          btnX += ACTION_BUTTON_DIAM + ACTION_BUTTON_SPACING;
          toggle = mouseInsideWH(btnX - ACTION_BUTTON_RADIUS, actionButtonStartY - ACTION_BUTTON_RADIUS,
                                 ACTION_BUTTON_DIAM, ACTION_BUTTON_DIAM);
        }
      }
    }
    return new boolean[] { overall, pivot, bookmark, toggle };
  }


  public static void main(String args[]) {
    // Launches the sketch, which calls settings, then setup, then draw each frame.
    PApplet.main(Explorer.class);
  }
}
