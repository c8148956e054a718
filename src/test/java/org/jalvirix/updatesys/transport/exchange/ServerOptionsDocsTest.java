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
import org.junit.jupiter.api.Test;

class ServerOptionsDocsTest {
    @Test
    void docPrinterWritesEachDocAboveItsPropertyAsReadableCommentedJson() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ServerOptions.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        final String printed = out.toString("UTF-8").replace("\r\n", "\n");
        assertTrue(printed.contains("  // Default by inheritance: \"TRUE\": If set to \"FALSE\", WINDOWS systems won't get the path\n  \"windows\" : \"NOTSET\""), printed);

        // read back the way the ide *Docs printers read their commented examples
        final FlexiJSONParser parser = new FlexiJSONParser(new ByteArrayInputStream(printed.getBytes(StandardCharsets.UTF_8)));
        parser.setIgnoreIssues(FlexiJSONParser.IGNORE_LIST_ENSURE_CORRECT_VALUES);
        final ServerOptions read = new FlexiJSonMapper().jsonToObject(parser.parse(), new SimpleTypeRef<ServerOptions>(ServerOptions.class));
        assertEquals(BooleanTristate.NOTSET, read.getWindows());
    }
}
