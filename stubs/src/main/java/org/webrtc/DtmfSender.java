// Stand-in for the WebRTC Android library: DTMF on an audio sender. Tones can be inserted while
// ICE is connected and the local description sends on the m-line; accepted tones are kept on the
// PeerConnection for runs (PeerConnection.getDtmfSent()).
package org.webrtc;

public class DtmfSender {
  /** One accepted insertDtmf call. */
  public static final class Sent {
    public final String tones;
    public final int duration;
    public final int interToneGap;

    Sent(String tones, int duration, int interToneGap) {
      this.tones = tones;
      this.duration = duration;
      this.interToneGap = interToneGap;
    }

    @Override
    public String toString() {
      return tones + " duration=" + duration + " gap=" + interToneGap;
    }
  }

  private final PeerConnection pc;
  private final RtpTransceiver transceiver;

  DtmfSender(PeerConnection pc, RtpTransceiver transceiver) {
    this.pc = pc;
    this.transceiver = transceiver;
  }

  public boolean canInsertDtmf() {
    return pc.canSendAudio(transceiver);
  }

  /** Refuses (false) when tones cannot be sent, a duration outside 40..6000 ms or a gap under 30 ms. */
  public boolean insertDtmf(String tones, int duration, int interToneGap) {
    if (!canInsertDtmf() || duration < 40 || duration > 6000 || interToneGap < 30) {
      return false;
    }
    pc.dtmfInserted(new Sent(tones, duration, interToneGap));
    return true;
  }
}
