// Stand-in for PJSIP's pjsua2 Java binding, SWIG-shaped: call settings (flag 1 = unhold).
package org.pjsip.pjsua2;

/**
 * Of pjsua2's CallSetting fields, only flag is exposed; the audio and video stream counts are
 * absent.
 */
public class CallSetting {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallSetting(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallSetting obj) {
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
        pjsua2JNI.delete_CallSetting(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setFlag(long value) {
    pjsua2JNI.CallSetting_flag_set(swigCPtr, this, value);
  }

  public long getFlag() {
    return pjsua2JNI.CallSetting_flag_get(swigCPtr, this);
  }

  public CallSetting() {
    this(pjsua2JNI.new_CallSetting(), true);
  }
}
