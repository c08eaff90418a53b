package de.drariren.autent.sdk.eidservice.eidservices;

import de.bund.bsi.eid20.EID;
import de.bund.bsi.eid20.EID_Service;
import de.bund.bsi.eid20.GetResultRequestType;
import de.bund.bsi.eid20.GetResultResponseType;
import de.bund.bsi.eid20.SessionType;
import de.bund.bsi.eid20.UseIDRequestType;
import de.bund.bsi.eid20.UseIDResponseType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfigHandler;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.exceptions.EidWebServiceException;
import de.drariren.autent.sdk.eidservice.tctoken.TCTokenType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.xml.ws.BindingProvider;

import oasis.names.tc.dss._1_0.core.schema.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for the use of eID-Server 2.0
 *
 * This class implements the communication with the eID-Server using the 2.0 interface.
 * Communication via JAXWS
 *
 */
public abstract class EidService_2_0 extends EidService<UseIDRequestType, GetResultResponseType>
{

  private static final Logger log = LoggerFactory.getLogger(EidService_2_0.class);

  private EID eidPort;

  private boolean reconfigure = false;

  public EidService_2_0(EidServiceConfiguration eidServiceConfiguration)
  {
    super(new EidServiceConfigHandler(eidServiceConfiguration));
  }

  public EidService_2_0(EidServiceConfigHandler configurationHandler)
  {
    super(configurationHandler);
  }

  /**
   * Retrieves a new EID_Service client instance using the URL defined in the configuration handler.
   *
   * @return a new {@link EID_Service eidService} object
   */
  protected EID_Service getEidService()
  {
    try
    {
      return new EID_Service(new URL(getEidServiceConfiguration().getEidServiceWsdlUrl()));
    }
    catch (MalformedURLException e)
    {
      // The checked exception is wrapped in an unchecked one, and its message names the configured
      // WSDL URL.
      throw new RuntimeException("illegal URL: '" + getEidServiceConfiguration().getEidServiceWsdlUrl() + "'", e);
    }
  }

  /**
   * Retrieves a new port for the WSDL interface and configures it with the data from the configuration
   * handler (SSL socket factory and endpoint address). The port is reused unless a reconfiguration is
   * requested.
   *
   * @return an configured client port object for the EID web service
   */
  protected EID getEidPort()
  {
    // The port is built once and then reused. While reconfigure is true, every call builds and
    // configures a fresh port, until setReconfigure(false) is called.
    if (eidPort != null && !reconfigure)
    {
      return eidPort;
    }

    // The WSDL URL only locates the service description. The address that requests go to is set
    // separately below.
    eidPort = getEidService().getEIDSOAP(getEidServiceConfiguration().getEidWebServiceFeatures());
    BindingProvider bindingProvider = (BindingProvider)eidPort;
    // This runs before the two puts below, so their SSL socket factory and endpoint address
    // replace any value the handler stored under the same keys.
    getEidServiceConfiguration().configureEidPort(bindingProvider);
    bindingProvider.getRequestContext()
                   .put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",
                        getEidServiceConfiguration().getSslContextForEidWebservice());
    // This key is the JAX-WS endpoint address property. It sends calls to the configured service
    // URL rather than to the address given in the WSDL.
    bindingProvider.getRequestContext()
                   .put("javax.xml.ws.service.endpoint.address", getEidServiceConfiguration().getEidServiceUrl());
    return eidPort;
  }

  /**
   * whether the port must be created and configured again on its next use or not.
   */
  public void setReconfigure(boolean reconfigure)
  {
    this.reconfigure = reconfigure;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TCTokenType getTcToken(String refreshUrl)
  {
    EID eid = getEidPort();
    // A null request fails here, after the port is obtained but before anything is sent.
    UseIDResponseType responseType = eid.useID(Objects.requireNonNull(getWebserviceRequest(),
                                                                      "webservice request must not be null!"));
    // Any result major other than the ok value aborts with the server's major, minor and message,
    // and no token is built.
    if (!isUseIdResponseSuccessful(responseType))
    {
      Result result = responseType.getResult();
      throw new EidWebServiceException(result.getResultMajor(),
                                       result.getResultMinor(),
                                       result.getResultMessage() == null ? null : result.getResultMessage().getValue());
    }

    TCTokenType tcTokenType = new TCTokenType();
    TCTokenType.PathSecurityParameters pathSecurityParameters = new TCTokenType.PathSecurityParameters();
    pathSecurityParameters.setPSK(responseType.getPSK().getKey());

    tcTokenType.setServerAddress(responseType.getECardServerAddress());
    // The token's session identifier is the PSK ID. The refresh address carries the separate
    // session ID from the response.
    tcTokenType.setSessionIdentifier(responseType.getPSK().getID());
    tcTokenType.setRefreshAddress(extendRefreshUrl(refreshUrl, responseType.getSession().getID()));
    tcTokenType.setBinding(getEidServiceConfiguration().getTcTokenBinding());
    tcTokenType.setPathSecurityProtocol(getEidServiceConfiguration().getTcTokenPathSecurityProtocol());
    tcTokenType.setPathSecurityParameters(pathSecurityParameters);

    return tcTokenType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GetResultResponseType getEidInformation(String sessionId)
  {
    EID eid = getEidPort();
    GetResultRequestType getResultRequest = new GetResultRequestType();
    SessionType session = new SessionType();
    session.setID(sessionId.getBytes());
    getResultRequest.setSession(session);

    getResultRequest.setRequestCounter(0);
    return eid.getResult(getResultRequest);
  }

  private String extendRefreshUrl(String refreshUrl, byte[] sessionId)
  {
    Objects.requireNonNull(refreshUrl, "refresh url must not be null");
    String sessionIdentifier = null;
    try
    {
      // The session ID bytes are read as UTF-8 and then URL-encoded, so the bytes of "a b" give
      // "a+b".
      sessionIdentifier = URLEncoder.encode(new String(sessionId, "UTF-8"), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is supported on every Java platform, so this is not expected to be reached.
      throw new RuntimeException(e);
    }

    // Any "?" counts as an existing query. "/refresh?x=1" becomes "/refresh?x=1&sessionId=a+b",
    // while "/refresh" becomes "/refresh?sessionId=a+b".
    if (refreshUrl.contains("?"))
    {
      refreshUrl = refreshUrl + "&sessionId=" + sessionIdentifier;
    }
    else
    {
      refreshUrl = refreshUrl + "?sessionId=" + sessionIdentifier;
    }
    return refreshUrl;
  }

  /**
   * Returns true if the result major value from the specified response is equal to
   * "http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok".
   *
   * @param useIdResponse must not be null
   * @return true if result major is okay, false otherwise.
   */
  protected final boolean isUseIdResponseSuccessful(UseIDResponseType useIdResponse)
  {
    String resultMajor = useIdResponse.getResult().getResultMajor();
    // This is an exact string comparison, so any other major value counts as failure.
    if (resultMajor.equals("http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok"))
    {
      return true;
    }

    return false;
  }

}
