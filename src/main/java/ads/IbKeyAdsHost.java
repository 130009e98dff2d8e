package ads;

/** A screen that may show the authentication app's promotion while the user logs in. */
public interface IbKeyAdsHost {
}
