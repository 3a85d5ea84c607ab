/*
 * Counts how often word pairs occur, each keyed by one long built from the two words' dictionary
 * indices; Dictionary converts between words and indices in both directions. Two stream
 * constructors read the same layout, a count followed by a long key and an int frequency per
 * entry. One keeps only entries at or above a threshold, and the other keeps them all and ranks
 * each by read position. The write methods emit that layout sorted by count, highest first, and
 * close the stream they are given. String lookups split a pair at its space and return the
 * caller's default, or false, when either word is missing from the dictionary.
 */
package info.fathom.disco.containers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;
import processing.data.FloatDict;
import processing.data.IntDict;

public class PairFreqTable {

	/**
	 * Static, so these describe the last table loaded through the ranking constructor and are
	 * shared by every instance.
	 */
	public static int numPairs = 0;
	public static int pairsRead = 0;
	private Map<Long, Integer> pairs; 

	/**
	 * Filled only by the DataInputStream constructor without a threshold and null otherwise, so
	 * getPercentile needs a table loaded that way.
	 */
	private Map<Long, Float> percentile;


	//----------------------------------------------------------------
	public PairFreqTable() {
		pairs = new ConcurrentHashMap<>();
	}


	//----------------------------------------------------------------
	public PairFreqTable(int size) {
		pairs = new ConcurrentHashMap<>(size);
	}

	
	//----------------------------------------------------------------
	// also fills in the percentile of each pair by its read order
	public PairFreqTable(DataInputStream in) throws IOException {
		numPairs = in.readInt();
		pairs = new ConcurrentHashMap<>(numPairs);

		percentile = new ConcurrentHashMap<>(numPairs);
		pairsRead = 0;

		for (int i = 0; i < numPairs; i++) {
			long key = in.readLong();
			int freq = in.readInt();
			pairs.put(key, freq);
			// Rank is read position over the total: with 4 pairs they get 0, 0.25, 0.5 and 0.75,
			// so data written sorted by count gives 0 to the most frequent pair.
			percentile.put(key, (float)(i)/numPairs);
			pairsRead++;
		}
	}

	//----------------------------------------------------------------
	public PairFreqTable(DataInputStream in, int thresh) throws IOException {
		int size = in.readInt();
		pairs = new ConcurrentHashMap<>(size);
		
		for (int i = 0; i < size; i++) {
			long key = in.readLong();
			int value = in.readInt();
			// Entries below thresh are still read, which keeps the stream position right, but are
			// not stored.
			if (value >= thresh) {
				pairs.put(key, value);
			}
		}
	}


	//----------------------------------------------------------------
	public void write(DataOutputStream output) throws IOException {
		// Sorted by count, highest first; each "first second" key is turned back into its long
		// index before writing.
		IntDict dict = toSortedIntDict();
		int count = dict.size();
		output.writeInt(count);
		for (int i = 0; i < count; i++) {
			output.writeLong(getIndex(dict.key(i)));
			output.writeInt(dict.value(i));
		}
    output.flush();
    // Closes the caller's stream, so nothing else can be written to it afterwards.
    output.close();
	}


	//----------------------------------------------------------------
	public void write(PrintWriter writer) {
		IntDict dict = toSortedIntDict();
		dict.write(writer);
    writer.flush();
    writer.close();
	}


	//----------------------------------------------------------------
	public void write(DataOutputStream output, PrintWriter writer) throws IOException {
		IntDict dict = toSortedIntDict();
		int count = dict.size();
		output.writeInt(count);
		for (int i = 0; i < count; i++) {
			output.writeLong(getIndex(dict.key(i)));
			output.writeInt(dict.value(i));
		}
    output.flush();
    output.close();
    
    dict.write(writer);
    writer.flush();
    writer.close();
	}


	//----------------------------------------------------------------
	public void put(long paired, int value) {
		pairs.put(paired, value);
	}


	//----------------------------------------------------------------
	public void put(int firstIdx, int secondIdx, int value) {
		pairs.put(makeIndex(firstIdx, secondIdx), value);
	}

	public void put(String firstWord, String secondWord, int value) {
		int firstIdx = Dictionary.getIndex(firstWord);
		int secondIdx = Dictionary.getIndex(secondWord);
		put(firstIdx, secondIdx, value);
	}


	//----------------------------------------------------------------
	public void put(String pair, int value) {
		// Only the first two words are used, and a single word throws.
		String[] words = PApplet.split(pair, ' ');
		if (words.length < 2) {
			throw new IllegalArgumentException(pair + " is not a pair of words");
		}
		put(words[0], words[1], value);
	}


	//----------------------------------------------------------------
	public int getOrDefault(long paired, int otherwise) {
		return pairs.getOrDefault(paired, otherwise);
	}


	//----------------------------------------------------------------
	public int getOrDefault(int firstIdx, int secondIdx, int d) {
		return pairs.getOrDefault(makeIndex(firstIdx, secondIdx), d);
	}

	public int getOrDefault(String firstWord, String secondWord, int d) {
		// -9999 marks a word missing from the dictionary, so the lookup returns the default before
		// any key is built.
		int firstIdx = Dictionary.getIndex(firstWord, -9999);
		if (firstIdx == -9999) return d;
			
		int secondIdx = Dictionary.getIndex(secondWord, -9999);	
		if (secondIdx == -9999) return d;
		
		return getOrDefault(firstIdx, secondIdx, d);
	}


	//----------------------------------------------------------------
	public int getOrDefault(String pair, int d) {
		// Fewer than two space-separated words counts as absent.
		String[] words = pair.split(" ");
		if (words.length < 2) {
			return d;
		}
		return getOrDefault(words[0], words[1], d);
	}


	//----------------------------------------------------------------
	public boolean contains(int firstIdx, int secondIdx) {
		return pairs.containsKey(makeIndex(firstIdx, secondIdx));
	}	

	public boolean contains(String firstWord, String secondWord) {
		int firstIdx = Dictionary.getIndex(firstWord, -9999);
		if (firstIdx == -9999) return false;

		int secondIdx = Dictionary.getIndex(secondWord, -9999);
		if (secondIdx == -9999) return false;
		
		return contains(firstIdx, secondIdx);
	}

	
	//----------------------------------------------------------------
	public boolean contains(String pair) {
		String[] words = pair.split(" ");
		if (words.length < 2) {
			return false;
		}
		return contains(words[0], words[1]);
	}


	//----------------------------------------------------------------
	public int size() {
		return pairs.size();
	}


	//----------------------------------------------------------------
	// Returns a value between 0 and 1
	public float getPercentile(String pair) {
		// Looks up the rank set by the ranking constructor; a pair missing from that map falls
		// through to the -1 below.
		long index = getIndex(pair);
		if (index != -1) {
			Float pct = percentile.get(index);
			if (pct != null) {
				return pct;
			}
		}
		// -1 means the pair has no rank in this table.
		return -1;
	}

	//----------------------------------------------------------------
	public Set<Map.Entry<Long, Integer>> entrySet() {
		return pairs.entrySet();
	}

	
	//----------------------------------------------------------------
	public Set<Long> keySet() {
		return pairs.keySet();
	}
	
	
	//----------------------------------------------------------------
	public Collection<Integer> values() {
		return pairs.values();
	}
	
	
	//----------------------------------------------------------------
	public int get(long key) {
		// Unboxes the stored count directly, so the key should already be known to be present.
		return pairs.get(key);
	}

	
	//----------------------------------------------------------------
	public static long getIndex(String pair) {
		String[] words = PApplet.split(pair, ' ');
		return makeIndex(Dictionary.getIndex(words[0]),
			Dictionary.getIndex(words[1]));
	}


	//----------------------------------------------------------------
	private static long makeIndex(int first, int second) {
		// Packs two indices into one long: first 3 and second 5 give 3 × 2147483647 + 5 =
		// 6442450946.
		return ((long) first * Integer.MAX_VALUE) + second;
	}


	//----------------------------------------------------------------
	public static String getWords(long pairIndex) {
		return getFirstWord(pairIndex) + " " + getSecondWord(pairIndex);
	}


	//----------------------------------------------------------------
	public static String getFirstWord(long pairIndex) {
		// Division and modulo by Integer.MAX_VALUE undo makeIndex: 6442450946 gives first 3 with
		// remainder 5.
		int first = (int) (pairIndex / Integer.MAX_VALUE);
		return Dictionary.getWord(first);
	}


	//----------------------------------------------------------------
	public static String getSecondWord(long pairIndex) {
		int second = (int) (pairIndex % Integer.MAX_VALUE);
		return Dictionary.getWord(second);
	}

	
	//----------------------------------------------------------------
	public void addTo(FloatDict dict) {
		for (Map.Entry<Long, Integer> e : pairs.entrySet()) {
			// Keys become "first second" strings, and add sums into any count already in dict, so
			// several tables can be totalled into one.
			dict.add(getWords(e.getKey()), e.getValue());
		}
	}


	//----------------------------------------------------------------
	public IntDict toSortedIntDict() {
		IntDict dict = new IntDict(size());
		for (Map.Entry<Long, Integer> entry : entrySet()) {
			dict.set(getWords(entry.getKey()), entry.getValue());
		}
		// Sorted by value, highest first, which gives the write methods their order and the
		// ranking constructor its ranks.
		dict.sortValuesReverse(true);
		return dict;
	}
}
