package melneno;

/** Supplies a web app's single sign-on parameters in place of the shared SSO service. */
public interface WebDrivenSsoProvider {
}
