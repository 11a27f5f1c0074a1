package com.belvenix.servlet;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.DeclarativeSecurity;
import com.belvenix.datasource.IType;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.JSTranslater;
import com.belvenix.taglib.LoadSystemSchemaTag;
import com.belvenix.util.DataTools;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * An HttpServlet that loads SmartClient DataSources on the server and
 * returns them converted into JavaScript, ready for use with SmartClient
 * components.
 * <p>
 * The DataSource IDs are passed in the <code>dataSource</code> request
 * parameter.
 */
public class DataSourceLoader extends BaseServlet {

	/**
	 * Indicates whether the DataSourceLoader should add code to the JS output
	 * to check if the SC loaded correctly.<br>
	 * Configuration value name is <code>outputSCDetectionCode</code>, defaults
	 * to true.
	 */
	public static final String OUTPUT_SC_DETECTION_CODE = "outputSCDetectionCode";
	/**
	 * When this ID appears in the list, it is replaced by the framework DataSource IDs.
	 */
	public static final String SYSTEM_SCHEMA = "$systemSchema";

	private boolean outputSCDetectionCode;
	public boolean enablePrettyPrinting = false;

	/**
	 * Setter so that PrettyPrinting can be controlled via configuration.
	 * Defaults to <code>false</code>.
	 * 
	 * @param value
	 *            <code>true</code> to enable pretty printing.
	 */
	public void setEnablePrettyPrinting(String value) {
		// A null or any value other than "true" (ignoring case) gives false.
		enablePrettyPrinting = Boolean.valueOf(value);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		processRequest(request, response);
	}

	/**
	 * Performs operation requested by this servlet
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Writes the requested DataSources as JavaScript. The encoding and mime
	 * type come from the init parameters 'encoding' and 'mimeType', falling
	 * back to RPCManager.defaultCharset and DataSourceLoader.mimeType from
	 * the standard config if unspecified.
	 * <p>
	 * Request parameters used:
	 * <ul>
	 * <li><code>dataSource</code>: comma-separated list of DataSource IDs
	 * <li>mockMode
	 * <li>tenantId
	 * <li>fastFail
	 * <li>loadParents
	 * <li>locale
	 * </ul>
	 * 
	 * When not in fastFail mode, the output is followed by a JS array of the
	 * IDs of DataSources that could not be loaded.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// This is used in the error message and stays null if failure comes before the ID loop.
		String lastProcessedDS = null;
		// Resources acquired through this request are released in the finally block, on success or
		// failure.
		DSRequest contextRequest = new DSRequest();
		// a failure leaves the response uncommitted, so the container can report it
		boolean failed = false;

		try {
			RequestContext context = RequestContext.instance(this, request,
					response);
			contextRequest.setContext(context);

			// Set encoding specified in configuration and content type.
			// Init parameters take precedence over the standard config.
			String encoding = this.getServletConfig().getInitParameter(
					"encoding");

			if (encoding == null)
				encoding = this.config.getString("RPCManager.defaultCharset",
						"UTF-8");

			String mimeType = this.getServletConfig().getInitParameter(
					"mimeType");

			if (mimeType == null)
				mimeType = this.config.getString(
						"DataSourceLoader.mimeType", "application/javascript");

			// "none" in any case leaves the request encoding unset and sends the mime type without
			// a charset.
			if (!encoding.toLowerCase().equals("none")) {
				request.setCharacterEncoding(encoding);
				context.setContentType(mimeType + ";charset=" + encoding);
			} else {
				context.setContentType(mimeType);
			}

			// Buffer the JS output; it is only sent once all DataSources
			// have been processed.
			StringWriter writer = new StringWriter();
			// This map is keyed by ID, so a repeated ID such as "a,b,a" is output once.
			// Server-only DataSources and simple types are never added, so repeats of those are
			// processed again.
			Map<String, DataSource> processed = new HashMap<String, DataSource>();

			// compress the response if possible, now that the content type is set
			context._compressIfPossibleLocal();

			String ids = request
					.getParameter("dataSource");
			if (ids == null) 
				throw new Exception("No 'dataSource' parameter provided");
			String mockMode = request.getParameter("mockMode");
			boolean useMockMode = mockMode != null
					&& "true".equals(mockMode.toLowerCase());
			String tenantId = request.getParameter("tenantId");

			MutableBoolean stubWritten = new MutableBoolean();
			LinkedList<String> multipleIDs = new LinkedList<String>(Arrays
					.asList(ids.split(",")));
			boolean foundSystemSchema = false;
			// remove $systemSchema from the list and append the
			// Framework/System datasources instead
			ListIterator<String> iter = multipleIDs.listIterator();
			while (iter.hasNext()) {
				// Trimming lets " $systemSchema" with spaces still match.
				String id = iter.next().trim();
				if (SYSTEM_SCHEMA.equals(id)) {
					iter.remove();
					foundSystemSchema = true;
				}
			}
			if (foundSystemSchema) {
				LoadSystemSchemaTag.staticInit();
				List<String> systemSchema = LoadSystemSchemaTag
						.getFrameworkDataSources();
				// Framework IDs go after the explicitly requested ones.
				multipleIDs.addAll(systemSchema);
			}
			// if there is only 1 datasource, force fastFail mode
			boolean fastFail = getFastFail(request) || multipleIDs.size() == 1;
			List<String> failedIDs = new ArrayList<String>();
			for (String id : multipleIDs) {
				id = id.trim();
				lastProcessedDS = id;
				if (processed.containsKey(id))
					continue;
				try {
					processDataSource(id, useMockMode, tenantId, stubWritten,
							processed, request, writer, contextRequest);
				} catch (Throwable t) {
					if (fastFail) {
						// This reaches the outer catch, and the buffered output is dropped because
						// nothing has been written yet.
						throw t;
					} else {
						log.error("Exception while attempting to load DataSource '"
								+ id + "'", t);
						failedIDs.add(id);
					}
				}
			}
			if (!fastFail) {
				JSTranslater jstran = this.getJSTranslater(stubWritten,
						request, writer);
				// Terminate the preceding statements with a semicolon so the
				// following array is not parsed as part of them.
				writer.write(";");
				jstran.toJS(failedIDs, writer);
			}
			// Output is sent only after every ID has been handled, so a fastFail error sends none
			// of it.
			context.out().write(writer.toString());
			context.out().flush();

			context.completeResponse();
		} catch (Throwable e) {
			failed = true;
			log.error("Exception while attempting to load a DataSource", e);
			// Full details go to the server log; only the message is passed on.
			throw new ServletException("DataSource '" + lastProcessedDS
					+ "' failed to load due to an exception on the server:\n"
					+ e.getMessage()
					+ "\nSee the server-side log for additional details.");
		} finally {
			try {
				if (!failed) response.flushBuffer();
			} catch (IOException e) {
				log.warn("Unable to flush the response: " + e.getMessage());
			} finally {
				contextRequest.setRequestStarted(true);
				// release any resources still held by the request
				contextRequest.freeAllResources();
			}
		}
	}

	private void processDataSource(String id, boolean useMockMode,
			String tenantId, MutableBoolean stubWritten,
			Map<String, DataSource> processed, HttpServletRequest request,
			StringWriter writer, DSRequest contextRequest) throws Exception {

		DataSource ds = DataSourceManager.getDataSource(id, contextRequest,
				tenantId);
		// Server-only DataSources produce no output and no failure.
		if (ds != null && ds.isServerOnly()) {
			// Don't translate this one - its for server-use only
			DataSourceManager.free(ds);
			return;
		}

		// An ID that is neither a DataSource nor a simple type fails this entry.
		if (ds == null) {
			// this may be a simple type - if so, return it
			BasicDataSource bds = new BasicDataSource();
			ValidationContext vc = new ValidationContext();
			IType cst = bds.getSimpleType(id, vc);
			vc.freeResources();

			if (cst != null) {
				getJSTranslater(stubWritten, request, writer).toJS(cst, writer);
				return;
			}

			// else fail out
			throw new JspException("Unable to load DataSource for ID: "
					+ DataTools.escapeHTML(id));
		}
		log.debug("For DataSource '" + id + "', got instanceId "
				+ ds.getInstanceId());
		ds._cloneConfigForSecurityAnnotations();
		DeclarativeSecurity.annotateDataSourceFields(ds, request);
		JSTranslater jstran = this.getJSTranslater(stubWritten, request,
				writer);

		if (useMockMode) {
			// Only the requested DataSource gets this flag; parents loaded below do not.
			ds.getAnnotatedConfig().put("mockMode", true);
		}
		jstran.toJS(ds, writer);
		processed.put(id, ds);
		List<DataSource> loaded = new ArrayList<DataSource>();

		// Only the first DataSource translated in this request is registered as the handler, which
		// frees it with the request; the others loaded for this ID are freed below.
		if (!contextRequest.hasFreeResourcesHandler()) {
			contextRequest.registerFreeResourcesHandler(ds);
		} else {
			loaded.add(ds);
		}

		// If "loadParents" parameter is set to true, then load all parent
		// schemas as well.
		if ("true".equals(request.getParameter("loadParents"))) {
			String inheritsFrom = (String) ds.getConfig().get("inheritsFrom");
			// This walks up the inheritsFrom chain. Parents already output are not written again,
			// but the walk continues through their own parents.
			while (inheritsFrom != null) {
				if (!processed.containsKey(inheritsFrom)) {
					ds = DataSourceManager.getDataSource(inheritsFrom,
							contextRequest, tenantId);
					if (ds == null) {
						throw new JspException(
								"Unable to load DataSource for ID '"
										+ DataTools.escapeHTML(inheritsFrom)
										+ "' when loading parent DataSources for DataSource '"
										+ DataTools.escapeHTML(id) + "'");
					}
					ds._cloneConfigForSecurityAnnotations();
					DeclarativeSecurity.annotateDataSourceFields(ds, request);
					jstran.toJS(ds, writer);
					processed.put(inheritsFrom, ds);
					loaded.add(ds);
				} else {
					ds = processed.get(inheritsFrom);
				}
				inheritsFrom = (String) ds.getConfig().get("inheritsFrom");
			}
		}

		// free the datasources loaded for this ID
		for (DataSource loadedDS : loaded) {
			DataSourceManager.free(loadedDS);
		}
	}

	/**
	 * Called once when the servlet is first loaded. Reads the
	 * <code>outputSCDetectionCode</code> init parameter.
	 */
	@Override
	public void init() throws ServletException {
		super.init();

		// outputSCDetectionCode defaults to true
		outputSCDetectionCode = true;

		String parameterOutputSCDetectionCode = this
				.getInitParameter(OUTPUT_SC_DETECTION_CODE);
		if (parameterOutputSCDetectionCode != null)
			outputSCDetectionCode = Boolean
					.valueOf(parameterOutputSCDetectionCode);
		setEnablePrettyPrinting(this.getInitParameter("enablePrettyPrinting"));
	}

	/**
	 * Precedence is the request parameter, then the servlet init parameter, then the config
	 * setting, defaulting to "true".
	 */
	private boolean getFastFail(HttpServletRequest request) {
		String fastFail = request.getParameter("fastFail");
		// or if not specified, support fastFail in web.xml
		if (fastFail == null)
			fastFail = this.getServletConfig().getInitParameter("fastFail");
		// or if not specified there, use the config setting
		if (fastFail == null)
			fastFail = config.getString("DataSourceLoader.fastFail", "true");
		return Boolean.parseBoolean(fastFail);
	}

	/**
	 * A fresh translater is built per call. The "locale" parameter takes priority over the request
	 * locale; an unparseable name falls back to the request locale.
	 */
	private JSTranslater getJSTranslater(MutableBoolean stubWritten,
			HttpServletRequest request, StringWriter writer) {
		JSTranslater jstran = JSTranslater.get().enablePrettyPrinting(
				this.enablePrettyPrinting);

		jstran.setObfuscation(false);

		Locale locale = null;
		String localeName = request.getParameter("locale");
		if (localeName != null) {
			locale = DataTools.deriveLocaleFromName(localeName);
			if (locale == null)
				log.warn("Locale name " + localeName
						+ " is not valid - ignoring");
		}
		if (locale == null) {
			locale = request.getLocale();
		}

		jstran.setLocale(locale);
		// stubWritten ensures the runtime check is written once per request, ahead of the first
		// translated output.
		if (outputSCDetectionCode && stubWritten.isFalse()) {
			writer
					.write("if (window.isc == undefined || window.isc.DataSource == undefined){");
			writer
					.write("  alert(\"Can't load DataSources - SmartClient runtime not loaded\");");
			writer.write("}");
			stubWritten.setValue(true);
		}
		return jstran;
	}
}
