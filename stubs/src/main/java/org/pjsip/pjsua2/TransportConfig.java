// Stand-in for PJSIP's pjsua2 Java binding (no native code): transport settings.
package org.pjsip.pjsua2;

public class TransportConfig {
  private long port = 0;
  private TlsConfig tlsConfig = new TlsConfig();

  public long getPort() {
    return port;
  }

  public void setPort(long value) {
    port = value;
  }

  public TlsConfig getTlsConfig() {
    return tlsConfig;
  }

  public void setTlsConfig(TlsConfig value) {
    tlsConfig = value;
  }
}
