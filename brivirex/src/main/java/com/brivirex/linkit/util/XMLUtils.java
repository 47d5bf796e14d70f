/*
 * Static helpers that turn DOM documents and ebXML or SOAP messages into strings, and read the
 * root name or the main payload of a message. They also convert dates to and from the form
 * yyyy-MM-ddTHH:mm:ss in the default time zone. find and findSingle walk a DOM tree with a small
 * slash path language evaluated by findAux. addErrors uses find and the ErrorList names to copy
 * the errors and warnings of a reply into an AnalysingBean.
 */
package com.brivirex.linkit.util;

import com.brivirex.linkit.service.AnalysingBean;
import com.brivirex.linkit.service.Config;
import com.brivirex.linkit.service.OTAError;

import hk.calvonor.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.calvonor.cecid.phoenix.message.packaging.MessageHeader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>XMLUtils is used for parsinf XML.</p>
 *
 *
 */
public class XMLUtils{
  protected final static Category logger = Logger.getLogger(XMLUtils.class);

  /**
   * Stays null until getDefaultEncoding first runs, and is then reused by later calls.
   */
  private static String defaultEncoding = null;

  public static String getDefaultEncoding()
  {
      if (defaultEncoding == null) {
      // A writer built without a charset takes the platform default, and getEncoding reports its
      // historical name, such as "UTF8" or "ISO8859_1".
      OutputStreamWriter w = new OutputStreamWriter(new ByteArrayOutputStream());
        defaultEncoding = w.getEncoding();
      }
      // Example: "ISO8859_1" keeps substring(8), which is "1", and becomes "ISO-8859-1". The
      // renamed value no longer starts with "ISO8859", so repeated calls leave it unchanged.
      if (defaultEncoding.startsWith("ISO8859"))
        defaultEncoding = "ISO-8859-" + defaultEncoding.substring(8);

      return defaultEncoding;
  }

    public static String extractAction(String message) throws SAXException,
        IOException
    {
        // Returns the root element's node name with its prefix, so "<a:Foo xmlns:a='...'/>" gives
        // "a:Foo". Text that is not well-formed throws SAXException to the caller.
        DOMParser parser = new DOMParser();
        parser.setFeature("http://xml.org/sax/features/validation", false);
        // external entities and DTDs are never resolved for incoming messages
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The message is read as characters from a StringReader, so the encoding declared in its
        // prolog plays no part in decoding it.
        InputSource input = new InputSource(new StringReader(message));
        parser.parse(input);
        Document d = parser.getDocument();
        return d.getDocumentElement().getNodeName();
    }
    
    public static String getString(EbxmlMessage ebxml)
    {
        try {
            // writeTo emits the whole message, and toString decodes those bytes with the platform
            // default charset. Any failure returns the fixed text below instead of throwing.
            ByteArrayOutputStream outstr=new ByteArrayOutputStream();
            ebxml.writeTo(outstr);
            return outstr.toString();
        }
        catch (Exception e) {
            return "failed to output ebxml message";
        }
    }

    
    public static String getMessageXML(EbxmlMessage ebxml)
    {
        try {
            InputStream is=null;
            Reader reader=null;
            
            StringBuilder strReader= new StringBuilder();
            // Only the first attachment whose content type is exactly "text/xml" and whose content
            // id is "<payload-1>", ignoring case, is read, and it is decoded with Config.charset.
            // With no match the method returns null. Any exception, including content that is not
            // a StreamSource, returns the fixed failure text.
            Iterator<AttachmentPart> attachments = ebxml.getSOAPMessage().getAttachments();
            while(attachments.hasNext())
            {
                AttachmentPart attachment = attachments.next();
                if(attachment.getContentType().equals("text/xml") && attachment.getContentId().equalsIgnoreCase("<payload-1>"))
                {
                    is=((StreamSource)attachment.getContent()).getInputStream();
                    reader=new BufferedReader(new InputStreamReader(is, Config.charset));
                    char[] c= new char[100];
                    int n;
                    // Only the chars read are appended. The cut after the last '>' drops what
                    // follows the root element, and a payload with no '>' gives "".
                    while((n=reader.read(c))!=-1)
                    {
                        strReader.append(c, 0, n);
                        c= new char[100];
                    }
                    reader.close();
                return strReader.substring(0, strReader.lastIndexOf(">")+1);
                }
            }
        }
        catch (Exception e) {
            return "failed to output ebxml message";
        }
        return null;
    }

    

    

    public static String getString(SOAPMessage soapMessage)
    {
        try {
        // Follows the same pattern as the ebXML variant: the bytes are decoded with the platform
        // default charset, and any failure gives a fixed text.
        ByteArrayOutputStream outstr=new ByteArrayOutputStream();
            soapMessage.writeTo(outstr);
            return outstr.toString();
        } catch (Exception e) {
            return "failed to output soap message";
        }
    }

  public static String getString(Document document, boolean bindentation, String encoding) {
    if (logger.isInfoEnabled())
    {
      logger.info("try to read from a w3c document the stream");
    }

    StringWriter stringOut=null;
    // Only the document element is serialized into the StringWriter, so nodes outside the root
    // element are not written. With bindentation set, lines wrap at 800 characters and each level
    // indents by one space.
    try {
        OutputFormat format = new OutputFormat(document);
        if (bindentation) {
            format.setLineWidth(800);
            format.setIndenting(true);
            format.setIndent(1);
        }
        // The encoding only changes the output format; the result is still a Java String of
        // characters, not bytes in that encoding.
        if (encoding != null) {
          format.setEncoding(encoding);
        }
        stringOut = new StringWriter();
        XMLSerializer serial = new XMLSerializer(stringOut, format);
        // As a DOM Serializer
        serial.asDOMSerializer();

        serial.serialize(document.getDocumentElement());
    }catch (Exception e) {
      e.printStackTrace();
      return "Error while serializing : "+e.toString();
    }finally {
      if (stringOut != null) {
        try {
          stringOut.close();
        }catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Closing a StringWriter has no effect, so its text is still available here.
    return stringOut.toString();
  }



  /**
   * Returns a String representation of the document, using the
   * serializer's default encoding.
   *
   * @param document a {@link org.w3c.dom.Document} object.
   * @param bindentation if the returned String is to be indented.
   * @return a {@link java.lang.String} object.
   */
  public static String getString(Document document, boolean bindentation) {
    return getString(document, bindentation, null);
  }

  /**
   * Returns an indented String representation of the document.
   *
   * @param document a {@link org.w3c.dom.Document} object.
   * @return a {@link java.lang.String} object.
   */
  public static String getString(Document document) {
    return getString(document, true);
  }


   /**
    * To convert  a date to a string like '2000-01-10T14:25:30'
    *      corresponding to AAAA-MM-DD HH:MM:SS
    * @param dateToTransform A Java Date
    * @return the string date.
    */
   public static String DateToArmyDate(Date dateToTransform){
      String ArmyDate = "";
      // The calendar uses the default time zone, so the same instant gives different text on hosts
      // in different zones, and no zone suffix is written.
      GregorianCalendar calend = new GregorianCalendar();
      calend.setTime(dateToTransform);
      String year = calend.get(GregorianCalendar.YEAR)+"";
      // Calendar months start at 0, hence the +1. Every field but the year is padded to two
      // digits: 10 Jan 2000 at 9:05:30 local time gives "2000-01-10T09:05:30".
      String month = (calend.get(GregorianCalendar.MONTH) + 1) + "";
      if(month.length()<2) month = "0"+month;
      String day = calend.get(GregorianCalendar.DAY_OF_MONTH)+"";
      if(day.length()<2) day = "0"+day;
      ArmyDate = year+"-"+month+"-"+day;
      String hour = calend.get(GregorianCalendar.HOUR_OF_DAY)+"";
      if(hour.length()<2) hour = "0"+hour;
      String minute = calend.get(GregorianCalendar.MINUTE)+"";
      if(minute.length()<2) minute = "0"+minute;
      String second = calend.get(GregorianCalendar.SECOND)+"";
      if(second.length()<2) second = "0"+second;
      ArmyDate = ArmyDate+"T"+hour+":"+minute+":"+second;
      return ArmyDate;
   }

   /**
    * To convert a string like '2000-01-10T14:25:30'
    *      corresponding to AAAA-MM-DD HH:MM:SS to a date
    * @param armyDateToTransform the string date
    * @return the transformed date
    */
   public static Date ArmyDateToDate(String armyDateToTransform){
      // Splits on '-', then 'T', then ':': "2000-01-10T14:25:30" gives "2000" and "01", then
      // "10T14:25:30" splits into "10" and "14:25:30". A missing part throws
      // NoSuchElementException, and a part with other characters, such as a trailing "Z", throws
      // NumberFormatException.
      StringTokenizer tokendate =
         new StringTokenizer(armyDateToTransform,"-");
      String year = tokendate.nextToken();
      String month = tokendate.nextToken();
      StringTokenizer tokentmpdate =
         new StringTokenizer(tokendate.nextToken(), "T");
      String day = tokentmpdate.nextToken();
      StringTokenizer tokenHour =
         new StringTokenizer(tokentmpdate.nextToken(),":");
      String hour = tokenHour.nextToken();
      String minute = tokenHour.nextToken();
      String second = tokenHour.nextToken();
      // The month is reduced by 1 for Calendar's 0-based months, and the fields are read in the
      // default time zone, matching DateToArmyDate.
      return new GregorianCalendar(Integer.parseInt(year),
                                   Integer.parseInt(month)-1,
                                   Integer.parseInt(day),
                                   Integer.parseInt(hour),
                                   Integer.parseInt(minute),
                                   Integer.parseInt(second)).getTime();
   }


  public static void main(String[] args) {
    System.out.println(XMLUtils.getDefaultEncoding());

  }

  /**
   * as/profil
   * as/profil/executionDetail@LastSeekCansDateTime
   * @param document
   * @param search
   * @return
   */
  public static List find(Document document, String search){
    // The search starts at the document element, so the path has to begin with the root name, as
    // in "as/profil".
    return find(document.getDocumentElement(), search);
  }

  public static List find(Node element, String search){
    List l = new ArrayList();
    findAux(element, search, l);
    return l;
  }

  public static Node findSingle(Document document, String search){
    return findSingle(document.getDocumentElement(), search);
  }

  public static Node findSingle(Node element, String search){
    List l = new ArrayList();
    findAux(element, search, l);
    // Returns the first match in document order, or null when there is none.
    return (Node)(!l.isEmpty()?l.get(0):null);
  }

  public static void findAux(Node element, String search, List ret){
    // Path rules. A leading '/' is dropped. A segment before '/' must equal this node's name, and
    // the rest of the path is then tried on each child. As the last segment, "name" adds the node
    // itself, "name@attr" adds that attribute of a node called name, and "@attr" adds that
    // attribute of this node. Names are compared with getNodeName, prefixes included.
    int e=search.indexOf('/');
    if(e==0){
      findAux(element, search.substring(1), ret);
    }else if(e>0){
      String rootName = search.substring(0, e);
      // Example: "as/profil/executionDetail@LastSeekCansDateTime" from root "as" passes
      // "profil/executionDetail@LastSeekCansDateTime" to each child of as. A node with another
      // name, or with no children, ends that branch.
      if(element.getNodeName().equals(rootName)
         && element.hasChildNodes()){
        Node child=element.getFirstChild();
        while(child!=null){
          findAux(child, search.substring(e+1, search.length()), ret);
          child=child.getNextSibling();
        }
      }
    }else{
      int atindex = search.indexOf('@');
      if(atindex==0){
        // Only elements have attributes; text and comment nodes add nothing.
        if(element.getAttributes()!=null)
          ret.add(element.getAttributes().getNamedItem(search.substring(1)));
      }else if(atindex>0){
        final String nodeName = search.substring(0, atindex);
        final String attributeName = search.substring(atindex+1, search.length());
        if(element.getNodeName().equals(nodeName)){
          // getNamedItem gives null when the attribute is absent, and that null is added to the
          // list as it is.
          ret.add(element.getAttributes().getNamedItem(attributeName));
        }
      }else if(element.getNodeName().equals(search)){
        ret.add(element);
      }
    }
  }

  /**
   * Adds to the bean what an answer reports: each Error of the eb:ErrorList in its SOAP header
   * (an error, or a warning for severity Warning), and each Errors/Error (an error) and
   * Warnings/Warning (a warning) of its OTA payloads.
   */
  public static void addErrors(SOAPHeader header, List documents, AnalysingBean bean) {
    // A null header skips straight to the payloads. Only direct children named ErrorList in the
    // MessageHeader namespace are read, and within each, only direct child elements with local
    // name Error.
    Iterator lists = header == null ? null : header.getChildElements(new QName(MessageHeader.NAMESPACE_URI, ErrorList.ERROR_LIST));
    while (lists != null && lists.hasNext()) {
      Element list = (Element)lists.next();
      for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && ErrorList.ELEMENT_ERROR.equals(n.getLocalName())) {
          Element error = (Element)n;
          String severity = error.getAttributeNS(MessageHeader.NAMESPACE_URI, ErrorList.ATTRIBUTE_SEVERITY);
          String code = error.getAttributeNS(MessageHeader.NAMESPACE_URI, ErrorList.ATTRIBUTE_ERROR_CODE);
          // The DOM returns "" for an absent attribute, so a missing location appears as
          // "(location: )".
          String text = error.getTextContent() + " (location: " + error.getAttributeNS(MessageHeader.NAMESPACE_URI, ErrorList.ATTRIBUTE_LOCATION) + ")";
          // Only the exact, case-sensitive "Warning" becomes a warning. Any other severity,
          // including an empty one, is added as an OTAError carrying that severity.
          if (ErrorList.SEVERITY_WARNING.equals(severity)) {
            bean.addWarning(code + " : " + text);
          } else {
            bean.addError(new OTAError(severity, code, text));
          }
        }
      }
    }
    // Each entry must be a Document. The path is built from its own root name, so a root "X_RS"
    // looks for X_RS/Errors/Error, which means Error elements inside an Errors element directly
    // under the root.
    for (int i = 0; i < documents.size(); i++) {
      Document document = (Document)documents.get(i);
      String root = document.getDocumentElement().getNodeName();
      List errors = find(document, root + "/" + ErrorList.OTA_ERRORS_ELEMENT + "/" + ErrorList.OTA_ERROR_ELEMENT);
      for (int j = 0; j < errors.size(); j++) {
        Element error = (Element)errors.get(j);
        // Type and Code come from unqualified attributes and are "" when absent; the element's
        // text becomes the message.
        bean.addError(new OTAError(error.getAttribute(ErrorList.OTA_ERROR_ELEMENT_TYPE), error.getAttribute(ErrorList.OTA_ERROR_ELEMENT_CODE), error.getTextContent()));
      }
      List warnings = find(document, root + "/Warnings/Warning");
      for (int j = 0; j < warnings.size(); j++) {
        // Warnings keep only their text, with no type or code.
        bean.addWarning(((Element)warnings.get(j)).getTextContent());
      }
    }
  }
}
