/*
 * The SIP layer as IxlaTorUA and ACCall see it: the account, the listeners and the settings that
 * the engine reads, and the operations that the engine (ACPjSipManager) carries out.
 */
package com.ixlator.mv.webrtcsdk.sip;

import com.ixlator.mv.webrtcsdk.im.InstantMessageCallback;
import com.ixlator.mv.webrtcsdk.log.LogLevel;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;
import com.ixlator.mv.webrtcsdk.sip.listeners.SipEventListener;
import com.ixlator.mv.webrtcsdk.sip.pjsip.ACPjSipManager;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class ACSipManager {

    protected ACSipAccount sipAccount;
    protected SipEventListener sipEventListener;
    protected InstantMessageCallback instantMessageCallback;
    protected Hashtable<String, String> registerHeaders;
    /**
     * contactRewrite is an int, 0 by default, while setContactRewrite takes a boolean and is
     * abstract. Turning the flag into this value is left to the subclass.
     */
    protected int contactRewrite = 0;
    protected LogLevel logLevel = LogLevel.DEBUG;
    /**
     * Nothing in this class changes initialized except setInitialized. init and deinit are
     * abstract, so this flag changes only when setInitialized is called.
     */
    private boolean initialized = false;

    /**
     * Returns whatever ACPjSipManager.getInstance gives. Callers hold only this abstract type,
     * while the engine class supplies every abstract operation below.
     */
    public static ACSipManager getSipManager() {
        return ACPjSipManager.getInstance();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setSipEventListener(SipEventListener sipEventListener) {
        this.sipEventListener = sipEventListener;
    }

    public void setInstantMessageCallback(InstantMessageCallback instantMessageCallback) {
        this.instantMessageCallback = instantMessageCallback;
    }

    public void setRegisterHeaders(Hashtable<String, String> registerHeaders) {
        this.registerHeaders = registerHeaders;
    }

    /**
     * The level is stored before the abstract hook runs. The hook takes no argument, so it must
     * read logLevel; swapping the two lines would apply the previous level.
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        setLogLevel();
    }

    protected abstract void setLogLevel();

    public abstract ACSipCall call(RemoteContact callTo, boolean withVideo, ACSipCall.IRequestSDP requestSDPListener,
            ACSipCall.ICallEventListener callEventListener, Hashtable<String, String> inviteHeaders) throws WebRTCException;

    public abstract void setServerConfig(String proxyAddress, int port, String domain, Transport transport);

    public abstract void setAccount(String username, String displayname, String password, String authName);

    public abstract void init(boolean useRegistrar);

    public abstract void deinit();

    public abstract boolean register() throws WebRTCException;

    public abstract void handleNetworkChange();

    public abstract void setNameServers(ArrayList<String> nameServersList, boolean useDefaultServers);

    public abstract void setContactRewrite(boolean enable);

    public abstract void setSessionExpiresTimeout(int timeout);

    public abstract void setUseSessionTimer(boolean use);

    public abstract void sipHeadersChanged();

    public abstract void setTlsVerifyServer(boolean verifyServer);

    public abstract void setCaCertFilePath(String path);

    public abstract long sendInstantMessage(RemoteContact remoteContact, String message);

    public abstract void setAllowHeader(String[] events);
}
