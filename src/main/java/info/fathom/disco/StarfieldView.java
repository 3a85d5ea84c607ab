package info.fathom.disco;

import info.fathom.disco.animated.AniInt;
import info.fathom.disco.animated.AniPos;
import info.fathom.disco.containers.DocumentAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.IntDict;
import processing.data.StringList;

public class StarfieldView extends View {

	//Containers
  Map<Integer, AssetDot> idToDot = new HashMap<Integer, AssetDot> (); //get a dot from an id
	List<AssetDot> assetDots = new ArrayList<AssetDot> (); //list of all dots
	DocumentAsset hoveredAsset; //asset of currently hovered dot
	DocumentAsset lastOpened;
	AssetDot hoveredDot; // currently hovered dot

	boolean hoverLeft;

	/**
	 * Marks that no dot is hovered.
	 */
	static final int ID_NULL_VALUE = -9999;
  int prevHoveredId = ID_NULL_VALUE;

	//Constants
	final float baselineDotSize;
	final float privilegedDotSize;
	float dotSpacing; // in multiples of the dot area

	//Clusters variables
	StringList galaxyNames = new StringList(); //(tracked from FilterController callback so that it is always up to date)
	Map<String,List<AssetDot>> galaxyNameToDots = new HashMap<String,List<AssetDot>>(); //get dots from galaxy name
	Map<String,float[]> galaxyPos = new HashMap<String,float[]>(); //in cartesian coordinates
	Map<String,Float> galaxyRadius = new HashMap<String,Float>(); //radii of galaxies
  static final int MAX_GALAXY_RADIUS = 100;
  static final int GROUPING_TIMEOUT = 500; //limit how many times we go through the animate-clusters loop
	static final int NUM_MATCHES_CUTOFF = 100; // number of matches we have to have to trigger auto dot opacity

	// Grouping variables
	boolean dotsNeedGrouping = false; // flag for when to group the dots into clusters
	String galaxySearchTerm = ""; //search term that produced the current visualization

	int galaxyMidX; //keeps track of centre of galaxy column

	// Non-clustered assets variables
	AniInt nonGalaxyDotNum = new AniInt(0, 0, 0.2f, 0, true);
	int maxVisibleNonClusteredDots = 0;
	int nonGalaxyDotsRightMargin = -60;

	static final int INITIAL_FRAMES_TO_WAIT = 25;
	int framesSinceInitialAnim = 0;
	boolean initialAnimationStarted = false;
	boolean initialGroupingDone = false;

	final int DOTS_GRAPH_END_Y;

	StarfieldView(Explorer explorer, int x, int y, int w, int h, List<DocumentAsset> docAssets) {

		super(explorer, x, y, w, h, true);

		baselineDotSize = 6f;
		privilegedDotSize = baselineDotSize * 1.5f;
		dotSpacing = 1.4f;
		galaxyMidX = viewX + (w/2) -50;
		galaxyPos = new HashMap<String,float[]>();
		setClusterPos();

		// create dots from assets
		for (int i = 0; i < docAssets.size(); i++) {
		  // Start positions ignore viewX and are snapped without animation.
		  float dotX = app.random(10, DiscoApp.WIDTH - 10);
		  float dotY = app.random(viewY - 10, viewY - 10 + viewH);
		  AssetDot d = new AssetDot(dotX, dotY, docAssets.get(i));
		  assetDots.add(d);
		  idToDot.put(docAssets.get(i).idNum, d);
			d.setTargetPos(dotX, dotY, false);
		}

		DOTS_GRAPH_END_Y = viewY + viewH;
	}

	void addToClusterNames(String clusterName){
		galaxyNames.append(clusterName);
		dotsNeedGrouping = true;
		for(AssetDot d : assetDots){
  		d.needsTargetColorUpdate = true;
  	}
		app.filterController.handleNewState();
	}

	void removeFromClusterNames(String clusterName){
		StringList newClusterNames = new StringList();
	  // Drops every copy of the name, not only the first.
	  for(String s : galaxyNames){
		  if(! s.equals(clusterName)) newClusterNames.append(s);
		}
		galaxyNames = newClusterNames;
		dotsNeedGrouping = true;
  	for(AssetDot d : assetDots){
  		d.needsTargetColorUpdate = true;
  	}
		app.filterController.handleNewState();
	}

	/**
	 * Keeps the caller's list object rather than a copy.
	 */
	void setGalaxyNames(StringList galaxyNames, String galaxySearchTerm){ // this is called to make sure we are in sync with Filter controller
		this.galaxyNames = galaxyNames;
		this.galaxySearchTerm = galaxySearchTerm;
		dotsNeedGrouping = true;
	}


	/*
	set position for clusters: cartesian x, y. Inits positions to 0.
	*/
	void setClusterPos() {

	  galaxyPos.clear();
		galaxyRadius.clear();

		for (String key : galaxyNames) {
	    float posArray[] = new float[2];
	    galaxyPos.put(key, posArray);
	    galaxyRadius.put(key, 0f);
	  }
	}


	void dotsToInit() {
		for(AssetDot d : assetDots) {
			d.toInitPos();
		}
	}

	/*
	Arrange dots into spiral clusters
	Warning: This is computationally expensive! So avoid calling on the fly while browsing
	*/
	private void setDotsToClusters() {

    // set each dot position to target position in its galaxy
		int nonClustDot = 0;

		//setup map of clusters for each dot, re-init
    galaxyNameToDots.clear();

		Set<String> clusterNames = galaxyPos.keySet();
		for (String key : clusterNames) {
      galaxyNameToDots.put(key, new ArrayList<AssetDot>());
    }
    boolean singleCluster = (clusterNames.size() == 1);

		// For each dot, find out what its most similar cluster is
		int visibleNonClusteredDotCt = 0;
		List<DocumentAsset> docsToCluster = null;

		// Only searched matches are regrouped. All other dots keep their previous targets.
		if(app.hasSearchTerm()) docsToCluster = app.searchController.matchedBySearch;
		else docsToCluster = app.assets;

    for (DocumentAsset doc : docsToCluster) {
			// Every doc grouped here must have a dot made in the constructor, or the next line
			// throws.
			AssetDot d = idToDot.get(doc.idNum);
			DocumentAsset asset = d.asset;
      // The empty name collects dots with no positive similarity to any cluster. Every loop below
      // skips it via length() > 0.
      String closestName = "";
  		float closestSim = -1f;
  		for (String key : clusterNames) {
  			// Only the " " cluster that update() adds when there are no names matches every dot
  			// unconditionally.
  			if (singleCluster && key.equals(" ")){
  				//If there is only the matchall cluster
  				closestName = key;
  				closestSim = 1f;
  				break;
  			}
        float sim = asset.getSimilarity(key);
        // -1 means no similarity. On equal scores the first key found wins, and HashMap key order
        // is unspecified.
        if (sim != -1f && sim>closestSim) {
          closestName = key;
          closestSim = sim;
        }
  		}


			List<AssetDot> closestList = galaxyNameToDots.get(closestName);
      if(closestList == null){ //like the empty name used for dots that are in no cluster
        closestList = new ArrayList<AssetDot>();
        galaxyNameToDots.put(closestName, closestList);
      }
      closestList.add(d);

			// Arrange non-clustered dots.
      if(closestName.equals("")){
				nonClustDot++;
				float y = app.random(viewY, viewY+viewH);
				float minX, maxX;
				if (visibleNonClusteredDotCt < maxVisibleNonClusteredDots) {
					float minXCurve = (PApplet.sq(PApplet.abs(viewH/2 + 40 - y) * 0.03f));
					minX = DiscoApp.WIDTH - nonGalaxyDotsRightMargin - (minXCurve);
					maxX = DiscoApp.WIDTH;
					visibleNonClusteredDotCt++;
				 } else {
					 minX = 2*app.width/app.aspect + baselineDotSize * 2 + 1;
					 maxX = minX + 50;
				 }
        float x = app.random(minX, maxX);

        // make sure we don't move the dot if we already have
        if (d.inInitPos || d.inCluster || d.pos.x > DiscoApp.WIDTH){
          d.setTargetPos(x, y, true);
  				d.inCluster = false;
  				d.inInitPos = false;
  			}

        // The first position a dot ever gets becomes its init position. toInitPos() returns it
        // there.
        if (!d.initPosSet) d.setInitPos(x, y, false, false);

        d.setOversizedFalse();
      }
    }

		//Compute the radii for the clusters
		for(String clusterName : galaxyNameToDots.keySet()) {
			if(clusterName.length() > 0) {
				List<AssetDot> theseDots = galaxyNameToDots.get(clusterName);
		    int numDots = theseDots.size();
				float dotDiam = baselineDotSize;
		    float dotArea = PApplet.PI * PApplet.sq(dotDiam/2);
		    float dotAreaFudged = dotArea * dotSpacing; //allow for some spacing
		    float largeArea = dotAreaFudged * numDots;
		    // Worked example with baselineDotSize 6 and dotSpacing 1.4: radius = sqrt(12.6 *
		    // numDots). 100 dots give about 35.5 px, and the 100 px cap is reached from 794 dots.
		    float largeRadius = PApplet.sqrt(largeArea/PApplet.PI);

		    if (largeRadius > MAX_GALAXY_RADIUS) largeRadius = MAX_GALAXY_RADIUS;
		    galaxyRadius.put(clusterName, largeRadius);
			}
		}

		//Construct the movement update loop
    List<GalaxyMover> galaxyMovers = new ArrayList<GalaxyMover>();
    int iterCount = 0;
    int finishedGalaxies = 0;

    // Load the movers with initial positions
    int galaxyCount = 0;
    for(String galaxyName : galaxyNameToDots.keySet()) {
			if(galaxyName.length() > 0) {
		    // gTheta uses galaxyPos.size(), which must be read before galaxyPos is cleared below.
		    // Movers start on a 10 px circle around galaxyMidX because coincident galaxies would
		    // get a zero direction from normalize() and never push apart.
		    float gTheta = PApplet.TWO_PI/galaxyPos.size();
		    float gx = galaxyMidX + PApplet.cos(gTheta * galaxyCount) * 10;
		    float gy = (viewY + viewH/2) + PApplet.sin(gTheta * galaxyCount) * 10;
		    galaxyMovers.add(new GalaxyMover(galaxyName, gx, gy, galaxyRadius.get(galaxyName)));
		    galaxyCount++;
			}
     }
    // From here galaxyPos holds only the movers' final positions. Every non-empty key of
    // galaxyNameToDots got a mover, so the hover lookup in update() always finds a position.
    galaxyPos.clear();

    // Main animation loop
    while (finishedGalaxies < galaxyMovers.size() && iterCount < GROUPING_TIMEOUT) {

      finishedGalaxies = 0;
      updateMovers(galaxyMovers);
      iterCount++;
      for (GalaxyMover g : galaxyMovers) {
				if (! g.stillMoving) finishedGalaxies++;
			}
    }

		//Translate the cluster final positions into regular data
    for (GalaxyMover g : galaxyMovers) {
			if(g.title.length() > 0) {
	      float pos[] = {g.pos.x, g.pos.y};
	      galaxyPos.put(g.title, pos);
			}
    }

		// Arrange the clustered dots using the cluster positions
		for(String clusterName : galaxyNameToDots.keySet()) {
			if(clusterName.length() > 0) {
				List<AssetDot> theseDots = galaxyNameToDots.get(clusterName);
		    int numDots = theseDots.size();
				float dotDiam = baselineDotSize;
		    float dotArea = PApplet.PI * PApplet.sq(dotDiam/2);
		    float dotAreaFudged = dotArea * dotSpacing; //allow for some spacing
		    float largeArea = dotAreaFudged * numDots;
		    float largeRadius = PApplet.sqrt(largeArea/PApplet.PI);

				boolean thisClusterOversized = false;
				if (largeRadius > MAX_GALAXY_RADIUS) {
					thisClusterOversized = true;
					largeRadius = MAX_GALAXY_RADIUS;
		      //taller version dots
		      largeArea = PApplet.PI * PApplet.sq(largeRadius);
		      // Capped clusters shrink their dots to share the capped area. For 1000 dots: area
		      // π*10000/1000 ≈ 31.4, sqrt(31.4/π) ≈ 3.16, times 1.5 ≈ 4.74, which is below
		      // baseline 6.
		      dotArea = largeArea/numDots;
		      dotDiam = PApplet.sqrt(dotArea/PApplet.PI);
					dotDiam *= 1.5f;
		    }

		    float[] pos = galaxyPos.get(clusterName);
		    // Equal area per dot along a golden-angle spiral spaces dots evenly. The last dot sits
		    // at sqrt((n-1)/n) of largeRadius, so every dot stays inside the galaxy.
		    float smallArea = largeArea / numDots; //flatten area down to total area for varying radii
		    for (int i = 0; i < numDots; i++) {
		      float angle = i * Explorer.GOLDEN_ANGLE;
		      float cumulativeArea = (smallArea * i);
		      float spiralRadius = PApplet.sqrt(cumulativeArea/PApplet.PI);
		      float x = pos[0] + PApplet.cos(angle) * spiralRadius;
		      float y = pos[1] + PApplet.sin(angle) * spiralRadius;

		      // Dot 0 has spiral radius 0 and would sit exactly on the centre, so it is shifted
		      // right by one dot diameter.
		      if (i == 0){ //for a given galaxy, make sure at least one dot is in it
		        x = x + dotDiam;
		      }

		      AssetDot d = theseDots.get(i);
		      d.setTargetPos(x, y, true);

		      d.inCluster = true;
		      d.inInitPos = false;

		      if (! d.initPosSet) d.setInitPos(x, y, true, thisClusterOversized);

					if (thisClusterOversized) d.setOversizedTrue(dotDiam);
				  else d.setOversizedFalse();
		    }

			}
    }

		initialAnimationStarted = true; //note that the body of this animation is in the regular draw loop

		if (app.filterController != null) {
			app.filterController.starfieldFilter.setButtonFieldPositions(galaxyPos, galaxyRadius);

			IntDict clusterCounts = new IntDict();
			// Counts dots by hasTerm, not by group, so one dot can count toward several terms.
			for (String term : galaxyNameToDots.keySet()) {
				int total = 0;
				for (List<AssetDot> list : galaxyNameToDots.values()) {
					for (AssetDot dot : list) {
						if (dot.asset.hasTerm(term)) total++;
					}
				}
				clusterCounts.set(term, total);
			}
			app.filterController.starfieldFilter.setClusterCounts(clusterCounts);
		}
		nonGalaxyDotNum.setTarget(nonClustDot);
		// Colours depend on inCluster and inOversizedCluster, so they are refreshed only after
		// every dot has its new placement.
		triggerColorUpdateAllDots();

	}//end set dots to clusters

	public void resetNonClusteredDotCt() {
		nonGalaxyDotNum.setTarget(0);
	}

	public void updateNonClusteredDotCt() {

  	int nonClustDot = 0;
		List<DocumentAsset> docsToCount = null;
		if(app.hasSearchTerm()) docsToCount = app.searchController.matchedBySearch;
		else docsToCount = app.assets;

		for(int i = 0; i < docsToCount.size(); i++) {
			DocumentAsset d = docsToCount.get(i);
			if (d.filterStatus == FilterController.SEARCH_MATCH || d.filterStatus == FilterController.SEARCH_MATCH_SELECT) {
				AssetDot dot = idToDot.get(d.idNum);
				// Only matched dots outside any cluster are counted.
				if(!dot.inCluster) nonClustDot++;
			}
		}

		nonGalaxyDotNum.setTarget(nonClustDot);
	}

	@Override
	public void draw() {

		//Initial animation to space out the dots
		if(!initialGroupingDone && galaxyNames != null && galaxyNameToDots != null && galaxyPos != null && galaxyRadius != null && initialAnimationStarted) {
			framesSinceInitialAnim++;
			// initialGroupingDone turns true 26 frames after the first grouping. Dots draw as soon
			// as grouping has started.
			if(framesSinceInitialAnim > INITIAL_FRAMES_TO_WAIT) {
				initialGroupingDone = true;
			}
		}

		if(initialGroupingDone || initialAnimationStarted) {

			// Draw the dots
			app.noStroke();
			for (AssetDot dot : assetDots) {
				dot.draw();
			}

			// Draw the number of unclustered assets
			if(nonGalaxyDotNum.get() > 0) {
				float moreX = 1170;
				float moreY = viewY + viewH - 40;
				app.fill(app.TEXT_COLOR_PRIM);
				app.noStroke();
				app.textFont(app.largeFont, 22f);
				app.textAlign(PApplet.RIGHT);
				int nonGalaxyCount = nonGalaxyDotNum.get();
				app.text(PApplet.nfc(nonGalaxyCount), moreX, moreY - 18);

				app.textFont(app.captionFont);
				app.textSize(11);
				app.textLeading(14);
				String moreLabel;
				if(app.hasSearchTerm()) moreLabel = (nonGalaxyCount == 1) ? "more match" : "more matches";
				else moreLabel = (nonGalaxyCount == 1) ? "more document" : "more documents";
	  		moreLabel = moreLabel + "\nnot in clusters";
				app.text(moreLabel, moreX, moreY);
			}

			if (galaxyPos.keySet().size() > 0) {
				app.textSize(14);
				app.noStroke();
			}
		} else {
			app.drawLoadingScreen();
		}
	}

	@Override
	public void update() {

		nonGalaxyDotNum.update();
		String searchTerm = app.getSearchTerm();
		// Grouping waits until this view, the app and the filter list agree on the search term.
		// dotsNeedGrouping stays set until then.
		if (dotsNeedGrouping && galaxySearchTerm.equals(searchTerm)
					&& searchTerm.equals(app.filterController.searchTermForList)) {
			// This list may be the one passed to setGalaxyNames, so the append also changes the
			// caller's list.
			if(galaxyNames.size() == 0) galaxyNames.append(" "); // Add default cluster for dots that match everything
			// Must run first: setDotsToClusters takes its cluster names from galaxyPos keys.
			setClusterPos();
			setDotsToClusters();
			dotsNeedGrouping = false;
		}

		for (AssetDot d : assetDots) {
			// Hoverable must be current before the hover search, since getDistanceSquared depends
			// on it.
			d.updateHoverable();
			d.updatePos();
		}

		//find the hovered dot if there is one. only one can be hovered over at a time, so this could get complicated if dots are overlapping

		boolean hoveredAssetChange = false;

		if(!app.filterController.starfieldFilter.listHovered) {

			// Find the dot under the mouse
			float mx = app.mx();
			float my = app.my();

			AssetDot closestDot = null;
			for (String galaxyName : galaxyNameToDots.keySet()) {

				if(galaxyName.length() > 0) {
					float galaxyX = galaxyPos.get(galaxyName)[0];
					float galaxyY = galaxyPos.get(galaxyName)[1];
					float xdist = mx - galaxyX;
					float ydist = my - galaxyY;

					// The 30 px minimum keeps tiny galaxies hoverable. The break means the first
					// galaxy containing the mouse wins, in map order.
					float radius = PApplet.max(galaxyRadius.get(galaxyName), 30); // galaxy radius, at least 30
					if(xdist * xdist + ydist * ydist < radius*radius) {
						// True when the galaxy's right edge plus 520 px would pass x = 1280.
						hoverLeft = (galaxyX + radius + 500 + 20 > DiscoApp.WIDTH);
						List<AssetDot> dots = galaxyNameToDots.get(galaxyName);
						// Non-hoverable dots report 10000, above this 225, so they are never
						// picked.
						float closestDistanceSquared = 225; // 15 px from mouse, square it
						for(AssetDot dot : dots) {
							float d = dot.getDistanceSquared(mx, my);
							if(d < closestDistanceSquared) {
								closestDistanceSquared = d;
								closestDot = dot;
							}
						}
						break;
					}
				}
			}

			if(hoveredDot != closestDot) {
				if (hoveredDot != null) { // turn off hover on previous dot
					hoveredDot.setUnhovered();
				}
				if (closestDot != null) {
					app.hoveredElementCode = app.HOVER_ARTICLE;
					closestDot.setHovered();
					hoveredAsset = closestDot.asset;
					prevHoveredId = closestDot.asset.idNum;
				} else {
					hoveredAsset = null;
					prevHoveredId = ID_NULL_VALUE;
				}
				hoveredDot = closestDot;
				hoveredAssetChange = true;
			}
		} else if(hoveredDot != null) {
  		hoveredDot.setUnhovered();
  		hoveredAsset = null;
  		prevHoveredId = ID_NULL_VALUE;
  		hoveredAssetChange = true;
			hoveredDot = null;
  	}

		// Runs after hover resolution because updateTargetColor compares against hoveredDot.
		for (AssetDot d : assetDots) {
			if(d.needsTargetColorUpdate) {
				d.updateTargetColor();
			}
			d.updateColorInterp();
		}
		// The hoverbox is told only when the hovered dot changes, including to null.
		if(hoveredAssetChange) {
			app.hoverbox.setAsset(hoveredAsset);
		}
	}


	public void triggerColorUpdateAllDots() {
		for(AssetDot d : assetDots) {
			d.needsTargetColorUpdate = true;
		}
	}

	//open doc or do nothing when you click while hovering a dot
  @Override
  public void mousePress(int mouseButton) {
  	// Repeated clicks on the same asset open it once. It opens again only after another asset has
  	// been opened.
  	if(hoveredAsset != null && lastOpened != hoveredAsset){
			hoveredAsset.openOriginalDocument(mouseButton == PApplet.RIGHT);
			lastOpened = hoveredAsset;
		}
  }

	//on keypress, flag the dots for regrouping once the search results are registered by the starfield
  @Override
  public void keyPress(char key, int keyCode) {
  	// Any key regroups, except the meta key alone while there is no search term.
  	if (app.hasSearchTerm() || keyCode != java.awt.event.KeyEvent.VK_META) {
      dotsNeedGrouping = true;
    }
  }

	/*******************************************************************
	INNER CLASS
	********************************************************************/
	class AssetDot {
		AniPos pos;
		float initX;
		float initY;
		boolean inCluster = false;
		boolean inInitPos = true;
		boolean inOversizedCluster = false;

		float size;
		float sizePixels;
		int color;
		int colorTarget;
		int colorBase;
		float colorProg = 1;
		final static float COLOR_SPEED = 0.2f;

		int colorDelay;
		int colorDelayCountdown;

		boolean hoverable;

		DocumentAsset asset;
		boolean needsTargetColorUpdate = true;
		boolean initPosSet = false;

		// a dot in the space
		AssetDot(float x, float y, DocumentAsset asset) {

			// Random delay (0 to 14 frames) and speed keep dots from moving in lockstep.
			int delay = PApplet.floor(app.random(0, 15));
			float speed = app.random(0.06f, 0.12f);
			pos = new AniPos(x, y, speed, delay);
			this.asset = asset;
	    setSize(baselineDotSize);
			// Placeholder until setInitPos. Check initPosSet rather than these values.
			initX = -9999;
			initY = -9999;

			color = app.DIM_COLOR;
			colorBase = color;
			colorTarget = color;
		}

		void setInitPos(float x, float y, boolean clustered, boolean oversized) {
			initX = x;
			initY = y;
			inCluster = clustered;
			inOversizedCluster = oversized;
			initPosSet = true;
		}

		void toInitPos() {
	    inInitPos = true;
	    // Re-applies the current size for dots that belonged to an oversized cluster.
	    if (inOversizedCluster) setOversizedTrue(size);
	    else setOversizedFalse();
	    needsTargetColorUpdate = true;
	    setTargetPos(initX, initY, true);
		}

		void setTargetPos(float x, float y, boolean animate) {

			if(animate) pos.setTarget(x, y);
			else pos.setHard(x, y, true);
		}

		void updatePos() {

			if(pos.isActive()) {
				pos.update();
			}
		}

		void updateHoverable() {
			hoverable = (inCluster && (asset.filterStatus == FilterController.SEARCH_MATCH_SELECT
					|| asset.filterStatus == FilterController.SEARCH_MATCH));
		}

		void setHovered() {
			needsTargetColorUpdate = true;
		}

		void setUnhovered() {
			needsTargetColorUpdate = true;
		}

		/*
		Returns the square of the distance of this dot from the given point if the dot is hoverable. Otherwise returns a large value.
		*/
		float getDistanceSquared(float mx, float my) {
			if(hoverable) return (PApplet.sq(mx - pos.x) + PApplet.sq(my - pos.y));
			else return 10000;
		}

		private void updateColorInterp() {

			if (colorDelayCountdown > 0) {
				colorDelayCountdown--;
			} else if (colorProg < 1) {
				// Steps of 0.2 finish a fade in 5 frames.
				colorProg += COLOR_SPEED;
				if (colorProg > 1) {
					colorProg = 1;
				}
				color = app.lerpColor(colorBase, colorTarget, colorProg);
			}
		}

		private void setSize(float newSize){

			size = newSize;
			sizePixels = app.scalePixels(newSize);

		}

		private void setOversizedFalse() {
			if ( asset.privilege == null ) {
				setSize(baselineDotSize);
			} else {
				setSize(privilegedDotSize);
			}
			inOversizedCluster = false;
		}

		private void setOversizedTrue(float newSize) {

			setSize(newSize);
			inOversizedCluster = true;
	  }


		private void setTargetColor(int newColorTarget) {

			if (newColorTarget != colorTarget) {
				colorProg = 0;
				// Fades restart from the colour currently shown, so a target change mid-fade does
				// not jump.
				colorBase = color;
				colorTarget = newColorTarget;
				colorDelayCountdown = colorDelay;
			}
		}

		void updateTargetColor() {

			int newColorTarget = 0;
			// color the dots
			if ( this == hoveredDot ) {
				newColorTarget = app.HILITE_COLOR;
			} else if ( asset.filterStatus == FilterController.SEARCH_MATCH_SELECT ) {
				newColorTarget = app.NORM_COLOR_MAX;
			} else if ( app.hasSearchTerm() && asset.numMatches <= 0 ) {
				newColorTarget = app.color( app.DIM_COLOR, 255 );

			} else if ( asset.privilege != null ) {
				newColorTarget = app.privilegePalette.get( asset.privilege );
			} else {
				// Example: 30 matches in 1000 words gives 0.03, which is not above 0.03, so the
				// middle shade. A wordCount of 0 gives Infinity or NaN, which fall to MAX and MIN
				// respectively.
				float pct = (float) asset.numMatches / asset.wordCount;
				int lerped = 0;
				if( !app.hasSearchTerm() ) {
					lerped = app.NORM_COLOR_MAX;
				} else if(pct > 0.03) {
					lerped = app.NORM_COLOR_MAX;
				} else if(pct > 0.015) {
					lerped = app.lerpColor(app.NORM_COLOR_MIN, app.NORM_COLOR_MAX, 0.5f);
				} else {
					lerped = app.NORM_COLOR_MIN;
				}
				int opac = 255;
				if (asset.filterStatus == FilterController.SEARCH_MATCH_SELECT || asset.filterStatus == FilterController.SEARCH_MATCH) {
					if(inCluster) {
						opac = 255;
						if(inOversizedCluster) {
							lerped = app.NORM_COLOR_MAX;
						}
					} else {
						if(nonGalaxyDotNum.getTarget() < maxVisibleNonClusteredDots) opac = 100;
						else opac = 30;
					}
				} else {
					// Dots outside the filter are fully transparent.
					opac = 0;
				}
				newColorTarget = app.color( lerped, opac );
			}

			if (newColorTarget != colorTarget) {
				setTargetColor(newColorTarget);
			}
			needsTargetColorUpdate = false;
		}


		void draw() {

			app.fill(color, 180);
			// A baseline dot of 6 draws 3.9 px wide.
			float d = size * 0.65f;
			app.ellipse(pos.x, pos.y, d, d);
		}
	}


	/*******************************************************************
	UTIL FUNCTIONS
	********************************************************************/


 /*
 Applies each galaxy pressure on each other *and* then applies all the resulting pressure on them all at once, after the for loop.
 */
  static void updateMovers(List<GalaxyMover> galaxies) {
   for (GalaxyMover g : galaxies) {
     g.attractGalaxies(galaxies);
   }
   for (GalaxyMover g : galaxies) {
     g.applyVelocity();
   }
  }
  /********* UTIL CLASS *****************/
	/*
	CLASS GalaxyMover
	Pushes overlapping galaxies apart until they stop moving.
	*/
  class GalaxyMover {
    PVector pos;
    PVector velocity;
    String title;
    float radius; //distance term
    /**
     * Gap kept between galaxy edges, in pixels.
     */
    static final float MARGIN = 60f;
    boolean stillMoving = true;

    /*
    Pass coordinates and radius, as well as a plain text label
    */
    GalaxyMover(String title, float posX, float posY, float radius) {
      pos = new PVector(posX, posY);
      this.title = title;
      velocity = new PVector(0, 0);
      this.radius = radius;
    }

    /*
    Applies this galaxy's push to every galaxy in the list.
    */
    void attractGalaxies(List<GalaxyMover> galaxies) {
      for (GalaxyMover g : galaxies) {
        attract(g);
      }
    }

    /*
    Pushes the given galaxy away from this one if they are closer than their radii plus the margin.
    */
    void attract(GalaxyMover galaxy) {
      PVector d = PVector.sub(galaxy.pos, pos);   // Calculate direction of force
      float distance = d.mag();   // Distance between objects
      // Also runs against itself. The zero vector stays zero, so that push adds nothing. Each
      // overlapping neighbour adds a unit push, about 1 px per step.
      if (distance < radius + galaxy.radius + MARGIN) {
        d.normalize();
				galaxy.velocity.add(d);

      }
    }

    void applyVelocity() {

      PVector newPos = PVector.add(pos, velocity);
      // stillMoving is taken from the unclamped step, before the edge checks below. Each axis is
      // clamped on its own, so a galaxy blocked on x can still slide on y.
      stillMoving = (PApplet.abs(pos.dist(newPos)) != 0);
      if (newPos.x >= viewX + radius && newPos.x <= viewX + viewW - radius) {
        pos.x = newPos.x;
      }
      if (newPos.y >= viewY + radius && newPos.y <= viewY + viewH - radius) {
        pos.y = newPos.y;
      }
			// Velocity is reset after every step so pushes never build up. updateMovers computes
			// all pushes before moving anyone, so galaxy order does not change the result.
			velocity.x = 0;
			velocity.y = 0;
    }

    void draw() { // Draws the galaxy outline
      app.noFill();
      app.stroke(0xFFFF0000);
      app.strokeWeight(2);
      app.ellipse(pos.x, pos.y, radius * 2, radius * 2);

    }

  }
}
