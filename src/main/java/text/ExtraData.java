package text;

/**
 * View state a page keeps beside its data.
 */
public abstract class ExtraData {
}
