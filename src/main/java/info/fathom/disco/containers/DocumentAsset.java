/*
 * Holds one document's metadata and its word and pair frequency tables, reads and writes them as a
 * binary stream in a fixed field order, exports them as JSON, and answers search queries against
 * them. The binary constructor and write must stay in step: each field is read in exactly the
 * order write emits it, and null strings are stored as empty ones. Full text is not kept per
 * document but fetched on demand from one shared ZIP archive. initFullText must therefore run
 * before any full-text lookup, JSON export or context search, and shutdown closes that archive
 * afterwards.
 */
package info.fathom.disco.containers;

import info.fathom.disco.DiscoApp;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import processing.core.PApplet;
import processing.data.FloatDict;
import processing.data.IntDict;
import processing.data.StringList;

/**
 * Natural order is by stamp, so sorting a list of these puts documents in date order.
 */
public class DocumentAsset implements Comparable<DocumentAsset>{

	// ................................................................

	public int idNum;
	
	// external ID, also used for PubMed Central links
	public String objectId;

	// the year, month, and day format YYYYMMDD
	public int stamp;
	/**
	 * Split out of stamp by the stream constructor; handleLine and setYear change year alone and
	 * leave stamp as it was read.
	 */
	int year;
	int month;
	int day;

	public String title;
	public String filename;
	public String relativePath;
	public String journal;
	public String notes;

	public int wordCount;
	/**
	 * The word and pair tables are filled only by the stream constructor and stay null after
	 * DocumentAsset(int); setNumMatches and matchesPair check for null, while the other accessors
	 * need the tables to be set.
	 */
	WordFreqTable wordFreq;
	
	public int pairCount;
	PairFreqTable pairFreq;

	public StringList authors;
	public String tag;
	public String metaDataSource;
	
	public String privilege;


	// ................................................................

	static final int WORDS_EITHER_SIDE = 5;


	// ................................................................

	public int numMatches = 0;

	/**
	 * filterStatus holds one of these three values; in this class it is only initialised and
	 * printed.
	 */
	public static final int FILTERED_IN = 2;
	public static final int FILTERED_OUT = 1;
	public static final int FILTERED_NONE = 0;

	public int filterStatus = FILTERED_NONE;


	//----------------------------------------------------------------
	public DocumentAsset(int idNum) {
		this.idNum = idNum;
	}


	//----------------------------------------------------------------
	public DocumentAsset(DataInputStream in, int thresh) throws IOException {
		// The reads below must match write field for field; the id comes first because this(int)
		// needs it.
		this(in.readInt());
		objectId = nullIfEmpty(in.readUTF());
		stamp = in.readInt();
		// Example: stamp 20190315 splits into day 15, month 3 and year 2019; a blank day such as
		// 20190300 gives day 0.
		int remaining = stamp;
		day = remaining % 100; // lowest two digits
		remaining /= 100;
		month = remaining % 100; // next two digits
		remaining /= 100;
		year = remaining; // everything else
		title = nullIfEmpty(in.readUTF());
		filename = nullIfEmpty(in.readUTF());
		relativePath = nullIfEmpty(in.readUTF());
		journal = nullIfEmpty(in.readUTF());
		notes = nullIfEmpty(in.readUTF());

		wordCount = in.readInt();
		wordFreq = new WordFreqTable(in, thresh);
		
		// The pair table drops entries counted fewer than thresh times, so it can be smaller than
		// the stored list, while pairCount keeps the stored total that getSimilarity divides by.
		pairCount = in.readInt();
		pairFreq = new PairFreqTable(in, thresh);
		
		// authors actually on this document
		authors = readStringList(in);
		// include other metadata
		metaDataSource = nullIfEmpty(in.readUTF());

		privilege = nullIfEmpty(in.readUTF());
		
		tag = nullIfEmpty(in.readUTF());
	}


	//----------------------------------------------------------------
	public void write(DataOutputStream out, 
		IntDict words,
		IntDict pairs) throws IOException {

		// The words and pairs passed in are what gets saved, not this object's tables; every
		// string goes through emptyIfNull because writeUTF cannot take null.
		out.writeInt(idNum);
		out.writeUTF(emptyIfNull(objectId));
		out.writeInt(stamp);
		out.writeUTF(emptyIfNull(title));
		out.writeUTF(emptyIfNull(filename));
		out.writeUTF(emptyIfNull(relativePath));
		out.writeUTF(emptyIfNull(journal));
		out.writeUTF(emptyIfNull(notes));

		out.writeInt(wordCount);
		// Layout: an int count, then for each entry an int dictionary index and an int frequency.
		writeWordIndices(words, out);

		out.writeInt(pairCount);
		// Same layout with a long pair index in place of the int, which PairFreqTable's thresh
		// constructor reads back.
		writePairFreq(pairs, out);

		writeStringList(authors, out);
		out.writeUTF(emptyIfNull(metaDataSource));

		out.writeUTF(emptyIfNull(privilege));
		out.writeUTF(emptyIfNull(tag));
	}
	
	
  private static String nullIfEmpty(String what) {
    // Turns the empty strings that write stores for null back into null, so null survives a round
    // trip; a field that was really empty also comes back as null.
    return (what.length() == 0) ? null : what;
  }
  
  private static String emptyIfNull(String what) {
    return (what == null) ? "" : what;
  }


	//----------------------------------------------------------------
	public void writeJSON(PrintWriter writer) {
		// Exports this document's own tables, converted through toSortedIntDict.
		writeJSON(writer, wordFreq.toSortedIntDict(), 
			pairFreq.toSortedIntDict());
	}


	//----------------------------------------------------------------
	public void writeJSON(PrintWriter writer, IntDict words,
		IntDict pairs) {
		// Every attribute line ends in a comma and fullText comes last without one, so the object
		// stays well formed; null attributes are skipped, and numbers such as idNum are written as
		// quoted strings.
		writer.println("{");
		writeJSON(writer, "idNum", idNum);
		writeJSON(writer, "objectId", objectId);
		writeJSON(writer, "stamp", stamp);
		writeJSON(writer, "title", title);
		writeJSON(writer, "filename", filename);
		writeJSON(writer, "relativePath", relativePath);
		writeJSON(writer, "journal", journal);
		writeJSON(writer, "notes", notes);
		writeJSON(writer, "metaDataSource", metaDataSource);
		writeJSON(writer, "privilege", privilege);
		writeJSON(writer, "tag", tag);
		
		if (authors != null && authors.size() > 0) {
		  writer.println("  \"authors\": " + authors.toJSON() + ",");
		}
		
		writer.println("  \"words\": " + words.toJSON() + ",");
		writer.println("  \"pairs\": " + pairs.toJSON() + ",");
		
		// A document missing from the archive gets an empty full text.
		String[] fullText = getFullText();
		writer.format("  \"fullText\": \"%s\"%n", escapeJSON(fullText == null ? "" : PApplet.join(fullText, "\n")));
		
		writer.print("}");
		writer.flush();
	}


	//----------------------------------------------------------------
	// already println()ed with a line break
	private static void writeJSON(PrintWriter writer, String attr, Object o) {
		// Example: attr title with value He said "hi" prints "title": "He said \"hi\"", followed
		// by a comma.
		if (o != null) {
			writer.format("  \"%s\": \"%s\",%n", attr, escapeJSON(o.toString()));
		}
	}
	
	
	/**
	 * Builds the escaped text one char at a time; a null entry gives an empty string.
	 */
	static private String escapeJSON(String entry) {
	  StringBuilder outgoing = new StringBuilder();
    if (entry != null) {
      for (char c : entry.toCharArray()) {
        // Escape quote characters
        if (c == '"') {
          outgoing.append("\\\"");
        // Escape backslashes
        } else if (c == '\\') {
          outgoing.append("\\\\");
        // Catch special characters (such as linebreaks from PDF text)
        } else if (c < 32 || c > 127) {
          outgoing.append("\\u" + PApplet.hex(c));
        } else {
          outgoing.append(c);
        }
      }
    }
    return outgoing.toString();
	}


	//----------------------------------------------------------------
	private static void writeWordIndices(IntDict dict, DataOutputStream out) throws IOException {
		out.writeInt(dict.size());
		for (String key : dict.keys()) {
			// The dictionary index stands in for the word, so the stream stores numbers instead of
			// strings.
			int idx = Dictionary.getIndex(key);
			out.writeInt(idx);
			int value = dict.get(key);
			out.writeInt(value);
		}
	}


	//----------------------------------------------------------------
	private static void writePairFreq(IntDict dict, DataOutputStream out) throws IOException {
		out.writeInt(dict.size());
		for (String key : dict.keys()) {
			long idx = PairFreqTable.getIndex(key);
			out.writeLong(idx);
			int value = dict.get(key);
			out.writeInt(value);
		}
	}


	//----------------------------------------------------------------
	private static void writeStringList(StringList list, DataOutputStream out) throws IOException {
		// A null list is stored as an empty one, so readStringList returns a list and not null.
		if (list != null) {
			out.writeInt(list.size());
			for (String key : list) {
				out.writeUTF(key);
			}

		} else {
			out.writeInt(0);
		}
	}


	//----------------------------------------------------------------
	private static StringList readStringList(DataInputStream in) throws IOException {
		int length = in.readInt();
		StringList outgoing = new StringList(length);
		for (int i = 0; i < length; i++) {
			String str = in.readUTF();
			outgoing.append(str);
		}
		return outgoing;
	}


	//----------------------------------------------------------------
	void handleLine(String line) {
		// A blank line is only reported; it then returns at the colon check, like any other line
		// without a colon.
		if (line.length() == 0) PApplet.println("*** unexpected blank line received ***");
		if (line.indexOf(":") == -1) return;

		// Splits at the first colon only, so the value of "Title: Part 1: Intro" keeps its later
		// colon.
		int splitIndex = line.indexOf(":");
		String[] pieces = { line.substring(0, splitIndex), line.substring(splitIndex + 1) };

		int yr;
		String value = PApplet.trim(pieces[1]);
		// Keys are case-sensitive and unrecognised keys are ignored.
		switch (pieces[0]) {
		case "Title":
			setTitle(value);
			break;
		case "Journal":
			setJournal(value);
			break;
		case "Year":
			// A year that does not parse is reported and stored as -1.
			yr = -1;
			try {
				yr = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				PApplet.println("**Year reported as " + value);
			}
			setYear(yr);
			break;
		case "Notes":
			setNotes(value);
			break;
		}
	}


	//----------------------------------------------------------------
	void setYear(int year) {
		this.year = year;
	}


	//----------------------------------------------------------------
	public int getYear() {
		return year;
	}


	//----------------------------------------------------------------
	public int getMonth() {
		return month;
	}


	//----------------------------------------------------------------
	void setTitle(String title) {
		this.title = title;
	}


	//----------------------------------------------------------------
	public boolean isPubMed() {
		// Returns false for a null source because the constant is the receiver of equals.
		return DiscoApp.METADATA_SOURCE_PMC_XML.equals(metaDataSource);
	}


	//----------------------------------------------------------------
	public String getDisplayName() {
		// PubMed documents always show their filename; others show their title when one is set.
		return (title != null && !isPubMed()) ? title : filename;
	}


	//----------------------------------------------------------------
	void setJournal(String journal) {
		this.journal = journal;
	}


	//----------------------------------------------------------------
	void setNotes(String notes) {
		this.notes = notes;
	}


	//----------------------------------------------------------------
	void setMonth(int month) { this.month = month; }


	//----------------------------------------------------------------
	public float getSimilarity(String term) {
		// Gives the term's share of the document: a word's count over wordCount, or a pair's count
		// over pairCount. Example: a word seen 3 times in a 200-word document gives 0.015. Any
		// space makes the term a pair lookup.
		boolean singleWord = term.indexOf(' ') == -1;
		if (singleWord) {
			float freq = getWordFreq(term, -1);
			if (freq != -1) {
				return freq / (float)wordCount;
			}
		} else {
			float freq = getPairFreq(term, -1);
			if (freq != -1) {
				return freq / (float)pairCount;
			}
		}
		// Returns -1 if the term is not present
		return -1;
	}


	//----------------------------------------------------------------
	public boolean hasTerm(String term) {
		// As in getSimilarity, a space sends the term to the pair table.
		boolean singleWord = term.indexOf(' ') == -1;
		if (singleWord) {
			return wordFreq.contains(term);
		}
		return pairFreq.contains(term);
	}


	//----------------------------------------------------------------
	// {
	//----------------------------------------------------------------

	public WordFreqTable getWordFreqTable() {
		return wordFreq;
	}


	public void addWordFreqTo(IntDict dict) {
		wordFreq.addTo(dict);
	}


	public void addWordFreqTo(FloatDict dict) {
		wordFreq.addTo(dict);
	}


	public int getWordFreq(int index, int otherwise) {
		return wordFreq.getOrDefault(index, otherwise);
	}


	public int getWordFreq(String what, int otherwise) {
		return wordFreq.getOrDefault(what, otherwise);
	}


	//----------------------------------------------------------------
	// }
	//----------------------------------------------------------------

	//----------------------------------------------------------------
	// {
	//----------------------------------------------------------------

	public PairFreqTable getPairFreqTable() {
		return pairFreq;
	}


	public void addPairFreqTo(FloatDict dict) {
		pairFreq.addTo(dict);
	}

	
	public int getPairFreq(String what, int otherwise) {
		return pairFreq.getOrDefault(what, otherwise);
	}
	
	//----------------------------------------------------------------
	// }
	//----------------------------------------------------------------


	//----------------------------------------------------------------
	public boolean matchesTerm(int idx) {
		// Performs the same test as matchesIndex, by dictionary index.
		return wordFreq.contains(idx);
	}

	boolean matchesIndex(int idx) {
		return wordFreq.contains(idx);
	}


	//----------------------------------------------------------------
	public boolean matchesPair(String filterString) {
		// An empty table returns false without splitting the string.
		if (pairFreq == null || pairFreq.size() == 0) {
			return false;
		}
		return pairFreq.contains(filterString);
	}


	//----------------------------------------------------------------
	public void checkMatchAndSetHighlight(String searchTerm,
		boolean hasSpace) {

		// An empty term clears the count instead of matching everything.
		if (searchTerm.length() > 0) {
			setNumMatches(searchTerm, hasSpace);

		} else {
			numMatches = 0;
		}
	}


	//----------------------------------------------------------------
	public void checkMatchAndSetHighlight(int searchIdx) {
		// -1 means there is no search index and clears the count.
		if (searchIdx == -1) {
			numMatches = 0;

		} else {
			setNumMatches(searchIdx);
		}
	}


	//----------------------------------------------------------------
	void setNumMatches(String searchTerm, 
		boolean hasSpace) {
		// Reset first so the previous search's count never carries over.
		numMatches = 0;
		// A pair frequency takes priority; metadata is counted only when the term has no space or
		// the pair is absent.
		if (hasSpace && pairFreq != null) {
			numMatches = pairFreq.getOrDefault(searchTerm, 0);
		}

		// Each exact, case-sensitive match adds one: a term equal to one listed author and to the
		// journal gives 2.
		if (numMatches == 0) {
			for (String auth : authors) {
				if (searchTerm.equals(auth)) {
					numMatches++;
				}
			}
			if (searchTerm.equals(tag)) {
				numMatches++;
			}

			if (searchTerm.equals(journal)) {
				numMatches++;
			}
		}
	}


	//----------------------------------------------------------------
	void setNumMatches(int searchIdx) {
		// The count is the word's frequency in this document, or 0 when it is absent.
		numMatches = 0;
		if (wordFreq != null && wordFreq.contains(searchIdx)) {
			numMatches = wordFreq.get(searchIdx);
		}
	}


	//----------------------------------------------------------------
	public static String indexableText(String text) {
		// lowercase with typographic apostrophes made plain,
		// the canonical form used for searching
		return text.toLowerCase().replace('\u2019', '\'');
	}


	//----------------------------------------------------------------
	public StringList getMatchesInContext(String searchTerm, int maxMatches) {
		StringList matchesInContext = new StringList();
		
		// Null means the archive has no text for this path, which leaves the list empty.
		String[] lines = getFullText(relativePath);
		// Lines are joined with spaces so the snippet window counts words across line breaks.
		String text = (lines != null) ? PApplet.join(lines, " ") : null;

		if (text != null) {
			// The search runs on the lowercased copy while snippets are cut from the original text
			// at the same offsets, so searchTerm must already be in indexable form.
			String indexText = indexableText(text);
			int lastIndex = 0;

			// Stops after maxMatches snippets or once no further hit exists.
			while (matchesInContext.size() < maxMatches && lastIndex != -1) {
				lastIndex = indexText.indexOf(searchTerm, lastIndex);

				if (lastIndex != -1) {
					// Searching resumes at the end of the window, so a second hit inside one
					// snippet is not reported on its own.
					lastIndex = addMatchToList(matchesInContext, text, lastIndex);
				}
			}
		}
		return matchesInContext;
	}


	//----------------------------------------------------------------
	static private int addMatchToList(StringList matchList, String text, int matchIndex) {
		// Walks back until it has passed WORDS_EITHER_SIDE spaces or reached the start, giving
		// about five words of context before the match.
		int start = matchIndex;
		int spaceCounter = 0;
		while (start > 0 && spaceCounter < WORDS_EITHER_SIDE) {
			start--;
			if (text.charAt(start) == ' ') {
				spaceCounter++;
			}
		}

		int stop = matchIndex;
		spaceCounter = 0;
		// The forward scan stops at the fifth space or the last character; substring leaves out
		// the char at stop, and trim removes the leading space.
		while (stop < text.length()-1 && spaceCounter < WORDS_EITHER_SIDE) {
			stop++;
			if (text.charAt(stop) == ' ') {
				spaceCounter++;
			}
		}

		matchList.append(PApplet.trim(text.substring(start, stop)));
		// Returned so the caller resumes its search after this snippet.
		return stop;
	}


	//----------------------------------------------------------------
	static public String originalRootDir = "";
	public void openOriginalDocument(boolean fullText) {
		// The text copy is opened in addition to the original file, not instead of it, and only when
		// the archive holds the document.
		String[] text = fullText ? getFullText(relativePath) : null;
		if (text != null) {
			try {
				// The text copy goes to a temporary file, which the system's default application
				// then opens.
				File tempFile = File.createTempFile("disco", ".txt");
				PApplet.saveStrings(tempFile, text);
				PApplet.launch(new String[] { tempFile.getAbsolutePath() });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File docFile = new File(originalRootDir, relativePath);
		if (docFile.exists()) {
			try {
				PApplet.launch(new String[] { docFile.getAbsolutePath() });

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (isPubMed()) {
			try {
				// This lookup only probes for a network; an UnknownHostException skips the browser
				// silently. objectId supplies the PMC article number in the link.
				InetAddress.getByName("www.google.com");
				Desktop.getDesktop().browse(new URI("https://www.ncbi.nlm.nih.gov/pmc/articles/PMC" + this.objectId + "/"));
			} catch (UnknownHostException e) {
				// no internet connection
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Neither a local file nor a PubMed record exists, so only an error line is printed.
			System.err.format("Could not open %s from %s%n", relativePath, originalRootDir);
		}
	}
	

	//----------------------------------------------------------------
	static private Map<String, ZipEntry> fullTextLookup = new ConcurrentHashMap<>();
  /**
   * Left open after initFullText because getFullText reads entries from it; shutdown closes it.
   */
  static private ZipFile fullTextZip;


  public static int getDocumentCount() {
    // Counts archive entries, not loaded documents.
    return fullTextLookup.size();
  }
  
  
	//----------------------------------------------------------------
	public static void initFullText(File file) {
		// A missing file adds nothing to the lookup, so getFullText finds no entries.
		if (file.exists()) {
			try {
				fullTextZip = new ZipFile(file);

				Enumeration<? extends ZipEntry> entries = fullTextZip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// name is x/xxxxxxxx.txt, built from the hex hash of the path
					fullTextLookup.put(entry.getName(), entry);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public String getFullTextPath() {
	  return getFullTextPath(relativePath);
	}
	
	
	public static String getFullTextPath(String path) {
	  // Example: a hash printed as 1a2b3c4d gives 1/1a2b3c4d.txt, with the first hex digit naming
	  // the folder.
	  String hash = Integer.toHexString(path.hashCode());
	  return hash.charAt(0) + "/" + hash + ".txt";
	}


	//----------------------------------------------------------------
	public String[] getFullText() {
		return getFullText(this.relativePath);
	}

	public static String[] getFullText(String path) {
		try {
			// Logs and returns null when the archive has no entry; an IOException is printed and
			// also gives null.
			ZipEntry entry = fullTextLookup.get(getFullTextPath(path));
			if (entry != null) {
				return PApplet.loadStrings(fullTextZip.getInputStream(entry));
			} else {
			  System.err.println("No full text ZIP entry found for " + path + " " + getFullTextPath(path));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	//----------------------------------------------------------------
	static public void shutdown() {
		try {
			// Does nothing when initFullText never opened an archive.
			if (fullTextZip != null) {
				fullTextZip.close();
			}
		} catch (IOException ioe) {
			PApplet.println("error closing the zip file", ioe);
		}
	}


	//----------------------------------------------------------------
	public void print() {
		PApplet.println("ID Number = " + idNum);
		PApplet.println("File name = " + filename);
		PApplet.println("Object ID = " + objectId);
		PApplet.println("Date stamp = " + stamp);
		PApplet.println("Year = " + year);
		PApplet.println("Month = " + month);
		PApplet.println("Day = " + day);
		PApplet.println("Title = " + title);
		PApplet.println("pathName = " + relativePath);
		PApplet.println("Journal = " + journal);
		PApplet.println("Notes = " + notes);
		PApplet.println("Word count = " + wordCount);
		PApplet.println("Word freqs = " + wordFreq);
		PApplet.println("Pair count = " + pairCount);
		PApplet.println("Pair freqs = " + pairFreq);
		PApplet.println("Authors = " + authors);
		PApplet.println("Metadata source = " + metaDataSource);
		PApplet.println("Privilege? " + privilege);
		PApplet.println("Match count = " + numMatches);
		PApplet.println("Filter status = " + filterStatus);
		PApplet.println("Tags = " + tag);
	}


	//----------------------------------------------------------------
	public String toString() {
		return title;
	}

	/**
	 * Because stamp is YYYYMMDD, the numeric difference follows date order, and equal stamps
	 * compare as 0.
	 */
	@Override
	public int compareTo(DocumentAsset o) {
		// Simple, oldest first; some stamps are equal
		// (because of blank months or days)
		return stamp - o.stamp;
	}
}
