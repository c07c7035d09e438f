// Stand-in for PJSIP's pjsua2 Java binding (no native code): a certificate's names.
package org.pjsip.pjsua2;

public class SslCertInfo {
  private String subjectCn = "";
  private StringVector subjectAltName = new StringVector();

  public String getSubjectCn() {
    return subjectCn;
  }

  public void setSubjectCn(String value) {
    subjectCn = value;
  }

  public StringVector getSubjectAltName() {
    return subjectAltName;
  }

}
