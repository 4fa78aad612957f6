/*
 * Checks which types TypeUtils.canAssign treats as assignable and which inputs a TypeSequence
 * finds for a wanted type.
 */
package ixronix.invocation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TypeUtilsTest {

	@Test
	public void canAssignBoxesUnboxesAndWidensOnlyByReference() {
		// The first argument is the target: String goes to Object but not back, boxing works both
		// ways, int reaches Number through Integer, long does not take int, and void matches only
		// void.
		assertTrue(TypeUtils.canAssign(Object.class, String.class));
		assertTrue(TypeUtils.canAssign(Integer.class, int.class));
		assertTrue(TypeUtils.canAssign(Number.class, int.class));
		assertTrue(TypeUtils.canAssign(int.class, Integer.class));
		assertTrue(TypeUtils.canAssign(void.class, void.class));
		assertFalse(TypeUtils.canAssign(String.class, Object.class));
		assertFalse(TypeUtils.canAssign(long.class, int.class));
		assertFalse(TypeUtils.canAssign(Object.class, void.class));
		assertFalse(TypeUtils.canAssign(void.class, Object.class));
	}

	@Test
	public void typeSequenceFindsInputsByTheirSupertypesAndBoxedForm() {
		TypeSequence types = new TypeSequence(new Class<?>[] { int.class, String.class, Integer.class });

		// Indices into int, String, Integer: Integer and int each find 0 and 2, while Comparable
		// finds all three.
		assertEquals(Arrays.asList(0, 2), types.findCompatableType(Integer.class));
		assertEquals(Arrays.asList(0, 2), types.findCompatableType(int.class));
		assertEquals(Arrays.asList(0, 1, 2), types.findCompatableType(Object.class));
		assertEquals(Arrays.asList(0, 1, 2), types.findCompatableType(Comparable.class));
		assertEquals(Collections.emptyList(), types.findCompatableType(long.class));
		assertFalse(types.containsCompatableType(long.class));
	}
}
