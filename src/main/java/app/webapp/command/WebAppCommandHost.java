/*
 * Lets a command mark its id as started or finished and reach the web-app bridge and logger.
 */
package app.webapp.command;

import atws.activity.melneno.WebDrivenHost;

import text.Logger;

public interface WebAppCommandHost {
  void markCommandStarted(String id);
  void markCommandFinished(String id);
  WebDrivenHost getWebAppBridge();
  Logger logger();
}
