package ixronix.invocation.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodUtils{
	/**
	 * Ids are static and never reset, so they are shared by every caller in the JVM.
	 */
	private static final Map<Object, Integer> methodIds = new HashMap<>();
	private static int nextId = 0;
	
	/**
	 * Return a list of method/constructor argument types including the object on which method invocated
	 * @param member: method/constructor object
	 */
	public static List<Class<?>> getArgumentTypes(Object member) {
		List<Class<?>> res = new ArrayList<>();
		if(member instanceof Method){
			Method m = (Method) member;
			for(Class<?> c: m.getParameterTypes())
				res.add(c);
		}
		if(member instanceof Constructor){
			Constructor<?> con = (Constructor<?>) member;
			for(Class<?> c: con.getParameterTypes())
				res.add(c);
		}
		// The receiver type is appended after the parameters, so for instance methods it is the
		// last hole.
		if(getInvokingObjectType(member) != null) 
			res.add(getInvokingObjectType(member));
		return res;
	}
    
	/**
	 * return the type on which we invoke the method, or null for static methods and constructors
	 */
	public static Class<?> getInvokingObjectType (Object member){
		if(member instanceof Method){
			Method m = (Method) member;
			if(!Modifier.isStatic(m.getModifiers()))
				return m.getDeclaringClass();
		}
		return null;
	}
	
	/**
	 * return the return type of a method or constructor
	 */
	public static Class<?> getReturnType(Object member){
		if(member instanceof Method){
			Method m = (Method) member;
			return m.getReturnType();
		}
		if(member instanceof Constructor){
			Constructor<?> con = (Constructor<?>) member;
			// A constructor yields its declaring class as its return type.
			return con.getDeclaringClass();
		}
		// Anything other than a Method or Constructor gives null.
		return null;
	}
	
	/**
	 * assign consecutive integer ids to different method
	 * id should start from zero
	 */
	public static int getMethodId(Object method){
		// The first new method gets 0, the next 1; equal objects keep their id.
		if(!methodIds.containsKey(method))
			methodIds.put(method, nextId++);
		return methodIds.get(method);			
	}
}
