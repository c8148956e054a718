/*
 * Runs the main methods of several docs printers with standard output captured. It checks that
 * each writes its doc text as a // line directly above the property it describes, indented like
 * the JSON around it. The first test also reads the printed ServerOptions back with
 * FlexiJSONParser and FlexiJSonMapper, so the comments must not stop the output from parsing.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.jalvirix.storage.SimpleTypeRef;
import org.jalvirix.storage.flexijson.FlexiJSONParser;
import org.jalvirix.storage.flexijson.mapper.FlexiJSonMapper;
import org.jalvirix.updatesys.transport.exchange.ide.ClientOptionsDocs;
import org.jalvirix.updatesys.transport.exchange.ide.ExecDocs;
import org.jalvirix.updatesys.transport.exchange.ide.RepoStorableDocs;
import org.jalvirix.updatesys.transport.exchange.setup.ide.DependencyFileDocs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ServerOptionsDocsTest {
    @Test
    void docPrinterWritesEachDocAboveItsPropertyAsReadableCommentedJson() throws Throwable {
        final String printed = printed(() -> ServerOptions.main(new String[0]));
        // The expected text fixes a two-space indent, "\n" line ends and spaces on both sides of
        // the colon, so any change to the printer's layout fails here. The full output is the
        // failure message.
        assertTrue(printed.contains("  // Default by inheritance: \"TRUE\": If set to \"FALSE\", WINDOWS systems won't get the path\n  \"windows\" : \"NOTSET\""), printed);

        // read back the way the ide *Docs printers read their commented examples
        final FlexiJSONParser parser = new FlexiJSONParser(new ByteArrayInputStream(printed.getBytes(StandardCharsets.UTF_8)));
        parser.setIgnoreIssues(FlexiJSONParser.IGNORE_LIST_ENSURE_CORRECT_VALUES);
        final ServerOptions read = new FlexiJSonMapper().jsonToObject(parser.parse(), new SimpleTypeRef<ServerOptions>(ServerOptions.class));
        // NOTSET, the printed example value, has to survive the round trip through parser and
        // mapper.
        assertEquals(BooleanTristate.NOTSET, read.getWindows());
    }

    @Test
    void eachDocPrinterPrintsItsExampleWithTheDocs() throws Throwable {
        // The Exec cmd doc is shared by ClientOptionsDocs, where the Exec sits inside the executes
        // array, and by ExecDocs, where it is top level. Only the indent differs: six spaces
        // versus two.
        final String cmd = "// Execute Connect-Service packages like an *.exe [\".%DYNLINK/package.zip\"]. Parameters are not allowed for Connect-Service packages.  You can use dynamic link replacer, and further replacers like %fileparentpath%, %filepath% (ClientOptions) and %connectpath%,%selftest%,%javabinary%,%jre%,%jre_w%\n";
        final String clientOptions = printed(() -> ClientOptionsDocs.main(new String[0]));
        // Both checks must hold: the executes array opens with an object, and the nested cmd
        // follows its comment at six-space indent.
        assertTrue(clientOptions.contains("  \"executes\" : [\n    {\n") && clientOptions.contains("      " + cmd + "      \"cmd\" : [ \".%MY_APP/install.bat\" ],\n"), clientOptions);
        final String exec = printed(() -> ExecDocs.main(new String[0]));
        assertTrue(exec.contains("  " + cmd + "  \"cmd\" : [ \".%MY_APP/install.bat\" ],\n"), exec);
        final String repo = printed(() -> RepoStorableDocs.main(new String[0]));
        assertTrue(repo.contains("  // The repository id (namespace)\n  \"id\" : \"myRepo\""), repo);
        final String dependencyFile = printed(() -> DependencyFileDocs.main(new String[0]));
        assertTrue(dependencyFile.contains("  // Size in bytes, -1 if the file did not exist\n  \"size\" : -1"), dependencyFile);
    }

    /**
     * Sends System.out to an in-memory UTF-8 stream with autoflush while main runs. The finally
     * block restores the original stream even when main throws.
     */
    private static String printed(final Executable main) throws Throwable {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            main.execute();
        } finally {
            System.setOut(stdout);
        }
        // CRLF becomes LF so the expected strings also match output written with Windows line
        // separators.
        return out.toString("UTF-8").replace("\r\n", "\n");
    }
}
