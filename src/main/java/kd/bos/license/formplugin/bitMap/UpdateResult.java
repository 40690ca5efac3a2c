package kd.bos.license.formplugin.bitMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
  * Pairs two maps from user id to lists of integers, one for entries to remove and one for entries
  * to add, fixed when the object is constructed.
  */
 class UpdateResult {
	
	private final Map<Long, List<Integer>> toRemove;
	
	private final Map<Long, List<Integer>> toAdd;
	
	public UpdateResult(Map<Long, List<Integer>> toRemove, Map<Long, List<Integer>> toAdd) {
		// Both maps are copied and wrapped as unmodifiable, but the inner lists are shared with
		// the caller and can still be changed.
		this.toRemove = Collections.unmodifiableMap(new HashMap<Long, List<Integer>>(toRemove));
		this.toAdd = Collections.unmodifiableMap(new HashMap<Long, List<Integer>>(toAdd));
	}
	
	public Map<Long, List<Integer>> getToRemove() {
		return this.toRemove;
	}
	
	public Map<Long, List<Integer>> getToAdd() {
		return this.toAdd;
	}
}
