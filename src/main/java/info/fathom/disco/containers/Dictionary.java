/*
 * Keeps one global two-way mapping between words and integer indexes, giving each unseen word the
 * next index in first-seen order. All access goes through static methods on a single instance;
 * save writes the word count and then each word in index order, and init reads that layout back
 * into a fresh instance, so each word keeps its position as its index.
 */
package info.fathom.disco.containers;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;

public class Dictionary
		implements Serializable{

	protected static Dictionary			instance			= new Dictionary();

	private List<String>				indexToWords		= Collections
			.synchronizedList(new ArrayList<String>());
	private Map<String, Integer>		wordsToIndex		= new ConcurrentHashMap<String, Integer>();

	protected Dictionary(){}

	public static void save(File f) throws IOException{
		instance.saveImpl(f);
	}

	private void saveImpl(File f) throws IOException{
		DataOutputStream stream = new DataOutputStream(
				new BufferedOutputStream(PApplet.createOutput(f)));
		stream.writeInt(indexToWords.size());
		for (String word : indexToWords)
			stream.writeUTF(word);
		stream.flush();
		stream.close();
	}

	public static void init(File f) throws IOException{
		try (DataInputStream dis = new DataInputStream(PApplet.createInput(f))) {
			int numWords = dis.readInt();
			instance = new Dictionary();
			for (int i = 0; i < numWords; ++i){
				String word = dis.readUTF();
				instance.indexToWords.add(word);
				instance.wordsToIndex.put(word, i);
			}
		}
	}

	/**
	 * Synchronized so the check and the append happen together; without it two threads could give
	 * the same new word two indexes.
	 */
	private synchronized int getIndexImpl(String word){
		if (wordsToIndex.containsKey(word))
			return wordsToIndex.get(word);
		int newIndex = indexToWords.size();
		indexToWords.add(word);
		wordsToIndex.put(word, newIndex);
		return newIndex;

	}

	public static int getIndex(String word){
		return instance.getIndexImpl(word);
	}

	/**
	 * Looks up without adding, returning otherwise for an unknown word.
	 */
	public static int getIndex(String word, int otherwise){
		Integer value = instance.wordsToIndex.get(word);
		return value == null ? otherwise : value;
	}

	public static String getWord(int index){
		return instance.indexToWords.get(index);
	}

	public static List<String> getWords(){
		return instance.indexToWords;
	}

}
