package intro;

/** The screen element that a feature intro points the user at. */
public interface IntroElement {
}
