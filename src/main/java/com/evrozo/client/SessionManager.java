/*
 * Runs the client's sessions with the sync server over HTTP: device identification,
 * challenge–response negotiation, settings retrieval and upload, and sending dialog actions and
 * results. Each request follows the same path: a GET or POST through HttpClient, header values
 * read either from a table parsed out of the body or, when that table is null, from the HTTP
 * response headers, then readResponse to learn whether a server dialog follows and
 * parseGenericDialog to show it. Dialog handling can set the settings, complete and end-session
 * flags through the request methods, and identify and negotiate check and clear them right after
 * each dialog. The key may also arrive asynchronously through applyResponseParams, which sets
 * keyReceived and wakes threads waiting on this object. A separate queue of messages is drained by
 * run on its own thread until shutdown(true).
 */
package com.evrozo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Besides the session calls, the run loop makes this a Runnable that consumes the message queue,
 * and the static accessors at the end expose the identification inputs and outcome slots to
 * NegotiationTask.
 */
public final class SessionManager implements Runnable {
	SyncContext context;

	/**
	 * Set by applyResponseParams or by a key header during identify. It is cleared before each
	 * identification attempt and again after success, so a stale true from an earlier attempt
	 * never counts.
	 */
	boolean keyReceived = false;

	/**
	 * Each of these three request flags is consumed once: the code that sees it set clears it
	 * before acting on it.
	 */
	private boolean settingsRequested;

	private boolean completeRequested;

	private boolean endSessionRequested = false;

	/**
	 * FIFO queue filled by addMessage and drained by run. The Vector itself is also the monitor
	 * used for waiting and notifying.
	 */
	private final Vector messages = new Vector();

	/**
	 * Set only by shutdown(true). It ends the run loop at its next check.
	 */
	private boolean stopped = false;

	/**
	 * Inputs for NegotiationTask, written by retryIdentification under the lock and read back
	 * through the static getters.
	 */
	private String deviceIdentifier;

	private String userAgent;

	private String midletVersion;

	private String msisdn;

	/**
	 * retryIdentification waits on this monitor after starting NegotiationTask. The task reaches
	 * it through getLock.
	 */
	private Object lock = new Object();

	/**
	 * Outcome slots the negotiation thread fills through setFailure and setSecurityFailure. Both
	 * are cleared before each thread is started.
	 */
	private Throwable failure = null;

	private SecurityException securityFailure = null;

	/**
	 * Holds the message of the last WrappedException raised by sendActionWithInput until reset
	 * clears it.
	 */
	public String errorMessage = null;

	public SessionManager(final SyncContext context) {
		this.context = context;
	}

	public final void requestRetrieveSettings() {
		settingsRequested = true;
	}

	public final void requestComplete() {
		completeRequested = true;
	}

	public final void requestEndSession() {
		endSessionRequested = true;
	}

	/**
	 * Loops until both a device id and a secret are stored. attempt starts at -1 and is
	 * incremented before use, so the first request carries retry number 0. Example with max
	 * retries 2: attempts 0, 1 and 2 can run. A failedToGetKeyText failure on attempt 2 is
	 * rethrown because 2 >= 2. Any other WrappedException ends the loop at once.
	 */
	public final synchronized void identify(boolean preloaded) throws WrappedException, IOException {
		try {
			int attempt = -1;
			boolean keysPresent = SyncSettings.getDeviceId() != null && SyncSettings.getSecret() != null;
			while (true) {
				if (attempt >= SyncSettings.getMaxIdentifyRetries() || keysPresent) {
					break;
				}
				attempt++;
				try {
					// The direct HTTP path is used when the client is not preloaded or when the
					// caller forces it with preloaded=true. Otherwise the SMS path is taken.
					if (!SyncSettings.preloadedClient || preloaded) {
						HttpClient.clearSession();
						HttpClient.setLanguage(SyncSettings.getLanguage());
						try {
							ThreadUtil.sleep(50L);
							keyReceived = false;
							HttpClient h = new HttpClient();
							String smscId = System.getProperty("wireless.messaging.sms.smsc");
							if (smscId != null) {
								h.setHeader("YJ-SmscID", smscId);
							}
							h.addLongHeader("YJ-IdentifyDeviceRetryNumber", attempt);
							// The operation name depends only on whether a password is configured.
							// The same choice is repeated on the resend below.
							h.sendGet(SyncSettings.getServerUrl(), StringUtils.isNotEmpty(SyncSettings.getPassword()) ? "IdentifyPCDevice" : "IdentifyDevice", null, true);
							InputStream in = h.openInputStream();
							InputStreamReader syncReader = new InputStreamReader(in, "UTF-8");
							XmlPullParser reader = new KXmlParser();
							reader.setInput(syncReader);

							Hashtable headers;
							
							try {
								// A WrappedException while reading the headers triggers exactly
								// one fresh request. A second failure propagates.
								headers = HttpClient.parseHeaders(reader);
							} catch (WrappedException e) {
								// send the request once more and read the headers again
								h.closeConnection();
								h.sendGet(SyncSettings.getServerUrl(), StringUtils.isNotEmpty(SyncSettings.getPassword()) ? "IdentifyPCDevice" : "IdentifyDevice", null, true);
								in = h.openInputStream();
								syncReader = new InputStreamReader(in, "UTF-8");
								reader = new KXmlParser();
								reader.setInput(syncReader);
								headers = HttpClient.parseHeaders(reader);
							}

							boolean hasDialog = h.readResponse(false, headers);

							if (hasDialog) {
								try {
									// A null table means the headers came over HTTP, so the reader
									// has not yet entered the body and must first step past the
									// YJSync start tag.
									if (headers == null) {
										reader.require(XmlPullParser.START_TAG, null, "YJSync");
										reader.nextTag();
									}
									handleResponse(reader);
									// An end-session request from the dialog becomes an exception
									// with endSessionText. Its message differs from
									// failedToGetKeyText, so the retry catch below rethrows it.
									if (endSessionRequested) {
										endSessionRequested = false;
										throw new WrappedException(ResourceStrings.endSessionText);
									}
								} catch (XmlPullParserException e) {
									throw new WrappedException("", e);
								}
							}

							String delay = h.getHeader("YJ-IdentificationCirTimeout");
							if (delay != null) {
								SyncSettings.setIdentifyTimeout(delay);
							}

							String userId = lookupParam(h, headers, "YJ-UserID");
							if (StringUtils.isNotEmpty(userId)) {
								SyncSettings.setUserId(userId);
							}

							String deviceId = lookupParam(h, headers, "YJ-UKey");
							if (StringUtils.isNotEmpty(deviceId)) {
								SyncSettings.setDeviceId(deviceId);
							}

							String serverDeviceId = lookupParam(h, headers, "YJ-DeviceID");
							if (StringUtils.isNotEmpty(serverDeviceId)) {
								SyncSettings.setStoredDeviceId(serverDeviceId);
							}
							// The ids are saved before the key is looked at, so they persist even
							// if this attempt later fails waiting for the key.
							SyncSettings.saveSettings();

							String key = lookupParam(h, headers, "YJ-Key");
							if (StringUtils.isNotEmpty(key)) {
								keyReceived = true;
								SyncSettings.setSecret(key);
								HttpClient.init(null, null);
							}

							h.closeConnection();
							HttpClient.init(null, null);

							// A secret already in the settings, for example one loaded from a
							// previous run, counts as received.
							if (StringUtils.isNotEmpty(SyncSettings.getSecret())) {
								// assume secret was loaded from previous run
								keyReceived = true;
							}

							// The key may arrive later through applyResponseParams, which sets
							// keyReceived and notifies waiters on this object. If the timeout
							// passes without it, the failure below is the retryable one.
							if (!keyReceived) {
								context.showInfo(ResourceStrings.waitingForPrivateKeyText);
								ThreadUtil.waitOn(this, SyncSettings.getIdentifyTimeout());
								if (!keyReceived) {
									throw new WrappedException(ResourceStrings.failedToGetKeyText);
								}
							}
							keyReceived = false;
						} catch (XmlPullParserException e) {
							e.printStackTrace();
							throw new WrappedException("", e);
						}
					} else {
						// SMS
						retryIdentification(attempt);
					}
				} catch (WrappedException e) {
					// Only a failure whose message is failedToGetKeyText is retried. A null
					// message or any other message propagates.
					if (e.getMessage() == null || !e.getMessage().equals(ResourceStrings.failedToGetKeyText)) {
						throw e;
					}
					// try again a bit later
					if (attempt >= SyncSettings.getMaxIdentifyRetries()) {
						throw e;
					}
				}
				// Recomputed so the loop head can stop as soon as both values are stored.
				keysPresent = SyncSettings.getDeviceId() != null && SyncSettings.getSecret() != null;
			}
			// save settings
			SyncSettings.saveSettings();
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * Identification through the server account. A persisted retry counter is incremented and
	 * saved before anything else, then a negotiation thread is run and awaited. On a negotiation
	 * failure the method calls itself. Example: stored counter 0 and maxRetries 3 give calls with
	 * counters 1, 2 and 3, and the third failure is thrown.
	 */
	private final void retryIdentification(final int attempt) throws WrappedException, IOException {
		try {
			HttpClient.clearSession();
			HttpClient.setLanguage(SyncSettings.getLanguage());
			String msisdn;

			keyReceived = false;
			int retryNumber = SyncSettings.getIdentifyRetryNumber();
			retryNumber++;
			msisdn = fetchMsisdn(attempt, retryNumber);
			SyncSettings.setIdentifyRetryNumber(retryNumber);
			// A null MSISDN means fetchMsisdn showed a dialog instead of an account, and that is
			// handled like an end-session request.
			if (endSessionRequested || msisdn == null) {
				System.out.println("end session");
				endSessionRequested = false;
				throw new WrappedException(ResourceStrings.endSessionText);
			}
			String deviceIdentifier = SyncSettings.getDeviceIdentifier();

			failure = null;
			securityFailure = null;

			// begin a separate thread
			synchronized (lock) {
				try {
					// store the message inputs and start the negotiation
					if (!StringUtils.isNotEmpty(msisdn)) {
						throw new WrappedException(ResourceStrings.invalidServerSmsAccountText);
					}

					this.deviceIdentifier = deviceIdentifier == null ? "" : deviceIdentifier;
					this.userAgent = SyncSettings.getUserAgent();
					this.midletVersion = SyncSettings.getMidletVersion();
					this.msisdn = msisdn;

					// The thread is started while this thread holds lock, so the task cannot
					// notify before wait below has released the monitor.
					Thread t = new Thread(new NegotiationTask(this));
					t.start();
					// wait for thread to finish
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					context.logException(e);
					// On interrupt the exception is logged and the method returns without
					// examining keyReceived or the failure slots.
					return;
				}
			}
			if (!keyReceived) {
				if (failure != null) {
					// On a negotiation failure the whole identification is repeated until the
					// saved retry counter reaches maxRetries, and then that failure is thrown,
					// wrapped.
					if (retryNumber >= SyncSettings.maxRetries) {
						throw new WrappedException(ResourceStrings.invalidServerSmsAccountText, failure);
					}
					retryIdentification(attempt);
					return;
				}
				// A security failure from the negotiation thread is rethrown unwrapped and is not
				// retried.
				if (securityFailure != null) {
					throw securityFailure;
				}
				// With no failure reported but no key yet, wait for applyResponseParams exactly as
				// identify does.
				context.showInfo(ResourceStrings.waitingForPrivateKeyText);
				ThreadUtil.waitOn(this, SyncSettings.getIdentifyTimeout());
				if (!keyReceived) {
					throw new WrappedException(ResourceStrings.failedToGetKeyText);
				}
			}
			keyReceived = false;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * Skips everything up to the first space, then reads semicolon-separated name:value pairs.
	 * Example: "X UK:a1;K:s9;Z" sets the device id a1 and the secret s9 and marks the key
	 * received, while "Z" is ignored because it does not split into two parts. With no space,
	 * indexOf gives -1, so the whole string is parsed.
	 */
	public final void applyResponseParams(final String data) throws WrappedException {
		try {
			try {
				String tmp = data.substring(data.indexOf(" ") + 1);
				String[] tmpArray = StringUtils.split(tmp, ';');
				for (int i = 0; i < tmpArray.length; i++) {
					String[] regVal = StringUtils.split(tmpArray[i], ':');
					if (regVal.length == 2) {
						if (regVal[0].equals("UK")) {
							String device = regVal[1];
							if (StringUtils.isNotEmpty(device)) {
								SyncSettings.setDeviceId(device);
							}
						} else if (regVal[0].equals("DID")) {
							String serverDeviceId = regVal[1];
							if (StringUtils.isNotEmpty(serverDeviceId)) {
								SyncSettings.setStoredDeviceId(serverDeviceId);
							}
						} else if (regVal[0].equals("K")) {
							String key = regVal[1];
							if (StringUtils.isNotEmpty(key)) {
								keyReceived = true;
								SyncSettings.setSecret(key);
							}
						} else if (regVal[0].equals("UID")) {
							String userId = regVal[1];
							if (StringUtils.isNotEmpty(userId)) {
								// assume keyReceived
								keyReceived = true;
								SyncSettings.setUserId(userId);
							}
						}
					}
				}
				HttpClient.init(null, null);
				// Wakes identify or retryIdentification if either is blocked in waitOn(this).
				ThreadUtil.notifyWaiters(this);
			} catch (WrappedException e) {
				throw e;
			}
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * Negotiates a session in two requests. StartNegotiation returns a challenge, and
	 * CompleteNegotiation receives a Base64 hash of the challenge followed by the secret. Returns
	 * true when the session is set up. Returns false when a dialog ended the session or diverted
	 * it into settings retrieval or completion.
	 */
	public final boolean negotiate(final MIDlet midlet, final boolean naked, final String initiator, final String operation, String retrieveVersion)
			throws WrappedException, IOException, XmlPullParserException {
		try {
			HttpClient h = null;
			try {
				HttpClient.clearSession();
				// Resets the server URL first, so a redirect taken in an earlier session does not
				// carry over into this one.
				SyncSettings.resetServerUrl();
				context.showInfo(ResourceStrings.connectingToServerText);
				HttpClient.setLanguage(SyncSettings.getLanguage());
				h = new HttpClient();

				h.setHeader("YJ-Operation", operation);
				if (retrieveVersion != null) {
					h.setHeader("YJ-ConfigVersion", retrieveVersion);
				}
				h.sendGet(SyncSettings.getServerUrl(), StringUtils.isNotEmpty(SyncSettings.getPassword()) ? "StartPCNegotiation" : "StartNegotiation", null, true);
				InputStream in = h.openInputStream();
				InputStreamReader syncReader = new InputStreamReader(in, "UTF-8");
				XmlPullParser reader = new KXmlParser();
				reader.setInput(syncReader);

				Hashtable headers;
				try {
					headers = HttpClient.parseHeaders(reader);
				} catch (WrappedException e) {
					// send the request once more and read the headers again
					h.closeConnection();
					h.setHeader("YJ-Operation", operation);
					if (retrieveVersion != null) {
						h.setHeader("YJ-ConfigVersion", retrieveVersion);
					}
					h.sendGet(SyncSettings.getServerUrl(), StringUtils.isNotEmpty(SyncSettings.getPassword()) ? "StartPCNegotiation" : "StartNegotiation", null, true);
					in = h.openInputStream();
					syncReader = new InputStreamReader(in, "UTF-8");
					reader = new KXmlParser();
					reader.setInput(syncReader);
					headers = HttpClient.parseHeaders(reader);
				}

				boolean hasDialog = h.readResponse(false, headers);
				// Read before the dialog is handled, so the flag still drives the settings branch
				// at the end even if the dialog changes nothing.
				boolean retrieveOK = StringUtils.parseBoolean(getParam(h, headers, "YJ-RetrieveSettings", false), false);
				if (hasDialog) {
					// Headers read from the body leave the reader on the element after headers-list.
					if (headers == null) {
						reader.require(XmlPullParser.START_TAG, null, "YJSync");
						reader.nextTag();
					}
					handleResponse(reader);
					if (endSessionRequested) {
						System.out.println("endSession");
						endSessionRequested = false;
						return false;
					}
					// On a settings request the device is re-identified, settings are
					// reinitialised, and a nested RetrieveSettings negotiation runs. In every case
					// this call then returns false.
					if (settingsRequested) {
						settingsRequested = false;
						identify(false);
						SyncSettings.initialize(midlet, true);
						if (negotiate(midlet, naked, initiator, "RetrieveSettings", retrieveVersion)) {
							restoreSettings();
						}
						context.returnToMain();
						return false;
					}
					if (completeRequested) {
						completeRequested = false;
						sendSessionCompleted(null);
						context.returnToMain();
						return false;
					}
				}
				String sessionId = getParam(h, headers, "YJ-SessionID", false);
				String cookie = getParam(h, headers, "Set-Cookie", false);
				HttpClient.init(cookie, sessionId);
				String redirectUrl = lookupParam(h, headers, "YJ-Redirect");
				if (StringUtils.isNotEmpty(redirectUrl)) {
					// The redirect is applied only when it differs from the current URL. The TCP
					// redirect below is compared with the HTTP server URL in the same way.
					if (!StringUtils.isEqual(redirectUrl, SyncSettings.getServerUrl())) {
						// redirect
						SyncSettings.overrideServerUrl(redirectUrl);
					}
				}
				redirectUrl = lookupParam(h, headers, "YJ-Redirect-TCP");
				if (StringUtils.isNotEmpty(redirectUrl)) {
					if (!StringUtils.isEqual(redirectUrl, SyncSettings.getServerUrl())) {
						// redirect
						SyncSettings.setTcpUrl(redirectUrl);
					}
				}

				// The challenge is mandatory. When it is missing or empty, getParam throws
				// missingParameterText.
				String challenge = getParam(h, headers, "YJ-Challenge", true);
				// The digest covers the challenge text followed by the secret. For example,
				// challenge "abc" and secret "k" hash the bytes of "abck" in the platform default
				// encoding.
				HashDigest hasher = new HashDigest((challenge + SyncSettings.getSecret()).getBytes());
				byte[] bytes = hasher.digest();

				String hash = StringUtils.encodeBase64(bytes);

				h.closeConnection();

				context.showInfo(ResourceStrings.connectingToServerText);
				h = new HttpClient();
				h.setHeader("YJ-Challenge", hash);
				h.setHeader("YJ-Initiator", initiator);
				h.setHeader("YJ-Operation", operation);
				h.sendGet(SyncSettings.getServerUrl(), "CompleteNegotiation", null, false);
				// For CompleteNegotiation the header values come from HTTP headers, so a null
				// table is passed throughout.
				boolean completeHasDialog = h.readResponse(false, null);
				// A missing header falls back to the -1 default given to parseLong, for both
				// traffic and storage.
				long traffic = StringUtils.parseLong(getParam(h, null, "YJ-Traffic", false), -1);
				long storage = StringUtils.parseLong(getParam(h, null, "YJ-Storage", false), -1);
				long[] limits = new long[]{traffic, storage};
				SyncSettings.setByteLimits(limits);
				if (completeHasDialog) {
					in = h.openInputStream();

					syncReader = new InputStreamReader(in, "UTF-8");
					reader = new KXmlParser();
					reader.setInput(syncReader);

					// This body is read from its start, so next() moves to the first event before
					// YJSync is required.
					reader.next();
					reader.require(XmlPullParser.START_TAG, null, "YJSync");
					reader.nextTag();

					ItemHandler.parseGenericDialog(reader, context);

					if (settingsRequested) {
						settingsRequested = false;
						identify(false);
						// A settings request raised by this dialog re-identifies and restarts the
						// whole negotiation with the same arguments.
						return negotiate(midlet, naked, initiator, operation, retrieveVersion);
					}
					if (endSessionRequested) {
						endSessionRequested = false;
						return false;
					}
				}
				// When the server asked for settings retrieval, they are fetched and the session
				// is closed, then negotiation restarts with the returned version sent as
				// YJ-ConfigVersion. The recursion ends once the server stops setting
				// YJ-RetrieveSettings.
				if (retrieveOK) {
					// close the connection before restoreSettings
					h.closeConnection();

					retrieveVersion = restoreSettings();

					sendSessionCompleted(null);

					return negotiate(midlet, naked, initiator, operation, retrieveVersion);
				}

				return true;
			} catch (WrappedException e) {
				throw e;
			} catch (SecurityException e) {
				throw e;
			} catch (Throwable e) {
				throw e;
			} finally {
				if (h != null) {
					h.closeConnection();
				}
			}
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * Sends SessionCompleted, adding error headers only when errorMsg is non-null. A message
	 * containing userTerminatedText is reported as "Cancelled" at level 0. Any other message is
	 * sent at level 1, Base64-encoded from UTF-8.
	 */
	public static void sendSessionCompleted(final String errorMsg) throws IOException, WrappedException {
		// A stop request must not keep the session from being closed on the server.
		HttpClient.resume();
		HttpClient h = new HttpClient();
		if (errorMsg != null) {
			try {
				if (errorMsg != null && errorMsg.indexOf(ResourceStrings.userTerminatedText) != -1) {
					h.setHeader("YJ-ErrorMessage", StringUtils.encodeBase64("Cancelled".getBytes("UTF-8")));
					h.setHeader("YJ-ErrorLevel", "0");
				} else {
					h.setHeader("YJ-ErrorLevel", "1");
					h.setHeader("YJ-ErrorMessage", StringUtils.encodeBase64(errorMsg.getBytes("UTF-8")));
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		h.sendGet(SyncSettings.getServerUrl(), "SessionCompleted", null, false);
		h.closeConnection();
	}

	/**
	 * Treats an empty value like a missing one. With mustHave false, that value is returned as it
	 * is, which can be null or empty.
	 */
	private static String getParam(final HttpClient h, final Hashtable headers, String name, final boolean mustHave) throws WrappedException {
		try {
			String value = lookupParam(h, headers, name);
			if (StringUtils.isNotEmpty(value)) {
				return value;
			}
			if (mustHave) {
				throw new WrappedException(ResourceStrings.missingParameterText, new IllegalArgumentException(name));
			}
			return value;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * With a null table the HTTP response header is used instead, and a WrappedException from
	 * getHeader yields null.
	 */
	private static String lookupParam(HttpClient h, Hashtable headers, String name) {
		String value = null;

		if (headers == null) {
			try {
				value = h.getHeader(name);
			} catch (WrappedException e) {
			}
		} else {
			value = (String) headers.get(name);
		}
		return value;
	}

	/**
	 * lock the session manager to avoid thread conflicts
	 * 
	 * @return the settings version reported by the server, or null
	 */
	public final synchronized String restoreSettings() throws WrappedException {
		// Fetches settings from the server. The optional config-list goes to saveConfigTable and
		// the required setting-list goes to applySettings. Entries lacking a name or a value are
		// skipped, and a repeated name keeps its last value. Every failure, including a missing
		// setting-list, is rethrown wrapped with failedToLoadSettingsText.
		try {
			HttpClient h = new HttpClient();
			String version = null;
			String SETTING_LIST = "setting-list";
			try {
				h.sendGet(SyncSettings.getServerUrl(), "RetrieveSettings", "Settings", false);

				version = getParam(h, null, "YJ-ConfigVersion", false);

				if (version != null) {
					// The version is stored before the body is parsed, so it is kept even if
					// parsing later fails.
					SyncSettings.setExtraSettings(version);
				}

				InputStream in = h.openInputStream();
				InputStreamReader syncReader = new InputStreamReader(in, "UTF-8");
				XmlPullParser reader = new KXmlParser();
				reader.setInput(syncReader);

				// IMPLEMENTATION OF CONFIG-LIST
				ItemHandler.findTag(reader, "config-list");

				try {
					reader.require(XmlPullParser.START_TAG, null, "config-list");
				} catch (XmlPullParserException ex) {
					// if <config-list> tag is not present then there are no settings
					// to store
					reader.require(XmlPullParser.END_TAG, null, "YJSync");
					return version;
				}
				Hashtable TABLE = new Hashtable();
				while (ItemHandler.nextTag(reader, "config-list")) {
					String NAME = reader.getAttributeValue(null, "name");
					String VALUE = reader.getAttributeValue(null, "value");

					if (NAME != null && VALUE != null) {
						TABLE.put(NAME, VALUE);
					}
					// Advances past the current element, so that nextTag can move on to the next
					// entry inside the list.
					reader.next();
				}

				// store configuration settings
				SyncSettings.saveConfigTable(TABLE, context);

				// IMPLEMENTATION OF SETTING-LIST
				TABLE = new Hashtable();
				ItemHandler.findTag(reader, SETTING_LIST);
				reader.require(XmlPullParser.START_TAG, null, SETTING_LIST);
				while (ItemHandler.nextTag(reader, SETTING_LIST)) {
					String NAME = reader.getAttributeValue(null, "name");
					String VALUE = reader.getAttributeValue(null, "value");

					if (NAME != null && VALUE != null) {
						TABLE.put(NAME, VALUE);
					}
					reader.next();
				}

				SyncSettings.applySettings(TABLE);
			} catch (java.io.IOException e) {
				throw new WrappedException(ResourceStrings.failedToLoadSettingsText, e);
			} catch (Throwable e) {
				throw new WrappedException(ResourceStrings.failedToLoadSettingsText, e);
			} finally {
				h.closeConnection();
			}
			return version;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * Serialises every setting into a setting-list document and posts it. The settings are applied
	 * locally only after the post returns without an exception.
	 */
	public static void storeSettings() throws WrappedException {

		// get all of the settings
		Hashtable settings = SyncSettings.buildSettingsTable();

		HttpClient h = new HttpClient();
		try {
			XmlSerializer w = new KXmlSerializer();
			ByteArrayOutputStream out = StringUtils.obtainStream();
			w.setOutput(out, "UTF-8");
			ItemHandler.writeResponse(w, out, "setting-list", System.currentTimeMillis());
			Enumeration e = settings.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String value = (String) settings.get(name);
				w.startTag(null, "setting").attribute(null, "name", name).attribute(null, "value", value).endTag(null, "setting");
			}
			ItemHandler.writeEnd(w, "setting-list");

			// The chunk size header is always sent as 0.
			h.addLongHeader("YJ-ChunkSize", 0);
			h.post("StoreSettings", "Settings", out.toByteArray());
			StringUtils.releaseStream(out);
			h.closeConnection();

			SyncSettings.applySettings(settings);
		} catch (WrappedException e) {
			throw new WrappedException(ResourceStrings.failedToSendSettingsText, e);
		} catch (Throwable e) {
			throw new WrappedException(ResourceStrings.failedToSendSettingsText, e);
		} finally {
			if (h != null) {
				h.closeConnection();
			}
		}
	}

	private void handleResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
		ItemHandler.parseGenericDialog(parser, context);
	}

	/**
	 * Builds a gd-action document from the opcode and parameter table that action holds for this
	 * result, adds a stop element when single is set, and sends it on a background SendTask. On
	 * any failure, waiters on provider are woken so a caller blocked on it is released.
	 */
	public final void sendAction(final Object provider, final TextInputState action, final int result, final boolean single, final boolean sendAlertStarted) {
		Enumeration keys;
		Hashtable table;
		XmlSerializer w = null;
		byte[] data = null;

		try {
			w = new KXmlSerializer();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			w.setOutput(out, "UTF-8");
			ItemHandler.writeResponse(w, out, "gd-action", System.currentTimeMillis());
			w.attribute(null, "opcode", action.getValue(result, 4));
			for (keys = (table = action.getTable(result)).keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				w.startTag(null, "parameter").attribute(null, "name", key).attribute(null, "value", (String) table.get(key)).endTag(null, "parameter");
			}

			if (single) {
				w.startTag(null, "stop").endTag(null, "stop");
			}

			ItemHandler.writeEnd(w, "gd-action");
			data = out.toByteArray();

			ThreadUtil.start(new SendTask(this, provider, data, "Action", false));
		} catch (Throwable e) {
			ThreadUtil.notifyWaiters(provider);
			context.logException(e);
		}
	}

	/**
	 * Posts the user's input synchronously and returns the YJ-ExpectCir header, or null if it is
	 * absent. Waiters on provider are woken on every path. A WrappedException is recorded in
	 * errorMessage and rethrown, while any other error is logged and the method returns normally.
	 */
	public final String sendActionWithInput(final Object provider, final TextInputState action, final int result, final String input, final boolean naked)
			throws WrappedException {
		try {
			XmlSerializer w = null;
			byte[] data = null;

			String expectCir = null;
			try {
				w = new KXmlSerializer();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				w.setOutput(out, "UTF-8");
				ItemHandler.writeResponse(w, out, "gd-action", System.currentTimeMillis());
				w.attribute(null, "opcode", action.getValue(result, 4));
				w.startTag(null, "parameter").attribute(null, "name", "input").attribute(null, "value", input).endTag(null, "parameter");
				ItemHandler.writeEnd(w, "gd-action");
				data = out.toByteArray();
				HttpClient h = new HttpClient();
				h.post("GDOperation", "Action", data);
				h.readResponse(false, null);

				// Get response headers
				expectCir = getParam(h, null, "YJ-ExpectCir", false);

				ThreadUtil.notifyWaiters(provider);
				h.closeConnection();
			} catch (WrappedException e) {
				errorMessage = e.getMessage();
				ThreadUtil.notifyWaiters(provider);
				throw e;
			} catch (Throwable e) {
				ThreadUtil.notifyWaiters(provider);
				context.logException(e);
			}
			return expectCir;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/**
	 * Builds a gd-result document carrying the code from field 1 of the action. When field 5
	 * parses as true, a result element reads "yes" for result 0 and "no" otherwise. The document
	 * is sent asynchronously like sendAction.
	 */
	public final void sendActionResult(final Object provider, final TextInputState action, final int result, final boolean single, final boolean isPingOk) {
		XmlSerializer w = null;
		byte[] data = null;

		boolean withResult = StringUtils.parseBoolean(action.getValue(result, 5), false);
		try {
			w = new KXmlSerializer();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			w.setOutput(out, "UTF-8");
			ItemHandler.writeResponse(w, out, "gd-result", System.currentTimeMillis());
			w.attribute(null, "code", action.getValue(result, 1));
			if (withResult) {
				w.startTag(null, "result").text(result == 0 ? "yes" : "no").endTag(null, "result");
			}
			if (single) {
				w.startTag(null, "stop").endTag(null, "stop");
			}

			ItemHandler.writeEnd(w, "gd-result");
			data = out.toByteArray();

			ThreadUtil.start(new SendTask(this, provider, data, "Result", false));
		} catch (Throwable e) {
			ThreadUtil.notifyWaiters(provider);
			context.logException(e);
		}
	}

	/**
	 * Asks the server for the account to use for SMS identification. The MSISDN header is read
	 * only when no dialog is returned. After a dialog this returns null, which retryIdentification
	 * treats as an end-session request.
	 */
	private String fetchMsisdn(int attempt, int retryNumber) throws WrappedException, IOException {
		String msisdn = null;
		HttpClient h = null;
		try {

			h = new HttpClient();

			String smscId = System.getProperty("wireless.messaging.sms.smsc");
			if (smscId != null) {
				h.setHeader("YJ-SmscID", smscId);
			}
			h.addLongHeader("YJ-RetryNumber", retryNumber);
			h.addLongHeader("YJ-IdentifyDeviceRetryNumber", attempt);

			h.sendGet(SyncSettings.getServerUrl(), "RetrieveServerAccount", "YJ-Command", false);

			InputStream in = h.openInputStream();
			InputStreamReader syncReader = new InputStreamReader(in, "UTF-8");
			XmlPullParser reader = new KXmlParser();
			reader.setInput(syncReader);

			Hashtable headers;
			try {
				headers = HttpClient.parseHeaders(reader);
			} catch (WrappedException e) {
				// send the request once more and read the headers again
				h.closeConnection();
				h.sendGet(SyncSettings.getServerUrl(), "RetrieveServerAccount", "YJ-Command", false);

				in = h.openInputStream();
				syncReader = new InputStreamReader(in, "UTF-8");
				reader = new KXmlParser();
				reader.setInput(syncReader);

				headers = HttpClient.parseHeaders(reader);
			}
			boolean hasDialog = h.readResponse(false, headers);

			if (hasDialog) {
				try {

					if (headers == null) {
						reader.require(XmlPullParser.START_TAG, null, "YJSync");
						reader.nextTag();
					}
					handleResponse(reader);
				} catch (XmlPullParserException e) {
					throw new WrappedException("", e);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new WrappedException("", e);
				} catch (IOException e){
					e.printStackTrace();
					throw new WrappedException(ResourceStrings.invalidServerSmsAccountText, e);
				}
			} else {
				// The header is taken from HTTP headers, even when the body header table was
				// parsed.
				msisdn = getParam(h, null, "YJ-MSISDN", false);
			}
		} catch (WrappedException e) {
			// will be handled by the caller
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new WrappedException("", e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new WrappedException("", e);
		} finally {
			if (h != null) {
				h.closeConnection();
			}
		}
		return msisdn;
	}

	/**
	 * Appends the message and wakes the run loop if it is waiting on the empty queue.
	 */
	public final void addMessage(final String result) {
		messages.addElement(result);
		ThreadUtil.notifyWaiters(messages);
	}

	/**
	 * Processes one message per pass, oldest first. An error from waitAndSyncNow is logged so the
	 * loop keeps running. When the queue is empty the thread waits with no time limit until
	 * addMessage or shutdown(true) notifies.
	 */
	public final void run() {
		while (!stopped) {
			if (messages.size() > 0) {
				try {
					String displayedText = (String) messages.firstElement();
					messages.removeElementAt(0);

					context.waitAndSyncNow(displayedText);
				} catch (Throwable e) {
					context.logException(e);
				}
			}
			if (messages.size() == 0) {
				ThreadUtil.waitOn(messages, -1L);
			}
		}
	}

	/**
	 * Pausing HttpClient stops a running session at its next check, and sendSessionCompleted
	 * resumes it. With reset set, the run loop is also told to stop. The result reports whether
	 * messages are still queued.
	 */
	public final boolean shutdown(final boolean reset) {
		// stops a running session at its next check
		HttpClient.pause();
		if (reset) {
			stopped = true;
			ThreadUtil.notifyWaiters(messages);
		}
		if (messages.size() > 0) {
			return true;
		}
		return false;
	}

	public final int pendingCount() {
		return messages.size();
	}

	/**
	 * Drops the requests that server dialogs left for the last session (retrieve settings,
	 * complete, end session) and its error message, so that the next session starts without them.
	 */
	public final void reset() {
		settingsRequested = false;
		completeRequested = false;
		endSessionRequested = false;
		errorMessage = null;
	}

	/**
	 * These static accessors let NegotiationTask read the inputs stored by retryIdentification and
	 * report its failures back through the slots that method checks.
	 */
	static String getMsisdn(SessionManager manager) {
		return manager.msisdn;
	}

	static String getDeviceIdentifier(SessionManager manager) {
		return manager.deviceIdentifier;
	}

	static String getUserAgent(SessionManager manager) {
		return manager.userAgent;
	}

	static String getMidletVersion(SessionManager manager) {
		return manager.midletVersion;
	}

	static void setFailure(SessionManager manager, Throwable failure) {
		manager.failure = failure;
	}

	static Object getLock(SessionManager manager) {
		return manager.lock;
	}

	static void setSecurityFailure(SessionManager manager, SecurityException securityFailure) {
		manager.securityFailure = securityFailure;
	}
}
