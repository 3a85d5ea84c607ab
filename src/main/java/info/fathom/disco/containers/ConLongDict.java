/*
 * Thread-safe tally of long counts per string key, backed by a ConcurrentHashMap so several
 * threads can add and merge at once.
 */
package info.fathom.disco.containers;

import java.util.concurrent.ConcurrentHashMap;

public class ConLongDict{

	ConcurrentHashMap<String, Long> 	map 		= new ConcurrentHashMap<>();

	public Iterable<String> keys(){
		return map.keySet();
	}

	public String[] keyArray(){
		return map.keySet().toArray(new String[0]);
	}

	public void add(String key, long value){
		// merge is atomic, so adds from several threads all count.
		map.merge(key, value, Long::sum);
	}

	public void increment(String key){
		add(key, 1);
	}

	/**
	 * Unboxing the null returned for a missing key throws NullPointerException, so check hasKey
	 * first.
	 */
	public long get(String key){
		return map.get(key);
	}

	public boolean hasKey(String key){
		return map.containsKey(key);
	}

	public void mergeFrom(ConLongDict another){
		for (String key : another.keys()){
			add(key, another.get(key));
		}
	}

	public int size() {
		return map.size();
	}
}
