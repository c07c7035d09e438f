// Stand-in for PJSIP's pjsua2 Java binding (no native code, no network): a SIP account. It registers
// with the far end when a registrar is set and gets the far end's calls and messages.
package org.pjsip.pjsua2;

public class Account {
  AccountConfig cfg;
  volatile boolean regActive;
  final String regCallId = SipMsg.newId();
  final String regTag = SipMsg.newId();
  int regCseq;
  private String regSettings;

  public Account() {
  }

  /** Adds the account; REGISTERs when a registrar URI is set. */
  public void create(AccountConfig prmAccConfig) throws Exception {
    cfg = prmAccConfig;
    regSettings = regSettings(cfg);
    Ua.addAccount(this);
    if (hasRegistrar()) {
      Ua.post(() -> Ua.register(this, true, true));
    }
  }

  /** Takes new settings; REGISTERs again when a registrar URI is set and registration settings changed. */
  public void modify(AccountConfig prmAccConfig) throws Exception {
    if (cfg == null) {
      throw new Exception("account not created");
    }
    String settings = regSettings(prmAccConfig);
    boolean changed = !settings.equals(regSettings);
    cfg = prmAccConfig;
    regSettings = settings;
    Ua.addAccount(this);
    if (changed && hasRegistrar()) {
      Ua.post(() -> Ua.register(this, true, true));
    }
  }

  /** REGISTERs (renew) or unregisters (Expires 0); nothing without a registrar URI. */
  public void setRegistration(boolean renew) throws Exception {
    if (cfg == null) {
      throw new Exception("account not created");
    }
    if (hasRegistrar()) {
      Ua.post(() -> Ua.register(this, renew, true));
    }
  }

  public AccountInfo getInfo() throws Exception {
    AccountInfo info = new AccountInfo();
    info.setRegIsActive(regActive);
    return info;
  }

  /** Removes the account, unregistering it without a callback when registered. */
  public void delete() {
    if (cfg == null) {
      return;
    }
    Ua.removeAccount(this);
    if (regActive && hasRegistrar()) {
      Ua.post(() -> Ua.register(this, false, false));
    }
  }

  public void onRegState(OnRegStateParam prm) {
  }

  public void onIncomingCall(OnIncomingCallParam prm) {
  }

  public void onInstantMessage(OnInstantMessageParam prm) {
  }

  public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
  }

  public void onTypingIndication(OnTypingIndicationParam prm) {
  }

  boolean hasRegistrar() {
    return cfg.getRegConfig().getRegistrarUri() != null && !cfg.getRegConfig().getRegistrarUri().isEmpty();
  }

  /** The first proxy URI, or null. */
  String proxy() {
    StringVector proxies = cfg.getSipConfig().getProxies();
    return proxies.isEmpty() ? null : proxies.get(0);
  }

  /** udp, tcp or tls: the first proxy's transport parameter. */
  String transport() {
    String proxy = proxy();
    int i = proxy == null ? -1 : proxy.indexOf(";transport=");
    return i < 0 ? "udp" : proxy.substring(i + 11).split("[;>]")[0].toLowerCase();
  }

  private static String regSettings(AccountConfig c) {
    StringBuilder b = new StringBuilder(c.getIdUri()).append('|').append(c.getRegConfig().getRegistrarUri())
        .append('|').append(c.getRegConfig().getTimeoutSec()).append('|')
        .append(c.getSipConfig().getContactUriParams()).append('|').append(c.getSipConfig().getProxies());
    for (SipHeader h : c.getRegConfig().getHeaders()) {
      b.append('|').append(h.getHName()).append(':').append(h.getHValue());
    }
    for (AuthCredInfo a : c.getSipConfig().getAuthCreds()) {
      b.append('|').append(a.getUsername()).append(':').append(a.getData());
    }
    return b.toString();
  }
}
