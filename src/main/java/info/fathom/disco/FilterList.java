/*
 * Base for one ranked list of filter terms in the explorer: a subclass's calculate fills scores,
 * and engine either runs it or reuses the cached result of the first empty search. changeButtons
 * turns scores into at most ten buttons, keyed by each term's percentile. Each frame, update runs
 * each button's hit test, which sets the list-wide hover flags; it then rebuilds buttons if asked
 * and restacks them, and draw paints the same capped set. handleClick and getActiveFilters read
 * the hover and lock state the buttons leave behind, and the inner button classes share the list's
 * app, controller and flags.
 */
package info.fathom.disco;

import info.fathom.disco.containers.Dictionary;
import info.fathom.disco.containers.DocumentAsset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.data.FloatDict;
import processing.data.IntDict;
import processing.data.StringList;

public abstract class FilterList {
	protected Explorer app;
	protected FilterController controller;
	/**
	 * Caps how many active, visible buttons update and draw handle per frame; the starfield list
	 * uses 99 instead.
	 */
	public static final int MAX_ITEMS = 5;
	boolean enabled = true;

	protected int posX;
	protected int posY;
	String title;
	protected List<FilterButton> buttons;

	static final int LEADING = 20;
	static final int WIDTH = 214;

	/**
	 * Top of the button column, set to posY + 15; row n sits LEADING * n pixels below it.
	 */
	int bottomButtonStartY;
	protected int filterCode;
	protected boolean listHovered;
	boolean hasLockedButton;
	/**
	 * Term-to-score map filled by calculate and reordered or replaced by the tf-idf and dedupe
	 * helpers; changeButtons reads its keys.
	 */
	protected FloatDict scores;
	/**
	 * Stays null until the first calculate run with an empty search term; after that, empty
	 * searches copy it instead of recalculating.
	 */
	protected FloatDict initScores;

	/**
	 * While true, buttons draw in dimmed colours and starfield buttons are not drawn at all;
	 * changeButtons sets it back to false.
	 */
	boolean updateInProgress;
	boolean buttonsNeedUpdate;

	boolean starfieldMode;

	/**
	 * These four flags are list-wide, not per button: any button's update can set them, and
	 * handleClick applies them to whichever button is hovered.
	 */
	boolean clusterHovered;
	boolean pivotButtonHovered;
	boolean bookmarkButtonHovered;
	boolean toggleButtonHovered;
	private StringList filterTerms;

	public FilterList(FilterController con, String title, int x, int y, int code) {
		controller = con;
		this.title = title;
		this.posX = x;
		this.posY = y;
		this.filterCode = code;
		this.buttons = new ArrayList<>();
		this.filterTerms = new StringList();
		this.scores = new FloatDict();
		// The app comes from the controller, so the controller's app must be set before any list
		// is built.
		this.app = con.app;
		bottomButtonStartY = this.posY + 15;
	}

	public StringList getFilterTerms() {
		return filterTerms;
	}

	public void addFilterTerm(String term) {
		filterTerms.append(term);
	}

	/**
	 * Returns the first hovered button in list order, or null when none is hovered.
	 */
	FilterButton getHovered() {
		for (final FilterButton b : this.buttons) {
			if (b.hovered) {
				return b;
			}
		}
		return null;
	}

	/**
	 * The list-wide hover flags are cleared each frame before the buttons set them again. Only the
	 * first MAX_ITEMS active, visible buttons are updated (99 for the starfield list), the same set
	 * draw shows.
	 */
	void update() {
		clusterHovered = false;
		pivotButtonHovered = false;
		bookmarkButtonHovered = false;
		toggleButtonHovered = false;

		if (this.enabled) {
			listHovered = false;

			int visibleCt = 0;
			int goUntil = FilterList.MAX_ITEMS;
			if (this.filterCode == Filter.STARFIELD) {
				goUntil = 99;
			}
			for (final FilterButton b : this.buttons) {
				if (b.active && b.visible && (visibleCt < goUntil)) {
					b.update();
					visibleCt++;
				}

			}

			// The rebuild runs after the loop, because changeButtons clears this.buttons and
			// clearing it mid-loop would break the iteration.
			if (this.buttonsNeedUpdate) {
				this.changeButtons();
				this.buttonsNeedUpdate = false;
			}
			// Runs every frame, so hiding a button closes the gap it leaves at once.
			updateButtonPositions();

		}
	}

	void draw() {
		if (this.enabled) {
			this.app.fill(this.app.TEXT_COLOR_PRIM, 150);

			this.app.textSize(11);
			this.app.textAlign(PApplet.LEFT);

			// The title and its rule appear only in the bottom layout; the rule starts 35 px left
			// of posX and spans WIDTH.
			if (!this.starfieldMode) {
				this.app.stroke(this.app.ACCENT_COLOR);
				this.app.strokeWeight(1);
				this.app.line(this.posX - 35, this.posY + 11, this.posX - 35 + FilterList.WIDTH, this.posY + 11);
				this.app.noStroke();
				this.app.fill(this.app.TEXT_COLOR_PRIM);
				this.app.textTitle(this.title, this.posX, this.posY);
			}

			this.app.textSize(14);
			this.app.fill(this.app.TEXT_COLOR_PRIM);
			this.app.textFont(this.app.stdFont);

			int visibleCt = 0;
			int buttonsToDraw = FilterList.MAX_ITEMS;
			if (this.filterCode == Filter.STARFIELD) {
				buttonsToDraw = 99;
			}
			for (final FilterButton b : this.buttons) {

				if (b.active && b.visible && (visibleCt < buttonsToDraw)) {

					b.draw();
					visibleCt++;
				}
			}
		}
	}

	/**
	 * searchTerm must not be null. Example: the first call with "" runs calculate and caches a
	 * copy; a later call with "" copies the cache back; any non-empty term always recalculates
	 * from a cleared map.
	 */
	void engine(String searchTerm, List<DocumentAsset> documentsToCluster) {
		if ((searchTerm.length() == 0) && (this.initScores != null)) {
			System.out.println("FilterList.engine() using initCounts.copy() on " + this.getClass().getSimpleName());

			// A copy is taken both ways so later in-place edits to scores, such as dedupeStrings,
			// cannot alter the cache.
			this.scores = this.initScores.copy();
		} else {
			System.out.println("FilterList.engine() calling calculate() on " + this.getClass().getSimpleName());
			this.scores.clear();
			this.calculate(searchTerm, documentsToCluster);
			if ((this.initScores == null) && (searchTerm.length() == 0)) {
				System.out.println("FilterList.engine() setting initCounts on " + this.getClass().getSimpleName());
				this.initScores = this.scores.copy();
			}
		}
	}

	/**
	 * Example: with posY 100, index 0 gives 115 and index 2 gives 155.
	 */
	protected int getButtonY(int index) {
		return this.bottomButtonStartY + (FilterList.LEADING * index);
	}

	void updateButtonPositions() {
		int visibleButtonCt = 0;

		for (final FilterButton b : this.buttons) {
			// The count is raised before use, so the first visible button lands one row down, at
			// bottomButtonStartY + 20. Because the test is <=, six visible buttons are placed;
			// later ones keep their previous position.
			if (b.visible && (visibleButtonCt <= FilterList.MAX_ITEMS)) {
				visibleButtonCt++;
				b.updatePos(b.x, this.bottomButtonStartY + (FilterList.LEADING * visibleButtonCt));
			}
		}
	}

	/**
	 * Inactive buttons stay in the list but are skipped by update and draw.
	 */
	void deactivateButton(String which) {
		for (final FilterButton b : this.buttons) {
			if (b.filterString.equals(which)) {
				b.active = false;
			}
		}
	}

	public boolean hasFilterTerm(String term) {
		return filterTerms.hasValue(term);
	}

	/**
	 * Subclassed only to reach FloatDict's protected count: lowering it and calling crop() keeps
	 * just the first amount entries in their current order.
	 */
	class FloatDictSizer extends FloatDict {
		public void setSize(int amount) {
			count = amount;
			crop();
		}
	}

	/**
	 * Rebuilds buttons and filterTerms from scores. Terms the controller ignores, or whose
	 * percentile is -1, are dropped, and each kept term's value becomes its percentile rather than
	 * its score.
	 */
	public void changeButtons() {

		this.buttons.clear();
		filterTerms.clear();

		final FloatDictSizer newScores = new FloatDictSizer();

		for (final String term : this.scores.keys()) {
			if (controller.notIgnored(term)) {
				final float percentile = this.app.getPercentile(term);
				if (percentile != -1) {
					newScores.set(term, percentile);
				}
			}
		}

		// sortValues orders ascending, so the cut below keeps the ten entries with the smallest
		// percentiles.
		newScores.sortValues();

		// Fewer than ten terms are all kept; an empty map yields no buttons.
		newScores.setSize(PApplet.min(10, newScores.size()));
		// Every new button gets the same initial y; updateButtonPositions stacks them properly on
		// the next update.
		createButtons(newScores, newScores.size());

		this.updateInProgress = false;

	}

	/**
	 * Any active search makes every term relevant; otherwise the app's percentile test decides.
	 */
	boolean relevantScore(String term) {
		if (this.app.hasSearchTerm()) {
			return true;
		}
		return this.app.relevantPercentile(term);
	}

	public void createButtons(FloatDict newScores, int size) {

		String k;
		for (final Iterator<String> it = newScores.keys().iterator(); it.hasNext();) {
			k = it.next();

			// Maps the value linearly from the list's min..max onto 1..3 pips. Example: min 0.2,
			// max 0.8, value 0.5 gives 2.0, so 2 pips. With one term or equal values the map is
			// 0/0, and round(NaN) gives 0 pips.
			final int numPips = PApplet
					.round(PApplet.map(newScores.get(k), newScores.minValue(), newScores.maxValue(), 1, 3));

			final Filter filter = new Filter(this.filterCode, k, Dictionary.getIndex(k, -1));
			this.buttons
					.add(new FilterButton(k, k, newScores.get(k), this.posX, this.bottomButtonStartY + (size * LEADING),
							filter, numPips));
			filterTerms.append(k);
		}
	}

	void removePlotLock(String term) {
		for (FilterButton b : this.buttons) {
			if (b.filterString.equals(term)) {
				b.plottingLocked = false;
			}
		}
	}

	/**
	 * With a hovered button: pivot makes its term the search term; toggle acts according to the
	 * view and mode; any other click flips its lock.
	 */
	void handleClick() {
		FilterButton toBeRemovedFromClusters = null;
		for (final FilterButton b : this.buttons) {
			if (b.hovered) {
				if (this.pivotButtonHovered) {
					this.app.setSearchTermByHovered(b.filterString, false);
				} else if (this.toggleButtonHovered) {

					if (b.visible && !this.starfieldMode) {
						// In the starfield view the term moves to the cluster list and its button
						// is hidden and reset; in the timeline view plotting flips only when the
						// timeline accepts the toggle.
						if (this.app.currentView == Explorer.VIEW_STARFIELD) {
							this.app.filterController.addToClusterList(b.filterString);
							b.visible = false;
							b.hovered = false;
							b.locked = false;
						} else if (this.app.currentView == Explorer.VIEW_TIMELINE) {
							if (this.app.timelineView.handleTermToggle(b.filterString)) {
								b.plottingLocked = !b.plottingLocked;
							}
						}
					} else if (this.starfieldMode) {
						// In starfield mode the removal waits until the loop over buttons has
						// finished.
						toBeRemovedFromClusters = b;
					}
				} else {
					b.toggleLocked();
				}
			}
		}
		if (toBeRemovedFromClusters != null) {
			toBeRemovedFromClusters.hovered = false;
			toBeRemovedFromClusters.locked = false;
			this.app.filterController.removeFromClusterList(toBeRemovedFromClusters.filterString);
		}
	}

	public abstract void calculate(String searchTerm, List<DocumentAsset> documentsToCluster);

	/**
	 * Hovered buttons count as active alongside locked ones, so hovering previews a filter. As a
	 * side effect, hasLockedButton is recomputed here.
	 */
	List<Filter> getActiveFilters() {
		this.hasLockedButton = false;

		final List<Filter> filters = new ArrayList<>();

		for (final FilterButton b : this.buttons) {
			if (b.hovered || b.locked) {
				filters.add(b.filter);
			}
			if (b.locked) {
				this.hasLockedButton = true;
			}
		}
		return filters;
	}

	Filter getHoveredFilter() {
		for (final FilterButton b : this.buttons) {
			if (b.hovered) {
				return b.filter;
			}
		}
		return null;
	}

	void unlockFilters() {
		for (final FilterButton b : this.buttons) {
			b.locked = false;
		}
	}

	public void clearCount() {
		this.scores.clear();
	}

	public void setCount(String key, int amount) {
		this.scores.set(key, amount);
	}

	public void removeCount(String key) {
		this.scores.remove(key);
	}

	/**
	 * Each button's term must be a key in both maps, or the lookup yields null and the call
	 * throws.
	 */
	public void setButtonFieldPositions(Map<String, float[]> clusterPos, Map<String, Float> clusterRadius) {
		for (final FilterButton b : this.buttons) {
			b.setFieldPos(clusterPos.get(b.filterString)[0], clusterPos.get(b.filterString)[1],
					clusterRadius.get(b.filterString));
		}
	}

	public void setStarfieldMode() {
		this.starfieldMode = true;
	}

	StringList getButtonNames() {
		final StringList names = new StringList();
		for (final FilterButton b : this.buttons) {
			names.push(b.dispName);
		}
		return names;
	}

	/**
	 * Hover and lock are reset so a shown or hidden button does not keep stale state.
	 */
	protected void showButton(String filterTerm) {
		for (final FilterButton b : this.buttons) {
			if (b.filterString.equals(filterTerm)) {
				b.visible = true;
				b.hovered = false;
				b.locked = false;
			}
		}
	}

	protected void hideButton(String filterTerm) {
		for (final FilterButton b : this.buttons) {
			if (b.filterString.equals(filterTerm)) {
				b.visible = false;
				b.hovered = false;
				b.locked = false;
			}
		}
	}

	/**
	 * Among the top ten scores, removes the longer of any two terms where one
	 * contains the other.
	 */
	protected void dedupeStrings() {
		// Example: if "data" is at position 0 and "big data" at position 1, the second contains
		// the first, so "big data" is removed. Only positions 0 to 9 in the current order are
		// compared.
		StringList deleteThese = new StringList();

		for (int i = 0; i < scores.size() && i < 10; i++) {
			String checking = scores.key(i);
			for (int j = i + 1; j < scores.size() && j < 10; j++) {
				String beingChecked = scores.key(j);
				if (checking.indexOf(beingChecked) != -1) {
					// delete the containing (first) string
					deleteThese.append(checking);
				} else if (beingChecked.indexOf(checking) != -1) {
					// delete the containing (second) string instead
					deleteThese.append(beingChecked);
				}
			}
		}
		// And finally remove the elements marked
		// for deletion from the scores
		for (String key : deleteThese) {
			scores.remove(key);
		}
	}

	/**
	 * Keeps at most 99 terms: count is raised before the test against 100. Each term's score
	 * becomes its raw score times ln(documents / document frequency). Terms missing from wordFreq
	 * get -1 and are dropped.
	 */
	protected void rankWordsByTfIdf() {
		long last = System.currentTimeMillis();

		int count = 0;

		double invDocFreq, docFreq;
		double numDocs;
		int minFreq = 0;
		int countLimit = 0;
		long sortStart;

		sortStart = System.currentTimeMillis();
		// Rank words by frequency.
		scores.sortValuesReverse();

		countLimit = 100;
		PApplet.println("sort: " + (System.currentTimeMillis() - sortStart));
		// Reweight the term frequencies using their corpus-level document frequency
		// to get
		// tfidf scores.
		FloatDict cleanCounts = new FloatDict();
		for (String key : scores.keys()) {
			// If the thread is interrupted, the method returns with scores still holding the raw
			// counts, sorted descending; cleanCounts is discarded. Thread.interrupted also clears
			// the flag.
			if (Thread.interrupted()) {
				return;
			}
			// Example: 1000 assets, a term found in 10 documents and a raw score of 3 gives 3 *
			// ln(100), about 13.8. A term found in every document scores 0.
			if (++count < countLimit) {
				// If the key is in our dictionary, cool
				docFreq = app.wordFreq.getOrDefault(Dictionary.getIndex(key), -1);
				if (docFreq > minFreq) {
					numDocs = app.assets.size();
					// Do that tfidf math
					invDocFreq = Math.log(numDocs / docFreq);
					// ... and put it in the final ranking
					cleanCounts.add(key, (float) (scores.get(key) * invDocFreq));
				}
			}
		}
		// swap the count obj
		scores = cleanCounts;

		long next = System.currentTimeMillis();
		PApplet.println("idf: " + (next - last));
		last = next;

		scores.sortValuesReverse();
		next = System.currentTimeMillis();
		PApplet.println("sort: " + (next - last));

	}

	/**
	 * Same weighting as rankWordsByTfIdf, but for the first 50 keys by raw score, with frequencies
	 * looked up by key string in pairFreq. Pairs with no positive frequency are dropped.
	 */
	protected void rankPairsByTfIdf() {

		int t1 = app.millis();
		double invDocFreq;
		double docFreq;

		scores.sortValuesReverse();
		int t2 = app.millis();
		PApplet.println("sort: " + (t2 - t1));

		FloatDict newCounts = new FloatDict();
		int minDocFreq = 0;

		int totalDocCount = app.assets.size();

		int limit = PApplet.min(50, scores.size());

		for (int i = 0; i < limit; i++) {
			if (Thread.interrupted()) {
				return;
			}
			String key = scores.key(i);

			docFreq = app.pairFreq.getOrDefault(key, -1);
			if (docFreq > 0) {
				// Do that tfidf math
				invDocFreq = Math.log(totalDocCount / docFreq);
				newCounts.set(key, (float) (scores.get(key) * invDocFreq));
			}
		}

		scores = newCounts;
		int t3 = app.millis();
		PApplet.println("idf: " + (t3 - t2));

		scores.sortValuesReverse();

		int t4 = app.millis();
		PApplet.println("sort: " + (t4 - t3));
	}

	/**
	 * One clickable term. bottomX/bottomY hold its slot in the list layout and fieldX/fieldY its
	 * slot beside a starfield cluster; update copies one pair into x/y according to starfieldMode.
	 */
	public class FilterButton {
		int x, y;
		float textWdField;
		float textWdBottom;
		float textWd;
		float bottomX, bottomY;
		float fieldX, fieldY;
		float actionButtonStartX, actionButtonStartY;
		String dispName;
		String filterString;
		float ranking;
		boolean locked = false;
		boolean plottingLocked = false;
		boolean hovered = false;
		boolean active = true;
		int dimOpac = 80;
		boolean visible = true;

		Filter filter;
		int numPips = 0;
		static final int PIP_SIZE = 5;
		static final int PIP_SPACING = 4;
		static final int MAX_PIP_COUNT = 3;

		FilterButton(String dispName, String filterString, float ranking, int x, int y, Filter filter, int numPips) {
			this.dispName = dispName;
			this.filterString = filterString;
			this.ranking = ranking;
			this.x = x;
			this.y = y;
			this.numPips = numPips;
			this.bottomX = x;
			this.bottomY = y;
			this.filter = filter;
			// The name is measured in both fonts here, and the bottom-list font ends up active. At
			// this point textWdField is still 0 when the starfield style copies it into textWd.
			this.textStyleStarfieldFilter();
			this.textWdField = this.checkDispNameWidth();
			this.textStyleFilter();
			this.textWdBottom = this.checkDispNameWidth();
			this.textWd = this.textWdBottom;

			this.setActionButtonPos();
		}

		public boolean isFilterFor(String term) {
			return term.equals(filterString);
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		void updatePos(int x, int y) {
			this.bottomX = x;
			this.bottomY = y;
		}

		/**
		 * Trims one character at a time until the name plus an ellipsis fits WIDTH, then returns
		 * the width of the result. The result depends on whichever font is active when it is
		 * called.
		 */
		float checkDispNameWidth() {
			String tmp = this.dispName;
			if (app.textWidth(tmp) > FilterList.WIDTH) {
				while (app.textWidth(tmp + "\u2026") > FilterList.WIDTH) {
					tmp = tmp.substring(0, tmp.length() - 1);
				}
				tmp = tmp + "\u2026";
			}
			return app.textWidth(tmp);
		}

		/**
		 * Labels left of galaxyMidX go to the left of the circle, with their width measured in the
		 * caption font, which this leaves active. Others go to the right, shifted past the pips.
		 * Example: x 300, rad 20, two pips gives 338 + 18 = 356. fieldY ends at round(y) - 3.
		 */
		void setFieldPos(float x, float y, float rad) {
			this.fieldX = (int) x;
			this.fieldY = (int) y;
			int margin = 18;
			if (x <= app.starfieldView.galaxyMidX) {
				app.textFont(app.captionFont);
				app.textSize(11);
				float textWd = app.textWidth(this.dispName);

				this.fieldX = PApplet.round(x - rad - textWd - margin);
			} else {
				this.fieldX = (PApplet.round(x + rad + margin) + (this.numPips * (PIP_SIZE + PIP_SPACING)));
			}

			this.fieldY = (PApplet.round(y) + 3) - (PIP_SIZE + 1);

		}

		/**
		 * The hit box starts 16 px above y because text is drawn from its baseline. It is 80 px
		 * tall in starfield mode, to include the action buttons placed below, and 20 px otherwise.
		 */
		void update() {
			float buttonHeight;

			if (starfieldMode) {
				this.x = (int) this.fieldX;
				this.y = (int) this.fieldY;
				buttonHeight = 80;
			} else {
				this.x = (int) this.bottomX;
				this.y = (int) this.bottomY;
				buttonHeight = 20;
			}
			float startY = this.y - 16;

			// The result is read as overall, pivot, bookmark, toggle.
			boolean[] hoverStates = app.getHoverStates(this.x, this.actionButtonStartX, startY,
					this.actionButtonStartY, buttonHeight, filterCode);
			if (hoverStates[1]) {
				pivotButtonHovered = true;
			}
			if (hoverStates[2]) {
				bookmarkButtonHovered = true;
			}
			if (hoverStates[3]) {
				toggleButtonHovered = true;
			}

			// handleNewState fires only when an unlocked button gains or loses hover. A locked
			// button is already an active filter, so hovering it changes nothing.
			if (hoverStates[0]) {
				if ((!this.hovered) && (!this.locked)) {
					controller.handleNewState();
				}
				this.hovered = true;
				listHovered = true;

				controller.filterHovered = true;
				app.hoveredElementCode = filterCode;
			} else {
				if (this.hovered && !this.locked) {
					controller.handleNewState();
				}
				this.hovered = false;
			}

		}

		void textStyleStarfieldFilter() {
			app.textFont(app.captionFont);
			app.textSize(11);
			this.textWd = this.textWdField;
			this.setActionButtonPos();
		}

		void textStyleFilter() {
			app.textFont(app.stdFont);
			app.textSize(14);
			this.textWd = this.textWdBottom;
			this.setActionButtonPos();

		}

		/**
		 * The result depends on x and textWd, so it must be called again whenever either changes.
		 * For the starfield list the action buttons sit below the text instead of after it.
		 */
		void setActionButtonPos() {
			if (filterCode == Filter.STARFIELD) {
				this.actionButtonStartX = this.x + 5;
				this.actionButtonStartY = this.y + 36;
			} else {
				this.actionButtonStartX = this.x + this.textWd + 17;
				this.actionButtonStartY = this.y - 4;
			}
		}

		/**
		 * Colour priority: pending update dims every button; then hovered or locked buttons are
		 * drawn full; the rest are drawn full only when no filter is active.
		 */
		void draw() {

			if (updateInProgress) {
				app.fill(app.TEXT_COLOR_SEC, 180);
			} else if (this.locked || this.hovered) {
				app.fill(app.TEXT_COLOR_PRIM);
			} else {
				if (!controller.hasActiveFilters) {
					app.fill(app.TEXT_COLOR_PRIM);
				} else {
					app.fill(app.TEXT_COLOR_SEC, 180);
				}
			}

			if (starfieldMode) {

				this.textStyleStarfieldFilter();
			} else {

				this.textStyleFilter();

			}

			app.textAlign(PApplet.LEFT);

			// The name is trimmed again in the font just set, because draw does not use the stored
			// widths.
			String dispNBuf = this.dispName;
			if (app.textWidth(dispNBuf) > FilterList.WIDTH) {
				while (app.textWidth(dispNBuf + "\u2026") > FilterList.WIDTH) {
					dispNBuf = dispNBuf.substring(0, dispNBuf.length() - 1);
				}
				dispNBuf += "\u2026";
			}

			app.text(dispNBuf, this.x, this.y);

			app.textSize(11);

			if (this.plottingLocked && (app.currentView == Explorer.VIEW_TIMELINE)) {
				app.drawPlottingIcon(this.x - 17, this.y - 4);
			} else if (!this.locked) {
				app.noStroke();
				if (updateInProgress) {
					app.fill(app.ACCENT_COLOR, 80);
				} else if (this.locked || this.hovered) {
					app.fill(app.ACCENT_COLOR);
				} else {
					if (!controller.hasActiveFilters) {
						app.fill(app.ACCENT_COLOR);
					} else {
						app.fill(app.ACCENT_COLOR, 80);
					}
				}
				for (int i = 0; i < this.numPips; i++) {
					app.ellipse(this.x - 10 - (i * (PIP_SIZE + PIP_SPACING)), this.y - 4, PIP_SIZE,
							PIP_SIZE);
				}
			} else if (this.locked) {
				app.drawDismissFilterButton(this.x - 11, this.y - 4, this.hovered);
			}

			// Action buttons are never drawn for tag, author or journal lists, or while a cluster
			// is hovered.
			if (this.hovered && !clusterHovered && filterCode != Filter.TAG
					&& filterCode != Filter.AUTHOR
					&& filterCode != Filter.JOURNAL) {
				app.drawActionButtons(this.actionButtonStartX, this.actionButtonStartY,
						pivotButtonHovered, toggleButtonHovered, filterCode == Filter.STARFIELD,
						this.locked);
			}
		}

		void toggleLocked() {
			this.locked = !this.locked;
		}

	}

	/**
	 * Always placed at its field position, with its own hit test covering the name, a
	 * document-count row and an action row beneath.
	 */
	public class StarfieldFilterButton extends FilterButton {

		int numDocs = 0;
		int sourceList;
		/**
		 * Both widths stay NaN until the first draw. Any comparison with NaN is false, so until
		 * then only the action row and the dismiss area can be hovered.
		 */
		float numWidth = Float.NaN;
		float dispNameWidth = Float.NaN;

		public StarfieldFilterButton(String dispName, String filterString, float ranking, int x, int y, Filter filter,
				int numPips) {
			super(dispName, filterString, ranking, x, y, filter, numPips);

		}

		public void setDocumentCount(IntDict counts) {
			numDocs = counts.get(filterString);
		}

		@Override
		void update() {
			this.x = (int) this.fieldX;
			this.y = (int) this.fieldY;

			final boolean[] hoverStates = getClusterHoverStates(this.fieldX - 6, // fudge factor for bookmark icon
					this.fieldY, this.dispNameWidth, this.numWidth, filterCode, this.locked);
			if (hoverStates[1]) {
				pivotButtonHovered = true;
			}
			if (hoverStates[2]) {
				bookmarkButtonHovered = true;
			}
			if (hoverStates[3]) {
				toggleButtonHovered = true;
			}

			if (hoverStates[0]) {
				if ((!this.hovered) && (!this.locked)) {
					controller.handleNewState();
				}
				this.hovered = true;
				listHovered = true;

				controller.filterHovered = true;
				app.hoveredElementCode = filterCode;
			} else {
				if (this.hovered && !this.locked) {
					controller.handleNewState();
				}
				this.hovered = false;
			}

		}

		/**
		 * Regions are measured from (x, y): the name spans y-10 to y+20 across dispNameWidth; the
		 * count spans y+10 to y+26 across numWidth + 15; the action row spans y+26 to y+46 across
		 * 34 px, with pivot at x+17 or less and toggle beyond. The dismiss area, 11 px left of x,
		 * counts only when the button is locked. Nothing registers until the mouse has moved since
		 * the last search update.
		 */
		boolean[] getClusterHoverStates(float x, float y, float dispNameWidth, float numWidth, int filterCode,
				boolean locked) {
			boolean overall = false;
			boolean pivot = false;
			boolean bookmark = false;
			boolean toggle = false;

			boolean textHovered = false, docsHovered = false;

			float mx = app.mx();
			float my = app.my();

			if (app.mouseMovedSinceSearchUpdate) {

				if ((mx >= x) && (my >= y - 10)) {
					// determine what is being hovered here

					if ((mx <= x + dispNameWidth) && (my <= y + 20)) {

						textHovered = true;
					} else if ((mx <= (x + (numWidth + 15))) && (my >= y + 10) && (my <= y + 26)) {
						docsHovered = true;
					} else if ((mx <= (x + 34)) && (my >= (y + 26)) && (my <= y + 46)) {
						if (mx <= (x + 16) + 1) {
							pivot = true;
						} else {
							toggle = true;
						}
					}
				} else if (locked && (mx >= (x - 11)) && (my >= (y - 10)) && (mx <= x) && (my <= (y + 7))) {
					bookmark = true;
				}
			}

			if (pivot || toggle || bookmark || textHovered || docsHovered) {
				// For these lists pivot and toggle are cleared, but the hover still counts.
				if ((filterCode == Filter.TAG) || (filterCode == Filter.AUTHOR)
						|| (filterCode == Filter.JOURNAL)) {
					pivot = false;
					toggle = false;
				}
				overall = true;
			}
			return new boolean[] { overall, pivot, bookmark, toggle };
		}

		@Override
		public void draw() {
			// Nothing is drawn while an update is pending or while x is 100 or less.
			if ((!updateInProgress) && this.x > 100) {

				super.draw();

				if (this.locked || this.hovered) {
					app.fill(app.TEXT_COLOR_PRIM);
				} else {
					if (!controller.hasActiveFilters) {
						app.fill(app.TEXT_COLOR_PRIM);
					} else {
						app.fill(app.TEXT_COLOR_SEC);
					}
				}
				app.noStroke();

				app.textAlign(PApplet.LEFT);
				app.textFont(app.stdFont);
				app.textSize(14);

				final int baseline = this.y + 20;

				// The count is formatted with thousands separators and drawn 20 px below the name.
				final String numDocStr = PApplet.nfc(this.numDocs);

				app.text(numDocStr, this.x, baseline);
				// The widths are cached once, with 12 px padding, so a later change to the name or
				// count does not refresh them.
				if (Float.isNaN(this.dispNameWidth)) {
					this.dispNameWidth = app.textWidth(this.dispName) + 12;
					this.numWidth = app.textWidth(numDocStr) + 12;

				}

				final int numDocWd = PApplet.round(app.textWidth(numDocStr));
				this.drawDocumentIcon(this.x + numDocWd + 5, baseline);

			}
		}

		/**
		 * Draws a 7 by 10 page outline whose bottom edge sits on the baseline, with its top-right
		 * corner cut by 3.5 px.
		 */
		private void drawDocumentIcon(float iconX, int baseline) {
			int iconW = 7;
			int iconH = 10;
			float inset = 3.5f;
			int iconY = baseline - iconH;

			// draw document outline
			app.stroke(0xff565f6b);
			app.strokeWeight(1);
			app.noFill();
			app.beginShape();
			app.vertex(iconX, iconY);
			app.vertex(iconX + iconW - inset, iconY);
			app.vertex(iconX + iconW, iconY + inset);
			app.vertex(iconX + iconW, iconY + iconH);
			app.vertex(iconX, iconY + iconH);
			app.endShape(PApplet.CLOSE);
		}

	}

}
