// Stand-in for the WebRTC Android library: key/value constraints for offers, answers and sources.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** The value for a key, mandatory first, or null. */
  String find(String key) {
    for (List<KeyValuePair> list : List.of(mandatory, optional)) {
      for (KeyValuePair pair : list) {
        if (pair.getKey().equals(key)) {
          return pair.getValue();
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "mandatory: " + mandatory + ", optional: " + optional;
  }
}
