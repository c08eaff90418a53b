package de.dalrefen.gov.autent.common;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Factories for XML parsers and serializers.
 */
public final class XmlHelper
{

  private XmlHelper()
  {
  }

  /**
   * @return a new identity transformer that serializes a DOM (callers may set output properties)
   * @throws TransformerConfigurationException if no transformer can be created
   */
  public static Transformer getTransfomer() throws TransformerConfigurationException
  {
    TransformerFactory factory = TransformerFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    return factory.newTransformer();
  }

  /**
   * @return a new namespace aware parser that refuses document type declarations
   * @throws ParserConfigurationException if no parser can be created
   */
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    return factory.newDocumentBuilder();
  }
}
