// Stand-in for PJSIP's pjsua2 Java binding (no native code): proxies, credentials, contact URI params.
package org.pjsip.pjsua2;

public class AccountSipConfig {
  private StringVector proxies = new StringVector();
  private AuthCredInfoVector authCreds = new AuthCredInfoVector();
  private String contactUriParams = "";

  public StringVector getProxies() {
    return proxies;
  }

  public AuthCredInfoVector getAuthCreds() {
    return authCreds;
  }

  public String getContactUriParams() {
    return contactUriParams;
  }

  public void setContactUriParams(String value) {
    contactUriParams = value;
  }
}
