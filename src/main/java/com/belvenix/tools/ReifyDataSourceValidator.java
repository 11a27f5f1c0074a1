/*
 * Compares each mock datasource XML file with the working datasource file of the same name and
 * gathers one report of differences per pair. The command-line entry point parses the paths and
 * builds the validator, optionally overriding the mock directory. It then calls verify and logs
 * every message at its own severity. verify sets global Config paths when no global config exists
 * yet, finds every .ds.xml file under the mock directory, parses both sides and hands each pair to
 * verifyDataSourcePair. That method runs its checks in a fixed order: binding security from mock
 * to live, mock fields, shared field order, binding security from live to mock, then live fields.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * A standalone tool that compares a set of mock datasources with the corresponding set of
 * working (live) datasources.
 *<p>
 * Each pair is compared facet by facet: field presence, field type, field order, field title
 * and the declarative security settings of fields and operation bindings.
 */

public class ReifyDataSourceValidator {
					
	private String smartclientRuntimeBasePath;
	private String workingDataSourcesBasePath ;
	private String  mockDataSourcesBasePath;
	/**
	 * Field names that both field passes of verifyDataSourcePair skip; the field-order check and
	 * the binding checks never read this set. It holds internalId from the constructor onward.
	 */
	private Set<String> whitelisted = new LinkedHashSet<String>();
	private static final Logger LOGGER = new Logger(ReifyDataSourceValidator.class);
	/**
	 * 
	 * @param smartclientRuntimeBasePath	required, path to smartclient runtime
	 * @param workingDataSourcesBasePath	required, path to the directory of working datasources; mock datasources default to its 'mock' subdirectory
	 */
	public ReifyDataSourceValidator(String smartclientRuntimeBasePath, 
									String workingDataSourcesBasePath){
		this.setSmartclientRuntimeBasePath(smartclientRuntimeBasePath);
		this.setWorkingDataSourcesBasePath(workingDataSourcesBasePath);
		// The mock path is derived once, here, from the working path, so "/srv/ds" gives
		// "/srv/ds/mock"; changing the working path later through its setter leaves this value as
		// it was.
		this.setMockDataSourcesBasePath(this.getWorkingDataSourcesBasePath()+"/mock");
		// these are excluded from consideration in the run
		this.ignoreField("internalId");
	}
	
	
	/**
	 * Returns one report per mock file that has no working counterpart, plus one per compared pair
	 * that found at least one difference. An empty list means every pair agreed.
	 */
	public List<ErrorReport> verify() throws Exception{
		List<ErrorReport> result = new ArrayList<ErrorReport>();
		final File runtimeBaseDirectory 	= new File(this.getSmartclientRuntimeBasePath());
		final File workDatasourcesBaseDirectory 	= new File(this.getWorkingDataSourcesBasePath());
		final File mockDatasourcesBaseDirectory 	= new File(this.getMockDataSourcesBasePath());
		// The three properties are written only when no global config exists yet; an existing
		// config keeps its own values, and the paths held by this object are then not applied.
		if (Config.getGlobal(false) == null) {
            // The runtime directory is split into parent and name, so "/srv/myproj/webapp" gives
            // webRoot "/srv/myproj" and isomorphicPathRootRelative "webapp".
            Config.getGlobal().setProperty("webRoot",runtimeBaseDirectory.getParent());  
            Config.getGlobal().setProperty("isomorphicPathRootRelative",runtimeBaseDirectory.getName());
            // register both the working and the mock directories as project datasources
            Config.getGlobal().setProperty("project.datasources",workDatasourcesBaseDirectory.getCanonicalPath()+","+mockDatasourcesBaseDirectory.getCanonicalPath());
        }
		
		// iterate the mock ds
		
		IOFileFilter dsFilter = new IOFileFilter() {
			// Both accept variants reduce to the same suffix test on the file name, so
			// "orders.ds.xml" passes and "orders.xml" does not.
			@Override
			public boolean accept(File dir, String name) {
				return this.isDataSource(name);
			}
			@Override
			public boolean accept(File file) {
				return this.isDataSource(file.getName());
			}
			private boolean isDataSource(String name){
				return name.endsWith(".ds.xml");
			}
		};
		
		// The search recurses into subdirectories: each match is read where it was found and
		// paired with a working file by name alone.
		List<File> mockDataSources = (List<File>)FileUtils.listFiles(
							mockDatasourcesBaseDirectory, 
							dsFilter, 
							TrueFileFilter.INSTANCE
						);
		
		for (File ds : mockDataSources){
			File mockFile = ds;
			// Only the file name carries over, so mock/sub/a.ds.xml pairs with working/a.ds.xml,
			// and same-named mock files in different subdirectories all pair with that one working
			// file.
			File liveFile = new File(workDatasourcesBaseDirectory,ds.getName());
			// The mock is parsed before the existence check because the skip report needs its ID;
			// a parse failure throws out of verify and ends the whole run.
			DataSource mock = DataSource.fromXML(FileUtils.readFileToString(mockFile), null);
			if (!liveFile.exists()){
				ErrorReport skip = new ErrorReport(mock.getID());
				ErrorMessage em = new ErrorMessage(
						ErrorMessage.Severity.INFO, 
						String.format(
								"There is no equivalent of the '%s' mock DataSource at '%s'.  Skipping validation.'"
								, mock.getID(), liveFile.getCanonicalPath()
							)
					);
				skip.addError(em);
				// Skip reports are always kept, each holding one INFO message keyed by the mock
				// ID.
				result.add(skip);	
				continue;
			} else {
				DataSource live = DataSource.fromXML(FileUtils.readFileToString(liveFile), null);
				ErrorReport report = this.verifyDataSourcePair(mock, live);
				if (!report.isEmpty()) 	result.add(report);
			}
		}
		return result;
	}
	
	/**
	 * Builds one report keyed by the mock ID. Binding messages from the mock side go under no
	 * field key, while live-side binding messages go under the operationId. Field messages go
	 * under the field name.
	 */
	public ErrorReport verifyDataSourcePair(DataSource mock, DataSource live) throws Exception{
		
		LOGGER.debug(String.format("Comparing mock ds '%s' to live ds '%s'", mock.getID(), live.getID()));
		final ErrorReport result = new ErrorReport(mock.getID());
		final List<DSField> mockFields = mock.getFields();
		final List<DSField> liveFields = live.getFields();
		List<Map> mockOperations = mock.getOperationBindings();
		List<Map> liveOperations = live.getOperationBindings();
		// Operation binding declarative security, [mock] => [live]
		if (mockOperations != null && liveOperations != null){
			for (Map<String,Object> mo : mockOperations){
				String id = (String) mo.get("operationId");
				List<Map<String,Object>> operationsById = DataTools.findAll(liveOperations, "operationId", id);
				// For a binding with no operationId, the candidates are narrowed further to those
				// with the same operationType.
				if (id == null) operationsById = sameType(operationsById, mo.get("operationType"));
				if (!operationsById.isEmpty()){
					// Only the first matching live binding is compared; any further matches are
					// ignored.
					Map<String,Object> lo = operationsById.get(0);
					List<String> security = this.getOperationBindingSecurityAttributes();
					for (String key : security){
						Object val = mo.get(key);
						// A null mock value is never checked, while a null live value counts as a
						// mismatch, so mock requiresRole "admin" against live "user" or against no
						// value both yield a WARN.
						if (val != null && !val.equals(lo.get(key))){
							String txt = String.format(
									"OperationBinding '%s' in mock has '%s' declarative security setting value ('%s') that live ('%s') lacks."
									, id
									, key
									, val
									, lo.get(key)
								);
							// datasource-wide security settings are not checked
							ErrorMessage msg = new ErrorMessage(
									ErrorMessage.Severity.WARN
									, txt
								);
							result.addError(msg);
						}
					}
				}
			}
		}
		
		for (DSField mf : mockFields){
			final String name = mf.getName();
			// lf is fetched before the whitelist test but is used only in the else branch, where
			// findAll has already shown that live has a field of this name.
			final DSField lf = live.getField(name);
			if (this.whitelisted.contains(name)){
				LOGGER.info(String.format("Field '%s' is whitelisted, skipping all verification.",name));
				continue;
			}
				
			if (DataTools.findAll(liveFields,"name",name).isEmpty()){
				ErrorMessage msg = new ErrorMessage(
						ErrorMessage.Severity.WARN
						, "Field is present in mock but not live.");
				result.addError(name, msg);
			} else {
				// The type passes if it is equal, or if the live type inherits from the mock type
				// according to the mock datasource; a mock type that inherits from the live type
				// still warns.
				final boolean typesEqual = lf.getType().equals(mf.getType());
				final boolean typeInherited = 
						mock.simpleTypeInheritsFrom(lf.getType(), mf.getType());
				if (!(typesEqual || typeInherited)){
					ErrorMessage msg = new ErrorMessage(
							ErrorMessage.Severity.WARN
							, "Field in mock has different type in live, and live type is a not a sub-type of mock type.");
					result.addError(name, msg);
				}				
				
				// Attribute-wise value comparisons, [mock] => [live]
				List<String> security = this.getFieldSecurityAttributes();
				for (String key : security){
					Object val = mf.get(key);
					// The same one-way rule as for bindings: only non-null mock values are
					// checked, and an absent live value counts as different.
					if (val != null && !val.equals(lf.get(key))){
						String txt = String.format(
								"Field in mock has '%s' declarative security setting value ('%s') that live ('%s') lacks."
								, key
								, val
								, lf.get(key)
							);
						ErrorMessage msg = new ErrorMessage(
								ErrorMessage.Severity.WARN
								, txt
							);
						result.addError(name, msg);
					}
				}
				
			}			
		}
		
		// compare the positions of the fields both datasources share
		final List<String> commonFieldNames = ListUtils.intersection(mock.getFieldNames(), live.getFieldNames());
		// retainAll keeps each side's own order while dropping fields that only one side has, so
		// relative order is what gets compared. Mock [a,b,c] and live [b,a,x,c] reduce to [a,b,c]
		// and [b,a,c], so a and b each get a WARN with swapped indices and c passes. Whitelisted
		// fields take part here.
		final List<String> mockFieldNames = ListUtils.retainAll(mock.getFieldNames(), commonFieldNames);
		final List<String> liveFieldNames = ListUtils.retainAll(live.getFieldNames(), commonFieldNames);
		for (String s : commonFieldNames){
			int li = liveFieldNames.indexOf(s);
			int mi = mockFieldNames.indexOf(s);
			if (li != mi){
				String txt = String.format(
						"Field in mock has different order (%s) than live (%s)."
						, mi
						, li
					);
				ErrorMessage msg = new ErrorMessage(
						 ErrorMessage.Severity.WARN
						, txt
					);
				result.addError(s, msg);
			}
		}
		
		// now, the live side [live] => [mock]
		if (liveOperations != null && mockOperations != null){
			for (Map<String,Object> lo : liveOperations){
				String id = (String) lo.get("operationId");
				List<Map<String,Object>> operationsById = DataTools.findAll(mockOperations, "operationId", id);
				if (id == null) operationsById = sameType(operationsById, lo.get("operationType"));
				if (!operationsById.isEmpty()){
					Map<String,Object> mo = operationsById.get(0);
					List<String> security = this.getOperationBindingSecurityAttributes();
					for (String key : security){
						Object val = lo.get(key);
						// Differing non-null values are reported twice: once as WARN from the mock
						// side and once here as INFO. A value present only in live produces only
						// this INFO, filed under the binding's operationId.
						if (val != null && !val.equals(mo.get(key))){
							String txt = String.format(
									"OperationBinding in live has '%s' declarative security setting value ('%s') that mock ('%s') lacks."
									, key
									, val
									, mo.get(key)
								);
							// datasource-wide security settings are not checked
							ErrorMessage msg = new ErrorMessage(
									ErrorMessage.Severity.INFO
									, txt
								);
							result.addError(id, msg);
						}
					}
				}
			}
		}
		
		for (DSField lf : liveFields){
			final String name = lf.getName();
			final DSField mf = mock.getField(name);
			if (this.whitelisted.contains(name)){
				LOGGER.info(String.format("Field '%s' is whitelisted, skipping all verification.",name));
				continue;
			}
			if (DataTools.findAll(mockFields,"name",name).isEmpty()){
				ErrorMessage msg = new ErrorMessage(
						ErrorMessage.Severity.INFO
						, "Field in live is not present in mock.");
				// Extra live fields are only informational, whereas fields missing from live were
				// warnings.
				result.addError(name, msg);
			} else {
				List<String> security = this.getFieldSecurityAttributes();
				for (String key : security){
					Object val = lf.get(key);
					// Only a setting that the mock lacks entirely is reported here; differing
					// non-null values were already warned about in the mock-field pass.
					if (val != null && mf.get(key) == null){
						String txt = String.format(
								"Field in live has '%s' declarative security setting ('%s') not present in mock."
								, key
								, val
							);
						ErrorMessage msg = new ErrorMessage(
								ErrorMessage.Severity.WARN
								, txt
							);
						result.addError(name, msg);
					}
				}
				
				// Titles are compared only when the live field has no titleKey and a non-null
				// literal title; a mock title that live lacks is never reported.
				if (lf.getTitleKey() == null){
					final String title = lf.getTitle();
					if (title != null && !title.equals(mf.getTitle())){
						String txt = String.format(
								"Field in live has different title ('%s') than mock ('%s')."
								, title
								, mf.getTitle()
							);
						ErrorMessage msg = new ErrorMessage(
								 ErrorMessage.Severity.WARN
								, txt
							);
						result.addError(name, msg);
					} 
				}
				
				
			}			
		}
		
		return result;
	}
	
	
	/**
	 * Takes effect only for later calls to verify or verifyDataSourcePair; adding the same name
	 * twice changes nothing.
	 */
	public void ignoreField(String name){
		this.whitelisted.add(name);
	}

	public String getSmartclientRuntimeBasePath() {
		return smartclientRuntimeBasePath;
	}

	public void setSmartclientRuntimeBasePath(String smartClientRuntimeBasePath) {
		this.smartclientRuntimeBasePath = smartClientRuntimeBasePath;
	}

	public String getWorkingDataSourcesBasePath() {
		return workingDataSourcesBasePath;
	}

	public void setWorkingDataSourcesBasePath(String projectDataSourcesBasePath) {
		this.workingDataSourcesBasePath = projectDataSourcesBasePath;
	}

	public String getMockDataSourcesBasePath() {
		return mockDataSourcesBasePath;
	}

	public void setMockDataSourcesBasePath(String mockDataSourcesBasePath) {
		this.mockDataSourcesBasePath = mockDataSourcesBasePath;
	}
	
	/**
	 * Thirteen keys: each of view, edit, init and update combined with RequiresAuthentication,
	 * RequiresRole and Requires, plus creatorOverrides. A new list is built on each call.
	 */
	private List<String> getFieldSecurityAttributes(){
		return DataTools.buildList(new String[]{
				"viewRequiresAuthentication", "editRequiresAuthentication", "initRequiresAuthentication", "updateRequiresAuthentication"
				, "viewRequiresRole",         "editRequiresRole",           "initRequiresRole",           "updateRequiresRole"
				, "viewRequires",             "editRequires",               "initRequires",               "updateRequires"
				, "creatorOverrides"
		});
	}

	/**
	 * The binding-level counterparts of the field keys, compared in both binding passes.
	 */
	private List<String> getOperationBindingSecurityAttributes(){
		return DataTools.buildList(new String[]{
				"requiresAuthentication"
				, "requiresRole"
				, "requires"
				, "creatorOverrides"
		});
	}
	
	/**
	 * Uses Objects.equals, so a null type matches bindings whose operationType is absent or null.
	 */
	private static List<Map<String,Object>> sameType(List<Map<String,Object>> bindings, Object type){
		List<Map<String,Object>> found = new ArrayList<Map<String,Object>>();
		for (Map<String,Object> b : bindings){
			if (Objects.equals(b.get("operationType"), type)) found.add(b);
		}
		return found;
	}
	
	private List<String> getDataSourceSecurityAttributes(){
		return DataTools.buildList(new String[]{
				"requiresAuthentication"
				, "requiresRole"
				, "requires"
				, "creatorOverrides"
		});
	}
	
	
	/**
	 * Exceptions from verify, and parse errors other than a missing required option, leave main
	 * uncaught.
	 */
	public static void main(String[] args) throws IOException, Exception {
		Option h = Option.builder("h")
		.longOpt( "help" )
		.desc( "Prints this help/usage documentation" )
		.build();
		Option r = Option.builder("r")
				.longOpt( "runtime" )
				.required(true)
				.hasArg(true)
				.desc( "The absolute path to the directory containing the framework runtime (the web application directory).  Required.  Example: /srv/myproj/webapp." )
				.build();
		Option d = Option.builder("d")
				.longOpt( "datasources" )
				.required(true)
				.hasArg(true)
				.desc( "The absolute path to the directory containing your working datasources.  Required.  Example: c:/dev/myproj/war/shared/ds." )
				.build();
		Option m = Option.builder("m")
				.longOpt( "mock-datasources" )
				.required(false)
				.hasArg(true)
				.desc( "The absolute path to the directory containing your mock datasources.  Optional, default value ${datasources}/'mock'.  Example: c:/dev/myproj/war/shared/ds/mock." )
				.build();
		Options helpOptions = new Options();
		helpOptions.addOption(h);
		Options pathOptions = new Options();
		pathOptions.addOption(r);
		pathOptions.addOption(d);
		pathOptions.addOption(m);
		
		CommandLineParser parser = new DefaultParser();
		// With stopAtNonOption true, parsing stops at the first token that is not -h instead of
		// throwing, so the help flag is seen only when it comes before the path options.
		CommandLine line = parser.parse( helpOptions, args, true );
		if (line.hasOption("h")){
			displayHelp(pathOptions);
		}
		try {
		    // The second parse replaces line. Because displayHelp exits, the constructor below is
		    // reached only after a successful parse.
		    line = parser.parse( pathOptions, args );
		}
		catch( MissingOptionException e ) {
			// a required option is missing: show the usage and exit
		   displayHelp(pathOptions);
		}
		
		ReifyDataSourceValidator validator = new ReifyDataSourceValidator(
				line.getOptionValue("r"), 
				line.getOptionValue("d")
			);
		// Applied after construction so that it replaces the "/mock" default set by the
		// constructor.
		if (line.hasOption("m")){
			validator.setMockDataSourcesBasePath(line.getOptionValue("m"));
		}
		
		List<ErrorReport> result = validator.verify();
		
		if (!result.isEmpty()){
			for (ErrorReport report : result){
				for (String key : report.keySet()){
					List<ErrorMessage> errors = report.getErrors(key);
					for (ErrorMessage msg : errors){
						String output = null;
						// Messages filed under the datasource ID print as "orders: text", and all
						// others print as "orders.total: text" with the field name or operationId
						// in the middle.
						if (key.equals(report.getDataSourceId())){
							output = String.format("%s: %s", report.getDataSourceId(),msg.getErrorString());
						} else {
							output = String.format(
								"%s.%s: %s"
								, report.getDataSourceId()
								, key
								, msg.getErrorString()
							);
						}
						// Each severity goes to the logger method of the same level; a message
						// with any other severity is not printed.
						ErrorMessage.Severity severity = msg.getSeverity();
						if (severity == ErrorMessage.Severity.INFO) LOGGER.info(output);
						if (msg.getSeverity() == ErrorMessage.Severity.WARN) LOGGER.warn(output);
						if (msg.getSeverity() == ErrorMessage.Severity.ERROR) LOGGER.error(output);
					}
				}
			}
		} else {
			LOGGER.info("No validation errors were found.");
		}
	}
	
	/**
	 * Displays help information for the ReifyDataSourceValidator commandline tool
	 * <p>
	 * exits
	 * @param opts the options to display
	 */
	private static void displayHelp(Options opts){
		// Prints the usage for the given options and ends the JVM with status 0, both for -h and
		// for a missing required option.
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp( "java com.belvenix.tools.ReifyDataSourceValidator", opts);
		System.exit(0);
	}
	
}
