package atws.shared.activity.base;

/**
 * The app's activities: they keep their life cycle state, so that others can ask it.
 */
public interface ActivityStateOwner extends StatefulActivity {
}
