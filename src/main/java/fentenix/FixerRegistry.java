/*
 * Holds a fixed list of four fixers and runs them in list order over one parsed compilation unit,
 * each receiving the previous one's result.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.List;

public class FixerRegistry {

    private final List<JavaVulnFixer> fixers;

    public FixerRegistry() {
        this.fixers = new ArrayList<>();
        fixers.add(new FixSqlInjection());
        fixers.add(new FixJdbcTemplateInjection());
        fixers.add(new FixCommandInjection());
        fixers.add(new XSSFixer());
    }

    /**
     * Applies all registered fixers sequentially.
     * @param cu The CompilationUnit to fix.
     * @return fixed CompilationUnit
     */
    public CompilationUnit applyAllFixes(CompilationUnit cu) {
        for (JavaVulnFixer fixer : fixers) {
            // Reassigning cu lets any fixer return a different unit, and later fixers see earlier
            // rewrites, so the order set in the constructor matters.
            cu = fixer.apply(cu);
        }
        return cu;
    }
}
