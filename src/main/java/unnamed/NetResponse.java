package unnamed;

import org.apache.http.HttpResponse;

/**
 * The result of a request: code 0 on success, the HTTP status or a negative error code otherwise.
 */
public final class NetResponse extends BaseResponse {
    public int code;
    // The body read, when the request asked for fixedSize
    public byte[] data;
    // The reply to read, when the request did not ask for fixedSize
    public HttpResponse httpResponse;
    public int connectTime;
    public int readTime;
    public int totalTime;
}
