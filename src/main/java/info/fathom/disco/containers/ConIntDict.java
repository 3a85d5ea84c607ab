package info.fathom.disco.containers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts per string key; add accumulates onto any existing count.
 */
public class ConIntDict{

	ConcurrentHashMap<String, Integer> 	map 			= new ConcurrentHashMap<>();

	public Iterable<String> keys(){
		return map.keySet();
	}

	public Iterable<String> keysByValuesReverse(){
		// Sorts a snapshot of the keys taken now, highest count first; later additions are not
		// included.
		String[] keys = keyArray();
		Arrays.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return get(o2) - get(o1);
			}
		});

		// Fixed-size list backed by the sorted array.
		return Arrays.asList(keys);
	}

	public String[] keyArray(){
		return map.keySet().toArray(new String[0]);
	}

	public void add(String key, int value){
		// merge is atomic, so adds from several threads all count.
		map.merge(key, value, Integer::sum);
	}

	public void increment(String key){
		add(key, 1);
	}

	public int get(String key){
		// The key must be present: unboxing a missing entry throws NullPointerException.
		return map.get(key);
	}

	public boolean hasKey(String key){
		return map.containsKey(key);
	}

	/**
	 * Adds the other dictionary's counts onto these, key by key.
	 */
	public void mergeFrom(ConIntDict another){
		for (String key : another.keys()){
			add(key, another.get(key));
		}
	}

	public int size() {
		return map.size();
	}
}
