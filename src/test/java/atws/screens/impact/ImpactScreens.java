package atws.screens.impact;

/** What the screen tests of the impact flavour share: the stand-ins and helpers of StandInTest, in the impact build. */
abstract class ImpactScreens extends atws.screens.StandInTest {
    /** The account of alice at the stand-in. */
    static final String ACCOUNT = "U2903040";

    @org.junit.BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    @org.junit.AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }
}
