// Replacement of the unavailable utility library: the HTTP status codes the program names.
package org.jalvirix.net.protocol.http;

public class HTTPConstants {

    public static enum ResponseCode {
        ERROR_BAD_REQUEST(400),
        ERROR_FORBIDDEN(403),
        ERROR_NOT_FOUND(404),
        PROXY_AUTH_REQUIRED(407),
        REQUEST_ENTITY_TOO_LARGE(413),
        REQUEST_URL_TOO_LONG(414),
        SERVERERROR_INTERNAL(500),
        SERVERERROR_SERVICE_UNAVAILABLE(503);

        private final int code;

        private ResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * @return the constant for the code, or null for a code not in this table
         */
        public static ResponseCode get(int code) {
            for (final ResponseCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name() + "(" + code + ")";
        }
    }
}
