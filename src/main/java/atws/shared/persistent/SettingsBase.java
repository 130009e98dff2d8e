/*
 * Empty abstract base class; it declares no members.
 */
package atws.shared.persistent;

public abstract class SettingsBase
{
}
