package fentenix;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.visitor.ModifierVisitor;

public class FixCommandInjection implements JavaVulnFixer {

    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        System.out.println("Fixer Testing");
        cu.accept(new ModifierVisitor<Void>() {
            @Override
            public MethodCallExpr visit(MethodCallExpr mc, Void arg) {
                // Children are visited first, so exec calls nested in arguments are rewritten
                // before the enclosing call is checked.
                super.visit(mc, arg);
                if (mc.getNameAsString().equals("exec") && mc.getArguments().size() == 1) {
                    if (mc.getScope().isPresent()) {
                        String scopeStr = mc.getScope().get().toString();
                        // The match is on the scope text: a Runtime held in a variable is not
                        // rewritten. Only single-argument exec calls qualify; a literal command is kept.
                        if (scopeStr.equals("Runtime.getRuntime()") && !mc.getArgument(0).isStringLiteralExpr()) {
                            System.out.println("[CMDI] Detected unsafe exec call, rewriting...");
                            // Replace with dummy safe command
                            mc.setArgument(0, new StringLiteralExpr("echo 'Blocked unsafe command'"));
                        }
                    }
                }
                return mc;
            }
        }, null);
        return cu;
    }
}
