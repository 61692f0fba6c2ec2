/*
 * Single-method contract shared by the fixers, so any whole-unit rewrite can be passed where a
 * fixer is expected.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;

public interface JavaVulnFixer {

    /**
     * Rewrites the vulnerable pattern this fixer knows and returns the unit to hand on.
     */
    CompilationUnit apply(CompilationUnit cu);
}
