/*
 * Static helpers over class objects: a two-way map between primitives and their wrappers, void
 * included, an assignability test that also accepts boxing or unboxing of the source, an
 * immutability check and a counter that gives each distinct type a stable id. The maps are filled
 * once when the class loads, and the id counter is shared by all callers.
 */
package ixronix.invocation.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * helpers for primitive/wrapper mapping, assignability and immutability of types
 */
public class TypeUtils{
	private static final Map<Object, Integer> typeIds = new HashMap<>();
	private static int nextId = 0;
	private static final Map<Class<?>, Class<?>> primitiveTypeMap = new HashMap<>();
	private static Set<Class<?>> immutableClasses = new HashSet<>();
	
	static{
		primitiveTypeMap.put(boolean.class, Boolean.class);
		primitiveTypeMap.put(Boolean.class, boolean.class);
		primitiveTypeMap.put(byte.class, Byte.class);
		primitiveTypeMap.put(Byte.class, byte.class);
		primitiveTypeMap.put(char.class, Character.class);
		primitiveTypeMap.put(Character.class, char.class);
		primitiveTypeMap.put(short.class, Short.class);
		primitiveTypeMap.put(Short.class, short.class);
		primitiveTypeMap.put(int.class, Integer.class);
		primitiveTypeMap.put(Integer.class, int.class);
		primitiveTypeMap.put(long.class, Long.class);
		primitiveTypeMap.put(Long.class, long.class);
		primitiveTypeMap.put(float.class, Float.class);
		primitiveTypeMap.put(Float.class, float.class);
		primitiveTypeMap.put(double.class, Double.class);
		primitiveTypeMap.put(Double.class, double.class);
		primitiveTypeMap.put(void.class, Void.class);
		primitiveTypeMap.put(Void.class, void.class);
		
		immutableClasses.add(BigInteger.class);
		immutableClasses.add(BigDecimal.class);
		immutableClasses.add(String.class);
	}
	
	/**
	 * Returns true for wrapper classes too, because both directions of the mapping are keys, for
	 * example Integer as well as int.
	 */
	public static boolean isPrimitive(Class<?> type){
		return primitiveTypeMap.containsKey(type);
	}
	
	public static Class<?> transferPrimitiveType(Class<?> type){
		return primitiveTypeMap.get(type);
	}
	
	public static boolean canAssign(Class<?> to, Class<?> from) {
		// void matches only void.
		if (to == void.class || from == void.class) {
			//only note that types are not null
			return to == from;
		} else {
			if (to.isAssignableFrom(from)){
				return true;
			}else {
				// "to" is not necessaryly a Raw type
				if (isPrimitive(from)) {
					return to.isAssignableFrom(transferPrimitiveType(from));
				} else {
					return false; 
				}
			}
		}
	}
	
	public static boolean isImmutable(Class<?> type){
		// Primitives, wrappers including Void, enums and the listed classes count as immutable.
		if(type.isPrimitive() 
				||type.isEnum()
				||TypeUtils.isPrimitive(type)
				||immutableClasses.contains(type))
			return true;
		return false;
	}
	
	public static int getTypeId(Class<?> type){
		// Ids start at 0 and grow by one for each type not seen before, so a type keeps its id for
		// the life of the class.
		if(!typeIds.containsKey(type))
			typeIds.put(type, nextId++);
		return typeIds.get(type);
	}
}
