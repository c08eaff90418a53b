package de.drariren.autent.xml.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * converts xml documents from and to strings.
 */
public class XmlHelper
{

  /**
   * parses the given string into a namespace aware document
   *
   * @param xml the xml document as string
   * @return the parsed document
   * @throws IllegalArgumentException if the string is no well-formed xml document
   */
  public Document toDocument(String xml)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
    catch (ParserConfigurationException | SAXException | IOException | NullPointerException e)
    {
      throw new IllegalArgumentException("could not parse xml document: " + e.getMessage(), e);
    }
  }

  /**
   * writes the given document into a string without changing its content
   *
   * @param document the document to write
   * @return the document as string
   */
  public String documentToString(Document document)
  {
    try
    {
      StringWriter writer = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    }
    catch (TransformerException e)
    {
      throw new IllegalStateException("could not write xml document: " + e.getMessage(), e);
    }
  }

  /**
   * @param xml the xml document as string
   * @return true if the string can be parsed as xml document
   */
  public boolean isXmlWellFormed(String xml)
  {
    try
    {
      toDocument(xml);
      return true;
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
}
