/*
 * Gathers each FieldDeclaration that visiting reaches into one list, in visiting order; getFields
 * hands back that list itself, which later visits keep growing.
 */
package ixronix.frontend.ast.visitor;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the fields that a parsed library file declares.
 */
public class StaticVisitor extends VoidVisitorAdapter<Object> {
	private List<FieldDeclaration> fields = new ArrayList<FieldDeclaration>();

	@Override
	public void visit(FieldDeclaration field, Object arg) {
		fields.add(field);
	}

	public List<FieldDeclaration> getFields() {
		return fields;
	}
}
