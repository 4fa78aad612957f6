/*
 * Scans statement blocks for hole calls and records them, and the fields it meets, in a
 * SketchHoleRecorder. Within a block, each hole sees only the locals declared earlier in that
 * block. Each local declaration yields a snapshot assignment _x_ = x. When a block has both locals
 * and holes, a block of these assignments is inserted before the first hole statement.
 */
package ixronix.frontend.ast.visitor;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import ixronix.frontend.ast.SketchHoleRecorder;

public class InvocationVisitor extends VoidVisitorAdapter<SketchHoleRecorder> {

	@Override
	public void visit(BlockStmt bs, SketchHoleRecorder arg) {
		NodeList<Statement> list = bs.getStatements();
		NodeList<Statement> addVar = new NodeList<Statement>();
		List<VariableDeclarator> params = new ArrayList<VariableDeclarator>();
		// index of the first statement containing a hole
		int id = -1;

		for (int i = 0; i < list.size(); i++) {
			Statement stmt = list.get(i);
			if (stmt instanceof ExpressionStmt) {
				Expression exp = ((ExpressionStmt) stmt).getExpression();
				// A declaration such as int y = IxroNix.EXP(...) counts as a hole statement but is
				// left unchanged, since only method calls are rewritten. y joins params only
				// afterwards.
				if (arg.hasHole(exp, params)) {
					id = id != -1 ? id : i;
				}

				if (exp instanceof VariableDeclarationExpr) {
					NodeList<VariableDeclarator> vars = ((VariableDeclarationExpr) exp)
							.getVariables();
					// Only the first variable of a declaration gets a snapshot and is passed to
					// later holes.
					VariableDeclarator var = vars.get(0);
					addVar.add(arg.addVarStmt(var));
					params.add(var);
				}
			} else if (stmt instanceof IfStmt) {
				IfStmt ifStmt = (IfStmt) stmt;
				Expression exp = ifStmt.getCondition();
				if (arg.hasHole(exp, params))
					id = id != -1 ? id : i;

				// The nested block starts with its own empty list, so its holes are not given this
				// block's locals.
				visit(ifStmt, arg);
			} else if (stmt instanceof WhileStmt) {
				WhileStmt wStmt = (WhileStmt) stmt;
				Expression exp = wStmt.getCondition();
				if (arg.hasHole(exp, params))
					id = id != -1 ? id : i;

				visit(wStmt, arg);
			}
		}
		// Without both a local and a hole the default traversal runs, past the if and while
		// statements visited above. Otherwise the block is not descended further, so nested
		// lambdas and classes are skipped.
		if (addVar.size() == 0 || id == -1) {
			for (Statement stmt : list)
				if (!(stmt instanceof IfStmt || stmt instanceof WhileStmt))
					stmt.accept(this, arg);
			return;
		}

		list.add(id, new BlockStmt(addVar));
		bs.setStatements(list);
	}

	@Override
	public void visit(FieldDeclaration field, SketchHoleRecorder arg) {
		arg.addField(field);
	}

	@Override
	public void visit(WhileStmt wStmt, SketchHoleRecorder arg) {
		// The body is cast to a block, so a while loop whose body is a single statement throws
		// ClassCastException.
		BlockStmt stmt = (BlockStmt) wStmt.getBody();
		visit(stmt, arg);
	}

	@Override
	public void visit(IfStmt ifStmt, SketchHoleRecorder arg) {
		Statement stmt = ifStmt.getThenStmt();
		// Only the then branch is searched; an else branch is not visited.
		if (stmt instanceof BlockStmt)
			visit((BlockStmt) stmt, arg);
	}
}
