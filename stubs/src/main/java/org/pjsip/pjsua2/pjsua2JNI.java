// Stand-in for PJSIP's pjsua2 Java binding: the "native" functions behind the SWIG-shaped classes.
// Native memory is a Java map from handle to a state object; a handle of 0 means none.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simulates native memory as a map from counter-issued handles to Java objects, where new_
 * allocates, delete_ removes and accessors throw IllegalStateException on unknown handles; an
 * OnCallAnsweredParam owns three member handles, which its setters copy into and its delete frees.
 */
public class pjsua2JNI {
  private static final Map<Long, Object> memory = new ConcurrentHashMap<>();
  private static final AtomicLong nextHandle = new AtomicLong(1);

  static final class SdpState {
    String wholeSdp = "";
  }

  static final class CallSettingState {
    long flag;
  }

  static final class RxDataState {
    String wholeMsg = "";
  }

  /** An OnCallAnsweredParam: its members are embedded structs with handles of their own. */
  static final class AnsweredState {
    final long offer = alloc(new SdpState());
    final long opt = alloc(new CallSettingState());
    final long rdata = alloc(new RxDataState());
    int statusCode;
  }

  private static long alloc(Object state) {
    long handle = nextHandle.getAndIncrement();
    memory.put(handle, state);
    return handle;
  }

  @SuppressWarnings("unchecked")
  private static <T> T at(long handle) {
    Object state = memory.get(handle);
    if (state == null) {
      throw new IllegalStateException("no native object at handle " + handle);
    }
    return (T) state;
  }

  public static long new_OnCallAnsweredParam() {
    return alloc(new AnsweredState());
  }

  public static void delete_OnCallAnsweredParam(long cPtr) {
    AnsweredState state = at(cPtr);
    memory.remove(state.offer);
    memory.remove(state.opt);
    memory.remove(state.rdata);
    memory.remove(cPtr);
  }

  public static void OnCallAnsweredParam_offer_set(long cPtr, OnCallAnsweredParam self, long value,
      SdpSession valueObj) {
    SdpState target = at(((AnsweredState) at(cPtr)).offer);
    target.wholeSdp = ((SdpState) at(value)).wholeSdp;
  }

  public static long OnCallAnsweredParam_offer_get(long cPtr, OnCallAnsweredParam self) {
    return ((AnsweredState) at(cPtr)).offer;
  }

  public static void OnCallAnsweredParam_statusCode_set(long cPtr, OnCallAnsweredParam self, int value) {
    ((AnsweredState) at(cPtr)).statusCode = value;
  }

  public static int OnCallAnsweredParam_statusCode_get(long cPtr, OnCallAnsweredParam self) {
    return ((AnsweredState) at(cPtr)).statusCode;
  }

  public static void OnCallAnsweredParam_opt_set(long cPtr, OnCallAnsweredParam self, long value,
      CallSetting valueObj) {
    CallSettingState target = at(((AnsweredState) at(cPtr)).opt);
    target.flag = ((CallSettingState) at(value)).flag;
  }

  public static long OnCallAnsweredParam_opt_get(long cPtr, OnCallAnsweredParam self) {
    return ((AnsweredState) at(cPtr)).opt;
  }

  public static void OnCallAnsweredParam_rdata_set(long cPtr, OnCallAnsweredParam self, long value,
      SipRxData valueObj) {
    RxDataState target = at(((AnsweredState) at(cPtr)).rdata);
    target.wholeMsg = ((RxDataState) at(value)).wholeMsg;
  }

  public static long OnCallAnsweredParam_rdata_get(long cPtr, OnCallAnsweredParam self) {
    return ((AnsweredState) at(cPtr)).rdata;
  }

  public static long new_SdpSession() {
    return alloc(new SdpState());
  }

  public static void delete_SdpSession(long cPtr) {
    memory.remove(cPtr);
  }

  /**
   * Null is stored as empty here, whereas SWIG's std::string mapping throws NullPointerException.
   */
  public static void SdpSession_wholeSdp_set(long cPtr, SdpSession self, String value) {
    ((SdpState) at(cPtr)).wholeSdp = value == null ? "" : value;
  }

  public static String SdpSession_wholeSdp_get(long cPtr, SdpSession self) {
    return ((SdpState) at(cPtr)).wholeSdp;
  }

  public static long new_CallSetting() {
    return alloc(new CallSettingState());
  }

  public static void delete_CallSetting(long cPtr) {
    memory.remove(cPtr);
  }

  public static void CallSetting_flag_set(long cPtr, CallSetting self, long value) {
    ((CallSettingState) at(cPtr)).flag = value;
  }

  public static long CallSetting_flag_get(long cPtr, CallSetting self) {
    return ((CallSettingState) at(cPtr)).flag;
  }

  public static long new_SipRxData() {
    return alloc(new RxDataState());
  }

  public static void delete_SipRxData(long cPtr) {
    memory.remove(cPtr);
  }

  /**
   * Null becomes empty here rather than the NullPointerException SWIG's std::string mapping
   * throws.
   */
  public static void SipRxData_wholeMsg_set(long cPtr, SipRxData self, String value) {
    ((RxDataState) at(cPtr)).wholeMsg = value == null ? "" : value;
  }

  public static String SipRxData_wholeMsg_get(long cPtr, SipRxData self) {
    return ((RxDataState) at(cPtr)).wholeMsg;
  }
}
