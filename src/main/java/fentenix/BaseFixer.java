/*
 * Abstract base declaring a fix step over a parsed CompilationUnit and a name.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;

public abstract class BaseFixer {


    public abstract void applyFix(CompilationUnit cu);


    public abstract String getName();
}
