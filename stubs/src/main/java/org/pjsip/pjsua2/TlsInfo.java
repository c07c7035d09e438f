// Stand-in for PJSIP's pjsua2 Java binding (no native code): what a TLS connection learnt of the server certificate.
package org.pjsip.pjsua2;

public class TlsInfo {
  private String remoteAddr = "";
  private SslCertInfo remoteCertInfo = new SslCertInfo();
  private long verifyStatus = 0;
  private StringVector verifyMsgs = new StringVector();

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public void setRemoteAddr(String value) {
    remoteAddr = value;
  }

  public SslCertInfo getRemoteCertInfo() {
    return remoteCertInfo;
  }

  public long getVerifyStatus() {
    return verifyStatus;
  }

  public void setVerifyStatus(long value) {
    verifyStatus = value;
  }

  public StringVector getVerifyMsgs() {
    return verifyMsgs;
  }

}
