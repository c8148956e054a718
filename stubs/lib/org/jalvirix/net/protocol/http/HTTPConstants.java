// Replacement of the unavailable utility library: HTTP status codes.
package org.jalvirix.net.protocol.http;

public class HTTPConstants {

    public static enum ResponseCode {
        INFO_CONTINUE(100),
        SUCCESS_OK(200),
        SUCCESS_CREATED(201),
        SUCCESS_ACCEPTED(202),
        SUCCESS_NO_CONTENT(204),
        SUCCESS_PARTIAL_CONTENT(206),
        REDIRECT_MULTIPLE_CHOICES(300),
        REDIRECT_MOVED_PERMANENTLY(301),
        REDIRECT_FOUND(302),
        REDIRECT_SEE_OTHER(303),
        REDIRECT_NOT_MODIFIED(304),
        REDIRECT_TEMPORARY(307),
        REDIRECT_PERMANENT(308),
        ERROR_BAD_REQUEST(400),
        ERROR_UNAUTHORIZED(401),
        ERROR_FORBIDDEN(403),
        ERROR_NOT_FOUND(404),
        ERROR_METHOD_NOT_ALLOWED(405),
        PROXY_AUTH_REQUIRED(407),
        REQUEST_TIMEOUT(408),
        ERROR_GONE(410),
        REQUEST_ENTITY_TOO_LARGE(413),
        REQUEST_URL_TOO_LONG(414),
        ERROR_RANGE_NOT_SATISFIABLE(416),
        ERROR_TOO_MANY_REQUESTS(429),
        SERVERERROR_INTERNAL(500),
        SERVERERROR_NOT_IMPLEMENTED(501),
        SERVERERROR_BAD_GATEWAY(502),
        SERVERERROR_SERVICE_UNAVAILABLE(503),
        SERVERERROR_GATEWAY_TIMEOUT(504);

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
