/*
 * Records one block hole and finds the expressions that a value of its target type can be assigned
 * to. The target comes from a class literal in the hole call's first argument. setVariables
 * supplies the starting variables, and searchFields widens them by one level of field access. For
 * that it parses the declaring source of each variable's type from the library map and caches the
 * fields by type name.
 */
package ixronix.frontend.ast.model;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.type.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ixronix.frontend.ast.visitor.StaticVisitor;

public class AssignmentHoleRecorder extends HoleRecorder {
	private HashMap<String, File> library;
	private HashMap<String, List<FieldDeclaration>> fieldMap = new HashMap<String, List<FieldDeclaration>>();
	private Type target = null;

	private String wrapMethod = "";
	private String assignMethod = "";
	private List<FieldDeclaration> variables = null;

	public AssignmentHoleRecorder(int id, MethodCallExpr call,
			HashMap<String, File> library) {
		super(id, call);
		this.library = library;

		wrapMethod = new StringBuilder("_BLOCK").append(id)
				.append("_").toString();
		assignMethod = new StringBuilder("_assign").append(id).append("_")
				.toString();

		// The arguments are read while the hole call still has only its original ones.
		// IxroNix.BLOCK(Foo.class) gives target Foo; any other first argument leaves target null.
		NodeList<Expression> arg = invoke.getArguments();
		if (arg.size() > 0) {
			Expression exp = arg.get(0);
			if (exp instanceof ClassExpr) {
				ClassExpr ce = (ClassExpr) exp;
				target = ce.getType();
			}
		}
	}

	public String getAssignMethod() {
		return assignMethod;
	}

	public String getWrapMethod() {
		return wrapMethod;
	}

	public Type getTarget() {
		return target;
	}

	public List<Expression> searchFields() {
		if (target == null || variables == null)
			return null;

		List<NodeWrapper> candidates = new ArrayList<NodeWrapper>();
		for (FieldDeclaration field : variables) {
			VariableDeclarator v = field.getVariables().get(0);
			candidates.add(new NodeWrapper(v));
		}

		// The size is taken before the round, so the field accesses appended during it are not
		// expanded again. A variable _p_ of type Point with field x adds _p_.x.
		for (int i = 0; i < 1; i++) {
			int size = candidates.size();
			for (int j = 0; j < size; j++)
				fetchFieldAccess(candidates.get(j), candidates);
		}

		// Variables come before their field accesses, and matching compares type text only.
		List<Expression> result = new ArrayList<Expression>();
		for (NodeWrapper n : candidates)
			if (n.isTarget(target))
				result.add(n.getExpr());

		return result;
	}

	public void setVariables(List<FieldDeclaration> variables) {
		this.variables = variables;
	}

	private void fetchFieldAccess(NodeWrapper n,
			List<NodeWrapper> candidates) {
		SimpleName name = n.getName();
		String type = n.getType().toString();

		// A type with no matching file, or one whose parse failed, gets no map entry, so the
		// library is scanned again on each later lookup.
		if (!fieldMap.containsKey(type))
			fetchFields(type);

		if (fieldMap.get(type) == null)
			return;

		for (FieldDeclaration field : fieldMap.get(type)) {
			candidates.add(new NodeWrapper(name, field));
		}

	}

	private void fetchFields(String type) {
		for (String key : library.keySet())
			if (key.endsWith("." + type + ".java")) {
				try {
					CompilationUnit cu = JavaParser.parse(library.get(key));
					StaticVisitor staticVisitor = new StaticVisitor();
					staticVisitor.visit(cu, null);

					fieldMap.put(type, staticVisitor.getFields());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

}
