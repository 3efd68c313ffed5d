/*
 * Immutable triple of an int code plus status and message strings, with value equality, hashing
 * and toString over all three.
 */
package app.proxy2;

import util.HashUtil;

public final class HttpFailureResponse {
    public final int code;
    public final String status;
    public final String message;

    public HttpFailureResponse(int code, String status, String message) {
        this.code = code;
        this.status = status;
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpFailureResponse)) {
            return false;
        }
        HttpFailureResponse httpFailureResponse = (HttpFailureResponse) o;
        // Status and message are compared with String.equals called on this object's fields, so
        // both must be non-null here; the constructor does not check them.
        return this.code == httpFailureResponse.code && this.status.equals(httpFailureResponse.status) && this.message.equals(httpFailureResponse.message);
    }

    @Override
    public int hashCode() {
        // The hash builds from code and then status, and adds the message hash last without a
        // further multiplier.
        return this.message.hashCode() + HashUtil.hashString(this.status, Integer.hashCode(this.code) * 31, 31);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("HttpFailureResponse(code=");
        sb.append(this.code);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", message=");
        return HashUtil.finish(sb, this.message, ")");
    }
}
