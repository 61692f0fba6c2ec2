/*
 * Rewrites return statements shaped like ResponseEntity.ok(x + name) so the right-hand variable is
 * wrapped in HtmlUtils.htmlEscape. It then adds that class's import to the unit if it is absent.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.visitor.ModifierVisitor;

public class XSSFixer implements JavaVulnFixer {

    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        // Apply targeted fix on ResponseEntity.ok(...) pattern using ModifierVisitor
        cu.accept(new ModifierVisitor<Void>() {
            @Override
            public ReturnStmt visit(ReturnStmt rs, Void arg) {
                // A bare return has no expression and is skipped.
                rs.getExpression().ifPresent(expr -> {
                    if (expr.isMethodCallExpr()) {
                        MethodCallExpr mce = expr.asMethodCallExpr();
                        // The scope is compared as text, so a fully qualified ResponseEntity call
                        // does not match; only single-argument calls qualify.
                        if ("ok".equals(mce.getNameAsString()) &&
                                mce.getScope().isPresent() &&
                                "ResponseEntity".equals(mce.getScope().get().toString()) &&
                                mce.getArguments().size() == 1) {

                            Expression argExpr = mce.getArgument(0);

                            // For "a" + b + c the parser nests ("a" + b) + c, so the right operand
                            // is c and only that last term gets escaped; the operator itself is
                            // not checked.
                            if (argExpr instanceof BinaryExpr) {
                                BinaryExpr be = (BinaryExpr) argExpr;

                                // A literal or method call on the right is left as it is.
                                if (be.getRight() instanceof NameExpr) {
                                    NameExpr ne = (NameExpr) be.getRight();

                                    // Wrap with HtmlUtils.htmlEscape(...)
                                    MethodCallExpr escaped = new MethodCallExpr(
                                            new NameExpr("HtmlUtils"),
                                            "htmlEscape",
                                            NodeList.nodeList(ne.clone())
                                    );

                                    be.setRight(escaped);
                                    mce.setArgument(0, be);
                                }
                            }
                        }
                    }
                });
                // super.visit is never called here, so nodes nested inside a return statement are
                // not visited further.
                return rs;
            }
        }, null);

        // Add import for HtmlUtils if needed
        boolean hasImport = cu.getImports().stream()
                .anyMatch(id -> id.getNameAsString().equals("org.springframework.web.util.HtmlUtils"));

        // The import is added whenever it is missing, even when no return statement was rewritten.
        if (!hasImport) {
            cu.addImport("org.springframework.web.util.HtmlUtils");
        }

        return cu;
    }

    /**
     * Fixed identifier string for this fixer.
     */
    public String getName() {
        return "xss-responseentity-feedback-fixer";
    }
}
