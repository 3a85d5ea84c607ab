/*
 * Draws the floating info panel for the asset hovered in the starfield view, placed next to the
 * mouse pointer. setAsset caches up to five text snippets around the current search term, and draw
 * picks the box height and then calls translate and drawBox each frame. translate reads boxHeight,
 * so the height must be set before it runs. drawBox draws the year, the name, title or journal
 * lines, the highlighted match snippets and a type label. It draws nothing while the search
 * controller is locked. Position and height are instance state that is recomputed on every call.
 */
package info.fathom.disco;

import info.fathom.disco.containers.DocumentAsset;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.data.StringList;

/**
 * A little abstraction class that draws the dark hover box with info on the hovered asset.
 */
public class HoverBox {
  static final boolean FOLLOW_MOUSE = true;
  Explorer app;
  private int posX, posY;
  static final int TEXT_MARGIN = 10;
  static final int BOX_WIDTH = 500;
  private int boxHeight;
  private boolean boxToLeft;
  static final int MAX_TEXT_WIDTH = 470;
  static final int MAX_MATCHES = 5;
  /**
   * Snippets cached by setAsset and read by draw and drawBox; they are replaced or cleared
   * whenever the hovered asset changes.
   */
  StringList matchesInContext = new StringList();

  HoverBox(Explorer app) {
    this.app = app;
  }

  /**
   * posX and posY are recomputed from the mouse here on each call, so the text-origin shift that
   * drawBox applies to posX never builds up across frames.
   */
  void translate() {
    posX = app.mx();
    posY = app.my();
    if (app.starfieldView.hoverLeft) {
      posX -= TEXT_MARGIN;
      boxToLeft = true;
    } else {
      posX += TEXT_MARGIN;
      boxToLeft = false;
    }
    // Pushes the box down by half its height when its top would start above zero. For example, a
    // height of 200 at y 60 moves the centre to 160.
    if (posY < boxHeight / 2) {
      posY += boxHeight / 2;
    }
    // Lifts the box so its bottom edge sits exactly on the end of the dots graph when it would run
    // past it.
    if (posY + boxHeight / 2 > app.starfieldView.DOTS_GRAPH_END_Y) {
      posY -= (posY + boxHeight / 2 - app.starfieldView.DOTS_GRAPH_END_Y);
    }
  }

  void setAsset(DocumentAsset asset) {
    if (asset != null) {
      matchesInContext = asset.getMatchesInContext(app.getSearchTerm(), MAX_MATCHES);
    } else {
      matchesInContext.clear();
    }
  }

  void draw() {
    if (app.starfieldView.hoveredAsset != null ) {
      if (app.searchController.matchedBySearch.size() > 0) {
        // draw matched context if there is any
        app.noStroke();

        // Each snippet row adds 27 px, so 3 matches give a height of 125 + 81 = 206.
        int heightMult = PApplet.min(matchesInContext.size(), MAX_MATCHES);

        boxHeight = 125 + heightMult * 27;
        translate();
        drawBox(true);
      } else {
        boxHeight = 109;
        translate();
        drawBox(false);
      }
    }
  }

  private void drawBox(boolean showMatches) {
    String displayYear;

    // don't show hover if any are locked
    if (!app.searchController.isLocked()) {
      app.noStroke();

      // TODO build in some color scheme lookup for indicating whether user annotations, bookmarks, etc.
      app.fill(app.HOVER_BOX_COLOR);
      app.rectMode(PConstants.CORNERS);
      int borderRadius = 10;
      if (boxToLeft) {
        app.rect(posX, posY - boxHeight / 2, posX -BOX_WIDTH, posY + boxHeight / 2, borderRadius);
      } else {
        app.rect(posX, posY - boxHeight / 2, posX + BOX_WIDTH, posY + boxHeight / 2, borderRadius);
      }
      if (boxToLeft) {
        // posX now marks the left text edge inside the box, which for a left-hand box lies 490 px
        // left of the pointer anchor.
        posX += TEXT_MARGIN-BOX_WIDTH;
      } else {
        posX += TEXT_MARGIN;
      }

      DocumentAsset asset = app.starfieldView.hoveredAsset;
      // textY is the top edge of the box; every text row below is offset from it.
      int textY = PApplet.round(posY - boxHeight / 2);

      app.textAlign(PConstants.LEFT);

      app.textFont(app.stdFont);
      app.textSize(12f);
      if (asset.getYear() > 0) {
        app.fill(app.TEXT_COLOR_PRIM);
        displayYear = "" + asset.getYear();
      } else {
        app.fill(app.TEXT_COLOR_SEC);
        displayYear = "(no date)";
      }
      app.text(displayYear, posX, textY + 20);

      app.textSize(14f);
      String titleLine = "(no title found)";
      boolean titleFound = false;
      if (asset.title != null) {
        titleLine = asset.title;
        titleFound = true;
      }
      String authorLine = "by ";
      boolean authorFound = true;
      if (asset.authors == null || asset.authors.size() == 0) {
        authorLine = "(no author)";
        authorFound = false;
      } else {
        authorLine += asset.authors.join(", ");
      }
      String journalLine;
      boolean journalFound = true;
      if (asset.journal != null) {
        journalLine = "Source: " + app.starfieldView.hoveredAsset.journal;
      } else {
        journalLine = "(no source found)";
        journalFound = false;
      }

      String assetType = asset.tag;

      // DRAW FILENAME AND THEN PARSED INFO. warn if info not present (isPubMed etc.)
      if (asset.isPubMed()) {
        hoverText(asset.getDisplayName(), posX, textY + 45, true);
        hoverText(authorLine, posX, textY + 67, authorFound);
        hoverText(journalLine, posX, textY + 89, journalFound);
      } else {
        hoverText(asset.filename, posX, textY + 45, true);
        hoverText(titleLine, posX, textY + 67, titleFound);
        hoverText(authorLine, posX, textY + 89, authorFound);

      }
      if (showMatches) {
        app.textSize(12f);
        app.fill(app.TEXT_COLOR_SEC);
        app.text("Matches in original text", posX, textY + 116);

        app.textSize(14f);
        app.fill(app.TEXT_COLOR_PRIM);

        int contextLeading = 25;
        for (int i = 0; i < PApplet.min(matchesInContext.size(), MAX_MATCHES); i++) {
          // TODO This is a really clumsy way of handling this
          // TODO contexts could get built on DocumentAsset creation
          // for each match, then harvested as full strings from there for each context.
          String shortMatch = app.ellipsisText(matchesInContext.get(i), MAX_TEXT_WIDTH);
          // Only the first occurrence of the term is highlighted. A snippet without a match after
          // ellipsizing is skipped, but its row slot is still left empty.
          int matchStart = DocumentAsset.indexableText(shortMatch).indexOf(app.getSearchTerm());

          if (matchStart >= 0) {
            String befMatch = shortMatch.substring(0, matchStart);
            String match = shortMatch.substring(matchStart, matchStart + app.getSearchLength());
            String aftMatch = shortMatch.substring(matchStart + app.getSearchLength());

            app.fill(app.TEXT_COLOR_PRIM);
            app.text(befMatch, posX, textY + 136 + i * contextLeading);
            app.fill(app.HILITE_COLOR);
            app.text(match, posX + app.textWidth(befMatch), textY + 136 + i * contextLeading);
            app.fill(app.TEXT_COLOR_PRIM);
            app.text(aftMatch, posX + app.textWidth(befMatch + match), textY + 136 + i * contextLeading);
          }
        }

        app.noFill();
        app.stroke(app.TEXT_COLOR_SEC);
        app.strokeWeight(0.5f);
        // The divider under the metadata rows is drawn only with matches, and is inset 10 px from
        // each side of the box.
        app.line(posX, textY + 99, posX + BOX_WIDTH - TEXT_MARGIN * 2, textY + 99);
      }

      // Known tags become readable labels; a tag not listed here is shown as it stands.
      if (assetType != null) {
        switch (assetType) {
          case DiscoApp.ASSET_TYPE_PDF:
            assetType = "PDF";
            break;
          case DiscoApp.ASSET_TYPE_MSDOC:
            assetType = "Word Doc";
            break;
          case DiscoApp.ASSET_TYPE_PPT:
            assetType = "PowerPoint";
            break;
          case DiscoApp.ASSET_TYPE_AUDIO:
            assetType = "Audio";
            break;
          case DiscoApp.ASSET_TYPE_VIDEO:
            assetType = "Video";
            break;
          case DiscoApp.ASSET_TYPE_IMAGE:
            assetType = "Image";
            break;
          case DiscoApp.ASSET_TYPE_JOURNAL:
            assetType = "Journal Article";
        }
      }

      // A privilege value only adds a prefix to the label; it also sets the label colour further
      // down.
      if (asset.privilege != null) {
        switch (asset.privilege) {
          case DiscoApp.PRIVILEGE_PAD:
            assetType = "PAD " + assetType;
            break;
          case DiscoApp.PRIVILEGE_CLOSEOUT:
            assetType = "Closeout " + assetType;
            break;
          case DiscoApp.PRIVILEGE_TECH_COUNCIL_BRIEF:
            assetType = "Tech Brief " + assetType;
            break;
        }
      }

      // fall back to a placeholder label if the asset type is unknown
      if (assetType == null) {
        assetType = "(unknown type)";
      }

      // And now display whatever the heck we decided assetType is
      app.noStroke();
      app.fill(app.TEXT_COLOR_SEC);
      if (asset.privilege != null) {
        app.fill(app.privilegePalette.get(asset.privilege));
      }
      app.textSize(11f);
      app.textAlign(PConstants.RIGHT);
      // The label is right-aligned 10 px inside the box's right edge, whichever side the box opens
      // to.
      app.text(assetType, posX + BOX_WIDTH - TEXT_MARGIN * 2, posY - boxHeight / 2 + 18);

    }
  }

  /**
   * Draws one metadata line cut to fit MAX_TEXT_WIDTH, in the primary colour when the field was
   * found and the secondary colour otherwise.
   */
  void hoverText(String what, float x, float y, boolean available) {
    app.fill(available ? app.TEXT_COLOR_PRIM : app.TEXT_COLOR_SEC);
    app.text(app.ellipsisText(what, MAX_TEXT_WIDTH), x, y);
  }
}
