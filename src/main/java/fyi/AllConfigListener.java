package fyi;

/**
 * Gets the reply to the request for every FYI configuration the backend offers.
 */
public interface AllConfigListener extends ActiveConfigListener {
}
