/*
 * Wraps one assignment candidate. It is either a variable, built from its declarator, or a field
 * reached through such a variable, built from the scope name and the field declaration. Its type
 * text decides whether it matches a target, and getExpr gives the expression to assign to.
 */
package ixronix.frontend.ast.model;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.type.Type;

class NodeWrapper {
	private Type t;
	private FieldAccessExpr field;
	private SimpleName name;

	public NodeWrapper(SimpleName scope, FieldDeclaration f) {
		VariableDeclarator var = f.getVariables().get(0);
		this.field = new FieldAccessExpr(new NameExpr(scope), var.getName()
				.toString());
		this.t = var.getType();

		// getName then returns the field's own name, such as x for _p_.x, not the scope.
		name = field.getName();
	}

	public boolean isTarget(Type target) {
		return t.toString().equals(target.toString());
	}

	public NodeWrapper(VariableDeclarator n) {
		name = n.getName();
		t = n.getType();
	}

	public Type getType() {
		return t;
	}

	public SimpleName getName() {
		return name;
	}

	public Expression getExpr() {
		if (field != null)
			return field;
		return new NameExpr(name);
	}

	@Override
	public String toString() {
		return new StringBuilder(t.toString()).append(" ")
				.append(name.toString()).toString();
	}

}
