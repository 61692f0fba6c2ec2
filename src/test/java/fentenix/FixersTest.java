/*
 * JUnit tests feed small method bodies through each fixer and check the printed result. unit wraps
 * a body in class C and pretty-prints it, so expected and actual text go through the same printer.
 * fix parses that text again and applies the fixer.
 */
package fentenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.StaticJavaParser;
import org.junit.jupiter.api.Test;

class FixersTest {

    /**
     * Round-tripping through the parser normalises whitespace, so expected strings need not follow
     * the printer's layout.
     */
    private static String unit(String imports, String body) {
        return StaticJavaParser.parse(imports + "class C { Object m() { " + body + " } }").toString();
    }

    /**
     * The body is parsed twice: once inside unit for printing, then again here to give the fixer a
     * fresh tree.
     */
    private static String fix(JavaVulnFixer fixer, String body) {
        return fixer.apply(StaticJavaParser.parse(unit("", body))).toString();
    }

    @Test
    void registryAppliesAllFourFixers() {
        // The method reference works as a JavaVulnFixer because applyAllFixes takes and returns a
        // CompilationUnit, so all fixers run over one unit.
        String out = fix(new FixerRegistry()::applyAllFixes, "s.executeQuery(\"SELECT \" + a);"
                + "jdbcTemplate.update(\"DELETE \" + b); Runtime.getRuntime().exec(c);"
                + "return ResponseEntity.ok(\"Hi \" + name);");
        assertTrue(out.contains("ps1.executeQuery()"), out);
        assertTrue(out.contains("jdbcTemplate.update(\"DELETE ?\", b)"), out);
        assertTrue(out.contains("exec(\"echo 'Blocked unsafe command'\")"), out);
        assertTrue(out.contains("ok(\"Hi \" + HtmlUtils.htmlEscape(name))"), out);
    }

    @Test
    void sqlConcatenationBecomesPreparedStatement() {
        // The second call checks that the escaped quote inside a literal survives, because
        // getValue keeps it as written. Numbering goes on to ps2. The last two calls show that
        // literal and variable SQL stay on stmt.
        String out = fix(new FixSqlInjection(),
                "ResultSet rs = stmt.executeQuery(\"SELECT * FROM users WHERE name = '\" + name + \"' AND age > \" + age);"
                + "stmt.executeUpdate(\"DELETE FROM users WHERE note <> '\\'' AND id = \" + id);"
                + "stmt.executeQuery(\"SELECT 1\"); return stmt.executeQuery(sql);");
        assertEquals(unit("import java.sql.PreparedStatement;",
                "PreparedStatement ps1 = stmt.getConnection().prepareStatement(\"SELECT * FROM users WHERE name = ? AND age > ?\");"
                + "ps1.setObject(1, name); ps1.setObject(2, age); ResultSet rs = ps1.executeQuery();"
                + "PreparedStatement ps2 = stmt.getConnection().prepareStatement(\"DELETE FROM users WHERE note <> '\\'' AND id = ?\");"
                + "ps2.setObject(1, id); ps2.executeUpdate();"
                + "stmt.executeQuery(\"SELECT 1\"); return stmt.executeQuery(sql);"), out);
    }

    @Test
    void jdbcTemplateConcatenationGetsArguments() {
        String out = fix(new FixJdbcTemplateInjection(),
                "jdbcTemplate.update(\"UPDATE employee SET salary = \" + salary + \" WHERE id = \" + id);"
                + "jdbcTemplate.query(sql, mapper);"
                + "return jdbcTemplate.query(\"SELECT * FROM employee WHERE name = '\" + name + \"'\", rowMapper);");
        assertEquals(unit("", "jdbcTemplate.update(\"UPDATE employee SET salary = ? WHERE id = ?\", salary, id);"
                + "jdbcTemplate.query(sql, mapper);"
                + "return jdbcTemplate.query(\"SELECT * FROM employee WHERE name = ?\", rowMapper, name);"), out);
    }

    @Test
    void execOnRuntimeVariableOrLiteralAndXssCallOperandAreLeftAlone() {
        // These are contains checks only: each case must come out with the call or the
        // concatenated operand unchanged.
        assertTrue(fix(new FixCommandInjection(), "return rt.exec(cmd);").contains("rt.exec(cmd)"));
        assertTrue(fix(new FixCommandInjection(), "return Runtime.getRuntime().exec(\"ls\");").contains("exec(\"ls\")"));
        assertTrue(fix(new XSSFixer(), "return ResponseEntity.ok(\"Hi \" + u.name());").contains("\"Hi \" + u.name()"));
    }
}
