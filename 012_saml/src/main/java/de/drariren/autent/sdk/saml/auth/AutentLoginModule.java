/*
 * JAAS login module that authenticates against the Autent SAML service and turns the SAML response
 * into principals. initialize reads string options to load certificates, keys and proxy settings.
 * login gets a name and password from the callback handler and takes one of two paths. Either it
 * builds a SAML request, sends it, and reads the redirect Location for the SAMLResponse, or in
 * async mode it decodes the password itself as a Base64 SAML response. parseResponse stores the
 * subject and attribute principals, which commit adds to the Subject, abort discards and logout
 * removes. Errors are recorded per thread for getLastErrorMessage.
 */
package de.drariren.autent.sdk.saml.auth;

import de.dalrefen.gov.autent.common.HttpRedirectUtils;
import de.dalrefen.gov.autent.common.Utils;
import de.drariren.autent.saml.client.utils.ParsedResponse;
import de.drariren.autent.saml.client.utils.ResponseParser;
import de.drariren.autent.sdk.saml.RequestGenerator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.xmlsec.encryption.support.EncryptionException;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoginModule for authentication with the Autent SAML Service.
 *
 * <p>This LoginModule implements {@link LoginModule} to allow to authenticate
 * using Drariren' Autent SAML Service.
 */
public class AutentLoginModule implements LoginModule
{

  private static final Logger log = LoggerFactory.getLogger(AutentLoginModule.class);
  /**
   * Runs once when the class loads. A failed OpenSAML initialisation is only logged, so the class
   * still loads and the failure shows up later when requests or responses are processed.
   */
  static
  {
    try
    {
      InitializationService.initialize();
    }
    catch (InitializationException e)
    {
      log.error("can not init OpenSAML", e);
    }
  }
  private CallbackHandler callbackHandler;
  private Subject subject;

  private String providerName;
  private String providerAddress;
  private X509Certificate sslCert;
  /**
   * Filled only by a successful parseResponse, and read by commit and logout.
   */
  private AutentPrincipal subjectPrincipal = null;
  private List<AutentAttributeGroup> attributes = null;
  private boolean authenticated;

  private PrivateKey decKey;
  private X509Certificate decCert;
  private boolean asyncSAML = false;
  private X509Certificate encCert;
  private PrivateKey sigKey;
  private String sigAlg = "SHA256";
  private boolean doNotCheckHostname = false;
  private X509Certificate trustedAnchor;
  /**
   * Set when a configured certificate or key path exists but cannot be loaded. A missing option
   * does not set it.
   */
  private boolean configurationFailed;

  private String proxyHost;
  private int proxyPort;
  private Proxy.Type proxyType;
  /**
   * Static, so all module instances on the same thread share one slot. initialize clears it, so a
   * message left over from an earlier login on this thread does not show through.
   */
  private static final ThreadLocal<String> LAST_ERROR_MESSAGE = new ThreadLocal<>();

  @Override
  public void initialize(Subject sub, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options)
  {
    LAST_ERROR_MESSAGE.remove();
    configurationFailed = false;
    callbackHandler = handler;
    subject = sub;

    // All option values are cast to String, so a non-String value throws ClassCastException here.
    providerName = (String) options.get("providerName");
    providerAddress = (String) options.get("providerAddress");

    trustedAnchor = loadCert(options, "trustedAnchor");
    sslCert = loadCert(options, "sslCertName");
    // parseBoolean gives false for null, so the hostname is checked unless the option is "true" in
    // any case.
    doNotCheckHostname = Boolean.parseBoolean((String) options.get("doNotCheckHostname"));
    // The prefix "decKey" reads the options decKeyPath, decKeyType, decKeyPin and decKeyAlias.
    Utils.X509KeyPair keyPair = loadKeyAndCert(options, "decKey");
    if (keyPair != null)
    {
      decKey = keyPair.getKey();
      decCert = keyPair.getCert();
    }
    asyncSAML = Boolean.parseBoolean((String) options.get("asyncSAML"));
    encCert = loadCert(options, "encCertPath");
    // From the signature entry only the private key is kept, and its certificate is not used.
    keyPair = loadKeyAndCert(options, "sigKey");
    if (keyPair != null)
    {
      sigKey = keyPair.getKey();
    }
    if (options.containsKey("sigAlg"))
    {
      sigAlg = (String) options.get("sigAlg");
    }

    proxyHost = (String) options.get("proxyHost");
    String proxyPortStr = (String) options.get("proxyPort");
    // Without this option proxyPort stays 0, and authenticate then connects without a proxy. A
    // non-numeric value throws NumberFormatException out of initialize.
    if (proxyPortStr != null)
    {
      proxyPort = Integer.parseInt(proxyPortStr);
    }
    String proxyTypeStr = (String) options.get("proxyType");
    if (proxyTypeStr != null)
    {
      // The value must match a Proxy.Type constant name exactly, such as "SOCKS". Otherwise
      // valueOf throws IllegalArgumentException.
      proxyType = Proxy.Type.valueOf(proxyTypeStr);
    }
    else
    {
      proxyType = Proxy.Type.HTTP;
    }
  }

  /**
   * Returns null both for an absent or blank option and for a load error. Only the load error also
   * sets configurationFailed.
   */
  private X509Certificate loadCert(Map<String, ?> options, String pathName)
  {
    String certPath = (String) options.get(pathName);
    boolean searchInClasspath = Boolean.parseBoolean((String) options.get("searchInClasspath"));
    try
    {
      if (certPath == null || StringUtils.isEmpty(certPath.trim()))
      {
        return null;
      }

      // Class.getResourceAsStream resolves a path without a leading slash relative to this class's
      // package.
      if (searchInClasspath)
      {
        return (X509Certificate) Utils.readCert(AutentLoginModule.class.getResourceAsStream(certPath), "x509");
      }
      else
      {
        return (X509Certificate) Utils.readCert(new FileInputStream(certPath), "x509");
      }
    }
    catch (Exception e)
    {
      handleError("can not load certificate");
      log.error("can not load certificate", e);
      configurationFailed = true;
    }
    return null;
  }

  private Utils.X509KeyPair loadKeyAndCert(Map<String, ?> options, String pathNamePrefix)
  {
    String path = (String) options.get(pathNamePrefix + "Path");
    String type = (String) options.get(pathNamePrefix + "Type");
    String pin = (String) options.get(pathNamePrefix + "Pin");
    String alias = (String) options.get(pathNamePrefix + "Alias");
    boolean searchInClasspath = "true".equalsIgnoreCase((String) options.get("searchInClasspath"));
    try
    {
      // A key needs both a path and a type. If either is missing, the key is treated as not
      // configured rather than as a failure.
      if (path == null || StringUtils.isEmpty(path.trim()) || type == null || StringUtils.isEmpty(type.trim()))
      {
        return null;
      }
      final InputStream io = searchInClasspath ? AutentLoginModule.class.getResourceAsStream(path)
                              : new FileInputStream(path);
      // try-with-resources on the effectively final stream closes it whether or not reading
      // succeeds.
      try (io)
      {
        return Utils.readKeyAndCert(io, type, pin.toCharArray(), alias);
      }
    }
    catch (Exception e)
    {
      handleError("can not load signature key");
      log.error("can not load signature key", e);
      configurationFailed = true;
    }
    return null;
  }

  @Override
  public boolean login() throws LoginException
  {
    // a configured certificate or key that could not be loaded would leave a check or signature out
    if (configurationFailed)
    {
      throw new LoginException("a configured certificate or key could not be loaded");
    }
    NameCallback nameCallback = new NameCallback("Username");
    PasswordCallback passwordCallback = new PasswordCallback("Password", false);

    try
    {
      callbackHandler.handle(new Callback[]
      {
          nameCallback, passwordCallback
      });
    }
    catch (IOException e)
    {
      handleError("Something went wrong while handling callbacks");
      log.error("Something went wrong while handling callbacks", e);
      throw new LoginException(e.getMessage());
    }
    catch (UnsupportedCallbackException e)
    {
      handleError("The given callback handler does not support the requested callbacks");
      log.error("The given callback handler does not support the requested callbacks", e);
      throw new LoginException(e.getMessage());
    }

    // smuggle the response in the password-parameter
    if (asyncSAML)
    {
      // In async mode the name callback is ignored. The parser checks the response signature
      // against trustedAnchor, because no redirect query string was checked.
      byte[] samlResponse = DatatypeConverter.parseBase64Binary(new String(passwordCallback.getPassword()));
      return parseResponse(samlResponse, true);
    }
    else
    {
      // In sync mode the signature is checked on the redirect query string inside authenticate, so
      // parseResponse is called with doSigCheck false.
      return authenticate(nameCallback.getName(), passwordCallback.getPassword());
    }
  }

  private boolean authenticate(String username, char[] pwd) throws LoginException
  {
    try
    {
      String query = createQuery(username, pwd);

      URL url = new URL(query);

      URLConnection connection;
      // A proxy is used only when the host is non-blank and the port is nonzero. Proxy.NO_PROXY
      // also bypasses any JVM-wide proxy selector.
      if (proxyHost != null && !StringUtils.isEmpty(proxyHost.trim()) && proxyPort != 0)
      {
        Proxy proxy = new Proxy(proxyType, new InetSocketAddress(proxyHost, proxyPort));
        connection = url.openConnection(proxy);
      }
      else
      {
        connection = url.openConnection(Proxy.NO_PROXY);
      }

      if (connection instanceof HttpURLConnection)
      {
        // don't follow any redirects. The SAML-Response is within the
        // Location-header.
        ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
      }

      // Both settings apply only to HTTPS. doNotCheckHostname accepts any hostname, and sslCert
      // replaces the default trust store with that single certificate.
      if (connection instanceof HttpsURLConnection)
      {
        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        if (doNotCheckHostname)
        {
          httpsConnection.setHostnameVerifier(new NullHostnameVerifier());
        }

        if (sslCert != null)
        {
          httpsConnection.setSSLSocketFactory(getSSLFactoryWithoutCA(sslCert));
        }
      }

      connection.connect();
      // A successful exchange answers with a redirect. Without a Location header the body is read
      // only so it can be logged at debug level.
      String location = connection.getHeaderField("Location");
      if (location == null)
      {
        byte[] result = Utils.readBytesFromStream(connection.getInputStream());
        String msg = "An error occurred while talking to the Autent";
        handleError(msg);
        log.error(msg);
        log.debug("Autent returned: \n" + new String(result, Utils.ENCODING));
        throw new LoginException(msg);
      }

      // When trustedAnchor is set, the signed redirect query must verify against it before the
      // response is used.
      if (trustedAnchor != null && !HttpRedirectUtils.checkQueryString(location, trustedAnchor))
      {
        String msg = "The signature of the SAML Response does not match the signature certificate";
        handleError(msg);
        log.error(msg + " " + trustedAnchor);
        throw new LoginException(msg);
      }

      String samlResponse = HttpRedirectUtils.findParameterInUrl(location, "SAMLResponse", true);
      // The redirect binding carries the response deflated, so it is inflated before parsing.
      return parseResponse(HttpRedirectUtils.inflate(samlResponse), false);
    }
    catch (Exception e)
    {
      // LoginExceptions thrown above are caught here as well. They are replaced by a new
      // LoginException with the same message, and the last error message becomes the generic one.
      throw handleThrowable(e);
    }
  }

  private String createQuery(String username, char[] pwd)
          throws UnsupportedEncodingException, GeneralSecurityException, TransformerException,
          MalformedURLException, MarshallingException, SignatureException, EncryptionException
  {
    // A new generator is built for each login, and the username and password go into the request.
    RequestGenerator generator = new RequestGenerator(providerName, providerAddress);
    if (encCert != null)
    {
      generator.setEncrypter(encCert);
    }
    generator.setUserNameAndPassword(username, pwd);
    byte[] samlRequest = generator.createSAMLRequest();

    // The query string is built for providerAddress and signed with sigKey using sigAlg.
    return HttpRedirectUtils.createQueryString(providerAddress, samlRequest, true, null, sigKey, sigAlg);
  }

  private boolean parseResponse(byte[] samlResponse, boolean doSigCheck) throws LoginException
  {
    try
    {
      ResponseParser parser = new ResponseParser();
      // Decryption needs both parts, so a key without its certificate is ignored.
      if (decCert != null && decKey != null)
      {
        parser.addDecryptionKey(decKey, decCert);
      }
      if (trustedAnchor != null && doSigCheck)
      {
        parser.addTrustedAnchorCert(trustedAnchor);
      }
      ParsedResponse response = parser.parse(samlResponse);
      // A non-success status returns false without an exception, after recording the status
      // message and minor code.
      authenticated = response.isStatusSuccess();
      if (authenticated)
      {

        subjectPrincipal = new AutentSubjectPrincipal(response.getSubjectName());
        attributes = new ArrayList<>();
        // Each attribute name becomes one group, with one member principal per value. An attribute
        // with two values yields a group of two members.
        for (String attName : response.getAttributeNames())
        {
          AutentAttributeGroup principal = new AutentAttributeGroup(attName);
          for (Object value : response.getAttributeValue(attName))
          {
            principal.addMember(new AutentPrincipal(value));
          }
          attributes.add(principal);
        }
      }
      else
      {
        handleError("SAML failed with StatusMessage: \"" + response.getStatusMessage()
                    + "\" and MinorStatusCode: \"" + response.getMinorStatusCode() + "\"");
        log.error("SAML failed with StatusMessage: \"" + response.getStatusMessage()
                  + "\" and MinorStatusCode: \"" + response.getMinorStatusCode() + "\"");
      }
    }
    catch (Exception e)
    {
      throw handleThrowable(e);
    }
    return authenticated;
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw handleThrowable(e)" and
   * the compiler sees the method end.
   */
  private LoginException handleThrowable(Throwable t)
  {
    String msg = "An error occurred while talking to the Autent";
    handleError(msg);
    log.error(msg, t);
    return new LoginException(t.getMessage());
  }

  /**
   * Accepts every hostname for the session.
   */
  static class NullHostnameVerifier implements HostnameVerifier
  {
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
      return true;
    }
  }

  /**
   * Builds an in-memory JKS trust store holding only the given certificate. TLS connections made
   * with this factory therefore trust only chains that validate against it.
   */
  private static SSLSocketFactory getSSLFactoryWithoutCA(X509Certificate certificate)
          throws GeneralSecurityException, IOException
  {
    SSLContext ctx = SSLContext.getInstance("TLS");
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    KeyStore trustStore = KeyStore.getInstance("jks");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("alias", certificate);
    tmf.init(trustStore);
    ctx.init(null, tmf.getTrustManagers(), new SecureRandom());

    return ctx.getSocketFactory();
  }

  @Override
  public boolean commit() throws LoginException
  {
    // Returning false tells JAAS to ignore this module, and nothing is added to the Subject.
    if (!authenticated)
    {
      return false;
    }

    if (subject.isReadOnly())
    {
      throw new LoginException("commit Failed: Subject is Readonly");
    }

    subject.getPrincipals().add(subjectPrincipal);
    for (AutentAttributeGroup entry : attributes)
    {
      subject.getPrincipals().add(entry);
    }
    return true;
  }

  @Override
  public boolean abort() throws LoginException
  {
    // Clears only this module's fields. Principals already added to the Subject by commit stay
    // there.
    if (!authenticated)
    {
      return false;
    }
    else
    {
      subjectPrincipal = null;
      attributes = null;
      authenticated = false;
      return true;
    }
  }

  @Override
  public boolean logout() throws LoginException
  {
    if (subject.isReadOnly())
    {
      throw new LoginException("logout Failed: Subject is Readonly");
    }
    // Removal works by equality, so it removes the principals that commit added. Nothing is
    // removed if no login succeeded.
    if (subjectPrincipal != null)
    {
      subject.getPrincipals().remove(subjectPrincipal);
      for (AutentAttributeGroup entry : attributes)
      {
        subject.getPrincipals().remove(entry);
      }
    }
    // Leaves subjectPrincipal and attributes set, so a later logout would try to remove the same
    // principals again.
    authenticated = false;
    return true;
  }

  /**
   * Static because the message lives in the static ThreadLocal, so the latest call on a thread
   * wins.
   */
  private static void handleError(String message)
  {
    LAST_ERROR_MESSAGE.set(message);
  }

  /**
   * @return the last error message, thread local
   */
  public static String getLastErrorMessage()
  {
    return LAST_ERROR_MESSAGE.get();
  }
}
