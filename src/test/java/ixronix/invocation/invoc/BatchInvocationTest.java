/*
 * Builds call sequences with BatchInvocation.Builder, runs them on list and x, and checks the
 * result, the return type and the printed code.
 */
package ixronix.invocation.invoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BatchInvocationTest {
    private static final Object[] ARGS = { new ArrayList<Integer>(Arrays.asList(1, 2, 3)), 1 };

    /** copy = new ArrayList(list); reverse(copy); idx = copy.indexOf(x) */
    private static BatchInvocation.Builder reverseCopyAndLookUp() throws Exception {
        // Parameter and receiver ids count list as 0, x as 1, then each result, so copy is 2;
        // receiver -1 marks the static reverse call.
        return new BatchInvocation.Builder(new String[] { "list", "x" })
                .addConstructorInvocation(ArrayList.class.getConstructor(Collection.class), new int[] { 0 }, "copy")
                .addMethodInvocation(Collections.class.getMethod("reverse", List.class), new int[] { 2 }, -1, "r")
                .addMethodInvocation(ArrayList.class.getMethod("indexOf", Object.class), new int[] { 1 }, 2, "idx");
    }

    @Test
    public void runsAndPrintsASequenceThatUsesEarlierResults() throws Throwable {
        BatchInvocation batch = reverseCopyAndLookUp().setReturnId(2).build();

        // Reversing [1, 2, 3] gives [3, 2, 1], where 1 sits at index 2; the reverse acts on the
        // copy, so ARGS[0] stays [1, 2, 3].
        assertEquals(2, batch.invoke(ARGS));
        assertEquals(Arrays.asList(1, 2, 3), ARGS[0]);
        assertEquals(int.class, batch.getReturnType());
        assertEquals("java.util.ArrayList copy = new java.util.ArrayList(list);\n"
                + "java.util.Collections.reverse(copy);\n"
                + "int idx = copy.indexOf(x);\n"
                + "return idx;\n", batch.toString());
    }

    @Test
    public void aVoidOrMissingReturnIdGivesAVoidBatch() throws Throwable {
        // Return ids count calls, so 2 was indexOf; 1 is the void reverse call and 3 matches none
        // of the three calls.
        for (int returnId : new int[] { 1, 3 }) {
            BatchInvocation batch = reverseCopyAndLookUp().setReturnId(returnId).build();

            assertEquals(void.class, batch.getReturnType());
            assertNull(batch.invoke(ARGS));
            assertEquals(-1, batch.toString().indexOf("return"));
        }
    }

    @Test
    public void rethrowsTheCallsOwnException() throws Throwable {
        BatchInvocation batch = new BatchInvocation.Builder(new String[] { "list", "x" })
                .addMethodInvocation(ArrayList.class.getMethod("get", int.class), new int[] { 1 }, 0, "e")
                .setReturnId(0).build();
        try {
            // get(5) on an empty list throws IndexOutOfBoundsException from the call itself.
            batch.invoke(new Object[] { new ArrayList<Integer>(), 5 });
            fail();
        } catch (IndexOutOfBoundsException e) {
            // the call's own exception, not InvocationTargetException
        }
    }
}
