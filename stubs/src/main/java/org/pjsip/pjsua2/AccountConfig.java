// Stand-in for PJSIP's pjsua2 Java binding (no native code): account settings.
package org.pjsip.pjsua2;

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

  public void setRegConfig(AccountRegConfig value) {
    regConfig = value;
  }

  public AccountSipConfig getSipConfig() {
    return sipConfig;
  }

  public void setSipConfig(AccountSipConfig value) {
    sipConfig = value;
  }

  public AccountCallConfig getCallConfig() {
    return callConfig;
  }

  public void setCallConfig(AccountCallConfig value) {
    callConfig = value;
  }

  public AccountNatConfig getNatConfig() {
    return natConfig;
  }

  public void setNatConfig(AccountNatConfig value) {
    natConfig = value;
  }
}
