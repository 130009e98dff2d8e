package atws.shared.activity.links;

/**
 * A screen part that hosts links (see {@link PageConfigListener}).
 */
public interface LinksHost extends PageConfigListener {
}
