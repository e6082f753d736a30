/*
 * Executes Volley requests through a single Apache DefaultHttpClient that is held in a static
 * field and shared by every instance. Each Volley request becomes a GET, DELETE, POST or PUT
 * carrying its merged headers and body. HTTPS connections use a socket factory whose hostname
 * verifier first runs the normal hostname check and then requires a SHA-256 public-key pin match
 * against the certificate chain validated by the platform trust manager. The static pin set and
 * trust-manager extension are filled in when the HTTPS socket factory is built, which happens
 * before any handshake uses them. A second client builder and a static helper apply pinning
 * through a separate pinning trust manager.
 */
package ly.warp.sdk.io.volley.toolbox;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.thoughtcrime.ssl.pinning.PinningSSLSocketFactory;
import org.thoughtcrime.ssl.pinning.PinningTrustManager;
import org.thoughtcrime.ssl.pinning.SystemKeyStore;

//An {@link HttpStack} based on {@link DefaultHttpClient}.
public class HttpClientStack implements HttpStack {

    /**
     * Shared by all instances: whichever of the constructor or performRequest first finds it null
     * builds it with getHttpClient, and later instances reuse that client.
     */
    private static HttpClient mClient;

    private Context mContext;
    private final static String SCHEME_NAME_HTTP="http";
    private final static String SCHEME_NAME_HTTPS="https";
    private final static int SCHEME_PORT_HTTP = 80;
    private final static int SCHEME_PORT_HTTPS = 443;

    /**
     * Both values are in milliseconds, so 30000 means 30 seconds for connecting and for each
     * socket read.
     */
    private final int CONNECTION_TIMEOUT = 30000;
    private final int SOCKET_TIMEOUT = 30000;

    public HttpClientStack(Context context)
    {
        mContext = context;
        if (mClient == null) {
            mClient = getHttpClient();
        }

    }


    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Checked again here so a request still gets a client if the static field is null at call
        // time.
        if (mClient == null) {
            mClient = getHttpClient();
        }
        return mClient.execute(createHttpRequest(request, additionalHeaders));

    }

    /**
     * Creates the appropriate subclass of HttpUriRequest for passed in request.
     */
    @SuppressWarnings("deprecation")
    private HttpUriRequest createHttpRequest(Request<?> request,
                                             Map<String, String> additionalHeaders) throws AuthFailureError {
        // Request headers go in first, then the additional ones; entries with the same name are
        // both kept as separate headers rather than merged.
        List<Header> headers = new ArrayList<>();
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
        }
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
        }
        // Only these four Volley methods are mapped; any other method value reaches the default
        // branch and throws IllegalStateException.
        switch (request.getMethod()) {
            case Request.Method.GET: {
                HttpGet getRequest = new HttpGet(request.getUrl());
                if (headers.size() > 0) {
                    getRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                }
                return getRequest;
            }
            case Request.Method.DELETE: {
                HttpDelete deleteRequest = new HttpDelete(request.getUrl());
                if (headers.size() > 0) {
                    deleteRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                }
                return deleteRequest;
            }
            case Request.Method.POST: {
                HttpPost postRequest = new HttpPost(request.getUrl());
                // Content-Type is always appended for POST, even when the body is null, so the
                // header array set on the next line is never empty.
                headers.add(new BasicHeader("Content-Type", request.getBodyContentType()));
                postRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                byte[] body = request.getBody();
                if (body != null) {
                    ByteArrayEntity entity = new ByteArrayEntity(body);
                    // The entity gets its own Content-Type, matching the header added above.
                    entity.setContentType(new BasicHeader("Content-Type", request.getBodyContentType()));
                    postRequest.setEntity(entity);
                }
                return postRequest;
            }
            case Request.Method.PUT: {
                HttpPut putRequest = new HttpPut(request.getUrl());
                headers.add(new BasicHeader("Content-Type", request.getBodyContentType()));
                putRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                byte[] body = request.getBody();
                if (body != null) {
                    ByteArrayEntity entity = new ByteArrayEntity(body);
                    entity.setContentType(new BasicHeader("Content-Type", request.getBodyContentType()));
                    putRequest.setEntity(entity);
                }
                return putRequest;
            }
            default:
                throw new IllegalStateException("Unknown request method.");
        }
    }

    /**
     * Builds an alternative client whose HTTPS scheme uses PinningSSLSocketFactory with the
     * context and the static pins array; the constructor and performRequest use getHttpClient
     * instead.
     */
    public HttpClient PinningHttpClient(){


         DefaultHttpClient httpClient = new DefaultHttpClient() {

             @Override
             protected ClientConnectionManager createClientConnectionManager() {
                 SchemeRegistry registry = new SchemeRegistry();
                 registry.register(new Scheme(SCHEME_NAME_HTTP, PlainSocketFactory.getSocketFactory(), SCHEME_PORT_HTTP));
                 try {
                      // If the pinning factory cannot be created, the stack trace is printed and
                      // the registry keeps only the http scheme.
                      registry.register(new Scheme(SCHEME_NAME_HTTPS, new PinningSSLSocketFactory(
                            mContext, pins, 0
                    ), SCHEME_PORT_HTTPS));
                 } catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                     e.printStackTrace();
                 }
                 // The timeouts are written into this client's own params before the connection
                 // manager is created from them.
                 HttpParams params = this.getParams();
                 HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
                 HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
                 // A thread-safe manager lets the one shared client serve several Volley
                 // dispatcher threads at once.
                 return new ThreadSafeClientConnManager(params, registry);
             }
        };

        return httpClient;
    }

    public HttpClient getHttpClient(){


        DefaultHttpClient httpClient = new DefaultHttpClient() {

            @Override
            protected ClientConnectionManager createClientConnectionManager() {
                SchemeRegistry registry = new SchemeRegistry();
                // HTTPS connections go through the factory built below, whose hostname verifier
                // also checks pins.
                registry.register(new Scheme(SCHEME_NAME_HTTPS, getHttpsSocketFactory(), SCHEME_PORT_HTTPS));
                registry.register(new Scheme(SCHEME_NAME_HTTP, PlainSocketFactory.getSocketFactory(), SCHEME_PORT_HTTP));
                HttpParams params = this.getParams();
                HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
                return new ThreadSafeClientConnManager(params, registry);
            }

            // Any exception while building the pinned factory is caught, and the plain default
            // factory returned at the end is used instead, with no pin check.
            protected SSLSocketFactory getHttpsSocketFactory() {
                try {
                    //Certificate Pinning - register the valid pins


                    validPins.add("KklRcS6qlWAvOjAMhiqMB28KQrOwWNQY2G9ulbFTYVQ=");
                    // Pins are Base64, with padding and no line wraps, of the SHA-256 hash of a
                    // certificate's encoded public key, the same format validatePinning produces.
                    // Because validPins is a HashSet, building the factory again does not add
                    // duplicates.
                    validPins.add("4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=");
                    validPins.add("x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=");


                    SSLSocketFactory sslSocFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trusted
                    // certificates.
                    tmf.init((KeyStore) null);

                    // The first X509TrustManager found is taken; if none exists, the resulting
                    // failure falls into the catch block below.
                    X509TrustManager x509Tm = null;
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            x509Tm = (X509TrustManager) tm;
                            break;
                        }
                    }
                    // Stored in the static field, where the verifier's calls to validatePinning
                    // read it.
                    trustManagerExt = new X509TrustManagerExtensions(x509Tm);
                    X509HostnameVerifier delegate = sslSocFactory.getHostnameVerifier();
                    // Wrapping the existing verifier keeps the standard hostname rules and adds
                    // the pin check after them.
                    sslSocFactory.setHostnameVerifier(new PinningHostnameVerifier(delegate,trustManagerExt));
                    return sslSocFactory;
                } catch (Exception e) {
                    if(WarpConstants.DEBUG)e.printStackTrace();
                }
                return org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
            }
        };

        return httpClient;
    }

    /**
     * Opens an HttpsURLConnection whose TLS trust decisions come from a PinningTrustManager over
     * the system key store and the given pins. A URL that is not https throws
     * IllegalArgumentException before any connection is opened, and algorithm or key-management
     * exceptions are rethrown as AssertionError.
     */
    public static HttpsURLConnection getPinnedHttpsURLConnection(Context context,
                                                                 String[] pins,
                                                                 URL url)
            throws IOException {
        try {
            if (!url.getProtocol().equals(SCHEME_NAME_HTTPS)) {
                throw new IllegalArgumentException("Attempt to construct pinned non-https connection!");
            }

            TrustManager[] trustManagers = {new PinningTrustManager(SystemKeyStore.getInstance(context), pins, 0)};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; a null random source lets
            // the provider choose its default.
            sslContext.init(null, trustManagers, null);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            return urlConnection;
        } catch (NoSuchAlgorithmException nsae) {
            throw new AssertionError(nsae);
        } catch (KeyManagementException kme) {
            throw new AssertionError(kme);
        }
    }

    /**
     * Hostname verifier that adds pin validation after a delegate's hostname check.
     */
    private static class PinningHostnameVerifier implements org.apache.http.conn.ssl.X509HostnameVerifier {

        private final X509HostnameVerifier delegate;


        /**
         * The trustManagerExt argument is not stored; the verify methods read the static field of
         * the same name.
         */
        private PinningHostnameVerifier(X509HostnameVerifier delegate,X509TrustManagerExtensions trustManagerExt) {
            this.delegate = delegate;
        }

        @Override
        public boolean verify(String host, SSLSession sslSession) {

            // The pin check runs only after the hostname passes, and any SSLException it throws
            // becomes a false result instead of an exception.
            if (delegate.verify(host, sslSession)) {
                try {
                    validatePinning(sslSession,host,validPins,trustManagerExt);
                } catch (SSLException e) {

                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            return false;
        }

        @Override
        public void verify(String host, SSLSocket sslSocket) throws SSLException {
            Log.v("","");
            // This socket variant signals failure by throwing: a bad hostname gives
            // SSLPeerUnverifiedException here, and a pin mismatch propagates from validatePinning.
            if (delegate.verify(host, sslSocket.getSession())) {
                validatePinning(sslSocket.getSession(),host,validPins,trustManagerExt);
            } else {
                throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }
        }

        /**
         * These two overloads only log and return normally, so no check happens through them.
         */
        @Override
        public void verify(String host, X509Certificate x509Certificate) {
            Log.v("", "");
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) {
            Log.v("", "");
        }
    }
     /**
      * Empty until getHttpsSocketFactory adds the pins, and read by both session-based verify
      * methods.
      */
     private static Set<String> validPins  = new HashSet<>();
     /**
      * Used only by PinningHttpClient and passed to PinningSSLSocketFactory.
      */
     private static String[] pins = {"KklRcS6qlWAvOjAMhiqMB28KQrOwWNQY2G9ulbFTYVQ","4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=","x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="};
     /**
      * Null until getHttpsSocketFactory creates it from the platform trust manager.
      */
     private static X509TrustManagerExtensions trustManagerExt = null;


    /**
     * Hashes each certificate in the trusted chain and returns on the first match with validPins.
     * For example, with a three-certificate chain where only the intermediate matches, the leaf's
     * pin is recorded in the message and the method returns at the intermediate. If no certificate
     * matches, or the chain is empty, it throws with every computed pin and subject.
     */
    private  static  void  validatePinning(SSLSession session,String host,Set<String> validPins,X509TrustManagerExtensions trustManagerExt) throws SSLException {
        String errorMsg = "";
        try {

            List<X509Certificate> certs = trustedChain(session,host,trustManagerExt);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");


            for (X509Certificate cert : certs) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                // Each digest call resets the MessageDigest, so every certificate is hashed on its
                // own.
                digest.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

                // The message is built only so the failure exception can list each certificate's
                // pin and subject.
                errorMsg += "sha256/" + pin + " : " + cert.getSubjectDN().toString() + "\n";

                if (validPins.contains(pin))
                    return;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }


        // Reached only when no certificate in the chain matched a pin.
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + errorMsg);
    }


    /**
     * Validates the peer's certificates against the platform trust store for this host and returns
     * the chain the trust manager built. Pins are then matched against that verified chain rather
     * than against the raw list the server sent. A CertificateException is wrapped as an
     * SSLException.
     */
    private static List<X509Certificate> trustedChain(SSLSession session,String host, X509TrustManagerExtensions trustManagerExt) throws SSLException {
        Certificate[] serverCerts = session.getPeerCertificates();
        // Copying into an X509Certificate array throws ArrayStoreException if any peer certificate
        // is not X.509.
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
        try {

            return trustManagerExt.checkServerTrusted(untrustedCerts, "RSA", host);
        }catch (CertificateException e){
            throw new SSLException(e);
        }
    }




}
