/*
 * Indexes an array of types by every type each element can be used as: the element itself, all its
 * superclasses and interfaces, and for primitives and wrappers also the counterpart and its
 * supertypes. A lookup by a target type then returns the positions of elements assignable to it,
 * and iteration walks the array in order.
 */
package ixronix.invocation.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypeSequence implements Iterable<Class<?>>{
	private final Class<?>[] types;
	private final Map<Class<?>, List<Integer>> typeMap;
	
	private class It implements Iterator<Class<?>>{
		private int i = 0;
		public boolean hasNext() {
			if(i < types.length)
				return true;
			else return false;
		}

		public Class<?> next() {
			return types[i++];
		}	
	}
	
	/**
	 * put every type with its super(class+interface)CompatiableTypes in the sequence
	 */
	public TypeSequence(Class<?>[] types){
		this.types = types;
		this.typeMap = new HashMap<>();
		for(int i = 0; i < types.length; i++){
			// A fresh visited set per element keeps each index at most once per type, even when a
			// supertype is reached along several paths or through the wrapper.
			Set<Class<?>> visited = new HashSet<>();
			putType(types[i], i, visited);
			// For int this adds Integer and so also Number and Object; void has a counterpart but
			// is skipped.
			if(TypeUtils.isPrimitive(types[i]) && types[i] != void.class)
				putType(TypeUtils.transferPrimitiveType(types[i]), i, visited);
		}
	}
	
	private void putType(Class<?> type, int index, Set<Class<?>> visited){
		if(type == null || !visited.add(type))
			return;
		List<Integer> list = typeMap.get(type);
		if(list == null){
			list = new ArrayList<Integer>();
			typeMap.put(type, list);
		}
		// <type, types Index> mapping until arrive at java.lang.object
		list.add(index);
		putType(type.getSuperclass(), index, visited);
		for(Class<?> cls: type.getInterfaces())
			putType(cls, index, visited);
	}
	
	public int size(){
		return this.types.length;
	}
	
	public Class<?> get(int index){
		return this.types[index];
	}
	
	/** 
	 * return indexes of the types in the sequence that are compatible with parameter "type"
	 */
	public List<Integer> findCompatableType(Class<?> type) {
		// The returned list is the one held in the map; an unknown type yields a new empty list.
		if(typeMap.containsKey(type))
			return typeMap.get(type);
		return new LinkedList<Integer>();
	}
	
	public boolean containsCompatableType(Class<?> type){
		return typeMap.containsKey(type);
	}
	
	public Iterator<Class<?>> iterator() {
		return new It();
	}
}
