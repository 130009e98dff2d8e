package control;

/**
 * Fake symbol used to force creation of synthetic accessor
 */
public abstract class SyntheticAccessTag {

}
