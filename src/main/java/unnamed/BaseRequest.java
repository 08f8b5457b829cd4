package unnamed;

/**
 * A request that HttpDispatcher can send.
 */
public abstract class BaseRequest {
    public abstract String getKey();
}
