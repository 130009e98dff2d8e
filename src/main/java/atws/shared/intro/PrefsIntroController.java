package atws.shared.intro;

import atws.shared.persistent.UserPersistentStorage;

/**
 * The intros of the user's session that the settings keep (created once per client, see BaseClient.getIntroState).
 */
public class PrefsIntroController extends IntroController {

    /** The intros are kept in the user's settings: there is no controller before the user's storage. */
    public PrefsIntroController() throws UserPersistentStorage.NoUserPersistentStorageException {
        UserPersistentStorage.getRequiredInstance();
    }
}
