package resolver;

import app.proxy2.UpstreamServer;

import java.io.IOException;

/**
 * One upstream DNS exchange: sends the query to the server and returns the raw answer.
 */
public interface QueryTransport {
    byte[] resolve(byte[] query, UpstreamServer server) throws IOException;
}
