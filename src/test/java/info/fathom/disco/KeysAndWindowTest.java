/*
 * Checks two things on the running Explorer. The '=' key exports every document as JSON, one file
 * per document under assets/log/json in the sketch folder, named after its full-text path. Mouse
 * coordinates must map back to design coordinates when the window has a different aspect ratio.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.fathom.disco.containers.DocumentAsset;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class KeysAndWindowTest {

  /** The JSON file that the export wrote for the document at this relative path. */
  static String exported(String relativePath) throws Exception {
    // The export file name is the document's full-text path with .json in place of .txt, and the
    // file is read as UTF-8.
    String name = DocumentAsset.getFullTextPath(relativePath).replace(".txt", ".json");
    return new String(Files.readAllBytes(new File(RunningExplorer.sketchFolder, "assets/log/json/" + name).toPath()), "UTF-8");
  }

  @Test
  void equalsKeyExportsEveryDocumentAsJson() throws Exception {
    Explorer app = RunningExplorer.app();
    RunningExplorer.key('=', 0);
    for (DocumentAsset asset : app.assets) {
      String text = exported(asset.relativePath);
      assertTrue(text.contains("\"relativePath\": \"" + asset.relativePath + "\""), text);
      // Only the first 20 characters of the archived text are compared, since the exported field
      // may escape later characters.
      assertTrue(text.contains("\"fullText\": \"" + asset.getFullText()[0].substring(0, 20)), text);
    }
    String text = exported("health/allergy-review.doc");
    assertTrue(text.contains("\"title\": \"A Review of Allergy\""));
    assertTrue(text.contains("\"authors\": [ \"Priya Patel\", \"Maria Lopez\" ]"), text);
    assertTrue(text.contains("\"privilege\": \"pad\""));
  }

  @Test
  void mouseMapsBackToDesignCoordinatesInAWindowOfAnotherAspect() throws Exception {
    Explorer app = RunningExplorer.app();
    int[] mapped = new int[2];
    RunningExplorer.run(() -> {
      // Width, height and the mouse position are saved and restored inside the same task, so later
      // frames and tests see the real window again.
      int w = app.width, h = app.height, mouseX = app.mouseX, mouseY = app.mouseY;
      app.width = 1920;
      app.height = 1200;
      app.pushMatrix();
      // applyAspect runs between pushMatrix and popMatrix, so whatever transform it applies is
      // undone. mx() and my() are still expected to use the mapping for the new size.
      app.applyAspect();
      app.popMatrix();
      app.mouseX = 960;
      app.mouseY = 60 + 540;
      mapped[0] = app.mx();
      mapped[1] = app.my();
      app.width = w;
      app.height = h;
      app.mouseX = mouseX;
      app.mouseY = mouseY;
    });
    // The expected values fit a scale of 1.5 with a 60-pixel band at the top: 960 / 1.5 = 640 and
    // (600 - 60) / 1.5 = 360.
    assertEquals(640, mapped[0]);
    assertEquals(360, mapped[1]);
  }
}
