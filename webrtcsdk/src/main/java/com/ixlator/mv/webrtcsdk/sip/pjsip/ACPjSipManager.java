/*
 * Wraps one pjsua2 SIP stack behind the ACSipManager API. It keeps server and credential settings,
 * builds the native endpoint and its transports, registers or rebuilds the SIP account, and passes
 * registration, incoming-call and instant-message events to listeners held by the base class. Most
 * public entry points submit their work to one single-thread executor and block on the Future, so
 * native calls run one at a time in submission order; init, setUseSessionTimer and
 * sipHeadersChanged queue their work without waiting. The expected order is setServerConfig, then
 * setAccount, then init, after which register runs again whenever settings or the network change.
 */
package com.ixlator.mv.webrtcsdk.sip.pjsip;

import android.content.Context;
import android.text.TextUtils;

import com.ixlator.mv.webrtcsdk.im.InstanceMessageID;
import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.sip.ACSipAccount;
import com.ixlator.mv.webrtcsdk.sip.ACSipCall;
import com.ixlator.mv.webrtcsdk.sip.ACSipManager;
import com.ixlator.mv.webrtcsdk.sip.SIPUriParser;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;
import com.ixlator.mv.webrtcsdk.useragent.IxlaTorUA;
import com.ixlator.mv.webrtcsdk.useragent.Storage;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnIpChangeProgressParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TlsInfo;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pjsip_status_code;

public class ACPjSipManager extends ACSipManager{
	private static final String TAG = "ACPjSipMananger";

	/**
	 * Single worker thread for all native stack calls; initExecutor replaces it if it has been
	 * shut down.
	 */
	private ScheduledExecutorService executor;

	/**
	 * When true, initInternal sets a CA file and server verification on the TLS config, and
	 * MyEndpoint runs its own hostname check on TLS transport events.
	 */
	private boolean verifyServer = true;

	/**
	 * Milliseconds slept by the network-change thread before it re-applies hold state to the
	 * active sessions.
	 */
	public static final long REINVITE_WAIT_TIMEOUT = 500;
	/**
	 * Seconds used as the session-expires value when no registrar is used and no timeout was set
	 * through setSessionExpiresTimeout.
	 */
	private static int DEFAULT_AUTOLOGIN_SESSION_EXPIRES = 600;

	private static ACPjSipManager instance = null;
	/**
	 * Static, so it outlives a single init; null means the native library has not been created
	 * yet, and initInternal uses that to decide whether to create, init and start it.
	 */
	private static MyEndpoint endPoint;
	private EpConfig endPointConfig = new EpConfig();
	/**
	 * Shared by every transport that createTransports makes, and read by onTransportState to see
	 * whether TLS is configured.
	 */
	private TransportConfig sipTransportConfig = new TransportConfig();
	private static final MyLogWriter logWriter = new MyLogWriter();
	private AccountConfig accountConfig;
	/**
	 * An empty string is replaced by the SDK default during init; a null value is left as it is.
	 */
	private String userAgent = "";
	private String DEFAULT_USER_AGENT = "IxlaTor-WebRTC Android SDK V";
	private boolean useSessionTimer = true;
	/**
	 * Forces register to delete and recreate the native account instead of modifying it. It is set
	 * by deinitInternal and by a change in push parameters, and cleared when register finishes or
	 * fails.
	 */
	private boolean shouldReregister = false;

	/**
	 * Registration timeout in seconds, applied at the next register call.
	 */
	private int defaultRegExpires = 300;

	private boolean mUseRegistrar = false;

	/**
	 * Buddy objects keyed by the full target URI built in sendInstantMessageInternal. They belong
	 * to the current account, so register clears them when that account is deleted.
	 */
	private Map<String, Buddy> buddies = new HashMap<String, Buddy>();
	private ACPjSipAccount pjsipAccount;
	
	private String mPemFilePath = null;

	/**
	 * Comma-joined event names from setAllowHeader, or null when it receives no events.
	 */
	public String allowHeader = "talk,hold,conference";

	/**
	 * -1 means no session-expires timeout has been set.
	 */
	private int mSessionTImerExpires = -1;
	
	/**
	 * Endpoint subclass that adds a hostname check to TLS transport events and logs IP-change
	 * progress.
	 */
	private class MyEndpoint extends Endpoint {
		/**
		 * Remote addresses whose TLS transport passed both checks. An entry is appended on each
		 * accepted event, so the same address can appear more than once.
		 */
		public ArrayList<String> trustedAddresses = new ArrayList<String>();
		public void onTransportState(OnTransportStateParam prm) {
			super.onTransportState(prm);
			if (!verifyServer) {
				Log.d(TAG, "Not checking state, verifyServer = false");
				return;
			}

			// Without a TLS config there is no CA file or verification to check against, so the
			// event is only passed to the base class.
			if (sipTransportConfig == null || sipTransportConfig.getTlsConfig() == null) {
				Log.d(TAG, "No TLS transport set, not verifying server");
				return;
			}
			
			
			// The check runs only when the account's configured transport is TLS. After deinit or
			// a failed register, sipAccount is null and this branch is skipped.
			if (sipAccount != null && sipAccount.transport == Transport.TLS) {
				boolean verfied=false;
				TlsInfo info = prm.getTlsInfo();
				if (info == null)
					return;
				
				StringVector v = info.getVerifyMsgs();
				for (int i = 0; i < v.size(); i++) {
					Log.d(TAG, "msg: " + v.get(i));
				}
				List<String> list = new ArrayList<String>();
				StringVector alts = info.getRemoteCertInfo().getSubjectAltName();
				for (int i = 0; i < alts.size(); i++) {
					Log.d(TAG, "alts: " + alts.get(i));
					list.add(alts.get(i));
				}
				// StrictHostnameVerifier throws when the configured host matches neither the
				// certificate's subject CN nor any of its subject alt names, which leaves the flag
				// false.
				StrictHostnameVerifier verfier= new StrictHostnameVerifier();
				try {
					// the configured proxy address is matched against the certificate's subject CN and alt names
					verfier.verify(sipAccount.proxyAddress, new String[]{info.getRemoteCertInfo().getSubjectCn()}, list.toArray(new String[0]));
					verfied=true;
				}catch (Exception e) {
					Log.d(TAG, "oops"+e.getMessage());
				}
				Log.d(TAG, "verfied: " + verfied);
				Log.d(TAG,"onTransportState getVerifyStatus: "+Long.toBinaryString(info.getVerifyStatus()));
				// The transport is kept only when the hostname matched and pjsip reported a verify
				// status of zero. For example, a matching name with a nonzero status still closes
				// the transport through the handle carried in the event.
				if (verfied && info.getVerifyStatus() == 0) {
					trustedAddresses.add(info.getRemoteAddr());
				} else {
					Log.d(TAG, "Server certificate not accepted, shutting down transport");
					try {
						transportShutdown(prm.getHnd());
					}catch (Exception e) {
						Log.d(TAG, "oops64: "+e.getMessage());
					}
				}
			} else {
				Log.d(TAG, "Not using TLS transport set, not verifying server");
			}
		}

		/**
		 * Only logs the IP-change progress reported by the stack after handleIpChange.
		 */
		public void onIpChangeProgress(OnIpChangeProgressParam prm) {
			super.onIpChangeProgress(prm);
			Log.d(TAG,"onIpChangeProgress getStatus: "+prm.getStatus());
			Log.d(TAG,"onIpChangeProgress getOp: "+prm.getOp());
			Log.d(TAG,"onIpChangeProgress getOp: "+prm.getOp());
		}
	}

	/**
	 * Starts with the three default resolvers; setNameServers replaces the list.
	 */
	private ArrayList<String> nameServers = getDefaultNameServers();

	private ACPjSipManager() {}

	/**
	 * Recreates the executor when it is missing or shut down, so a singleton whose executor was
	 * stopped gets a working thread again.
	 */
	private void initExecutor() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
	}
	
	/**
	 * Lazily creates the singleton under the class lock. Every call also makes sure the executor
	 * is running.
	 */
	public static synchronized ACPjSipManager getInstance() {
		if (instance == null) {
			instance = new ACPjSipManager();
		}
		
		instance.initExecutor();
		
		return instance;
	}
	
	public ScheduledExecutorService getExecutor(){
		return executor;
	}

	/**
	 * Runs callInternal on the executor and blocks until it finishes. A WebRTCException thrown
	 * there is unwrapped and rethrown to the caller. Any other failure, including an interrupted
	 * wait, leaves call null, and that becomes an UNKNOWN exception.
	 */
	@Override
	public ACSipCall call(final RemoteContact callTo, final boolean withVideo, final ACSipCall.IRequestSDP requestSDPListener,
			final ACSipCall.ICallEventListener callEventListener, final Hashtable<String, String> inviteHeaders) throws WebRTCException {
		Log.d(TAG, "Begin of call: "+callTo.getUserName() + " video: " + withVideo);
		final Future<ACSipCall> result = executor.submit(new Callable<ACSipCall>() {
		    @Override
		    public ACSipCall call() throws Exception {
		    	try{
			    	return ACPjSipManager.this.callInternal(callTo, withVideo, requestSDPListener, callEventListener, inviteHeaders);
		    	} catch (WebRTCException e) {
		    		Log.d(TAG, "oops3: "+e.getMessage());
		    		throw e;
				}
		    }
		});
		ACSipCall call =null;
		try {
			call = result.get();
		} catch (ExecutionException ee) {
			Log.d(TAG, "oops4: "+ee.getMessage());
			Throwable cause = ee.getCause();
			// ExecutionException hides the worker's exception, so the original WebRTCException is
			// taken from the cause to keep its error code.
			if (cause instanceof WebRTCException) {
				throw (WebRTCException) cause;
			}
		} catch (Exception e) {
			Log.d(TAG, "oops5: "+e.getMessage());
		}
		Log.d(TAG, "End of call: "+callTo + " video: " + withVideo);
		if (call == null){
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}
		return call;
	}
	
	/**
	 * Needs an account from setServerConfig. It builds an outgoing ACPjSipCall with id -1 on the
	 * current native account, attaches the SDP and event listeners and the INVITE headers, then
	 * dials. If dialing fails, the native call object is deleted before UNKNOWN is thrown.
	 */
	public ACSipCall callInternal(final RemoteContact callTo, final boolean withVideo, final ACSipCall.IRequestSDP requestSDPListener,
					final ACSipCall.ICallEventListener callEventListener, final Hashtable<String, String> inviteHeaders) throws WebRTCException {
		if (sipAccount != null) {
			ACPjSipCall call = new ACPjSipCall(pjsipAccount, -1);
			call.setRequestSDPListener(requestSDPListener);
			call.setiCallEventListener(callEventListener);

			Log.d(TAG, "Calling to contact: "+callTo.getUserName());
			try {
				call.setInviteHeaders(inviteHeaders);
				call.makeCall(callTo);
			} catch (Exception e) {
				call.delete();
				throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
			}
			Log.d(TAG, "Call created: "+call.getActiveDialog().getId());
			return call;
		} else {
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.ACCOUNT_NOT_SET);
		}

	}

	/**
	 * Creates the account holder on first use and overwrites the server fields. It must run before
	 * setAccount, which writes to the same object without creating it.
	 */
	@Override
	public void setServerConfig(String proxyAddress, int port, String domain, Transport transport) {
		if (sipAccount == null) {
			sipAccount = new ACSipAccount();
		}
		sipAccount.port = port;
		sipAccount.proxyAddress = proxyAddress;
		sipAccount.domain = domain;
		sipAccount.transport = transport;
	}

	/**
	 * Precondition: sipAccount is non-null, meaning setServerConfig has already run.
	 */
	@Override
	public void setAccount(String username, String displayname, String password, String authName) {
		sipAccount.username = username;
		sipAccount.displayname = displayname;
		sipAccount.password = password;
		sipAccount.authName = authName;
	}

	/**
	 * Stores the registrar mode, fills in the default user agent, then queues initInternal without
	 * waiting. Validation or native errors from initInternal are only logged.
	 */
	@Override
	public void init(boolean useRegistrar) {
		Log.d(TAG, "Begin Init pjsip");
		this.mUseRegistrar = useRegistrar;
		if (this.userAgent != null && this.userAgent.equals("")) {
			this.userAgent = this.DEFAULT_USER_AGENT + ACConfiguration.version();
		}
		executor.execute(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		initInternal();
		    		Log.d(TAG, "End ofInit pjsip internal");
		    	} catch(WebRTCException e){
		    		Log.d(TAG, "Oops22: "+e.getMessage());
		    	}
		    }
		});
	}

	@Override
	public void setNameServers(ArrayList<String> nameServersList, boolean useDefaultServers) {
		nameServers.clear();
		for (String server : nameServersList) {
			nameServers.add(server);
		}
		if (useDefaultServers) {
			nameServers.addAll(getDefaultNameServers());
		}
	}

	/**
	 * Builds a fresh list each call, so callers can change the result without touching other
	 * copies.
	 */
	private ArrayList<String> getDefaultNameServers() {
		ArrayList<String> servers = new ArrayList<String>();
		servers.add("8.8.8.8");
		servers.add("8.8.4.4");
		servers.add("2001:4860:4860::8888");
		return servers;
	}

	/**
	 * Copies the resolver list, in order, into the native vector that the UA config expects.
	 */
	private StringVector getNameServers() {
		Log.d(TAG, "getNameServers");
		StringVector nameServersVector = new StringVector();
		for (String server : nameServers) {
			Log.d(TAG, "Settings nameserver: " + server);
			nameServersVector.add(server);
		}
		return nameServersVector;
	}

	/**
	 * Checks credentials and server settings, prepares TLS, and then only the first time creates
	 * the library, initializes it with the config and creates the transports. It then registers,
	 * starts the library on the first run only, and marks the manager initialized. Because
	 * register runs before setInitialized(true), the first registration always takes the
	 * create-account branch.
	 */
	public void initInternal() throws WebRTCException {
		if (sipAccount.username == null || sipAccount.password == null) {
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.USER_CREDENTIALS_NOT_SET);
		}
		if (sipAccount.domain == null || sipAccount.proxyAddress == null) {
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.SERVER_CONFIGURATION_NOT_SET);
		}

		// A custom CA path set through setCaCertFilePath is used as given; otherwise the bundled
		// file is copied to the cache and that path is used.
		if (verifyServer){
			if (mPemFilePath == null) {
				loadPemfile();
			} else {
				Log.d(TAG, "Using custom CA file:"+mPemFilePath);
			}

			TlsConfig tls = sipTransportConfig.getTlsConfig();
			if (tls == null) {
				tls = new TlsConfig();
				sipTransportConfig.setTlsConfig(tls);
			}
			tls.setCaListFile(mPemFilePath);
			tls.setVerifyServer(true);
		}

		// Captured once so that create, libInit with transports, and libStart all follow the same
		// decision, even though endPoint is assigned in between.
		boolean initEndPoint = (endPoint == null);
		
		Log.d(TAG, "initEndPoint2: "+initEndPoint);
		if (initEndPoint) {
			try {
				endPoint = new MyEndpoint();
				endPoint.libCreate();
			} catch (Exception e) {
				Log.d(TAG, "oops6: "+e.getMessage());
				throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
			}
		}
		// The local port must be in the transport config before createTransports reads it.
		sipTransportConfig.setPort(ACConfiguration.getConfiguration().getLocalServerPort());
		setLogLevelInternal();
		LogConfig log_cfg = endPointConfig.getLogConfig();
		log_cfg.setWriter(logWriter);
		// drop the line-ending decoration flags (0x180) from log output
		log_cfg.setDecor(log_cfg.getDecor() & ~0x180L);
		// Resolvers and user agent are written into the endpoint config, which libInit consumes on
		// the first run.
		endPointConfig.getUaConfig().setNameserver(getNameServers());
		UaConfig userAgentConfiguration = endPointConfig.getUaConfig();
		userAgentConfiguration.setUserAgent(this.userAgent);

		/* Init the pjsua */
		if (initEndPoint) {
			try {
				endPoint.libInit(endPointConfig);
			} catch (Exception e) {
				Log.d(TAG, "oops7: "+e.getMessage());
				throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
			}
			// Transports are created after libInit and before libStart; a failure aborts init with
			// UNKNOWN.
			createTransports();
		}
		
		sipTransportConfig.setPort(ACConfiguration.getConfiguration().getLocalServerPort());
		// Logon to VoIP service
		register();
		
		/* Start pjsua */
		if (initEndPoint){
			try {
				endPoint.libStart();
			} catch (Exception e) {
				Log.d(TAG, "oops14: "+e.getMessage());
				throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
			}
		}

		// From here on, register modifies the live account instead of creating one, and the
		// setting change methods register at once.
		setInitialized(true);
	}

	/**
	 * Stored as 1 or 0. It is read by register for the NAT config and by
	 * handleNetworkChangeInternal, so it takes effect at the next registration.
	 */
	@Override
	public void setContactRewrite(boolean enable) {
		if (enable){
			contactRewrite = 1;
		} else {
			contactRewrite = 0;
		}
	}

	/**
	 * Read only in the ACPjSipAccount constructor, so it affects accounts created after this call.
	 */
	@Override
	public void setSessionExpiresTimeout(int timeout) {
		mSessionTImerExpires = timeout;
	}
	
	/**
	 * Recomputes the endpoint log config on the executor and waits for it; failures are only
	 * logged.
	 */
	@Override
	protected void setLogLevel() {
		Log.d(TAG, "Begin setLogLevel pjsip");
		Future<Void> result = executor.submit(new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
		    	ACPjSipManager.this.setLogLevelInternal();
		    	Log.d(TAG, "End of setLogLevel internal");
		    	return null;
		    }
		});
		try {
			result.get();
		} catch(Exception e){
			Log.d(TAG, "Oops15: "+e.getMessage());
		}
		Log.d(TAG, "End setLogLevel pjsip");
	}
	
	/**
	 * Maps the SDK level to a numeric level: VERBOSE 6, DEBUG 5, INFO 4, WARN 3, ERROR 2, ASSERT
	 * 1, NONE 0. Any other value keeps 4. The same number is set for both the log writer and the
	 * console, so DEBUG gives 5 for each.
	 */
	private void setLogLevelInternal(){
		
		long logL=4;
		switch (logLevel) {
		
		case VERBOSE:
			logL = 6;
			break;
		case DEBUG:
			logL = 5;
			break;
		case INFO:
			logL = 4;
			break;
		case WARN:
			logL = 3;
			break;
		case ERROR:
			logL = 2;
			break;
		case ASSERT:
			logL = 1;
			break;
		case NONE:
			logL = 0;
			break;

		}
		endPointConfig.getLogConfig().setLevel(logL);
		endPointConfig.getLogConfig().setConsoleLevel(logL);
	}

	/**
	 * Runs deinitInternal on the executor and waits for it.
	 */
	@Override
	public void deinit() {
		Log.d(TAG, "Begin deinit pjsip");
		Future<Void> result = executor.submit(new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
		    	ACPjSipManager.this.deinitInternal();
		    	Log.d(TAG, "End of denit internal");
		    	return null;
		    }
		});
		try {
			result.get();
		} catch(Exception e){
			Log.d(TAG, "Oops16: "+e.getMessage());
		}
		Log.d(TAG, "End denit pjsip");
	}
	
	
	/**
	 * Tries to unregister, swallowing any error, including when no account exists. It then drops
	 * the server settings and flags a rebuild, so the next register deletes and recreates the
	 * account. The endpoint and transports stay alive.
	 */
	public void deinitInternal() {
		Log.d(TAG, "deinitInternal");
		try {
			pjsipAccount.setRegistration(false);
		} catch (Exception e) {
		}

		sipAccount = null;
		shouldReregister = true;
		Log.d(TAG, "deinitInternal: logout");
		// Listeners receive the same logout notification whether or not the unregister call
		// succeeded.
		sipEventListener.loginStateChanged(false, 603, "user logged out");
	}

	@Override
	public void handleNetworkChange() {
		Log.d(TAG, "Begin handleNetworkChange pjsip");
		Future<Void> result = executor.submit(new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
		    	ACPjSipManager.this.handleNetworkChangeInternal();
		    	Log.d(TAG, "End of handleNetworkChange internal");
		    	return null;
		    }
		});
		try {
			result.get();
		} catch(Exception e){
			Log.d(TAG, "Oops17: "+e.getMessage());
		}
		Log.d(TAG, "End handleNetworkChange pjsip");
	}
	
	/**
	 * When contact rewrite is on or any session is active, the endpoint is told of the IP change
	 * instead of re-registering. Without a registrar, each session's hold state is then re-applied
	 * after a short delay. Otherwise a plain register is done. All errors are logged and
	 * swallowed.
	 */
	private void handleNetworkChangeInternal() {
		Log.d(TAG, "Network change detected");
		try {
			boolean contactRewriteEnabled = (contactRewrite == 1);
			boolean inCall = !IxlaTorUA.getInstance().getSessionList().isEmpty();
			Log.d(TAG, "contact rewrite: " + contactRewriteEnabled);
			Log.d(TAG, "inCall: " + inCall);
			Log.d(TAG, "mUseRegistrar: " + mUseRegistrar);
			if (contactRewriteEnabled || inCall) {
				if (endPoint != null) {
					IpChangeParam param = new IpChangeParam();
					endPoint.handleIpChange(param);
				}
				if (!mUseRegistrar) {

					// A separate thread does the sleep, so the executor is not blocked while it
					// waits.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(REINVITE_WAIT_TIMEOUT);
							} catch (Exception e) {
							}

							for (final IxlaTorSession session : IxlaTorUA.getInstance().getSessionList()) {
								// Re-applies the current state rather than changing it. A session
								// held on either side gets hold(true), and one held by neither
								// side gets hold(false).
								session.hold(session.isLocalHold() || session.isRemoteHold());
							}
						}
					});
					t.start();
				}
			} else {
				Log.d(TAG, "do register");
				register();
			}
		} catch (Exception e) {
			Log.d(TAG, "Oops18: "+e.getMessage());
		}
	}

	/**
	 * Builds a new AccountConfig from the current settings each time. It then either creates a new
	 * native account (first init or a forced rebuild) or modifies the live account and refreshes
	 * its registration.
	 */
	@Override
	public boolean register() throws WebRTCException {
        final RemoteContact contact = new RemoteContact();
        contact.setDomain(sipAccount.domain);
        contact.setUserName(sipAccount.username);
        contact.setDisplayName(sipAccount.displayname);
        contact.setScheme(ACSipAccount.SIP);
        String idUri = SIPUriParser.parseSipContact(contact);
		Log.d(TAG, "Setting idUri: " + idUri);

		// The previous contact URI parameters are read before accountConfig is replaced, so a
		// change in push parameters can be detected below.
		String prvUriParams = null;
        if (null != accountConfig) {
			prvUriParams = accountConfig.getSipConfig().getContactUriParams();
        }
        accountConfig = new AccountConfig();
        addHeaders(accountConfig);
   		accountConfig.getNatConfig().setContactRewriteUse(contactRewrite);
		accountConfig.setIdUri(idUri);
		accountConfig.getRegConfig().setTimeoutSec(defaultRegExpires);

		String pnRegToken = Storage.loadString(IxlaTorUA.getInstance().getContext(), "PN_REGISTRATION_TOKEN");
		String pnProjectID = Storage.loadString(IxlaTorUA.getInstance().getContext(), "PN_PROJECT_ID");
		String pnProvider = Storage.loadString(IxlaTorUA.getInstance().getContext(), "PN_PROVIDER");
		// Push parameters are used only when all three stored values are non-null and non-empty.
		if (pnRegToken!=null && !pnRegToken.equals("") &&
		    pnProjectID!=null && !pnProjectID.equals("") &&
		    pnProvider!=null && !pnProvider.equals("")) {
			Log.d(TAG, "Push token credentials filled, using push token");

			// With provider p, project q and token t, this builds
			// ";pn-provider=p;pn-param=q;pn-prid=t". Any difference from the previous value,
			// including no previous value, forces the account to be rebuilt.
			StringBuilder uriParams = new StringBuilder();
			uriParams.append(";");
			uriParams.append("pn-provider="+pnProvider);
			uriParams.append(";");
			uriParams.append("pn-param="+pnProjectID);
			uriParams.append(";");
			uriParams.append("pn-prid="+pnRegToken);
			Log.d(TAG, "push token SIP params: "+uriParams.toString());

			if(!uriParams.toString().equals(prvUriParams)) {
				Log.d(TAG, "uriParams changed!");
				shouldReregister=true;
			}
			accountConfig.getSipConfig().setContactUriParams(uriParams.toString());
		}

		if (useSessionTimer){
			accountConfig.getCallConfig().setTimerUse(1);
		} else {
			accountConfig.getCallConfig().setTimerUse(0);
		}

		// Without a registrar no registrar URI is set; the URI is the SIP scheme constant, a colon
		// and the account domain.
		if (mUseRegistrar) {
			String registrar = ACSipAccount.SIP + ":" + sipAccount.domain;
			Log.d(TAG, "Setting registrar internal: " + registrar);
			accountConfig.getRegConfig().setRegistrarUri(registrar);
		}

        Log.d(TAG,"Setting credentials2: "+sipAccount.authName);
		AuthCredInfoVector creds = accountConfig.getSipConfig().getAuthCreds();
		creds.clear();
		// Credentials are added only for a non-empty auth name, for the Digest scheme and the
		// wildcard realm "*". An empty auth name leaves the vector cleared.
		if (sipAccount.authName.length() != 0) {
			Log.d("BBB","Adding credentials4");
			creds.add(new AuthCredInfo("Digest", "*", sipAccount.authName, 0, sipAccount.password));
		}

        StringVector proxies = accountConfig.getSipConfig().getProxies();
        proxies.clear();
        // With host h, port 5061 and TLS, this gives the scheme constant followed by
        // ":h:5061;transport=tls", using the lower-cased enum name.
        String proxy = ACSipAccount.SIP+ ":"+sipAccount.proxyAddress+":"+sipAccount.port+";transport="+sipAccount.transport.name().toLowerCase();
        Log.d(TAG, "Proxy address: "+ proxy);
        if (proxy.length() != 0)
            proxies.add(proxy);

		accountConfig.getNatConfig().setIceEnabled(false);

		Log.d(TAG,"shouldReregister: "+shouldReregister);
		Log.d(TAG,"!isInitialized(): "+!isInitialized());
		Log.d(TAG,"pjsipAccount!=null: "+(pjsipAccount!=null));

		try {
			// Before a rebuild, listeners get a logout with code 603 and the old account is
			// deleted. Otherwise the live account is modified, and its registration is switched on
			// or off to match mUseRegistrar.
			if(!isInitialized() || shouldReregister){
				if (shouldReregister && pjsipAccount!=null) {
					sipEventListener.loginStateChanged(false, 603, "restarting SIP account");
					pjsipAccount.delete();
					// buddies are bound to the deleted account
					buddies.clear();
				}
				pjsipAccount = new ACPjSipAccount(accountConfig);
				pjsipAccount.create();
			} else {
				Log.d(TAG, "modify"	);
				pjsipAccount.modify(accountConfig);

				try {
					pjsipAccount.setRegistration(mUseRegistrar);
				} catch (Exception e) {
					Log.d(TAG,"oops24: "+e.getMessage());
				}
			}
		} catch (Exception e) {
			shouldReregister = false;
			sipAccount = null;
			Log.e(TAG, "oops19: " + e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}

		shouldReregister = false;
		return true;
	}

	/**
	 * Does nothing when the value is unchanged. Before init the value is only stored; after init a
	 * register is queued to apply it.
	 */
	@Override
	public void setUseSessionTimer(boolean use){
		if (use == useSessionTimer) {
			Log.d(TAG,"new value for session timer: " + use +" is the same as old value");
		} else {
			useSessionTimer = use;
			if (!isInitialized()) {
				Log.d(TAG,"new value for session timer: " + use +" will be applied when the stack will be initialized");
			} else {
				executor.execute(new Runnable() {
				    @Override
					public void run() {
				    	try {
				    		register();
							Log.d(TAG, "End register pjsip internal");
						} catch(WebRTCException e){
							Log.d(TAG, "Oops20: "+e.getMessage());
						}
				    }
				});
			}
		}
	}
	
	/**
	 * After init the new headers are applied by queuing a register; before init, initInternal's
	 * register picks them up.
	 */
	@Override
	public void sipHeadersChanged() {
		Log.d(TAG,"Start of sipHeadersChanged");
		if (!isInitialized()) {
			Log.d(TAG,"updated headers will only be applied during init");
		} else {
			executor.execute(new Runnable() {
			    @Override
				public void run() {
			    	try {
			    		register();
			    		Log.d(TAG, "End sipHeadersChanged internal");
			    	} catch(WebRTCException e){
			    		Log.d(TAG, "Oops21: "+e.getMessage());
			    	}
			    }
			});
		}
	}

    /**
     * Copies the base class's registerHeaders into the REGISTER config, in the key set's order.
     * When the map is null, no headers are set.
     */
    private void addHeaders(AccountConfig accountConfig) {
		if (registerHeaders != null) {
			SipHeaderVector sipHeaderVector = new SipHeaderVector();
			Set<String> keys = registerHeaders.keySet();
			for (String key : keys) {
				SipHeader sipHeader = new SipHeader();
				Log.d(TAG,"Value of " + key + " is: " + registerHeaders.get(key));
				sipHeader.setHName(key);
				sipHeader.setHValue(registerHeaders.get(key));
				sipHeaderVector.add(sipHeader);
			}
			accountConfig.getRegConfig().setHeaders(sipHeaderVector);
		}
    }

    /**
     * Native account whose callbacks turn registration, incoming-call and instant-message events
     * into calls on the manager's listeners.
     */
    class ACPjSipAccount extends Account {
		public AccountConfig accountConfig;
		private static final String		TAG	= "ACSipAccount";

		/**
		 * If no registrar is used and no timeout was set, it writes the 600-second default into
		 * the manager's field. That value then stays for later accounts as well.
		 */
		public ACPjSipAccount(AccountConfig config) {
			this.accountConfig = config;

			if (!mUseRegistrar && mSessionTImerExpires == -1){
				mSessionTImerExpires = DEFAULT_AUTOLOGIN_SESSION_EXPIRES;
			}
			Log.d(TAG, "Session expires timeout: " + mSessionTImerExpires);
			if (mSessionTImerExpires != -1) {
				accountConfig.getCallConfig().setTimerSessExpiresSec(mSessionTImerExpires);
			}
		}

		/**
		 * Counts as logged in only for a 200 response whose account reports an active
		 * registration. Otherwise the reason is taken from an error parameter in WWW-Authenticate
		 * when one is present, or from the status reason.
		 */
		@Override
		public void onRegState(OnRegStateParam prm) {
			boolean isLogin = false;
			if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
				try {
					isLogin = pjsipAccount.getInfo().getRegIsActive();
				} catch (Exception e) {
					Log.d(TAG,"oops1: "+e.getMessage());
				}
			}
			Log.d(TAG,"onRegState: " + prm.getCode()+ " logged in: "+ isLogin);
			if (ACPjSipManager.this.sipEventListener != null) {
				String reason = null;
				if (!isLogin) {
					reason = checkForReason(prm.getReason(), prm.getRdata().getWholeMsg());
				}
				ACPjSipManager.this.sipEventListener.loginStateChanged(isLogin, prm.getCode(), reason);
			}
		}

		/**
		 * The SDP is everything from the first "v=0" to the end of the raw message, or null when
		 * there is no "v=0". The new call gets the native call id from the event.
		 */
		@Override
		public void onIncomingCall(OnIncomingCallParam prm) {
			Log.d(TAG,"onIncomingCall");
        	String remoteSDP = prm.getRdata().getWholeMsg();
        	int index = remoteSDP.indexOf("v=0");
        	if (index < 0) {
        		remoteSDP = null;
        	} else {
        		remoteSDP = remoteSDP.substring(index, remoteSDP.length());
        	}

    		ACPjSipCall call = new ACPjSipCall(this, prm.getCallId());
			call.setRemoteSDP(remoteSDP);
			if (ACPjSipManager.this.sipEventListener != null) {
				InfoAlert infoAlert=null;
				if(null !=prm && null!=prm.getRdata()) {
					String wholeMsg = prm.getRdata().getWholeMsg();
					infoAlert = call.getInfoAlert(wholeMsg);
				}
	            ACPjSipManager.this.sipEventListener.incomingCall(remoteSDP, call,infoAlert);
	        }
		}

		/**
		 * Wraps native failures in a RuntimeException; register catches it and turns it into an
		 * UNKNOWN WebRTCException.
		 */
		public void create() {
			try {
				super.create(accountConfig);
			}catch (Exception e) {
				Log.d(TAG,"oops2: "+e.getMessage());
				// register turns this into WebRTCException UNKNOWN
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onTypingIndication(OnTypingIndicationParam prm) {
			super.onTypingIndication(prm);
			Log.d(TAG, "onTypingIndication");
			Log.d(TAG, "from: "+prm.getFromUri());
		}

		/**
		 * The sender URI is parsed into a RemoteContact before it is handed to the callback.
		 */
		@Override
		public void onInstantMessage(OnInstantMessageParam prm) {
			super.onInstantMessage(prm);
			Log.d(TAG, "onInstantMessage");
			Log.d(TAG, "from: "+prm.getFromUri());
			Log.d(TAG, "body: "+prm.getMsgBody());

			if (ACPjSipManager.this.instantMessageCallback != null) {
				RemoteContact contact = SIPUriParser.parseSipUri(prm.getFromUri());
				ACPjSipManager.this.instantMessageCallback.onInstantMessage(contact, prm.getMsgBody());
			}
		}

		/**
		 * The message id is recovered from the InstanceMessageID attached as user data in
		 * sendInstantMessageInternal, so each status can be matched to the id returned by
		 * sendInstantMessage.
		 */
		@Override
		public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
			if (ACPjSipManager.this.instantMessageCallback != null) {
				long id = InstanceMessageID.getID(prm);
				Log.d(TAG, "status ID "+id);
				ACPjSipManager.this.instantMessageCallback.onInstantMessageStatus(prm.getCode(), id);
			}
			super.onInstantMessageStatus(prm);
		}
	}

    /**
     * Read by initInternal and by onTransportState, so it should be set before init.
     */
    @Override
	public void setTlsVerifyServer(boolean verifyServer) {
		this.verifyServer = verifyServer;
	}

	/**
	 * Setting a path skips the bundled asset copy in initInternal.
	 */
	@Override
	public void setCaCertFilePath(String path) {
		mPemFilePath = path;
	}
	
	/**
	 * Copies the bundled cacert.pem asset into the cache directory in 4096-byte chunks. The path
	 * is stored even when the copy fails.
	 */
	private void loadPemfile() {
		Log.d(TAG, "Using default certificate file");
		String filePath = "cacert.pem";
		Context context = IxlaTorUA.getInstance().getContext();
		File cacheDir = new File(context.getCacheDir(), filePath);
		try {
			InputStream in = context.getAssets().open(filePath);
		    FileOutputStream out = new FileOutputStream(cacheDir.getPath());
		    byte[] buffer = new byte[4096];
		    int read;
		    
		    while((read = in.read(buffer)) > 0) {
		      out.write(buffer, 0, read);
		    }
		    out.close();
		    in.close();
		} catch(Exception e) {
			Log.d(TAG, "oops: "+e.getMessage());
		}
		
		this.mPemFilePath = cacheDir.getPath();
	}
	
	// transport types: UDP, UDP6, TCP, TCP6, TLS, TLS6
	private void createTransports() throws WebRTCException {

		// All six transports share sipTransportConfig and are created in a fixed order; the first
		// failure aborts with UNKNOWN.
		try {
			endPoint.transportCreate(1, sipTransportConfig);
		} catch (Exception e) {
			Log.d(TAG, "oops8: "+e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}
		try {
			endPoint.transportCreate(129, sipTransportConfig);
		} catch (Exception e) {
			Log.d(TAG, "oops9: "+e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}
		try {
			endPoint.transportCreate(2, sipTransportConfig);
		} catch (Exception e) {
			Log.d(TAG, "oops10: "+e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}
		try {
			endPoint.transportCreate(130, sipTransportConfig);
		} catch (Exception e) {
			Log.d(TAG, "oops11: "+e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}
		try {
			endPoint.transportCreate(3, sipTransportConfig);
		} catch (Exception e) {
			Log.d(TAG, "oops12: "+e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}
		try {
			endPoint.transportCreate(131, sipTransportConfig);
		} catch (Exception e) {
			Log.d(TAG, "oops13: "+e.getMessage());
			throw new WebRTCException(WebRTCException.WebRTCExceptionCode.UNKNOWN);
		}

	}
	
	/**
	 * Scans the raw response line by line. For a line starting with www-authenticate (any case)
	 * that contains error=, the quoted value is taken, so error="expired" yields expired. The last
	 * such line wins, and with none the reason is returned unchanged.
	 */
	private String checkForReason(String reason, String wholeMsg) {
		String res = reason;
		Scanner scanner = new Scanner(wholeMsg);
		while(scanner.hasNextLine()) {
			String line = scanner.nextLine();
			if (line!=null && line.toLowerCase().startsWith("www-authenticate") && line.contains("error=")) {
				String tmp= line.substring(line.indexOf("error=\""),line.length());
				tmp=tmp.replace("error=\"", "");
				res = tmp.substring(0,tmp.indexOf("\""));
			}
		}
		scanner.close();
		
		return res;
	}

	/**
	 * Value in seconds, applied at the next register.
	 */
	public int getRegExpires() {
		return defaultRegExpires;
	}

	public void setRegExpires(int defaultRegExpires) {
		this.defaultRegExpires = defaultRegExpires;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Creates the id on the caller's thread, sends the message on the executor and waits for it.
	 * The id is returned even when sending failed, because failures are only logged.
	 */
	@Override
	public long sendInstantMessage(final RemoteContact remoteContact, final String message) {
		Log.d(TAG, "sendInstantMessage");
		final InstanceMessageID ID = new InstanceMessageID();
		Future<Void> result = executor.submit(new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
		    	ACPjSipManager.this.sendInstantMessageInternal(remoteContact, message, ID);
		    	return null;
		    }
		});
		try {
			result.get();
		} catch(Exception e){
			Log.d(TAG, "Oops127: "+e.getMessage());
		}
		Log.d(TAG, "message ID "+ID.getID());
		return ID.getID();
	}

	/**
	 * Addresses the message as sip:user@domain, using the account domain when the contact's domain
	 * is null or empty. One Buddy per URI is created on the current account and cached for later
	 * messages.
	 */
	public void sendInstantMessageInternal(RemoteContact remoteContact, String message, InstanceMessageID ID) {
		Log.d(TAG, "sendInstantMessageInternal");
		try {
			String user = "sip:" + remoteContact.getUserName() + "@";
			if (remoteContact.getDomain() == null || remoteContact.getDomain().equals("")) {
				user += sipAccount.domain;
			} else {
				user += remoteContact.getDomain();
			}
			Log.d(TAG, user + ", " + message);
			
			Buddy buddy = buddies.get(user);
			if (buddy == null) {
				Log.d(TAG, "create buddy");
				BuddyConfig buddyConfig = new BuddyConfig();
				buddyConfig.setUri(user);
				buddy = new Buddy();
				buddy.create(pjsipAccount, buddyConfig);
				buddies.put(user, buddy);
			}
			Log.d(TAG, "send IM");
			SendInstantMessageParam prm = new SendInstantMessageParam();
			prm.setContent(message);
			prm.setUserData(ID);
			buddy.sendInstantMessage(prm);

		} catch (Throwable th) {
			Log.e(TAG, "sendMessage error "+th.getMessage());
		}		
	}

	/**
	 * A null or empty array clears the value; otherwise the events are joined with commas, so
	 * {"talk","hold"} gives "talk,hold".
	 */
	@Override
	public void setAllowHeader(String[] events) {
		if (events == null || events.length < 1){
			allowHeader = null;
		} else {
			allowHeader = TextUtils.join(",",events);
		}
	}
}
