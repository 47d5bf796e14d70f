package com.brivirex.linkit.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds an XML document and runs XPath queries on it through the XPathAPI class found at startup,
 * relative to a context node.
 */
public class Profile {
  protected final static Category logger = Logger.getLogger(Profile.class);

  private static final String XPATH_JDK_SUN_1_5 =
    "com.sun.org.apache.xpath.internal.XPathAPI";
  private static final String XPATH_JDK_SUN_1_4 =
    "org.apache.xpath.XPathAPI";

  /**
   * Set only by the static block below; is14 and every query method dereference it.
   */
  public static Class XPATH_CLASS;

  ////STATIC
  public static boolean is14()
  {
     // True only when the first class name was missing and the fallback loaded.
     return XPATH_CLASS.getName().equals(XPATH_JDK_SUN_1_4);
  }

  static
  {
    // The first name is tried first, and the second only when the first is absent; if neither
    // loads, the JVM exits during class initialization.
    try{
      XPATH_CLASS = Class.forName(XPATH_JDK_SUN_1_5);
    }catch(ClassNotFoundException e)
    {
      try{
        XPATH_CLASS = Class.forName(XPATH_JDK_SUN_1_4);
      }catch(ClassNotFoundException ee)
      {
        logger.error("Cant find XPathAPI. System will exit.");
        System.exit(1);
      }
    }
  }


  //////// Start of normal class

  private Node contextNode;

  /**
   * The XML Document associated with the profile.
   */
  private Document profile;

  /**
   * To specify the contextNode in which the XPath query is evaluated
   * @param        contextNode Must be a Document or a Node.
   * @see getParameters and getParameterValues
   */
  public void setContextNode(Node contextNode) {
    if (contextNode == null) {
      logger.warn("ConextNode passed is null.");
      return;
    }

    // Nodes from another document are refused so queries stay inside profile (the profile's own
    // Document, which has no owner document, is accepted); a refused node leaves the previous
    // context in place.
    if (contextNode != profile && contextNode.getOwnerDocument() != profile) {
      logger.warn("ConextNode.getOwnerDocument != profile");
      return;
    }

    this.contextNode = contextNode;
  }

  /**
   * To get the contextNode in witch the XPath query is evaluated
   * @return the contextNode (can be null)
   * @see getParameters and getParameterValues
   */
  public  Node getContextNode()
  {
    return contextNode;
  }

  /**
   * The contextNode is set to the documentElement :) just after the
   * initialization of class.
   * When the XPath query is applied, it is applied on nodes which are childs
   * of documentElement.
   */
  public void resetContextNode()
  {
      // Throws NullPointerException when profile is null, for example after a failed parse; both
      // constructors catch it and only log.
      setContextNode(profile.getDocumentElement());
  }


  /**
   * <p>getSingleParam.</p>
   *
   * @param xpath a {@link java.lang.String} object.
   * @return a {@link org.w3c.dom.Node} object.
   */
  public Node getSingleParam(String xpath)
  {
    try{
      // The method is static, so invoke gets a null receiver. Any failure, including a null
      // context node, yields null instead of an exception.
      Method m =
          XPATH_CLASS.getMethod("selectSingleNode",
               new Class[]{Node.class,String.class});
      return (Node)m.invoke(null,
          new Object[]{getContextNode(), xpath});
    }catch(Exception t)
    {
      t.printStackTrace();
      System.err.println("XPATH exception : "+t.getMessage());
      return null;
    }
  }

  /**
   * <p>getSingleParam.</p>
   *
   * @param xpath a {@link java.lang.String} object.
   * @param namespaceNode a {@link org.w3c.dom.Node} object.
   * @return a {@link org.w3c.dom.Node} object.
   */
  public Node getSingleParam(String xpath, Node namespaceNode)
  {
    try{
      Method m =
          XPATH_CLASS.getMethod("selectSingleNode",
               new Class[]{Node.class,String.class,Node.class});
      return (Node)m.invoke(null,
          new Object[]{getContextNode(), xpath, namespaceNode});
    }catch(Exception t)
    {
      t.printStackTrace();
      System.err.println("XPATH exception : "+t.getMessage());
      return null;
    }
  }

  /**
   * getParameters execute a query, which must return nodes.
   * @param xpath the xpath query.
   * @return the NodeList of the nodes identified with the path <em>query</em>.
   */
  public NodeList getParameters(String xpath)
  {
    try{
      Method m =
          XPATH_CLASS.getMethod("selectNodeList",
               new Class[]{Node.class,String.class});
      return (NodeList)m.invoke(null,
          new Object[]{getContextNode(), xpath});
    }catch(Exception t)
    {
      t.printStackTrace();
      System.err.println("XPATH exception : "+t.getMessage());
      return null;
    }
  }

  /**
   * getParameters execute a query, which must return nodes.
   * @param newContextNode the context of the evaluation of query.
   * @param xpath the xpath query.
   * @return the NodeList of the nodes identified with the path <em>query</em>.
   */
  public NodeList getParameters(Node newContextNode, String xpath) {
    // The new context persists after the call; if setContextNode refuses the node, the query runs
    // on the old context.
    setContextNode(newContextNode);
    return getParameters(xpath);
  }

  /**
   * getParameterValues evaluates a query, which must
   *      return nodes list with value, otherwise
   *      the return array contains <em>null</em> values.
   * @param xpath the xpath query.
   * @return an array of parameters' values.
   */
  public String[] getParameterValues(String xpath)
  {
    try{
      // A null result from getParameters makes getLength throw, and the catch below turns that
      // into a null return.
      NodeList nl = getParameters(xpath);
      String[] ret = new String[nl.getLength()];
      for(int i=0; i<nl.getLength(); i++)
      {
        Node n= nl.item(i);
        ret[i] = getParameterValue(n);
      }
      return ret;
    }catch(Exception t)
    {
      System.err.println("Exception : "+t.getMessage());
      return null;
    }
  }


  /**
   * <p>getParameterValues.</p>
   *
   * @param newContextNode a {@link org.w3c.dom.Node} object.
   * @param xpath a {@link java.lang.String} object.
   * @return an array of {@link java.lang.String} objects.
   */
  public String[] getParameterValues(Node newContextNode, String xpath) {
    setContextNode(newContextNode);
    return getParameterValues(xpath);
  }

  /**
   * <p>getParameterValue.</p>
   *
   * @param node a {@link org.w3c.dom.Node} object.
   * @return a {@link java.lang.String} object.
   */
  public String getParameterValue(Node node) {
    if (node == null) {
      return null;
    }
    if (node.getOwnerDocument() != profile) {
      return null;
    }
    // For an element only the first child is checked. Text or CDATA gives its value; otherwise
    // getNodeValue, which DOM defines as null for elements. So <a><b/>x</a> gives null, and an
    // attribute node gives its value.
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      Node child = node.getFirstChild();
      if (child == null) {
        return null;
      }

      if (child.getNodeType() ==Node.TEXT_NODE
            || child.getNodeType()==Node.CDATA_SECTION_NODE)
      {
        return child.getNodeValue();
      }

    }
    return node.getNodeValue();
  }


  //////// Constructor(s)

  /**
   * <p>Constructor for Profile.</p>
   *
   * @param profileURI a {@link java.lang.String} object.
   */
  public Profile(String profileURI)
  {
    URL url=null;
    try {
      DOMParser  parser = new DOMParser();
      try {
        // The argument is first parsed as a URI or file path; on any failure it is looked up as a
        // classpath resource.
        parser.parse(profileURI);
        profile = parser.getDocument();
      } catch (Exception ioe) {
        logger.info("The profile file " + profileURI +
                    " cannot be open : trying ClassLoader");
        url = this.getClass().getClassLoader().getResource(profileURI);
        parser.parse(url + "");
      }
      profile = parser.getDocument();
      resetContextNode();
    }
    catch (IOException ioe) {
      // Load failures are only logged, so the object is still built with profile and contextNode
      // left null.
      logger.error("The profile file in uri " + url + " cannot be open", ioe);
    }
    catch(SAXException e)  {
      logger.error("SAXException when parsing "+profileURI+" : "+e.getMessage(),e);
    }
    catch (Exception t) {
      logger.error(t);
    }
  }

  public Profile(Document doc) {
    try {
      // A null doc makes resetContextNode throw; that is caught and logged below.
      profile = doc;
      resetContextNode();
    }
    catch (Exception t) {
      logger.error(t);
    }
  }

  /**
   * Null when the node is missing or has no value as defined by getParameterValue; errors are
   * logged, not thrown.
   */
  public String get(String xpath) {
      String ret=null;
      try {
          Node node=this.getSingleParam(xpath);
          if (node!=null) {
             ret=this.getParameterValue(node);
          }
      }
      catch (Exception t) {
          logger.error(t);
          ret=null;
      }
      return ret;
  }

  /**
   * The default applies only when the value is null: a missing node, or an empty element such as
   * <a/>. An attribute with an empty value returns "", not the default.
   */
  public String get(String xpath, String default_setting) {
      String ret="";
      Node node=this.getSingleParam(xpath);
      ret=getParameterValue(node);
      if(ret==null) ret=default_setting;
      return ret;
  }

}
