package de.drariren.autent.sdk.eidservice.tctoken;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The TC token handed to the eID client.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "serverAddress",
        "sessionIdentifier",
        "refreshAddress",
        "communicationErrorAddress",
        "binding",
        "pathSecurityProtocol",
        "pathSecurityParameters",
        "levelOfAssurance"
})
@XmlRootElement(name = "TCTokenType")
public class TCTokenType
{

    // propOrder fixes the element order in the XML and refers to these Java field names. Renaming
    // a field therefore needs the same change in propOrder.
    @XmlElement(name = "ServerAddress",
            required = true)
    @XmlSchemaType(name = "anyURI")
    protected String serverAddress;
    // The session identifier is written as plain text, unlike the PSK, which is hex encoded.
    @XmlElement(name = "SessionIdentifier",
            required = true)
    protected String sessionIdentifier;
    @XmlElement(name = "RefreshAddress",
            required = true)
    @XmlSchemaType(name = "anyURI")
    protected String refreshAddress;
    // EidService230.getTcToken never sets this field, so the element is absent from the tokens it
    // builds unless it is set later.
    @XmlElement(name = "CommunicationErrorAddress")
    @XmlSchemaType(name = "anyURI")
    protected String communicationErrorAddress;
    @XmlElement(name = "Binding",
            required = true)
    @XmlSchemaType(name = "anyURI")
    protected String binding;
    // The XML element names contain a hyphen, so they differ from the Java field names. Both
    // hyphenated elements are optional.
    @XmlElement(name = "PathSecurity-Protocol")
    @XmlSchemaType(name = "anyURI")
    protected String pathSecurityProtocol;
    @XmlElement(name = "PathSecurity-Parameters")
    protected PathSecurityParameters pathSecurityParameters;
    // Holds the value() string of the level the request asked for, or null when it asked for none.
    @XmlElement(name = "LevelOfAssurance")
    protected String levelOfAssurance;

    /**
     * Gets the value of the serverAddress property.
     *
     * @return serverAddress
     */
    public String getServerAddress()
    {
        return serverAddress;
    }

    /**
     * Sets the value of the serverAddress property.
     *
     * @param serverAddress
     */
    public void setServerAddress(String serverAddress)
    {
        this.serverAddress = serverAddress;
    }

    /**
     * Gets the value of the sessionIdentifier property.
     *
     * @return sessionIdentifier
     */
    public String getSessionIdentifier()
    {
        return sessionIdentifier;
    }

    /**
     * Sets the value of the sessionIdentifier property.
     *
     * @param sessionIdentifier
     */
    public void setSessionIdentifier(String sessionIdentifier)
    {
        this.sessionIdentifier = sessionIdentifier;
    }

    /**
     * Gets the value of the refreshAddress property.
     *
     * @return refreshAddress
     */
    public String getRefreshAddress()
    {
        return refreshAddress;
    }

    /**
     * Sets the value of the refreshAddress property.
     *
     * @param refreshAddress
     */
    public void setRefreshAddress(String refreshAddress)
    {
        this.refreshAddress = refreshAddress;
    }

    /**
     * Gets the value of the communicationErrorAddress property.
     *
     * @return communicationErrorAddress
     */
    public String getCommunicationErrorAddress()
    {
        return communicationErrorAddress;
    }

    /**
     * Sets the value of the communicationErrorAddress property.
     *
     * @param communicationErrorAddress
     */
    public void setCommunicationErrorAddress(String communicationErrorAddress)
    {
        this.communicationErrorAddress = communicationErrorAddress;
    }

    /**
     * Gets the value of the binding property.
     *
     * @return binding
     */
    public String getBinding()
    {
        return binding;
    }

    /**
     * Sets the value of the binding property.
     *
     * @param binding
     */
    public void setBinding(String binding)
    {
        this.binding = binding;
    }

    /**
     * Gets the value of the pathSecurityProtocol property.
     *
     * @return pathSecurityProtocol
     */
    public String getPathSecurityProtocol()
    {
        return pathSecurityProtocol;
    }

    /**
     * Sets the value of the pathSecurityProtocol property.
     *
     * @param pathSecurityProtocol
     */
    public void setPathSecurityProtocol(String pathSecurityProtocol)
    {
        this.pathSecurityProtocol = pathSecurityProtocol;
    }

    /**
     * Gets the value of the pathSecurityParameters property.
     *
     * @return pathSecurityParameters
     */
    public PathSecurityParameters getPathSecurityParameters()
    {
        return pathSecurityParameters;
    }

    /**
     * Sets the value of the pathSecurityParameters property.
     *
     * @param pathSecurityParameters
     */
    public void setPathSecurityParameters(PathSecurityParameters pathSecurityParameters)
    {
        this.pathSecurityParameters = pathSecurityParameters;
    }

    /**
     * Gets the value of the levelOfAssurance property.
     *
     * @return levelOfAssurance
     */
    public String getLevelOfAssurance()
    {
        return levelOfAssurance;
    }

    /**
     * Sets the value of the levelOfAssurance property.
     *
     * @param levelOfAssurance
     */
    public void setLevelOfAssurance(String levelOfAssurance)
    {
        this.levelOfAssurance = levelOfAssurance;
    }

    /**
     * The path security parameters holding the pre-shared key (PSK).
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "",
            propOrder = {
                    "psk"
            })
    public static class PathSecurityParameters
    {

        // HexBinaryAdapter writes the bytes as an upper-case hex string, so bytes 0x0A 0xFF become
        // "0AFF". The type attribute tells JAXB that the adapted value is a String.
        @XmlElement(name = "PSK",
                type = String.class)
        @XmlJavaTypeAdapter(HexBinaryAdapter.class)
        @XmlSchemaType(name = "hexBinary")
        protected byte[] psk;

        /**
         * Gets the value of the pSK property.
         *
         * @return pSK
         */
        public byte[] getPSK()
        {
            // Returns the stored array itself, not a copy, so changes made by the caller show up
            // in the token.
            return psk;
        }

        /**
         * Sets the value of the pSK property.
         *
         * @param psk
         */
        public void setPSK(byte[] psk)
        {
            // Stores the caller's array without copying it.
            this.psk = psk;
        }
    }

}
