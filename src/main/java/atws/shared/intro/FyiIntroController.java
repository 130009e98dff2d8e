package atws.shared.intro;

/**
 * The intros that come with FYI notifications (e.g. the ratings solicitation).
 */
public class FyiIntroController extends IntroController {
}
