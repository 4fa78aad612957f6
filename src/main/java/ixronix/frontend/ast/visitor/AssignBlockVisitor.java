/*
 * Adds generated members to each class declaration it reaches, using what a SketchHoleRecorder
 * gathered earlier. The generated fields go in as members. Each block hole gets two methods:
 * _BLOCKn_(stmts) calls _assignn_(stmts, i) for every index of the list. _assignn_ reads the
 * candidate at i and assigns its right-hand side to one of the hole's searched expressions, picked
 * by a switch on the candidate's LHS id. The visitor does not descend below the class declaration.
 */
package ixronix.frontend.ast.visitor;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchEntryStmt;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.List;

import ixronix.frontend.ast.SketchHoleRecorder;
import ixronix.frontend.ast.model.AssignmentHoleRecorder;

public class AssignBlockVisitor extends VoidVisitorAdapter<SketchHoleRecorder> {
	@Override
	public void visit(ClassOrInterfaceDeclaration classDecl, SketchHoleRecorder arg) {
		// getFields also returns the class's own fields, which are already members, so only the
		// _x_ ones are added.
		for (FieldDeclaration f : arg.getFields())
			if (arg.isNewAdded(f))
				classDecl.addMember(f);

		for (AssignmentHoleRecorder ar : arg.getAssignHoles()) {
			createMethod(classDecl.addMethod(ar.getWrapMethod()), ar);
			// This has to run before createAssignMethod, because searchFields returns null while
			// no variables are set. Every recorded field, original and generated, becomes a
			// candidate.
			ar.setVariables(arg.getFields());
			createAssignMethod(classDecl.addMethod(ar.getAssignMethod()), ar);
		}
	}

	private void createMethod(MethodDeclaration method, AssignmentHoleRecorder ar) {
		// The body is for (int i = 0; i < stmts.size(); i++) _assignn_(stmts, i); with n the hole
		// id, so an empty list makes no call.
		String paramName = "stmts";
		method.addParameter("List<SymbolicCandidate>", paramName);

		BlockStmt block = new BlockStmt();
		method.setBody(block);

		String varName = "i";
		NodeList<Expression> init = new NodeList<Expression>();
		VariableDeclarator decl = new VariableDeclarator(
				PrimitiveType.intType(),
				varName, new NameExpr("0"));
		init.add(new VariableDeclarationExpr(decl));
		BinaryExpr binExpr = new BinaryExpr(new NameExpr(varName),
				new MethodCallExpr(new NameExpr(paramName), "size"),
				BinaryExpr.Operator.LESS);
		NodeList<Expression> update = new NodeList<Expression>();
		update.add(new UnaryExpr(new NameExpr(varName),
				UnaryExpr.Operator.POSTFIX_INCREMENT));
		NodeList<Expression> args = new NodeList<Expression>();
		args.add(new NameExpr(paramName));
		args.add(new NameExpr(varName));
		MethodCallExpr call = new MethodCallExpr(null, new SimpleName(ar.getAssignMethod()),
				args);
		ForStmt stmt = new ForStmt(init, binExpr, update, new ExpressionStmt(
				call));

		NodeList<Statement> list = new NodeList<Statement>();
		list.add(stmt);
		block.setStatements(list);
	}

	private void createAssignMethod(MethodDeclaration method,
			AssignmentHoleRecorder ar) {
		method.addParameter("List<SymbolicCandidate>", "stmts");
		method.addParameter("int", "i");
		NodeList<SwitchEntryStmt> entries = new NodeList<SwitchEntryStmt>();
		// This is null when the hole has no class-literal target. The method then keeps its two
		// parameters, and this code sets no body.
		List<Expression> candidates = ar.searchFields();
		if (candidates == null)
			return;
		NodeList<Statement> list = prepareSwitch(method, ar);
		// Each case label is the candidate's index. With candidates _x_ and _x_.f, case 0 assigns
		// rhs to _x_ and case 1 assigns it to _x_.f, each followed by a break. An LHS id outside
		// that range assigns nothing.
		for (int i = 0; i < candidates.size(); i++) {
			NodeList<Statement> oneCase = new NodeList<Statement>();

			oneCase.add(new ExpressionStmt(new AssignExpr(candidates.get(i),
					new NameExpr("rhs"), AssignExpr.Operator.ASSIGN)));
			oneCase.add(new BreakStmt(" "));
			entries.add(new SwitchEntryStmt(new NameExpr(String.valueOf(i)),
					oneCase));
		}
		list.add(new SwitchStmt(new MethodCallExpr(new NameExpr("current"),
				new SimpleName("getLHS_ID"), new NodeList<Expression>()),
				entries));
		BlockStmt block = new BlockStmt();
		method.setBody(block);
		block.setStatements(list);
	}

	/**
	 * Builds the preamble. If IxroNix.valid(stmts, i) holds it calls IxroNix.backtrack(), and it
	 * does not return. It then declares current as the cast stmts.get(i) and rhs as
	 * current.getRHS() cast to the target type.
	 */
	private NodeList<Statement> prepareSwitch(MethodDeclaration method,
			AssignmentHoleRecorder ar) {
		String paramName = "stmts";
		String id = "i";

		NodeList<Statement> list = new NodeList<Statement>();
		// Validator
		String validator = "IxroNix";
		String call = "valid";
		String backtrack = "backtrack";
		NodeList<Expression> init = new NodeList<Expression>();
		init.add(new NameExpr(paramName));
		init.add(new NameExpr(id));
		MethodCallExpr invoke = new MethodCallExpr(new NameExpr(validator),
				new SimpleName(call), init);
		MethodCallExpr thenStmt = new MethodCallExpr(new NameExpr(validator),
				new SimpleName(backtrack), new NodeList<Expression>());
		list.add(new IfStmt(invoke, new ExpressionStmt(thenStmt), null));

		// Create
		String stmt = "current";
		// In the generated code the cast fails at run time if the element at i is not an
		// AssignmentCandidate.
		Type assignType = new ClassOrInterfaceType("AssignmentCandidate");
		init = new NodeList<Expression>();
		init.add(new NameExpr(id));
		VariableDeclarator varDecl = new VariableDeclarator(
				assignType,
				stmt, new CastExpr(assignType, new MethodCallExpr(new NameExpr(
						paramName), new SimpleName("get"), init)));

		list.add(new ExpressionStmt(new VariableDeclarationExpr(varDecl)));

		// get RHS
		varDecl = new VariableDeclarator(
				ar.getTarget(),
				"rhs",
				new CastExpr(ar.getTarget(), new MethodCallExpr(new NameExpr(stmt),
						new SimpleName("getRHS"), new NodeList<Expression>())));

		list.add(new ExpressionStmt(new VariableDeclarationExpr(varDecl)));
		return list;
	}

}
