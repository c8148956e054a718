package org.jalvirix.updatesys.transport.exchange.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.Test;

class JSONSignaturefactoryTest {
    @Test
    void signatureCoversTheDataNotItsKeyOrderSpacingOrEscapes() throws Exception {
        final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final String signed = "{\"b\":1,\"a\":{\"y\":\"\\u00e4\\n\\\"\",\"x\":[1.5,true,null]},\"signature\":\"ignored\"}";
        final String signature = JSONSignaturefactory.create(signed, keys.getPrivate(), "signature");

        final String sameData = "{ \"a\" : { \"x\" : [ 1.50, true, null ], \"y\" : \"\u00e4\\u000a\\\"\" },\n \"b\" : 1 }";
        JSONSignaturefactory.verifyParsed(sameData, signature, keys.getPublic());
        assertEquals(JSONSignaturefactory.getDataHashSha256(signed, "signature"), JSONSignaturefactory.getDataHashSha256(sameData));

        assertThrows(SignatureViolationException.class, () -> JSONSignaturefactory.verifyParsed(sameData.replace("\"b\" : 1", "\"b\" : 2"), signature, keys.getPublic()));
        assertThrows(SignatureViolationException.class, () -> JSONSignaturefactory.verifyParsed("{\"b\":1", signature, keys.getPublic()));
    }
}
