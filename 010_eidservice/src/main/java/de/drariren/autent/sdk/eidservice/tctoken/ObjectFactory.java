package de.drariren.autent.sdk.eidservice.tctoken;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the de.drariren.autent.sdk.eidservice.tctoken package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: de.drariren.autent.sdk.eidservice.tctoken
     *
     */
    public ObjectFactory()
    {
    }

    /**
     * Create a new TCTokenType instance.
     *
     * @return a new instance
     */
    public TCTokenType createTCTokenType()
    {
        // JAXB reads this registry when it builds a context for the package. Each method returns a
        // fresh instance with every field null.
        return new TCTokenType();
    }

    /**
     * Create a new TCTokenType PathSecurityParameters instance.
     *
     * @return a new instance
     */
    public TCTokenType.PathSecurityParameters createTCTokenTypePathSecurityParameters()
    {
        // The nested type gets its own factory method so JAXB can create it while unmarshalling.
        return new TCTokenType.PathSecurityParameters();
    }
}
