package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.Operator;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;
import com.belvenix.util.JXPathContextObjectFactory;
import com.belvenix.xml.XML;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base DataSource. It holds the config Map parsed from a DS file and maps between records and
 * beans. Fetch, add, update, remove and the other operations throw here and are handled by
 * subclasses.
 */
public class DataSource extends Base implements IType, IToJSON, FreeResourcesHandler, Serializable
{
  // logger
  private static Logger log = new Logger(DataSource.class.getName());

  protected String dsName;

  /** The absolute path of the XML file that this DataSource was created from */
  protected String dsConfigFile;

  /**
   * A Map that represents the XML from the DS file
   */
  protected Map dsConfig;

  /**
   * The DataSource field names, as a List
   */
  protected List fieldList;

  /**
   * The timestamp associated with the DS file, used for checking staleness
   */
  protected long configTimestamp;

  public static int totalInstantiationTime = 0;

  public static int totalDataSources = 0;

  /**
   * Gets an instance of the data source with the given ID from the default repository.
   *
   * @param dsName  the id of the datasource to load
   *
   * @return a DataSource object for the data source requested
   *
   * @throws Exception
   */
  public static DataSource forName(String dsName, DSRequest dsRequest)
    throws Exception
  {
    return forName(dsName, "default", dsRequest);
  }

  /**
   * Get a DataSource using an explicit repository.
   *
   * @param dsName the id of the datasource to load
   * @param repoId the name of the DSRepo to load the datasource from
   *
   * @return a DataSource object for the data source requested
   *
   * @throws Exception
   */
  public static DataSource forName(String dsName, String repoId, DSRequest dsRequest)
    throws Exception
  {
    return forName(dsName, DSRepoRegistry.loadDSRepo(repoId), dsRequest);
  }

  /**
   * Get a data source (as with the other forms of forName), trying the registered
   * DynamicDSGenerators first.
   *
   * @param dsName the id of the datasource to load
   *
   * @param dsRepo the DSRepo to load the datasource from
   *
   * @return a DataSource object for the data source requested
   *
   * @throws Exception
   */
  public static DataSource forName(String dsName, DSRepo dsRepo, DSRequest dsRequest)
    throws Exception
  {
    System.out.println("~~~~~~~~~~~~~~~进去了 DataSource forName");
    log.debug("In DS.forName() for '" + dsName + "' with DSRequest: " + dsRequest);

    // first check if we have a dynamicDS which can be gotten.  Don't pay attention to the
    // repo in this case, something external has gone on to generate this ds
    DataSource dynamic = getDynamicDataSource(dsName, dsRequest);
    System.out.println("**************dsName:" + dsName);
    if (dynamic != null) {
      System.out.println("~~~~~~~~~~~~~~~加载缓存的 DataSource forName：" + dsName);
      return dynamic;
    }
    System.out.println("~~~~~~~~~~~~~~~加载新建的 DataSource forName：" + dsName);
    // go to the dsRepo to load (or construct) a datasource
    DataSource dataSource = dsRepo.loadDS(dsName, dsRequest);

    return dataSource;
  }

  /**
   * Sets the default dynamic data source generator, which will be used to generate
   * data sources dynamically at runtime.  The DynamicDSGenerator will take a String
   * that matches id of a new datasource and return a DataSource appropriately.
   *
   * The other overloads associate a DynamicDSGenerator with a datasource ID pattern.
   * If the pattern is a string (as opposed to a regular expression), the pattern will
   * match any datasource IDs that start with that string.
   *
   * The default dynamic data source generator is one which is not associated with
   * a specific pattern, but will handle all cases not caught by other ddsg's.
   *
   * @param ddsg
   */
  public static void addDynamicDSGenerator(DynamicDSGenerator ddsg) {
    // There is only one default. Adding another replaces it and does not chain.
    defaultDynamicDSGenerator = ddsg;
  }

  public static void addDynamicDSGenerator(DynamicDSGenerator ddsg, String prefix) {
    // A String key is treated as an id prefix in getDynamicDataSource. Registering the same prefix
    // again replaces the earlier generator and keeps its position in the LinkedMap.
    dynamicDSGenerators.put(prefix, ddsg);
  }

  public static void addDynamicDSGenerator(DynamicDSGenerator ddsg, java.util.regex.Pattern regex) {
    dynamicDSGenerators.put(regex, ddsg);
  }

  /**
   * Remove the default DynamicDSGenerator, and return it.
   * @return The currently registered default DynamicDSGenerator, or null if
   * there was none.
   */
  public static DynamicDSGenerator removeDynamicDSGenerator() {
    DynamicDSGenerator ddsg = defaultDynamicDSGenerator;
    defaultDynamicDSGenerator = null;
    return ddsg;
  }

  /**
   * Remove a String-patterned DynamicDSGenerator (added with addDynamicDSGenerator(dsgenerator, stringPrefix))
   * from the registered DynamicDSGenerators.
   * @param prefix  The String prefix associated with the DynamicDSGenerator
   * @return  The DynamicDSGenerator if there was one registered with that prefix.
   *          Null if nothing was registered with that prefix.
   */
  public static DynamicDSGenerator removeDynamicDSGenerator(String prefix) {
    if (dynamicDSGenerators.containsKey(prefix)) {
      DynamicDSGenerator ddsg = (DynamicDSGenerator)dynamicDSGenerators.get(prefix);
      dynamicDSGenerators.remove(prefix);
      return ddsg;
    }
    return null;

  }

  /**
   * Remove the RegEx Patterned DynamicDSGenerator (added with addDynamicDSGenerator(dsgenerator, regex))
   * from the registered DynamicDSGenerators.
   * @param regex  The regex Pattern associated with the DynamicDSGenerator
   * @return  The DynamicDSGenerator if there was one registered with that regex.
   *          Null if nothing was registered with that regex.
   */
  public static DynamicDSGenerator removeDynamicDSGenerator(java.util.regex.Pattern regex) {
    if (dynamicDSGenerators.containsKey(regex)) {
      DynamicDSGenerator ddsg = (DynamicDSGenerator)dynamicDSGenerators.get(regex);
      dynamicDSGenerators.remove(regex);
      return ddsg;
    }
    return null;
  }

  /**
   * Clears out all (default and String) registered DynamicDSGenerators
   */
  public static void clearDynamicDSGenerators() {
    defaultDynamicDSGenerator = null;
    dynamicDSGenerators.clear();
  }

  /**
   * The default DynamicDSGenerator
   */
  private static DynamicDSGenerator defaultDynamicDSGenerator = null;

  /**
   * The String and RegEx DynamicDSGenerators
   */
  private static Map dynamicDSGenerators = new LinkedMap();


  /**
   * List of ids currently being gotten - used to guard against recursion caused
   * either by cycles in DynamicDSGenerators, or a ddsg that looks up the datasource
   * that forName() was originally called for
   */
  private static Stack gettingDynamic = new Stack();

  /**
   * Gets a dynamic DataSource by cycling through the available DynamicDSGenerators until
   * one is found that matches a pattern with the ID.
   * @param id the DataSource ID we're looking for
   * @param dsRequest the request with user credentials etc.
   * @return a DataSource if a DynamicDSGenerator can generate one
   */
  public static synchronized DataSource getDynamicDataSource(String id, DSRequest dsRequest) {

    // if we're already in the process of getting this datasource, just return null
    // to prevent a recursive loop (which could occur through either cycles in ddsgs,
    // rolling back to the default dynamicDSgenerator, or a ddsg tries to load the DS
    // that was originally requested)
    if (gettingDynamic.contains(id)) {
      return null;
    }

    // This push must be paired with the pop below. The method is synchronized, so the stack is
    // shared by all callers one at a time.
    gettingDynamic.push(id);

    // cycle through the available ddsg's and see if one matches the pattern this DS matches

    DynamicDSGenerator ddsg = null;

    // dynamicDSGenerators is a LinkedMap, so keys are tried in registration order and the first
    // match wins. Prefix keys and Pattern keys are checked in the same pass.
    for (Iterator i = dynamicDSGenerators.keySet().iterator(); i.hasNext();) {
      Object keyObj = i.next();
      if (keyObj instanceof String) {
        // indexOf == 0 means the id starts with the prefix. For example, prefix "sales_" matches
        // "sales_q1" but not "old_sales_q1".
        if (id.indexOf((String)keyObj) == 0) {
          ddsg = (DynamicDSGenerator)dynamicDSGenerators.get(keyObj);
          break;
        }
      } else if (keyObj instanceof java.util.regex.Pattern) {
        java.util.regex.Pattern p = (java.util.regex.Pattern)keyObj;
        java.util.regex.Matcher m = p.matcher(id);
        // find() matches anywhere in the id. A pattern must be anchored with ^ or $ to restrict it
        // to the start or the end.
        if (m.find()) {
          ddsg = (DynamicDSGenerator)dynamicDSGenerators.get(keyObj);
          break;
        }

      } else {
        log.warn("In the dynamicDSGenerators list, we found a key of type " +
          keyObj.getClass().getName() + ". Ignoring");
      }
    }

    // if there isn't one with the pattern that matches this, then just use the default.
    if (ddsg == null) {
      // The default generator is used only when no prefix or pattern matched.
      ddsg = defaultDynamicDSGenerator;
    }


    // now ask the ddsg that we got to do the work
    DataSource ds = null;
    try {
      if (ddsg != null) {
        // try to get from the generator.  This could be null but that's okay
        ds = ddsg.getDataSource(id, dsRequest);
      }
    } finally {
      gettingDynamic.pop();
    }
    return ds;
  }

  /**
   * Creates a new Data Source using a config map
   */
  public static DataSource fromConfig(Map theConfig, DSRequest dsRequest)
    throws Exception
  {
    System.out.println("*************************进来了");
    // Determine the type by checking a variety of attributes in a specific order
    String dsType = getType(theConfig);

    // Only "view" builds a VirtualDataSource here. Every other type, including null, is handled by
    // BasicDataSource.
    if("view".equals(dsType))
    {
      DataSource ds = new VirtualDataSource();
      ds.initialize(theConfig, null);
      return ds;
    }

    if(dsRequest != null) System.out.println("*************************dsRequest is not null");
    return BasicDataSource.fromConfig(theConfig, dsRequest);
  }

  public DataSource()
  {
    // -1 turns off the staleness check in isStale until a subclass sets a real timestamp.
    this.configTimestamp = -1;  //means don't check for staleness
  }

  /**
   * Runs init() and then initialized().  Subclasses cannot override this; they
   * should override init() or initialized() instead.
   *
   * @param theConfig the configuration, the Java Map representing the XML data source
   * @throws Exception
   */
  public final void initialize(Map theConfig, DSRequest dsRequest) throws Exception
  {
    init(theConfig, dsRequest);
    initialized();
  }

  /**
   * Called by initialize to initialize the DS.  This exists so subclasses do
   * not have to put their initialization in a constructor.
   *
   * @param theConfig the configuration, the Java Map representing the XML data source
   * @throws Exception
   */
  public void init(Map theConfig, DSRequest dsRequest) throws Exception {
    // keep my own copy of the config
    dsConfig = DataTools.mapMerge(theConfig, new LinkedMap());

    dsName = (String)dsConfig.get("ID");
    fieldList = new ArrayList<DSField>();

    if (dsName == null) {
      log.warn("dsConfig with no ID: " + DataTools.prettyPrint(dsConfig));
    }


    // Creation counts and totals are updated only when debug logging is on, so they stay zero
    // otherwise.
    if (log.isDebugEnabled()) {
      log.debug("Creating instance of DataSource '" + dsName + "'");
      synchronized (creationCount) {
        DataTools.incrementIntInMap(creationCount, dsName);
      }
      totalDataSources++;
    }
  }

  /*
   * Called after init() has run.
   */
  protected void initialized() throws Exception {
  }

  public static DataSource fromXML(Element elem)
    throws Exception
  {
    return fromConfig((Map)XML.toDSRecords(elem), null);
  }

  public static DataSource fromXML(Element elem, DSRequest dsRequest)
    throws Exception
  {
    return fromConfig((Map)XML.toDSRecords(elem), dsRequest);
  }

  public static DataSource fromXML(Document doc)
    throws Exception
  {
    return fromXML(doc.getDocumentElement());
  }

  public static DataSource fromXML(Document doc, DSRequest dsRequest)
    throws Exception
  {
    return fromXML(doc.getDocumentElement(), dsRequest);
  }

  public static DataSource fromXML(String xml)
    throws Exception
  {
    return fromXML(new StringReader(xml));
  }

  public static DataSource fromXML(String xml, DSRequest dsRequest)
    throws Exception
  {
    return fromXML(new StringReader(xml), dsRequest);
  }

  public static DataSource fromXML(Reader reader)
    throws Exception
  {
    return fromConfig((Map)XML.toDSRecords(reader), null);
  }

  public static DataSource fromXML(Reader reader, DSRequest dsRequest)
    throws Exception
  {
    return fromConfig((Map)XML.toDSRecords(reader), dsRequest);
  }




  public static Map getBuiltinType(String typeID) throws Exception
  {
    if (typeID == null) {
      return null;
    }

    return (Map)builtinTypes.get(typeID);
  }

  public boolean isStale()
  {
    if (configTimestamp == -1)  // not checking
      return false;

    String filename = dsConfigFile;

    File configFile = new File(filename);
    // A missing file is never stale. Only a newer modification time than configTimestamp counts.
    if (configFile.exists() &&
        configFile.lastModified() > configTimestamp)
      return true;

    return false;
  }

  public String getID()
  {
    return getName();
  }

  @Override
  public String getName()
  {
    return dsName;
  }

  public String getConfigFilename()
  {
    return dsConfigFile;
  }

  public Map getServerObjectConfig()
  {
    return (Map)dsConfig.get("serverObject");
  }

  public String getConfigName()
  {
    return "";
  }

  public List getOperationBindings()
  {
    return getOperationBindings(dsConfig);
  }

  public static List getOperationBindings(Map dsConfig) {
    return (List)dsConfig.get("operationBindings");
  }

  public String getAutoOperationId(String operationType) {
    return getName() + "_" + operationType;
  }

  public Map getOperationBinding(DSRequest req)
  {
    return getOperationBinding(req.getOperationType(), req.getOperationId());
  }

  public Map getOperationBinding(String operationType)
  {
    return getOperationBinding(operationType, getAutoOperationId(operationType));
  }

  /**
   * Resolution rules: a binding whose operationId equals the requested id is returned at once.
   * Otherwise, a binding with no operationId is used as a fallback, but only when the requested id
   * is null or is the auto id. For example, DataSource "orders" with operationType "fetch" has the
   * auto id "orders_fetch".
   */
  public Map getOperationBinding(String operationType, String operationId)
  {
    List operationBindings = getOperationBindings();
    if (operationBindings == null)
      return null;

    // Any other explicit id that matches no binding returns null, even when a binding with no id
    // exists.
    boolean operationIdIsAuto = (operationId != null && operationId.equals(getAutoOperationId(operationType)));
    Map autoOperationBinding = null;

    for (Iterator i = operationBindings.iterator(); i.hasNext();) {
      Map operationBinding = (Map)i.next();

      // Every binding must carry an operationType. operationType itself must be non-null, or this
      // call throws.
      if (operationType.equals((String)operationBinding.get("operationType"))) {

        String bindingOperationId = (String)operationBinding.get("operationId");

        // if we were passed an operationId, the only candidate is the operationBinding with an operationId
        // that matches our operationId
        if (operationId != null && operationId.equals(bindingOperationId)) {
          return operationBinding;
        } else if (bindingOperationId == null && (operationIdIsAuto || operationId == null)) {
          // autogenerated id, this might be what we're looking for, but keep looking first for
          // a specific id match
          autoOperationBinding = operationBinding;
        }

      }
    }
    if (autoOperationBinding != null) {
      // we didn't find a binding with an operationId, but we did find one for which we can fall back on
      return autoOperationBinding;
    } else {
      return null;  // nothing, we come up empty
    }
  }

  public boolean dropExtraFieldsDefined() {
    if(dsConfig.get("dropExtraFields") != null)
      return true;
    return false;
  }

  /**
   * Defaults to true. Only an explicit Boolean false turns dropping off.
   */
  public boolean dropExtraFields() {
    Boolean dropExtraFields = (Boolean)dsConfig.get("dropExtraFields");
    if(dropExtraFields != null && dropExtraFields == false)
      return false;
    return true;
  }

  /**
   * File name order: dbImportFileName, then testFileName, then "<ID>.data". A name without "/" is
   * looked up under the DataSource's test_data directory, and any other name is prefixed with
   * webRoot. The extensions tried are .xml, then .csv, then .js.
   */
  public String getTestFileName() throws Exception
  {
    String testFileName = (String)dsConfig.get("dbImportFileName");
    if (testFileName == null)
      testFileName = (String)dsConfig.get("testFileName");

    if (testFileName == null)
      testFileName = dsName + ".data";

    // check path
    String testFilePath = testFileName;

    String finalPath = null;
    if (testFilePath.indexOf("/") == -1) {
      testFilePath = DataStructCache.getInstanceDir(getName(), "datasources", "ds")
                         + "/test_data/" + testFileName;
    } else {
      // convert to absolute path by prepending webroot
      testFilePath = Config.getGlobal().get("webRoot") + testFileName;
    }

    // see if any of the known extensions work, xml first
    if ((finalPath = tryExtension(testFilePath, ".xml")) != null)
      return finalPath;

      // then csv
    if ((finalPath = tryExtension(testFilePath, ".csv")) != null)
      return finalPath;

      // and last of all, js
    if ((finalPath = tryExtension(testFilePath, ".js")) != null)
      return finalPath;

      // not there
    log.info("No test data file for datasource '" + getName() + ".  " +
        "Tried " + testFilePath + " with extensions .xml, .csv and .js");
    return null;
  }

  private String tryExtension(String baseName, String extension) throws Exception
  {
    // The extension is not doubled. For example, "a.csv" with ".csv" stays "a.csv", while "a.data"
    // becomes "a.data.csv".
    String fullName = baseName.endsWith(extension) ? baseName : baseName + extension;

    log.debug("Look for test file at path " + fullName);

    ISCFile iscFile = new ISCFile(fullName);

    if (iscFile.exists())
      return iscFile.getCanonicalPath();

    return null;
  }

  public List getFieldNames()
  {
    return fieldList;
  }

  public List<DSField> getFields()
  {
    List fieldNames = getFieldNames();
    if (fieldNames == null)
      return null;

    List fields = new ArrayList();
    for (Iterator i = fieldNames.iterator(); i.hasNext();)
      fields.add(getField((String)i.next()));
    return fields;
  }

  public List getPrimaryKeys()
  {
    return new ArrayList<String>();
  }

  /**
   * The first primary key only. Null when there are none or when the first entry is null.
   */
  public String getPrimaryKey()
  {
    List pks = getPrimaryKeys();
    if(pks != null && !pks.isEmpty() && pks.get(0) != null)
      return pks.get(0).toString();
    return null;
  }

  public DataTypeMap getConfig()
  {
    if (dsConfig == null || dsConfig instanceof DataTypeMap) return (DataTypeMap)dsConfig;
    return new DataTypeMap(dsConfig);
  }

  /**
   * Requires dataSourceVersion in the config, with a value that parses as an integer.
   */
  public int getVersion()
  {
    return new Integer(dsConfig.get("dataSourceVersion").toString());
  }

  /**
   * Decides the DataSource type by the first key present: serverType, type, dataSourceType, a
   * constructor other than "DataSource", serviceNamespace (giving "webService"), dataFormat, then
   * recordXPath (giving "xml"). Null means none of these is set.
   */
  public static String getType(Map dsConfig) {
    Object type = dsConfig.get("serverType");
    if (type == null)     type = dsConfig.get("type");
    if (type == null)     type = dsConfig.get("dataSourceType");
    if (type == null && dsConfig.get("constructor") != null &&
        !"DataSource".equals(dsConfig.get("constructor")))
      type = dsConfig.get("constructor");
    if (type == null && dsConfig.get("serviceNamespace") != null)
      type = "webService";

    if (type == null)     type = dsConfig.get("dataFormat");
    if (type == null && dsConfig.get("recordXPath") != null)
      type = "xml";

    return (String)type;
  }

   public String getType() {
    return getType(dsConfig);
  }

  public boolean inheritsFrom(String dsName) {
    return false;
  }

  /**
   * Returns the raw field definition Map.
   */
  public Map getRawFields()
  {
    return (Map)dsConfig.get("fields");
  }

  public void _cloneConfig() throws Exception {
    dsConfig = (Map)DataTools.deepClone(dsConfig);
  }

  /**
   * Returns the DSField object for the field that is identified by the fieldName
   *
   * @param fieldName identifier of field to retrieve
   * @return a DSField object
   */
  public DSField getField(String fieldName)
  {
    return null;
  }

  public String getFieldTitle(String fieldName)
  {
    DSField field = getField(fieldName);
    if (field == null)
      return null;

    return field.getTitle();
  }

  public Map getValueMaps()
  {
    return getValueMaps(getFieldNames());
  }

  public Map getValueMaps(List fieldNames)
  {
    Map valueMaps = new HashMap();
    if (fieldNames == null || fieldNames.size() == 0)
      return valueMaps;

    for (Iterator e = fieldNames.iterator(); e.hasNext();) {
      String fieldName = (String)e.next();

      Map field = getField(fieldName);
      if (field == null)
        continue;

      Object valueMap = field.get("valueMap");

      if (valueMap != null && valueMap instanceof Map)
        valueMaps.put(fieldName, valueMap);
    }

    return valueMaps;
  }

  public String getRecordXPath() {
    return (String)dsConfig.get("recordXPath");
  }

  /**
   * Besides an explicit _constructor, a flat {fieldName, operator} map counts as AdvancedCriteria.
   * This holds only when the DataSource has no fields literally named "fieldName" or "operator",
   * the named field exists, and operator is set. This keeps simple criteria on such columns from
   * being misread.
   */
  public boolean isAdvancedCriteria(Map criteria) {
    if (criteria == null) return false;
    String constructor = (String)criteria.get("_constructor");

    if ("AdvancedCriteria".equals(constructor)) return true;

    // store for readability below
    String fieldName = (String)criteria.get("fieldName");
    String operator = (String)criteria.get("operator");

    // If we have fieldName and operator fields in the root but no such fields in the
    // datasource, AND we have a field with the name of the fieldName value, AND operator,
    // we'll assume that we have an Advanced Criteria masquerading as a simple AC.
    if (getField("fieldName") == null && getField("operator") == null
      && getField(fieldName) != null && operator != null) {
      return true;
    }

    return false;
  }

  public Map normalizeAdvancedCriteria(Map criteria) throws Exception {
    return normalizeAdvancedCriteria(criteria, false);
  }

  /**
   * Splits list-valued criteria into one sub-criterion per value. For example, {fieldName:"a",
   * operator:"notEqual", value:[1,2]} becomes {operator:"and", criteria:[{a notEqual 1},{a
   * notEqual 2}]}. With "equals" the joining operator would be "or".
   */
  public Map normalizeAdvancedCriteria(Map criteria, boolean subLevel) throws Exception {
    // operators whose list values can be split into one sub-criterion per value
    final String [] canNormalizeArray = {
      "equals", "iEquals", "notEqual", "iNotEqual",
      "startsWith", "iStartsWith", "notStartsWith", "iNotStartsWith",
      "endsWith", "iEndsWith", "notEndsWith", "iNotEndsWith",
      "contains", "iContains", "notContains", "iNotContains",
      "equalsField", "notEqualField", "containsField", "startsWithField", "endsWithField"
    };

    List canNormalize = Arrays.asList(canNormalizeArray);

    // operators that are negated, and therefore require an 'and' operator instead of 'or'
    // in order to normalize the criteria properly
    final String [] negatedArray = {
       "notEqual", "iNotEqual",
       "notStartsWith", "iNotStartsWith",
       "notEndsWith", "iNotEndsWith",
       "notContains", "iNotContains",
       "notEqualField"
    };

    List negated = Arrays.asList(negatedArray);

    // At the root, a map that does not look like AdvancedCriteria is returned untouched.
    // Sub-levels are always normalized.
    if (criteria == null || !(subLevel || isAdvancedCriteria(criteria))) {
      return criteria;
    }

    Map norm = new HashMap();

    // Only the root gets _constructor, so nested groups stay plain operator/criteria maps.
    if (!subLevel) {
      // as long as we are not on a sublevel, this is the root level, so add the constructor
      norm.put("_constructor", "AdvancedCriteria");
    }

    if (criteria.containsKey("criteria")) {
      // already in advanced criteria form - normalize subcriteria and return normalized form

      norm.put("operator", criteria.get("operator"));
      List normSubCrit = new ArrayList();

      // A non-List "criteria" or a non-Map entry aborts the whole normalization with an exception.
      if (!(criteria.get("criteria") instanceof List))
        throw new Exception("Invalid AdvancedCriteria structure - expected a List");

      for (Iterator i = ((List)criteria.get("criteria")).iterator(); i.hasNext();) {
        Object subObj = i.next();
        if (!(subObj instanceof Map))
          throw new Exception("Invalid AdvancedCriteria structure - expected a Map");

        // add the normalized form of the sub-criteria to the list
        normSubCrit.add(normalizeAdvancedCriteria((Map)subObj, true));
      }

      norm.put("criteria", normSubCrit);
      return norm;
    } else if (canNormalize.contains(criteria.get("operator"))) {
      String operator = (String)criteria.get("operator");

      if (criteria.get("value") instanceof List) {
        // build a sub-criterion for each value in the value list, checking for negation to
        // determine whether to use 'or' or 'and'
        norm.put("operator", negated.contains(operator) ? "and" : "or");
        List normSubCrit = new ArrayList();

        for (Iterator i = ((List)criteria.get("value")).iterator(); i.hasNext();) {
          Map normSubCriterion = new HashMap();
          normSubCriterion.put("fieldName", criteria.get("fieldName"));
          normSubCriterion.put("operator", operator);
          normSubCriterion.put("value", i.next());

          normSubCrit.add(normSubCriterion);
        }

        norm.put("criteria", normSubCrit);
        return norm;
      } else {
        // a single value - nothing to do
        norm = criteria;
      }

      return norm;
    } else {
      // nothing to do
      return criteria;
    }
  }

  public List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria) {
    List fieldNames = new ArrayList();
    List criteria = (List)advancedCriteria.get("criteria");

    if (criteria == null) { //case where there's only one criterion
      //a single criterion is just a list with one item in it
      criteria = new ArrayList();
      criteria.add(advancedCriteria);
    }

    return extractFieldNamesRecursively(criteria, fieldNames);
  }

  /**
   * Walks nested criteria depth first. Each field name is added once, in the order first seen,
   * into the list passed in, and that same list is returned.
   */
  public List extractFieldNamesRecursively(List criteria, List fieldNames) {
    // recursive method to cycle through a criteria list looking
    // for fieldNames

    for (Iterator i = criteria.iterator(); i.hasNext();) {
      Map criterion = (Map)i.next();

      // if we have a subcriteria, drill down recursively by calling ourselves
      if (criterion.containsKey("criteria")) {
        //drill down
        extractFieldNamesRecursively((List)criterion.get("criteria"), fieldNames);
      } else if (criterion.containsKey("fieldName")) {
        // we have a criterion that has a fieldName

        String fieldName = (String)criterion.get("fieldName");
        if (!fieldNames.contains(fieldName)) {
          fieldNames.add(fieldName);
        }
      }
    }
    return fieldNames;
  }

  public Map extractValuesFromAdvancedCriteria(Map advancedCriteria) {
    // returns a Map of String fieldName -> Object value

    Map values = new HashMap();
    List criteria = (List)advancedCriteria.get("criteria");

    // A bare single criterion with no "criteria" list is wrapped so the recursive walk can treat
    // it as a group of one.
    if (criteria == null) { //case where there's only one criterion
      //a single criterion is just a list with one item in it
      criteria = new ArrayList();
      criteria.add(advancedCriteria);
    }

    return extractValuesRecursively(criteria, values);
  }
  public Map extractValuesRecursively(List criteria, Map values) {
    // recursive method to cycle through a criteria list looking
    // for fieldNames and values

    for (Iterator i = criteria.iterator(); i.hasNext();) {
      Map criterion = (Map)i.next();

      // if we have a subcriteria, drill down recursively by calling ourselves
      if (criterion.containsKey("criteria")) {
        //drill down
        extractValuesRecursively((List)criterion.get("criteria"), values);
      } else if (criterion.containsKey("fieldName")) {
        // we have a criterion that has a fieldName; the first value found wins

        String fieldName = (String)criterion.get("fieldName");
        Object value = criterion.get("value");
        // The first value seen for a field wins. For example, (a=1 or a=2) yields {a:1}. Operators
        // are ignored, so these are raw values, not exact matches.
        if (!values.containsKey(fieldName)) {
          values.put(fieldName, value);
        }
      }
    }
    return values;
  }

  /**
   * Finds and returns the base element type (one of the element types that have been added to the
   * context) for the element, or null if it can't be found.  The type will be determined by the name
   * of the constructor attribute and, if this is absent or unspecified, by the element tag name.
   *
   * @param element the element for which a type is desired
   * @param context the ValidationContext object to which element Types have been added
   * @return the base element type (one of the element types that have been added to the
   *         context) for the element, or null if it can't be found.
   */
  public static DataSource getElementType(Element element, ValidationContext context)
    throws Exception
  {
    if (element == null)
      return null;

    String tagName = element.getTagName();
    String constructor = element.getAttribute("constructor");

    DataSource ds = context.getType(constructor);
    if(ds != null) {
      return ds;
    }

    ds = context.getType(tagName);
    return ds;

  }

  /**
   * RPC entry point, converts an XML representation of a record (or list of records) to
   * a Map representation and validates.  If the XML represents a DataSource reference
   * via loadID, the referenced DataSource's config is returned.
   *
   * @param data the XML data or list of XML data objects to be converted
   * @return the resulting Map or list of Maps
   * @throws Exception
   */  
  public static Object recordsFromXML(Object data) throws Exception
  {
    return recordsFromXML(data, new ValidationContext());
  }

  /**
   * RPC entry point, converts an XML representation of a record (or list of records) to
   * a Map representation and validates.  If the XML represents a DataSource reference
   * via loadID, the referenced DataSource's config is returned.
   *
   * @param data the XML data or list of XML data objects to be converted
   * @param context the ValidationContext object to which element Types have been added
   * @return the resulting Map or list of Maps
   * @throws Exception
   */
  public static Object recordsFromXML(Object data, ValidationContext context)
    throws Exception
  {
    // check for and convert collections
    if (data instanceof List)
      return recordsFromXML((List)data, context);

    // nothing to do if there is no element in the incoming
    if (!(data instanceof Element))
      return data;

    // look up the element type
    Element element = (Element)data;
    // The element type comes from the "constructor" attribute first and the tag name second. With
    // neither, an xsi:nil element becomes null, a bare text element becomes a simple value, and
    // anything else is converted as "Object".
    DataSource ds = getElementType(element, context);

    if (ds == null) {
      // handle the nil=true case
      if("true".equals(element.getAttribute("xsi:nil"))) {
        return null;
      }
      if (!element.hasAttributes() && XML.getElementChildren(element).isEmpty()) { //is it a simple xml wrapper?
        return XML.toSimpleValue(element);
      } else {
        ds = context.getType("Object");
      }
    }

    try {
    Object result = ds.toRecords(element, context);
    ds.getName();
    // A DataSource element carrying loadID is replaced by the config of the referenced DataSource.
    // That DataSource is freed in the finally block even when loading fails, and a null reference
    // throws.
    if("DataSource".equals(ds.getName())) {
      String loadID = (String)((Map)result).get("loadID");
      if(loadID != null) {
        DataSource refDS = null;
        try {
          refDS = DataSourceManager.getDataSource(loadID, context.getDSRequest());
          if(refDS != null) {
           result = (Object)refDS.getConfig();
          } else {
            throw new Exception("Unable load DataSource reference by loadID: " + loadID);
          }
        } finally {
          DataSourceManager.freeDataSource(refDS);
        }
      }
    }

    if(context.hasErrors()) {
      Logger.validation
        .warning("Validation errors validating a '" + ds.getName() +
                 "':\n" + DataTools.prettyPrint(context.getErrors()));
    }
    return result;
    } finally {
      DataSourceManager.freeDataSource(ds);
    }
  }

  /**
   * Convenience method for converting a list of XML data elements to a list of Map records
   *
   * @param elements a list of XML data objects to be converted
   * @return the resulting list of Maps
   * @throws Exception
   */
  public static Object recordsFromXML(List elements) throws Exception
  {
    return recordsFromXML(elements, new ValidationContext());
  }

  /**
   * Convenience method for converting a list of XML data elements to a list of Map records
   *
   * @param elements a list of XML data objects to be converted
   * @param context the ValidationContext object to which element Types have been added
   * @return the resulting list of Maps
   * @throws Exception
   */
  public static Object recordsFromXML(List elements, ValidationContext context)
    throws Exception
  {
    List values = new ArrayList();
    for (Iterator e = elements.iterator(); e.hasNext();)
      values.add(recordsFromXML(e.next(), context));

    return values;
  }

  @Override
  public Object create(Object data, ValidationContext context) throws Exception
  {
    return toRecords(data, context);
  }

  public Object toRecords(Object data) throws Exception
  {
    return toRecords(data, new ValidationContext());
  }

  /**
   * Handles conversions for specific DataSource types.  Subclasses
   * implement the conversion of XML to Java objects; this implementation always throws.
   *
   * @param data the raw data to be converted
   * @param context the ValidationContext object to which element Types have been added
   * @return the resulting list of Maps
   * @throws Exception
   */
  public Object toRecords(Object data, ValidationContext context)
    throws Exception
  {
    throw new Exception("This DataSource does not support validation");
  }

  public Object toRecord(Object data) throws Exception
  {
    return toRecord(data, new ValidationContext());
  }

  public Object toRecord(Object data, ValidationContext context)
    throws Exception
  {
    throw new Exception("This DataSource does not support validation");
  }

  public void ds2Schema(DataSource ds, Writer out) throws Exception {
    out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
    out.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n");
    out.write("<xs:element name='" + ds.getName() + "'>");
    out.write("<xs:complexType>");
    out.write("<xs:any processContents='lax'/>");

    // one attribute per field, typed with the field's type
    List fields = ds.getFieldNames();
    for (Iterator e = fields.iterator(); e.hasNext();) {
      String fieldName = (String)e.next();
      String xmlType = ds.getField(fieldName).getType();
      out.write("<xs:attribute name='" + fieldName + "' type='" + xmlType + "'/>");

    }

    out.write("<xs:anyAttribute processContents='lax'/>");

    out.write("</xs:complexType>");
    out.write("</xs:element>");
    out.write("</xs:schema>");
  }

  // convenience methods for the various Ops

  public static boolean isModificationOperation(String operationType) {
    if (isAdd(operationType)
        || isRemove(operationType)
        || isUpdate(operationType)
        || "replace".equals(operationType)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Besides the modification operation types, a binding with sqlType "update" also counts as a
   * modification.
   */
  public boolean isModificationOperation(String opType, String opId) {
    if (isModificationOperation(opType))
      return true;
    Map opBinding = getOperationBinding(opType, opId);
    if (opBinding != null && "update".equals(opBinding.get("sqlType"))) {
      return true;
    }
    return false;
  }

  public boolean isModificationRequest(DSRequest req) {
    return isModificationOperation(req.getOperationType(), req.getOperationId());
  }

  public static boolean isFetch(String opType) {
    if ("fetch".equals(opType)
        || "select".equals(opType)
        || "filter".equals(opType)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isAdd(String opType) {
    if ("add".equals(opType)
        || "insert".equals(opType)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isRemove(String opType) {
    if ("remove".equals(opType)
        || "delete".equals(opType)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isUpdate(String opType) {
    return "update".equals(opType);
  }

  public static boolean isDownload(String opType) {
    if ("downloadFile".equals(opType)
        || "viewFile".equals(opType)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isCustom(String opType) {
    return "custom".equals(opType);
  }

  /**
   * Replace, custom and download types are not CRUD here.
   */
  public static boolean isCrud(String opType) {
    if (isAdd(opType)
        || isFetch(opType)
        || isUpdate(opType)
        || isRemove(opType)) {
      return true;
    }
    return false;
  }

  /**
   *
   * @param req the DSRequest to be processed
   * @return The response associated with the DSRequest
   * @throws Exception
   */

  public DSResponse execute(DSRequest req) throws Exception
  {
    // Registered first so that freeResources runs for this request even when validation fails or
    // execution throws.
    req.registerFreeResourcesHandler(this);

    // PRE-VALIDATION

    String operationType = req.getOperationType();

    // custom operations are not validated
    if (!isCustom(operationType))
    {
      // see if the pre-validation chain has found any problems
      DSResponse validationFailure = validateDSRequest(req);
      if (validationFailure != null)
        return validationFailure;
    }

    req.setRequestStarted(true);

    // DISPATCH TO MODES

    if (isFetch(operationType))
      return executeFetch(req);

    // audited operations leave audit records; arguments run left to right, so the stored record
    // is read before the update or remove
    if (isAdd(operationType))
      return audit(req, null, executeAdd(req));

    if (isRemove(operationType))
      return audit(req, recordBeforeAudit(req), executeRemove(req));

    if (isUpdate(operationType))
      return audit(req, recordBeforeAudit(req), executeUpdate(req));

    if (operationType.equals("replace"))
      return executeReplace(req);

    if (operationType.equals("loadSchema"))
      return executeLoadDS(req);

    if (isDownload(operationType))
      return executeDownload(req);

    // Any type not matched above, including an unknown one, falls through to executeCustom.
    if (operationType.equals("validate")) {
      // validation has already been done above, so just report success
      DSResponse dsResponse = new DSResponse(this);
      dsResponse.setSuccess();
      return dsResponse;
    } else {
      return executeCustom(req);
    }
  }

  /**
   * The stored record that an update or remove addresses, read before the operation for its audit
   * record; null here, where nothing is audited.
   */
  protected Map recordBeforeAudit(DSRequest req) throws Exception {
    return null;
  }

  /**
   * Records a completed add, update or remove in the audit DataSource; nothing is audited here.
   *
   * @param before the record as it was stored before the operation (see recordBeforeAudit)
   * @return the operation's response
   */
  protected DSResponse audit(DSRequest req, Map before, DSResponse response) throws Exception {
    return response;
  }

  /**
   * Sets Bean properties for a given object, using the field definitions in this DataSource
   * @param properties the properties to set
   * @param target the object whose properties to set
   */
  public Object setProperties(Map properties, Object target) {
    return setProperties(properties, target, null, true);
  }
  public Object setProperties(Map properties, Object target, DSRequest dsRequest) {
    return setProperties(properties, target, dsRequest, true);
  }
      
  /**
   * Writes record values onto target, using the DataSource field definitions. Keys without a field
   * are skipped. Relation fields are set through setRelationFieldValue. Fields with a valueXPath
   * are set through JXPath, and the rest are batched into a single DataTools.setProperties call.
   * Failures on individual fields are logged and skipped.
   */
  public Object setProperties(Map properties, Object target, DSRequest dsRequest, boolean clearContext) {
    JXPathContext context = null;
    Map tryAsBean = null;

    Map adaptedProperties = new HashMap();

    for (Iterator i = properties.keySet().iterator();i.hasNext();) {
      String fieldName = (String)i.next();
      DSField field = getField(fieldName);

      if (field == null) {
        // Only set fields that are in the DS
        continue;
      }

      Object value = properties.get(fieldName);

      // If we use relations, try first to set the related bean
      if (handlesRelations() && relationFields != null) { 
        RelationFieldInfo relationFieldInfo = (RelationFieldInfo)relationFields.get(fieldName);
        if (relationFieldInfo != null) {
          try {
            if (value instanceof Collection || value instanceof Map) {
              // is this a collection (or Map) of related beans to be adapted?
              try {
                PropertyDescriptor pd = null;
                try {
                  pd = new PropertyDescriptor(fieldName, target.getClass());
                } catch (IntrospectionException ie) {
                }

                // best effort adaptation
                if (pd != null) {
                  value = adaptValue(pd, field, value, dsRequest);
                }
              } catch (Exception e) {
                log.warn("Exception trying to adapt collection/map: " + fieldName +
                         " for datasource: " + getName() + ".  Actual error: " + e.toString());
              }
            }
            setRelationFieldValue(relationFieldInfo, target, value);
            continue;
          } catch (Exception e) {
            log.warn("Couldn't set property '" + fieldName + "' for datasource '" +
                     getName() + "'. Actual error: " + e.toString());
            continue;
          }
        }
      }

      // the next step is to check if there is valueXPath

      String valueXPath = field.getValueWriteXPath();
      // A write XPath takes precedence, and the read XPath is the fallback.
      valueXPath = (valueXPath == null ? field.getValueXPath() : valueXPath);

      if (valueXPath == null) {
        // no valueXPath - collect it and set all such properties as bean
        // properties once the loop is done
        if (tryAsBean == null)
          tryAsBean = new HashMap();

        // if we need to adapt as a collection/map, do so
        if (value instanceof Collection || value instanceof Map) {
          try {
            PropertyDescriptor pd = null;
            try {
              pd = new PropertyDescriptor(fieldName, target.getClass());
            } catch (IntrospectionException ie) {
            }

            // best effort adaptation
            if (pd != null) {
              value = adaptValue(pd, field, value, dsRequest);
              // remember adapted values so they are written back into properties too
              adaptedProperties.put(fieldName, value);
            }
          } catch (Exception e) {
            log.warn("Exception trying to adapt collection/map: " + fieldName +
                     " for datasource: " + getName() + ".  Actual error: " + e.toString());
          }
        }

        tryAsBean.put(fieldName, value);
        continue;
      }

      // valueXPath found - use JXPath

      if (context == null) {
        // A single JXPath context is created lazily per call. The object factory lets createPath
        // build missing intermediate beans.
        context = JXPathContext.newContext(target);
        context.setFactory(JXPathContextObjectFactory.getInstance());
      }

      // check to see if an intermediate path must be created
      if (valueXPath.contains("/")) {
        try {
          context.createPath(valueXPath.substring(0, valueXPath.lastIndexOf("/")));
        } catch (Exception e) {
          log.warn("Exception trying to create path for valueXPath: " + valueXPath +
                   " for datasource: " + getName() + ".  Actual error: " + e.toString());
        }
      }


      Object adaptedValue = value;

      // if the target of this path is a bean property, adapt the value to the
      // property's type
      try {
        Pointer p = context.getPointer(valueXPath);

        // Values are converted to the bean property type only when the XPath resolves to a bean
        // property. Map and other targets receive the raw value.
        if (p instanceof BeanPropertyPointer) {
          BeanPropertyPointer bpp = (BeanPropertyPointer)p;

          Object bean = bpp.getBean();
          PropertyDescriptor pd = new PropertyDescriptor(bpp.getPropertyName(),
                                                   bean.getClass());

          adaptedValue = adaptValue(pd, field, value, dsRequest);
        }

      } catch (Exception e) {
        log.warn("Exception trying to adapt value for valueXPath: " + valueXPath +
                 " for datasource: " + getName() + ".  Actual error: " + e.toString());
      }

      // Log and ignore any exceptions caught from setting individual paths

      try {
        context.setValue(valueXPath, adaptedValue);
      } catch (Exception e) {
        log.info("Couldn't set value at valueXPath: " + valueXPath + " for datasource: " +
                 getName() + " - ignoring.  Actual error: " + e.toString());
      }

    }

    // add in any of the adapted properties to make sure they get
    // set on their beans
    for (Iterator i = adaptedProperties.keySet().iterator(); i.hasNext();) {
      Object key = i.next();

      properties.put(key, adaptedProperties.get(key));
      tryAsBean.put(key, adaptedProperties.get(key));
    }

    if (tryAsBean != null) {
      try {
        DataTools.setProperties(tryAsBean, target, this, null, clearContext);
      } catch (Exception e) {
        log.warn("Exception trying to set properties for datasource: " +
                  getName() + " from: " + tryAsBean + " to: " + target +
                  ". Actual error: " + e.toString());
        e.printStackTrace();
      }
    }

    return target;
  }

  /**
   * Converts value to the parameter type of the property setter. This uses generic parameter info
   * and the optional javaClass, javaCollectionClass and javaKeyClass overrides on the field. When
   * the field type names a DataSource, that DataSource is passed for nested conversion. Errors
   * while resolving the override classes are logged and the overrides are then left null.
   */
  private Object adaptValue(PropertyDescriptor pd, DSField field, Object value, DSRequest dsRequest) throws Exception {
      Class javaClass = null,
            javaCollectionClass = null,
            javaKeyClass = null;
      
      try {
        javaClass = _getPropertyJavaClass(field.getName(), field, value);
        String typeName = (String)field.getProperty("javaCollectionClass");
        if (typeName != null) {
          javaCollectionClass = Reflection.classForName(typeName);
        } 
        typeName = (String)field.getProperty("javaKeyClass");
        if (typeName != null) {
          javaKeyClass = Reflection.classForName(typeName);
        } 
      } catch (Exception e) {
        // log and carry on without the override classes
        log.warn(e.getClass().getName() 
                   + " " + e.getMessage()
                   + " encountered " 
                   + "whilst trying to derive Java classes from override class names "
                   + "for DataSource '" + getName() + "', field name '" + field.getName() + "'");
      }

      // Requires a writable property. The PropertyDescriptor constructor used by callers already
      // fails for properties without a setter.
      Method method = pd.getWriteMethod();

        Class[] argTypes = method.getParameterTypes();
        List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);

        // Generic Node for determining whether we need to convert the value to a list
        VersionSafeChecker.GenericParameterNode targetGenericInfo = null;
        if (genericInfo != null && genericInfo.size() > 0) {
          targetGenericInfo = (VersionSafeChecker.GenericParameterNode)genericInfo.get(0);
        } 

        // if the generic info describes the parameter's own class, unwrap to
        // its type parameters
        if (targetGenericInfo != null &&
            targetGenericInfo.getClassByIndex(0) == argTypes[0]) {
          targetGenericInfo = targetGenericInfo.getChildNode();
        }

        // construct a ReflectionArgument for the incoming data so as to use the
        // facilities of adaptValue
        ReflectionArgument reflectionArg = new ReflectionArgument(value.getClass(), value, 
                                                                  true, true);

        // we try and adapt the value to the appropriate java type
        if (argTypes.length > 0) {

          String fieldType = null;

          DataSource subDataSource = null;  
          fieldType = field.getType();

          if(fieldType == null) {
            subDataSource = null;
          } else {
            subDataSource = DataSourceManager.get(fieldType, dsRequest);
          }
          value = Reflection.adaptValue(argTypes[0], 
                                        targetGenericInfo,
                                        reflectionArg, null, subDataSource, 
                                        javaClass, javaCollectionClass, javaKeyClass, 
                                        dsRequest);          
        }
      
      return value;
  }

  /**
   * For each Bean in the list, get appropriate properties as result Map
   * @return List of Maps
   */  
  public List getListProperties(List list) {
    return getListProperties(list, true, true);
  }
  public List getListProperties(List list, boolean dropExtraFields, boolean dropIgnoredFields) {
    List rtn = new ArrayList();
    ValidationContext vc = new ValidationContext();
    for (Iterator i = list.iterator(); i.hasNext();) {
      rtn.add(getProperties(i.next(), dropExtraFields, dropIgnoredFields, vc));
    }
    return rtn;
  }
  
  /**
   * Get appropriate properties as a Map 
   * @return Map
   */
  public Map getProperties(Object obj) {
    return getProperties(obj, true, true);
  }
  public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields) {
    return getProperties(obj, null, dropExtraFields, dropIgnoredFields);
  }
  public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
    return getProperties(obj, null, dropExtraFields, dropIgnoredFields, validationContext);
  }

  public Map getProperties(Object obj, Collection propsToKeep) {
    return getProperties(obj, propsToKeep, false, false);
  }
  public Map getProperties(Object obj, Collection propsToKeep, ValidationContext validationContext) {
    return getProperties(obj, propsToKeep, false, false, validationContext);
  }
  public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields) {
    return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, null);
  }
      
  public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields,
                           ValidationContext validationContext) {
    return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null);
  }

  public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields,
                           ValidationContext validationContext, List recursedList) {
    return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null);
  }

  /**
   * Converts a bean or Map into a record keyed by DataSource field. The order is: relation fields,
   * then valueXPath fields, then plain bean properties, then Map keys or dynamic-bean values.
   * Earlier steps win over later ones for the same key. Date values are re-typed at the end.
   */
  public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields,
                           boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, Collection propsToDrop) 
  {
    if(obj == null)
      return null;

    // check for object that already has been processed (circular reference problem)
    if (recursedList == null) {
      recursedList = new ArrayList();
    } else {
      recursedList = new ArrayList(recursedList);
    }

    if (DataTools.containsByReference(recursedList, obj)) {

      log.warn(obj.getClass().getName() + " contains a (potentially indirect) looping" +
          " reference to itself.  Returning null for recursed value.");
      return null;
    }
    
    recursedList.add(obj);

    JXPathContext context = null;

    List tryAsBean = null;  // fields without a valueXPath, read as bean properties
    Map ignoredFields = new HashMap();
    List hadRelation = null;
    List hadXPath = null;

    LinkedMap result = new LinkedMap();

    List fieldNames = getFieldNames();
    for (Iterator i = fieldNames.iterator(); i.hasNext();) {
      String fieldName = (String)i.next();

      // propsToKeep is an allow list and propsToDrop is a deny list. When a field is in both, it
      // is dropped.
      if ((propsToKeep != null && !propsToKeep.contains(fieldName)) ||
          (propsToDrop != null && propsToDrop.contains(fieldName))) 
      {
        // skip and keep going - this field is not in the list of properties we
        // are requesting or it has been explicitly marked as a prop to drop
        continue;
      }

      DSField field = getField(fieldName);

      // check to see if the field is to be ignored and if we are to ignore
      // ignored fields
      if (dropIgnoredFields && DataTools.getBoolean(field, "ignore")) {
        ignoredFields.put(fieldName, "ignore");
        continue;
      }

      // fields of unknown type are dropped when dropping extra fields, unless
      // they are declared in this DataSource's config
      if (dropExtraFields && DataTools.getBoolean(field, "unknownType")) {
        Map fields = (Map)dsConfig.get("fields");
        if (!fields.containsKey(fieldName)) {
          continue;
        }
      }

      // If we use relations, try first to get the related bean
      if (handlesRelations() && relationFields != null) { 
        RelationFieldInfo relationFieldInfo = (RelationFieldInfo)relationFields.get(fieldName);
        if (relationFieldInfo != null) {
          try {
            result.put(fieldName, getRelationFieldValue(relationFieldInfo, obj, recursedList, validationContext));
            // keep track of these so they are not read again as bean properties below
            if (hadRelation == null) hadRelation = new ArrayList();
            hadRelation.add(fieldName);
            // Relation fields skip the valueXPath and bean steps. They are recorded in hadRelation
            // so the bean read below does not fetch them again.
            continue;
          } catch (Exception e) {
            log.warn("Couldn't get value for property '" + fieldName + "' for datasource '" +
                     getName() + "' - ignoring. Actual error: " + e.toString());
            continue;
          }
        }
      }
      
      // the next step is to check if there is valueXPath
      String valueXPath = field.getValueXPath();

      if (valueXPath == null) {
        // we haven't found a valueXPath, so postpone decisions until
        // we've collected the other non-valueXPath ones and then we'll call
        // DataTools.getProperties to do the getting of them
        
        if (tryAsBean == null)
          tryAsBean = new ArrayList();
        
        tryAsBean.add(fieldName);
        continue;
      }

      // remember fields read via valueXPath so they are not overwritten
      // by bean values below
      if (hadXPath == null) hadXPath = new ArrayList();
      hadXPath.add(fieldName);

      // the valueXPath for this field is specified so we should
      // use that to get the value

      if (context == null)
        context = JXPathContext.newContext(obj);

      try {
        Object value = null;
        // For a multiple field, every node matched by the XPath is collected. If nothing matches,
        // the value stays null rather than an empty list.
        if (field.isMultiple()) {
          List valueList = null;
          for (Iterator valueIterator = context.iterate(valueXPath); valueIterator.hasNext(); ) {
            if (valueList == null)
              valueList = new ArrayList();
            valueList.add(valueIterator.next());
          }
          value = valueList;
        } else {
          value = context.getValue(valueXPath);
        }

        // if the value was a bean, need to convert that to a record

        DataSource subDS = null;
        if(validationContext != null)
          subDS = (DataSource)validationContext.getType(field.getType());
        else
          subDS = DataSourceManager.get(field.getType(), null);
        
        if (subDS != null) {
          value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
        }

        result.put(fieldName, value);

      } catch (Exception e) {
       log.info("Couldn't get value at valueXPath: " + valueXPath + " for datasource: " +
                getName() + " - ignoring.  Actual error: " + e.toString());
      }
    }

    // The bean read is skipped only when extra fields are dropped, no field lacked a valueXPath,
    // and no allow list was given.
    if (!dropExtraFields || tryAsBean != null || propsToKeep != null) {

      Map beanValues = null;

      // A plain Map, as opposed to an ISCMapBean, is not introspected. Its values are added from
      // the Map itself further down.
      if (obj instanceof Map && !(obj instanceof ISCMapBean)) {
        beanValues = new HashMap();
      } else {
        try {
          if (propsToKeep != null) {
            
            // remove the valueXPath entries that we've already dealt with from
            // what props should be kept
            if (hadXPath != null) {
              // in case propsToKeep is a Set
              propsToKeep = new ArrayList(propsToKeep);
              propsToKeep.removeAll(hadXPath);
            }

            // also drop those who were handled through relations
            if (hadRelation != null) {
              propsToKeep = new ArrayList(propsToKeep);
              propsToKeep.removeAll(hadRelation);
            }

            log.info("getting properties for object: " + obj.toString() +
                     " with specified properties to keep: " + propsToKeep);

            beanValues = DataTools.getProperties(obj, propsToKeep);

          } else {
            // drop those who were handled through valueXPath or relations
            if (hadXPath != null && tryAsBean != null)
              tryAsBean.removeAll(hadXPath);

            if (hadRelation != null && tryAsBean != null)
              tryAsBean.removeAll(hadRelation);

            if (dropExtraFields) {
              beanValues = DataTools.getProperties(obj, tryAsBean);
            } else {
              // not dropping extra fields, so get all of the properties

              if (hadRelation != null) {
                // exclude anything already handled by a relation
                Set properties = DataTools.getPropertyDescriptors(obj).keySet();
                properties.removeAll(hadRelation);
                beanValues = DataTools.getProperties(obj, properties);
              } else {
                beanValues = DataTools.getProperties(obj, null);
              }

            }

          }

        } catch (Exception e) {
          log.info("Couldn't get values: " + tryAsBean + " for datasource: " +
                getName() + " - ignoring.  Actual error: " + e.toString());
        }
        if (beanValues == null) beanValues = new HashMap();
      }

      // Bean values whose field has a type naming another DataSource are converted to records
      // through that DataSource. Values that already implement IToJSON are left for the JSON
      // layer.
      for (Iterator i = beanValues.keySet().iterator(); i.hasNext();) {
        Object key = i.next();
        // drop explicitly excluded properties
        if (propsToDrop != null && propsToDrop.contains(key))
          i.remove();
        else {
          // check for a sub-object
          DSField field = getField(key.toString());
          if (field != null) {
            if (beanValues.get(key) instanceof IToJSON)
              continue;

            try {
              DataSource subDS = null;
              if(validationContext != null)
                subDS = (DataSource)validationContext.getType(field.getType());
              else
                subDS = forName(field.getType(), null);

              if (subDS != null) {
                Object value = getSubValue(subDS, field, beanValues.get(key), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                beanValues.put(key, value);
              }

            } catch (Exception e) {
              log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
            }
          }
        }
      }

      if (obj instanceof Map) {
        // special case - potentially add field or fields that are in DS, but not in map
        // and don't have mapping
        Iterator i = null;
        // The keys taken from a Map source: the allow list if given, else the fields without
        // valueXPath when dropping extra fields, else every key except fields marked ignore. A key
        // is filled in only when a bean value is missing or null.
        if (propsToKeep != null) {
          i = propsToKeep.iterator();
        } else if (dropExtraFields) {
          i = tryAsBean.iterator();
        } else {
          i = DataTools.mapDisjunction((Map)obj, ignoredFields).keySet().iterator();
        }
       
        for (; i.hasNext();) {
          Object key = i.next();
          if (!((propsToDrop != null && propsToDrop.contains(key)) || beanValues.get(key) != null)) {
            Object value = ((Map)obj).get(key);
            DSField field = getField(key.toString());

            if (field != null && !(value instanceof IToJSON)) {
              try {
                DataSource subDS;
                if(validationContext != null) {
                  subDS = (DataSource)validationContext.getType(field.getType());
                } else {
                  subDS = DataSourceManager.get(field.getType(), null);
                }
                if (subDS != null) {
                  value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                }
              } catch (Exception e) {
                log.warn("Error looking for sub-DataSource " + field.getType() +
                         " in datasource: " + getName(), e);
              }
            }
            if (value != null)
              beanValues.put(key, value);
          }
        }
      } else {
        // Dynamic beans expose values through a get(String) method. This is tried only when
        // "supportDynamicBeans" is on, and only for fields still missing after the bean read. An
        // object with no such method is silently skipped.
        if(config.getBoolean("supportDynamicBeans", false) && tryAsBean != null && dropExtraFields) {
          try{
            Method getter = Reflection.findMethod(obj, "get");
            if(getter != null) {
              for (Iterator ie = tryAsBean.iterator(); ie.hasNext();) {
                String propertyName = (String) ie.next();
                if(beanValues.get(propertyName) == null) {
                  String[] params = {propertyName};
                  Object value = getter.invoke(obj, params);
                  DSField field = getField(propertyName.toString());
                  if (field != null && !(value instanceof IToJSON)) {
                    try {
                      DataSource subDS = null;
                      if(validationContext != null)
                        subDS = (DataSource)validationContext.getType(field.getType());
                      else
                        subDS = forName(field.getType(), null);

                      if (subDS != null) {
                        value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                      }

                    } catch (Exception e) {
                      log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                    }
                  }
                  if(value != null)
                    beanValues.put(propertyName, value);
                }
              }
            }
          }catch (Exception e) {
            if(!(e instanceof java.lang.NoSuchMethodException))
              log.warn("Error trying to mine dynamic bean.  Actual error: " + e.toString());
          }
        }
      }

      // values read via valueXPath take priority over bean values of the same name
      if (hadXPath != null) {
	      for (Iterator i = hadXPath.iterator(); i.hasNext();) {
	        Object key = i.next();
	        if (hadXPath.contains(key))            
	          beanValues.remove(key);
	      }
      }
      DataTools.putAllNotPresent(result, beanValues);
    }

    // convert plain java.util.Date values to ISCDate / ISCTime according to the field's type
    for (Iterator fnItr  = fieldNames.iterator(); fnItr.hasNext();) {
        String fieldName  = (String)fnItr.next();
        Object value  = result.get(fieldName);
        if (value ==  null) {
            continue;
        }
        // Plain Dates are narrowed by field type. A "date" base type becomes ISCDate unless the
        // declared type is datetime, dateTime, modifierTimestamp or creatorTimestamp. A "time"
        // base type becomes ISCTime. Values that are already ISCDate or ISCTime are left alone.
        if (value instanceof Date && !( (value instanceof ISCDate) || (value instanceof ISCTime))) {
            DSField field = getField(fieldName);
            
            String fieldType = null;
            try {
                // Assumes this is a BasicDataSource. When that cast or the lookup fails, the Date
                // is kept as is and a warning is logged.
                fieldType = ((BasicDataSource)this).getSimpleBaseType(field.getType());
            } catch (Exception e) {
                log.warn("Unable to look up simpleBaseType for field: " + fieldName);
                continue;
            }
            
            if ("date".equals(fieldType)  &&
                        !("datetime".equals(field.getType())  || "dateTime".equals(field.getType())  || "modifierTimestamp".equals(field.getType())
                          || "creatorTimestamp".equals(field.getType())) ) {
                // logical date
                value  = new ISCDate(((Date)value).getTime());
                result.put(fieldName, value);
            } else if ("time".equals(fieldType)) {
                // logical time
                value  = new ISCTime(((Date)value).getTime());
                result.put(fieldName, value);
            }
            }
        }
    
    return result;
  }

  // converts a sub-object value to a record, a list of records, or a map of records,
  // using the sub-DataSource
  private Object getSubValue(DataSource subDS, DSField field, Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
    // the sub-DataSource's own dropExtraFields setting applies
    dropExtraFields = subDS.dropExtraFields();

    if (value == null)
      return null;
    // A JSONFilter wrapping a collection is unwrapped, and its bean filter is applied to each
    // element separately.
    if (value instanceof JSONFilter && ((JSONFilter)value).getObj() instanceof Collection) {
          JSONFilter filter = (JSONFilter)value;
          List list = new ArrayList();
          Collection valueCollection = (Collection)filter.getObj();
          for (Iterator i = valueCollection.iterator(); i.hasNext();) {
            Object item = i.next();
            IBeanFilter beanFilter = filter.getBeanFilter();
            Map record = subDS.getSubProperties(new JSONFilter(item, beanFilter), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
            list.add(record);
          }
          return list;
    } else if (value instanceof Collection || field.getBoolean("multiple")) {
       // list-valued property
      List list = new ArrayList();
      if (value instanceof Collection) {
        Collection valueCollection = (Collection)value;
        for (Iterator i = valueCollection.iterator(); i.hasNext();) {
          Object item = i.next();
          Map record = subDS.getSubProperties(item, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
          list.add(record);
        }
        return list;
      } else if (value instanceof Map)  {
        // simple map values are kept as-is, others are converted to records
        Map map = new LinkedMap();
        for (Iterator i = ((Map)value).keySet().iterator(); i.hasNext();) {
          Object key = i.next();
          Object mapValue = ((Map)value).get(key);
          if (isSerializable(mapValue)) {
            map.put(key, mapValue);  
          } else {
            Map record = subDS.getSubProperties(mapValue, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
            map.put(key, record); 
          }
        }
        return map;
      } else {
        // someone declared a value multiple but failed to give it a multiple collection value
        // we'll coerce it into a multi-valued result
        list.add(subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList));
        return list;
      }
    } else {
 
      // single valued property
      return subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
    }
  }


  private Map getSubProperties(Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
    Map record = null;
    JSONFilter filter = null;
    IBeanFilter beanFilter = null;

    if (value instanceof JSONFilter) {
      filter = (JSONFilter)value;
      value = filter.getObj();
      beanFilter = filter.getBeanFilter(); 
    }

    try {
      // A bean filter, when present, replaces getProperties entirely. On any exception the result
      // is null and only a warning is logged.
      if(beanFilter != null) {
        record =  beanFilter.filter(value, validationContext);
      } else {
        record = getProperties(value, null, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
      }
    } catch (Exception e) {
        log.warn("Error trying to get sub-object properties", e);
    }

    return record;
  }

  /**
   * Strings, numbers, booleans, Dates and enums pass through getSubValue unchanged. Everything
   * else is converted to a record.
   */
  private boolean isSerializable(Object obj) {
    // simple values that can be passed through without conversion
    if ((obj instanceof String) || (obj instanceof Number) || (obj instanceof Boolean) ||(obj instanceof Date) || VersionSafeChecker.isEnum(obj)) 
      return true;
      
        
    return false;
  }


  /*
   * Validates a Map against this datasource without setting up a DSRequest.
   * Returns the first ErrorReport found, or null if there are no errors.
   */
 
  public ErrorReport validate(Map data, boolean reportMissingRequiredFields) throws Exception
  {
    // With reportMissingRequiredFields false, only the properties present are checked. Only one of
    // possibly several errors is returned, namely the first in the error map's value order.
    ValidationContext context = new ValidationContext();
    context.setPropertiesOnly(!reportMissingRequiredFields);
    toRecords(data, context);

    Map errors = context.getErrors();
    if(errors == null)
      return null;
    
    return (ErrorReport)errors.values().toArray()[0];
  }

  /**
   * Performs DSRequest based validation.  Returns a DSResponse object if and only if validation
   * errors were found in the request, following which no other processing of the request should
   * continue.  Returns null if validation passes.
   *
   * @param dsRequest the request to validate
   * @return a DSResponse populated with any errors found
   * @throws Exception
   */
  public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception
  {
     // The flag is set before validating, so a request passed through several execute calls is
     // validated only once.
     if (dsRequest.getBeenThroughValidation()) {
      // noop, validation done
       return null;
     }
    // mark first so the request is never validated twice
    dsRequest.setBeenThroughValidation(true);

    List errors = validateDSRequest(this, dsRequest);

    if (errors != null) {
      Logger.validation.info("Validation error: " + DataTools.prettyPrint(errors));
      DSResponse dsResponse = new DSResponse(this);
      dsResponse.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
      dsResponse.setErrors(errors);
      return dsResponse;
    }
    return null;
  }

  /**
   * Do the actual work on validating the DSRequest, storing the results in the
   * DSRequest's validatedValues member.
   *
   * @param dataSource the datasource to do the processing
   * @param dsRequest the request
   * @throws Exception if anything goes wrong
   * @return a list of error reports if something is amiss, otherwise null
   *
   */
  public static List validateDSRequest(DataSource dataSource, DSRequest dsRequest) throws Exception {
    String operationType = dsRequest.getOperationType();

    // we only validate for add, update, replace and validate operations; remove
    // is skipped since it typically passes no data.
    if(isRemove(operationType) || (!isModificationOperation(operationType) && !"validate".equals(operationType)))
      return null;

    ValidationContext context = new ValidationContext();

    if ("partial".equals(dsRequest.getValidationMode()))
      context.setPropertiesOnly(true);

    context.setRPCManager(dsRequest.rpc);
    context.setRequestContext(dsRequest.getRequestContext());
    // An update validates only the properties it carries, so required fields missing from the
    // update are not reported.
    if(dsRequest.getOperationType().equals("update"))
      context.setPropertiesOnly();
    context.setDSRequest(dsRequest);
    
    // The converted values are stored on the request even when errors were found.
    dsRequest.setValidatedValues(dataSource.toRecords(dsRequest.getValueSets(), context));

    if (log.isDebugEnabled()) {
      log.debug("post-validation valueSet: " + DataTools.prettyPrint(
                dsRequest.getValueSets()));
    }
    
    Map errors = context.getErrors();

    if(errors != null) {
      // All errors are returned as one implied-form Map inside a single-element list.
      errors = ErrorReport.toImpliedForm(errors);
      List errorList = new ArrayList();
      errorList.add(errors);
      return errorList;
    } else {
      return null;
    }
  }


  /**
   * Intended to be overridden to validate custom operation bindings.  This implementation
   * returns the operation binding unchanged.
   * @param dsRequest
   * @param operationBinding
   * @return the operation binding
   * @throws Exception
   */
  public Map validateOperationBinding(DSRequest dsRequest, Map operationBinding) throws Exception
  {
    return operationBinding;
  }

  /**
   * Executes a request to fetch data from the underlying data model subject to criteria passed with the target data.
   * If provided, the criteria should be associated with the <code>criteria</code> member of the request while the target data will reside in
   * the <code>valueSets</code> member.
   * @param req The DSRequest.
   * @return The response associated with the fetched data.
   */
  public DSResponse executeFetch(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  public DSResponse executeRemove(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  public DSResponse executeAdd(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  /**
   * Executes a request to update the underlying data model subject to criteria passed with the data.
   * If provided, the criteria should be associated with the <code>criteria</code> member of the request while the target data will reside in
   * the <code>valueSets</code> member.
   *
   * @param req The DSRequest.
   * @return The response associated with the updated data.
   */
  public DSResponse executeUpdate(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  public DSResponse executeReplace(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  public DSResponse executeDownload(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  public DSResponse executeCustom(DSRequest req) throws Exception
  {
    return notSupported(req);
  }

  public DSResponse executeLoadDS(DSRequest req) throws Exception
  {
    Map result = new HashMap();
    result.put("dsName",getName());
    result.put("dsData",JSTranslater.instance().toJS(getConfig()));

    DSResponse dsResponse = new DSResponse(this);
    dsResponse.setBypassDataFilter(true);
    List list = new ArrayList();
    list.add(result);
    dsResponse.setData(list);
    return dsResponse;
}

  /**
   * Throws an exception describing the unsupported datasource operation
   *
   * @param req the request that failed
   * @return a response
   * @throws Exception always
   */
  protected DSResponse notSupported(DSRequest req) throws Exception
  {
    throw new OperationNotSupportedException("Operation type '" +
        req.getOperationType() + "' not supported by this DataSource (" + getName() + ")");
  }

  /**
  * Returns the last row fetched.  Not supported by this class.
  */
  public Object getLastRow()
    throws Exception
  {
    throw new Exception("Not supported by this DataSource (" + getName() + ")");
  }

  /**
   * Returns any primary keys from the row fetched by a "fetch" call.  Not supported by this class.
   */
  public Map getLastPrimaryKeys()
    throws Exception
  {
    throw new Exception("Not supported by this DataSource (" + getName() + ")");
  }

  public void clearState()
  {
  }


  /**
   * Fetches the records matching the given criteria.
   * @return A list of the matching records
   * @throws Exception
   */
  public List fetch(Object criteria) throws Exception
  {
    // Builds and runs a fresh DSRequest by this DataSource's name. The request goes through the
    // normal lookup, not through this instance directly.
    DSRequest req = new DSRequest(getName(), OP_FETCH);
    req.setCriteria(criteria);
    return req.execute().getDataList();
  }

  /**
   * Qualifies the fetch operation by adding the one time criterion <code>key......=......value</code>.
   */
  public List fetch(String key, Object value) throws Exception
  {
    return fetch(DataTools.buildMap(key, value));
  }

  public List filter(Object criteria)
    throws Exception
  {
    DSRequest req = new DSRequest(getName(), "filter");
    req.setCriteria(criteria);
    return req.execute().getDataList();
  }

  public List filter(String key, Object value) throws Exception
  {
    return filter(DataTools.buildMap(key, value));
  }

  /** This method adds one or more records to the underlying data model.
      @param values Data Object containing the record to add, commonly a Java Map class
      @return The number of rows affected
   */
  public long add(Object values) throws Exception
  {
    DSRequest req = new DSRequest(getName(), OP_ADD);
    req.setValues(values);
    return req.execute().getAffectedRows();
  }

  public long replace(Object values) throws Exception
  {
    DSRequest req = new DSRequest(getName(), "replace");
    req.setValues(values);
    return req.execute().getAffectedRows();
  }

  public long update(Object criteria, Object values) throws Exception
  {
    DSRequest req = new DSRequest(getName(), OP_UPDATE);
    req.setCriteria(criteria);
    req.setValues(values);
    return req.execute().getAffectedRows();
  }

  public long remove(Object criteria) throws Exception
  {
    DSRequest req = new DSRequest(getName(), OP_REMOVE);
    req.setCriteria(criteria);
    return req.execute().getAffectedRows();
  }

  public long insert(Object values) throws Exception
  {
    return add(values);
  }

  public long delete(Object criteria) throws Exception
  {
    return remove(criteria);
  }

  public List select(Object criteria) throws Exception
  {
    return fetch(criteria);
  }

  public List select(String key, Object value) throws Exception
  {
    return fetch(key, value);
  }

  public Map selectSingle(Object criteria) throws Exception
  {
    return fetchSingle(criteria);
  }

  public Map selectSingle(String key, Object value) throws Exception
  {
    return fetchSingle(key, value);
  }

  /**
   * Not supported by this class; always throws.
   */
  public Map selectUnique( Map criteria ) throws Exception {
    throw new Exception("not supported by this class");
  }
 
  /**
   * Select a single record by calling "forceSingle()" on the result of fetch, that is, return null if
   * no record is returned and throw an exception if more than one record is returned.
   */
  public Map fetchSingle( String key, Object value ) throws Exception
  {
    return forceSingle( fetch( key, value ) );
  }

  /**
   * Select a single record by calling "forceSingle()" on the result of fetch, that is, return null if
   * no record is returned and throw an exception if more than one record is returned.
   */
  public Map fetchSingle( Object criteria ) throws Exception
  {
    return forceSingle( fetch( criteria ) );
  }

  /**
   * Null here, so the base class looks up the RPC attribute with a null key. Subclasses provide
   * their own key through getTransactionObjectKey.
   */
  private final String TRANSACTION_OBJECT_KEY = null;

  public String getTransactionObjectKey() throws Exception
  {
    return TRANSACTION_OBJECT_KEY;
  }

  public Object getTransactionObject(DSRequest req) throws Exception
  {
    return getTransactionObject(req, getTransactionObjectKey());
  }

  /**
   * A null req throws. A request without an RPCManager has no transaction object.
   */
  public static Object getTransactionObject(DSRequest req, String transactionObjectKey) throws Exception
  {
    if (req == null)  {
      throw new Exception("DSRequest must not be null");
    }

    // There are times when you may or may not be in a TransactionDSRequest
    if (req.rpc == null) {
      return null;
    }
    return req.rpc.getAttribute(transactionObjectKey);
  }

  /**
   * An empty result gives null, one record gives that record, and more than one throws.
   */
  protected Map forceSingle( List result )  throws Exception
  {
    if( result.isEmpty() ) {
      return null;
    } else if( result.size() > 1 ) {
      throw new Exception( "Fetched multiple results when trying single" );
    } else {
      return (Map)result.get(0);
    }
  }

  public String toXML()
  {
    return toXML(dsConfig);
  }

  public String toXML(Map dsConfig)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<DataSource \n");

    // keep track of the values that are complex
    List complexValueKeys = new ArrayList();

    for (Iterator i = dsConfig.keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      Object value  = dsConfig.get(key);

      // keep track of complex values and write simple ones inline
      if (value instanceof List || value instanceof Map) {
        // Fields are written in their own block below, and other Maps and Lists go after the
        // attributes.
        if (!"fields".equals(key.toString()))  // skip it fields, we do these later
          complexValueKeys.add(key);
      } else {
        buf.append("\t" + key + "=\"" + value+ "\"\n");
      }
      
    }

    buf.append(">\n");
    // handle fields
    buf.append("\n\t<fields>\n");
    Object fieldList = dsConfig.get("fields");
    StringWriter fw = new StringWriter();
    Iterator fields = null;

    if (fieldList instanceof Map) {
      fields = ((Map)fieldList).values().iterator();
    }
    if (fieldList instanceof List) {
      fields = ((List)fieldList).iterator();
    }

    if (fields != null) {
      for (; fields.hasNext();) {

        fw.write("\t\t");
        try {
          XML.recordToXML("field", (Map)fields.next(), fw, true, null);
        } catch (Exception ignore) {
        }
      }
    }
    buf.append(fw.toString());
    buf.append("\t</fields>\n");

    // handle complex values
    for (Iterator i = complexValueKeys.iterator(); i.hasNext();) {
      Object key = i.next();
      Object value = dsConfig.get(key);

      StringWriter sw = new StringWriter();
      try{
        if (value instanceof List) {
          buf.append("\t<" + key.toString() + ">\n");
          // List element tags drop the last character of the key. For example, "operationBindings"
          // gives "operationBinding" elements.
          XML.recordsToXML(key.toString().substring(0,key.toString().length()-1), // strip out the s
                           (List)value, sw, true, null);
          buf.append("\t\t" + sw.toString());
          buf.append("\t</" + key.toString() + ">\n");
        } else {
          if (value instanceof Map) {
            XML.recordToXML(key.toString(), (Map)value, sw, true, null);
            buf.append(sw.toString());
          }
        }
      } catch (Exception ignore) {
        log.warn("Unable to XMLSerialize value for key: " + key.toString());
      } 
    }

    buf.append("</DataSource>\n");
    return buf.toString();
  }

  @Override
  public void toJSON(Writer out, JSTranslater jsTrans)
    throws UnconvertableException, IOException
  {
    // Builds the browser-facing form of the config on copies. Server-only keys such as tables, SQL
    // clauses, scripts and security settings are removed, and the live dsConfig is left unchanged.
    // A new key must be added here if it must not reach the browser.
    Map dsConfig = getAnnotatedConfig();
    
    Map maskedConfig = new HashMap(dsConfig);

    // mask all the config properties that don't need to go to the browser
    maskedConfig.remove("tableName");
    maskedConfig.remove("serverObject");
    maskedConfig.remove("serverConstructor");
    maskedConfig.remove("schemaBean");
    maskedConfig.remove("beanClassName");
    maskedConfig.remove("configBean");
    maskedConfig.remove("requires");
    maskedConfig.remove("requiresAuthentication");
    maskedConfig.remove("requiresRole");
    maskedConfig.remove("creatorOverrides");

    List operationBindings = (List)maskedConfig.get("operationBindings");

    if (operationBindings != null) {
      // make a new list that we can manipulate without modifying original object
      List newBindings = new ArrayList();
      maskedConfig.put("operationBindings", newBindings);
      // Each binding is copied before keys are removed. Removing them from the original maps would
      // change server behaviour.
      for (int i = 0; i < operationBindings.size(); i++) {
        // clone each operation Binding so we don't muck up the server-state object original
        Map newBinding = new HashMap((Map)operationBindings.get(i));
        newBinding.remove("serverObject");
        newBinding.remove("customSQL");
        newBinding.remove("customHQL");
        newBinding.remove("selectClause");
        newBinding.remove("tableClause");
        newBinding.remove("whereClause");
        newBinding.remove("valuesClause");
        newBinding.remove("orderClause");
        newBinding.remove("groupClause");
        newBinding.remove("groupWhereClause");
        newBinding.remove("language");
        newBinding.remove("script");

        newBinding.remove("requires");
        newBinding.remove("requiresAuthentication");
        newBinding.remove("requiresRole");
        newBinding.remove("creatorOverrides");
        newBindings.add(newBinding);
      }
    }


    // send an auto-derived parent DataSource as inheritsFrom
    if (this instanceof BasicDataSource && ((BasicDataSource)this).autoDeriveDS != null) {
      DataSource inheritsFrom = ((BasicDataSource)this).autoDeriveDS;

      maskedConfig.put("inheritsFrom", inheritsFrom);
    }

    Map fields = (Map)maskedConfig.get("fields");
 
    DataSource superDS = (this instanceof BasicDataSource) ? ((BasicDataSource)this).getSuper() : null;
    if(fields != null) {
      List fieldList = new ArrayList();
      for (Iterator i =  fields.keySet().iterator(); i.hasNext();) {
        String fieldName = (String)i.next();
        Object fieldObj = fields.get(fieldName);
        boolean copied  = false;
        if(fieldObj instanceof Map) {
          // work on a copy so the server-side field definition is not modified
          Map fieldMap = new HashMap((Map) fieldObj);

          if(!fieldMap.containsKey("name")) {
            if(!copied) {
              fieldMap = new LinkedMap(fieldMap);
              copied = true;
            }
            fieldMap.put("name", fieldName);
          }

          


          // Ignored fields are sent only when the super DataSource defines them, and then they are
          // marked hidden. Otherwise they are left out.
          if(DataTools.getBoolean(fieldMap, "ignore")) {
            // ignored fields that exist in the super DataSource are sent as hidden,
            // others are dropped
            
            DSField superField = null;
            if (superDS != null) {
              superField = (DSField)superDS.getField((String)fieldMap.get("name"));
            }
            if(superField == null) {
              continue;
            } else {
              if(!copied) {
                fieldMap = new LinkedMap(fieldMap);
                copied = true;
              }
              fieldMap.put("hidden", true);
            }
          }

          // A field with its own tableName and no explicit canEdit is sent as read-only.
          if(fieldMap.get("tableName") != null && fieldMap.get("canEdit") == null) {
            if(!copied) {
              fieldMap = new LinkedMap(fieldMap);
              copied = true;
            }
            fieldMap.put("canEdit", Boolean.FALSE);
          }
          
          // copy visibility/editability defaults from the builtin type where not set on the field
          try {
            String typeName = (String)fieldMap.get("type");

            Map typeDef = getBuiltinType(typeName);

            if(typeDef != null) {
              // don't overwrite if it's set 
              if(fieldMap.get("hidden") == null && typeDef.get("hidden") != null) {
                fieldMap.put("hidden", new Boolean(typeDef.get("hidden").toString()));
              }
              if(fieldMap.get("canView") == null && typeDef.get("canView") != null) {
                fieldMap.put("canView", new Boolean(typeDef.get("canView").toString()));
              }
              if(fieldMap.get("canEdit") == null && typeDef.get("canEdit") != null) {
                fieldMap.put("canEdit", new Boolean(typeDef.get("canEdit").toString()));
              }
              if(fieldMap.get("canSave") == null && typeDef.get("canSave") != null) {
                fieldMap.put("canSave", new Boolean(typeDef.get("canSave").toString()));
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          // here we'll get rid of everything except name, if canView is false
          if(!DataTools.getBoolean(fieldMap, "canView", true)) {
            for(Iterator keys = fieldMap.keySet().iterator(); keys.hasNext();) {
              String key = (String)keys.next();
              if(!"name".equals(key) && !"canView".equals(key))
                keys.remove();
            }
          } else {
            // get rid of the permissions properties 
            fieldMap.remove("viewRequires");
            fieldMap.remove("viewRequiresAuthentication");
            fieldMap.remove("viewRequiresRole");

            fieldMap.remove("editRequires");
            fieldMap.remove("editRequiresAuthentication");
            fieldMap.remove("editRequiresRole");

            fieldMap.remove("initRequires");
            fieldMap.remove("initRequiresAuthentication");
            fieldMap.remove("initRequiresRole");

            fieldMap.remove("updateRequires");
            fieldMap.remove("updateRequiresAuthentication");
            fieldMap.remove("updateRequiresRole");

            fieldMap.remove("creatorOverrides");
          }

          fieldList.add(fieldMap);
        } else {
          fieldList.add(fieldObj);
        }
      }
      maskedConfig.put("fields", fieldList);
    }
    // Like the rest of the method, this writes to the masked copy, not to the live dsConfig.
    if (DataSource.useAxisForSQLDS && "sql".equals(getType())) {
      maskedConfig.put("__autoConstruct", "WSDataSource");
    }

    jsTrans.toJS(maskedConfig, out);
  }

  public String getFieldXML() throws Exception
  {
    return getFieldXML(fieldList);
  }

  public static String getFieldXML(List fields) throws Exception
  {
    StringBuffer xml = new StringBuffer();

    xml.append("<fields>\n");

    for (Iterator i = fields.iterator(); i.hasNext();) {
      Object map = i.next();
      if (!(map instanceof Map)) {
        // warn and skip
        log.warn("Found object of type " + map.getClass() +
                 " in list passed to " +
                 "getFieldXML - was expecting Map");
        continue;
      }

      StringWriter out = new StringWriter();
      XML.recordToXML("field", (Map)map, out);
      xml.append("\t");
      xml.append(out.toString());
    }

    xml.append("</fields>\n");

    return xml.toString();
  }

  public String escapeValueForWhereClause(Object value, Object key) {
    return (value != null) ? value.toString() : null;
  }

  public boolean hasRecord(String columnName, Object value) throws Exception {
    Map criteria = new HashMap();
    criteria.put(columnName, value);

    return hasRecord(criteria);
  }

  public boolean hasRecord(Map criteria) throws Exception {
    DSRequest req = new DSRequest(getName(), OP_FETCH);
    req.setCriteria(criteria);
    req.context = req.context;
    DSResponse resp = req.execute(); 
    if (resp.getRowCount() != 0) 
      return true;
    return false;
  }

  /**
   * Requires a primary key field. The response record is returned as is.
   */
  public Map fetchById(Object id) throws Exception {
    if (getPrimaryKey() == null)
      throw new Exception("Cannot fetch by ID - DataSource has no primary key field");
    Map criteria = new HashMap();
    criteria.put(getPrimaryKey(), id);
    DSRequest req = new DSRequest(getName(), OP_FETCH);
    req.setCriteria(criteria);
    req.context = req.context;
    DSResponse resp = req.execute(); 
    return resp.getRecord();
  }

  public Object transformFieldValue(DSField field, Object obj) {
    return obj;
  }

  public String getEnumTranslateStrategy() {
    String value = (String)dsConfig.get("enumTranslateStrategy");
    if (value == null)
      value = "string";
    return value;
  }

  public void setEnumTranslateStrategy(String newValue) {
    dsConfig.put("enumTranslateStrategy", newValue);
  }

  public String getEnumOrdinalProperty() {
    String value = (String)dsConfig.get("enumOrdinalProperty");
    if (value == null)
      value = "_ordinal";
    return value;
  }

  public String getEnumConstantProperty() {
    String value = (String)dsConfig.get("enumConstantProperty");
    if (value == null)
      value = "_constant";
    return value;
  }

  public void setEnumOrdinalProperty(String newValue) {
    dsConfig.put("enumOrdinalProperty", newValue);
  }

  public void setEnumConstantProperty(String newValue) {
    dsConfig.put("enumConstantProperty", newValue);
  }

  Evaluator evaluator;

  /**
   * Created on first use, so operators added through addSearchOperator apply to this instance
   * only.
   */
  Evaluator getEvaluator() {
    if (evaluator == null)
      evaluator = new Evaluator();
    return evaluator;
  }

  public void addSearchOperator(Operator op) {
    getEvaluator().addSearchOperator(op);
  }

  public boolean matchesCriteria(Map values, AdvancedCriteria criteria) throws Exception {
    return getEvaluator().valuesMatchCriteria(values, criteria);
  }

  public boolean matchesCriteria(Map values, Map rawCriteria) throws Exception {
    AdvancedCriteria criteria = Evaluator.parseAdvancedCriteria(rawCriteria);
    return getEvaluator().valuesMatchCriteria(values, criteria);
  }

  @Override
  public void freeResources(DSRequest req) {
    // Called through the handler registered in execute, and returns this instance to
    // DataSourceManager.
    DataSourceManager.free(this);
  }

  public boolean hasRelation(DataSource relatedDS) {
    if (getRelation(relatedDS) != null)
      return true;
    return false;
  }

  public boolean isRelatedThroughPrimaryKey(DataSource relatedDS) {
    Relation rel = getRelation(relatedDS);
    if (rel != null && rel.getToField() != null)
      return rel.getToField().isPrimaryKey();
    return false;
  }
  
  public Relation getRelation(DataSource relatedDS) {
    Relation relation = new Relation();
    relation.setFromDataSource(this);
    relation.setToDataSource(relatedDS);

    DSField field;
    String[] parsed;
    
    for (Iterator i = getFields().iterator(); i.hasNext();) {
      field = (DSField)i.next();
      if (field.getForeignKey() != null) {
        // parse the fk string
        parsed = field.getForeignKey().split("\\.");
        if (parsed.length == 1) {
          // foreign key without a DataSource name - a relation to the same DataSource
          if (getName().equals(relatedDS.getName())) {
            relation.setFromField(field);
            relation.setToField(field);
            return relation;
          }
        } else if (parsed.length == 2) {
          if (relatedDS.getName().equals(parsed[0])) {
            // fk points into related ds: parsed[0] is the DS name and parsed[1] the field name
            relation.setFromField(field);
            relation.setToField(relatedDS.getField(parsed[1]));
            return relation;
          }
        }
      }
    }

    return null;
  }

  public boolean canJoinIncludedFields() {
    return false;
  }
  
  public boolean inheritsParent() {
    return false;
  }

  /**
   * Only names in the raw "fields" config are counted. This returns an empty list rather than null
   * when there are none.
   */
  public List getLocalFieldNames() {
    Map fields = getRawFields();
    if (fields == null)
      return new ArrayList();
    return new ArrayList(fields.keySet());
  }

  public List getLocalFields() {
    List fieldNames = getLocalFieldNames();
    List fields = new ArrayList();
    if (fieldNames != null) {
      for (Iterator i = fieldNames.iterator(); i.hasNext();) {
        fields.add(getField((String)i.next()));
      }
      return fields;
    }
    return fields;
  }

  /**
   * Generated companion fields count as local when their base field is local. For example,
   * "photo_filename", "photo_filesize" and "photo_date_created" are local when "photo" is.
   */
  public boolean isInherited(DSField field) {
    List locals = getLocalFieldNames();
    String name = field.getName();
    if (locals.contains(name)) return false;
    String sfx = "_filename";
    if (name.endsWith(sfx) && locals.contains(name.substring(0, name.length() - sfx.length())))
      return false;
    sfx = "_filesize";
    if (name.endsWith(sfx) && locals.contains(name.substring(0, name.length() - sfx.length())))
      return false;
    sfx = "_date_created";
    if (name.endsWith(sfx) && locals.contains(name.substring(0, name.length() - sfx.length())))
      return false;
    
    return true;
  }

  public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
    return Evaluator.parseAdvancedCriteria(rawCriteria);
  }

  public boolean handlesRelations() {
    return false;
  }
 
  protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList,
                                         ValidationContext vc) throws Exception {
    return DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
  }

  protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception
  {
    DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), value), obj, this);
  }

  /**
   * Maps DataSource names to instances still being initialized. getIncludeFromFieldInfo reads it
   * to reach them before forName.
   */
  protected static final Hashtable inInitState = new Hashtable();

  protected Map relationFields;
  protected Map includeFromFields;

  protected IncludeFromFieldInfo getIncludeFromFieldInfo(DSField field) throws Exception
  {
    // a field with includeFrom is resolved through a single-valued relation
    // to the related DataSource
    String includeFrom = (String)field.get("includeFrom");
    if (includeFrom != null) {
      String relatedDSName = getName();
      if (includeFrom.contains(".")) {
        relatedDSName = includeFrom.substring(0, includeFrom.lastIndexOf("."));
        includeFrom = includeFrom.substring(includeFrom.lastIndexOf(".") + 1);
      }
      // find a non-multiple relation to the related DataSource
      RelationFieldInfo relation = null;
      Collection relations = relationFields.values();
      // Only a single-valued relation to that DataSource qualifies, and the first found wins.
      // Without one, the field is treated as a plain field.
      for (Iterator i = relations.iterator(); i.hasNext();) {
        RelationFieldInfo relationFieldInfo = (RelationFieldInfo)i.next();
        
        if (!relationFieldInfo.isMultiple() && relationFieldInfo.getRelatedDSName().equals(relatedDSName)) {
          relation = relationFieldInfo;
          break;
        }
      }
      if (relation != null) {
        // DataSources still being initialized are taken from inInitState before forName, so
        // mutually including DataSources do not reload each other. Included-from-included chains
        // recurse through the related DataSource.
        DataSource relatedDS = (DataSource)inInitState.get(relatedDSName);
        if (relatedDS == null) {
          relatedDS = forName(relatedDSName, null);
        }
        DSField includeFromField = relatedDS.getField(includeFrom);
        return new IncludeFromFieldInfo(field, includeFromField, relation,
                                               relatedDS.getIncludeFromFieldInfo(includeFromField));
      } else {
        log.warn("Data source '" + getName() + "'does not have many-to-one or one-to-one reference to '" + 
                 relatedDSName + "'" + " specified in 'includeFrom' definition for field '" + field.getName()
                 + "'. Treating as simple field.");
      }
    }
    //...or return null if no includeFromField is defined
    return null;
  }

  public class IncludeFromFieldInfo {
    private DSField field;
    private DSField includeFrom;
    private RelationFieldInfo relation;
    private IncludeFromFieldInfo includeFromFieldInfo;

    public DSField getField() {
      return field;
    }
    
    public DSField getIncludeFrom() {
      return includeFrom;
    }

    public RelationFieldInfo getRelation() {
      return relation;
    }

    public IncludeFromFieldInfo getIncludeFromFieldInfo() {
      return includeFromFieldInfo;
    }

    /**
     * Copies the included field's properties onto this field, and onto its raw config entry,
     * without overwriting existing ones. The exception is "type", which always comes from the
     * included field. A chain of includes resolves to the last field in the chain.
     */
    public DSField prepareField() {
      DSField includedField = null;
      if (includeFromFieldInfo != null) {
        // for cases where we include from a field that is itself
        // included we get to ultimate field.
        includedField = includeFromFieldInfo.prepareField();
      } else {
        includedField = includeFrom;
      }
      Map configField = null;
      Map configFieldsList = (Map)DataSource.this.getConfig().get("fields");
      if (configFieldsList != null) {
        configField = (Map)configFieldsList.get(field.getName());
      } 
      

      // included fields are not editable unless explicitly marked so
      if (!field.getBoolean("canEdit")) {
        field.put("canEdit", "false");
        if (configField != null) {
          configField.put("canEdit", "false");
        }
      }
      
      for (Iterator i = includedField.keySet().iterator(); i.hasNext();) {
        Object propertyName = i.next();
        if ("type".equals(propertyName)) {
          // the included field's type always wins
          field.put(propertyName, includedField.get(propertyName));
          if (configField != null) {
            configField.put(propertyName, includedField.get(propertyName));
          }
        } else {
          if (!field.containsKey(propertyName)) {
            field.put(propertyName, includedField.get(propertyName));
            if (configField != null) {
              configField.put(propertyName, includedField.get(propertyName));
            }
          }
        }
      }

      // valueXPath uses slashes rather than dots
      String propertyName = relation.getFieldName() + "." + includedField.getBeanPropertyName();
      propertyName = propertyName.replace('.', '/');
      field.put("valueXPath", propertyName);
      if (configField != null) {
        configField.put("valueXPath", propertyName);
      }
      
      return field;
    }

    public IncludeFromFieldInfo(DSField field, DSField includeFrom, RelationFieldInfo relation,
                                IncludeFromFieldInfo includeFromFieldInfo) {
      this.field = field;
      this.includeFrom = includeFrom;
      this.relation = relation;
      this.includeFromFieldInfo = includeFromFieldInfo;
    }
  }

    public Class getPropertyJavaClass(String propertyName, DSField field, Object value) throws Exception {
    if (field == null)  return null;
    String typeName = (String)field.getProperty("javaClass");
    if (typeName != null) {
      return Reflection.classForName(typeName);
    } 
    return null;
  }

  private Map convertedProps = new HashMap();

  public void _clearConvertedProperties() {
    convertedProps.clear();
  }

  /**
   * The result, including null, is cached per DSField for the lifetime of this instance until
   * _clearConvertedProperties is called. A changed javaClass property is not seen before that.
   */
  public Class _getPropertyJavaClass(String propertyName, DSField field, Object value) throws Exception {
    if (convertedProps.containsKey(field))
      return (Class)convertedProps.get(field);
    Class c = getPropertyJavaClass(propertyName, field, value);
    convertedProps.put(field, c);
    return c;
  }


  public boolean hasNextRecord(DSResponse response) throws StreamingResponseException
  {
    throw new StreamingResponseException("Streaming is not supported by this DataSource type");
  }
  public Map streamNextRecord(DSResponse response) throws StreamingResponseException
  {
    throw new StreamingResponseException("Streaming is not supported by this DataSource type");
  }
  public Object streamNextRecordAsObject(DSResponse response) throws StreamingResponseException
  {
    throw new StreamingResponseException("Streaming is not supported by this DataSource type");
  }


  // DEFINITION FLAGS AND IDENTITY

  private static long instanceCounter = 0;

  private final long instanceNumber = nextInstanceNumber();

  private static synchronized long nextInstanceNumber() {
    return ++instanceCounter;
  }

  /**
   * Identifies this instance (as opposed to the DataSource definition) in log messages: the ID
   * followed by a number unique in this JVM.
   */
  public String getInstanceId() {
    return getName() + "#" + instanceNumber;
  }

  /**
   * Server-only DataSources (<code>serverOnly</code>) are never sent to the browser.
   */
  public boolean isServerOnly() {
    return dsConfig != null && DataTools.getBoolean(dsConfig, "serverOnly");
  }

  /**
   * The value of a definition property as text, or null.
   */
  public String getProperty(String propertyName) {
    Object value = dsConfig == null ? null : dsConfig.get(propertyName);
    return value == null ? null : value.toString();
  }

  /** True while the instance sits in the pool (see BasicDataSource.passivate). */
  protected boolean passive = false;

  /**
   * A passive instance has been returned to the pool already and must not be returned again.
   */
  public boolean isPassive() {
    return passive;
  }

  /**
   * A direct subclass of DataSource (one not built on BasicDataSource) can only be named as a
   * serverConstructor if it overrides this to declare itself a complete DataSource type.
   */
  protected boolean isValidSubclass() {
    return this instanceof BasicDataSource;
  }

  /** Set on audit DataSources generated for an audited DataSource. */
  public boolean _isAutoGeneratedAuditDS = false;

  /** The tenant this instance serves; taken from the request it was created for. */
  protected String tenantId;

  /**
   * The tenant this instance was created for (the creating request's tenant, else the
   * definition's <code>tenantId</code>), or null.
   */
  public String getTenantId() {
    if (tenantId != null) return tenantId;
    return getProperty("tenantId");
  }

  // SECURITY ANNOTATIONS

  /** A copy of the config that declarative security may annotate for one browser response. */
  protected Map annotatedConfig;

  /**
   * Makes a private copy of the config (fields included) to be annotated for the current user,
   * leaving the shared definition untouched; toJSON then writes the annotated copy.
   */
  public void _cloneConfigForSecurityAnnotations() throws Exception {
    annotatedConfig = (Map)DataTools.deepClone(dsConfig);
  }

  /**
   * The annotated copy of the config if one was made, otherwise the config itself.
   */
  public Map getAnnotatedConfig() {
    return annotatedConfig != null ? annotatedConfig : dsConfig;
  }

  // LOAD FLAGS

  private static final ThreadLocal loadFlagsStack = new ThreadLocal() {
    protected Object initialValue() {
      return new Stack();
    }
  };

  /**
   * Flags that steer how DataSource definitions are located while they apply (for example
   * allowFileSourceLookup). Pushed flags apply on this thread until popped; each push must be
   * paired with popLoadFlags.
   */
  public static void addLoadFlags(DataTypeMap flags) {
    ((Stack)loadFlagsStack.get()).push(flags == null ? new DataTypeMap() : flags);
  }

  public static DataTypeMap popLoadFlags() {
    Stack stack = (Stack)loadFlagsStack.get();
    return stack.empty() ? null : (DataTypeMap)stack.pop();
  }

  /**
   * The flags pushed last on this thread, or a new empty set when none apply.
   */
  public static DataTypeMap getLoadFlags() {
    Stack stack = (Stack)loadFlagsStack.get();
    return stack.empty() ? new DataTypeMap() : (DataTypeMap)stack.peek();
  }

  // DYNAMIC AND SANDBOXED DATASOURCES

  /**
   * Whether the ID is served by a registered DynamicDSGenerator (matched by prefix or pattern).
   */
  public static synchronized boolean isDynamic(String id) {
    if (id == null) return false;
    for (Iterator i = dynamicDSGenerators.keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      if (key instanceof String && id.startsWith((String)key)) return true;
      if (key instanceof java.util.regex.Pattern && ((java.util.regex.Pattern)key).matcher(id).find()) return true;
    }
    return false;
  }

  /**
   * The DataSource named by a "ds://name/..." path, or null for other paths.
   */
  public static String parentDataSourceId(String path) {
    if (path == null) return null;
    String rest = null;
    if (path.startsWith("ds://")) rest = path.substring(5);
    else if (path.startsWith("ds:/")) rest = path.substring(4);
    if (rest == null) return null;
    int slash = rest.indexOf('/');
    String id = slash < 0 ? rest : rest.substring(0, slash);
    return id.length() == 0 ? null : id;
  }

  /**
   * Whether the data of the DataSource can differ per database sandbox (its database has
   * sandboxes enabled), so what is read from it must not be cached across users.
   */
  public static boolean isSandboxEligible(String dsId) {
    if (dsId == null) return false;
    DataSource ds = null;
    try {
      ds = DataSourceManager.getDataSource(dsId);
      String dbName = ds == null ? null : ds.getProperty("dbName");
      if (dbName == null) return false;
      Object enabled = Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "isEnabled", dbName);
      return Boolean.TRUE.equals(enabled);
    } catch (Throwable t) {
      log.debug("Can't tell whether DataSource '" + dsId + "' is sandbox-eligible: " + t);
      return false;
    } finally {
      DataSourceManager.free(ds);
    }
  }

  /**
   * The name of the database sandbox that applies to this DataSource's database for the current
   * thread, request or session; else the database name (<code>dbName</code>); null when the
   * DataSource names no database.
   */
  public String getPrevailingSandboxOrDbName() {
    String dbName = getProperty("dbName");
    if (dbName == null) return null;
    try {
      Object sandbox = Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "getPrevailingSandboxName", dbName);
      if (sandbox != null) return sandbox.toString();
    } catch (Throwable t) {
      log.debug("No sandbox lookup for database '" + dbName + "': " + t);
    }
    return dbName;
  }

  // SIMPLE TYPES

  /**
   * Whether the simple type is the base type or inherits from it, looking at the types this
   * DataSource declares and the built-in ones.
   */
  public boolean simpleTypeInheritsFrom(String typeName, String baseType) throws Exception {
    if (typeName == null || baseType == null) return false;
    List seen = new ArrayList();
    String current = typeName;
    while (current != null && !seen.contains(current)) {
      if (current.equals(baseType)) return true;
      seen.add(current);
      Map definition = (this instanceof BasicDataSource)
        ? ((BasicDataSource)this).getSimpleTypeDefinition(current)
        : BasicDataSource.builtinTypeDefinition(current);
      current = definition == null ? null : (String)definition.get("inheritsFrom");
    }
    return false;
  }

  /**
   * Whether the built-in simple type is the base type or inherits from it.
   */
  public static boolean simpleTypeInheritsFromBuiltInType(String typeName, String baseType) {
    if (typeName == null || baseType == null) return false;
    List seen = new ArrayList();
    String current = typeName;
    while (current != null && !seen.contains(current)) {
      if (current.equals(baseType)) return true;
      seen.add(current);
      Map definition = BasicDataSource.builtinTypeDefinition(current);
      current = definition == null ? null : (String)definition.get("inheritsFrom");
    }
    return false;
  }

  // STORAGE AND QUERIES

  /**
   * Whether the DataSource's storage can be read: a one-row fetch succeeds.
   */
  public boolean canQueryTable() {
    DSRequest probe = null;
    try {
      probe = new DSRequest(this, OP_FETCH);
      // the probe runs on this instance, which stays with the caller
      probe.setFreeOnExecute(false);
      probe.setStartRow(0);
      probe.setEndRow(1);
      DSResponse response = probe.execute();
      return response != null && response.getStatus() >= 0;
    } catch (Exception e) {
      log.debug("Storage of DataSource '" + getName() + "' can't be queried: " + e);
      return false;
    }
  }

  /**
   * Creates the storage (such as a table) this DataSource keeps its records in. Only DataSource
   * types with their own storage support it.
   *
   * @param replace whether existing storage is dropped first
   */
  public void createStorage(boolean replace) throws Exception {
    throw new OperationNotSupportedException("DataSource '" + getName() + "' of type " +
        getClass().getName() + " can't create its storage");
  }

  /**
   * The fields a fetch returns: the request's outputs (or its operation binding's) that are
   * fields of this DataSource, in the order given; null when neither restricts the outputs.
   */
  public List computeOutputColumns(DSRequest request) throws Exception {
    Object outputs = request == null ? null : request.getConsolidatedOutputs();
    if (outputs == null && request != null) outputs = request.getOutputs();
    if (outputs == null && request != null) {
      Map binding = getOperationBinding(request);
      if (binding != null) outputs = binding.get("outputs");
    }
    if (outputs == null) return null;
    List requested = outputs instanceof List ? (List)outputs
                     : DataTools.commaSeparatedStringToList(outputs.toString());
    List columns = new ArrayList();
    for (Iterator i = requested.iterator(); i.hasNext();) {
      Object name = i.next();
      if (name == null) continue;
      String fieldName = name.toString().trim();
      if (getField(fieldName) != null && !columns.contains(fieldName)) columns.add(fieldName);
    }
    return columns;
  }

  /**
   * Whether a field can be summarized with the group function (SUM, AVG, MIN, MAX, COUNT).
   */
  public boolean supportsGroupFunction(String groupFunction) {
    if (groupFunction == null) return false;
    String fn = groupFunction.trim().toUpperCase();
    return "SUM".equals(fn) || "AVG".equals(fn) || "MIN".equals(fn) || "MAX".equals(fn) || "COUNT".equals(fn);
  }

  /**
   * The relation to the related DataSource through the field named includeVia (a field of this
   * DataSource whose foreignKey points into the related one); without includeVia, the first
   * relation found.
   */
  public Relation getRelation(DataSource relatedDS, String includeVia) {
    if (includeVia == null) return getRelation(relatedDS);
    DSField field = getField(includeVia);
    if (field == null || field.getForeignKey() == null || relatedDS == null) return null;
    String[] parsed = field.getForeignKey().split("\\.");
    Relation relation = new Relation();
    relation.setFromDataSource(this);
    relation.setToDataSource(relatedDS);
    if (parsed.length == 1 && getName().equals(relatedDS.getName())) {
      relation.setFromField(field);
      relation.setToField(relatedDS.getField(parsed[0]));
      return relation;
    }
    if (parsed.length == 2 && relatedDS.getName().equals(parsed[0])) {
      relation.setFromField(field);
      relation.setToField(relatedDS.getField(parsed[1]));
      return relation;
    }
    return null;
  }

  // FILES
  //
  // A DataSource can store files: one record per file, found by name, type and format (and
  // tenant and owner where the DataSource has fields for them). The fields used are named by the
  // definition's fileNameField, fileTypeField, fileFormatField, fileContentsField,
  // fileLastModifiedField, fileSizeField, fileOwnerIdField and fileTenantIdField properties,
  // defaulting to fields called fileName, fileType, fileFormat, fileContents, fileLastModified,
  // fileSize and ownerId. Files are described by DSFileSpec and by metadata records that use those
  // default names.

  private static final String[] fileKeys = {
    "fileName", "fileType", "fileFormat", "fileContents", "fileLastModified", "fileSize", "ownerId", "tenantId"
  };

  /**
   * The field of this DataSource holding the file property of that logical name, or null when
   * it has none.
   */
  private String fileField(String logicalName) {
    if ("tenantId".equals(logicalName)) return getFileTenantIdField();
    String configured = getProperty(logicalName.startsWith("file") ? logicalName + "Field"
                                    : "file" + Character.toUpperCase(logicalName.charAt(0)) + logicalName.substring(1) + "Field");
    if (configured != null) return configured;
    return getField(logicalName) != null ? logicalName : null;
  }

  /**
   * The field holding the tenant of each file (fileTenantIdField, else a field called
   * tenantId), or null when files are not kept per tenant.
   */
  public String getFileTenantIdField() {
    String configured = getProperty("fileTenantIdField");
    if (configured != null) return configured;
    return getField("tenantId") != null ? "tenantId" : null;
  }

  /**
   * Criteria over this DataSource's fields from criteria using the logical file names; keys
   * that are neither logical names nor fields are dropped.
   */
  private Map fileCriteria(Map logical) {
    Map criteria = new HashMap();
    if (logical == null) return criteria;
    for (Iterator i = logical.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      String key = String.valueOf(entry.getKey());
      String field = Arrays.asList(fileKeys).contains(key) ? fileField(key) : (getField(key) != null ? key : null);
      if (field != null) criteria.put(field, entry.getValue());
    }
    return criteria;
  }

  /**
   * AdvancedCriteria given with logical file names, with those names replaced by field names.
   */
  private Object fileAdvancedCriteria(Object criterion) {
    if (criterion instanceof List) {
      List result = new ArrayList();
      for (Iterator i = ((List)criterion).iterator(); i.hasNext();) result.add(fileAdvancedCriteria(i.next()));
      return result;
    }
    if (!(criterion instanceof Map)) return criterion;
    Map result = new HashMap((Map)criterion);
    Object fieldName = result.get("fieldName");
    if (fieldName != null && Arrays.asList(fileKeys).contains(fieldName.toString())) {
      String field = fileField(fieldName.toString());
      if (field != null) result.put("fieldName", field);
    }
    if (result.get("criteria") != null) result.put("criteria", fileAdvancedCriteria(result.get("criteria")));
    return result;
  }

  /**
   * A stored file record as metadata: its fields (but not the contents) plus the logical file
   * properties.
   */
  private Map fileMetadata(Map record) {
    if (record == null) return null;
    Map metadata = new LinkedMap();
    String contentsField = fileField("fileContents");
    for (Iterator i = record.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      if (contentsField != null && contentsField.equals(entry.getKey())) continue;
      metadata.put(entry.getKey(), entry.getValue());
    }
    for (int k = 0; k < fileKeys.length; k++) {
      if ("fileContents".equals(fileKeys[k])) continue;
      String field = fileField(fileKeys[k]);
      if (field != null && record.containsKey(field)) metadata.put(fileKeys[k], record.get(field));
    }
    return metadata;
  }

  /**
   * The fields returned when listing files: all but the contents.
   */
  private List fileListOutputs() {
    String contentsField = fileField("fileContents");
    List outputs = new ArrayList();
    List names = getFieldNames();
    if (names == null) return null;
    for (Iterator i = names.iterator(); i.hasNext();) {
      String name = (String)i.next();
      if (!name.equals(contentsField)) outputs.add(name);
    }
    return outputs;
  }

  /**
   * A request on this DataSource by name, so that it runs on (and frees) an instance of its own.
   */
  private DSRequest fileRequest(String operationType, DSFileSpec spec) {
    DSRequest request = new DSRequest(getName(), operationType);
    DSRequest context = spec == null ? null : spec.getRequestContext();
    if (context != null) {
      if (context.getRPCManager() != null) request.setRPCManager(context.getRPCManager());
      if (context.getTenantId() != null) request.setTenantId(context.getTenantId());
    }
    return request;
  }

  /**
   * The stored records of the file the spec describes, best match first.
   */
  private List fetchFileRecords(DSFileSpec spec, boolean withContents) throws Exception {
    DSRequest fetch = fileRequest(OP_FETCH, spec);
    fetch.setCriteria(fileCriteria(spec.getPrimaryKeys(true)));
    if (spec.getSortBy() != null) fetch.setSortBy(spec.getSortBy());
    if (!withContents) fetch.setOutputs(fileListOutputs());
    List records = fetch.execute().getDataList();
    return records == null ? new ArrayList() : records;
  }

  private Map fetchFileRecord(DSFileSpec spec, boolean withContents) throws Exception {
    List records = fetchFileRecords(spec, withContents);
    return records.isEmpty() ? null : (Map)records.get(0);
  }

  private Object fileContents(Map record) {
    String contentsField = fileField("fileContents");
    if (contentsField == null) return null;
    return record.get(contentsField);
  }

  private static String contentsAsString(Object contents) throws IOException {
    if (contents == null) return null;
    if (contents instanceof byte[]) return new String((byte[])contents, StandardCharsets.UTF_8);
    if (contents instanceof InputStream) {
      return new String(com.belvenix.util.IOUtil.toByteArray((InputStream)contents), StandardCharsets.UTF_8);
    }
    if (contents instanceof Reader) return com.belvenix.util.IOUtil.readerToString((Reader)contents);
    return contents.toString();
  }

  /**
   * Whether the file exists.
   */
  public boolean hasFile(DSFileSpec spec) throws Exception {
    return fetchFileRecord(spec, false) != null;
  }

  /**
   * The file's contents as a Reader, or null when the file does not exist.
   */
  public Reader getFile(DSFileSpec spec) throws Exception {
    String contents = getFileAsString(spec);
    return contents == null ? null : new StringReader(contents);
  }

  /**
   * The file's contents as text, or null when the file does not exist.
   */
  public String getFileAsString(DSFileSpec spec) throws Exception {
    Map record = fetchFileRecord(spec, true);
    if (record == null) return null;
    String contents = contentsAsString(fileContents(record));
    return contents == null ? "" : contents;
  }

  /**
   * The file's contents as bytes, or null when the file does not exist.
   */
  public InputStream getFileAsInputStream(DSFileSpec spec) throws Exception {
    Map record = fetchFileRecord(spec, true);
    if (record == null) return null;
    Object contents = fileContents(record);
    if (contents instanceof InputStream) return (InputStream)contents;
    if (contents instanceof byte[]) return new ByteArrayInputStream((byte[])contents);
    String text = contentsAsString(contents);
    return new ByteArrayInputStream((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The file's size in bytes (its fileSize field, else the length of its contents).
   */
  public long getFileSize(DSFileSpec spec) throws Exception {
    String sizeField = fileField("fileSize");
    Map record = fetchFileRecord(spec, sizeField == null);
    if (record == null) throw new IOException("No file " + spec);
    if (sizeField != null && record.get(sizeField) instanceof Number) return ((Number)record.get(sizeField)).longValue();
    Object contents = record.containsKey(fileField("fileContents")) ? fileContents(record) : fileContents(fetchFileRecord(spec, true));
    if (contents instanceof byte[]) return ((byte[])contents).length;
    String text = contentsAsString(contents);
    return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * When the file was last saved (milliseconds), or 0 when that is not recorded.
   */
  public long getFileLastModified(DSFileSpec spec) throws Exception {
    Map record = fetchFileRecord(spec, false);
    if (record == null) throw new IOException("No file " + spec);
    String field = fileField("fileLastModified");
    Object value = field == null ? null : record.get(field);
    if (value instanceof Date) return ((Date)value).getTime();
    if (value instanceof Number) return ((Number)value).longValue();
    return 0;
  }

  /**
   * Saves the contents (text or bytes) as the file: the existing record is updated, otherwise
   * one is added.
   *
   * @return the file's metadata as stored
   */
  public Map saveFile(DSFileSpec spec, Object contents) throws Exception {
    Map values = new HashMap();
    String contentsField = fileField("fileContents");
    if (contentsField == null) throw new Exception("DataSource '" + getName() + "' has no field for file contents");
    DSField field = getField(contentsField);
    boolean binary = field != null && simpleTypeInheritsFrom(field.getType(), "binary");
    if (contents instanceof InputStream) contents = com.belvenix.util.IOUtil.toByteArray((InputStream)contents);
    else if (contents instanceof Reader) contents = com.belvenix.util.IOUtil.readerToString((Reader)contents);
    values.put(contentsField, binary && contents instanceof String
                              ? ((String)contents).getBytes(StandardCharsets.UTF_8)
                              : (binary ? contents : contentsAsString(contents)));
    String modifiedField = fileField("fileLastModified");
    if (modifiedField != null) values.put(modifiedField, new Date());
    String sizeField = fileField("fileSize");
    if (sizeField != null) {
      values.put(sizeField, new Long(contents instanceof byte[] ? ((byte[])contents).length
                                     : (contents == null ? 0 : contentsAsString(contents).getBytes(StandardCharsets.UTF_8).length)));
    }

    Map existing = fetchFileRecord(spec, false);
    DSResponse response;
    if (existing != null) {
      DSRequest update = fileRequest(OP_UPDATE, spec);
      Map criteria = new HashMap();
      List pks = getPrimaryKeys();
      for (Iterator i = pks.iterator(); i.hasNext();) {
        String pk = (String)i.next();
        criteria.put(pk, existing.get(pk));
      }
      update.setCriteria(pks.isEmpty() ? fileCriteria(spec.getPrimaryKeys()) : criteria);
      update.setValues(values);
      response = update.execute();
    } else {
      Map logical = new HashMap();
      logical.put("fileName", spec.getFileName());
      logical.put("fileType", spec.getFileType());
      logical.put("fileFormat", spec.getFileFormat());
      if (spec.getOwnerId() != null) logical.put("ownerId", spec.getOwnerId());
      if (spec.getFileTenantId() != null) logical.put("tenantId", spec.getFileTenantId());
      Map keys = fileCriteria(logical);
      keys.putAll(values);
      DSRequest add = fileRequest(OP_ADD, spec);
      add.setValues(keys);
      response = add.execute();
      values = keys;
    }
    if (response.getStatus() < 0) throw new Exception("Saving file " + spec + " failed: " + response.getData());
    Map saved = response.getRecord();
    if (saved == null) {
      saved = existing == null ? new HashMap() : new HashMap(existing);
      saved.putAll(values);
    }
    return fileMetadata(saved);
  }

  /**
   * Removes the file.
   *
   * @return the metadata of the removed records (empty when there was no such file)
   */
  public List removeFile(DSFileSpec spec) throws Exception {
    List removed = new ArrayList();
    List pks = getPrimaryKeys();
    for (Iterator i = fetchFileRecords(spec, false).iterator(); i.hasNext();) {
      Map record = (Map)i.next();
      DSRequest remove = fileRequest(OP_REMOVE, spec);
      Map criteria = new HashMap();
      for (Iterator k = pks.iterator(); k.hasNext();) {
        String pk = (String)k.next();
        criteria.put(pk, record.get(pk));
      }
      remove.setCriteria(pks.isEmpty() ? fileCriteria(spec.getPrimaryKeys()) : criteria);
      DSResponse response = remove.execute();
      if (response.getStatus() >= 0) removed.add(fileMetadata(record));
    }
    return removed;
  }

  /**
   * Gives the file the name (and type and format, where the destination sets them) of the
   * destination.
   *
   * @return the metadata of the renamed records
   */
  public List renameFile(DSFileSpec spec, DSFileSpec destination) throws Exception {
    Map logical = new HashMap();
    if (destination.getFileName() != null) logical.put("fileName", destination.getFileName());
    if (destination.getFileType() != null) logical.put("fileType", destination.getFileType());
    if (destination.getFileFormat() != null) logical.put("fileFormat", destination.getFileFormat());
    Map values = fileCriteria(logical);
    List renamed = new ArrayList();
    List pks = getPrimaryKeys();
    for (Iterator i = fetchFileRecords(spec, false).iterator(); i.hasNext();) {
      Map record = (Map)i.next();
      DSRequest update = fileRequest(OP_UPDATE, spec);
      Map criteria = new HashMap();
      for (Iterator k = pks.iterator(); k.hasNext();) {
        String pk = (String)k.next();
        criteria.put(pk, record.get(pk));
      }
      update.setCriteria(pks.isEmpty() ? fileCriteria(spec.getPrimaryKeys()) : criteria);
      update.setValues(values);
      DSResponse response = update.execute();
      if (response.getStatus() < 0) throw new Exception("Renaming file " + spec + " failed: " + response.getData());
      Map result = new HashMap(record);
      result.putAll(values);
      renamed.add(fileMetadata(result));
    }
    return renamed;
  }

  /**
   * The metadata of the files matching the criteria (logical file names or field names, or
   * AdvancedCriteria), within the request's RPC and tenant.
   */
  public List listFiles(Object criteria, DSRequest context) throws Exception {
    return listFiles(criteria, null, context);
  }

  /**
   * The metadata of the files matching the criteria; the properties may set sortBy, startRow
   * and endRow.
   */
  public List listFiles(Object criteria, Map properties) throws Exception {
    return listFiles(criteria, properties, null);
  }

  private List listFiles(Object criteria, Map properties, DSRequest context) throws Exception {
    DSRequest fetch = new DSRequest(getName(), OP_FETCH);
    if (context != null) {
      if (context.getRPCManager() != null) fetch.setRPCManager(context.getRPCManager());
      if (context.getTenantId() != null) fetch.setTenantId(context.getTenantId());
    }
    if (criteria instanceof AdvancedCriteria) criteria = ((AdvancedCriteria)criteria).getCriteriaAsMap();
    if (criteria instanceof Map) {
      Map map = (Map)criteria;
      fetch.setCriteria(isAdvancedCriteria(map) || "AdvancedCriteria".equals(map.get("_constructor"))
                        ? fileAdvancedCriteria(map) : fileCriteria(map));
    }
    if (properties != null) {
      Object sortBy = properties.get("sortBy");
      if (sortBy != null) {
        String sort = sortBy.toString();
        boolean descending = sort.startsWith("-");
        String name = descending ? sort.substring(1) : sort;
        String field = Arrays.asList(fileKeys).contains(name) ? fileField(name) : name;
        if (field != null) fetch.setSortBy((descending ? "-" : "") + field);
      }
      if (properties.get("startRow") instanceof Number) fetch.setStartRow(((Number)properties.get("startRow")).longValue());
      if (properties.get("endRow") instanceof Number) fetch.setEndRow(((Number)properties.get("endRow")).longValue());
    }
    fetch.setOutputs(fileListOutputs());
    List records = fetch.execute().getDataList();
    List result = new ArrayList();
    if (records == null) return result;
    for (Iterator i = records.iterator(); i.hasNext();) result.add(fileMetadata((Map)i.next()));
    return result;
  }

  /**
   * The full file name of a file record: name, type and format joined with dots
   * ("main.proj.xml"), skipping those not set.
   */
  public String getFullFilename(Map record) {
    if (record == null) return null;
    StringBuilder name = new StringBuilder();
    String[] parts = { "fileName", "fileType", "fileFormat" };
    for (int i = 0; i < parts.length; i++) {
      String field = fileField(parts[i]);
      Object value = field != null && record.containsKey(field) ? record.get(field) : record.get(parts[i]);
      if (value == null || "".equals(value.toString())) continue;
      if (name.length() > 0) name.append('.');
      name.append(value);
    }
    return name.toString();
  }

  
  // operation types from all DS.
  public final static String OP_FETCH = "fetch",
                            OP_ADD = "add",
                            OP_REMOVE = "remove",
                            OP_UPDATE = "update",
                            OP_CUSTOM = "custom",
                            OP_VALIDATE = "validate";

  /**
   * Counts per DataSource ID and is updated under its own lock in init. It is filled only when
   * debug logging is on.
   */
  public static Map creationCount = new HashMap();


  static final String builtinTypesFile = "builtinTypes.xml";
  static Map builtinTypes = new HashMap(); 
  public static boolean useAxisForSQLDS;

  static {
    List paths = config.getCommaSeparatedList("framework.datasources");
    if (paths == null) paths = new ArrayList();
    Map triedPaths = new LinkedMap();

    for (Iterator j = paths.iterator(); j.hasNext();) {
      String dsDirPath = ISCFile.canonicalizePath((String)j.next());
      String fileName = null;
      try {
        // look for builtinTypes.xml in each configured datasources directory
        fileName = dsDirPath + "/" + builtinTypesFile;

        builtinTypes = (Map)XML.toDSRecords(fileName);

        if (builtinTypes == null) {
          // no exception occurred but didn't get anything.
          builtinTypes = new HashMap();
          continue;
        }
        
      } catch (Exception e) {
        triedPaths.put(fileName, e);
        continue;
      }
      // Reached only after a successful, non-null load. Later directories are never consulted.
      break;
    }

    // An empty map is the only sign that every configured path failed, so the stored exceptions
    // are printed.
    if (builtinTypes.size() == 0) {
      // output the exceptions for debugging why it didn't load
      System.out.println("Problem loading " + builtinTypesFile);
      for (Iterator i = triedPaths.keySet().iterator(); i.hasNext();) {
        String path = (String)i.next();
        Exception e = (Exception)triedPaths.get(path);
        System.out.println("Exception when loading from " + path + ":\n" + DataTools.getStackTrace(e));
      }
      
    }

    // Validator definitions in builtin types are turned into Validator objects once, here. A list
    // is converted in place, and a single Map is replaced under the same key. Any other value is
    // left as is.
    for (Iterator i = builtinTypes.keySet().iterator(); i.hasNext();) {
      String key = (String)i.next();
      Map map = (Map)builtinTypes.get(key);
      Object valObj = map.get("validators");

      // convert the Map form of the validators to Validator objects
      if (valObj instanceof List) {
        List valList = (List)valObj;
        for (int j = 0; j < valList.size(); j++) {
          valObj = valList.get(j);
          if (valObj instanceof Map) {
            valList.set(j, new Validator((Map)valObj));
          }
        } 
      } else if (valObj instanceof Map) { 
        map.put("validators", new Validator((Map)valObj));
      }      
    }

      // Read after builtinTypes so that a failure while loading types does not affect this flag.
      useAxisForSQLDS = config.getBoolean("useAxisForSQLDS", false);

  }

}
