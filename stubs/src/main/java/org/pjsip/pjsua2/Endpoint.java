// Stand-in for PJSIP's pjsua2 Java binding (no native code, no network): the library endpoint with its
// transports, TLS connections to the proxy (whose certificate the far end presents) and the log writer.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Endpoint {
  private static final Object LOCK = new Object();
  private static volatile Endpoint instance;
  private volatile EpConfig config = new EpConfig();
  /** Per transport id: its type (1 UDP, 2 TCP, 3 TLS, plus 128 for IPv6) and port. */
  private final List<int[]> transports = new ArrayList<>();
  private final Set<Integer> shutDown = new HashSet<>();
  /** TLS connections by proxy host:port, to their transport handle. */
  private final Map<String, Integer> connections = new HashMap<>();
  private int nextHandle = 100;

  public Endpoint() {
    instance = this;
  }

  public static Endpoint instance() {
    return instance;
  }

  public void libCreate() throws Exception {
  }

  /** Keeps the configuration itself, so later changes to its log level take effect. */
  public void libInit(EpConfig prmEpConfig) throws Exception {
    config = prmEpConfig;
  }

  public void libStart() throws Exception {
  }

  public int transportCreate(int type, TransportConfig cfg) throws Exception {
    synchronized (LOCK) {
      transports.add(new int[] {type, (int) cfg.getPort()});
      return transports.size() - 1;
    }
  }

  /** Shuts a transport (an id from transportCreate) or a TLS connection (a handle from onTransportState). */
  public void transportShutdown(int id) throws Exception {
    synchronized (LOCK) {
      shutDown.add(id);
    }
  }

  public void handleIpChange(IpChangeParam param) throws Exception {
    Ua.post(() -> Ua.ipChange(this));
  }

  public void onTransportState(OnTransportStateParam prm) {
  }

  public void onIpChangeProgress(OnIpChangeProgressParam prm) {
  }

  EpConfig config() {
    return config;
  }

  // ---- used by the engine

  static void log(int level, String msg) {
    Endpoint ep = instance;
    if (ep == null) {
      return;
    }
    LogConfig lc = ep.config.getLogConfig();
    LogWriter writer = lc.getWriter();
    if (writer == null || level > lc.getLevel()) {
      return;
    }
    LogEntry entry = new LogEntry();
    entry.setLevel(level);
    entry.setMsg(msg);
    try {
      writer.write(entry);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  static String userAgent() {
    Endpoint ep = instance;
    return ep == null ? "" : ep.config.getUaConfig().getUserAgent();
  }

  private static int typeOf(String transport) {
    return transport.equals("tls") ? 3 : transport.equals("tcp") ? 2 : 1;
  }

  /** The id of a live transport of that kind (IPv4 first), or -1. */
  private int transportFor(String transport) {
    int wanted = typeOf(transport);
    for (int i = 0; i < transports.size(); i++) {
      if (transports.get(i)[0] == wanted && !shutDown.contains(i)) {
        return i;
      }
    }
    for (int i = 0; i < transports.size(); i++) {
      if ((transports.get(i)[0] & 0x7f) == wanted && !shutDown.contains(i)) {
        return i;
      }
    }
    return -1;
  }

  static int localPort(String transport) {
    Endpoint ep = instance;
    int port = 0;
    if (ep != null) {
      synchronized (LOCK) {
        int id = ep.transportFor(transport);
        port = id < 0 ? 0 : ep.transports.get(id)[1];
      }
    }
    return port != 0 ? port : transport.equals("tls") ? 5061 : 5060;
  }

  /**
   * Whether the account's transport can carry a request (engine thread). A first request over TLS
   * connects to the proxy, which presents the far end's certificate through onTransportState; a
   * connection shut down there fails the request.
   */
  static boolean transportReady(Account acc) {
    Endpoint ep = instance;
    if (ep == null) {
      return false;
    }
    String transport = acc.transport();
    String proxy = acc.proxy() != null ? acc.proxy() : acc.cfg.getRegConfig().getRegistrarUri();
    String host = SipMsg.host(proxy);
    String[] hostPort = SipMsg.uriOf(proxy).replaceFirst("^sips?:", "").split(";")[0].split(":");
    int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : transport.equals("tls") ? 5061 : 5060;
    int handle;
    synchronized (LOCK) {
      if (ep.transportFor(transport) < 0) {
        return false;
      }
      if (!transport.equals("tls") || ep.connections.containsKey(host + ":" + port)) {
        return true;
      }
      handle = ep.nextHandle++;
      ep.connections.put(host + ":" + port, handle);
    }
    OnTransportStateParam prm = new OnTransportStateParam();
    prm.setHnd(handle);
    prm.setTlsInfo(FarEnd.tlsInfo(host, port));
    try {
      ep.onTransportState(prm);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    synchronized (LOCK) {
      if (ep.shutDown.contains(handle)) {
        ep.connections.remove(host + ":" + port);
        return false;
      }
    }
    return true;
  }

  /** Forgets the TLS connections: the next request connects (and presents the certificate) again. */
  static void dropConnections() {
    Endpoint ep = instance;
    if (ep != null) {
      synchronized (LOCK) {
        ep.connections.clear();
      }
    }
  }
}
