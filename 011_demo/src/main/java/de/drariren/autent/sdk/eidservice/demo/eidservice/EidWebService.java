/*
 * Supplies the eID requests for this demo. It keeps one shared instance of an EidService230
 * subclass, built from the first configuration passed to getInstance. It overrides
 * getWebserviceRequest to ask for age and place verification plus a chosen set of attributes, each
 * with a new pre-shared key. If the static useProxy flag is set, building an instance replaces the
 * JVM-wide default ProxySelector, so outgoing connections go through a local HTTP proxy.
 */
package de.drariren.autent.sdk.eidservice.demo.eidservice;

import de.bund.bsi.eid230.AgeVerificationRequestType;
import de.bund.bsi.eid230.AttributeRequestType;
import de.bund.bsi.eid230.OperationsRequestorType;
import de.bund.bsi.eid230.PlaceVerificationRequestType;
import de.bund.bsi.eid230.PreSharedKeyType;
import de.bund.bsi.eid230.UseIDRequestType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.eidservices.EidService230;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EidWebService extends EidService230
{

  private static final Logger log = LoggerFactory.getLogger(EidWebService.class);

  /**
   * The single instance of this class.
   */
  private static final AtomicReference<EidWebService> INSTANCE = new AtomicReference<>();

  /**
   * Proxy address that the selector installed by useProxy() returns; it is not read while useProxy
   * is false.
   */
  private static final InetSocketAddress PROXY = new InetSocketAddress("localhost", 8888);

  /**
   * While false, useProxy() returns at once and the default ProxySelector is left as it is.
   */
  private static boolean useProxy = false;

  private EidWebService(EidServiceConfiguration config)
  {
    super(config);
    useProxy();
  }

  public static EidWebService getInstance(EidServiceConfiguration config)
  {
    // A new instance is built on every call, including its useProxy() step, but only the first one
    // stored is kept. Later configurations and instances are dropped.
    INSTANCE.compareAndSet(null, new EidWebService(config));
    return INSTANCE.get();
  }

  private void useProxy()
  {
    if (!useProxy)
    {
      return;
    }
    // setDefault affects every connection in the JVM that consults the default selector, not just
    // this service's calls.
    ProxySelector.setDefault(new ProxySelector()
    {

      @Override
      public List<Proxy> select(URI uri)
      {
        // Every URI gets the same single HTTP proxy, whatever its scheme or host.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, PROXY);
        ArrayList<Proxy> list = new ArrayList<>();
        list.add(proxy);
        return list;
      }

      @Override
      public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
      {
        // A failure is only logged; no other proxy or direct route is tried.
        log.error("error connecting to proxy '" + uri + "' with socket-address '" + sa + "'", ioe);
      }
    });
  }

  @Override
  protected UseIDRequestType getWebserviceRequest()
  {
    UseIDRequestType request = new UseIDRequestType();
    AgeVerificationRequestType ageVerification = new AgeVerificationRequestType();
    // The age threshold to verify is fixed at 21.
    ageVerification.setAge(21);
    request.setAgeVerificationRequest(ageVerification);

    PlaceVerificationRequestType placeVerification = new PlaceVerificationRequestType();
    // The community ID is a fixed string passed through unchanged.
    placeVerification.setCommunityID("02760503150000");
    request.setPlaceVerificationRequest(placeVerification);

    OperationsRequestorType selector = new OperationsRequestorType();
    // Only place verification and place of residence are REQUIRED; the other listed items are
    // ALLOWED, and attributes that are not set here stay unset in the request.
    selector.setGivenNames(AttributeRequestType.ALLOWED);
    selector.setAgeVerification(AttributeRequestType.ALLOWED);
    selector.setPlaceVerification(AttributeRequestType.REQUIRED);
    selector.setPlaceOfResidence(AttributeRequestType.REQUIRED);
    selector.setBirthName(AttributeRequestType.ALLOWED);
    selector.setResidencePermitI(AttributeRequestType.ALLOWED);
    request.setUseOperations(selector);

    // a fresh random key and ID for every session
    byte[] key = new byte[32];
    // 32 bytes from a new SecureRandom, so the key is 256 bits long.
    new SecureRandom().nextBytes(key);
    PreSharedKeyType pskType = new PreSharedKeyType();
    pskType.setID(UUID.randomUUID().toString());
    pskType.setKey(key);
    request.setPSK(pskType);

    return request;
  }
}
