/*
 * Wraps a TLS client socket for a native caller that polls it: createSSLSocket connects on a
 * background thread and reports progress through a state field that getSocketState exposes as an
 * ordinal. When the handshake fails certificate validation, the connect thread stores the rejected
 * chain, enters kCertificateCheck and waits until setCertErrAction supplies a decision. Trusting
 * the session reconnects with a key store holding only the first certificate of that chain. Reads
 * block the caller for one short-timeout read, and writes are queued to a one-thread executor.
 * Most remaining getters pull fields from the first stored certificate and return null, zero or
 * false when it cannot be read.
 */
package com.adobe.air;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

public class AndroidSecureSocket {

	/**
	 * getSocketState returns the ordinal, so the native side sees kNotConnected as 0 through
	 * kCertificateCheck as 4; reordering or inserting constants changes those numbers. kNumStates
	 * is a count, and no code here sets it as a state.
	 */
	private enum socketState
	{
		kNotConnected,
		kResolving,
		kConnecting,
		kConnected,
		kCertificateCheck,
		kNumStates
	};

	/**
	 * setCertErrAction indexes values() with the caller's integer, so 0 asks the user, 1 closes
	 * and 2 proceeds; 3 is kWaiting, which the connect thread sets itself. An integer outside 0 to
	 * 3 throws ArrayIndexOutOfBoundsException.
	 */
	private enum certErr_action
	{
		kAskUser,
		kClose,
		kProceed,
		kWaiting
	};

	/**
	 * Replaced from the connect thread, the trust path and closeSocket's thread; while it is null,
	 * send and receive do nothing.
	 */
	private SSLSocket mSocket = null;
	private socketState mState;
	/**
	 * Shared between receiveDataFromServer and its reader thread; the join orders the thread's
	 * write before the value is returned.
	 */
	private int readByteLength = 0;
	/**
	 * Kept with ipPort so the trust-for-session path can reconnect to the same endpoint.
	 */
	private String ipHost;
    private int ipPort;
	/**
	 * Written by setCertErrAction on the caller's thread and polled by the connect thread while it
	 * is kWaiting.
	 */
	private certErr_action mCertErrAction;
	// Writes go out one at a time, in the order they were asked for
	private final ThreadPoolExecutor mSender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Chain from the failed validation; the certificate getters read index 0 of certificates,
	 * which hasServerCertificate may instead fill from a live session.
	 */
	CertPath certPath;
	List<? extends Certificate> certificates;
	private static final String LOG_TAG = "AndroidSecureSocket";

	private static final String USER_ACTION_TRUST_NONE = "none";
	private static final String USER_ACTION_TRUST_SESSION = "session";
	
	/**
	 * mState starts null, so calling this before createSSLSocket or setCertErrAction throws
	 * NullPointerException.
	 */
	public int getSocketState()
	{
		return mState.ordinal();
	}
	
	/**
	 * Any action other than kWaiting releases the wait loop in createSSLSocket; resetting the
	 * state to kConnecting means the poller stops seeing kCertificateCheck while the decision is
	 * carried out.
	 */
	public void setCertErrAction(int action)
	{
		mState = socketState.kConnecting;
		mCertErrAction = certErr_action.values()[action];
	}

	
	/**
	 * The status is trimmed, then compared exactly. "session" reconnects synchronously on the
	 * calling thread, trusting the first stored certificate. "none" drops the socket, and any
	 * other string leaves the state untouched.
	 */
	public void setShowDialogStatus (String status) {
    	final String statusStr = status.trim ();
    	if (statusStr.equals (USER_ACTION_TRUST_SESSION)) {
    		createBadSslSocket(certificates.get(0), ipHost, ipPort);
    	} else if (statusStr.equals (USER_ACTION_TRUST_NONE)) {
    		
    		mSocket = null;
    		mState = socketState.kNotConnected;
    	} 
    } 
	
	/**
	 * Returns at once; the connect runs on a new thread. After a handshake that passes, the host
	 * name is checked against the session, and a mismatch is thrown as SSLPeerUnverifiedException.
	 * That exception is not an SSLHandshakeException, so the general catch turns it into
	 * kNotConnected instead of the certificate-check path.
	 */
	public void createSSLSocket(final String host, final int port) {

		ipHost = host;
		ipPort = port;
		mState = socketState.kConnecting;
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		    		mSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);
		    		
		    		mSocket.startHandshake();
		    		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, mSocket.getSession())) {
		    			mSocket.close();
		    			mSocket = null;
		    			throw new SSLPeerUnverifiedException("Certificate is not for " + host);
		    		}
		    		mState = socketState.kConnected;
				 } 
		    	catch (SSLHandshakeException e) {
	                // Expects the cause two levels down to be a CertPathValidatorException that
	                // carries the rejected chain.
	                mSocket = null;
	                Throwable cause = e.getCause();
	                cause = cause.getCause();
	                CertPathValidatorException cpve = (CertPathValidatorException) cause;
	                certPath = cpve.getCertPath();
	                certificates = certPath.getCertificates();
	                mCertErrAction = certErr_action.kWaiting;
	                // The state changes only after the chain is stored, so a poller that sees
	                // kCertificateCheck can already read the certificate getters.
	                mState = socketState.kCertificateCheck;

	                // Wait until the native side reports how to handle the certificate error
	                while (mCertErrAction == certErr_action.kWaiting) {
	    				try {
	    					// Polls every 6 ms and ignores interrupts, so only setCertErrAction
	    					// ends the wait.
	    					Thread.sleep(6);
	    				} catch (InterruptedException e1) {
	    				}
	                }
	                
	                // kProceed trusts the certificate for this session and kClose refuses it.
	                // kAskUser shows a dialog with the host and the DER bytes of the first
	                // certificate and passes on its answer string. If encoding fails, the result
	                // stays "none".
	                String result = USER_ACTION_TRUST_NONE;
	                switch (mCertErrAction) {
	                case kProceed:
	                	result = USER_ACTION_TRUST_SESSION;
	                	break;
	                case kClose:
	                	result = USER_ACTION_TRUST_NONE;
	                	break;
	                case kAskUser:
	                default:
	                	try {
	                		result = new SSLSecurityDialog ().show (host, certificates.get(0).getEncoded());
	                	} catch (CertificateEncodingException e1) {
	                	}
	                	break;
	                }
	                
	                // Runs on this connect thread, so a "session" result reconnects here before
	                // the thread ends.
	                setShowDialogStatus (result);
	            
	            } catch (Exception e) {
			    	// Other failures, such as an unknown host, a refused connection or the
			    	// host-name mismatch above, end in kNotConnected.
			    	mState = socketState.kNotConnected;
				}
		    }
		}).start();
	}
	
	/**
	 * Returns the count of bytes read into readInData. It returns 0 for no socket, a closed
	 * socket, a 2 ms timeout with no data, end of stream or an I/O error; the last two also set
	 * kNotConnected. The read runs on its own thread, but join makes this call block until it
	 * finishes. For example, with 10 bytes pending and a 4096-byte buffer, it can return 10.
	 */
	public int receiveDataFromServer(final byte []readInData)
	{
		readByteLength = 0;
		if(mSocket != null)
		{
			if (mSocket.isClosed())
			{
				mState = socketState.kNotConnected;
				return readByteLength;
			}
			Thread receiveData = new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	try {
			    		// The 2 ms timeout keeps a poll from blocking long when no data waits; a
			    		// timeout leaves the state alone and yields 0.
			    		mSocket.setSoTimeout(2);
							readByteLength = mSocket.getInputStream().read(readInData);
							if (readByteLength < 0)
							{
								mState = socketState.kNotConnected;
								readByteLength = 0;
							}
					}
			    	catch (SocketTimeoutException e) {
					}
			    	catch (IOException e) {
			    		mState = socketState.kNotConnected;
					}
			    	
			    }
			});
			receiveData.start();
			try {
				receiveData.join();
			} catch (InterruptedException e) {
			}

		}
		
		return readByteLength;
	}
	
	/**
	 * Queues the write and returns at once, reporting nothing back. An I/O error in the task is
	 * dropped without changing the state. mSocket is read when the task runs, not when it is
	 * queued.
	 */
	public void sendDatatoServer(final byte[] data)
	{
		if(mSocket != null)
		{
			if (mSocket.isClosed())
			{
				mState = socketState.kNotConnected;
				return;
			}
			mSender.execute(new Runnable() {
			    @Override
			    public void run() {
			    	try {
						mSocket.getOutputStream().write(data);					
						mSocket.getOutputStream().flush();
					} 
			    	catch (IOException e) {

					}
				}
			});
		}
	}
	
	/**
	 * Closes on a background thread and clears the host, port and stored chain there, so right
	 * after return the old values can still be seen. A socket that is not connected is left as it
	 * is.
	 */
	public void closeSocket()
	{
		new Thread(new Runnable()
        {
			public void run()
			{
				if ( mSocket != null && mSocket.isConnected())
				{
					try
					{
						mSocket.close();
						mState = socketState.kNotConnected;
						mSocket = null;
						ipHost = null;
						ipPort = 0;
						certPath = null;
						certificates = null;
					}
					catch (IOException e) 
					{

					}
				}
			}
        }).start();
	}
	
	/**
	 * Builds a key store holding only the given certificate under a fixed alias and uses it as the
	 * only trust anchor, so the handshake passes when the server's chain validates against that
	 * certificate. Runs synchronously on the calling thread; success sets kConnected and any
	 * failure sets kNotConnected.
	 */
	public void createBadSslSocket(Certificate mCert, String mHost, int mPort)
	{
		
		try
		{
			InputStream inputStream = new ByteArrayInputStream(mCert.getEncoded());
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
	    	X509Certificate server = (X509Certificate)certificateFactory.generateCertificate(inputStream);
	    	KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		    // load(null) creates an empty in-memory store, which must exist before
		    // setCertificateEntry.
		    keystore.load(null);
		    keystore.setCertificateEntry("alias", server);

		  
	        KeyManagerFactory keyManagerFactory =
		        KeyManagerFactory.getInstance("X509");

	        // The store holds no private keys, so these key managers offer no client certificate.
	        keyManagerFactory.init(keystore, null);

	        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

	        // Create a TrustManager that trusts the CAs in our KeyStore.
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
	        tmf.init(keystore);
	        TrustManager[] trustManagers = tmf.getTrustManagers();

	        // Create an SSLContext that uses the TrustManager.
	        SSLContext context = SSLContext.getInstance("TLS");
	        try {
		        context.init(keyManagers, trustManagers, null);
	        } catch (KeyManagementException e) {
	            // A RuntimeException still reaches the outer catch, so this ends in kNotConnected
	            // like other failures.
	            throw new RuntimeException(e);
	        }

	        SSLSocketFactory sslSocketFactory = context.getSocketFactory();	 
	        mSocket = (SSLSocket)sslSocketFactory.createSocket(mHost, mPort);
    		mSocket.startHandshake();
    		mState = socketState.kConnected;
		}
		catch(Exception e)
		{
	    	mState = socketState.kNotConnected;
		}
	}
	
	/**
	 * Prefers the chain stored from a failed validation. Otherwise it reads the live session's
	 * peer certificates and caches them, so later getters see that chain. If no chain is stored
	 * and mSocket is null, it throws NullPointerException. An unverified session is logged and
	 * gives false.
	 */
	public boolean hasServerCertificate() {
	    if (certificates == null) {
	        try {
	            certificates = Arrays.asList(mSocket.getSession().getPeerCertificates());
	        } catch (SSLPeerUnverifiedException e) {
	            Log.w("AdobeAIR", "Could not get SSL certificate information: " + e);
	        }
	    }
	    return (certificates != null && !certificates.isEmpty());
	}
	
	/**
	 * Gives true when the first certificate has a subject name (isSubject) or issuer name; any
	 * failure, including a missing chain, gives false.
	 */
	public boolean hasDN(boolean isSubject)
	{
		Principal p = null;
		try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			p = isSubject?x.getSubjectDN():x.getIssuerDN();
			if(p == null)
				return false;
			else
				return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Gives the X.509 version, such as 3 for a v3 certificate, or 0 when no certificate can be
	 * read.
	 */
	public int serverCertVersion() {
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			return x.getVersion();
	    } catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * The serial in two's-complement big-endian bytes; a serial of 255 gives the two bytes 0x00
	 * 0xFF because of the sign byte.
	 */
	public byte[] serverCertSerial() {
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			BigInteger serialNumber = x.getSerialNumber();
			return serialNumber.toByteArray();
	    } catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Only the signature algorithm is handled; false returns null.
	 */
	public String serverCertAlgoOID(boolean isSignature) {
	    try {
	    	if(isSignature)
	    	{
				X509Certificate x = (X509Certificate)certificates.get(0);
				return x.getSigAlgOID();
	    	}
	    	else
	    		return null;
	    } catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * DER-encoded signature algorithm parameters, which the certificate API gives as null when
	 * there are none.
	 */
	public byte[] serverCertAlgo() {
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			return x.getSigAlgParams();
	    } catch (Exception e) {
			return null;
	    }
	}
	
	/**
	 * Six fields in UTC: years since 1900, zero-based month, day of month, hour 0 to 23, minute
	 * and second. A date in the twelfth month, for example, stores 11 in ret[1].
	 */
	public int[] serverCertNotBefore() {
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			cal.setTime(x.getNotBefore());
			int[] ret = new int[6];
			ret[0] = cal.get(Calendar.YEAR) - 1900;
			ret[1] = cal.get(Calendar.MONTH);
			ret[2] = cal.get(Calendar.DAY_OF_MONTH);
			ret[3] = cal.get(Calendar.HOUR_OF_DAY);
			ret[4] = cal.get(Calendar.MINUTE);
			ret[5] = cal.get(Calendar.SECOND);
			return ret;
		} catch (Exception e) {
			return null;
	    }
	}

	/**
	 * Same six-field UTC layout as serverCertNotBefore, taken from the end of the validity period.
	 */
	public int[] serverCertNotAfter() {
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			cal.setTime(x.getNotAfter());
			int[] ret = new int[6];
			ret[0] = cal.get(Calendar.YEAR) - 1900;
			ret[1] = cal.get(Calendar.MONTH);
			ret[2] = cal.get(Calendar.DAY_OF_MONTH);
			ret[3] = cal.get(Calendar.HOUR_OF_DAY);
			ret[4] = cal.get(Calendar.MINUTE);
			ret[5] = cal.get(Calendar.SECOND);
			return ret;
		} catch (Exception e) {
			return null;
	    }
	}
	
	/**
	 * For the subject, returns the public key's algorithm name, such as "RSA" or "EC", not a
	 * dotted OID; false returns null.
	 */
	public String serverCertPKOID(boolean isSubject)
	{
	    try {
	    	if(isSubject)
	    	{
	    		X509Certificate x = (X509Certificate)certificates.get(0);
	    		return x.getPublicKey().getAlgorithm();
	    	}
	    	else
	    		return null;
	    } catch (Exception e) {
			return null;
	    }
	}
	
	/**
	 * The public key in its default encoded form.
	 */
	public byte[] serverCertPubKey()
	{
	    try {

			X509Certificate x = (X509Certificate)certificates.get(0);
    		return x.getPublicKey().getEncoded();
	    } catch (Exception e) {
			return null;
	    }
	}
	
	/**
	 * Turns the optional issuer unique ID bit string into one byte per bit, 1 or 0, so bits 101
	 * give {1, 0, 1}. When the certificate has no such ID, the API returns null, reading its
	 * length throws, and the method returns null.
	 */
	public byte[] serverCertIssuer()
	{
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			boolean[] issUID = x.getIssuerUniqueID();
			byte[] byteArray = new byte[issUID.length];
			for (int i = 0; i < issUID.length; i++)
		         byteArray[i] = (byte) (issUID[i] ? 1 : 0);
			return byteArray;
	    } catch (Exception e) {
			return null;
	    }
	}

	/**
	 * Same per-bit conversion as serverCertIssuer, for the subject unique ID.
	 */
	public byte[] serverCertSubject()
	{
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			boolean[] subUID = x.getSubjectUniqueID();
			byte[] byteArray = new byte[subUID.length];
			for (int i = 0; i < subUID.length; i++)
		         byteArray[i] = (byte) (subUID[i] ? 1 : 0);
			return byteArray;
	    } catch (Exception e) {
			return null;
	    }
	}

	/**
	 * Full DER encoding of the first certificate.
	 */
	public byte[] serverCertEncoded()
	{
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			return x.getEncoded();
	    } catch (Exception e) {
			return null;
	    }
	}

	/**
	 * Formats the name in RFC 1779 form, then extracts the CN value, so "CN=example.com, O=Org"
	 * gives "example.com"; gives null when there is no CN.
	 */
	public String serverCertCN(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
    		name = getSectionFromName(name,"CN");
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}
	
	/**
	 * Same extraction as serverCertCN, for the O attribute.
	 */
	public String serverCertOrg(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
    		name = getSectionFromName(name,"O");
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}
	
	/**
	 * Same extraction, for OU.
	 */
	public String serverCertOU(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
    		name = getSectionFromName(name,"OU");
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}

	/**
	 * Same extraction, for L.
	 */
	public String serverCertLoc(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
    		name = getSectionFromName(name,"L");
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}

	/**
	 * Same extraction, for ST.
	 */
	public String serverCertState(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
    		name = getSectionFromName(name,"ST");
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}
	/**
	 * Same extraction, for C.
	 */
	public String serverCertCountry(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
    		name = getSectionFromName(name,"C");
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}
	
	/**
	 * The whole name in RFC 1779 form, with no attribute extracted.
	 */
	public String serverCertDN(boolean isSubject)
	{
		String name = null;
	    try {
			X509Certificate x = (X509Certificate)certificates.get(0);
			X500Principal p = isSubject?x.getSubjectX500Principal():x.getIssuerX500Principal();
    		name = p.getName(X500Principal.RFC1779);
		    return name;
	    } catch (Exception e) {
			return name;
	    }
	}
	
	/**
	 * Scans comma-separated NAME=value pairs and returns the value of the first pair whose
	 * upper-case name equals fieldName exactly, or null. A value is either a quoted string, where
	 * a doubled quote stays inside, or runs to the next comma. Quoted values keep their quotes, so
	 * "CN=a, O=\"B, Inc\"" with "O" gives "\"B, Inc\"". groupCount is always 2 for this pattern,
	 * so only the name comparison decides.
	 */
	private String getSectionFromName(String str,String fieldName)
	{
		Pattern p = Pattern.compile ("(?:^|,[\\r\\n\\t\\f\\v ]?)(?:(?<name>[A-Z]+)=(?<val>\\\"(?:[^\\\"]|\\\"\\\")+\\\"|[^,]+))+");
		Matcher m = p.matcher(str);
		while(m.find())
		{
			if(m.groupCount() == 2 && (m.group(1)).equals(fieldName))
			{
				return m.group(2);
			}
		}
		return null;
	}
}
