/*
 * Rewrites JdbcTemplate calls whose SQL is a string concatenation, so that the SQL becomes one
 * literal with ? placeholders and the concatenated operands follow as extra arguments. A
 * ModifierVisitor walks every method call in the unit. Matching calls are changed in place through
 * the shared FixSqlInjection.parameterize, and the same unit is returned.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.visitor.ModifierVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FixJdbcTemplateInjection implements JavaVulnFixer {

    private static final Set<String> METHODS =
            Set.of("query", "queryForObject", "queryForList", "queryForMap", "update");

    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        cu.accept(new ModifierVisitor<Void>() {
            @Override
            public MethodCallExpr visit(MethodCallExpr mc, Void arg) {
                // Children are visited first, so calls nested in the arguments are handled before
                // this call is inspected.
                super.visit(mc, arg);
                // The scope must print jdbcTemplate or this.jdbcTemplate; a template under any
                // other name is skipped, as is SQL given as a literal or a variable.
                String scope = mc.getScope().map(Expression::toString).orElse("");
                if ((scope.equals("jdbcTemplate") || scope.equals("this.jdbcTemplate"))
                        && METHODS.contains(mc.getNameAsString()) && mc.getArguments().isNonEmpty()) {
                    List<Expression> params = new ArrayList<>();
                    // The operands are collected into params in source order, and they become the
                    // trailing arguments in that same order.
                    String sql = FixSqlInjection.parameterize(mc.getArgument(0), params);
                    // Null means argument 0 is not a mix of literals and other operands, so the
                    // call is left exactly as it was.
                    if (sql != null) {
                        // The operands go last, where the Object... args overloads take them.
                        mc.setArgument(0, new StringLiteralExpr(sql));
                        // For example, update("UPDATE employee SET salary = " + salary + " WHERE
                        // id = " + id) becomes update("UPDATE employee SET salary = ? WHERE id =
                        // ?", salary, id), with any original later arguments such as rowMapper
                        // kept before the operands.
                        params.forEach(p -> mc.addArgument(p.clone()));
                    }
                }
                return mc;
            }
        }, null);
        return cu;
    }
}
