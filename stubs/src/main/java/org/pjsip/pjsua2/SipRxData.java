// Stand-in for PJSIP's pjsua2 Java binding, SWIG-shaped: a received SIP message as raw text.
package org.pjsip.pjsua2;

/**
 * Carries only the message text; pjsua2's class also gives info and source address.
 */
public class SipRxData {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SipRxData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SipRxData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_SipRxData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setWholeMsg(String value) {
    pjsua2JNI.SipRxData_wholeMsg_set(swigCPtr, this, value);
  }

  public String getWholeMsg() {
    return pjsua2JNI.SipRxData_wholeMsg_get(swigCPtr, this);
  }

  public SipRxData() {
    this(pjsua2JNI.new_SipRxData(), true);
  }
}
