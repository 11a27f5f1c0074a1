package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class DataSourceDMI implements IScriptSource, FreeResourcesHandler {

/** Try to use an implicit serverMethod invocation first before falling back to the built-in operationType.

    <P>This method finds a "serverObject" definition, instantiates it and invokes a method.

    <P>If no serverObject applies, null is returned so the built-in DataSource operation is used.

    @return DSResponse of the invoked method, or null to fall back to built-in behavior.
    */
	public static DSResponse execute(DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {
	    return new DataSourceDMI(dsRequest, rpc, context).execute();
	}

    public DataSourceDMI(DSRequest dsRequest, RPCManager rpc, RequestContext context) {
        this.dsRequest = dsRequest;
        this.rpc = rpc;
        this.context = context;
    }

	/**
	* Execute a DataSourceOperation defined as an operationBinding which maps to a 
	* serverObject.
	* 
	* Will use the passed in data if it exists or use criteria for fetch.
	* 
	* Administrator can specify an explicit list of method arguments if they want
	*/	
	public DSResponse execute() throws Exception {

		// mark the request as having been through DMI
	    dsRequest.setBeenThroughDMI(true);

		// *** BEGIN VARIABLE SETUP ***

		Map operationBinding = validateOperationBinding();
		if (operationBinding == null) return null;

        String dsName = dsRequest.getDataSourceName();
		DataSource ds = dsRequest.getDataSource();
		
		String operationType = dsRequest.getOperationType();
		String operationId = dsRequest.getOperationId(); 
		if (operationId == null) operationId = ds.getAutoOperationId(operationType); 

		// The operationId counts as automatic when it equals the id the DataSource would generate
		// for this operationType. This includes the case where it was filled in just above.
		boolean operationIdIsAuto = (operationId != null && operationId.equals(ds.getAutoOperationId(operationType)));
		
		String operationBindingString = "operationBinding for DataSource: "+ds.getName() + " with operationType: "+operationType +
				(!operationIdIsAuto && operationId != null ? ", operationId: "+operationId:  "" + operationId);

		//look for ServerObject at the DataSource level and the operationBinding level
		Map defaultServerObjectConfig = ds.getServerObjectConfig();

        // DataSource-level request validation runs before any serverObject is created; a failing
        // validation is returned as the response.
        DSResponse validationFailure = ds.validateDSRequest(dsRequest);
        if (validationFailure != null) return validationFailure;

		//allow more specific serverObject def from operationBinding to override
		Map serverObjectConfig = (Map)operationBinding.get("serverObject");
		boolean opLevelServerObject = false;
		// An operationBinding-level serverObject replaces the DataSource-level one.
		// opLevelServerObject records which one is in use for method-name resolution.
		if (serverObjectConfig == null) {
			serverObjectConfig = defaultServerObjectConfig;
		} else {
			opLevelServerObject = true;
		}
		// global default for dropExtraFields
		boolean dropExtraFields = config.getBoolean("DMI.dropExtraFields", true);

		if (ds.dropExtraFieldsDefined())
		    dropExtraFields = ds.dropExtraFields();
		
		// config dropExtraFields on IServerObject overrides dropExtraFields on dataSource definition 
		if (serverObjectConfig != null && serverObjectConfig.get("dropExtraFields") != null) {
			// Any value other than a case-insensitive "true" turns dropExtraFields off.
			dropExtraFields = "true".equals(serverObjectConfig.get("dropExtraFields").toString().toLowerCase());
		}
		
		// dropExtraFields definition on operationBinding overrides the serverObject level definition
		if (operationBinding.get("dropExtraFields") != null) {
			dropExtraFields = "true".equals(operationBinding.get("dropExtraFields").toString().toLowerCase());
		} else if ("custom".equals(operationType)) {
			// Custom operations default to keeping extra fields, unless the operationBinding
			// itself sets dropExtraFields.
			dropExtraFields = false;
		}
		
		Class returnValueClass = null;
		Object returnValue = null;

        // server scripting: the script's result becomes the DSResponse below
        if (operationBinding.get("script") != null || 
                ds.getConfig().get("script") != null && DataSource.isCrud(operationType)) 
        {
            returnValue = evalInlineScript(operationBinding);
            returnValueClass = returnValue != null ? returnValue.getClass() : null;
        } else {

        ReflectionArgument[] factoryOptionalArgs = new ReflectionArgument[] {new ReflectionArgument(RPCManager.class, rpc,
                            false, false),
                    new ReflectionArgument(DSRequest.class, dsRequest, false, false)};


		// try to instantiate the serverObject
		ServerObject serverObject = null;
		try {
			try {
		        serverObject =
		           new ServerObject(serverObjectConfig, context, factoryOptionalArgs, operationBindingString);
			} catch(Throwable t) {
				// Falls back to the DataSource-level serverObject only when one exists; otherwise
				// the original failure is rethrown unchanged.
				if (defaultServerObjectConfig != null) {
					log.warn("Failed to create serverObject using operation level config. Will try to use DataSource level config instead. Actual error: "+t.getMessage());
					serverObject = new ServerObject(defaultServerObjectConfig, context, "Default serverObject for DataSource "+ds.getName());
				} else
					throw t;
			}
		} catch (Throwable t) {
			// Throwables that are not Exceptions, such as Errors, are wrapped so that the method
			// can keep declaring only "throws Exception".
			throw (t instanceof Exception) ? (Exception)t : new Exception(t);
		}

		String explicitMethodName;
		if (opLevelServerObject) {
		// if we have an opLevel serverObject def check for an explicit methodName. if you have
		// both a serverObject and declare methodName tell the user that you will be using the methodName
		// with a warning. The method name might be explicit or implicit - if the serverObject is 
		// declared in an operationBinding you can define the serverMethod name with the "serverMethod"
		// property OR an operationId="methodName_Y" - implicit for CRUD operations
		    explicitMethodName = (String)serverObjectConfig.get("methodName");
		    // On an operation-level serverObject, its methodName takes precedence over the
		    // binding's serverMethod. On the DataSource level the order is reversed.
		    if (explicitMethodName != null) {
		        if (operationBinding.get("serverMethod") != null)
		            log.warn("DataSource " + ds.getName() + ", operationId " + operationId + ": " + 
		                    "Found a 'methodName' (" + explicitMethodName + ") on the " +
		                    "serverObject AND a 'serverMethod' (" + operationBinding.get("serverMethod") +
		                    ") on the operationBinding. serverObject.methodName takes precedence: " +
		                    "calling " + explicitMethodName);		        
		    } else {
		        explicitMethodName = (String)operationBinding.get("serverMethod");
		    }
		} else {
		// no opLevel ServerObject, translate explicitMethodName via serverMethod then methodName of defaultServerObjectConfig
            explicitMethodName = (String)operationBinding.get("serverMethod");
            if (explicitMethodName == null && serverObjectConfig != null)
                explicitMethodName = (String)serverObjectConfig.get("methodName");
		}
		
		// without an explicit name, derive the method from an operationId of the form "methodName_X",
		// otherwise use the operationType
		String methodName = explicitMethodName;
		if (methodName == null) {
            String opId = (String)operationBinding.get("operationId");
            if (opId != null && opId.indexOf("methodName_") == 0) {
                // The prefix "methodName_" is 11 characters long, so an operationId of
                // "methodName_fetchAll" yields the method name "fetchAll".
                methodName = opId.substring(11);
            } else {
			    methodName = operationType;
            }
		}
		// look up the public method on the serverObject's class
		Class serverObjectClass = serverObject._getClass();
		Method method = serverObject.getMethod(methodName);
		if (method == null) {
			// A missing method is fatal only when the name was given explicitly. A method name
			// derived from an operationId or operationType that has no matching method falls back
			// silently to the built-in operation.
			if (explicitMethodName == null) {
				log.debug("DataSourceDMI: no public method name: " + methodName + " available on class: " + 
	                      serverObjectClass.getName() + " - defaulting to builtin operations.");
				return null;
			}
			throw new Exception("DataSourceDMI: operationBinding specifies methodName=\"" + explicitMethodName + 
            		            "\", but no such public method is available on class: " + serverObjectClass.getName());
		}
		
		Object serverObjectInstance = null;
			serverObjectInstance = serverObject.getInstance(method);
				
		// look for a method argument specification - this is a comma delim list of method args that the 
		// developer wants to explicitly pass to the method instead of a ReflectionArg. Within the list, simple
		// Velocity syntax can be used.
		String methodArguments = (String)operationBinding.get("methodArguments");
		
		
		// calculate the ReflectionArgument array that will be used for method invocation. Either use the explicit method
		// arguments from the operationBinding ("methodArguments") or make best guess.
		ReflectionArgument[] requiredArgs = (ReflectionArgument[]) null;
		ReflectionArgument[] optionalArgs = (ReflectionArgument[]) null;
		
		// use the values if present, otherwise the criteria
		Map criteriaOrValues = dsRequest.getValues() != null ? dsRequest.getValues() : dsRequest.getCriteria(); 
		Connection sqlConnection = null;
		boolean connectionIsTransactional = true;
		
		if (methodArguments != null) {
			// With explicit methodArguments, only these required arguments are passed; the
			// optional argument list stays null.
			List methodArgList = DataTools.simpleSplit(methodArguments, ",");
			requiredArgs = new ReflectionArgument[methodArgList.size()];
		
			VelocityEngine vEngine = Velocity.getEngine();
			VelocityContext vContext = new VelocityContext(Velocity.getStandardContextMap(dsRequest));
			vContext.put("dataSource", dsRequest.getDataSource());
			vContext.put("rpcManager", dsRequest.getRPCManager());
			if (context != null) {
				vContext.put("context", context);
				vContext.put("request", context.request);
				vContext.put("response", context.response);
				vContext.put("servletContext", context.servletContext);				
			}
            if (rpc != null) {
                vContext.put("rpc", rpc);
                vContext.put("rpcManager", rpc);
            }
			vContext.put("ds", ds);
			vContext.put("dataSource", ds);
			vContext.put("criteriaOrValues", criteriaOrValues);			

			StringWriter out = new StringWriter();
			for (int i=0; i<requiredArgs.length; i++) {
				String methodArg = (String)methodArgList.get(i);
				// Each comma-separated entry is evaluated as a Velocity expression by assigning it
				// to $iscResult. Any rendered text goes to the shared writer and is ignored.
				vEngine.evaluate(vContext, out, "DataSourceDMI", "#set($iscResult = " + methodArg + ")\n");
				Object value = vContext.get("iscResult");	
				log.debug("assigning: " + methodArg + " type: " + (value != null ? value.getClass().getName() :  "null"));
			    // The argument's declared type is the runtime class of the evaluated value. A null
			    // value carries a null type, so it cannot be matched by class.
			    requiredArgs[i] = new ReflectionArgument(value == null ? null : value.getClass(), value);
			}			
		} else {			
			HttpSession session = null;
			// pre-create the HttpSession and/or Connection only if the method takes them,
			// otherwise they are passed as null
			if (Reflection.methodTakesArgType(method, HttpSession.class) && context != null)
				session = context.request.getSession(true);
	        // A transactional connection is preferred. If none is available, a plain connection is
	        // taken and flagged so it can be freed right after the call.
	        if (Reflection.methodTakesArgType(method, Connection.class) && (ds instanceof ISQLDataSource)) {
	        	sqlConnection = ((ISQLDataSource)ds).getTransactionalConnection(dsRequest);
	        	if (sqlConnection == null) {
	        		connectionIsTransactional = false;
	        		sqlConnection = ((ISQLDataSource)ds).getConnection();
	        	}
	        }
			
			if (context != null) {
				optionalArgs = new ReflectionArgument[] {
					new ReflectionArgument(RequestContext.class, context, false, false),
					new ReflectionArgument(HttpServletRequest.class, context.request, false, false),
					new ReflectionArgument(HttpServletResponse.class, context.response, false, false),
		            new ReflectionArgument(ServletContext.class, context.servletContext, false, false),
		            new ReflectionArgument(HttpSession.class, session, false, false),
		            new ReflectionArgument(RPCManager.class, rpc, false, false),			            
		            new ReflectionArgument(DSRequest.class, dsRequest, false, false),
		            new ReflectionArgument(DataSource.class, ds, false, false),
		            new ReflectionArgument(Connection.class, sqlConnection, false, false),		            		            	                             
		            new ReflectionArgument(Logger.class, log, false, false), 
		            new ReflectionArgument(Map.class, criteriaOrValues, true, true) // allow a null & force it if necessary
				};				
			} else {
				// Without a RequestContext, the servlet-related arguments are still listed, but
				// with null values, so methods declaring them can still be matched.
				optionalArgs = new ReflectionArgument[] {
					new ReflectionArgument(RequestContext.class, null, false, false),
					new ReflectionArgument(HttpServletRequest.class, null, false, false),
					new ReflectionArgument(HttpServletResponse.class, null, false, false),
		            new ReflectionArgument(ServletContext.class, null, false, false),
		            new ReflectionArgument(HttpSession.class, null, false, false),
		            new ReflectionArgument(RPCManager.class, rpc, false, false),			            
		            new ReflectionArgument(DSRequest.class, dsRequest, false, false),
		            new ReflectionArgument(DataSource.class, ds, false, false),
		            new ReflectionArgument(Connection.class, sqlConnection, false, false),		            
		            new ReflectionArgument(Logger.class, log, false, false),
		            new ReflectionArgument(Map.class, criteriaOrValues, true, true) // allow a null & force it if necessary
				};
			}
		}
		
		// it appears that use of optional args vs. explicit arg lists are mutually exclusive		
		dsRequest.setRequestStarted(true);
		try {			
		    returnValue = Reflection.adaptArgsAndInvoke(serverObjectInstance, method, requiredArgs, optionalArgs, ds, dsRequest);
		    
		} catch (InvocationTargetException e) {
		    // Unwraps the reflection wrapper so callers see the exception thrown by the server
		    // method itself. Checked exceptions and Errors are rethrown as they are.
		    Throwable t = Reflection.getRealTargetException(e);
		    log.debug("Invocation threw exception", t);
		    if (t instanceof Exception) throw (Exception) t;
		    if (t instanceof Error) throw (Error) t;
		    log.error("Invocation threw exception", t);		    
		    // Any other Throwable is reported through a new Exception that carries its class name
		    // and message.
		    Exception x = new Exception("RPCDMI invocation threw a: " + t.getClass().getName() +
		                                " with error: " + t.getMessage());
		    throw x;
		} finally {
		    // free the connection if necessary
		    if (sqlConnection != null && !connectionIsTransactional)
		        ((ISQLDataSource)ds).freeConnection(sqlConnection);
		}

		returnValueClass = returnValue != null ? returnValue.getClass() : null;
        }

		// use a returned DSResponse as is, otherwise wrap the returned data in a successful DSResponse
		DSResponse dsResponse = null;
		// A returned DSResponse, or a subclass of it, is passed through as is. Any other value,
		// including null, becomes the data of a successful response.
		if (returnValueClass != null && DSResponse.class.isAssignableFrom(returnValueClass))
			dsResponse = (DSResponse)returnValue;
		else {
			dsResponse = new DSResponse(ds);
			dsResponse.setData(returnValue);
			dsResponse.setStatus(DSResponse.STATUS_SUCCESS);			
		}
		
		// if an explicit property is not set we'll default to the global setting (and/or DataSource settings)
		if (dsResponse != null && dsResponse.getDropExtraFields() == null)
			dsResponse.setDropExtraFields(new Boolean(dropExtraFields));
		
		return dsResponse;
	}

	/*
	 * Resolves the operationBinding to execute via DMI. Returns null when the request should be
	 * handled by the built-in DataSource implementation instead (e.g. custom SQL).
	 */
	public Map validateOperationBinding() throws Exception {

		// *** BEGIN VARIABLE SETUP ***

		String dsName = dsRequest.getDataSourceName();
		if (dsName == null) return null;		
		DataSource ds = dsRequest.getDataSource();
		if (ds == null) return null;
		
		String operationType = dsRequest.getOperationType();
		String operationId = dsRequest.getOperationId(); 
		if (operationId == null) operationId = ds.getAutoOperationId(operationType); 

		boolean operationIdIsAuto = (operationId != null && operationId.equals(ds.getAutoOperationId(operationType)));
		
		String operationBindingString = "operationBinding for DataSource: "+ds.getName() + " with operationType: "+operationType +
				(!operationIdIsAuto && operationId != null ? ", operationId: "+operationId:  "" + operationId);

		//look for ServerObject at the DataSource level and the operationBinding level
		Map operationBinding = ds.getOperationBinding(operationType, operationId);

		boolean haveExplicitBinding = (operationBinding != null);
		boolean haveScriptCrudOperationBinding = 
				ds.getConfig().get("script") != null && DataSource.isCrud(operationType);
		
		// An explicit operationId with no matching binding is only warned about; processing
		// continues with the default behavior for the operationType.
		if (!haveExplicitBinding && !operationIdIsAuto) {
			log.warn("DataSource " + ds.getName() + ": received a request to execute an " +
				 "operation of type '"  + operationType + "' named '" + operationId + 
				 "', but this operation is not defined to the dataSource.  Falling " +
				 "back to default behavior for operationType '"+operationType+"'");
		}

		//look for ServerObject at the DataSource level and the operationBinding level
		Map defaultServerObjectConfig = ds.getServerObjectConfig();

		// With no binding, no DataSource-level serverObject and no DataSource-level CRUD script,
		// there is nothing for DMI to do.
		if (!haveExplicitBinding && defaultServerObjectConfig == null && !haveScriptCrudOperationBinding)
			return null;

		// without an explicit binding, a methodName on the DataSource-level serverObject is mapped
		// through an implicit "methodName_X" operationId
		if (!haveExplicitBinding && defaultServerObjectConfig != null && 
			    defaultServerObjectConfig.get("methodName") != null) {			
			operationBinding = DataTools.buildMap("operationType", operationType);
			operationBinding.put("operationId", "methodName_" + defaultServerObjectConfig.get("methodName"));
		}
				
		// A request without an explicit binding (and without the implicit methodName binding
		// above) is rejected unless it is a CRUD operation, which the DataSource-level serverObject
		// or script handles, or its operationType is listed in
		// DMI.operationTypesNotRequiringExplicitBindings.
		if (!haveExplicitBinding && operationBinding == null) {
			if (!DataSource.isCrud(operationType) && !explicitBindingNotRequired(operationType)) {
				throw new Exception("Attempt to call unknown operationType: " + operationType);
			}			
	   		operationBinding = DataTools.buildMap("operationType", operationType);
			if (operationId != null)
				operationBinding.put("operationId", operationId);
		}
		
		//allow more specific serverObject def from operationBinding to override
		Map serverObjectConfig = (Map)operationBinding.get("serverObject");
		boolean opLevelServerObject = false;
		if (serverObjectConfig == null) {
			serverObjectConfig = defaultServerObjectConfig;
		} else {
			opLevelServerObject = true;
		}

		// finally delegate to built-in implementation if no (script or server method)
		// specified at operation level or DataSource level for CRUD operations
		if (operationBinding.get("script") == null &&
		    !(ds.getConfig().get("script") != null && DataSource.isCrud(operationType))) {
			// An explicit binding without any serverObject that carries attributes handled by the
			// built-in implementation is left to that implementation, returning null.
			if (haveExplicitBinding && serverObjectConfig == null) {
				// complex ds-specific operationBinding attributes - builtin logic knows how to deal with them
				if ("sql".equals(ds.getType())) {			
			        // SQL specific builtin operations
					if (operationBinding.containsKey("customSQL") || operationBinding.containsKey("selectClause")
						|| operationBinding.containsKey("tableClause") || operationBinding.containsKey("whereClause")
						|| operationBinding.containsKey("valuesClause") || operationBinding.containsKey("orderClause")) {
						return null;
					}
				    // generic builtin operations
					if (operationBinding.containsKey("criteria") || operationBinding.containsKey("values")) {
						return null;
					}
					if (operationBinding.containsKey("exportResults")) return null;
					
            		// ignore beanClassName
					if (operationBinding.containsKey("beanClassName")) {
						return null;
					}
            		
				}			
				
				if ("hibernate".equals(ds.getType()) 
						&& (operationBinding.containsKey("customSQL") 
							|| operationBinding.containsKey("customHQL"))) {
					return null;
				}
	            
	        		// default datasource complex attributes - builtin logic knows how to deal with them
					if (operationBinding.containsKey("criteria") || operationBinding.containsKey("values")) {
						return null;
					}
					if (operationBinding.containsKey("exportResults")) return null;
					if (operationBinding.containsKey("exportAs")) return null;
					if (operationBinding.containsKey("requiresAuthentication")) return null;
					if (operationBinding.containsKey("requiresRole")) return null;
	                if (operationBinding.containsKey("requires")) return null;
	                if (operationBinding.containsKey("creatorOverrides")) return null;
	                if (operationBinding.containsKey("mail")) return null;
	                if (operationBinding.containsKey("allowMultiUpdate")) return null;
					if (operationBinding.containsKey("outputs")) return null;
					if (operationBinding.containsKey("autoJoinTransactions")) return null;
					// a "custom" operation without a serverObject falls through to the default resolution
					if ("custom".equals(operationType)) return null;
				
				// this default is not on the operationBinding
				if (ds.getConfig().get("serverConstructor") != null) return null;
			}
			
			// From here on, a serverObject is mandatory whenever no script applies.
			if (serverObjectConfig == null) {
				throw new Exception("Can't find serverObject for "+operationBindingString+" - you must define a "+
						"<serverObject> in the <operationBinding> or provide a default one at the same level as the "+
						"<operationBindings> declaration.");
			}
			
			// a DataSource-level serverObject without a serverMethod is only used for CRUD operations,
			// unless crudOnly is "false"
			if (!opLevelServerObject && operationBinding.get("serverMethod") == null) {

				Object crudOnlyObj = serverObjectConfig.get("crudOnly");
				boolean crudOnly = true;
				// Only the exact string "false" disables crudOnly; any other value keeps it
				// enabled.
				if (crudOnlyObj != null && crudOnlyObj.toString().equals("false")) crudOnly = false;
				// Non-CRUD operations, for example "custom", are not routed to a DataSource-level
				// serverObject unless crudOnly is false.
				if (crudOnly && !ds.isCrud(operationType))
					return null;
			}			

		}

		// allow the datasource implementation to modify the operationBinding before it is executed
		return ds.validateOperationBinding(dsRequest, operationBinding);
	}

	/**
	 * Returns a VelocityEngine instance that logs to the "org.apache.Velocity" log4j category.
	 */	
	protected VelocityEngine getVelocityEngine() throws Exception {
	
		VelocityEngine vEngine = new VelocityEngine();
		
		Properties properties = new Properties();	
        // Routes Velocity's own logging to the log4j category configured on the next line.
        properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
		properties.put("runtime.log.logsystem.log4j.category", "org.apache.Velocity");
    
		vEngine.init(properties);
		return vEngine;
	}

	// this is the list of operation types that the engine will default to built-in behavior for
	// if no operationBinding or serverObject is defined.
	private List operationTypesNotRequiringExplicitBindings =
                      config.getList("DMI.operationTypesNotRequiringExplicitBindings", new ArrayList());
	
    protected boolean explicitBindingNotRequired(String operationType) {
        return operationTypesNotRequiringExplicitBindings.contains(operationType);
    }

    ////////
    //
    // IScriptSource
    //
    // implementation methods declared on IScriptSource - these are used to inform the user that there
    // was an error in executing named code and where that code can be found
    //
    ////////

    // return the offset (i.e. line number) in the file of the code being run
    public int getScriptSourceOffset(Map scriptSourceContext) throws Exception
    {
        String source = null;
        DataSource ds = dsRequest.getDataSource();        
        
        // try to get the file that defines this DataSource
        try {
            String dsConfigFile = ds.getConfigFilename();
            // Failures while reading the definition file are ignored; they end up in the "does not
            // have source" exception below.
            if (dsConfigFile != null)
                source = new ISCFile(dsConfigFile).getAsString();            
        } catch (Exception e) { }
        
        if (source == null) {
            throw new Exception("DataSource " + ds.getName() + " does not have source - unable to obtain line offset " +
                                "for script code");
        }
        
        // find the operation type in the file
        String script = (String)scriptSourceContext.get("script");
        String operationType = dsRequest.getOperationType();
        String operationId = dsRequest.getOperationId();            
        
        // Locates the script text after the later of the operationType and operationId
        // occurrences. This is a textual search over the whole file, not an XML-aware one.
        int operationTypeIndex = source.indexOf(operationType);
        if (operationTypeIndex == -1) return -1;
        
        int operationIdIndex = operationId == null ? -1 : source.indexOf(operationId);

        int maxIndex = Math.max(operationIdIndex, operationTypeIndex);

        // find the following index of the script text
        int scriptIndex = source.indexOf(script, maxIndex);
        if (scriptIndex == -1) {
            // Retries with CRLF line endings, for definition files saved with Windows line breaks
            // while the script text holds plain LF.
            scriptIndex = source.indexOf(script.replace("\n", "\r\n"), maxIndex);
            if (scriptIndex == -1)
                return -1;
        }

        // The number of complete lines before the script start is used as the line offset of the
        // script.
        return DataTools.countCompleteLines(source.substring(0, scriptIndex));            
    }

    public String getScriptSourceName(Map scriptSourceContext) throws Exception
    {
        DataSource ds = dsRequest.getDataSource();
        return "DataSource " + ds.getName() + ": " + dsRequest.getOperationType() + 
               "/" + dsRequest.getOperationId();
    }

	/**
	* Evaluate the "script=" property of an operationBinding (or the DataSource-level script)
	* with the BuiltinRPC.evalServerScript method.
	*/
	public Object evalInlineScript(Map operationBinding) throws Exception {
		Object returnValue = null;
		DataSource ds = dsRequest.getDataSource();

		Object scriptObject = operationBinding.get("script");
		String script = null;
		String scriptLanguage = null;
        String scriptArgs = null;
        Object imports = null;
        
		if (scriptObject != null) {
			imports = operationBinding.get("scriptImport");
			// The script may be a plain string, with language and args on the binding, or a map
			// whose "#text" holds the code. In the map form, the map's own language and args
			// override the binding's.
			if (scriptObject instanceof String) {
				script = (String)scriptObject;
				scriptLanguage = (String)operationBinding.get("language");
				scriptArgs = (String)operationBinding.get("args");
			} else {
				// java.util.Map with the text stored as "#text"
				Map map = (Map)scriptObject;
				script = (String)map.get("#text");
				// XML definitions keep the text of an element with attributes under "value"
				if (script == null) script = (String)map.get("value");
				scriptLanguage = (String)map.get("language");
				if (scriptLanguage == null) scriptLanguage = (String)operationBinding.get("language");
				scriptArgs = (String)map.get("args");
				if (scriptArgs == null) scriptArgs = (String)operationBinding.get("args");
			}
        } else {
            // DataSource-level script. In this case the language and args are taken only from the
            // script map, never from the operationBinding.
            imports = ds.getConfig().get("scriptImport");
            scriptObject = ds.getConfig().get("script");
            if (scriptObject instanceof String) {
                script = (String)scriptObject;
            } else {
                // java.util.Map with the text stored as "#text"
                Map map = (Map)scriptObject;
                script = (String)map.get("#text");
                if (script == null) script = (String)map.get("value");
                scriptLanguage = (String)map.get("language");            
                scriptArgs = (String)map.get("args");
            }
		}
		
		// An unspecified language falls back to the "script.defaultLanguage" config property.
		if (scriptLanguage == null) scriptLanguage = (String)Config.getProperty("script.defaultLanguage");
		
		// here we will set up the "data" and the "criteria" objects as pass throughs
		Map criteriaOrValues = dsRequest.getValues() != null ? dsRequest.getValues() : dsRequest.getCriteria(); 

		Map bindings = new HashMap();
		if (context != null) {
			bindings.put("context", context);
			bindings.put("request", context.request);
			bindings.put("response", context.response);
			// getSession(false) does not create a session; the binding is null when none exists.
			if (context.request != null)
				bindings.put("session", context.request.getSession(false));	
			bindings.put("servletContext", context.servletContext);
    
            // Spring integration is optional. Any failure while loading or querying the bean
            // factory is swallowed and the binding is simply left out.
            try {
                // if we're running Spring (and doing BeanFactory integrtation), make available "beanFactory" property
                ISpringBeanFactory beanFactory =
                    (ISpringBeanFactory)InterfaceProvider.load("ISpringBeanFactory");
                if (beanFactory != null) {
                    bindings.put("beanFactory", beanFactory.getBeanFactory(context.servletContext));
                }
            } catch (Throwable e) {}				
		}
		
		if (rpc != null) {
			bindings.put("rpc", rpc);
			bindings.put("rpcManager", rpc);
		}		
		bindings.put("ds", ds);
		bindings.put("dataSource", ds);
		bindings.put("dsRequest", dsRequest);
		bindings.put("criteria", dsRequest.getCriteria());
		bindings.put("values", dsRequest.getValues());
		bindings.put("oldValues", dsRequest.getOldValues());		
		bindings.put("criteriaOrValues", criteriaOrValues);		
		bindings.put("log", log);
		
		// NOTE: the named parameters to the evalServerScript method	
		DataTypeMap params = new DataTypeMap();
		params.put("engineName", scriptLanguage);
		params.put("script", script);
		params.put("bindings", bindings);
		params.put("imports", imports);
		Map scriptSourceContext = new HashMap();
        scriptSourceContext.put("operationType", dsRequest.getOperationType());
        scriptSourceContext.put("operationId", dsRequest.getOperationId());		
		
		// lets errors be reported against the script's source
		params.put("scriptSource", this); 
		params.put("scriptSourceContext", scriptSourceContext);
		
        // create a JDBC connection if the DS supports it        
        Connection sqlConnection = null;
        boolean connectionIsTransactional = true;
        // The script always gets a connection for SQL DataSources, whether or not it uses one. The
        // transactional connection is preferred.
        if (ds instanceof ISQLDataSource) {
            sqlConnection = ((ISQLDataSource)ds).getTransactionalConnection(dsRequest);
            if (sqlConnection == null) {
                connectionIsTransactional = false;
                sqlConnection = ((ISQLDataSource)ds).getConnection();
            }
            bindings.put("sqlConnection", sqlConnection);
        }        

		// The script result is read from the "evalResult" entry of the response data map.
		try {
		RPCResponse rpcResponse = BuiltinRPC.evalServerScript(params);

		Map result = (Map)rpcResponse.getData();
		returnValue = result.get("evalResult");
		} finally {
		// a non-transactional connection can be freed immediately (also when the script throws);
		// otherwise resources are freed when the dsRequest is done
        if (sqlConnection != null && !connectionIsTransactional) {
            ((ISQLDataSource)ds).freeConnection(sqlConnection);
        } else {
            // register this instance as the handler of free resources
            dsRequest.registerFreeResourcesHandler(this);
        }
		}
        
		return returnValue;
	}
	
	/*
	 * Ends the SQL transaction of the request's RPCManager, if one is open.
	 */
	public void freeResources(DSRequest req) {
		
		log.debug("Freeing resources in DataSourceDMI...");
		
        try {
            // Nothing is freed when the request frees its resources on execute, or when there is
            // no RPCManager.
            if (req != null && req.getRPCManager() != null && !req.getFreeOnExecute()) {
                String sqlTrx = "com.belvenix.sql.SQLTransaction";
                // SQLTransaction is called by class name through reflection, so this class has no
                // compile-time dependency on it. The transaction is ended only if a connection is
                // currently open.
                if (Reflection.invokeStaticMethod(sqlTrx, "getConnection", req.getRPCManager()) != null) {
                    Reflection.invokeStaticMethod(sqlTrx, "endTransaction", req.getRPCManager());
                }
            }
        } catch(Exception e) {
            log.warn("Exception while ending transaction connection form DataSourceDMI", e);
            // swallow it
        }
		
	}	
	
    private static Logger log = new Logger(DataSourceDMI.class.getName());
	private static Config config = Config.getGlobal();    
	DSRequest dsRequest;
	RPCManager rpc;
	RequestContext context;
}
