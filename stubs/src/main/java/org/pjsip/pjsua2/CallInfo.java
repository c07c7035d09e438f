// Stand-in for PJSIP's pjsua2 Java binding (no native code): a snapshot of a call.
package org.pjsip.pjsua2;

/**
 * Only eight of pjsua2's CallInfo fields exist here; the rest, such as the media list, are absent.
 */
public class CallInfo {
  private int id = -1;
  private int state = 0;
  private int lastStatusCode = 0;
  private String lastReason = "";
  private String remoteUri = "";
  private String remoteContact = "";
  private String callIdString = "";
  private TimeVal connectDuration = new TimeVal();

  public int getId() {
    return id;
  }

  public void setId(int value) {
    id = value;
  }

  public int getState() {
    return state;
  }

  public void setState(int value) {
    state = value;
  }

  public int getLastStatusCode() {
    return lastStatusCode;
  }

  public void setLastStatusCode(int value) {
    lastStatusCode = value;
  }

  public String getLastReason() {
    return lastReason;
  }

  public void setLastReason(String value) {
    lastReason = value;
  }

  public String getRemoteUri() {
    return remoteUri;
  }

  public void setRemoteUri(String value) {
    remoteUri = value;
  }

  public String getRemoteContact() {
    return remoteContact;
  }

  public void setRemoteContact(String value) {
    remoteContact = value;
  }

  public String getCallIdString() {
    return callIdString;
  }

  public void setCallIdString(String value) {
    callIdString = value;
  }

  public TimeVal getConnectDuration() {
    return connectDuration;
  }

  public void setConnectDuration(TimeVal value) {
    connectDuration = value;
  }
}
