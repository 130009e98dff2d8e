package links;

/**
 * The links receiver (app.links.LinksCallback) under this package's name.
 */
public interface LinksCallback extends app.links.LinksCallback {
}
