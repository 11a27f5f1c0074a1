package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.rpc.DataExport;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.velocity.Velocity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Describes a request against a DataSource: the operation, its criteria, values and old values,
 * sorting, paging and export settings, together with the context it runs in (RPCManager,
 * RequestContext, template context and attributes).
 */
public class DSRequest {

	/**
	 * Returns parameter value.
	 * Each key-value pair of the request data is available as a parameter.
	 * 
	 * @param key
	 *            Parameter name
	 * @return the data at the key.
	 */
    public Object getParameter(Object key) {
		return requestData.get(key);
	}

	/**
	 * Sets the parameter value.
	 * @param key
	 *            Name of parameter whose value you want to change
	 * @param value
	 *            The new data
	 */
    public DSRequest setParameter(Object key, Object value) {
		requestData.put(key, value);
		return this;
	}

	/**
	 * Whether the request data holds the given parameter (even with a null value).
	 * @param key Parameter name
	 * @return true if the parameter is present
	 */
    public boolean hasParameter(String key) {
		return requestData.containsKey(key);
	}

	/**
	 * Whether this request came from the client, so that client-only restrictions (security
	 * checks, declared outputs) apply to it.
	 * @return true for a client request
	 */
    public boolean isClientRequest() {
		return isClientRequest;
	}

    public DSRequest setClientRequest(boolean isClientRequest) {
		this.isClientRequest = isClientRequest;
		return this;
	}

	/**
	 * Boolean indicating whether this request has already been through DMI processing.
	 * When false, execute() runs the DMI steps.
	 * @return true if this DSRequest has been through DMI
	 */
	public boolean getBeenThroughDMI() {
		return beenThroughDMI;
	}

	/**
	 * Set the flag 'beenThroughDMI'.
	 * 
	 * @param newValue
	 *            boolean.
	 */
    public DSRequest setBeenThroughDMI(boolean newValue) {
		beenThroughDMI = newValue;
		return this;
	}

	/**
	 * Boolean indicating whether this request has already been validated.
	 * 
	 * @return true if this DSRequest has been through validation.
	 */
	public boolean getBeenThroughValidation() {
		return beenThroughValidation;
	}

	/**
	 * Sets the flag beenThroughValidation.
	 * 
	 * @param newValue
	 *            boolean.
	 */
    public DSRequest setBeenThroughValidation(boolean newValue) {
		beenThroughValidation = newValue;
		return this;
	}

	/**
	 * Indicates whether this is part of a transaction.
	 * 
	 * @return true if it's part of a transaction, else false.
	 */
	public boolean isPartOfTransaction() {
		return partOfTransaction;
	}

    public DSRequest addSubRequest(DSRequest req) {
		subRequests.add(req);
		return this;
	}

    public List getSubRequets() {
		return subRequests;
	}

	/**
	 * Sets the flag partOfTransaction.  Setting this to true will prevent the
	 * {@link DSRequest#execute()} method from freeing resources.
	 * The caller is responsible for freeing resources.
	 * 
	 * @param newValue
	 *            boolean.
	 */
    public DSRequest setPartOfTransaction(boolean newValue) {
		partOfTransaction = newValue;
		if (partOfTransaction) {
			// A request that is part of a transaction does not free resources on execute.
			setFreeOnExecute(false);
		}
		return this;
	}

    /**
     * Get the text match style for this request.  This is equivalent to
     * <code>getOperationProperty("textMatchStyle")</code>.
     * 
     * @return textMatchStyle "substring", "startsWith", or "exact"
     */
	public String getTextMatchStyle() {
		return (String) getOperationProperty("textMatchStyle");
	}

    /**
     * Sets the text match style for this request.  This is equivalent to
     * {@link #setOperationProperty(String, Object)} with the property
     * name "textMatchStyle".
     * 
     * @param textMatchStyle
     *            The style to use.  Valid values are "substring",
     *            "exact", "startsWith".
     */
	public DSRequest setTextMatchStyle(String textMatchStyle) {
		setOperationProperty("textMatchStyle", textMatchStyle);
		return this;
	}

	/**
	 * Returns the primary DSRequest that this DSRequest is a subRequest of.
	 * 
	 * @return the primary DSRequest that this DSRequest is a subRequest of.
	 */
	public DSRequest getPrimaryDSRequest() {
		return primaryDSRequest;
	}

	/**
	 * Sets the primary DSRequest that this DSRequest is a subRequest of.
	 * 
	 * @param newValue
	 *            DSRequest to set as the Primary Request.
	 */
    public DSRequest setPrimaryDSRequest(DSRequest newValue) {
		this.primaryDSRequest = newValue;
		return this;
	}
    
    /**
     * Constructor that allows prepopulating the most common attributes of a DSRequest such as the
     * DataSource name and operationType.
     * <p>
     * Note: freeOnExecute property is defaulted to true.
     * 
     * @param dataSourceName     name of the dataSource on which we are operating
     * @param operationType      type of operation to be executed, such as "fetch"
     */
    public DSRequest(String dataSourceName, String operationType) {
        this();
        this.operationType = operationType;
        this.dataSourceName = dataSourceName;        
    }
	
    /**
     * Constructor that allows prepopulating the most common attributes of a DSRequest such as the
     * DataSource name and operationType.
     * <p>
     * Note: freeOnExecute property is defaulted to true.
     * 
     * @param dataSourceName     name of the dataSource on which we are operating
     * @param operationType      type of operation to be executed, such as "fetch"
     * @param rpcManager         the current RPCManager
     */
    public DSRequest(String dataSourceName, String operationType, RPCManager rpcManager) {
        this(dataSourceName, operationType);
        setRPCManager(rpcManager);
    }

    /**
     * Constructor for a server-side request made while validating another request: it runs in
     * the context (RPCManager, RequestContext and tenant) of the request being validated, without
     * counting as a client request.
     * 
     * @param dataSourceName     name of the dataSource on which we are operating
     * @param operationType      type of operation to be executed, such as "fetch"
     * @param validationContext  the context of the validation in progress
     */
    public DSRequest(String dataSourceName, String operationType, ValidationContext validationContext) {
        this(dataSourceName, operationType);
        if (validationContext != null) {
            DSRequest parent = validationContext.getDSRequest();
            RPCManager rpcManager = parent != null ? parent.getRPCManager() : validationContext.getRPCManager();
            if (rpcManager != null) {
                inheritTemplateContext(rpcManager);
            } else if (parent != null) {
                context = parent.getRequestContext();
            }
            if (parent != null) tenantId = parent.getTenantId();
        }
    }

    /**
     * Constructor that sets whether the request counts as coming from the client.
     * 
     * @param dataSourceName     name of the dataSource on which we are operating
     * @param operationType      type of operation to be executed, such as "fetch"
     * @param isClientRequest    whether the request is treated as a client request
     */
    public DSRequest(String dataSourceName, String operationType, boolean isClientRequest) {
        this(dataSourceName, operationType);
        this.isClientRequest = isClientRequest;
    }

    /**
     * Constructor for a request against a DataSource instance the caller already holds.
     * 
     * @param dataSource         the DataSource on which we are operating
     * @param operationType      type of operation to be executed, such as "fetch"
     */
    public DSRequest(DataSource dataSource, String operationType) {
        this(dataSource.getName(), operationType);
        this.ds = dataSource;
    }

    /**
     * Constructor for a request against a DataSource instance the caller already holds, bound to
     * the current RPCManager.
     * 
     * @param dataSource         the DataSource on which we are operating
     * @param operationType      type of operation to be executed, such as "fetch"
     * @param rpcManager         the current RPCManager
     */
    public DSRequest(DataSource dataSource, String operationType, RPCManager rpcManager) {
        this(dataSource, operationType);
        setRPCManager(rpcManager);
    }
	
	/**
	 * Create a new, empty DSRequest bound to the builtin application.
	 */
    public DSRequest() {
		this(new HashMap());
		setAppID(BUILTIN_APPLICATION);
	}

	/**
	 * Construct a DSRequest from a map of request data.
	 * 
	 * @param requestData
	 *            A map of incoming request data
	 */
    public DSRequest(Map requestData) {
		System.out.println("~~~~~~~~~~~~~初始化requestData = " + requestData);
		try {
			this.requestData = myparamDataValidate(requestData);
			
		} catch (Exception e1) {
			System.out.println("~~~~~~~~~~~~~执行myparamDataValidate出错 = ");
			this.requestData = requestData;
			e1.printStackTrace();
		}

		// Set up criteria immediately.
		if (getRawCriteria() == null) {
			setCriteria(new HashMap());
		}

		if (getAppID() == null) {
			setAppID(BUILTIN_APPLICATION);
		}
		try {
			app = getApp();
		} catch (Exception e) {
			log.error("Couldn't fetch app definition", e);
		}

		// look up operation based on app constraints.
		String operation = getOperation();
		Map reqOpConfig = (Map) getParameter("operationConfig");
		operationType = operation;
		Map operations = app == null ? null : app.getOperationsMap();
		if (operations == null) {
			log.error("No operations defined in app '" + getAppID() + "' - creating empty config");
			operations = new HashMap();
		}

		Map serverOpConfig = (Map) operations.get(operation);
		Object dataSource = null;
		if (serverOpConfig != null) {

			// dataSource can be a List or a String
			dataSource = serverOpConfig.get("dataSource");
			if (serverOpConfig.get("type") != null) {
				operationType = (String) serverOpConfig.get("type");
			}
			if (dataSource != null) {
				if (dataSource instanceof String) {
					dataSourceName = (String) dataSource;
				} else {
					List dataSources = (List) dataSource;
					dataSourceName = (String) dataSources.get(0);
				}
			}
		} else if (reqOpConfig != null && reqOpConfig.get("dataSource") != null) {
			operationType = (String) reqOpConfig.get("operationType");
			dataSourceName = (String) reqOpConfig.get("dataSource");
			repo = (String) reqOpConfig.get("repo");
		} else if (operation != null && operation.indexOf('_') != -1) {

			// Fall back to decoding the operation as dataSourceName_operationType.
			operationType = operation.substring(operation.lastIndexOf('_') + 1);
			dataSourceName = operation.substring(0, operation.lastIndexOf('_'));
		}
		if (!getAppID().equals(BUILTIN_APPLICATION)) {
			List qualifiedUserTypes = DataTools.makeList("*");
			try {
				DataTools.addAll(qualifiedUserTypes, app.userIsOfTypes());
			} catch (Exception e) {
				log.error("Can't look up app users", e);
			}

			Iterator i = qualifiedUserTypes.iterator();
			while (i.hasNext()) {
				String userType = (String) i.next();
				addConstraints(this.app.getConstraintsForUserType(userType, operation));
				addOutputs(this.app.getOutputsForUserType(userType, operation));
			}
		}

		clientSuppliedCriteria = getParameter("criteria");
		System.out.println("~~~~~~~~~~~~~~~~~~~~criteria" + getParameter("criteria"));
		if (clientSuppliedCriteria != null) {
			if (clientSuppliedCriteria instanceof List) {
				clientSuppliedCriteria = new ArrayList((List) clientSuppliedCriteria);
			} else {
				System.out.println("~~~~~~~~~~~~~~~~~~~~criteria类型"+(clientSuppliedCriteria instanceof Map));
				
				clientSuppliedCriteria = new HashMap((Map) clientSuppliedCriteria);
			}
		}

		clientSuppliedValues = getParameter("values");
		if (clientSuppliedValues != null) {
			if (clientSuppliedValues instanceof List) {
				clientSuppliedValues = new ArrayList((List) clientSuppliedValues);
			} else {
				clientSuppliedValues = new HashMap((Map) clientSuppliedValues);
			}
		}

		if (outputs() == null) {
			Object outputs = getParameter("outputs");
			if (outputs instanceof List) {
				setOutputs((List) outputs);
			} else if (outputs instanceof String) {
				setOutputs(DataTools.commaSeparatedStringToList((String) outputs));
			}
		}

		// Merge server per-operation config and request config into the operation config
		// before setting generic config bits such as "sortBy" and "startRow".
		Map opConfig = new HashMap();

		DataTools.mapMerge(serverOpConfig, opConfig);
		DataTools.mapMerge(reqOpConfig, opConfig);
		setOperationConfig(opConfig);

		Object sortOrder = getParameter("sortBy");
		if (sortOrder == null) {
			sortOrder = opConfig.get("sortBy");
		}
		setSortBy(sortOrder);

		Object cfgBatchSize = opConfig.get("batchSize");
		if (cfgBatchSize == null) {
			cfgBatchSize = opConfig.get("resultSize");
		}
		if (cfgBatchSize != null) {
			if (cfgBatchSize instanceof Long) {
				Long longCfgResultSize = (Long) cfgBatchSize;
				setBatchSize(longCfgResultSize.intValue());
			}
			// The batch size may also arrive as a String.
			if (cfgBatchSize instanceof String) {
				String stringCfgResultSize = (String) cfgBatchSize;
				setBatchSize(Long.parseLong(stringCfgResultSize));
			}
		}

		Object paramResultSize = getParameter("resultSize");
		if (paramResultSize != null) {
			setBatchSize(Long.parseLong(paramResultSize.toString()));
		}

		Object startRow = getParameter("startRow");
		if (startRow != null) {
			setStartRow(Long.parseLong(startRow.toString()));
		}

		Object endRow = getParameter("endRow");
		if (endRow != null) {
			setEndRow(Long.parseLong(endRow.toString()));
		}
	}
	
	
	/**
	 * 自定义校验传入map的数据类型
	 * @param requestDataParam
	 * @return
	 * @throws Exception 
	 */
	public Map myparamDataValidate(Map requestDataParam) throws Exception{
		Map returnmap = requestDataParam;
		
		if(requestDataParam.containsKey("criteria")){
			Object criteria = requestDataParam.get("criteria");
			if(criteria instanceof Map){
				
				// 正常处理逻辑
				
			}else if(criteria instanceof String){
				
				// 先将字符串转换为map
				String str = criteria.toString();
				
				try{
					Map tempmap = myStr2Map(str);
					returnmap.put("criteria", tempmap);
				}catch(Exception e){
					System.out.println("~~~~~~~~~~~~~DsRequest 转换 map 出错 = 被转换的是： " + criteria);
					e.printStackTrace();
				}
				
			}
			
		}
		
		if(requestDataParam.containsKey("oldValues")){
			Object oldValues = requestDataParam.get("oldValues");
			if(oldValues instanceof Map){
				
				// 正常处理逻辑
				
			}else if(oldValues instanceof String){
				
				// 先将字符串转换为map
				String strOldValues = oldValues.toString();
				
				try{

					Map tempOldValues = myStr2Map(strOldValues);
					returnmap.put("oldValues", tempOldValues);
				}catch(Exception e){
					System.out.println("~~~~~~~~~~~~~DsRequest 转换 map 出错 = 被转换的是： " + oldValues);
					e.printStackTrace();
				}
				
			}
			
		}
		
		
		
		return returnmap;		
	}
	
	
	/**
	 * map 类型的字符串，转为map
	 * 
	 * @param strParm
	 * @return
	 * @throws Exception 
	 */
	public Map myStr2Map(String strParm) throws Exception{

		String str = strParm.toString();

		str = str.replaceAll("\\{", "");
        str = str.replaceAll("\\}", "");
        final String[] strs = str.split("\\,");
        Map m = new HashMap();
        for(String s : strs){
        	final String[] ms = s.split(":");
        	if(ms != null && ms.length > 1){
        		m.put(ms[0], ms[1]);
        	}
        }
		
        return m;
		
	}
	

	/**
	 * Construct a DSRequest associated with an existing request context.
	 * 
	 * @param requestData
	 *            A map of incoming request data.
	 * @param context
	 *            The servlet request context to use.
	 * @throws Exception
	 *             If the operation (see method #getOperation) parameter is not present.
	 */
    public DSRequest(Map requestData, RequestContext context) throws Exception {
		this(requestData);
		if (getOperation() == null) {
			throw new Exception("operation not specified");
		}
		this.context = context;
		isClientRequest = true;
		parseUploadedFiles();
	}
	
	/**
	 * Get the RequestContext currently associated with this DSRequest, or null if there's none.
	 * @return the RequestContext associated with this DSRequest.
	 */
	public RequestContext getRequestContext(){
		return context; 
	}

	/**
	 * Iterate through the values, find binary fields and attach the uploaded files.
	 * <p>Returns null when the request is not multipart.
	 * Information like filename, size and creation date is added to the values as
	 * <var>nativeName_filename</var>, <var>nativeName_filesize</var> and <var>nativeName_date_created</var>.
	 * The criteria entries "download_fieldname" and "download_filename" are made
	 * available through getDownloadFieldName() and getDownloadFileName().
	 * @return the dsRequest.
	 * @throws Exception
	 *             On any failure.
	 */
	public DSRequest parseUploadedFiles() throws Exception {
		// extract download fieldName and file name from criteria
		Map criteria = getCriteria();
		if (criteria.get("download_fieldname") != null) {
			setDownloadFieldName((String) criteria.get("download_fieldname"));
			setDownloadFileName((String) criteria.get("download_filename"));
		}

		if (!context.request.isMultipart()) return null;

		DataSource ds = DataSourceManager.getDataSource(getDataSourceName(), this);

		List uploadedFiles = null;
		Map addFields = new HashMap();
		Map values = getValues();

		// Extract max upload file size configurations
		int dftMaxSize = config.getInt("DSRequest.maxUploadFileSize", 0);

		Iterator i = values.keySet().iterator();
		while (i.hasNext()) {
			String fieldName = (String) i.next();
			DSField field = ds.getField(fieldName);
			if (field != null && field.isBinary()) {
				String filename = ISCFile.canonicalizePath((String) values.get(fieldName));
				String shortFilename = filename;
				if (shortFilename == null) shortFilename = "";
				if (shortFilename.indexOf("/") != -1) shortFilename = shortFilename.substring(shortFilename.lastIndexOf("/") + 1);

				// get the uploaded file
				ISCFileItem file = null;
				List errors = null;
				// for attachment too large we need to have a more informative message
                
				ISCFileItem uploaded = context.request.getUploadedFile(fieldName);
				long fileSize = uploaded != null ? uploaded.getSize() : context.request.getContentLength();

				int maxSize = dftMaxSize;

				if (field.get("maxFileSize") != null) {
					maxSize = Integer.parseInt(field.get("maxFileSize").toString());
				}

				// a maximum of 0 or less means no limit
				if (maxSize > 0 && fileSize > maxSize) {
					errors = new ArrayList();
					ErrorReport errorReport = new ErrorReport();
					errors.add(errorReport);
					ErrorMessage errorMessage = new ErrorMessage("Size of '" + shortFilename + "' (" + DataTools.formatFileSize(fileSize) + ") exceeded maximum allowed file size of " + DataTools.formatFileSize(maxSize));
					errorReport.addError(fieldName, errorMessage);
				}

				file = context.request.getUploadedFile(fieldName, errors);
				
				if (file != null) {
					if (uploadedFiles == null) uploadedFiles = new ArrayList();
					uploadedFiles.add(file);
					file.setFileName(filename);	// normalize
					String nativeName = (String) field.get("nativeName");
					if (nativeName == null) nativeName = fieldName;
					addFields.put(nativeName + "_filename", shortFilename);
					file.setShortFileName(shortFilename);
					fileSize = file.getSize();
					addFields.put(nativeName + "_filesize", new Long(fileSize));
					addFields.put(nativeName + "_date_created", new Date());
				} else {
					log.warn("We found a filename in the values for DataSource '" + ds.getName() + "', " + "field '" + fieldName + "', but " + "the expected corresponding binary content in the " + "request body was missing.  Maybe a Filter or a " + "framework like Struts has removed it?");
				}
			}
		}

		setUploadedFiles(uploadedFiles);
		setValues(DataTools.mapMerge(addFields, values));
		DataSourceManager.free(ds);

		return this;
	}

    // OPERATION //////////////////////////////////////////////////
    public String getOperationType() {
        return operationType;
    }
    
    /**
	 * Reset this request to operate on a new operation type
	 * @param operationType 
	 * @return this, so further calls can be chained
	 */
    public DSRequest setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    public String getOperationSource() {
        return (String) getParameter("operationSource");
    }

    public String getOperation() {
        return (String) getParameter("operation");
    }

	/**
	 * Returns the client requested ID of the operation
	 * @return The operation ID (this is the same thing as the operation parameter)
	 */
    public String getOperationId() {
        return getOperation();
    }

    /**
     * Reset this to a different operation
     * @param operationId ID of the operation.
     * @return this, so further calls can be chained.
     */
    public DSRequest setOperationId(String operationId) {
    	setParameter("operation", operationId);
        return this;
    }

    public String getComponentId() {
        return (String) getParameter("componentId");
    }

    public DSRequest setComponentId(String componentId) {
        setParameter("componentId", componentId);
        return this;
    }

    //CRITERIA //////////////////////////////////////////////////
    /**
     * Return the client requested set of criteria.  If there is no criteria, it returns an empty Map;
     * for an empty list of criteria it returns null.  For "add" operations the values are returned.
     * @return the criteria
     */
    public Map getCriteria() {
        return getCriteria(true);
    }

    /**
     * Returns the criteria; if the criteria is a list, the first entry is returned.
     * @param returnValuesForAdd
     *            Whether to return the values for "add" operations.
     * @return the first set of criteria from the list of criteria
     */
    public Map getCriteria(boolean returnValuesForAdd) {
        if (returnValuesForAdd && DataSource.isAdd(getOperationType())) {
            return getValues();
        }

        Object criteria = getRawCriteria();
        if (criteria instanceof List) {
            List l = (List) criteria;
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return (Map) l.get(0);
            }

            log.warning("getCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
            return (Map) l.get(0);
        }

        if (criteria instanceof Map) {
            return (Map) criteria;
        }

        return new HashMap();
    }

	/**
	 * Returns the criteria of this request as an AdvancedCriteria, converting simple criteria
	 * using the text match style.
	 * 
	 * @return the AdvancedCriteria, or null if there is no criteria.
	 */
    public AdvancedCriteria getAdvancedCriteria() {

        Object criteria = getRawCriteria();
        List l = null;
        if (criteria instanceof List) {
            l = (List) criteria;
        } else if (criteria instanceof Collection) {
            l = new ArrayList((Collection) criteria);
        }
        if (l != null) {
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return DataSource.parseAdvancedCriteria((Map) l.get(0));
            }

            // Otherwise - wrap into an AdvancedCriteria object.
            Map advCritMap = new HashMap();
            advCritMap.put("_constructor", "AdvancedCriteria");
            advCritMap.put("operator", DefaultOperators.And.getID());
            advCritMap.put("criteria", l);

            return DataSource.parseAdvancedCriteria(advCritMap);
        }

        if (criteria instanceof Map) {
            Map criteriaMap = (Map) criteria;
            String contsructor = (String) criteriaMap.get("_constructor");
            if ("AdvancedCriteria".equals(contsructor)) {
                return DataSource.parseAdvancedCriteria(criteriaMap);
            }

            List c = new ArrayList();
            String operator = DefaultOperators.Equals.getID();
            if (getTextMatchStyle() != null) {
	            if (getTextMatchStyle().equals("startsWith")) {
                	operator = DefaultOperators.StartsWith.getID();
	            }else if (getTextMatchStyle().equals("substring")) {
	            	operator = DefaultOperators.Contains.getID();
	            }
            }
            for (Object key : criteriaMap.keySet()) {
                Map critMap = new HashMap();
                critMap.put("operator", operator);
                critMap.put("fieldName", key);
                critMap.put("value", criteriaMap.get(key));
                c.add(critMap);
            }

            Map advCritMap = new HashMap();
            advCritMap.put("_constructor", "AdvancedCriteria");
            advCritMap.put("operator", DefaultOperators.And.getID());
            advCritMap.put("criteria", c);

            return DataSource.parseAdvancedCriteria(advCritMap);

        }
        return null;
    }
    
	/**
	 * Returns true if the DSRequest has criteria presented in advanced criteria format.
	 * 
	 * @return Whether the request has advanced criteria.
	 */
    public boolean getIsAdvancedCriteria() {
    	Object criteria = getRawCriteria();
    	List l = null;
    	if (criteria instanceof List) {
    		l = (List)criteria;
    	} else if (criteria instanceof Collection) {
    		l = new ArrayList((Collection)criteria);
    	}
    	
    	if (l != null) {
    		if (l.size() == 1) {
    			Map critData = (Map)l.get(0);
    			return  "AdvancedCriteria".equals(critData.get("_constructor"));
    		}
    		return false;
    	}
    	if (criteria instanceof Map) {
    		Map critData = (Map)criteria;
    		return "AdvancedCriteria".equals(critData.get("_constructor"));
    	}
    	return false;
    }

	/**
	 * Sets the advanced criteria to the supplied object.
	 * 
	 * @param advancedCriteria
	 *            Criterion to set as the advanced criteria.
	 * @return a reference to this DSRequest.
	 */
    public DSRequest setAdvancedCriteria(AdvancedCriteria advancedCriteria) {
        requestData.put("criteria", advancedCriteria.getCriteriaAsMap());
        return this;
    }
	/**
	 * Return the client supplied set of criteria.
	 * If the operation type is "add" then the values from getValues are returned.
	 * 
	 * @return the client supplied criteria, or null.
	 */
    public Map getClientSuppliedCriteria() {
        if (DataSource.isAdd(getOperationType())) {
            return getValues();
        }

        Object criteria = clientSuppliedCriteria;
        if (criteria instanceof List) {
            List l = (List) criteria;
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return (Map) l.get(0);
            }

            log.warning("getClientSuppliedCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
            return (Map) l.get(0);
        }
        return (Map) criteria;
    }

	/**
	 * If this DSRequest contains multiple criteria then this method returns them all in a list,
	 * otherwise it returns them in a list of a single member.
	 * @return list of criteria
	 */
    public List getCriteriaSets() {
        return DataTools.makeListIfSingle(getRawCriteria());
    }

	/**
	 * Sets criteria to the supplied object.
	 * 					This object is expected to either be an AdvancedCriteria, a java.util.Map 
	 * 					or a java.util.List containing a set of java.util.Map objects representing criteria to
	 * 					match & retrieve.
	 * @param criteria The new criteria.
	 * @return a reference to this DSRequest.
	 */
    public DSRequest setCriteria(Object criteria) {
        if (criteria instanceof AdvancedCriteria) {
            setAdvancedCriteria((AdvancedCriteria) criteria);
        } else {
            requestData.put("criteria", criteria);
        }
        return this;
    }

	/**
	 * Replaces the criteria with a single criterion.
	 * 
	 * @param fieldName
	 *            Field name of criterion to set.
	 * @param value
	 *            Value to set for the given criterion name.
	 * @return DSRequest object for chaining method calls
	 */
    public DSRequest setCriteria(String fieldName, Object value) {
        Map map = new HashMap();
        map.put(fieldName, value);
        requestData.put("criteria", map);
        return this;
    }

	/**
	 * Returns the raw criteria for this DSRequest object.  Generally, {@link DSRequest#getCriteria()} or
	 * {@link DSRequest#getCriteriaSets()} should be called instead of this method.
     * 
	 * @return A Map or a List representing the criteria for this request
	 */
	public Object getRawCriteria(){ 
		return requestData.get("criteria"); 
	}

	public DSRequest setUploadedFiles(List uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
		if (uploadedFiles == null) return this;

		String logMsg = "We parsed " + uploadedFiles.size() + " uploaded file(s)";
		if (uploadedFiles.size() > 0) {
			logMsg += ": ";
			for (int i = 0; i < uploadedFiles.size();i++) {
				if (uploadedFiles.get(i) instanceof ISCFileItem) {
					ISCFileItem ifi = (ISCFileItem) uploadedFiles.get(i);
					if (i > 0) {
						logMsg += ", ";
					}
					logMsg += "\"" + ifi.getName() + "\" (" + ifi.getSize() + " bytes)";
				}
			}
		}

		log.info(logMsg);
		return this;
	}

	/**
	 * Clears the uploaded files of this request by setting them to null.
	 * @return DSRequest.
	 */
	public DSRequest clearUploadedFiles() {
		setUploadedFiles(null);
		return this;
	}

	/**
	 * Returns ISCFileItem representation of the specified uploaded file, if this request contains uploaded files.
	 * @param fieldName
	 *            the fieldName of uploaded file requested.
	 * @return the specified uploaded ISCFileItem, or null if not found
	 * @throws Exception
	 *             On failure to retrieve file.
	 */
	public ISCFileItem getUploadedFile(String fieldName) throws Exception {
		ISCFileItem fileItem = context.request.getUploadedFile(fieldName);
		return fileItem;
	}

	/**
	 * Returns a List of uploaded files contained within this request, if any.
	 * 
	 * @return List of uploaded files contained within this request, null if
	 *         none available
	 */
	public List getUploadedFiles() {
		return uploadedFiles;
	}

	/**
	 * Returns an InputStream of the specified uploaded file, if this request contains uploaded files.
	 * If the values hold an InputStream for that field, that stream is returned instead.
	 * 
	 * @param fieldName
	 *            the fieldName of uploaded file requested
	 * @return the InputStream of the specified uploaded file
	 * @throws Exception
	 *             on failure to retrieve InputStream of the specified uploaded
	 *             file
	 */
	public InputStream getUploadedFileStream(String fieldName) throws Exception {
		ISCFileItem fileItem = context.request.getUploadedFile(fieldName);
		if (fileItem != null && getValues().get(fieldName) instanceof InputStream) {
			return (InputStream)getValues().get(fieldName);
		}
		return fileItem == null ? null : fileItem.getInputStream();
	}

	/**
	 * Returns a list of InputStreams corresponding to uploaded files contained
	 * within this request, if any.
	 * 
	 * @return a List of InputStreams corresponding to uploaded files contained
	 *         within this request, null if none available
	 */
	public List getUploadedFileStreams() {
		List uploadedFiles = getUploadedFiles();
		if (uploadedFiles == null) return null;
		List uploadedFileStreams = new ArrayList();
		for (Iterator i = uploadedFiles.iterator(); i.hasNext();) {
			ISCFileItem file = (ISCFileItem) i.next();
			String fieldName = file.getFieldName();
			if ((getValues().get(fieldName) instanceof InputStream)){
				uploadedFileStreams.add(getValues().get(fieldName));
			}else {
				try {
					uploadedFileStreams.add(file.getInputStream());
				} catch (Exception e) {
					throw new RuntimeException("Can't read the uploaded file of field '" + fieldName + "'", e);
				}
			}
		}
		return uploadedFileStreams;
	}

	/**
	 * Returns a list of InputStreams corresponding to uploaded files contained
	 * within this request, combined with any InputStream values found in the
	 * request's <code>values</code> Map.  A stream in the values replaces the
	 * uploaded stream of the same field.  The streams are ordered by field name.
	 * 
	 * @return a List of InputStreams corresponding to uploaded files and binary fields
	 */
	public List getBinaryStreams() {
		List streams = getUploadedFileStreams();
		List uploadedFiles = getUploadedFiles();
		List fieldStreamMaps = new ArrayList();
		if (uploadedFiles != null) 
			for (int i = 0; i < uploadedFiles.size(); i++) {
				ISCFileItem file = (ISCFileItem)uploadedFiles.get(i);
				Map fieldStreamMap = new HashMap();
				fieldStreamMap.put("name", file.getFieldName());
				fieldStreamMap.put("stream", (InputStream)streams.get(i));
				int j;
				for (j = 0; j < fieldStreamMaps.size(); j++) {
					Map otherFieldStreamMap = (Map)fieldStreamMaps.get(j);
					String myFieldName = (String)fieldStreamMap.get("name");
					String yourFieldName = (String)otherFieldStreamMap.get("name");
					if (myFieldName.compareTo(yourFieldName) < 0) break;
				}
				fieldStreamMaps.add(j, fieldStreamMap);
			}
		Map values = getValues();
		if (values != null) {
			for (Iterator i = values.keySet().iterator(); i.hasNext();) {
				String key = (String)i.next();
				if (values.get(key) instanceof InputStream) {
					int j;
					for (j = 0; j < fieldStreamMaps.size(); j++) {
						Map fieldStreamMap = (Map)fieldStreamMaps.get(j);
						String fieldName = (String)fieldStreamMap.get("name");
						if (key == null || fieldName == null || key.equals(fieldName)) {
							fieldStreamMaps.remove(j);
							break;
						}
						if (key.compareTo(fieldName) < 0) break;
					}
					Map fieldStreamMap = new HashMap();
					fieldStreamMap.put("name",key);
					fieldStreamMap.put("stream",(InputStream)values.get(key));
					fieldStreamMaps.add(j, fieldStreamMap);
				}
			}
		}
		List rtn = new ArrayList();
		for (Iterator i = fieldStreamMaps.iterator(); i.hasNext();)
			rtn.add(((Map)i.next()).get("stream"));
		return rtn;
	}

	/**
	 * @param downloadFieldName
	 *            Field name for file download.
	 * @return DSRequest object for chaining method calls
	 */
	public DSRequest setDownloadFieldName(String downloadFieldName) {
		this.downloadFieldName = downloadFieldName;
		return this;
	}

	/**
	 * @return the download fieldName
	 */
	public String getDownloadFieldName() {
		return downloadFieldName;
	}

	/**
	 * @param downloadFileName
	 *            Filename for file download.
	 * @return DSRequest object for chaining method calls
	 */
	public DSRequest setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
		return this;
	}

	/**
	 * @return the download fileName
	 */
	public String getDownloadFileName() {
		return downloadFileName;
	}

	/**
	 * Returns true if this dsRequest represents a download operation
	 * 
	 * @return download operation boolean value
	 */
	public boolean isDownload() {
		if (getDownloadFieldName() != null) {
			String opType = getOperationType();
			if ("downloadFile".equals(opType) || "viewFile".equals(opType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if this dsRequest represents a request to export the results of a fetch
	 * 
	 * @return export the results of a fetch
	 */
	public boolean isExport() {
		return getExportResults();
	}

    // VALUES ////////////////////////////////////////////////////
    /**
     * Returns the values for this request.  If the operation type is "fetch" or "remove" then the
     * criteria are returned, otherwise the first set of values.
     * 
     * @return A Map set of values set explicitly or implicitly from first criteria
     */
    public Map getValues() {
        return getValues(true);
    }

    /**
     * Return the first set of values submitted with this DSRequest
     * @param returnCriteriaForFetch whether to return the criteria for "fetch" and "remove" operations
     * @return Set of values
     */
    public Map getValues(boolean returnCriteriaForFetch) {
        if (returnCriteriaForFetch) {
            if (DataSource.isFetch(getOperationType())) {
                return getCriteria();
            } else if (DataSource.isRemove(getOperationType())) {
                return getCriteria();
            }
        }
        Object values = getRawValues();
        if (values instanceof List) {
            List l = (List) values;
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return (Map) l.get(0);
            }

            log.warning("getValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map) l.get(0);
        }

        return (Map) values;
    }

    /**
     * The values supplied by the client.
     * @return the clientSuppliedValues
     */
     public Map getClientSuppliedValues() {
        if (DataSource.isFetch(getOperationType())) {
            return getClientSuppliedCriteria();
        } else if (DataSource.isRemove(getOperationType())) {
            return getClientSuppliedCriteria();
        }
        Object values = clientSuppliedValues;
        if (values instanceof List) {
            List l = (List) values;
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return (Map) l.get(0);
            }

            log.warning("getClientSuppliedValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map) l.get(0);
        }
        return (Map) values;
    }

	/**
	 * Returns a list of valueSets for this request.  For fetch and remove operations this returns
	 * the result of #getCriteriaSets(), otherwise the raw values as a list.
	 * @return Set of values
	 */
    public List getValueSets() {
        if (DataSource.isFetch(getOperationType())) {
            return getCriteriaSets();
        } else if (DataSource.isRemove(getOperationType())) {
            return getCriteriaSets();
        }
        return DataTools.makeListIfSingle(getRawValues());
    }

	/**
	 * Sets the values object to the supplied object.
	 * 
	 * @param values
	 *            Object to set as values.
	 * @return The DSRequest object so we can chain method calls.
	 */
    public DSRequest setValues(Object values) {
        requestData.put("values", values);
        return this;
    }

	/**
	 * Return the raw 'values' as as single object.  Can be a List or a Map.
	 * 
	 * @return Values set as object
	 */
    public Object getRawValues() {
		return requestData.get("values");
	}

	/**
	 * Return the first of the client requested 'oldValues'.
	 * 
	 * @return Old values for this DSRequest.
	 */
    public Map getOldValues() {
        Object values = getRawOldValues();
        if (values instanceof List) {
            List l = (List) values;
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return (Map) l.get(0);
            }

            log.warning("getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map) l.get(0);
        }

        return (Map) values;
    }

	/**
	 * Returns a List of the oldValues submitted with this DSRequest.
	 * 
	 * @return A list of Maps representing the oldValues
	 */
    public List getOldValueSets() {
        return DataTools.makeListIfSingle(getRawOldValues());
    }

	/**
	 * Return the raw oldValues, which may be a List or a Map.
	 * 
	 * @return the oldValues, which may be a List or a Map.
	 */
	public Object getRawOldValues(){ 
		return requestData.get("oldValues"); 
	}

	/**
	 * Sets the 'oldValues' to a Map of field names and values.
	 * 
	 * @param oldValues
	 *            Values to set in 'oldValues'.
	 * @return The DSRequest object so we can chain method calls.
	 */
    public DSRequest setOldValues(Map oldValues) {
        this.requestData.put("oldValues", oldValues);
        return this;
    }

    // SORTING //////////////////////////////////////////////////
	/**
	 * Returns the raw sortBy value, which may be a String or a List.
	 * @return the raw sortBy value
	 */
	public Object getRawSortBy(){ 
		return sortBy; 
	}

	/**
	 * Returns sortBy paramater as a String, or the first String if the sortBy parameter is a List.
	 * A warning is logged if the List holds more than one field.
	 * @return The single sortBy attribute.
	 */
    public String getSortBy() {
        if (sortBy instanceof List) {
            List l = (List) sortBy;
            if (l.size() == 0) {
                return null;
            }

            if (l.size() == 1) {
                return (String) l.get(0);
            }

            log.warning("getSortBy() called on dsRequest containing multiple sortBy fields, returning first in list.");
            return (String) l.get(0);
        }
        return (String) sortBy;
    }

	/**
	 * If the sortBy parameter contains a List of Strings, they are returned.  If it is a single String, that String
	 * is returned in a List by itself.
	 * 
	 * @return the sort by fields of the request
	 */
     public List getSortByFields() {
       return DataTools.makeListIfSingle(sortBy);
    }

	/**
	 * Sets the 'sortBy' attribute: a single field name or a List of field names.
	 * 
	 * @param sortBy
	 *            Object representing the field(s) to sort by.
	 * @return the dsRequest.
	 */
    public DSRequest setSortBy(Object sortBy){
        this.sortBy = sortBy;
        return this;
    }

    // PAGING ///////////////////////////////////////////
	/**
	 * Returns true if batchSize, startRow or endRow is set.
	 * 
	 * @return whether data is paged
	 */
	public boolean isPaged() {
		if (batchSize == FETCH_ALL && startRow == 0 && endRow == -1) return false;
		return true;
	}

	/**
	 * Returns the number of rows to fetch in each block.
	 * @return the batch size
	 */
    public long getBatchSize() {
        return batchSize;
    }

	/**
	 * Sets the number of rows to fetch in each block.
	 * 
	 * @param batchSize
	 *            Number of rows to fetch.
	 * @return dsRequest.
	 */
    public DSRequest setBatchSize(long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

	/**
	 * Sets the batch size alone, leaving startRow and endRow as they are.
	 * @param batchSize Number of rows to fetch.
	 * @return dsRequest.
	 */
    public DSRequest _setBatchSize(long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public static final long FETCH_ALL = -1;

	/**
	 * Retrieves the starting row to fetch from.
	 * @return Where to start the fetch.
	 */
    public long getStartRow() {
        return startRow;
    }

	/**
	 * Sets the starting row to fetch from.
	 * 
	 * @param startRow
	 *            where to start.
	 * @return dsRequest.
	 */
    public DSRequest setStartRow(long startRow) {
        this.startRow = startRow;
        return this;
    }

	/**
	 * Retrieves the ending row to fetch to.
	 * 
	 * @return end row as long
	 */
    public long getEndRow() {
        return endRow;
    }

	/**
	 * Sets the ending row to fetch to.
	 * 
	 * @param endRow end row to set
	 * @return dsRequest.
	 */
    public DSRequest setEndRow(long endRow) {
        this.endRow = endRow;
        return this;
    }

	/**
	 * @param fieldName
	 *            Name of field to retrieve the value from.
	 * @return Object value of this field name, from the values or else from the criteria.
	 */
    public Object getFieldValue(Object fieldName) {
        Map valueSet = getValues();
        if (valueSet != null && valueSet.get(fieldName) != null) {
            return valueSet.get(fieldName);
        }
        return getCriteriaValue(fieldName);
    }

	/**
	 * @param fieldName
	 *            Field of the criteria to retrieve.
	 * @return Criteria value of this field name.
	 */
    public Object getCriteriaValue(Object fieldName) {
        AdvancedCriteria ac = getAdvancedCriteria();
        if (ac != null) {
            Object res = ac.getFieldValue((String) fieldName);
            if (res != null) {
                return res;
            }
        }
        Map criteria = getCriteria();
        if (criteria != null && criteria.get(fieldName) != null) {
            return criteria.get(fieldName);
        }
        return null;
    }

	/**
	 * Set a criteria value using a given field name.
	 * 
	 * @param fieldName
	 *            Name of the field to set the criteria value for.
	 * @param value
	 *            Value that will be set.
	 * @return Previous value of the field for simple criteria, otherwise null.
	 */
    public Object setCriteriaValue(String fieldName, Object value) {
        Object retValue = null;
        if (getIsAdvancedCriteria()) {
            // AND the new criterion with the existing criteria
            AdvancedCriteria ac = getAdvancedCriteria();
            SimpleCriterion newCriterion = new SimpleCriterion(fieldName, "equals", value);
            Criterion oldCriterion = ac.asCriterion();
            ac = new AdvancedCriteria(DefaultOperators.And, new Criterion[] { newCriterion, oldCriterion });
            setAdvancedCriteria(ac);
        } else {
            Map criteria = getCriteria();
            retValue = criteria.get(fieldName);
            criteria.put(fieldName, value);
            setCriteria(criteria);
        }
        return retValue;
    }

	/**
	 * Sets a value in the values map.  If there is no values map (and the operation is not an add
	 * or an update), the value is set in the criteria map instead.
	 * 
	 * @param fieldName
	 *            key to look for within the values.
	 * @param value
	 *            Value to be set
	 * @return this DSRequest so we can chain method calls.
	 */
    public DSRequest setFieldValue(Object fieldName, Object value) {
        Map valueSet = getValues();
        if (valueSet == null && (DataSource.isAdd(getOperationType()) || DataSource.isUpdate(getOperationType()))) {
            valueSet = new LinkedMap();
            setValues(valueSet);
        }

        // If there are values, the new value goes there.
        // Otherwise, it goes into the criteria.
        if (valueSet != null) {
            valueSet.put(fieldName, value);
        } else {
            Map criteria = getCriteria();
            if (criteria != null) {
                criteria.put(fieldName, value);
            }
        }
        return this;
    }

	/**
	 * @return The name of the DataSource this request operates on.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Determines the repository of the DataSource to use.
	 * 
	 * @return repo
	 */
	public String getRepo() {
		return repo;
	}

	/**
	 * Set a new dataSourceName for this DSRequest.
	 * 
	 * @param dataSourceName
	 *            New name to use for this DSRequest.
	 * @return The DSRequest object so we can chain method calls.
	 */
    public DSRequest setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    	DataSourceManager.free(ds);
    	ds = null;
        return this;
   }

    /**
     * Returns the DataSource used in this request, looking it up by name if needed.
     * 
     * @return DataSource used in this request.
     * @throws Exception
     *             If the data source cannot be found.
     */
    public DataSource getDataSource() throws Exception {
        if (ds == null && getDataSourceName() != null) {
        	if(getRepo() == null){
        		ds = DataSourceManager.getDataSource(getDataSourceName(), this);
        	}else{
        		ds = DataSource.forName(getDataSourceName(), getRepo(), this);
        	}
        }
        return ds;
    }

	/**
	 * Explicitly sets the DataSource this request is associated with.
	 * @return this DSRequest.
	 */
    public DSRequest setDataSource(DataSource ds){
    	if(this.ds != null){
    		DataSourceManager.freeDataSource(this.ds);
    	}
        this.ds = ds;
        dataSourceName = ds.getName();
        return this;
    }

    // VALIDATION //////////////////////////////////////////////////////////
	/**
	 * @return The current validation mode.
	 */
    public String getValidationMode() {
        return (String) requestData.get("validationMode");
    }

	/**
	 * Sets the validation mode.
	 * 
	 * @param validationMode
	 *            the validation mode
	 * @return The DSRequest object so we can chain method calls.
	 */
    public DSRequest setValidationMode(String validationMode) {
        requestData.put("validationMode", validationMode);
        return this;
    }

	/**
	 * Validates this request against its DataSource.
	 * @return ErrorReport - May be null.
	 * @throws Exception
	 *             On an error during execution.
	 */
    public ErrorReport validate() throws Exception {
        List l = DataSource.validateDSRequest(getDataSource(), this);
        if (l != null) {
            return (ErrorReport) l.get(0);
        }
        return null;
    }

    /**
     * Whether processing of this request has started.
     * 
     * @return the requestStarted flag
     */
	public boolean getRequestStarted(){ 
		return requestStarted; 
	}

    /**
	 * Sets whether processing of this request has started.  Once started, the join transaction
	 * setting can no longer be changed.
	 * 
	 * @param newValue
	 *            boolean.
	 * @return The DSRequest object so we can chain method calls.
	 */
    public DSRequest setRequestStarted(boolean newValue) {
       requestStarted = newValue;
       return this;
    }

    // BEFORE / AFTER CRITERIA //////////////////////////////////////////////////
	/**
	 * Criteria ANDed in front of this request's criteria when it executes.
	 * @param beforeCriteria simple or advanced criteria
	 * @return dsRequest.
	 */
    public DSRequest setBeforeCriteria(Map beforeCriteria) {
        this.beforeCriteria = beforeCriteria;
        return this;
    }

	/**
	 * Criteria ANDed after this request's criteria when it executes.
	 * @param afterCriteria simple or advanced criteria
	 * @return dsRequest.
	 */
    public DSRequest setAfterCriteria(Map afterCriteria) {
        this.afterCriteria = afterCriteria;
        return this;
    }

    /**
     * Combines the before and after criteria with the criteria of this request: simple criteria
     * are merged into simple criteria; otherwise all parts become clauses of one "and"
     * AdvancedCriteria, in the order before, request, after.
     */
    private DSRequest applyBeforeAndAfterCriteria() {
        if (beforeCriteria == null && afterCriteria == null) return this;
        List parts = new ArrayList();
        if (beforeCriteria != null && !beforeCriteria.isEmpty()) parts.add(beforeCriteria);
        Object raw = getRawCriteria();
        Map main = raw instanceof Map ? (Map) raw : (raw instanceof List && ((List) raw).size() == 1 ? (Map) ((List) raw).get(0) : null);
        if (main != null && !main.isEmpty()) parts.add(main);
        if (afterCriteria != null && !afterCriteria.isEmpty()) parts.add(afterCriteria);
        beforeCriteria = null;
        afterCriteria = null;
        if (parts.isEmpty()) return this;

        boolean anyAdvanced = false;
        Set keys = new HashSet();
        boolean keysClash = false;
        for (Iterator i = parts.iterator(); i.hasNext();) {
            Map part = (Map) i.next();
            if ("AdvancedCriteria".equals(part.get("_constructor"))) anyAdvanced = true;
            for (Iterator k = part.keySet().iterator(); k.hasNext();) {
                if (!keys.add(k.next())) keysClash = true;
            }
        }
        if (!anyAdvanced && !keysClash) {
            Map merged = new HashMap();
            for (Iterator i = parts.iterator(); i.hasNext();) merged.putAll((Map) i.next());
            setCriteria(merged);
            return this;
        }

        String operator = DefaultOperators.Equals.getID();
        if ("startsWith".equals(getTextMatchStyle())) {
            operator = DefaultOperators.StartsWith.getID();
        } else if ("substring".equals(getTextMatchStyle())) {
            operator = DefaultOperators.Contains.getID();
        }
        List clauses = new ArrayList();
        for (Iterator i = parts.iterator(); i.hasNext();) {
            Map part = (Map) i.next();
            if ("AdvancedCriteria".equals(part.get("_constructor"))) {
                clauses.add(part);
            } else {
                for (Iterator k = part.keySet().iterator(); k.hasNext();) {
                    Object key = k.next();
                    Map clause = new HashMap();
                    clause.put("fieldName", key);
                    clause.put("operator", operator);
                    clause.put("value", part.get(key));
                    clauses.add(clause);
                }
            }
        }
        Map combined = new HashMap();
        combined.put("_constructor", "AdvancedCriteria");
        combined.put("operator", DefaultOperators.And.getID());
        combined.put("criteria", clauses);
        setCriteria(combined);
        return this;
    }

    // GROUPING AND SUMMARIES //////////////////////////////////////////////////
	/**
	 * Sets the fields to group the results by.
	 * @param groupBy field names
	 * @return dsRequest.
	 */
    public DSRequest setGroupBy(List groupBy) {
        this.groupBy = groupBy;
        return this;
    }

	/**
	 * The fields to group the results by, as set or as sent by the client ("groupBy", a list or
	 * a comma-separated string); null when not grouping.
	 */
    public List getGroupBy() {
        if (groupBy == null) {
            Object param = getParameter("groupBy");
            if (param instanceof List) {
                groupBy = new ArrayList((List) param);
            } else if (param instanceof String && ((String) param).trim().length() > 0) {
                groupBy = new ArrayList();
                String[] names = ((String) param).split(",");
                for (int i = 0; i < names.length; i++) {
                    if (names[i].trim().length() > 0) groupBy.add(names[i].trim());
                }
            }
        }
        return groupBy;
    }

	/**
	 * Whether the results are grouped.
	 */
    public boolean isGroupBy() {
        List fields = getGroupBy();
        return fields != null && !fields.isEmpty();
    }

	/**
	 * Sets the summary function of each field (field name to a SummaryFunctionType or a
	 * function name such as "sum", "avg", "max", "min" or "count").
	 * @param summaryFunctions field name to function
	 * @return dsRequest.
	 */
    public DSRequest setSummaryFunctions(Map summaryFunctions) {
        this.summaryFunctions = summaryFunctions;
        return this;
    }

    private Map getSummaryFunctions() {
        if (summaryFunctions == null && getParameter("summaryFunctions") instanceof Map) {
            summaryFunctions = new LinkedMap((Map) getParameter("summaryFunctions"));
        }
        return summaryFunctions;
    }

	/**
	 * Whether this is a summary request: grouped, or with summary functions.
	 */
    public boolean isSummary() {
        Map functions = getSummaryFunctions();
        return isGroupBy() || (functions != null && !functions.isEmpty());
    }

	/**
	 * The fields that have a summary function; null when there are none.
	 */
    public List getSummaryFields() {
        Map functions = getSummaryFunctions();
        if (functions == null || functions.isEmpty()) return null;
        return new ArrayList(functions.keySet());
    }

	/**
	 * The fields a summary query selects: the groupBy fields followed by the fields that have a
	 * summary function; null when this is not a summary request.
	 */
    public List getGroupByFields() {
        if (!isSummary()) return null;
        List fields = new ArrayList();
        if (getGroupBy() != null) fields.addAll(getGroupBy());
        List summaryFields = getSummaryFields();
        if (summaryFields != null) {
            for (Iterator i = summaryFields.iterator(); i.hasNext();) {
                Object name = i.next();
                if (!fields.contains(name)) fields.add(name);
            }
        }
        return fields;
    }

	/**
	 * The SQL aggregate function of each summarized field (field name to "sum", "avg", "max",
	 * "min" or "count"); functions with no single SQL aggregate are left out with a warning.
	 * Null when there are no summary functions.
	 */
    public Map<String, String> getFieldFunctions() {
        Map functions = getSummaryFunctions();
        if (functions == null || functions.isEmpty()) return null;
        Map<String, String> result = new LinkedMap();
        for (Iterator i = functions.keySet().iterator(); i.hasNext();) {
            Object field = i.next();
            Object function = functions.get(field);
            if (function == null) continue;
            String name = (function instanceof Enum ? ((Enum) function).name() : function.toString()).trim().toLowerCase();
            if ("average".equals(name)) name = "avg";
            if ("sum".equals(name) || "avg".equals(name) || "max".equals(name) || "min".equals(name) || "count".equals(name)) {
                result.put(field.toString(), name);
            } else {
                log.warn("Summary function '" + function + "' for field '" + field + "' has no SQL aggregate - ignoring it");
            }
        }
        return result;
    }

    // TIMING //////////////////////////////////////////////////
    /** Marks the start or the end of a timed step of this request. */
    public enum TimingLogType { START, END }

	/**
	 * Records the start or end of a named step of this request (for example "query"); at the
	 * end, the elapsed time of the step is logged to the timing log.
	 * @param label the name of the step
	 * @param type START or END
	 * @return dsRequest.
	 */
    public DSRequest recordTimingData(String label, TimingLogType type) {
        long now = System.currentTimeMillis();
        if (type == TimingLogType.START) {
            timingStarts.put(label, Long.valueOf(now));
        } else {
            Long start = (Long) timingStarts.remove(label);
            if (start != null) {
                long elapsed = now - start.longValue();
                Logger timingLog = Logger.timing != null ? Logger.timing : log;
                timingLog.debug(getDataSourceName() + "." + getOperationType() + " - " + label + ": " + elapsed + "ms");
            }
        }
        return this;
    }

    // PERFORM CRUD //////////////////////////////////////////////////
	/**
	 * Executes this request: runs the security checks and DMI processing, fetches related values,
	 * applies outputs and export settings, exports to the filesystem and sends mail if configured.
	 * @return the DSResponse
	 * @throws Exception
	 *             On an error during execution.
	 */
   @SuppressWarnings("unchecked")
   public DSResponse execute() throws Exception {
      applyBeforeAndAfterCriteria();

      // Pick up any dynamic inclusions based on the criteria and value-sets provided.
      if (DataSource.isFetch(getOperationType())) {
    	  includeFrom = buildIncludeFromDefinitions(getDataSource(), true, null);
	   }

      if (!passesSecurityChecks()) {
         throw new SecurityException(securityFailureMessage);
      }

      // Return upload errors, if any, instead of executing.
     DSResponse dsResponse = null;

      if (getUploadedFiles() != null) {

         config.getInt("DSRequest.maxUploadFileSize", 0);

         for (Iterator i = getUploadedFiles().iterator(); i.hasNext();) {
            ISCFileItem file = (ISCFileItem) i.next();
            List errors = file.getErrors();
            if (errors != null) {
               dsResponse = new DSResponse(getDataSource());
               dsResponse.setErrors(errors);
               dsResponse.requestConnectionClose();
            }
         }
         if (dsResponse != null) {
            return dsResponse;
         }
      }
      
	   dsResponse = null;

      if(!beenThroughDMI){
         DeclarativeSecurity.performFieldLevelDSRequestChecks(this);
		
         if(rpc != null){
            rpc.applyEarlierResponseValues(this);
         }

         if ("update".equals(getOperationType()) || "add".equals(getOperationType())) {
            removeIllegalValues();
            hashFieldValues();
            populateModifierAndCreatorFields("add".equals(getOperationType())); 	// This should go after removeIllegalValues() so can not be faked by user

            // Put the uploaded InputStreams into the values for the DMI
            List files = getUploadedFiles();
            if (files != null) {
               for (Object f : files) {
                  ISCFileItem file = (ISCFileItem) f;
                  getValues().put(file.getFieldName(), file.getInputStream());
               }
            }
         }
		
         // Normalize criteria for advanced criteria operators
         if (getDataSource() != null) {
            setCriteria(getDataSource().normalizeAdvancedCriteria(getCriteria()));
         }

         trimCriteria();
         
         System.out.println("~~~~~~~~~~~~~走的DataSourceDMI.execute");
		 dsResponse = DataSourceDMI.execute(this,rpc,context);
      }
      if (dsResponse == null) {
         dsResponse = getApp().execute(this, context);
      }

      if(dsResponse != null){
         dsResponse.setOperationType(getOperationType());
      }

      if (DataSource.isFetch(getOperationType())) {
         fetchRelatedValues(dsResponse);
         applyManualFilterAndSort(dsResponse);
      }

      // Outputs declared on the operation binding.
      List outputColumns = null;
      Map operationBinding = null;

      DataSource ds = getDataSource();
      if (ds != null) {
         operationBinding = ds.getOperationBinding(getOperationType(), getOperationId());
      }

      if(operationBinding != null && operationBinding.get("outputs") != null){
         String outputString = (String)operationBinding.get("outputs");
         String[] outputArray = outputString.split(",");

         outputColumns = new ArrayList();
         for(int i = 0; i < outputArray.length; i++){
            outputColumns.add(outputArray[i].trim());
         }
      }

      if(!"loadSchema".equals(getOperationType())){

         // Apply client requested outputs.  If the server also specified outputs, the client
         // outputs must be a subset of them.
         if (outputs() != null) {
            if (outputColumns == null) {
               List fieldNames = ds.getFieldNames();
               boolean ok = true;
               outputColumns = new ArrayList();
               for (Iterator i = outputs.iterator(); i.hasNext();) {
                  String outputName = (String) i.next();

                  if (fieldNames.contains(outputName)) {
                     outputColumns.add(outputName);
                  } else if (IncludeFromDefinition.isDynamicInclusion(outputName)) {
                     IncludeFromDefinition work = new IncludeFromDefinition(outputName, this);
                     outputColumns.add(work.getThisFieldName());
                  } else {
                     ok = false;
                     break;
                  }
               }
               if (! ok) {
                  log.warn("The dsRequest contains a client-specified 'outputs' which contains a reference to a field that is not on this DataSource and is not a dynamic reference to a field on another DataSource.  Ignoring the client-specified value.");
                  outputColumns = null;
               }
            } else {
               if (outputColumns.containsAll(outputs())) {
                  outputColumns = outputs();
               } else {
                  log.warn("The dsRequest contains a client-specified 'outputs', but this is not a subset of the server-specified 'outputs' for this operation binding (" + getOperationId() + "). Ignoring the client-specified value.");
               }
            }
            consolidatedOutputs = outputColumns;
         }

         DeclarativeSecurity.applyCreatorOverridesToResultSet(dsResponse.getDataList(), this);
      }

      // Copy export settings from the operation binding
      if(operationBinding != null){
         if(operationBinding.containsKey("exportResults")){
            Boolean exportResults = (Boolean)operationBinding.get("exportResults");
            dsResponse.setExportResults(exportResults);
         }
         if(operationBinding.containsKey("exportFilename")){
            dsResponse.setExportFilename((String)operationBinding.get("exportFilename"));
         }
         if(operationBinding.containsKey("exportAs")){
            dsResponse.setExportAs((String)operationBinding.get("exportAs"));
         }
         if(operationBinding.containsKey("exportDelimiter")){
            dsResponse.setExportDelimiter((String)operationBinding.get("exportDelimiter"));
         }
         if(operationBinding.containsKey("exportTitleSeparatorChar")){
            dsResponse.setExportTitleSeparatorChar((String)operationBinding.get("exportTitleSeparatorChar"));
         }
         if (operationBinding.containsKey("lineBreakStyle")) {
            dsResponse.setLineBreakStyle((String) operationBinding.get("lineBreakStyle"));
         }
         if (operationBinding.containsKey("exportDisplay")) {
            dsResponse.setExportDisplay((String) operationBinding.get("exportDisplay"));
         }
         if(operationBinding.containsKey("exportHeader")){
            dsResponse.setExportHeader((String)operationBinding.get("exportHeader"));
         }
         if(operationBinding.containsKey("exportFooter")){
            dsResponse.setExportFooter((String)operationBinding.get("exportFooter"));
         }
         if(operationBinding.containsKey("exportFields")){
            Map map = (Map)operationBinding.get("exportFields");
            Object value = map.get(map.keySet().toArray()[0]);
            if(value instanceof List){
               dsResponse.setExportFields((List)value);
            }
         }
      }

      // Handle export to the filesystem
      if (getRPCManager() == null && shouldExportToFilesystem()) {

         copyExportSettingsToResponse(dsResponse);

         List data = new ArrayList();

         // This is the data we're going to write out in the export
         Iterator iterator = null;
         Object initData = dsResponse.getData();
         if (initData instanceof List) {
            data = (List) initData;
         } else if (initData instanceof Object[]) {
            Object[] arr = (Object[]) initData;
            for (int i = 0; i < arr.length; i++) {
               data.add(arr[i]);
            }
         } else if (initData instanceof Iterator) {
            iterator = (Iterator) initData;
         } else {
            data.add(initData);
         }


         Map fieldMap = getExportFieldTitles();
         // Whether the titles were supplied; if not, we build them.
         boolean receivedTitleMap = true;
         if (fieldMap == null) {
            fieldMap = new HashMap();
            receivedTitleMap = false;
         }

         DataSource ds1 = dsResponse.getDataSource() == null ? getDataSource() : dsResponse.getDataSource();

         // Prepare the fields
         List fieldNames = dsResponse.getExportFields();
         List finalFields = new ArrayList();
         if (fieldNames == null || fieldNames.isEmpty()) {
            fieldNames = ds1.getFieldNames();
         }

         String exportAs = dsResponse.getExportAs();
         if (exportAs != null){
           exportAs = exportAs.toLowerCase();
         }
         String lineBreakStyle = dsResponse.getLineBreakStyle();
         if (lineBreakStyle != null) {
           lineBreakStyle = lineBreakStyle.toLowerCase();
         }

         String separatorChar = dsResponse.getExportTitleSeparatorChar();

         for (int i = 0; i < fieldNames.size(); i++) {
            String fieldName = (String) fieldNames.get(i);

            String fieldTitle = fieldName;

            DSField field = ds1.getField(fieldName);
            if (field != null && !field.getBoolean("hidden")) {
               fieldTitle = field.getProperty("exportTitle") == null ? field.getTitle() : field.getProperty("exportTitle");
            }

            if ("xml".equals(exportAs)) {
               if (separatorChar == null) {
                  separatorChar = "";
               }

               if (fieldTitle == null) {
                  fieldTitle = fieldName;
               }

               fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
            }

            if (!receivedTitleMap) {
               fieldMap.put(fieldName, fieldTitle);
            }

            finalFields.add(fieldName);
         }

         Map settings = new LinkedMap();
         settings.put("exportAs", exportAs);
         settings.put("lineBreakStyle", lineBreakStyle);
         settings.put("exportDelimiter", dsResponse.getExportDelimiter());
         settings.put("dataSource", ds1);
         settings.put("exportFields", finalFields);
         settings.put("exportHeader", dsResponse.getExportHeader());
         settings.put("exportFooter", dsResponse.getExportFooter());

         DataExport de = DataExport.getDataExport(settings, this);

         String qname = config.getPath("export.location");
         if (qname == null) {
            qname = "";
         }

         if (!qname.endsWith("/") && qname.length() > 0) {
            qname += "/";
         }

         File exportBaseDir = new File(qname.length() == 0 ? "." : qname).getCanonicalFile();

         qname += dsResponse.getExportPath();
         if (!qname.endsWith("/") && qname.length() > 0) {
            qname += "/";
         }

         qname += dsResponse.getExportFilename();

         File exportFile = new File(qname).getCanonicalFile();
         if (!exportFile.toPath().startsWith(exportBaseDir.toPath()) || exportFile.equals(exportBaseDir)) {
            throw new SecurityException("Export file '" + qname + "' is outside the export location");
         }

         OutputStream os = new BufferedOutputStream(new FileOutputStream(exportFile));

         if (iterator == null) {
            iterator = data.iterator();
         }

         try {
            de.exportResultSet(iterator, fieldMap, os);
         } finally {
            os.close();
         }
      }

      // Send any mail configured for this operation binding, once per request.
      if (operationBinding != null && operationBinding.get("mail") != null && beenThroughMailProcessing == false) {

         beenThroughMailProcessing = true;

         List mailDefs;
         if (!(operationBinding.get("mail") instanceof List)) {
            mailDefs = new ArrayList();
            mailDefs.add(operationBinding.get("mail"));
         } else {
            mailDefs = (List) operationBinding.get("mail");
         }
         for (Iterator i = mailDefs.iterator(); i.hasNext();) {
            Map mail = (Map) i.next();

            Object responseData = dsResponse.getData();

            // A messageData expression replaces the response data as the mail data
            String msgData = (String) mail.get("messageData");
            if (msgData != null) {
               responseData = Velocity.evaluate(msgData, Velocity.getStandardContextMap(this));
            }

            List data = null;

            // "multiple" set to false means only a single e-mail is sent, for the first record.
            if (mail.get("multiple") != null) {
               Boolean multiple = (Boolean) mail.get("multiple");
               if (!multiple) {
                  data = new ArrayList();
                  if (responseData instanceof List) {
                     // an empty result sends no mail
                     if (!((List) responseData).isEmpty()) data.add(((List) responseData).get(0));
                  } else {
                     data.add(responseData);
                  }
               }
            }
            // Otherwise one e-mail per record.
            if (data == null) {
               if (responseData instanceof List) {
                  data = (List) responseData;
               } else {
                  data = new ArrayList();
                  if (responseData != null) {
                     data.add(responseData);
                  }
               }
            }

            String messageTemplate = (String) mail.get("messageTemplate");
            String templateFile = (String) mail.get("templateFile");
            if (templateFile == null && messageTemplate == null) {
               log.warn("DataSource " + getDataSourceName() + ", operation " + operationBinding.get("operationId") + ": A <mail> defiition is given, but it does not provide " + "a templateFile property or a <messageTemplate> element. " + "One of these is required - it will form the body of the " + "email.");
               continue;
            } else if (templateFile != null && messageTemplate != null) {
               log.warn("DataSource " + getDataSourceName() + ", operation " + operationBinding.get("operationId") + ": The <mail> defiition for this operation provides both " + "a templateFile property and a <messageTemplate> element. " + "Only one of these is allowed - ignoring the templateFile " + "property.");
            }

            Object nextItem;
            for (Iterator j = data.iterator(); j.hasNext();) {
               nextItem = j.next();
               Map item;
               if (nextItem instanceof Map) {
                  item = new HashMap((Map) nextItem);
               } else if (nextItem instanceof JSONFilter) {
                  nextItem = ((JSONFilter) nextItem).getObj();
                  if (nextItem instanceof Map) {
                     item = new HashMap((Map) nextItem);
                  } else {
                     log.warn("Encountered non-Map object [" + nextItem + "] while " + "processing email definitions");
                     continue;
                  }
               } else {
                  log.warn("Encountered non-Map object [" + nextItem + "] while " + "processing email definitions");
                  continue;
               }

               TemplatedMailMessage msg = new TemplatedMailMessage();

               if (mail.get("from") != null) {
                  msg.setFrom((String) mail.get("from"));
               }

               if (mail.get("replyTo") != null) {
                  msg.setReplyTo((String) mail.get("replyTo"));
               }

               if (mail.get("to") != null) {
                  msg.addRecipients((String) mail.get("to"), Message.RecipientType.TO);
               }

               if (mail.get("cc") != null) {
                  msg.addRecipients((String) mail.get("cc"), Message.RecipientType.CC);
               }

               if (mail.get("bcc") != null) {
                  msg.addRecipients((String) mail.get("bcc"), Message.RecipientType.BCC);
               }

               if (mail.get("subject") != null) {
                  msg.setSubject((String) mail.get("subject"));
               }

               Map contextMap = DataTools.mapMerge(Velocity.getStandardContextMap(this), item);
               msg.setContextMap(contextMap);
               msg.setMessageTemplate(messageTemplate);
               msg.setTemplateFile(templateFile);

               msg.buildMessage((Map) new HashMap(), (String) null);
               try {
                  msg.send();
               } catch (Exception e) {
                  log.warn(e);
                  e.printStackTrace();
               }
            }
         }
      }
      DSResponse dsresponse = dsResponse;

      // Release resources unless the caller manages them.
      if (getFreeOnExecute()) {
         freeResources();
         if (rpc != null) {
            rpc.freeDataSources();
         }
      }

      return dsresponse;
   }

	/**
	 * Unless multi-updates are allowed, restrict the criteria of remove, update and replace
	 * operations to the primary keys.
	 * 
	 * @return the dsRequest.
	 * @throws Exception for failure of subsetMap.
	 */
	private DSRequest trimCriteria() throws Exception {

		String opType = getOperationType();
		if (!this.getAllowMultiUpdate() && (DataSource.isRemove(opType) || DataSource.isUpdate(opType) || "replace".equals(opType))) {

			setCriteria(DataTools.subsetMap(getCriteria(), getDataSource().getPrimaryKeys()));
		}
		return this;
	}

	/**
	 * Copy the export settings of this request to the DSResponse where the response does not set them.
	 * 
	 * @param dsResponse
	 *            The DSResponse object.
	 * @return dsRequest.
	 */
	public DSRequest copyExportSettingsToResponse(DSResponse dsResponse) {

		dsResponse.setExportResults(getExportResults());

		if (dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs())) {
			dsResponse.setExportAs(getExportAs());
		}
		if (dsResponse.getExportFilename() == null || "".equals(dsResponse.getExportFilename())) {
			dsResponse.setExportFilename(getExportFilename());
		}
		if (dsResponse.getExportPath() == null || "".equals(dsResponse.getExportPath())) {
			dsResponse.setExportPath(getExportPath());
		}
		if (dsResponse.getExportDelimiter() == null || "".equals(dsResponse.getExportDelimiter())) {
			dsResponse.setExportDelimiter(getExportDelimiter());
		}
		if (dsResponse.getExportDisplay() == null || "".equals(dsResponse.getExportDisplay())) {
			dsResponse.setExportDisplay(getExportDisplay());
		}
		if (dsResponse.getLineBreakStyle() == null || "".equals(dsResponse.getLineBreakStyle())) {
			dsResponse.setLineBreakStyle(getLineBreakStyle());
		}

		if (dsResponse.getExportFields() == null || dsResponse.getExportFields().isEmpty()) {
			dsResponse.setExportFields(getExportFields());
		}
		if (dsResponse.getExportFieldTitles() == null || dsResponse.getExportFieldTitles().isEmpty()) {
			dsResponse.setExportFieldTitles(getExportFieldTitles());
		}
		if (dsResponse.getExportHeader() == null || dsResponse.getExportHeader().length() == 0) {
			dsResponse.setExportHeader(getExportHeader());
		}
		if (dsResponse.getExportFooter() == null || dsResponse.getExportFooter().length() == 0) {
			dsResponse.setExportFooter(getExportFooter());
		}
		if (dsResponse.getExportTitleSeparatorChar() == null) {
			dsResponse.setExportTitleSeparatorChar(getExportTitleSeparatorChar());
		}
		if (dsResponse.shouldExportToClient() == null) {
			dsResponse.setExportToClient(shouldExportToClient());
		}
		if (dsResponse.shouldExportToFilesystem() == null) {
			dsResponse.setExportToFilesystem(shouldExportToFilesystem());
		}

		return this;
	}

	/**
	 * Adds a variable to the template context of this request.
	 * 
	 * @param name
	 *            The context variable name.
	 * @param value
	 *            Value to associate with that name.
	 * @return this DSRequest so we can chain method calls.
	 */
	public DSRequest addToTemplateContext(String name, Object value){
		templateContext.put(name, value);
		return this;
   }

	/**
	 * Returns the template context of this request.
	 * 
	 * @return the template context map.
	 */
    public Map getTemplateContext() {
	      return templateContext;
    }

    // CLEANUP ////////////////////////////////////////////////////
    /**
     * Frees resources if they have not been freed yet.
     * @throws Throwable
     *             in case of failure.
     */
    @Override
    public void finalize() throws Throwable {
        if (!resourcesFreed) {
            freeResources();
        }
    }

    // Application specific stuff. //////////////////////////////////////////////////

    /**
     * Look up the ID of the application associated with this request.
     * @return The ID of the application associated with this request.
     */
    public String getAppID() {
        return (String) getParameter("appID");
    }
    

    /**
     * Allows this DSRequest to be bound to a different application.
     * @param appID The ID of the new application.
     * @return a reference to this DSRequest.
     */
    public DSRequest setAppID(String appID) {
        setParameter("appID", appID);
        app = null;
        return this;
    }

    /**
     * Get the application associated with the current request, looking it up by appID if needed.
     * @return the current AppBase object.
     * @throws Exception
     *             on failure.
     */
    public AppBase getApp() throws Exception {
        System.out.println("进入app");
        if (app == null) {
            System.out.println("进入app2");
            app = AppBase.findByAppID(getAppID());
        }
        return app;
    }

    /** 
     * allow the caller to set the allowMultiUpdate flag for executing more than one update.
     * @param newValue the new Value
     * @return this, so further calls can be chained
     */
    public DSRequest setAllowMultiUpdate(boolean newValue) {
        _allowMultiUpdate = newValue;
        return this;
    }

    public boolean getAllowMultiUpdate() {
        // If it was configured in a binding then use that instead of whatever was set by the method.
        Map opBinding = null;
        try {
            opBinding = getDataSource().getOperationBinding(getOperationType(), getOperationId());
        } catch (Exception e) {
            // no operation binding available
        }
        if(opBinding != null) {
           Boolean  multiUpdate = (Boolean)opBinding.get("allowMultiUpdate");
           if(multiUpdate != null){
              return multiUpdate.booleanValue();
           }
        }
        return _allowMultiUpdate;
    }

    /**
     * Returns the constraints for the current user on this specific operation, if any.
     * A null value means that no constraints apply.
     * 
     * @return the list of constraints.
     */
    public Object constraints() {
        return constraints;
    }

    /**
     * Adds constraints to the existing constraints (if any) as a disjunction.
     * Adding "*" removes all constraints.
     * 
     * @param obj
     *            item or list of items to add to the constraints.
     * @return this DSRequest.
     */
    public DSRequest addConstraints(Object obj) {
        if (obj == null) {
            return this;
        }

        if (constraints == null) {
            constraints = new ArrayList();
        }
        // "*" allows everything
        List newConstraints = DataTools.makeListIfSingle(obj);
        if (newConstraints.contains("*")) {
            constraints = null;
            return this;
        }

        DataTools.addDisjunctionToSet((List) constraints, newConstraints);
        return this;
    }

    /**
     * Returns the outputs for this DSRequest, or null if none are set.
     * 
     * @return the outputs for this DSRequest, or null if none are set.
     */
    public List getOutputs() {
        return outputs;
    }
    
    /**
     * Return the outputs of this request, or null if there are none.
     * @return current assigned outputs, or null
     */
    public List outputs() {
        return outputs;
    }

    /**
	 * Sets outputs to the specified List.
	 * 
	 * @param outputs
	 *            List of outputs
	 * @return dsRequest.
	 */
    public DSRequest setOutputs(List outputs) {
        this.outputs = outputs;
        return this;
    }

    /**
     * Adds one or more outputs.  Adding "*" clears the outputs, so the whole record is returned.
     * @param obj Object representing the output(s) to add.
     * @return this DSRequest object so we can chain method calls.
     */
    public DSRequest addOutputs(Object obj) {
        if (obj == null) {
            return this;
        }

        if (outputs == null) {
            outputs = new ArrayList();
        }

        List addedOutputs = DataTools.makeListIfSingle(obj);
        if (addedOutputs.contains("*")) {
            outputs = null;
            return this;
        }

        DataTools.addDisjunctionToSet(outputs, addedOutputs);

        return this;
    }
    
	/**
	 * Builds (once) the additional pseudo DSFields described by the "additionalOutputs" parameter,
	 * a comma-separated list of "name:includeFrom" entries.
	 * 
	 * @return the additional DSFields
	 */
    public List getAdditionalOutputs() {
    	if (additionalOutputs == null) {
	    	additionalOutputs = new ArrayList();
	
	    	String additionalOutputsString = (String) getParameter("additionalOutputs");
	    	if (additionalOutputsString != null) {
	    		String additionalOutputsList[] = additionalOutputsString.split(",");
	    		for (String singleAdditionalOutput : additionalOutputsList) {
	    			if (singleAdditionalOutput.contains(":")) {
	    				String properties[] = singleAdditionalOutput.split(":");
	    				Map fieldData = new HashMap(); 
				        fieldData.put("includeFrom", properties[1]);
				        if (properties[0] !=null && !properties[0].trim().equals("")) {
				        	fieldData.put("name", properties[0]);
				        } else if (properties[1].contains(".")) {
				        	fieldData.put("name", (properties[1].substring(properties[1].lastIndexOf(".") + 1)));
				        } else {
				        	fieldData.put("name", properties[1]);
				        }
				        fieldData.put("type","text");
				        				        
				        additionalOutputs.add(new DSField(fieldData));
	    			}
				}
			}
    	}
    	return additionalOutputs;
    }

	/**
	 * Returns the configuration of this operation.
	 * 
	 * @return Map of config information
	 */
    public Map operationConfig() {
	    return operationConfig;
   }

   /** 
	* Add or replace the config attributes used to describe the configuration of this operation.
	* 
	* @param operationConfig operation config attributes.
	* @return this, so further calls can be chained
	*/
   public DSRequest setOperationConfig(Map operationConfig) {
	   this.operationConfig = operationConfig;
	   return this;
   }

   /**
	* Returns the config attributes used to describe the configuration of this operation.
	* 
	* @return a Map containing the operationConfig properties for this request.
	*/
   public Map getOperationConfig() {
      return operationConfig;
   }
   /**
    * Convenience method to get the specified property from the operationConfig setting for this DSRequest.
    * 
    * @param property
    *            Property who's value we want to get.
    * @return The value of the property in the operationConfig for this DSRequest or null if no property with that name
    *         exists.
    */
   public Object getOperationProperty(String property) {

		if (operationConfig == null || property == null) {
			return null;
		} else {
			return operationConfig.get(property);
		}
	}
	
	public Object getOperationProperty(String property, Object defaultValue) {
		Object value = getOperationProperty(property);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Convenience method to set the specified property in the operationConfig of this DSRequest.
	 * 
	 * @param property
	 *            Property who's value we want to set.
	 * @param value
	 *            Value of operationConfig to set.
	 * @return a reference to this DSRequest.
	 */
	public DSRequest setOperationProperty(String property, Object value) {

		if (operationConfig == null) {
			operationConfig = new HashMap();
		}
		
		if (property != null) {
			operationConfig.put(property, value);
		}

		return this;
	}
    /**
     * Returns whether the cache should be invalidated for this request.
     * @return the forceInvalidateCache flag
     */
    public boolean forceInvalidateCache() {
        return forceInvalidateCache;
    }

    /**
     * Sets whether the cache should be invalidated for this request.
     * @param value The new value.
     * @return the dsRequest.
     */
    public DSRequest forceInvalidateCache(boolean value) {
        forceInvalidateCache = value;
        return this;
    }

    /**
     * Replaces the values with validated values, keeping the original values as the unvalidated values.
     * Only the first call has an effect.
     * @param values The validated values.
     * @return The DSRequest object so we can chain method calls.
     */
    public DSRequest setValidatedValues(Object values) {
        if (requestData.containsKey("_unvalidatedValues")) {
            log.warn("setValidatedValues called more than once for this DSRequest object");
            return this;
        }
        requestData.put("_unvalidatedValues", getRawValues());
        setValues(values);
        return this;
    }

    /**
     * Get the unvalidated values for this DSRequest, i.e. the values before setValidatedValues was called.
     * If setValidatedValues has not been called, the raw values are returned.
     * @return the unvalidated values for this request.
     */
    public Object getUnvalidatedValues() {
        if (requestData.containsKey("_unvalidatedValues")) {
            return requestData.get("_unvalidatedValues");
        }

        return getRawValues();
    }

    /**
     * Get the flag exportResults.
     * @return whether to export results
     */
    public boolean getExportResults() {
        if (getParameter("exportResults") == null) {
            return false;
        }
        return ((Boolean) getParameter("exportResults")).booleanValue();
    }
    /**
     * Set the flag exportResults; null is treated as false.
     * 
     * @param exportResults
     *            whether to export results
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportResults(Boolean exportResults) {

        if (exportResults == null) {
            exportResults = Boolean.FALSE;
        }

        setParameter("exportResults", exportResults);
        return this;
    }

    /**
     * @param exportResults
     *            whether to export results
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportResults(boolean exportResults) {
        setParameter("exportResults", new Boolean(exportResults));
        return this;
    }

    /**
     *
     * Get the exportAs parameter.
     * @return returns exportAs parameter
     */
    public String getExportAs() {
        return (String) getParameter("exportAs");
    }
    /**
     * Set the exportAs parameter.
     * 
     * @param exportAs
     *            exportAs parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportAs(String exportAs) {
        setParameter("exportAs", exportAs);
        return this;
    }

    /**
     * Get the exportDelimiter parameter.
     * @return returns exportDelimiter parameter
     */
    public String getExportDelimiter() {
        return (String) getParameter("exportDelimiter");
    }

    /**
     * Set the exportDelimiter parameter.
     * @param exportDelimiter exportDelimiter parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportDelimiter(String exportDelimiter) {
        setParameter("exportDelimiter", exportDelimiter);
        return this;
    }

    /**
     * Get the exportTitleSeparatorChar parameter.
     * @return returns exportTitleSeparatorChar parameter
     */
    public String getExportTitleSeparatorChar() {
        return (String) getParameter("exportTitleSeparatorChar");
    }

    /**
     * Set the exportTitleSeparatorChar parameter.
     * @param exportTitleSeparatorChar exportTitleSeparatorChar parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
        setParameter("exportTitleSeparatorChar", exportTitleSeparatorChar);
        return this;
    }

    /**
     * Get the exportFilename parameter.
     * @return returns exportFilename parameter
     */
    public String getExportFilename() {
        return (String) getParameter("exportFilename");
    }

    /**
     * Set the exportFilename parameter.
     * @param exportFilename exportFilename parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportFilename(String exportFilename) {
        setParameter("exportFilename", exportFilename);
        return this;
    }

    /**
     * Get the exportPath parameter.
     * @return returns exportPath parameter
     */
    public String getExportPath() {
        return (String) getParameter("exportPath");
    }

    /**
     * Set the exportPath parameter.
     * @param exportPath exportPath parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportPath(String exportPath) {
        setParameter("exportPath", exportPath);
        return this;
    }

    /**
     * Get the exportDisplay parameter.
     * @return returns exportDisplay parameter
     */
    public String getExportDisplay() {
        return (String) getParameter("exportDisplay");
    }

    /**
     * Set the exportDisplay parameter.
     * @param exportDisplay exportDisplay parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportDisplay(String exportDisplay) {
        setParameter("exportDisplay", exportDisplay);
        return this;
    }
    /**
     * Get the lineBreakStyle parameter.
     * @return returns lineBreakStyle parameter
     */
    public String getLineBreakStyle() {
        return (String) getParameter("lineBreakStyle");
    }

    /**
     * Set the lineBreakStyle parameter.
     * @param lineBreakStyle lineBreakStyle parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setLineBreakStyle(String lineBreakStyle) {
        setParameter("lineBreakStyle", lineBreakStyle);
        return this;
    }

    /**
     * Get the exportFields parameter.
     * @return returns exportFields parameter
     */
    public List getExportFields() {
        return (List) getParameter("exportFields");
    }

    /**
     * Set the exportFields parameter.
     * @param exportFields exportFields parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportFields(List exportFields) {
        setParameter("exportFields", exportFields);
        return this;
    }

    /**
     * Get the exportFieldTitles parameter.
     * @return returns exportFieldTitles parameter
     */
    public Map getExportFieldTitles() {
        return (Map) getParameter("exportFieldTitles");
    }

    public DSRequest setExportFieldTitles(Map exportFieldTitles) {
        setParameter("exportFieldTitles", exportFieldTitles);
        return this;
    }

    /**
     * Get the exportHeader parameter.
     * @return returns exportHeader parameter
     */
    public String getExportHeader() {
        return (String) getParameter("exportHeader");
    }

    /**
     * Set the exportHeader parameter.
     * 
     * @param exportHeader
     *            exportHeader parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportHeader(String exportHeader) {
        setParameter("exportHeader", exportHeader);
        return this;
    }

    /**
     * Get the exportFooter parameter.
     * @return returns exportFooter parameter
     */
    public String getExportFooter() {
        return (String) getParameter("exportFooter");
    }

    /**
     * Set the exportFooter parameter.
     * 
     * @param exportFooter
     *            exportFooter parameter
     * @return DSRequest object for chaining method calls
     */
    public DSRequest setExportFooter(String exportFooter) {
        setParameter("exportFooter", exportFooter);
        return this;
    }

    /**
     * @param streamResults
     *            boolean
     * @return This DSRequest object so commands may be chained
     */
    public DSRequest setStreamResults(boolean streamResults) {
        setParameter("streamResults", streamResults);
        return this;
    }

    /**
     * Test if results should be streamed.
     * @return boolean, false by default.
     */
    public boolean shouldStreamResults() {
        return DataTools.asBoolean(getParameter("streamResults"), false);
    }

    /**
     * Sets whether an export should be written to the filesystem.
     * @param exportToFilesystem
     *            boolean
     * @return This DSRequest object so commands may be chained
     */
    public DSRequest setExportToFilesystem(boolean exportToFilesystem) {
        setParameter("exportToFilesystem", exportToFilesystem);
        return this;
    }

    /**
     * Test if results should be exported to the filesystem.
     * @return boolean, false by default.
     */
    public boolean shouldExportToFilesystem() {
        return DataTools.asBoolean(getParameter("exportToFilesystem"), false);
    }

    /**
     * Sets whether an export should be sent to the client.
     * @param exportToClient
     *            boolean
     * @return This DSRequest object so commands may be chained
     */
    public DSRequest setExportToClient(boolean exportToClient) {
        setParameter("exportToClient", exportToClient);
        return this;
    }

    /**
     * Determine whether to send the export to the client.
     * @return boolean, true by default.
     */
    public boolean shouldExportToClient() {
        return DataTools.asBoolean(getParameter("exportToClient"), true);
    }

    /**
     * Whether this is a RESTful operation.
     * @return returns boolean.
     */
    public Boolean getREST() {
       return Boolean.TRUE.equals((Boolean) getParameter("REST"));
    }

    /**
     * Sets whether this is a RESTful operation.
     * @param isREST - set boolean if this is a RESTful operation.
     * @return DSRequest instance.
     */
    public DSRequest setREST(Boolean isREST) {
        setParameter("REST", isREST);
        return this;
    }

    /**
     * Format of the data sent to the server.
     * @return String value data type.
     */
    public String getDataFormat() {
        return (String) getParameter("dataFormat");
    }

    /**
     * Sets the format in which data is being sent to the server via a request.
     * @param dataFormat -  String indicating the data format.
     * Accepted values: xml, json
     * @return DSRequest instance.
     */
    public DSRequest setDataFormat(String dataFormat) {
       if ("xml".equalsIgnoreCase(dataFormat) || "json".equalsIgnoreCase(dataFormat)) {
            setParameter("dataFormat", dataFormat.toLowerCase());
        } else {
            throw new IllegalArgumentException("Accepted values: xml, json. Passed value:" + dataFormat);
        }
        return this;
    }

    /**
     * Whether to wrap the JSON response object
     * @return returns wrap JSON responses.
     */
    public Boolean getWrapJSONResponses() {
       return Boolean.TRUE.equals(getParameter("wrapJSONResponses"));
    }

    /**
     * Whether to wrap the JSON response object
     * @param wrapJSONResponses - boolean to determine is JSON Response objects need to be wrapped.
     * @return DSRequest instance.
     */
    public DSRequest setWrapJSONResponses(Boolean wrapJSONResponses) {
        setParameter("wrapJSONResponses", wrapJSONResponses);
        return this;
    }

    /**
     * The prefix to accompany a JSON response.
     * @return String value of the prefix.
     */
    public String getJsonPrefix() {
       return (String) getParameter("jsonPrefix");
    }

    /**
     * The prefix to accompany a JSON response.
     * @param jsonPrefix - string value of the JSON prefix.
     * @return DSRequest instance.
     */
    public DSRequest setJsonPrefix(String jsonPrefix) {
        setParameter("jsonPrefix", jsonPrefix);
        return this;
    }

    /**
     * The suffix to accompany a JSON response.
     * @return String value of the suffix.
     */
    public String getJsonSuffix() {
        return (String) getParameter("jsonSuffix");
    }

    /**
     * The suffix of a JSON response.
     * @param jsonSuffix - string value of the JSON suffix.
     * @return DSRequest instance.
     */
    public DSRequest setJsonSuffix(String jsonSuffix) {
        setParameter("jsonSuffix", jsonSuffix);
        return this;
    }

    //ACCESS CONTROL //////////////////////////////////////////////////

	/**
	 * Runs the declarative security checks for this request.
	 * 
	 * @return whether security checks passed
	 * @throws Exception
	 *             if security checks fail
	 */
	boolean passesSecurityChecks() throws Exception {
        return passesSecurityChecks(null, null);
    }

	/**
	 * Runs the declarative security checks for this request.
	 * 
	 * @param ds
	 *            Optional DataSource to check.
	 * @param fieldName
	 *            Optional parameter whose value is the field name.
	 * @return whether security checks passed
	 * @throws Exception
	 *             if security checks fail
	 */
	boolean passesSecurityChecks(DataSource ds, String fieldName) throws Exception {
        return DeclarativeSecurity.dsRequestPassesSecurityChecks(this, ds, fieldName);
    }

	/**
	 * Runs the security checks for the related dataSources of included fields.
	 * @param ds DataSource whose included fields are checked.
	 * @param fieldName Optional field whose includeFrom definitions are checked; if null,
	 * the includeFrom definitions of this request are used.
	 * @return boolean status whether the checks are passed or failed.
	 * @throws Exception on failure
	 */
	boolean checkRelatedSecurity(DataSource ds, String fieldName) throws Exception {

        List includeFromList = null;
        if (fieldName != null) {
            includeFromList = buildIncludeFromDefinitions(ds, false, fieldName);
        } else {
            includeFromList = includeFrom;
        }

        for (Iterator i = includeFromList.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();

            if (incFrom.getDataSource() != null) {

				if (!passesSecurityChecks(incFrom.getDataSource(), incFrom.getIncludedFieldName())) {
					securityFailureMessage = "Security check on related DataSource '" + ds.getName()
							+ "', required for included field '" + incFrom.getThisFieldName()
							+ "', failed.  Failure message is: \"" + securityFailureMessage + "\"";
					return false;
				} else if (!checkedDataSources.contains(incFrom.getDataSourceName())) {
					checkedDataSources.add(incFrom.getDataSourceName());
				}
			}
        }
        return true;
     }

	private List droppedFields;

    /**
     * Removes a field from the criteria (for fetches, recording it as dropped) or from the values.
     * @param fieldName  The name of the field to remove.
     * @param isFetch    Whether to remove the field from the criteria rather than the values.
     * @return this DSRequest
     */
	 public DSRequest removeField(String fieldName, boolean isFetch) {
	
        if (isFetch) {
            if (droppedFields == null) {
               droppedFields = new ArrayList();
            }
            if (!droppedFields.contains(fieldName)) {
               droppedFields.add(fieldName);
            }

	         getCriteria(false).remove(fieldName);
		} else {
	         getValues(false).remove(fieldName);
		}

		return this;
	}

    /**
     * Whether the user is authenticated, as reported by the RPCManager.
     * @return true if there is no RPCManager.
     */
    public Boolean getAuthenticated() {
        if (rpc != null) {
            return rpc.getAuthenticated();
        }
        return new Boolean(true); // Without an RPCManager the request is treated as authenticated
    }

	/**
	 * Get the roles for this user from the RPCManager.
	 * @return set of roles for this user; "*" if there is no RPCManager.
	 */
    public List getUserRoles() {
        if (rpc != null) {
            return rpc.getUserRoles();
        }

        ArrayList rtn = new ArrayList();
        rtn.add("*");
        return rtn;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the user id of this request.
     * @param userId the new user Id.
     * @return dsRequest with new user Id.
     */
    public DSRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

	/**
	 * Checks whether the current user is in the given roles.  The user's roles come from the RPCManager,
	 * or, if those are not available, from the servlet request.  A configured superuser role always passes.
	 * Depending on "authentication.requireAllRoles", one or all of the roles are required.
	 * 
	 * @param roles
	 *            Comma-delimited list of roles to check user against.
	 * @param req
	 *            ServletRequest object used to check the container's user roles.
	 * @return true if the current user is in role.
	 */
	public boolean isUserInRole(String roles, HttpServletRequest req) {
        if (rpc == null) {
            return true;
        }

        List userRoles = getUserRoles();
        if (userRoles == null && req == null) {
            return false;
        }

        String superUserRole = config.getString("authentication.superuserRole");
        if (superUserRole == null || superUserRole.equals("")) {
            // no superuser role configured
        } else {
            superUserRole = superUserRole.trim();
            if (userRoles == null) {
                if (req.isUserInRole(superUserRole)) {
                    return true;
                }
            } else {
                if (userRoles.contains(superUserRole)) {
                    return true;
                }
            }
        }

        boolean requireAllRoles = config.getBoolean("authentication.requireAllRoles", Boolean.FALSE);
        List rolesList = DataTools.commaSeparatedStringToList(roles);

        for (Iterator i = rolesList.iterator(); i.hasNext();) {
            boolean inRole;
            String role = (String) i.next();

            if (userRoles != null) {
                inRole = userRoles.contains(role);
            } else {
                inRole = req.isUserInRole(role);
            }

            if (!requireAllRoles) {
                // Just need one match
                if (inRole) {
                    return true;
                }
            } else {
                // all roles are required
                if (!inRole) {
                    return false;
                }
            }
        }

        return requireAllRoles;
	}

    /**
     * Binds this request to the RPCManager and its context without marking it as a client request.
     * @param rpc The RPCManager to inherit from.
     * @return This DSRequest so we can chain method calls.
     */
    public DSRequest inheritTemplateContext(RPCManager rpc) {
       this.rpc = rpc;
       context = rpc == null ? null : rpc.getContext();
       isClientRequest = false;

       return this;
    }

    /**
	 * Returns the RPCManager this request is bound to
	 * @return rpc
	 */
	public RPCManager getRPCManager() {
		return rpc;
	}

    /**
	 * Returns the HttpServletRequest this request is bound to
	 * @return request
	 */
	public HttpServletRequest getHttpServletRequest() {
		return context!=null ? context.request : null;
	}

	/**
	 * Returns the ServletContext this request is bound to.
	 * @return server servlet context
	 */
	public ServletContext getServletContext() {
		return context!=null ? context.servletContext : null;
	}

	/**
	 * Bind this request to the specified RPCManager.
	 * @param rpc The RPCManager to attach this request to.
	 * @return this DSRequest object so we can chain method calls.
	 */
	public DSRequest setRPCManager(RPCManager rpc){
		this.rpc = rpc;

		if (rpc != null) {
			context = rpc.getContext();
			isClientRequest = true;
			rpc.addAssociatedRequest(this);
		} else {
			isClientRequest = false;
		}
		return this;
	}

	/**
	* Bind this DSRequest to the specified RequestContext.
	* @param context The servlet request context to use.
	* @return this DSRequest object so we can chain method calls.
	 */
	public DSRequest setRequestContext(RequestContext context) {
		this.context = context;
		return this;
	}

	/**
	 * Same as {@link #setRequestContext(RequestContext)}.
	 * @param context The servlet request context to use.
	 * @return this DSRequest object so we can chain method calls.
	 */
	public DSRequest setContext(RequestContext context) {
		return setRequestContext(context);
	}

    /**
     * Returns a per-request attribute.
     * @param key The name of the attribute to look-up
     * @return The currently bound attribute Object
     */
	public Object getAttribute(String key) {
		return attributes.get(key);
   }

	/**
	 * Get the names of the attributes of this DSRequest.
	 * 
	 * @return All attribute names of this DSRequest.
	 */
	public Iterator getAttributeNames() {
      return attributes.keySet().iterator();
   }

	/**
	 * Sets a per-request attribute.
	 * 
	 * @param key
	 *            Name of the attribute whose value you want to set.
	 * @param value
	 *            Value of the attribute to set.
	 * @return DSRequest our DSRequest value.
	 */
	public DSRequest setAttribute(String key, Object value) {
      attributes.put(key, value);
      return this;
   }

   /**
	 * Removes an pre-existing attribute.
	 * 
	 * @param key
	 *            Name of the attribute to remove.
	 * @return DSRequest our DSRequest value.
	 */
	public DSRequest removeAttribute(String key) {
      attributes.remove(key);
      return this;
   }

    /**
     * For fields declaring "storeWithHash", replaces the value with its hash using that algorithm.
     * @return dsRequest
     * @throws Exception
     *             On failure to get fields from dataSource.
     */
    private DSRequest hashFieldValues() throws Exception {
        if (getDataSource() == null) return this;

        List fields = getDataSource().getFields();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            DSField field = (DSField) i.next();
            if (field.get("storeWithHash") != null) {
                String value = (String) getValues().get(field.getName());
                if (value != null) {
                    value = DataTools.hashValue(value, (String) field.get("storeWithHash"));
                    getValues().put(field.getName(), value);
                }
            }

        }
        return this;
    }

    /**
     * Removes the values of fields that are declared with canSave false.
     * 
     * @return updated DSRequest.
     * @throws Exception
     *             On failure.
     */
    protected DSRequest removeIllegalValues() throws Exception {
        DataSource ds = getDataSource();
        if (ds == null) return this;
        for (Iterator i = ds.getFields().iterator(); i.hasNext();) {
            DSField field = (DSField) i.next();
            if (!field.getBoolean("canSave", true)) {
                removeField(field.getName(), false);
            }
        }
        return this;
    }

    /**
     * For 'add' and 'update' operations, we always overwrite the 'modifier' and 'creator' fields (as well as timeStamps
     * for each) with the operating user and current time, so client submitted values for them are ignored.
     * For updates the creator fields are removed.
     * @return DSRequest instance
     * @throws Exception on failure to get the datasource fields.
     */
    private DSRequest populateModifierAndCreatorFields(boolean addMode) throws Exception {

        if (getDataSource() == null) return this;

        Date modifierTimestamp;
        String modifier = getUserId();
        if (rpc != null) {
            modifierTimestamp = (Date) rpc.getFromTemplateContext("transactionDate");
        } else {
            modifierTimestamp = new Date();
        }

        List fields = getDataSource().getFields();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            DSField field = (DSField) i.next();
            if ("modifier".equals(field.getType())) {
                getValues().put(field.getName(), modifier);
            } else if ("modifierTimestamp".equals(field.getType())) {
                getValues().put(field.getName(), modifierTimestamp);
            } else if (addMode && DeclarativeSecurity.keepsCreatorValue(this, field)) {
                // creatorOverrides: the add keeps the creator values it carries
            } else if ("creator".equals(field.getType())) {
                if (addMode) {
                    getValues().put(field.getName(), modifier);
                } else {
                    getValues().remove(field.getName());
                }
            } else if ("creatorTimestamp".equals(field.getType())) {
                if (addMode) {
                    getValues().put(field.getName(), modifierTimestamp);
                } else {
                    getValues().remove(field.getName());
                }
            }
        }
        return this;
    }

    /**
     * Get the join transaction flag <code>Boolean</code> value.
     * @return whether to join transaction
     */
    public Boolean shouldJoinTransaction() {
        return joinTransaction;
    }

    /**
     * Sets whether this request joins the transaction.  Cannot be changed once processing has started.
     * @param newValue Whether to join the transaction
     * @return this DSRequest object so we can chain method calls.
     * @throws DSRequestAlreadyStartedException
     *             if processing of this request has already started.
     */
    public DSRequest setJoinTransaction(Boolean newValue) throws DSRequestAlreadyStartedException {
        if (requestStarted) {
            throw new DSRequestAlreadyStartedException("Request processing has started;  join transactions setting cannot be changed");
        }
        joinTransaction = newValue;
        return this;
    }

    /**
     * The transaction object this request takes part in: the one its DataSource keeps on the
     * RPCManager, or null when there is no RPCManager or no transaction has been started.
     * @return the transaction object, or null
     */
    public Object getDsTransaction() {
        if (rpc == null) return null;
        try {
            DataSource dataSource = getDataSource();
            return dataSource == null ? null : dataSource.getTransactionObject(this);
        } catch (Exception e) {
            log.debug("No transaction object for request on DataSource " + getDataSourceName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The tenant this request operates for, or null when none has been set.
     */
    public String getTenantId() {
        return tenantId;
    }

    public DSRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Register an object to free the resources that we acquired over the course of the request execution.
     * A DataSource handler is not replaced by a handler that is not a DataSource.
     * @param handler The object that needs to have freeResources methods called.
     * @return The DSRequest object so we can chain method calls.
     */
    public DSRequest registerFreeResourcesHandler(FreeResourcesHandler handler) {
        if (freeResourcesHandler != null && freeResourcesHandler instanceof DataSource && !(handler instanceof DataSource)) {

            log.debug("Ignored request to change the FreeResourcesHandler from a '" + freeResourcesHandler.getClass().getName() + "' to a '" + handler.getClass().getName() + "'");
        } else {
            if (freeResourcesHandler != null) {
                log.debug("Clobbering existing FreeResourcesHandler of type '" + freeResourcesHandler.getClass().getName() + "' with a '" + handler.getClass().getName() + "'");
            }
            freeResourcesHandler = handler;
        }
        return this;
    }

    /**
     * Frees all registered resources, calling the freeResources() method on any registered FreeResourcesHandler.
     * @return This DSRequest object, so we can chain method calls.
     */
    public DSRequest freeResources() {

        if (freeResourcesHandler != null) {
            freeResourcesHandler.freeResources(this);

            // The handler is only called once
            freeResourcesHandler = null;
        }
        ds = null;

        resourcesFreed = true;
        return this;
    }

    /**
     * Frees all resources: calls the registered FreeResourcesHandler (see freeResources()) and
     * returns every DataSource instance cached on this request to the DataSourceManager.
     * @return This DSRequest object, so we can chain method calls.
     */
    public DSRequest freeAllResources() {
        DataSource own = ds;
        freeResources();
        for (Iterator i = cachedDataSources.values().iterator(); i.hasNext();) {
            DataSource cached = (DataSource) i.next();
            if (cached != null && cached != own) DataSourceManager.free(cached);
        }
        cachedDataSources.clear();
        return this;
    }

    /**
     * Whether a FreeResourcesHandler is registered and not yet called.
     */
    public boolean hasFreeResourcesHandler() {
        return freeResourcesHandler != null;
    }

    /**
     * A DataSource instance cached on this request by name, or null.
     * @param dsName the DataSource name
     * @return the cached instance
     */
    public DataSource getCachedDataSourceInstance(String dsName) {
        return (DataSource) cachedDataSources.get(dsName);
    }

    /**
     * Caches a DataSource instance on this request, so the rest of the request reuses it; it is
     * returned to the DataSourceManager by freeAllResources().
     * @param dsName the DataSource name
     * @param dataSource the instance
     * @return This DSRequest object, so we can chain method calls.
     */
    public DSRequest cacheDataSourceInstance(String dsName, DataSource dataSource) {
        if (dataSource == null) {
            cachedDataSources.remove(dsName);
        } else {
            cachedDataSources.put(dsName, dataSource);
        }
        return this;
    }

    /**
     * The DataSource instances cached on this request, by name.
     */
    public Map<String, DataSource> getCachedDataSourceInstances() {
        return cachedDataSources;
    }

    /**
     * Whether resources are freed when execute() completes.
     */
    public boolean getFreeOnExecute() {
        return freeOnExecute;
    }

    public DSRequest setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
        return this;
    }

    /**
     * List of includeFrom definitions that apply to the current request
     * 
     * @return list of includeFrom definitions that apply to the current request
     */
    public List getIncludeFrom() {
        return this.includeFrom;
    }

    /** The outputs resulting from the request outputs and the operation binding outputs. */
    private List consolidatedOutputs;
	public List getConsolidatedOutputs() {
		return this.consolidatedOutputs;
	}

	public List getDroppedFields() {
		return this.droppedFields;
	}

    /**
     * Builds the includeFrom definitions of this request (fields included from related
     * DataSources), as execute() does for fetches, for code that builds queries from the request
     * without executing it.
     * @param includeDynamics whether to include dynamic inclusions from outputs, criteria and sortBy
     * @return dsRequest.
     */
    public DSRequest buildFieldData(boolean includeDynamics) throws Exception {
        includeFrom = buildIncludeFromDefinitions(getDataSource(), includeDynamics, null);
        return this;
    }

    /**
     * The primary key values of the record the given response added, updated or removed: those
     * the DataSource reports for its last operation, else those found in the response record,
     * else those in the request's values and criteria.
     * @param response the response of this request
     * @return primary key name to value
     */
    public Map getLastPrimaryKeys(DSResponse response) throws Exception {
        DataSource dataSource = getDataSource();
        Map keys = null;
        try {
            keys = dataSource.getLastPrimaryKeys();
        } catch (Exception e) {
            log.debug("DataSource " + dataSource.getName() + " does not report its last primary keys: " + e.getMessage());
        }
        if (keys != null && !keys.isEmpty()) return keys;

        keys = new HashMap();
        List pkNames = dataSource.getPrimaryKeys();
        if (pkNames == null) return keys;
        Map record = response == null ? null : response.getDataMap();
        Map values = getValues();
        Map criteria = getCriteria(false);
        for (Iterator i = pkNames.iterator(); i.hasNext();) {
            Object pk = i.next();
            Object value = null;
            if (record != null) value = record.get(pk);
            if (value == null && values != null) value = values.get(pk);
            if (value == null && criteria != null) value = criteria.get(pk);
            if (value != null) keys.put(pk, value);
        }
        return keys;
    }

    /**
     * The value at a path relative to a record of this request's DataSource: a field name, or
     * the names of related DataSources followed by a field name ("order.customer.name"), each
     * step following the foreignKey relation between two DataSources.
     * @param path the field name or path
     * @param record a record of this request's DataSource
     * @return the value, or null when the path leads nowhere
     */
    public Object getRelatedFieldValue(String path, Map record) throws Exception {
        if (path == null || record == null) return null;
        int dot = path.lastIndexOf('.');
        if (dot == -1) return record.get(path);
        Map related = getRelatedRecord(path.substring(0, dot), record);
        return related == null ? null : related.get(path.substring(dot + 1));
    }

    /**
     * The record reached from a record of this request's DataSource through a path of related
     * DataSource names ("order" or "order.customer"). Each step uses the foreignKey relation
     * between the two DataSources, in either direction; a one-to-many step takes the first
     * related record.
     * @param dsPath related DataSource names separated by dots
     * @param record a record of this request's DataSource
     * @return the related record, or null when there is none
     */
    public Map getRelatedRecord(String dsPath, Map record) throws Exception {
        if (dsPath == null || record == null) return null;
        DataSource current = getDataSource();
        Map currentRecord = record;
        String[] names = dsPath.split("\\.");
        for (int n = 0; n < names.length && currentRecord != null; n++) {
            String relatedName = names[n];
            DataSource related = getCachedDataSourceInstance(relatedName);
            if (related == null) {
                related = DataSourceManager.getDataSource(relatedName, this);
                if (related == null) throw new Exception("getRelatedRecord: no DataSource named '" + relatedName + "'");
                cacheDataSourceInstance(relatedName, related);
            }
            String fromField = null, toField = null;
            Relation relation = current.getRelation(related);
            if (relation != null && relation.getFromField() != null && relation.getToField() != null) {
                fromField = relation.getFromField().getName();
                toField = relation.getToField().getName();
            } else {
                relation = related.getRelation(current);
                if (relation == null || relation.getFromField() == null || relation.getToField() == null) {
                    throw new Exception("getRelatedRecord: DataSources '" + current.getName() + "' and '" + relatedName + "' are not related");
                }
                fromField = relation.getToField().getName();
                toField = relation.getFromField().getName();
            }
            Object key = currentRecord.get(fromField);
            if (key == null) return null;

            DSRequest fetch = new DSRequest(relatedName, "fetch");
            fetch.inheritTemplateContext(rpc);
            fetch.setTenantId(tenantId);
            fetch.setCriteria(toField, key);
            fetch.setTextMatchStyle("exact");
            List matches = fetch.execute().getDataList();
            currentRecord = matches.isEmpty() ? null : (matches.get(0) instanceof Map ? (Map) matches.get(0) : related.getProperties(matches.get(0)));
            current = related;
        }
        return currentRecord;
    }

    /**
     * Builds the includeFrom definitions for this request: declared includeFrom fields, and, when
     * includeDynamics is set, dynamic inclusions from additional outputs, outputs and criteria;
     * also inclusions from the sortBy fields.
     * @param dataSource the DataSource whose fields are scanned
     * @param includeDynamics whether to include dynamic includeFrom's
     * @param fieldName if set, only the declared includeFrom of this field is considered
     * @return the list of includeFrom definitions
     */
    private List buildIncludeFromDefinitions(DataSource dataSource, boolean includeDynamics, String fieldName) {
        List includeFrom = new ArrayList();
        if (this.ds == null) return includeFrom;

        List dsOutputs = getOutputs();
        List obOutputs = null;
        Map opBinding = this.ds.getOperationBinding(getOperationType(), getOperationId());
        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");
            if (outputsObj instanceof List) {
                obOutputs = (List) outputsObj;
            } else {
                obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
            }
        }

        // Consolidate the request outputs with the operation binding outputs
        if (dsOutputs != null) {
            if (obOutputs != null) {
                consolidatedOutputs = new ArrayList();
                StringBuffer droppedFields = new StringBuffer();
                for (Iterator i = dsOutputs.iterator(); i.hasNext();) {
                    String fldName = (String) i.next();
                    if (!obOutputs.contains(fldName)) {
                        if (droppedFields.length() > 0) {
                            droppedFields.append(", ");
                        }
                        droppedFields.append(fldName);
                    } else {
                        consolidatedOutputs.add(fldName);
                    }
                }
                if (droppedFields.length() > 0) {
                    log.warn("DataSource '" + this.ds.getName() + "', " + "OperationBinding: '" + getOperationId() + "': " + "A DSRequest.outputs attribute specified fields that are not " + "included in the OperationBinding.outputs attribute.  Dropping " + "the following disallowed fields: " + droppedFields);
                }
            } else {
                consolidatedOutputs = new ArrayList(dsOutputs);
            }
        } else if (obOutputs != null) {
            consolidatedOutputs = new ArrayList(obOutputs);
        }

        for (Iterator i = dataSource.getFields().iterator(); i.hasNext();) {
            DSField field = (DSField) i.next();
            IncludeFromDefinition incFrom = field.getIncludeFrom(this);
            if (incFrom != null) {

                String realFieldName = field.getName();
                if (realFieldName == null) {
                    realFieldName = incFrom.getIncludedFieldName();
                }

                if (fieldName == null ? consolidatedOutputs == null || consolidatedOutputs.contains(field.getName()) : fieldName.equals(realFieldName)) {
                    DataSource relatedDS = incFrom.getDataSource();
                    if (relatedDS == null) {
                        log.warn("includeFrom field named '" + realFieldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') that does not exist. Ignoring this field.");
                        incFrom.setInError(true);
                    } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                        log.warn("includeFrom field named '" + realFieldName + "' refers to a " + "field name ('" + incFrom.getIncludedFieldName() + "') that " + "does not exist on the related DataSource ('" + relatedDS.getName() + "'). Ignoring this field.");
                        incFrom.setInError(true);
                    }
                    incFrom.setRelation(this.ds.getRelation(relatedDS));
                    includeFrom.add(incFrom);
                }
            }
        }

        getAdditionalOutputs();
        if (includeDynamics) {
        	
            for (Object fieldObject : additionalOutputs) {
				DSField field = (DSField)fieldObject;
            	String fldName = field.getName();
            	IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
            	incFrom.setDynamic(true);
            	String thisFieldName = incFrom.getThisFieldName();
                if (this.ds.getField(thisFieldName) != null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " + "field name ('" + thisFieldName + "') that is already declared " + "on this dataSource ('" + this.ds.getName() + "').  Ignoring this " + "outputs entry.");
                    continue;
                }
                DataSource relatedDS = incFrom.getDataSource();
                if (relatedDS == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') that does not exist.  Ignoring this outputs entry.");
                    continue;
                }
                if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " + "field name ('" + incFrom.getIncludedFieldName() + "') that " + "does not exist on the related DataSurce ('" + relatedDS.getName() + "').  Ignoring this outputs entry.");
                    continue;
                }
                incFrom.setRelation(this.ds.getRelation(relatedDS));
                if (incFrom.getRelation() == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') " + "that is not related to this dataSource ('" + this.ds.getName() + "'). You can only specify fields in related DataSources where a " + "foreignKey property establishes the relation from this " + "dataSource ('" + this.ds.getName() + "') to the related DataSource. " + "Ignoring this outputs entry.");
                    continue;
                }
                includeFrom.add(incFrom);
            }

            if (consolidatedOutputs != null) {
                for (Iterator i = consolidatedOutputs.iterator(); i.hasNext();) {
                    String fldName = (String) i.next();
                    if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
                        IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                        incFrom.setDynamic(true);
                        String thisFieldName = incFrom.getThisFieldName();
                        if (this.ds.getField(thisFieldName) != null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " + "field name ('" + thisFieldName + "') that is already declared " + "on this dataSource ('" + this.ds.getName() + "').  Ignoring this " + "outputs entry.");
                            i.remove();
                            continue;
                        }
                        DataSource relatedDS = incFrom.getDataSource();
                        if (relatedDS == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') that does not exist.  Ignoring this outputs entry.");
                            i.remove();
                            continue;
                        }
                        if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " + "field name ('" + incFrom.getIncludedFieldName() + "') that " + "does not exist on the related DataSurce ('" + relatedDS.getName() + "').  Ignoring this outputs entry.");
                            i.remove();
                            continue;
                        }
                        incFrom.setRelation(this.ds.getRelation(relatedDS));
                        if (incFrom.getRelation() == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') " + "that is not related to this dataSource ('" + this.ds.getName() + "'). You can only specify fields in related DataSources where a " + "foreignKey property establishes the relation from this " + "dataSource ('" + this.ds.getName() + "') to the related DataSource. " + "Ignoring this outputs entry.");
                            i.remove();
                            continue;
                        }
                        includeFrom.add(incFrom);
                    }
                }
            }

            // Inclusions referenced by the criteria.
            if (getCriteria() != null) {

                Iterator i;
            	if (ds.isAdvancedCriteria(getCriteria())) {
            		i = ds.extractFieldNamesFromAdvancedCriteria(getCriteria()).iterator();
            	} else {
            		i = getCriteria().keySet().iterator();
            	}
                while (i.hasNext()) {
                    String fldName = (String) i.next();

                    if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
                        IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                        incFrom.setCriteria(true);
                        incFrom.setDynamic(true);
                        String thisFieldName = incFrom.getThisFieldName();
                        if (this.ds.getField(thisFieldName) != null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " + "field name ('" + thisFieldName + "') that is already declared " + "on this dataSource ('" + this.ds.getName() + "').  Ignoring this " + "criteria entry.");
                            i.remove();
                            continue;
                        }
                        DataSource relatedDS = incFrom.getDataSource();
                        if (relatedDS == null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') that does not exist.  Ignoring this criteria entry.");
                            i.remove();
                            continue;
                        }
                        if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " + "field name ('" + incFrom.getIncludedFieldName() + "') that " + "does not exist on the related DataSource ('" + relatedDS.getName() + "').  Ignoring this criteria entry.");
                            i.remove();
                            continue;
                        }
                        incFrom.setRelation(this.ds.getRelation(relatedDS));
                        if (incFrom.getRelation() == null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') " + "that is not related to this dataSource ('" + this.ds.getName() + "'). You can only specify fields in related DataSources where a " + "foreignKey property establishes the relation from this " + "dataSource ('" + this.ds.getName() + "') to the related DataSource. " + "Ignoring this criteria entry.");
                            i.remove();
                            continue;
                        }
                        includeFrom.add(incFrom);
                    } else {
	                    boolean found = false;
	                    for (Object fieldObject : additionalOutputs) {
		            		DSField field = (DSField)fieldObject;
	                    	if (fldName.equals(field.getName())) {
	                    		IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
	                    		incFrom.setCriteria(true);
	                            includeFrom.add(incFrom);
	                            found = true;
	                            break;
	                    	}
	                    }
	                    if (!found && consolidatedOutputs != null && !consolidatedOutputs.contains(fldName)) {
	                    	DSField field = ds.getField(fldName);
	                    		if (field != null && field.get("includeFrom") != null) {
	                    			IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String)field.get("includeFrom"), this);
		                    		incFrom.setCriteria(true);
		                    		DataSource relatedDS = incFrom.getDataSource();
			                        incFrom.setRelation(this.ds.getRelation(relatedDS));
		                            includeFrom.add(incFrom);
		                    	}
	                    }
                    }
                }
            }
        }

        // Inclusions referenced by the sortBy fields.
        List sortBy = getSortByFields();
        if (sortBy != null && sortBy.size() != 0 && fieldName == null) {
            for (Iterator i = sortBy.iterator(); i.hasNext();) {
                String fldName = (String) i.next();
                if ("-".equals(fldName.substring(0, 1))) {
                    fldName = fldName.substring(1);
                }
                
                if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
                    IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                    incFrom.setSortBy(true);
                    incFrom.setDynamic(true);
                    String thisFieldName = incFrom.getThisFieldName();
                    if (this.ds.getField(thisFieldName) != null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " + "field name ('" + thisFieldName + "') that is already declared " + "on this dataSource ('" + this.ds.getName() + "').  Ignoring this " + "sortBy entry.");
                        i.remove();
                        continue;
                    }
                    DataSource relatedDS = incFrom.getDataSource();
                    if (relatedDS == null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') that does not exist.  Ignoring this sortBy entry.");
                        i.remove();
                        continue;
                    }
                    if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " + "field name ('" + incFrom.getIncludedFieldName() + "') that " + "does not exist on the related DataSource ('" + relatedDS.getName() + "').  Ignoring this sortBy entry.");
                        i.remove();
                        continue;
                    }
                    incFrom.setRelation(this.ds.getRelation(relatedDS));
                    if (incFrom.getRelation() == null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " + "related DataSource ('" + incFrom.getDataSourceName() + "') " + "that is not related to this dataSource ('" + this.ds.getName() + "'). You can only specify fields in related DataSources where a " + "foreignKey property establishes the relation from this " + "dataSource ('" + this.ds.getName() + "') to the related DataSource. " + "Ignoring this sortBy entry.");
                        i.remove();
                        continue;
                    }
                    includeFrom.add(incFrom);
                } else {
                    boolean found = false;
                    for (final Object fieldObject : additionalOutputs) {
                        DSField field = (DSField) fieldObject;
                        if (fldName.equals(field.getName())) {
                            IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                            incFrom.setSortBy(true);
                            includeFrom.add(incFrom);
                            found = true;
                            break;
                        }
                    }
                    if (!found && consolidatedOutputs != null && !consolidatedOutputs.contains(fldName)) {
                        DSField field = ds.getField(fldName);
                        if (field != null && field.get("includeFrom") != null) {
                            IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String)field.get("includeFrom"), this);
                            incFrom.setSortBy(true);
                            DataSource relatedDS = incFrom.getDataSource();
                            incFrom.setRelation(this.ds.getRelation(relatedDS));
                            includeFrom.add(incFrom);
                    	}
                    }
                }
            }
        }

        // Link each definition to the includeFrom of the field it includes, following the chain.
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();

            DSField field = incFrom.getIncludedField();
            IncludeFromDefinition target = field.getIncludeFrom(this);
            while (target != null) {
                incFrom.setTargetIncludeFrom(target);
                incFrom = target;
                field = incFrom.getIncludedField();
                target = field.getIncludeFrom(this);
            }
        }

        return includeFrom;
    }

    /**
     * Fetches the values of included fields that cannot be joined in the query, running one
     * related fetch per related DataSource and merging the results into the response records.
     * 
     * @param response
     *            the response whose records receive the related values.
     * @return updated DSRequest.
     * @throws Exception for various reasons.
     */
private DSRequest fetchRelatedValues(DSResponse response) throws Exception {
   List mappedFieldNames = null;

   if (this.consolidatedOutputs != null) {
      mappedFieldNames = new ArrayList(this.consolidatedOutputs);
      mapRawOutputFieldNames(mappedFieldNames);
   }

   DataSource ds = getDataSource();

   if (!ds.canJoinIncludedFields()) {
      // Find out what the data sources are
      List includedDataSources = new ArrayList();
      for (Iterator i = includeFrom.iterator(); i.hasNext();) {
         IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
         if (incFrom.isInError() || incFrom.isCriteria()) {
            continue;
         }

         if (mappedFieldNames != null && !mappedFieldNames.contains(incFrom.getThisFieldName())) {
            continue;
         }
         if (!includedDataSources.contains(incFrom.getDataSourceName())) {
            includedDataSources.add(incFrom.getDataSourceName());
         }
      }

      // run one related fetch per datasource
      for (Iterator i = includedDataSources.iterator(); i.hasNext();) {
         String dsName = (String) i.next();
         Relation relation = null;
         List outputs = new ArrayList();
         List mappedOutputs = new ArrayList();

         for (Iterator i2 = includeFrom.iterator(); i2.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i2.next();
            if (incFrom.isInError() || incFrom.isCriteria()) {
               continue;
            }
            if (dsName.equals(incFrom.getDataSourceName())) {
               if (relation == null) {
                  relation = incFrom.getRelation();
               }
               mappedOutputs.add(incFrom.getThisFieldName());
               outputs.add(incFrom.getIncludedFieldName());
            }
         }

         applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
      }

      return this;
   } else {
      // Follow each chain to the first DataSource that cannot join its included fields
      List includedDataSources = new ArrayList();
      for (Iterator i = includeFrom.iterator(); i.hasNext();) {
         IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
         if (incFrom.isInError() || incFrom.isCriteria()) {
            continue;
         }
         while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
            incFrom = incFrom.getTargetIncludeFrom();
         }
         if (incFrom != null) {
            if (mappedFieldNames != null && !mappedFieldNames.contains(incFrom.getThisFieldName())) {
               continue;
            }
            if (!includedDataSources.contains(incFrom.getDataSourceName())) {
               includedDataSources.add(incFrom.getDataSourceName());
            }
         }
      }

      // run one related fetch per datasource
      for (Iterator i = includedDataSources.iterator(); i.hasNext();) {
         String dsName = (String) i.next();
         Relation relation = null;
         List outputs = new ArrayList();
         List mappedOutputs = new ArrayList();
         for (Iterator i2 = includeFrom.iterator(); i2.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i2.next();
            if (incFrom.isInError() || incFrom.isCriteria()) {
               continue;
            }
            if (dsName.equals(incFrom.getDataSourceName())) {
               while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
                  incFrom = incFrom.getTargetIncludeFrom();
               }
               if (incFrom != null) {
                  if (relation == null) {
                     relation = incFrom.getRelation();
                  }
                  mappedOutputs.add(incFrom.getThisFieldName());
                  outputs.add(incFrom.getIncludedFieldName());
               }
            }
         }
         applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
      }
      return this;
   }
}

    private boolean selectCriteriaFields;
    public boolean selectCriteriaFields() {
        return selectCriteriaFields;
    }

    public DSRequest setSelectCriteriaFields(boolean newVal) {
        selectCriteriaFields = newVal;
        return this;
    }

    private boolean selectSortByFields;
    public boolean selectSortByFields() {
        return selectSortByFields;
    }

    public DSRequest setSelectSortByFields(boolean newVal) {
        selectSortByFields = newVal;
        return this;
    }

    private boolean isNestedSubRequest;

    /**
     * Fetches the given outputs from a related DataSource for the foreign key values of the response
     * records, and copies the fetched values into the records.
     * @param dsName The name of the related dataSource.
     * @param outputs The output fields that we want on the other dataSource.
     * @param mappedOutputs The names of those fields in this request's records.
     * @param relation The Relation definition used to link the 2 dataSources together.
     * @param response The response whose records are updated.
     * @return this DSRequest.
     * @throws Exception if the related fetch fails.
     */
    private DSRequest applyRelatedDSRequest(String dsName, List outputs, List mappedOutputs, Relation relation, DSResponse response) throws Exception {
        List dataList = response.getDataList();
        Set criteriaValues = new HashSet();
        getDataSource().getPrimaryKey();
        for (int i = 0; i < dataList.size(); i++) {
            Map record = (Map) dataList.get(i);
            Object criteriaValue = record.get(relation.getFromField().getName());
            if (criteriaValue != null) {
                criteriaValues.add(criteriaValue);
            }
        }

        DSRequest req = new DSRequest(dsName, "fetch");

        req.setRPCManager(getRPCManager());
        if (!outputs.contains(relation.getToField().getName())) {
            outputs.add(relation.getToField().getName());
            mappedOutputs.add(relation.getFromField().getName());
        }
        for (Iterator i = getCriteria().keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectCriteriaFields(true);
            }
        }

        for (Iterator i = (sortBy == null ? new ArrayList() : getSortByFields()).iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom, fieldName, false);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectSortByFields(true);
            }
        }

        req.setOutputs(outputs);
        Map criteria = new HashMap();
        criteria.put(relation.getToField().getName(), new ArrayList(criteriaValues));
        req.setCriteria(criteria);
        req.isNestedSubRequest = true;

        DSResponse work = req.execute();
        Object responseData = work.getData();
        List responseList = null;

        if (responseData instanceof List) {
            responseList = (List) responseData;
        } else if (responseData instanceof Map) {
            responseList = new ArrayList();
            responseList.add(responseData);
        } else if (responseData instanceof JSONFilter) {
            responseData = ((JSONFilter) responseData).getObj();
            if (responseData instanceof List) {
                responseList = (List) responseData;
            } else if (responseData instanceof Map) {
                responseList = new ArrayList();
                responseList.add(responseData);
            }
        }

        if (responseList == null) {
            log.warn("Unable to handle response data during processing of related DSRequests. " + "The custom DataSource returned a data member of type '" + responseData.getClass().getName() + "'; we expect a List of Maps or a " + "single Map, or a JSONFilter wrapping a List of Maps or a single Map");
            return this;
        }

        // Maps a foreign key value to the index of the matching related record
        Map index = new HashMap();
        for (int i = 0; i < dataList.size(); i++) {
            Map record = (Map) dataList.get(i);
            Object criteriaValue = record.get(relation.getFromField().getName());
            int indexEntry = -1;
            Map subRecord = null;

            if (criteriaValue != null) {
                if (!index.containsKey(criteriaValue)) {
                    for (int j = 0; j < responseList.size(); j++) {
                        subRecord = (Map) responseList.get(j);
                        if (criteriaValue.equals(subRecord.get(relation.getToField().getName()))) {
                            index.put(criteriaValue, j);
                            indexEntry = j;
                            break;
                        }
                    }
                } else {
                    indexEntry = ((Integer) index.get(criteriaValue)).intValue();
                    subRecord = (Map) responseList.get(indexEntry);
                }
                if (indexEntry != -1) {
                    for (Iterator i2 = outputs.iterator(), i3 = mappedOutputs.iterator(); i2.hasNext();) {
                        String includedFieldName = (String) i2.next();
                        String thisFieldName = (String) i3.next();
                        // The relation key itself is not copied.
                        if (!includedFieldName.equals(relation.getToField().getName())) {
                            record.put(thisFieldName, subRecord.get(includedFieldName));
                        }
                    }
                } else {
                    log.warn("In response from related DataSource '" + dsName + "' we could " + "not find a record where primary key field '" + relation.getToField().getName() + "' matched the value of the " + "foreign key field '" + relation.getFromField().getName() + "' " + "for value [" + criteriaValue + "]. " + "Values from that related DS will be null");
                }
            }
        }

        return this;
    }

    /**
     * Filters and sorts the response in memory when the criteria or sortBy refer to included
     * fields that the query could not handle.
     * @param response
     * @throws Exception
     */
    private void applyManualFilterAndSort(DSResponse response) throws Exception {
        if (includeFrom == null || includeFrom.size() == 0) return;

        if (isNestedSubRequest) return;

        if ((getEndRow() != ENDROW_UNSET) && (getNonSqlCriteriaFields() != null)) {
            log.warn("SmartClient/SmartGWT Server does not currently support sort or filter on " + "fields from non-SQL DataSources when performing paged fetches. " + "If you need to sort or filter on these fields, use a " + "basic fetch (ie, do not specify endRow), but be aware that " + "this may drastically affect performance.  " + "The following fields have been dropped from the specified " + "criteria: " + getNonSqlCriteriaFields());
        } else {
            DataSource ds = getDataSource();
            boolean isAdvanced = ds.isAdvancedCriteria(getCriteria());
            if (hasNonSqlCriteria() || !ds.canJoinIncludedFields()) {
                int removed = 0;
                AdvancedCriteria ac = null;
                SimpleCriteria sc = null;
                Evaluator evaluator = new Evaluator();
                String textMatchStyle = (String) getOperationProperty("textMatchStyle");
                if (textMatchStyle == null) {
                    if ("filter".equals(getOperationType())) {
                        textMatchStyle = "substring";
                    }

                }
                if (isAdvanced) {
                    Map criteria = new HashMap(getCriteria());
                    mapRawAdvancedCriteria(criteria);
                    ac = Evaluator.parseAdvancedCriteria(criteria);
                } else {
                    sc = new SimpleCriteria(getCriteria());
                    mapSimpleCriteria(sc);
                }

                List criteriaFields = new ArrayList(getCriteria().keySet());
                if (isAdvanced) {
                	criteriaFields = getDataSource().extractFieldNamesFromAdvancedCriteria(getCriteria());
                }
                mapRawCriteriaFieldNames(criteriaFields);
                List dataList = null;

                Object data = response.getData();
                if (data instanceof List) {
                    dataList = (List) data;
                } else if (data instanceof Map) {
                    dataList = new ArrayList();
                    dataList.add(data);
                } else if (data instanceof JSONFilter) {
                    data = ((JSONFilter) data).getObj();
                    if (data instanceof List) {
                        dataList = (List) data;
                    } else if (data instanceof Map) {
                        dataList = new ArrayList();
                        dataList.add(data);
                    }
                }

                if (dataList == null) {
                    log.warn("DSResponse data was of unexpected type: " + data.getClass().getName() + ".  Abandoning manual filter/sort");
                    return;
                }

                Object recordObj = dataList.isEmpty() ? null : dataList.get(0);
                if (recordObj == null) {
                    log.debug("In manual filter/sort, primary resultset was empty so nothing " + "to do");
                    return;
                }
                if (!(recordObj instanceof Map)) {
                    recordObj = getDataSource().getProperties(recordObj);
                }
                Map record = (Map) recordObj;

                // Warn about criteria fields missing from the first record.
                String fieldList = "";
                for (Iterator i = criteriaFields.iterator(); i.hasNext();) {
                    String fieldName = (String) i.next();
                    if (!record.containsKey(fieldName)) {
                        if (fieldList.length() > 0) {
                            fieldList += ", ";
                        }
                        fieldList += fieldName;
                    }
                }

                if (fieldList.length() > 0) {
                    log.warn("In manual filter, we found filter values for which there is no " + "corresponding field in the first record of the resultset.  This " + "may be expected, but it may be an indicator that you are not " + "fetching all required fields - manual (ie, non-SQL) sort and " + "filter can only work if you actually fetch the criteria and " + "sortBy fields from the database. " + "Affected fields: " + fieldList);
                }

                for (Iterator i = response.getDataList().iterator(); i.hasNext();) {
                    boolean matches;
                    recordObj = i.next();
                    if (!(recordObj instanceof Map)) {
                        recordObj = getDataSource().getProperties(recordObj);
                    }

                    record = (Map) recordObj;
                    if (isAdvanced) {
                        matches = evaluator.valuesMatchCriteria(record, ac);
                    } else {
                        matches = evaluator.valuesMatchCriteria(record, sc, textMatchStyle);
                    }
                    if (!matches) {
                        removed++;
                        i.remove();
                    }
                }
                if (removed > 0) {
                    response.setTotalRows(response.getTotalRows() - removed);
                    response.setEndRow(response.getEndRow() - removed);
                }
            }

            // Sort in memory if the query could not sort.
            if (!canSortInQuery()) {
                applyManualSort(response);
            }
        }
    }

    public boolean hasNonSqlCriteria() throws Exception {
        if (getNonSqlCriteriaFields() != null) {
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Run through the criteria fields to see if they reference
     * DataSources that cannot join included fields.
     * @return Set of field names (or null)
     * @throws Exception Couldn't figure out required values
     */
    public Set getNonSqlCriteriaFields() throws Exception {
        boolean isAdvanced = this.getDataSource().isAdvancedCriteria(getCriteria());

        List criteriaFields = new ArrayList(getCriteria().keySet());
        if (isAdvanced) {
            criteriaFields = getDataSource().extractFieldNamesFromAdvancedCriteria(getCriteria());
        }

        mapRawCriteriaFieldNames(criteriaFields);
        Set nonSql = null;

        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            String fromField = incFrom.getThisFieldName();
            if (criteriaFields.contains(fromField)) {
                while (incFrom != null) {
                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        if (nonSql == null) {
                            nonSql = new HashSet();
                        }
                        nonSql.add(fromField);
                    }
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }
        }
        return nonSql;
    }

	/**
	 * Determines whether the criteria are divisible: simple criteria always are; advanced criteria are not
	 * if they contain an "or" (or a negated "and").
	 * 
	 * @return true if the criteria are divisible.
	 */
    public boolean criteriaIsDivisible() throws Exception {
        boolean isAdvanced = this.getDataSource().isAdvancedCriteria(getCriteria());
        if (!isAdvanced) {
            return true;
        }

        boolean negated = false;
        String operator = (String) getCriteria().get("operator");
        List criteria = (List) getCriteria().get("criteria");
        return testCriteriaDivisibilityRecursively(getCriteria(), false);
    }

    private boolean testCriteriaDivisibilityRecursively(Map criteria, boolean negated) {
        String operator = (String) criteria.get("operator");
        List subCriteria = (List) criteria.get("criteria");
        if (operator.equals("not")) {
            negated = !negated;
        }

        if ((operator.equals("or") && negated == false) || (operator.equals("and") && negated == true)) {
            return false;
        }else if (subCriteria == null) {
            return true;
        } else {
            for (int i = 0; i < subCriteria.size(); i++) {
                Map subCrit = (Map) subCriteria.get(i);
                boolean returnValue = testCriteriaDivisibilityRecursively(subCrit, negated);
                if (!returnValue) {
                    return false;
                }
            }
        }
        return true;
    }

	/**
	 * Returns false if a sortBy field is included from a DataSource that cannot join included fields,
	 * in which case the sort must be done in memory.
    * 
    * @return whether the sort can be done in query
    * @throws Exception
    *             for various reasons.
    */
	public boolean canSortInQuery() throws Exception {
        // Strip the leading '-' from descending sort fields
        List sortByUndecorated = new ArrayList();
        for (Iterator i = (sortBy == null ? new ArrayList() : getSortByFields()).iterator(); i.hasNext();) {
            String fieldName = new String((String) i.next());
            if (fieldName.indexOf("-") == 0) {
                fieldName = fieldName.substring(1);
            }
            sortByUndecorated.add(fieldName);
        }

        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();

            if (sortByUndecorated.contains(incFrom.getThisFieldName()) || sortByUndecorated.contains(incFrom.getDataSourceName() + "." + incFrom.getIncludedFieldName())) {
                while (incFrom != null) {
                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        return false;
                    }
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }
        }

        return true;
    }

    private Comparator comparator = new Comparator() {
        // Compares two records field by field in sortBy order; a leading "-" reverses the order.
        public int compare(Object first, Object second) {
            Map firstRecord = (Map) first;
            Map secondRecord = (Map) second;
            List sortFields = getSortByFields();
            if (sortFields == null) {
                return 0;
            }
            for (Object sortField : sortFields) {
                String fieldName = (String) sortField;
                boolean descending = fieldName.startsWith("-");
                if (descending) {
                    fieldName = fieldName.substring(1);
                }
                Object firstValue = firstRecord.get(fieldName);
                Object secondValue = secondRecord.get(fieldName);
                int result;
                if (firstValue == null) {
                    result = secondValue == null ? 0 : -1;
                } else if (secondValue == null) {
                    result = 1;
                } else {
                    result = ((Comparable) firstValue).compareTo(secondValue);
                }
                if (result != 0) {
                    return descending ? -result : result;
                }
            }
            return 0;
        }
    };

    public DSRequest setComparator(Comparator comparator) {
        this.comparator = comparator;
        return this;
    }

    public Comparator getComparator() {
        return this.comparator;
    }

    /**
     * Sorts the records of the response in memory using the comparator.
     * 
     * @param response
     *            - DS response initially obtained from fetching data from requested data source.
     * @return DSRequest instance.
     */
    private DSRequest applyManualSort(DSResponse response) {
        Collections.sort(response.getDataList(), this.comparator);
        return this;
    }

    /**
     * Replaces criteria field names that refer to included fields with the names of those fields in this request.
     * @param names Criteria field names, updated in place
     * @return the dsRequest
     */
    private DSRequest mapRawCriteriaFieldNames(List names) {
        for (int i = 0; i < names.size(); i++) {
            String rawField = (String) names.get(i);
            IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, rawField);
            if (incFrom != null) {
                names.set(i, incFrom.getThisFieldName());
            }
        }
        return this;
    }

    /**
     * Replaces output field names that refer to related fields with the names of those fields in this request.
     * @param names Output field names, updated in place
     * @return the dsRequest
     */
    private DSRequest mapRawOutputFieldNames(List names) {
        for (int i = 0; i < names.size(); i++) {
            String rawField = (String) names.get(i);
            IncludeFromDefinition incFrom = IncludeFromDefinition.forRelatedField(includeFrom, rawField, this.ds);
            if (incFrom != null) {
                names.set(i, incFrom.getThisFieldName());
            }
        }
        return this;
    }

    /**
     * @param sc
     *            map containing the criteria
     * @return the DSRequest.
     */
    private DSRequest mapSimpleCriteria(SimpleCriteria sc) {
        for (Iterator i = new ArrayList(sc.keySet()).iterator(); i.hasNext();) {
            String key = (String) i.next();
            Object criteriaValue = sc.get(key);
            IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, key);
            if (incFrom != null) {
                sc.put(incFrom.getThisFieldName(), criteriaValue);
                sc.remove(key);
            }
        }
        return this;
    }

    private DSRequest mapRawAdvancedCriteria(Map ac) {
        mapRawAdvancedCriteriaRecursively((List) ac.get("criteria"));
        return this;
    }

    private DSRequest mapRawAdvancedCriteriaRecursively(List criteria) {

        if (criteria == null || criteria.size() == 0) {
            return this;
        }
        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map) i.next();
            String fieldName = (String) criterion.get("fieldName");
            if (fieldName != null) {
                IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);
                if (incFrom != null) {
                    criterion.put("fieldName", incFrom.getThisFieldName());
                }
            }
            List subcriteria = (List) criterion.get("criteria");
            mapRawAdvancedCriteriaRecursively(subcriteria);
        }
        return this;
    }

	/**
	 * Adds a new criterion to the existing criteria.
	 * 
	 * @param fieldName
	 *            Field name to use in new criteria.
	 * @param value
	 *            Value to use in new criteria.
	 * @return a reference to this DSRequest.
	 * @throws Exception
	 *             on failure if there is missing operator in the AdvancedCriteria
	 *             or the criteria property is not a java.util.List.
	 */
	public DSRequest addToCriteria(String fieldName, Object value) throws Exception {
        if (getCriteria() == null) {
            setCriteria(new HashMap());
        }

        if (getIsAdvancedCriteria()) {
            Map ac = getCriteria();
            String op = (String) ac.get("operator");
            if (op == null) {
                throw new Exception("Top-level AdvancedCriteria has no operator specified");
            }

            Map newClause = new HashMap();
            newClause.put("fieldName", fieldName);
            newClause.put("operator", "equals");
            newClause.put("value", value);

            if (!op.equals("and")) {
                // operator is other than "and": AND the new clause with the existing criteria
                Map topLevel = new HashMap(ac);
                topLevel.put("operator", "and");
                List crit = new ArrayList();
                crit.add(newClause);
                crit.add(ac);
                topLevel.put("criteria", crit);
                setCriteria(topLevel);
            } else {
                // Operator is 'and', so we can simply add to criteria list
                Object critObj = ac.get("criteria");
                if (!(critObj instanceof List) && critObj != null) {
                    throw new Exception("Top-level AdvancedCriteria has 'criteria' property that is not a java.util.List");
                }
                List crit = (List) critObj;

                if (crit == null) {
                    crit = new ArrayList();
                    ac.put("criteria", crit);
                }
                crit.add(newClause);
            }
        } else {
	        getCriteria().put(fieldName, value);
        }
        return this;
    }

    static Logger log = new Logger(DSRequest.class.getName());
    private static Config config = Config.getGlobal();
    private Map requestData;
    public boolean isClientRequest;
    public RequestContext context;
    public RPCManager rpc;
    private AppBase app;
    Object clientSuppliedValues;
    Object clientSuppliedCriteria;

    private boolean beenThroughDMI;
    private boolean beenThroughValidation;
    private boolean partOfTransaction;
    private boolean beenThroughMailProcessing;
    private List subRequests = new ArrayList();

    /** The primary DSRequest this request is a subRequest of. */
    protected DSRequest primaryDSRequest = null;
    private boolean resourcesFreed;
    private String operationType;
    List uploadedFiles; // is an ArrayList of ISCFileItems
    String downloadFieldName;
    String downloadFileName;
    private Object sortBy;
    private long batchSize = -1L;
    private long startRow;
    private long endRow = -1L;
    public static final long ENDROW_UNSET = -1L;
	private String dataSourceName;
	private String repo;
	DataSource ds;
    boolean requestStarted;
    Map templateContext = new HashMap();
    public static final String BUILTIN_APPLICATION = "builtinApplication";
    private boolean _allowMultiUpdate;
    private Object constraints;
    private List outputs;
    private List additionalOutputs;

    /** Configuration of this operation, merged from the server and request operation config. */
    private Map operationConfig;

	/** Whether the cache should be invalidated for this request. */
	private boolean forceInvalidateCache;

    /** userId is used for audited updates. */
    protected String userId;

    /** security failure message. */
    protected String securityFailureMessage;

    /** Names of the related DataSources that passed the security checks. */
    List checkedDataSources = new ArrayList();
    
    /** Per-request attributes. */
	private Map attributes = new HashMap();

	private Boolean joinTransaction;
    FreeResourcesHandler freeResourcesHandler;
    private boolean freeOnExecute = true;

    /** List of IncludeFromDefinition objects that have been defined for this dsRequest. */
    List includeFrom = new ArrayList();

    /** DataSource instances cached on this request, by name; freed by freeAllResources(). */
    private Map<String, DataSource> cachedDataSources = new HashMap<String, DataSource>();
    private String tenantId;
    private Map beforeCriteria;
    private Map afterCriteria;
    private List groupBy;
    private Map summaryFunctions;
    /** Start times of the steps being timed, by label. */
    private Map timingStarts = new HashMap();
}
