package de.drariren.autent.sdk.eidservice.eidservices;

import de.dalrefen.gov.autent.common.Utils;
import de.bund.bsi.eid212.EID;
import de.bund.bsi.eid212.EID_Service;
import de.bund.bsi.eid212.GetResultRequestType;
import de.bund.bsi.eid212.GetResultResponseType;
import de.bund.bsi.eid212.GetServerInfoResponseType;
import de.bund.bsi.eid212.NullType;
import de.bund.bsi.eid212.SessionType;
import de.bund.bsi.eid212.UseIDRequestType;
import de.bund.bsi.eid212.UseIDResponseType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfigHandler;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.exceptions.ConfigurationException;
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
 * Basic holder-class for the eIDService of the autent-service.
 */
public abstract class EidService212
  extends EidService<UseIDRequestType, GetResultResponseType, GetServerInfoResponseType>
{

  private static final Logger log = LoggerFactory.getLogger(EidService212.class);

  private EID eidPort;

  /**
   * When true, every getEidPort call builds a new port. Nothing here resets it.
   */
  private boolean reconfigure = false;


  public EidService212(EidServiceConfiguration eidServiceConfiguration)
  {
    super(new EidServiceConfigHandler(eidServiceConfiguration));
  }

  public EidService212(EidServiceConfigHandler configurationHandler)
  {
    super(configurationHandler);
  }

  /**
   * @return the {@link de.bund.bsi.eid212.EID_Service}-port for all EID-Service-calls
   */
  protected EID_Service getEidService()
  {
    try
    {
      return new EID_Service(new URL(getEidServiceConfiguration().getEidServiceWsdlUrl()));
    }
    catch (MalformedURLException e)
    {
      throw new ConfigurationException("illegal URL: '" + getEidServiceConfiguration().getEidServiceWsdlUrl()
                                       + "'",
                                       e);
    }
  }

  /**
   * create the identification-port if it does not exist or if it should be reconfigured
   * 
   * @return the identification-port for all autent service requests concerning the eId-Service
   */
  protected EID getEidPort()
  {
    // The port is cached after the first build. While reconfigure is false, later changes to the
    // configuration do not reach it.
    if (eidPort != null && !reconfigure)
    {
      return eidPort;
    }

    // getEidWebServiceFeatures builds a new callback handler on each call, and getEidService
    // creates a new service from the WSDL URL. A rebuild therefore repeats both steps.
    eidPort = getEidService().getEIDSOAP(getEidServiceConfiguration().getEidWebServiceFeatures());
    final BindingProvider bindingProvider = (BindingProvider)eidPort;

    // call the callback to allow web services to customize the client
    getEidServiceConfiguration().configureEidPort(bindingProvider);

    // These puts run after configureEidPort, so they replace anything the callback stored under
    // the same two keys. The string key is the JAX-WS RI property for the HTTPS socket factory,
    // and each port build creates a new SSLContext.
    bindingProvider.getRequestContext()
             .put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",
                  getEidServiceConfiguration().getSslContextForEidWebservice());
    // This replaces the endpoint address from the WSDL. Calls go to getEidServiceUrl(), which
    // validation required to start with "https".
    bindingProvider.getRequestContext()
                   .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                        getEidServiceConfiguration().getEidServiceUrl());

    return eidPort;
  }

  /**
   * @param reconfigure true if the port should be reconfigured via {@link #getEidPort()}
   */
  public void setReconfigure(boolean reconfigure)
  {
    this.reconfigure = reconfigure;
  }

  /**
   * Get the TCToken object from the autent service.
   * 
   * @param refreshUrl URL to which the autent service will redirect after the authentication
   *          (containing the sessionIdentifier after a successful authentication)
   * @return the TCToken retrieved from the client service
   */
  @Override
  public TCTokenType getTcToken(String refreshUrl)
  {
    EID eid = getEidPort();
    // A null request from the subclass fails here with this message, before anything is sent.
    UseIDResponseType useIdResponse = eid.useID(Objects.requireNonNull(getWebserviceRequest(),
                                                                       "webservice request must not be null!"));

    // Only that exact major result counts as success. Anything else throws EidWebServiceException
    // with major, minor and message.
    if (!isUseIdResponseSuccessful(useIdResponse))
    {
      final Result result = useIdResponse.getResult();
      throw new EidWebServiceException(result.getResultMajor(),
                                       result.getResultMinor(),
                                       result.getResultMessage() == null ? null : result.getResultMessage().getValue());
    }

    final TCTokenType tcTokenType = new TCTokenType();
    final TCTokenType.PathSecurityParameters pathSecurityParameters = new TCTokenType.PathSecurityParameters();
    // The token's session identifier is the PSK ID. The refresh URL carries the separate Session
    // ID from the same response.
    pathSecurityParameters.setPSK(useIdResponse.getPSK().getKey());

    tcTokenType.setServerAddress(useIdResponse.getECardServerAddress());
    tcTokenType.setSessionIdentifier(useIdResponse.getPSK().getID());
    tcTokenType.setRefreshAddress(extendRefreshUrl(refreshUrl, useIdResponse.getSession().getID()));
    tcTokenType.setBinding(getEidServiceConfiguration().getTcTokenBinding());
    tcTokenType.setPathSecurityProtocol(getEidServiceConfiguration().getTcTokenPathSecurityProtocol());

    tcTokenType.setPathSecurityParameters(pathSecurityParameters);
    return tcTokenType;
  }

  /**
   * Get the information from the eID Service of the autent service.
   * 
   * @param sessionIdentifier the identifier of the session
   * @return data returned by the ID service with further information about the authentication
   */
  @Override
  public GetResultResponseType getEidInformation(String sessionIdentifier)
  {
    final EID eid = getEidPort();

    final GetResultRequestType getResultRequest = new GetResultRequestType();
    final SessionType session = new SessionType();
    session.setID(sessionIdentifier.getBytes());
    getResultRequest.setSession(session);
    getResultRequest.setRequestCounter(0);
    return eid.getResult(getResultRequest);
  }

  /**
   * Get the server info of the eID service
   * 
   * @return the information provided by the eID service about the online-connection
   */
  @Override
  public GetServerInfoResponseType getServerInfo()
  {
    final EID eid = getEidPort();
    return eid.getServerInfo(new NullType());
  }

  /**
   * extend the given refreshURl with the encoded session-id
   * 
   * @param refreshUrl the refreshUrl provided at the api
   * @param sessionId the session-id.
   * @return the updated refresh-url
   */
  private String extendRefreshUrl(String refreshUrl, byte[] sessionId)
  {
    Objects.requireNonNull(refreshUrl, "refresh url must not be null");
    final String sessionIdentifier;
    try
    {
      // The session ID bytes are decoded with Utils.ENCODING, then form-encoded so reserved
      // characters stay inside the parameter value.
      sessionIdentifier = URLEncoder.encode(new String(sessionId, Utils.ENCODING), Utils.ENCODING);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException("Hardcoded charset does not exist: " + Utils.ENCODING, e);
    }

    if (refreshUrl.contains("?"))
    {
      refreshUrl += "&sessionId=" + sessionIdentifier;
    }
    else
    {
      refreshUrl += "?sessionId=" + sessionIdentifier;
    }

    return refreshUrl;
  }

  /**
   * @param useIDResponseType the useIdentificationResponse
   * @return true if the call was successful, false if the call failed
   */
  protected final boolean isUseIdResponseSuccessful(UseIDResponseType useIDResponseType)
  {
    // Calling equals on the constant means a null major result yields false instead of an
    // exception.
    return "http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok".equals(useIDResponseType.getResult()
                                                                                         .getResultMajor());
  }
}
