// Stand-in for PJSIP's pjsua2 Java binding (no native code, no network): a peer to send instant messages to.
package org.pjsip.pjsua2;

public class Buddy {
  private Account account;
  private String uri;

  public Buddy() {
  }

  public void create(Account acc, BuddyConfig cfg) throws Exception {
    account = acc;
    uri = cfg.getUri();
  }

  /** Sends a MESSAGE; the far end's answer comes back through the account's onInstantMessageStatus. */
  public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
    if (account == null) {
      throw new Exception("buddy not created");
    }
    if (!Ua.accounts().contains(account)) {
      throw new Exception("buddy's account is deleted");
    }
    Account acc = account;
    String to = uri;
    Ua.post(() -> Ua.sendInstantMessage(acc, to, prm));
  }
}
