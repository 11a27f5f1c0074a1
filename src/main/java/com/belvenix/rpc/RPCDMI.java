/*
 * Runs a DMI call from an RPC request. It loads the app config named by the request's appID, picks
 * the rpcBinding whose ID or className matches the server object ID, and checks the method against
 * that binding's visibleMethods. A matching entry without a script is invoked as a Java method by
 * reflection, with servlet, session and RPC objects offered as optional arguments; an entry with a
 * script is evaluated through BuiltinRPC.evalServerScript with those objects bound by name. A
 * returned RPCResponse passes through unchanged, and any other result is wrapped in a success
 * response. As an IScriptSource it reports the script's name and line offset in the app file.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RPCDMI implements IScriptSource {
	private static Logger log = new Logger(RPCDMI.class.getName());
	private static Config config	= Config.getGlobal();

	/**
	 * Per-call state; each instance serves the single request it was built for by the static
	 * execute.
	 */
	RPCRequest rpcRequest;
	RPCManager rpc;
	RequestContext context;

	/**
	 * Passes allowAnyRPC as false, so isc_builtin methods must be enabled in config.
	 */
	public static RPCResponse execute(RPCRequest rpcRequest, RPCManager rpc, RequestContext context) 
			throws Exception {
		return execute(rpcRequest, rpc, context, false);
	}
	
	public static RPCResponse execute(RPCRequest rpcRequest, RPCManager rpc, RequestContext context, 
			boolean allowAnyRPC) 
			throws Exception {
		RPCDMI operation = new RPCDMI(rpcRequest, rpc, context);
		return operation.execute(allowAnyRPC);
	}
	
	public static boolean isDMIRequest(RPCRequest rpcRequest) {
		// DMI calls are distinguished from other RPC calls by
		// having a non-null "is_ISC_RPC_DMI" data property.
		Map data = (Map)rpcRequest.getData();
		if (data == null || data.get("is_ISC_RPC_DMI") == null) {
			return false;
		}
		return true;
		
	}
	
	public RPCDMI(RPCRequest rpcRequest, RPCManager rpc, RequestContext context) {
		this.rpcRequest = rpcRequest;
		this.rpc = rpc;
		this.context = context;
	}
	
	private RPCResponse execute() throws Exception {
		return this.execute(false);	
	}
	
	private RPCResponse execute(boolean allowAnyRPC) throws Exception {
		Map data = (Map)rpcRequest.getData();
		if (data == null) {
			throw new Exception("Attempt to execute RPCDMI with null data");
		}
		String appID = rpcRequest.getAppID();
		String className = rpcRequest.getServerObjectID();		
		String methodName = rpcRequest.getMethodName();
		List arguments = rpcRequest.getMethodArguments();

		// load the app config
		Map appConfig = loadAppConfig(appID);

		// find inside appConfig the rpcBinding matching the requested server object
		List rpcBindings = (List)appConfig.get("rpcBindings");
		if (rpcBindings == null) {
			throw new Exception(appID + ".app.xml does not define any rpcBindings - please add an rpcBindings section to the file");
		}
		Map serverObjectConfig = null;
		// The first binding matching by ID or className wins, and later duplicates are ignored.
		for (Iterator i=rpcBindings.iterator();i.hasNext();) {
			Map rpcBinding = (Map)i.next();
			String soID = (String)rpcBinding.get("ID");
			String soClassName = (String)rpcBinding.get("className");
			if ((soID != null && soID.equals(className)) ||
				(soClassName != null && soClassName.equals(className))) {
				serverObjectConfig = rpcBinding;
				break;
			}
		}
		if (serverObjectConfig == null) {
			throw new Exception(appID + ".app.xml: the rpcBindings section does not contain a serverObjectConfig with ID|className=\"" + className + "\".");
		}
		List visibleMethods = (List)serverObjectConfig.get("visibleMethods");
		if (visibleMethods == null) {
			throw new Exception(appID + ".app.xml: serverObjectConfig definition with ID|className=\"" + className + " does not have a visibleMethods block defined - if you intend for this method (" + methodName + ") to be visible, please add it to a visibleMethods block");
		}

		// check if app is the special case isc_builtin - in which case we need to make sure the method is
		// listed in RPCManager.enabledBuiltinMethods
		if ("isc_builtin".equals(appID) && !allowAnyRPC) {
			// Because && binds tighter than ||, the call is denied when the list is missing or
			// names neither the method nor "*". Example: with [foo], calling bar throws; with [*],
			// any method passes.
			List enabledBuiltinMethods = config.getList("RPCManager.enabledBuiltinMethods");
			if (enabledBuiltinMethods == null || !enabledBuiltinMethods.contains(methodName) && 
				!enabledBuiltinMethods.contains("*"))
			{
				throw new Exception("Attempt to execute RPC DMI Builtin '" + methodName + "' DENIED by server.properties configuration.  To enable this method, add it to the list of methods under RPCManager.enabledBuiltinMethods in server.properties");
			}
		}
		
		
		// Do some argument checks before we hit the script or java invocation code
		if (methodName == null) {
			throw new Exception("Method name was not specified in RPC DMI call to \"" + className + "\" in " + appID + ".app.xml");
		}
		
		boolean methodIsVisible = false;
		String scriptArgs	= null;
		String scriptLanguage = null;
		String script = null;
		// for each visibleMethod in visibleMethods   
		for (Iterator i=visibleMethods.iterator();i.hasNext();) {
			Map method = (Map)i.next();	
			String name = (String)method.get("name");
			// A "*" entry makes every method visible and supplies the args, language and script;
			// since the first match wins, an earlier "*" shadows a later named entry.
			if (methodName.equals(name) || "*".equals(name)) {
				methodIsVisible = true;
				scriptArgs = (String)method.get("args");
				scriptLanguage = (String)method.get("language");
				script = (String)method.get("script");
				break;
			}
		} 
		if (!methodIsVisible) {
			throw new Exception("Method: " + methodName + " called on serverObjectConfig ID|className=\"" + className + "\" cannot be executed because it is not listed in the visibleMethods block.");
		}
		
		Object returnValue = null;
		Class returnValueClass = null;

		// if script is null then try and process as a Java invocation
		if (script == null) {
			// Optional arguments offered while building the server object, letting the RPCManager
			// and RPCRequest reach it.
			ReflectionArgument[] factoryOptionalArgs = new ReflectionArgument[] {
				new ReflectionArgument(RPCManager.class, rpc, false, false),
				new ReflectionArgument(RPCRequest.class, rpcRequest, false, false)
			};
			ServerObject serverObject = new ServerObject(serverObjectConfig, context, factoryOptionalArgs, "");
			serverObject._getClass();
			Method method = serverObject.getMethod(methodName);
			Object serverObjectInstance = serverObject.getInstance(method);
			
			HttpSession session = null;
			// A session is created only when the target method declares an HttpSession parameter,
			// so other calls never start one.
			if (context != null && Reflection.methodTakesArgType(method, HttpSession.class)) {
				session = context.request.getSession(true);
			}
			
			ReflectionArgument[] optionalArgs = new ReflectionArgument[] {
				new ReflectionArgument(RequestContext.class, context, false, false),
				new ReflectionArgument(HttpServletRequest.class, context != null ? context.request : null, false, false),
				new ReflectionArgument(HttpServletResponse.class, context != null ? context.response : null, false, false),
				new ReflectionArgument(ServletContext.class, context != null ? context.servletContext : null, false, false),
				new ReflectionArgument(HttpSession.class, session, false, false),
				new ReflectionArgument(RPCManager.class, rpc, false, false),
				new ReflectionArgument(RPCRequest.class, rpcRequest, false, false),
			};
			// Each client argument becomes a required argument typed by its runtime class, with no
			// type for null. Example: arguments [5, "x"] give Integer and String entries, which go
			// to adaptArgsAndInvoke together with the optional ones.
			ReflectionArgument[] requiredArgs = new ReflectionArgument[arguments.size()];
			for (int i=0;i<requiredArgs.length;i++) {
				Object arg = arguments.get(i); 
				requiredArgs[i] = new ReflectionArgument(arg == null ? null : arg.getClass(), arg);
			}
			try {
				returnValue = Reflection.adaptArgsAndInvoke(
					serverObjectInstance, 
					method, 
					requiredArgs, 
					optionalArgs
				);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the method's own Exception or
				// Error; any other Throwable is logged and replaced by a plain Exception carrying
				// its class name and message.
				Throwable t = e.getTargetException();
				log.debug("Invocation threw exception", t);
				if ( t instanceof Exception ) throw (Exception)t;
				else if (t instanceof Error) throw (Error)t;
				else {
					log.error("Invocation threw exception", t);
					Exception x = new Exception("RPCDMI invocation threw a: " + t.getClass().getName() + " with error: " + t.getMessage());
					throw x;
				}
			}
			// The declared return type, not the runtime class, decides below whether the result
			// already is an RPCResponse.
			returnValueClass = method.getReturnType();
		} else {
			// otherwise execute the script 

			// build the bindings params; the script can use:
			//  context: a pointer to the Java RequestContext object 
			//	request: a pointer to the current Java HttpServletRequest 
			//	response: a pointer to the current Java HttpServletResponse 
			//	servletContext: a pointer to the current Java ServletContext 
			//	rpcRequest: the current RPC Request object 
			//	rpc / rpcManager: the current RPC object
			//	log: the logger

			// create a map for use as bindings
			Map bindings = new HashMap();
			// add bindings for rpcRequest and rpc
			bindings.put("rpcRequest", rpcRequest);
			if (context != null) {
				bindings.put("context", context);
				bindings.put("request", context.request);
				bindings.put("response", context.response);
				bindings.put("servletContext", context.servletContext);		
				try {
					// Looked up by name through InterfaceProvider; a null result leaves
					// beanFactory unbound.
					ISpringBeanFactory beanFactory = (ISpringBeanFactory)InterfaceProvider.load("ISpringBeanFactory");
					if (beanFactory != null) {
						bindings.put("beanFactory", beanFactory.getBeanFactory(context.servletContext));
					}
				} catch (Exception e) {
					// bean factory unavailable - ignored
				}
			}
			if (rpc != null) {
				bindings.put("rpc", rpc);
				bindings.put("rpcManager", rpc);
			}
			bindings.put("log", log);
			if (arguments != null && scriptArgs != null) {
				// bind rpcArgs based on arguments and scriptArgs
				// so then if we invoke
				//   function foo(bar, baz) { ... }
				// then we bind "bar" and "baz" to the actual arguments
				List argNames = DataTools.simpleSplit(scriptArgs, ",");
				Iterator i = arguments.iterator();
				Iterator j = argNames.iterator();
				// Pairs stop at the shorter list: surplus arguments stay unbound. Example: args
				// "a, b" with arguments [1] binds only a=1, trimmed of spaces. An argument name
				// such as log replaces the binding made above.
				while (i.hasNext() && j.hasNext()) {
					Object arg = i.next();
					String argName = ((String)j.next()).trim();
					bindings.put(argName, arg);
				}
			}

			DataTypeMap params = new DataTypeMap();
			params.put("engineName", scriptLanguage);
			params.put("script", script);
			params.put("bindings", bindings);
			params.put("scriptSource", this);

			RPCResponse rpcResponse = BuiltinRPC.evalServerScript(params);
			Map result = (Map)rpcResponse.getData();
			// A script's value comes from evalResult in the response data, and its runtime class
			// stands in for a declared return type.
			returnValue = result.get("evalResult");
			returnValueClass = returnValue == null ? null : returnValue.getClass();

		}

		// Example: a Java method declared to return RPCResponse, or a script yielding one, is
		// returned as is; a method declared to return Object gets wrapped even when it returns an
		// RPCResponse at runtime.
		if (returnValueClass != null && RPCResponse.class.isAssignableFrom(returnValueClass)) {
			log.debug("rpc returned RPCResponse");
			return (RPCResponse)returnValue;
		} else {
			log.debug("rpc returned data");
			RPCResponse rpcResponse = new RPCResponse();
			rpcResponse.setData(returnValue);
			rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);
			return rpcResponse;
		}
	}

	/**
	 * isc_builtin is parsed from its classpath resource on each call; every other app ID goes
	 * through DataStructCache, and a null result there means the app was not found.
	 */
	public static Map loadAppConfig(String appID) throws Exception {
		if (appID == null) {
			throw new Exception("No appID passed, unable to lookup appConfig");
		}

		Map appConfig = null;
		if (appID.equals("isc_builtin")) {		
			ISCFile builtinAppConfigFile = getAppFile(appID);
			if (!builtinAppConfigFile.exists()) {
				throw new Exception("Unable to locate " + appID + ".app.xml - check to make sure it's in available in the CLASSPATH");
			}
			appConfig = (Map)XML.loadCacheableDSRecords(builtinAppConfigFile);
		} else {
			appConfig = (Map)DataStructCache.getInstance(appID, "apps", "App");
			if (appConfig == null) {
				throw new Exception("Unable to locate " + appID + ".app.xml - check to make sure it's available in " + config.getString("project.apps"));
			}
		}	
		log.debug("appConfig: " + DataTools.prettyPrint(appConfig));
		return appConfig;
	}

	/**
	 * Resolves the same file that loadAppConfig reads, for the existence check and for script line
	 * offsets.
	 */
	public static ISCFile getAppFile(String appID) throws Exception {
		if (appID.equals("isc_builtin")) {
			return new ISCFile(DataTools.resourceFromClassLoader("isc_builtin.app.xml"));
		} else {
			return new ISCFile(DataStructCache.getInstanceFile(appID, "apps", "App"));
		}
	}
	
	@Override
	public int getScriptSourceOffset(Map scriptSourceContext) throws Exception {
		String appID = rpcRequest.getAppID();
		String className = rpcRequest.getServerObjectID();		
		String methodName = rpcRequest.getMethodName();
		String source = null;
		// Any failure to read the file leaves source null, which is reported by the exception
		// below.
		try {
			ISCFile appFile = getAppFile(appID);
			if (appFile != null) {
				source = appFile.getAsString();
			}
		} catch (Exception e) {
			// ignore
		}
		if (source == null) {
			throw new Exception(appID + ".app.xml" + " does not have source - unable to obtain line offset for script code");
		}
		String script = (String)scriptSourceContext.get("script");
		int lineOffset = -1;
		int idIndex = source.indexOf(className);
		if (idIndex != -1) {
			int methodNameIndex = source.indexOf(methodName, idIndex);
			if (methodNameIndex != -1) {
				int scriptIndex = source.indexOf(script, methodNameIndex); 	
				if (scriptIndex != -1) {
					lineOffset = DataTools.countCompleteLines(source.substring(0, scriptIndex));	
				} 
			}
		}
		return lineOffset; 
	}
	
	@Override
	public String getScriptSourceName(Map scriptSourceContext) throws Exception {
		String appID = rpcRequest.getAppID();
		String className = rpcRequest.getServerObjectID();		
		String methodName = rpcRequest.getMethodName();
		return appID + ".app.xml: " + className + "." + methodName + "()";
	}	
}
