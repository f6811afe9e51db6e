/*
 * HTTP/2 error codes, with the number each is sent as in RST_STREAM and GOAWAY frames.
 */
package unnamed;

public enum ErrorCode {
    PROTOCOL_ERROR(1);

    public final int httpCode;

    ErrorCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
