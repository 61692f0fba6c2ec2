/*
 * Command-line entry that turns one source path into fixed source on standard output; with no
 * argument, args[0] throws before anything is parsed.
 */
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import fentenix.FixerRegistry;

import java.nio.file.Path;

/** Parses the Java source file named by the argument, runs every fixer over it and prints the result. */
public class FixFile {

    public static void main(String[] args) throws Exception {
        CompilationUnit cu = StaticJavaParser.parse(Path.of(args[0]));
        System.out.println(new FixerRegistry().applyAllFixes(cu));
    }
}
