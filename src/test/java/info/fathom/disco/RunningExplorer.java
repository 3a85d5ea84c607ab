/*
 * Starts a single Explorer per JVM on a temporary copy of assets/ and drives it the way a user
 * would. Input is posted to the sketch's event queue, and the caller then waits a set number of
 * frames. Code that must touch sketch state is queued in tasks, and pre() drains the queue on the
 * animation thread before each draw. app() starts the sketch lazily, waits for startup and
 * grouping, and on every call resets the view, filters and search, so each test starts from the
 * same state. settle() polls the search, filter engine and clustering flags until they are idle.
 */
package info.fathom.disco;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * One Explorer per test JVM, started on a copy of the shipped sample assets and driven through
 * Processing's own event queue.
 */
public class RunningExplorer {
  /**
   * These fields are static, so every test class in the JVM shares one window and one sketch
   * folder.
   */
  static Explorer app;
  static File sketchFolder;
  /**
   * The queue is concurrent because test threads add to it while the animation thread polls it.
   */
  static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

  /** Called by Processing before each draw(), on the animation thread. */
  public void pre() {
    Runnable task;
    // Everything queued before this frame runs now, in the order it was added.
    while ((task = tasks.poll()) != null) {
      task.run();
    }
  }

  /**
   * synchronized, so the sketch is started at most once even if tests call this concurrently.
   */
  static synchronized Explorer app() throws Exception {
    if (app == null) {
      sketchFolder = Files.createTempDirectory("explorer").toFile();
      // Files the app writes, such as the JSON export, go into this copy and not into the shipped
      // assets.
      copy(new File("assets").toPath(), new File(sketchFolder, "assets").toPath());
      app = new Explorer();
      PApplet.runSketch(new String[] { "--sketch-path=" + sketchFolder, "Explorer" }, app);
      await(() -> app.startupState == Explorer.StartupState.DONE
                  && app.starfieldView.initialGroupingDone, 60);
      // pre() is registered only after startup, so run() would time out if it were called before
      // this point.
      app.registerMethod("pre", new RunningExplorer());
    }
    // (1220, 22) is where the click returns the app to the starfield view from the other views.
    if (app.currentView != Explorer.VIEW_STARFIELD) {
      click(1220, 22, PApplet.LEFT);
    }
    run(() -> {
      app.downloadList.dismiss();
      app.filterController.unlockFilters();
      app.searchController.clearSearch();
      app.searchController.spaceKeyBuffer = false;
      app.searchController.breadCrumbs.clear();
    });
    settle();
    return app;
  }

  static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Checks the condition every 20 ms and fails the test once the limit in seconds has passed. A
   * condition that is already true returns without sleeping.
   */
  static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting");
      Thread.sleep(20);
    }
  }

  /** Runs the task on the animation thread before the next frame, and waits for it. */
  static void run(Runnable task) throws InterruptedException {
    // The latch is counted down in finally, so a task that throws still releases the waiting test
    // thread. The 20-second limit turns a stalled animation thread into a test failure.
    CountDownLatch done = new CountDownLatch(1);
    tasks.add(() -> {
      try {
        task.run();
      } finally {
        done.countDown();
      }
    });
    assertTrue(done.await(20, TimeUnit.SECONDS), "animation thread did not run the task");
  }

  static void frames(int count) throws InterruptedException {
    // The target is relative to the frame count at call time, so frames(2) waits for two frames to
    // complete from now.
    int target = app.frameCount + count;
    await(() -> app.frameCount >= target, 20);
  }

  /** Waits until the search, the filter lists and the clusters have caught up with the term. */
  static void settle() throws InterruptedException {
    // Two frames first give the posted input time to be handled before the idle flags are read.
    // The three frames afterwards let the views draw the settled state.
    frames(2);
    await(() -> !app.searchController.isLocked()
                && !app.filterController.needToUpdateFilterButtons
                && app.filterController.engineThread == null
                && app.filterController.searchTermForList.equals(app.getSearchTerm())
                && !(app.starfieldView.active && app.starfieldView.dotsNeedGrouping), 30);
    frames(3);
  }

  static void key(char key, int keyCode) throws InterruptedException {
    // Only a PRESS is posted, with no release, followed by two frames.
    app.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
    frames(2);
  }

  static void type(String text) throws InterruptedException {
    for (char c : text.toCharArray()) {
      // The key code is the upper-case character, which matches the codes of letter keys.
      key(c, Character.toUpperCase(c));
    }
    settle();
  }

  static void moveTo(float x, float y) throws InterruptedException {
    // Coordinates are rounded to whole pixels. Three frames let hover state follow the move.
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0,
                                 Math.round(x), Math.round(y), 0, 0));
    frames(3);
  }

  static void click(float x, float y, int button) throws InterruptedException {
    moveTo(x, y);
    // Press and release go to the same point with a click count of 1, after a move there so the
    // target is hovered first.
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0,
                                 Math.round(x), Math.round(y), button, 1));
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0,
                                 Math.round(x), Math.round(y), button, 1));
    frames(3);
  }
}
