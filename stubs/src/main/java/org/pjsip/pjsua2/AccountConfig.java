// Stand-in for PJSIP's pjsua2 Java binding (no native code): account settings.
package org.pjsip.pjsua2;

/**
 * Only the ID URI and four sub-configurations of pjsua2's AccountConfig exist here, with no
 * setters for the sub-configurations.
 */
public class AccountConfig {
  private String idUri = "";
  private AccountRegConfig regConfig = new AccountRegConfig();
  private AccountSipConfig sipConfig = new AccountSipConfig();
  private AccountCallConfig callConfig = new AccountCallConfig();
  private AccountNatConfig natConfig = new AccountNatConfig();

  public String getIdUri() {
    return idUri;
  }

  public void setIdUri(String value) {
    idUri = value;
  }

  public AccountRegConfig getRegConfig() {
    return regConfig;
  }

  public AccountSipConfig getSipConfig() {
    return sipConfig;
  }

  public AccountCallConfig getCallConfig() {
    return callConfig;
  }

  public AccountNatConfig getNatConfig() {
    return natConfig;
  }

}
