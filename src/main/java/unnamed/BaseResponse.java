package unnamed;

/**
 * What HttpDispatcher's send returns.
 */
public abstract class BaseResponse {
}
