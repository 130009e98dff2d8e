package models;

/** The welcome screen's model (impact.ImpactWelcomeModel) under the name the welcome host uses. */
public class ImpactWelcomeModel extends impact.ImpactWelcomeModel {
}
