package org.jalvirix.updatesys.transport.exchange.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.UpdateFlag;
import org.junit.jupiter.api.Test;

/** The server's JSON answers read the way Pkg.parseServerResponse reads them: status first, then the typed answer. */
class ServerJsonResponseMappingTest {
    @Test
    void urlAnswerReadsBackIntoPackageJsonResponse() {
        final String json = "{\"status\":\"URL\",\"timeStamp\":1700000000000,\"destRevision\":7,\"hash\":\"ab12\",\"size\":100,\"contentSize\":90,"
                + "\"encrypted\":false,\"urls\":[{\"priority\":100,\"url\":\"http://127.0.0.1:1/jcgi/dl/p\"}],"
                + "\"diskSpaceChanges\":{\"/\":{\"required\":5,\"changed\":3}},\"updateFlags\":[\"MANDATORY\",\"NEW_FLAG\"],"
                + "\"downloadID\":42,\"fieldOfANewerServer\":1}";
        final ServerJsonResponse head = JSonStorage.restoreFromString(json, DeserializeableServerJsonResponse.TYPE);
        assertEquals(ResponseStatus.URL, head.getStatus());
        assertEquals(1700000000000L, head.getTimeStamp());

        final PackageJsonResponse pkg = JSonStorage.restoreFromString(json, PackageJsonResponse.TYPEREF);
        assertEquals(7, pkg.getDestRevision());
        assertEquals("ab12", pkg.getHash());
        assertEquals(100, pkg.getSize());
        assertEquals("http://127.0.0.1:1/jcgi/dl/p", pkg.getUrls().get(0).getUrl());
        assertEquals(5, pkg.getDiskSpaceChanges().get("/").getRequired());
        assertEquals(Collections.singleton(UpdateFlag.MANDATORY), pkg._getUpdateFlags());
        assertEquals(42, pkg.getDownloadID());
    }

    @Test
    void errorAnswerWrittenWithGetBytesReadsBackAndBrokenJsonFails() throws Exception {
        final ErrorJsonResponse sent = new ErrorJsonResponse();
        sent.setStatus(ResponseStatus.ERROR);
        sent.setDestRevision(3);
        sent.setErrorCode(ErrorCode.LOCKED);
        final String json = new String(sent._getBytes(), StandardCharsets.UTF_8);
        assertFalse(json.contains("nternalResponse"), json);

        final ErrorJsonResponse read = JSonStorage.restoreFromString(json, ErrorJsonResponse.TYPEREF);
        assertEquals(ResponseStatus.ERROR, read.getStatus());
        assertEquals(3, read.getDestRevision());
        assertEquals(ErrorCode.LOCKED, read.getErrorCode());

        assertThrows(JSonMapperException.class, () -> JSonStorage.restoreFromString("{\"status\":\"ERROR\",", ErrorJsonResponse.TYPEREF));
        assertThrows(JSonMapperException.class, () -> JSonStorage.restoreFromString("{\"status\":\"NO_SUCH_STATUS\"}", DeserializeableServerJsonResponse.TYPE));
    }
}
