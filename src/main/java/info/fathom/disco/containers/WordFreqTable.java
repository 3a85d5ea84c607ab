/*
 * Holds per-word counts keyed by dictionary index in a concurrent map, and reads and writes them
 * as a binary dump: an int count followed by that many index/count int pairs. Counts are built
 * with increment or put, or loaded from a dump, and write sorts them by descending count through
 * toSortedIntDict, which turns indexes into words via Dictionary, before turning them back into
 * indexes. Only the one-argument stream constructor fills the percentile map, which getPercentile
 * reads. The static counters are shared by every instance and are reset by that constructor.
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

import processing.data.FloatDict;
import processing.data.IntDict;

public class WordFreqTable {

    /**
     * Set and advanced only by the one-argument stream constructor, so they reflect whichever
     * table was loaded that way most recently.
     */
    public static int numWords = 0;
    public static int wordsRead = 0;
    //Maps a word (represented by its int in the dictionary) to how often it occurred
    //in a given document
    private Map<Integer, Integer> words;
    //Maps a word (represented by its int in the dictionary) to its rank in the
    //dictionary (AKA its frequency in the corpus in comparison to other words)
    private Map<Integer, Float> percentile;

    /**
     * The percentile map stays null here, so getPercentile works only on tables loaded through the
     * one-argument stream constructor.
     */
    public WordFreqTable() {
        words = new ConcurrentHashMap<Integer, Integer>();
    }

    public WordFreqTable(DataInputStream input) throws IOException {
        numWords = input.readInt();
        words = new ConcurrentHashMap<Integer, Integer>(numWords);
        percentile = new ConcurrentHashMap<Integer, Float>(numWords);
        wordsRead = 0;
        for (int i = 0; i < numWords; i++) {
            int key = input.readInt();
            int freq = input.readInt();
            words.put(key, freq);
            // Percentile is position in the dump, so in a dump from write the most frequent word
            // gets 0.0; with 4 entries the values are 0, 0.25, 0.5 and 0.75.
            percentile.put(key, ((float) i / numWords));
            wordsRead++;
        }
    }

    //read from dump, keeping values that are >= thresh
    public WordFreqTable(DataInputStream in, int thresh) throws IOException {
        // Every pair is still read so the stream is consumed to its end, but only counts at or
        // above thresh are kept, so the map may end up smaller than size.
        int size = in.readInt();
        words = new ConcurrentHashMap<Integer, Integer>(size);
        for (int i = 0; i < size; i++) {
            int index = in.readInt();
            int value = in.readInt();
            if (value >= thresh) {
                words.put(index, value);
            }
        }
    }

    /**
     * Writes the format the stream constructors read, in descending count order, and closes the
     * stream, so it can be called only once per stream.
     */
    public void write(DataOutputStream output) throws IOException {
        IntDict dict = toSortedIntDict();
        int count = dict.size();
        output.writeInt(count);
        for (int i = 0; i < count; i++) {
            output.writeInt(Dictionary.getIndex(dict.key(i)));
            output.writeInt(dict.value(i));
        }
        output.flush();
        output.close();
    }

    public void write(PrintWriter writer) {
        IntDict dict = toSortedIntDict();
        dict.write(writer);
        writer.flush();
        writer.close();
    }

    /**
     * Writes the binary dump and then the text form of the same sorted dict, closing both outputs.
     */
    public void write(DataOutputStream output, PrintWriter writer) throws IOException {
        IntDict dict = toSortedIntDict();
        int count = dict.size();
        output.writeInt(count);
        for (int i = 0; i < count; i++) {
            output.writeInt(Dictionary.getIndex(dict.key(i)));
            output.writeInt(dict.value(i));
        }
        output.flush();
        output.close();
        dict.write(writer);
        writer.flush();
        writer.close();
    }

    public boolean contains(int key) {
        return words.containsKey(key);
    }

    public boolean contains(String term) {
        // Passes -1 as the fallback index for a term the dictionary lacks, which is then looked up
        // like any other key.
        if (contains(Dictionary.getIndex(term, -1))) {
            return true;
        }
        return false;
    }

    public int get(int key) {
        // Unboxing a missing key's null throws NullPointerException, so check contains first or
        // use getOrDefault.
        return words.get(key);
    }

    public void increment(int key) {
        // A key not yet present starts from 0, so its first increment stores 1.
        words.put(key, words.getOrDefault(key, 0) + 1);
    }

    public int getOrDefault(String key, int otherwise) {
        return words.getOrDefault(Dictionary.getIndex(key), otherwise);
    }

    public int getOrDefault(int index, int otherwise) {
        return words.getOrDefault(index, otherwise);
    }

    public void put(int key, int value) {
        words.put(key, value);
    }

    public float getPercentile(String word) {
        int index = Dictionary.getIndex(word);
        if (index != -1) {
            Float pct = percentile.get(index);
            if (pct != null) {
                return pct;
            }
        }
        // Returned both for a word the dictionary lacks and for one absent from the percentile
        // map.
        return -1.0f;
    }

    public Set<Map.Entry<Integer, Integer>> entrySet() {
        return words.entrySet();
    }
    
    public Set<Integer> keySet() {
        return words.keySet();
    }

    public Collection<Integer> values() {
        return words.values();
    }

    public int size() {
        return words.size();
    }

    /**
     * Adds onto any values already in dict, so calling it for several tables sums their counts per
     * word.
     */
    public void addTo(IntDict dict) {
        for (Map.Entry<Integer, Integer> entry : entrySet()) {
            dict.add(Dictionary.getWord(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Same accumulation as the IntDict version, with the counts stored as floats.
     */
    public void addTo(FloatDict dict) {
        for (Map.Entry<Integer, Integer> entry : entrySet()) {
            dict.add(Dictionary.getWord(entry.getKey()), entry.getValue());
        }
    }

    //builds a new IntDict of word counts, sorted by descending count, and returns it
    public IntDict toSortedIntDict() {
        IntDict outgoing = new IntDict(size());
        for (Map.Entry<Integer, Integer> e : entrySet()) {
            outgoing.set(Dictionary.getWord(e.getKey()), e.getValue());
        } // end for entries
        outgoing.sortValuesReverse(true);
        return outgoing;
    }
}
