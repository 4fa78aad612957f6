/*
 * Searches with SketchExecutor for a single Math call on int x and y that meets each example row,
 * and checks either the call found or that none is found.
 */
package ixronix.invocation.generator.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import ixronix.executor.SketchExecutor;

public class SketchInvocationGeneratorTest {

    /**
     * Searches for a call on Math from int x and int y, both required, to an int that meets each
     * example {x, y, result}.
     */
    private static boolean search(final SketchInvocationGenerator generator, final int[][] examples) {
        return SketchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                generator.reset();
                for (int[] e : examples) {
                    Object res;
                    try {
                        res = generator.getCandidateInvocation().invoke(new Object[] { e[0], e[1] });
                    } catch (Throwable t) {
                        // Wrapping the exception still fails the run, since execute treats any
                        // Throwable as a failed try.
                        throw new RuntimeException(t);
                    }
                    if (!res.equals(e[2]))
                        SketchExecutor.backtrack();
                }
            }
        });
    }

    private static SketchInvocationGenerator mathGenerator() {
        return new SketchInvocationGenerator(new Class<?>[] { Math.class }, new String[] { "x", "y" },
                new Class<?>[] { int.class, int.class }, Arrays.asList(0, 1), int.class);
    }

    @Test
    public void synthesizesOneCallFromExamples() {
        SketchInvocationGenerator generator = mathGenerator();

        // Both rows, 3, 5 to 5 and 9, 2 to 9, are met by max; the printed call names the inputs x
        // and y.
        assertTrue(search(generator, new int[][] { { 3, 5, 5 }, { 9, 2, 9 } }));
        assertEquals("java.lang.Math.max(x, y);", generator.getCandidateInvocation().toString());
    }

    @Test
    public void returnsFalseWhenNoCallMeetsTheExamples() {
        // The two rows give the same inputs different results, so no call can meet both.
        assertFalse(search(mathGenerator(), new int[][] { { 3, 5, 5 }, { 3, 5, 3 } }));
    }
}
