/*
 * Searches for one call on Math from two int inputs, x and y, that maps each example pair to its
 * third number, and prints it. It then writes a one-line Node class to a temporary file and parses
 * a list sketch with a condition hole and a block hole. It runs the two hole visitors over that
 * sketch, with a recorder built on the file, and prints the rewritten unit.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import ixronix.executor.SketchExecutor;
import ixronix.frontend.ast.SketchHoleRecorder;
import ixronix.frontend.ast.visitor.AssignBlockVisitor;
import ixronix.frontend.ast.visitor.InvocationVisitor;
import ixronix.invocation.generator.single.SketchInvocationGenerator;
import ixronix.invocation.invoc.Invocation;

/**
 * Synthesizes one call from two input/output examples, then instruments a small sketch.
 */
public class Example {
	public static void main(String[] args) throws IOException {
		final SketchInvocationGenerator generator = new SketchInvocationGenerator(
				new Class<?>[] { Math.class }, new String[] { "x", "y" },
				new Class<?>[] { int.class, int.class }, Arrays.asList(0, 1), int.class);
		// Rows are {x, y, result}: 3, 5 gives 5 and 9, 2 gives 9, which Math.max(x, y) meets.
		final int[][] examples = { { 3, 5, 5 }, { 9, 2, 9 } };
		boolean found = SketchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				generator.reset();
				Invocation invocation = generator.getCandidateInvocation();
				for (int[] e : examples) {
					try {
						if (!invocation.invoke(new Object[] { e[0], e[1] }).equals(e[2]))
							SketchExecutor.backtrack();
					} catch (Throwable t) {
						// A call that throws is a failed try too.
						SketchExecutor.backtrack();
					}
				}
			}
		});
		System.out.println(found ? generator.getCandidateInvocation() : "no call found");

		File node = File.createTempFile("Node", ".java");
		node.deleteOnExit();
		try (FileWriter w = new FileWriter(node)) {
			w.write("class Node { Node next; int value; }");
		}
		HashMap<String, File> library = new HashMap<String, File>();
		library.put("demo.Node.java", node);

		CompilationUnit cu = JavaParser.parse("class List {\n"
				+ "  Node head;\n"
				+ "  void insert(int x) {\n"
				+ "    Node n = new Node();\n"
				+ "    int y = x;\n"
				+ "    if (IxroNix.COND(x)) {\n"
				+ "      IxroNix.BLOCK(Node.class);\n"
				+ "    }\n"
				+ "  }\n"
				+ "}\n");
		SketchHoleRecorder recorder = new SketchHoleRecorder(library);
		// The invocation visitor runs before the assign-block visitor, the same order the
		// instrumentation tests use.
		new InvocationVisitor().visit(cu, recorder);
		new AssignBlockVisitor().visit(cu, recorder);
		System.out.println(cu);
	}
}
