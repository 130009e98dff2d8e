package atws.shared.intro;

/**
 * The intros of the user's session that the settings keep (created once per client, see BaseClient.getIntroState).
 */
public class PrefsIntroController extends IntroController {
}
