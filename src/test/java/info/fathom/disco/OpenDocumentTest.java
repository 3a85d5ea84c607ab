/*
 * Checks that a left click on a clustered dot opens its original document, and that a right click
 * opens the original and a temporary file holding the archived full text. Each opening shows up as
 * a new line in target/xdg-open.log, giving the opened path, a tab and further text. The test
 * counts the lines before the clicks and waits for the count to grow.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.fathom.disco.containers.DocumentAsset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class OpenDocumentTest {
  static final File LOG = new File("target/xdg-open.log");

  /**
   * A missing log file counts as no lines, so the count before the first click can be 0.
   */
  static List<String> log() {
    try {
      return Files.readAllLines(LOG.toPath());
    } catch (IOException e) {
      return new ArrayList<>();
    }
  }

  /**
   * The absolute path is used because each log line begins with the opened path.
   */
  static String original(DocumentAsset asset) {
    return new File(DocumentAsset.originalRootDir, asset.relativePath).getAbsolutePath();
  }

  @Test
  void clickingAHoveredDotOpensItsOriginalAndARightClickAlsoItsFullText() throws Exception {
    Explorer app = RunningExplorer.app();
    List<StarfieldView.AssetDot> dots = new ArrayList<>();
    for (StarfieldView.AssetDot dot : app.starfieldView.assetDots) {
      // Only dots in a cluster that have an original file on disk are used. SampleAssets writes no
      // original for PubMed Central XML records. At least two such dots are needed.
      if (dot.inCluster && new File(original(dot.asset)).exists()) {
        dots.add(dot);
      }
    }
    int before = log().size();

    StarfieldView.AssetDot first = dots.get(0);
    RunningExplorer.click(first.pos.x, first.pos.y, PApplet.LEFT);
    assertEquals(first.asset, app.starfieldView.hoveredAsset);
    RunningExplorer.await(() -> log().size() == before + 1, 10);
    assertTrue(log().get(before).startsWith(original(first.asset) + "\t"));

    StarfieldView.AssetDot second = dots.get(1);
    RunningExplorer.click(second.pos.x, second.pos.y, PApplet.RIGHT);
    // A right click adds two lines whose order is not fixed. One is for a temporary
    // disco<digits>.txt file and ends with the document's full text; the other is for the
    // original.
    RunningExplorer.await(() -> log().size() == before + 3, 10);
    List<String> lines = log().subList(before + 1, before + 3);
    String fullText = second.asset.getFullText()[0];
    assertTrue(lines.stream().anyMatch(l -> l.matches(".*/disco[0-9]+\\.txt\t.*") && l.endsWith("\t" + fullText)), lines.toString());
    assertTrue(lines.stream().anyMatch(l -> l.startsWith(original(second.asset) + "\t")), lines.toString());
  }
}
