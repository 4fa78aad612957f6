/*
 * Rejects a fixed set of methods by plain set membership. A shared default instance is filled once
 * at class load with the public methods Thread itself declares, Object's notify and wait
 * overloads, and File methods that create, delete or rename files, plus every public File method
 * named with a "set" prefix. isValid accepts anything that was never added.
 */
package ixronix.invocation.validator.single;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class BlackListMethodValidator implements MethodValidator {
	/**
	 * Shared instance filled by the static block below; later addMethodToBlackList calls on it
	 * affect every user.
	 */
	public final static BlackListMethodValidator defaultBlackListValidator;
	static {
		defaultBlackListValidator = new BlackListMethodValidator();
		// getMethods also returns inherited public methods, so the declaring-class check keeps
		// only those Thread declares itself, leaving Object methods allowed.
		for (Method m : Thread.class.getMethods()) {
			if (m.getDeclaringClass() == Thread.class) {
				defaultBlackListValidator.addMethodToBlackList(m);
			}
		}
		// One try covers every lookup: if a getMethod call throws, the entries after it are never
		// added and the exception is only printed.
		try {
			defaultBlackListValidator.addMethodToBlackList(Object.class.getMethod("notify"));
			defaultBlackListValidator.addMethodToBlackList(Object.class.getMethod("notifyAll"));
			defaultBlackListValidator.addMethodToBlackList(Object.class.getMethod("wait"));
			defaultBlackListValidator.addMethodToBlackList(Object.class.getMethod("wait", long.class));
			defaultBlackListValidator.addMethodToBlackList(Object.class.getMethod("wait", long.class, int.class));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("renameTo", File.class));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("delete"));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("createNewFile"));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("createTempFile", String.class, String.class, File.class));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("createTempFile", String.class, String.class));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("mkdirs"));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("mkdir"));
			defaultBlackListValidator.addMethodToBlackList(File.class.getMethod("deleteOnExit"));
			// Each public File method whose name starts with "set" is added, with each overload as
			// its own entry.
			for (Method m : File.class.getMethods()) {
				if (m.getName().startsWith("set")) {
					defaultBlackListValidator.addMethodToBlackList(m);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys compare by equals, and Method equality covers declaring class, name, parameter and
	 * return types, so a Method looked up again still matches.
	 */
	private Set<Object> blacklistedMethods = new HashSet<Object>();

	public void addMethodToBlackList(Object m) {
		blacklistedMethods.add(m);
	}

	@Override
	public boolean isValid(Object m) {
		return !blacklistedMethods.contains(m);
	}
}
