/*
 * Turns a RemoteContact into the SIP URI text the engine takes ("Name" <sip:user@domain>), and
 * reads such text, as the engine reports remote and From URIs, back into a RemoteContact.
 */
package com.ixlator.mv.webrtcsdk.sip;

import com.ixlator.mv.webrtcsdk.session.RemoteContact;

public class SIPUriParser {

    /**
     * When the scheme is null, it falls back to ACSipAccount.SIP. For example, user bob, domain
     * localhost and display name Bob give "Bob" <sip:bob@localhost>; with no display name the
     * result is sip:bob@localhost. An empty domain drops the @ part, and quotes inside the display
     * name are not escaped.
     */
    public static String parseSipContact(RemoteContact contact) {
        String scheme = contact.getScheme() == null ? ACSipAccount.SIP : contact.getScheme();
        String uri = scheme + ":" + contact.getUserName();
        if (contact.getDomain() != null && !contact.getDomain().isEmpty()) {
            uri += "@" + contact.getDomain();
        }
        if (contact.getDisplayName() == null || contact.getDisplayName().isEmpty()) {
            return uri;
        }
        return "\"" + contact.getDisplayName() + "\" <" + uri + ">";
    }

    /**
     * Returns null only for null text. For example, "Carol" <sip:carol@host;transport=tcp> gives
     * display name Carol, scheme sip, user carol and domain host. Anything after '>' and from the
     * first ';' on is dropped. Without '<', the whole trimmed text is read as the URI, and text
     * without ':' leaves the scheme unset.
     */
    public static RemoteContact parseSipUri(String text) {
        if (text == null) {
            return null;
        }
        RemoteContact contact = new RemoteContact();
        String uri = text.trim();
        int open = uri.indexOf('<');
        if (open >= 0) {
            String name = uri.substring(0, open).trim();
            // The length check matters for a lone quote character, which both starts and ends with
            // a quote. Without the check it would reach substring(1, 0), which throws.
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                name = name.substring(1, name.length() - 1);
            }
            if (!name.isEmpty()) {
                contact.setDisplayName(name);
            }
            int close = uri.indexOf('>', open);
            uri = uri.substring(open + 1, close < 0 ? uri.length() : close);
        }
        int params = uri.indexOf(';');
        if (params >= 0) {
            uri = uri.substring(0, params);
        }
        int colon = uri.indexOf(':');
        if (colon >= 0) {
            contact.setScheme(uri.substring(0, colon));
            uri = uri.substring(colon + 1);
        }
        int at = uri.indexOf('@');
        if (at >= 0) {
            contact.setUserName(uri.substring(0, at));
            contact.setDomain(uri.substring(at + 1));
        } else {
            contact.setUserName(uri);
        }
        return contact;
    }
}
