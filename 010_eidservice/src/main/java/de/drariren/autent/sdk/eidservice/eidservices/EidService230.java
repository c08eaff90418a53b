/*
 * Acts as a SOAP client for an eID web service using the eid230 binding types. The port is built
 * once by getEidPort and cached, then reused by all three public operations: getTcToken,
 * getServerInfo and getEidInformation. getTcToken sends the request from getWebserviceRequest to
 * useID and checks the result. If the result is not ok, it throws EidWebServiceException.
 * Otherwise it copies the key, IDs, server address and configured binding values into a
 * TCTokenType. The reconfigure flag decides whether the cached port is reused or rebuilt with the
 * current configuration.
 */
package de.drariren.autent.sdk.eidservice.eidservices;

import de.dalrefen.gov.autent.common.Utils;
import de.bund.bsi.eid230.EID;
import de.bund.bsi.eid230.EID_Service;
import de.bund.bsi.eid230.GetResultRequestType;
import de.bund.bsi.eid230.GetResultResponseType;
import de.bund.bsi.eid230.GetServerInfoResponseType;
import de.bund.bsi.eid230.NullType;
import de.bund.bsi.eid230.SessionType;
import de.bund.bsi.eid230.UseIDRequestType;
import de.bund.bsi.eid230.UseIDResponseType;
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

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import oasis.names.tc.dss._1_0.core.schema.Result;

@Slf4j
public abstract class EidService230 extends
        EidService<UseIDRequestType, GetResultResponseType, GetServerInfoResponseType>
{

    /**
     * Null until the first getEidPort call; afterwards shared by every operation on this instance,
     * replaced on each call while reconfigure is true.
     */
    private EID eidPort;

    /**
     * While true, every getEidPort call creates a fresh port instead of returning the cached one,
     * and it stays so until set back to false.
     */
    @Setter
    private boolean reconfigure;

    public EidService230(EidServiceConfiguration eidServiceConfiguration)
    {
        super(new EidServiceConfigHandler(eidServiceConfiguration));
    }

    public EidService230(EidServiceConfigHandler configurationHandler)
    {
        super(configurationHandler);
    }

    /**
     * Creates a new SOAP Client for eID Proxy Webservice
     *
     * @return A new eID Proxy WebService Client
     * @throws ConfigurationException if the configured eid service wsdl url is not valid
     */
    protected EID_Service getEidService() throws ConfigurationException
    {
        try
        {
            // The URL constructor rejects strings without a known protocol, which is turned into a
            // ConfigurationException that carries the offending value.
            return new EID_Service(new URL(getEidServiceConfiguration().getEidServiceWsdlUrl()));
        }
        catch (MalformedURLException e)
        {
            throw new ConfigurationException("illegal URL: '" + getEidServiceConfiguration().getEidServiceWsdlUrl() + "'",
                                             e);
        }
    }


    /**
     * Returns the configured eID web service port, creating it if it does not exist yet or a reconfiguration is
     * requested.
     *
     * @return the eID web service port
     */
    protected EID getEidPort()
    {
        if (eidPort != null && !reconfigure)
        {
            return eidPort;
        }

        // A new port gets no endpoint or SSL settings of its own, so the steps below must run
        // before it is returned.
        eidPort = getEidService().getEIDSOAP(getEidServiceConfiguration().getEidWebServiceFeatures());

        BindingProvider bindingProvider = (BindingProvider)eidPort;
        // The configuration hook runs first, so the two entries put below override any same keys
        // it may have set.
        getEidServiceConfiguration().configureEidPort(bindingProvider);

        // This property key is read by the JAX-WS reference implementation's HTTPS transport, so
        // the socket factory only takes effect on that runtime.
        bindingProvider.getRequestContext()
                       .put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",
                            getEidServiceConfiguration().getSslContextForEidWebservice());
        // Overrides the address taken from the WSDL, so the WSDL location and the called endpoint
        // may differ.
        bindingProvider.getRequestContext()
                       .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                            getEidServiceConfiguration().getEidServiceUrl());
        return eidPort;
    }

    @Override
    public TCTokenType getTcToken(String refreshUrl)
    {
        final UseIDRequestType request = getWebserviceRequest();
        // The port is obtained before the request is checked, so a null request still triggers
        // port creation before the NullPointerException.
        final EID eidPort = getEidPort();
        // get TC-Token with the use of the proxy
        UseIDResponseType useIDResponse = eidPort.useID(Objects.requireNonNull(request,
                                                                               "webservice request must not be null!"));
        // The result message is optional, so a missing one becomes a null detail message rather
        // than an error.
        if (!isUseIdResponseSuccessful(useIDResponse))
        {
            final Result result = useIDResponse.getResult();
            throw new EidWebServiceException(result.getResultMajor(),
                                             result.getResultMinor(),
                                             result.getResultMessage() == null ? null : result.getResultMessage().getValue());
        }
        final TCTokenType tcTokenType = new TCTokenType();
        final TCTokenType.PathSecurityParameters pathSecParam = new TCTokenType.PathSecurityParameters();
        // Key and session identifier both come from the PSK element, while the session ID is only
        // used to extend the refresh URL.
        pathSecParam.setPSK(useIDResponse.getPSK().getKey());

        tcTokenType.setServerAddress(useIDResponse.getECardServerAddress());
        tcTokenType.setSessionIdentifier(useIDResponse.getPSK().getID());
        tcTokenType.setRefreshAddress(extendRefreshUrl(refreshUrl, useIDResponse.getSession().getID()));
        tcTokenType.setBinding(getEidServiceConfiguration().getTcTokenBinding());
        tcTokenType.setPathSecurityProtocol(getEidServiceConfiguration().getTcTokenPathSecurityProtocol());
        tcTokenType.setPathSecurityParameters(pathSecParam);
        // The level of assurance is optional in the request and stays null in the token when
        // absent.
        tcTokenType.setLevelOfAssurance(request.getLevelOfAssuranceRequest() == null ? null
                : request.getLevelOfAssuranceRequest().value());

        return tcTokenType;
    }

    @Override
    public GetServerInfoResponseType getServerInfo()
    {
        final EID eidPort = getEidPort();
        // NullType serves as the empty argument that the getServerInfo operation requires.
        return eidPort.getServerInfo(new NullType());
    }


    @Override
    public GetResultResponseType getEidInformation(String sessionId)
    {
        final EID eidPort = getEidPort();

        GetResultRequestType getResultRequest = new GetResultRequestType();
        SessionType session = new SessionType();
        session.setID(sessionId.getBytes());
        getResultRequest.setSession(session);
        // The request counter is set to 0 on every call, including repeated calls for the same
        // session.
        getResultRequest.setRequestCounter(0);

        return eidPort.getResult(getResultRequest);
    }


    private String extendRefreshUrl(String refreshUrl, byte[] sessionId)
    {
        Objects.requireNonNull(refreshUrl, "refresh url must not be null");
        String sessionIdentifier;
        try
        {
            // Bytes are decoded with Utils.ENCODING and then URL-encoded, so characters such as
            // '&' or spaces are escaped before being appended.
            sessionIdentifier = URLEncoder.encode(new String(sessionId, Utils.ENCODING), Utils.ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("Hardcoded charset does not exist ", e);
        }
        // Any '?' switches to '&': "/refresh" becomes "/refresh?sessionId=abc", and "/refresh?a=1"
        // becomes "/refresh?a=1&sessionId=abc".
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
     * Checks if the eID client transmitted a positive response of the server.
     * 
     * @param useIdResponse the response to check
     * @return <code>true</code> if the eID client transmitted a positive response of the server, otherwise <code>false</code>
     */
    protected final boolean isUseIdResponseSuccessful(UseIDResponseType useIdResponse)
    {
        final String resultMajor = useIdResponse.getResult().getResultMajor();
        // Only an exact match of the result major URI counts as success; the result minor is
        // ignored.
        return "http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok".equals(resultMajor);
    }

}
