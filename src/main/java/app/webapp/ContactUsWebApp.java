/*
 * Web-app option keyed "show_contact_us", exposed as the shared CONTACT_US instance.
 */
package app.webapp;

import atws.shared.web.WebAppOption;

public class ContactUsWebApp extends WebAppOption {

  public static final ContactUsWebApp CONTACT_US = new ContactUsWebApp("show_contact_us");

  public ContactUsWebApp(String key) {
    super(key);
  }

}
