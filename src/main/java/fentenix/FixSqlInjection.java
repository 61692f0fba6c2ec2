/*
 * Rewrites executeQuery/executeUpdate calls whose single argument concatenates SQL literals with
 * values into calls on a PreparedStatement obtained from the same scope's connection. For each
 * match it inserts a declaration and setObject calls before the enclosing statement, then points
 * the call at the new variable with no arguments. The PreparedStatement import is added once if
 * anything changed. parameterize and flatten do the literal/operand split and are also used by
 * FixJdbcTemplateInjection.
 */
package fentenix;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

public class FixSqlInjection implements JavaVulnFixer {

    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        // Counts rewritten calls; the count names each generated variable and decides whether the
        // import is added.
        int count = 0;
        for (MethodCallExpr mc : cu.findAll(MethodCallExpr.class)) {
            // Only stmt.executeQuery(...) / stmt.executeUpdate(...) with one argument that
            // concatenates string literals with other operands; literal SQL and SQL in a variable
            // are skipped.
            String name = mc.getNameAsString();
            if (!(name.equals("executeQuery") || name.equals("executeUpdate"))
                    || mc.getScope().isEmpty() || mc.getArguments().size() != 1) {
                continue;
            }
            List<Expression> params = new ArrayList<>();
            String sql = parameterize(mc.getArgument(0), params);
            // The prepared statement is declared before the statement holding the call, so that
            // statement must stand directly in a block.
            Statement stmt = mc.findAncestor(Statement.class).orElse(null);
            if (sql == null || stmt == null || !(stmt.getParentNode().orElse(null) instanceof BlockStmt)) {
                continue;
            }
            String ps = "ps" + (++count);
            NodeList<Statement> block = ((BlockStmt) stmt.getParentNode().get()).getStatements();
            // parameterize keeps escape sequences as written, so the SQL text can go between the
            // quotes unchanged, and the scope prints as is, e.g. stmt.getConnection().
            block.addBefore(StaticJavaParser.parseStatement("PreparedStatement " + ps + " = "
                    + mc.getScope().get() + ".getConnection().prepareStatement(\"" + sql + "\");"), stmt);
            // setObject indices are 1-based: the operand at params index i binds the (i+1)-th ? in
            // the SQL.
            for (int i = 0; i < params.size(); i++) {
                block.addBefore(StaticJavaParser.parseStatement(ps + ".setObject(" + (i + 1) + ", " + params.get(i) + ");"), stmt);
            }
            // The original call now runs the prepared statement, e.g. ResultSet rs =
            // ps1.executeQuery(); the concatenated argument is gone.
            mc.setScope(new NameExpr(ps));
            mc.setArguments(new NodeList<>());
        }
        if (count > 0) {
            cu.addImport("java.sql.PreparedStatement");
        }
        return cu;
    }

    /**
     * Turns a + concatenation of string literals and other operands into SQL text with a ? for
     * each other operand, which are added to params in order. A quote pair around an operand
     * ('" + name + "') is dropped. Returns null unless the expression is such a concatenation
     * with at least one literal and one other operand. Literal text is kept as written, escapes
     * included. Shared with FixJdbcTemplateInjection.
     */
    static String parameterize(Expression expr, List<Expression> params) {
        // flatten turns the left-nested tree of a + b + c into [a, b, c] in source order.
        List<Expression> parts = new ArrayList<>();
        flatten(expr, parts);
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            Expression part = parts.get(i);
            if (part.isStringLiteralExpr()) {
                sql.append(part.asStringLiteralExpr().getValue());
                continue;
            }
            Expression next = i + 1 < parts.size() ? parts.get(i + 1) : null;
            // Quote pair: for "name = '" + name + "' AND", the SQL ends with ' and the next
            // literal starts with ', so both quotes are removed, giving "name = ? AND".
            if (sql.toString().endsWith("'") && next != null && next.isStringLiteralExpr()
                    && next.asStringLiteralExpr().getValue().startsWith("'")) {
                sql.setLength(sql.length() - 1);
                // Replacing the list entry lets the next loop pass append the trimmed literal
                // instead of the original.
                parts.set(i + 1, new StringLiteralExpr(next.asStringLiteralExpr().getValue().substring(1)));
            }
            sql.append('?');
            params.add(part);
        }
        // "SELECT 1" gives one part and no params, and a lone variable gives one part and one
        // param; both return null. params may already be filled when null is returned.
        return parts.size() > params.size() && !params.isEmpty() ? sql.toString() : null;
    }

    private static void flatten(Expression expr, List<Expression> parts) {
        // Only + nodes split; any other expression, including a parenthesized sum, stays a single
        // part.
        if (expr.isBinaryExpr() && expr.asBinaryExpr().getOperator() == BinaryExpr.Operator.PLUS) {
            flatten(expr.asBinaryExpr().getLeft(), parts);
            flatten(expr.asBinaryExpr().getRight(), parts);
        } else {
            parts.add(expr);
        }
    }
}
