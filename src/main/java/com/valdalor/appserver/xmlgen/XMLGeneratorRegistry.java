package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;

import java.util.HashMap;

///////////////////////////////////////////////////////////////////////////////
// DATA XML GENERATOR REGISTRY
///////////////////////////////////////////////////////////////////////////////

/**
 * The XMLGeneratorRegistry is a collection that holds all the XML generators
 * available to populate data items registered as XML generators.
 * The methods on this class allow an XML generator to be looked up by name once
 * it has been registered.
 */
public class XMLGeneratorRegistry
{
  /**
   * The map holds one instance per id, not a class. That single instance serves every request
   * looked up by that id.
   */
  private HashMap<String, Object>  m_mapNameToClass       = new HashMap<String, Object>();

  /**
   * The registry's own class name is the key it is stored under in the servlet context.
   */
  public static final String       SERVLET_CONTEXT_XML_GENERATOR_REGISTRY_ATTRIBUTE_NAME = XMLGeneratorRegistry.class.getName();

  public static final String       XML_GENERATOR_APPLICATION_NAME = "com.valdalor.appserver.xmlgen.Application";
  
  public XMLGeneratorRegistry()
  {
  }

  public synchronized void register(Class<?> xmlGenerator)
    throws InstantiationException, IllegalAccessException
  {
    // Registering by class alone uses the fully qualified class name as the id.
    register(xmlGenerator.getName(), xmlGenerator);
  }
  
  public synchronized void register(Class<?>[] aclassXMLGenerators)
    throws InstantiationException, IllegalAccessException
  {
    // Classes are registered in array order; if one fails, the ones before it stay registered.
    for (int index = 0; index < aclassXMLGenerators.length; ++index)
      register(aclassXMLGenerators[index]);
  }

  public synchronized void register(String sRecordsetId, Class<?> xmlGenerator)
    throws InstantiationException, IllegalAccessException
  {
    // Requires a public no-argument constructor. The instance is created before the type check, so
    // a rejected class has still been constructed once.
    Object xmlGeneratorInstance = xmlGenerator.newInstance();

    if (! ( xmlGeneratorInstance instanceof IXMLGeneratorBase))
      throw new IllegalArgumentException("objXMLGenerator must implement interface IXMLGeneratorBase.");
      
    // A second registration under the same id replaces the first.
    m_mapNameToClass.put(sRecordsetId, xmlGeneratorInstance);
  }

  /**
   *
   * @param sRecordsetId
   * @return The registered recordset generator
   */
  public synchronized IXMLRecordsetGenerator getXMLGeneratorRecordsetForName(String sRecordsetId)
    throws ApplicationException
  {
    // A generator of another kind under this id fails the cast with ClassCastException. Only an
    // unregistered id gives -107.
    IXMLRecordsetGenerator xmlGenerator = (IXMLRecordsetGenerator)m_mapNameToClass.get(sRecordsetId);

    if (xmlGenerator == null)
      throw new ApplicationException(-107,
                                     "kt:recordset generator " + sRecordsetId + " has not been registered");

    return xmlGenerator;
  }
  
  /**
   *
   * @param sRecordId
   * @return The registered record generator
   */
  public synchronized IXMLRecordGenerator getXMLGeneratorRecordForName(String sRecordId)
    throws ApplicationException
  {
    // As above, a recordset generator registered under this id fails the cast rather than
    // returning -107.
    IXMLRecordGenerator xmlGenerator = (IXMLRecordGenerator)m_mapNameToClass.get(sRecordId);

    if (xmlGenerator == null)
      throw new ApplicationException(-107,
                                     "kt:record generator " + sRecordId + " has not been registered");

    return xmlGenerator;
  }
  
  /**
   *
   * @param sId
   * @return The registered XML generator
   */
  public synchronized IXMLGeneratorBase getXMLGeneratorForName(String sId)
    throws ApplicationException
  {
    // Unregistered ids give -107. The registry lock is released on return, so the generator runs
    // outside it.
    IXMLGeneratorBase xmlGenerator = (IXMLGeneratorBase)m_mapNameToClass.get(sId);

    if (xmlGenerator == null)
      throw new ApplicationException(-107,
                                     "XML generator " + sId + " has not been registered");

    return xmlGenerator;
  }
}
