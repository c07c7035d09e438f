package org.pjsip.pjsua2;

public class OnCallAnsweredParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OnCallAnsweredParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnCallAnsweredParam obj) {
    // Null maps to a zero pointer for native calls.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zero means already released. Ownership is cleared before the native free, so a repeated
    // delete or finalize frees native memory at most once.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_OnCallAnsweredParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setOffer(SdpSession value) {
    pjsua2JNI.OnCallAnsweredParam_offer_set(swigCPtr, this, SdpSession.getCPtr(value), value);
  }

  public SdpSession getOffer() {
    long cPtr = pjsua2JNI.OnCallAnsweredParam_offer_get(swigCPtr, this);
    // The returned wrapper does not own its native object, so it stays valid only while this
    // parameter's native memory lives.
    return (cPtr == 0) ? null : new SdpSession(cPtr, false);
  }

  public void setStatusCode(int value) {
    pjsua2JNI.OnCallAnsweredParam_statusCode_set(swigCPtr, this, value);
  }

  public int getStatusCode() {
    return pjsua2JNI.OnCallAnsweredParam_statusCode_get(swigCPtr, this);
  }

  public void setOpt(CallSetting value) {
    pjsua2JNI.OnCallAnsweredParam_opt_set(swigCPtr, this, CallSetting.getCPtr(value), value);
  }

  public CallSetting getOpt() {
    long cPtr = pjsua2JNI.OnCallAnsweredParam_opt_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CallSetting(cPtr, false);
  }

  public void setRdata(SipRxData value) {
    pjsua2JNI.OnCallAnsweredParam_rdata_set(swigCPtr, this, SipRxData.getCPtr(value), value);
  }

  public SipRxData getRdata() {
    long cPtr = pjsua2JNI.OnCallAnsweredParam_rdata_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SipRxData(cPtr, false);
  }

  public OnCallAnsweredParam() {
    // Objects built here own their native memory and free it on delete.
    this(pjsua2JNI.new_OnCallAnsweredParam(), true);
  }

}
