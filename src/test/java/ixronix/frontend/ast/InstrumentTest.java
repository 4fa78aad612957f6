/*
 * Checks how InvocationVisitor and then AssignBlockVisitor rewrite IxroNix holes in a parsed
 * sketch. Each test parses one sketch and runs both visitors with a fresh SketchHoleRecorder, over
 * a library whose one file declares Node with a Node field next and an int field value. It then
 * looks for substrings of the printed unit. The recorder stays in a field so tests can count its
 * assign holes.
 */
package ixronix.frontend.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import ixronix.frontend.ast.visitor.AssignBlockVisitor;
import ixronix.frontend.ast.visitor.InvocationVisitor;

public class InstrumentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SketchHoleRecorder recorder;

	private String instrument(String sketch) throws IOException {
		// TemporaryFolder.newFile fails when the name already exists, so instrument can run only
		// once per test.
		File node = folder.newFile("Node.java");
		FileWriter w = new FileWriter(node);
		w.write("class Node { Node next; int value; }");
		w.close();
		HashMap<String, File> library = new HashMap<String, File>();
		library.put("demo.Node.java", node);

		CompilationUnit cu = JavaParser.parse(sketch);
		recorder = new SketchHoleRecorder(library);
		new InvocationVisitor().visit(cu, recorder);
		new AssignBlockVisitor().visit(cu, recorder);
		// Collapsing whitespace to single spaces lets the expected strings ignore the printer's
		// line breaks and indentation.
		return cu.toString().replaceAll("\\s+", " ");
	}

	@Test
	public void instrumentsASketch() throws IOException {
		String out = instrument("class L { Node head; void f(int x) { Node n = null; int y = x;"
				+ " if (IxroNix.COND(x)) { IxroNix.BLOCK(Node.class); } } }");

		// Before the if, locals n and y are copied into fields. COND keeps its argument and also
		// gets the values, their names and id 0, while the block hole becomes a _BLOCK0_ call that
		// gets Node.class and id 0.
		assertTrue(out, out.contains("{ _n_ = n; _y_ = y; } if (IxroNix.COND(x, new Object[] { n, y },"
				+ " new String[] { \"n\", \"y\" }, 0)) { _BLOCK0_(IxroNix.BLOCK(Node.class, 0)); }"));
		assertTrue(out, out.contains("Node _n_; int _y_;"));
		assertTrue(out, out.contains("void _assign0_(List<SymbolicCandidate> stmts, int i) {"));
		// The switch lists the Node-typed targets: field head, the copy _n_, and the next field of
		// each; value is an int and gets no case.
		assertTrue(out, out.contains("Node rhs = (Node) current.getRHS(); switch(current.getLHS_ID()) {"
				+ " case 0: head = rhs; break ; case 1: _n_ = rhs; break ;"
				+ " case 2: head.next = rhs; break ; case 3: _n_.next = rhs; break ; }"));
	}

	@Test
	public void numbersHolesPerKind() throws IOException {
		// Ids count per kind: the two BLOCK holes get 0 and 1, the EXP hole 0, and the two COND
		// holes 0 and 1, as the asserts below expect.
		String out = instrument("class L { void f() { int y = 0; IxroNix.BLOCK(Node.class); IxroNix.EXP(y);"
				+ " if (IxroNix.COND(y)) { } IxroNix.BLOCK(Node.class); IxroNix.COND(); } }");

		assertTrue(out, out.contains("_BLOCK0_(IxroNix.BLOCK(Node.class, new Object[] { y }, new String[] { \"y\" }, 0));"));
		assertTrue(out, out.contains("IxroNix.EXP(y, new Object[] { y }, new String[] { \"y\" }, 0);"));
		assertTrue(out, out.contains("if (IxroNix.COND(y, new Object[] { y }, new String[] { \"y\" }, 0))"));
		assertTrue(out, out.contains("_BLOCK1_(IxroNix.BLOCK(Node.class, new Object[] { y }, new String[] { \"y\" }, 1));"));
		assertTrue(out, out.contains("IxroNix.COND(new Object[] { y }, new String[] { \"y\" }, 1);"));
		assertEquals(2, recorder.getAssignHoles().size());
	}

	@Test
	public void instrumentsHolesInWhileAndNestedBlocksOnce() throws IOException {
		String out = instrument("class L { void f() { if (true) { IxroNix.BLOCK(Node.class); }"
				+ " while (IxroNix.COND()) { Node k = null; IxroNix.EXP(); } } }");

		assertTrue(out, out.contains("if (true) { _BLOCK0_(IxroNix.BLOCK(Node.class, 0)); }"));
		// k, declared inside the loop body, is copied just before the EXP hole.
		assertTrue(out, out.contains("while (IxroNix.COND(0)) { Node k = null; { _k_ = k; }"
				+ " IxroNix.EXP(new Object[] { k }, new String[] { \"k\" }, 0); }"));
		assertEquals(1, recorder.getAssignHoles().size());
		assertFalse(out, out.contains("_BLOCK1_"));
	}

	@Test
	public void blockHoleWithoutTargetGetsNoSwitch() throws IOException {
		// A BLOCK hole without a class argument still gets its _BLOCK0_ and _assign0_ methods but
		// no switch.
		String out = instrument("class L { Node head; void f() { Node n = null; IxroNix.BLOCK(); IxroNix.EXP(); } }");

		assertTrue(out, out.contains("_BLOCK0_(IxroNix.BLOCK(new Object[] { n }, new String[] { \"n\" }, 0));"));
		assertTrue(out, out.contains("IxroNix.EXP(new Object[] { n }, new String[] { \"n\" }, 0);"));
		assertTrue(out, out.contains("void _BLOCK0_(List<SymbolicCandidate> stmts)"));
		assertTrue(out, out.contains("void _assign0_(List<SymbolicCandidate> stmts, int i)"));
		assertFalse(out, out.contains("switch"));
	}
}
