/*
 * Empty abstract base class that declares no state or behavior.
 */
package atws.shared.web;

public abstract class WebAppHandlerBase {}
