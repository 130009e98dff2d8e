package feature.fyi.lib.model;

/**
 * Base of the models that describe an intro (intro.IntroModel): each names the intro element it shows.
 */
public abstract class IntroModelBase {
}
