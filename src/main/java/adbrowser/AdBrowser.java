package adbrowser;

/**
 * Stand-in for the ad browser that the ad image screens (BaseAdImageActivity) page through. The ad service is
 * not part of this app, so there are no ads to browse and the screens get none (getAdBrowser() gives null).
 */
public class AdBrowser {
}
