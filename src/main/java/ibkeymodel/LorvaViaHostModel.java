package ibkeymodel;

/**
 * The model of an authenticator host screen that shows no data of its own: the pages that its
 * controller puts up hold what they show.
 */
public class LorvaViaHostModel {
}
