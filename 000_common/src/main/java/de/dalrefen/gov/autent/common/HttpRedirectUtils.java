package de.dalrefen.gov.autent.common;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SAML HTTP redirect binding: messages deflated and base64 encoded into a query string that is
 * signed as a whole (SigAlg, Signature).
 */
public final class HttpRedirectUtils
{

  private static final Logger log = LoggerFactory.getLogger(HttpRedirectUtils.class);

  private static final Pattern SIG_ALG_URI = Pattern.compile("#(?:rsa-sha(\\d+)|sha(\\d+)-rsa-MGF1)$");

  static
  {
    XMLSignatureHandler.addBouncyCastle();
  }

  private HttpRedirectUtils()
  {
  }

  /**
   * Builds the redirect URL of a message, signed with RSA PKCS#1 v1.5.
   *
   * @see #createQueryString(String, byte[], boolean, String, PrivateKey, String, String, boolean, boolean)
   */
  public static String createQueryString(String url, byte[] msg, boolean isRequest, String relayState,
                                         PrivateKey key, String sigAlg)
    throws UnsupportedEncodingException, GeneralSecurityException, MalformedURLException
  {
    return createQueryString(url, msg, isRequest, relayState, key, sigAlg, null, true, false);
  }

  /**
   * Builds the redirect URL of a message:
   * {@code url?SAMLRequest|SAMLResponse=...&RelayState=...&SigAlg=...&Signature=...}.
   *
   * @param url the receiver's address
   * @param msg the serialized SAML message
   * @param isRequest true for SAMLRequest, false for SAMLResponse
   * @param relayState the relay state, may be null
   * @param key the signature key, null for an unsigned query
   * @param sigAlg the hash of the signature, e.g. "SHA256"
   * @param providerName the JCA provider that signs, null for the default
   * @param deflate true to deflate the message (the binding's encoding)
   * @param pss true for RSA-PSS, false for RSA PKCS#1 v1.5
   * @return the URL with the query string
   * @throws UnsupportedEncodingException never for UTF-8
   * @throws GeneralSecurityException if the query can not be signed
   * @throws MalformedURLException if the url is not absolute
   */
  public static String createQueryString(String url, byte[] msg, boolean isRequest, String relayState,
                                         PrivateKey key, String sigAlg, String providerName, boolean deflate,
                                         boolean pss)
    throws UnsupportedEncodingException, GeneralSecurityException, MalformedURLException
  {
    if (url == null || !URI.create(url).isAbsolute())
    {
      throw new MalformedURLException("not an absolute URL: " + url);
    }
    byte[] encoded = deflate ? deflate(msg) : msg;
    StringBuilder query = new StringBuilder(isRequest ? "SAMLRequest=" : "SAMLResponse=");
    query.append(URLEncoder.encode(Base64.getEncoder().encodeToString(encoded), Utils.ENCODING));
    if (relayState != null)
    {
      query.append("&RelayState=").append(URLEncoder.encode(relayState, Utils.ENCODING));
    }
    if (key != null)
    {
      String bits = sigAlg.replaceAll("\\D", "");
      String uri = pss ? "http://www.w3.org/2007/05/xmldsig-more#sha" + bits + "-rsa-MGF1"
        : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha" + bits;
      query.append("&SigAlg=").append(URLEncoder.encode(uri, Utils.ENCODING));
      Signature signer = providerName == null ? Signature.getInstance(jcaName(uri))
        : Signature.getInstance(jcaName(uri), providerName);
      signer.initSign(key);
      signer.update(query.toString().getBytes(StandardCharsets.UTF_8));
      query.append("&Signature=")
           .append(URLEncoder.encode(Base64.getEncoder().encodeToString(signer.sign()), Utils.ENCODING));
    }
    return url + (url.contains("?") ? "&" : "?") + query;
  }

  /**
   * Checks the signature of a redirect-binding query string. The signature covers the encoded
   * parameters SAMLRequest or SAMLResponse, RelayState and SigAlg as they stand in the query.
   *
   * @param queryOrUrl the query string or the whole URL
   * @param cert the certificate of the signer
   * @return true if the query is signed and the certificate verifies the signature
   */
  public static boolean checkQueryString(String queryOrUrl, X509Certificate cert)
  {
    try
    {
      String query = queryOrUrl.substring(queryOrUrl.indexOf('?') + 1);
      String message = rawParameter(query, "SAMLRequest");
      String messageName = "SAMLRequest";
      if (message == null)
      {
        message = rawParameter(query, "SAMLResponse");
        messageName = "SAMLResponse";
      }
      String relayState = rawParameter(query, "RelayState");
      String sigAlg = rawParameter(query, "SigAlg");
      String signature = rawParameter(query, "Signature");
      if (message == null || sigAlg == null || signature == null)
      {
        log.debug("query string is not signed");
        return false;
      }
      String signed = messageName + "=" + message + (relayState == null ? "" : "&RelayState=" + relayState)
                      + "&SigAlg=" + sigAlg;
      Signature verifier = Signature.getInstance(jcaName(URLDecoder.decode(sigAlg, Utils.ENCODING)));
      verifier.initVerify(cert);
      verifier.update(signed.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getMimeDecoder().decode(URLDecoder.decode(signature, Utils.ENCODING)));
    }
    catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e)
    {
      log.debug("can not check query string signature", e);
      return false;
    }
  }

  /**
   * Finds a parameter in the query of a URL (or in a bare query string).
   *
   * @param url the URL
   * @param name the parameter name
   * @param urlDecode true to URL-decode the value
   * @return the value, null if the parameter is missing
   * @throws UnsupportedEncodingException never for UTF-8
   */
  public static String findParameterInUrl(String url, String name, boolean urlDecode) throws UnsupportedEncodingException
  {
    String value = rawParameter(url.substring(url.indexOf('?') + 1), name);
    return value == null || !urlDecode ? value : URLDecoder.decode(value, Utils.ENCODING);
  }

  /**
   * Decodes a base64 text and inflates it (raw deflate, as the redirect binding sends it).
   *
   * @param base64 the base64 text
   * @return the inflated message
   * @throws DataFormatException if the data is not deflated
   */
  public static byte[] inflate(String base64) throws DataFormatException
  {
    Inflater inflater = new Inflater(true);
    inflater.setInput(Base64.getMimeDecoder().decode(base64));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!inflater.finished())
    {
      int count = inflater.inflate(buffer);
      if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
      {
        throw new DataFormatException("incomplete deflated data");
      }
      out.write(buffer, 0, count);
    }
    inflater.end();
    return out.toByteArray();
  }

  private static byte[] deflate(byte[] msg)
  {
    Deflater deflater = new Deflater(Deflater.DEFLATED, true);
    deflater.setInput(msg);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!deflater.finished())
    {
      out.write(buffer, 0, deflater.deflate(buffer));
    }
    deflater.end();
    return out.toByteArray();
  }

  private static String rawParameter(String query, String name)
  {
    for ( String pair : query.split("&") )
    {
      if (pair.startsWith(name + "="))
      {
        return pair.substring(name.length() + 1);
      }
    }
    return null;
  }

  private static String jcaName(String sigAlgUri) throws GeneralSecurityException
  {
    Matcher m = SIG_ALG_URI.matcher(sigAlgUri);
    if (!m.find())
    {
      throw new GeneralSecurityException("unsupported signature algorithm " + sigAlgUri);
    }
    if (m.group(1) != null)
    {
      return "SHA" + m.group(1) + "withRSA";
    }
    // RSASSA-PSS with MGF1 of the same hash, as BouncyCastle names it
    return "SHA" + m.group(2) + "withRSAandMGF1";
  }
}
