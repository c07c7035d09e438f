// Stand-in for PJSIP's pjsua2 Java binding (no native code): one credential (dataType 0 = plain password).
package org.pjsip.pjsua2;

/**
 * Unlike pjsua2, the fields have no setters and dataType has no getter, so only the constructor
 * sets them.
 */
public class AuthCredInfo {
  private String scheme = "";
  private String realm = "";
  private String username = "";
  private int dataType;
  private String data = "";

  public AuthCredInfo() {
  }

  public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
    this.scheme = scheme;
    this.realm = realm;
    this.username = username;
    this.dataType = dataType;
    this.data = data;
  }

  public String getScheme() {
    return scheme;
  }

  public String getRealm() {
    return realm;
  }

  public String getUsername() {
    return username;
  }

  public String getData() {
    return data;
  }
}
