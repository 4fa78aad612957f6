/*
 * Collects the hole calls of a sketch and rewrites them in place. Each call whose text mentions
 * IxroNix and a COND, BLOCK or EXP marker is stored in the list for its kind and gets extra
 * arguments: arrays of the visible locals, then its id. Locals are also mirrored into generated
 * _x_ fields, which share one list with the recorded class fields. One traversal fills these lists
 * and a later one reads them, so both must get the same instance.
 */
package ixronix.frontend.ast;

import com.github.javaparser.ast.ArrayCreationLevel;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ArrayCreationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import ixronix.frontend.ast.model.AssignmentHoleRecorder;
import ixronix.frontend.ast.model.ConditionHoleRecorder;
import ixronix.frontend.ast.model.ExpressionHoleRecorder;
import ixronix.frontend.ast.model.HoleRecorder;

public class SketchHoleRecorder {
	/**
	 * Each list index equals the id given to its recorder, because the id is the list size before
	 * the add. The kinds count separately, so a COND hole and an EXP hole can both have id 0.
	 */
	private List<HoleRecorder> condHoles = new ArrayList<HoleRecorder>();
	private List<HoleRecorder> exprHoles = new ArrayList<HoleRecorder>();
	private List<AssignmentHoleRecorder> assignHoles = new ArrayList<AssignmentHoleRecorder>();
	/**
	 * Holds both the class fields passed to addField and the _x_ fields built by addVarStmt;
	 * isNewAdded tells them apart.
	 */
	private List<FieldDeclaration> fields = new ArrayList<FieldDeclaration>();
	private HashMap<String, File> library = null;

	public SketchHoleRecorder(HashMap<String, File> fileMap) {
		this.library = fileMap;
	}

	private int putCondition(MethodCallExpr mc, List<VariableDeclarator> para) {
		condHoles.add(new ConditionHoleRecorder(condHoles.size(), mc));
		insertParam(mc, para);

		return condHoles.size() - 1;
	}

	private int putBlock(MethodCallExpr mc, List<VariableDeclarator> para) {
		this.assignHoles.add(new AssignmentHoleRecorder(assignHoles.size(), mc,
				library));
		insertParam(mc, para);

		return assignHoles.size() - 1;
	}

	private int putExpr(MethodCallExpr mc, List<VariableDeclarator> para) {
		exprHoles.add(new ExpressionHoleRecorder(exprHoles.size(), mc));
		insertParam(mc, para);

		return exprHoles.size() - 1;
	}

	/**
	 * Locals a and b add new Object[]{a, b} and new String[]{"a", "b"}. With no locals nothing is
	 * added, so the id later follows the original arguments directly.
	 */
	private void insertParam(MethodCallExpr mc, List<VariableDeclarator> para) {
		if (para.size() == 0)
			return;

		NodeList<Expression> param = mc.getArguments();
		NodeList<Expression> exps = new NodeList<Expression>();
		NodeList<Expression> strs = new NodeList<Expression>();
		for (VariableDeclarator v : para) {
			SimpleName n = v.getName();
			exps.add(new NameExpr(n));
			strs.add(new StringLiteralExpr(n.toString()));
		}
		ArrayCreationExpr val = new ArrayCreationExpr();
		val.setElementType(new ClassOrInterfaceType("Object"));
		val.getLevels().add(new ArrayCreationLevel());
		val.setInitializer(new ArrayInitializerExpr(exps));
		param.add(val);
		ArrayCreationExpr str = new ArrayCreationExpr();
		str.setElementType("String");
		str.getLevels().add(new ArrayCreationLevel());
		str.setInitializer(new ArrayInitializerExpr(strs));
		param.add(str);
		mc.setArguments(param);
	}

	public void addField(FieldDeclaration field) {
		this.fields.add(field);
	}

	public List<FieldDeclaration> getFields() {
		return fields;
	}

	public List<AssignmentHoleRecorder> getAssignHoles() {
		return assignHoles;
	}

	/**
	 * Only a method call whose text mentions IxroNix gets an id argument; other expressions are
	 * reported as holes but left as they are. COND is tested before BLOCK and EXP, so a call whose
	 * text matches several gets the first kind.
	 */
	public boolean hasHole(Expression o, List<VariableDeclarator> para) {
		boolean res = o.toString().contains("IxroNix");
		if (!res)
			return res;

		if (!(o instanceof MethodCallExpr))
			return res;

		MethodCallExpr expr = (MethodCallExpr) o;
		int id = -1;
		String name = expr.toString();
		if (name.contains("COND"))
			id = putCondition(expr, para);
		else if (name.contains("BLOCK")) {
			// putBlock runs before the clone, so the recorder reads the original arguments, and
			// the clone already carries the appended arrays.
			id = putBlock(expr, para);
			// Wrap the original call into the generated block method
			MethodCallExpr c = expr.clone();
			// The outer node takes the wrapper name, whose number is the new recorder's id and so
			// matches its getWrapMethod. For example IxroNix.BLOCK(Foo.class), as the first block
			// hole with local a, becomes _BLOCK0_(IxroNix.BLOCK(Foo.class, new Object[]{a}, new
			// String[]{"a"}, 0)).
			expr.setName(new StringBuilder("_BLOCK").append(
					assignHoles.size() - 1).append("_").toString());
			expr.setScope(null);
			NodeList<Expression> l = new NodeList<Expression>();
			l.add(c);
			expr.setArguments(l);
			// Pointing expr at the inner copy makes the id go to the hole call, not to the
			// wrapper.
			expr = c;
		} else if (name.contains("EXP"))
			id = putExpr(expr, para);

		// A call that mentions IxroNix but none of the three markers still gets an id argument,
		// the value -1.
		NodeList<Expression> params = expr.getArguments();
		params.add(new LongLiteralExpr(String.valueOf(id)));

		return res;
	}

	/**
	 * A local int x gives a field int _x_ with no modifiers and the returned statement _x_ = x.
	 * Only the type of the cloned declarator is used; its initializer is not carried into the
	 * field.
	 */
	public Statement addVarStmt(VariableDeclarator var) {
		String name = new StringBuilder("_").append(var.getName().toString())
				.append("_").toString();
		VariableDeclarator newField = var.clone().setName(name);

		addField(new FieldDeclaration(
				EnumSet.noneOf(Modifier.class), newField.getType(), name));
		AssignExpr assign = new AssignExpr(new NameExpr(name), new NameExpr(
				var.getName()), AssignExpr.Operator.ASSIGN);
		return new ExpressionStmt(assign);
	}

	/**
	 * Only the first declared name is checked, so a class field named like _x_, or a lone _, also
	 * counts as generated.
	 */
	public boolean isNewAdded(FieldDeclaration f) {
		String name = f.getVariables().get(0).getName().toString();
		if (name.startsWith("_") && name.endsWith("_"))
			return true;
		return false;
	}
}
