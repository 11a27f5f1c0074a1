/*
 * Drives a Jenkins build server over HTTP: triggers jobs, optionally waits for them, and reads its
 * JSON API. triggerBuild chooses the /build or /buildWithParameters endpoint and posts through
 * httpPostWithCrumb, which first fetches a crumb via addCrumbHeader and sends it as a request
 * header along with the username and password. The Location header of the response is handed to a
 * JenkinsBuild, which waits for completion when the "block" option is set. Server address and
 * credentials default from the jenkins.* configuration keys, and main() triggers jobs named on the
 * command line.
 */
package com.belvenix.autotest;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.HttpUtil;
import com.belvenix.util.SimpleHttpResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.client.HttpClient;

public class Jenkins extends Base {
    private static Logger log = new Logger(Jenkins.class.getName());
    
    /**
     * Set to true by the -d option of main.
     */
    public static boolean debug = false;
    /**
     * Field initializers run before either constructor body, so the three-argument constructor's
     * values replace these configured defaults.
     */
    public String baseURL = config.getString("jenkins.baseURL");
    public String username = config.getString("jenkins.username");
    public String password = config.getString("jenkins.password");
    /**
     * Used for every GET and POST of this instance; both constructors assign it.
     */
    HttpClient httpClient;
    
    
    public Jenkins() throws Exception {
        setBaseURL(baseURL);
        this.httpClient  = HttpUtil.getHttpClient();
    }
    
    public Jenkins(String baseURL, String username, String password) throws Exception {
        setBaseURL(baseURL);
        this.username = username;  
        this.password = password;   
        this.httpClient  = HttpUtil.getHttpClient();
    }
    
    public void setBaseURL(String baseURL)  throws Exception {
        this.baseURL = baseURL;
    }
    
    public String getBaseURL() {
        return baseURL;
    }


    /**
     * Triggers a build on the Jenkins master, specified by the given buildName
     * 
     * @param buildName the name of the buildJob as defined in the Jenkins server REST API
     * @return JenkinsBuild associated with the started build
     * @throws Exception 
     */ 
    public JenkinsBuild triggerBuild(String buildName) throws Exception {
        // Without parameters the job is posted to /build and the call returns without waiting.
        return triggerBuild(buildName, null /* buildParams */, null /* opts */);                
    }

    /**
     * Triggers a parameterized build on the Jenkins master, specified by the given buildName
     * 
     * @param buildName the name of the buildJob as defined in the Jenkins server REST API
     * @param buildParams the parameter values for this build (specified by a params map)
     * @return JenkinsBuild associated with the started build
     * @throws Exception 
     */ 
    public JenkinsBuild triggerBuild(String buildName, Map buildParams) throws Exception {
        return triggerBuild(buildName, buildParams, null /* opts */);
    }


    /**
     * Triggers a build on the Jenkins master, specified by the given buildName
     * 
     * @param buildName the name of the buildJob as defined in the Jenkins server REST API
     * @return JenkinsBuild associated with the started build
     * @throws Exception 
     */ 
    public JenkinsBuild triggerBuild(String buildName, Map buildParams, Map _opts) throws Exception {

        // E.g. a job named nightly gives baseURL + "/job/nightly/build", or
        // ".../buildWithParameters" when parameters are given.
        String jobURL = baseURL + "/job/" + buildName;

        if (buildParams != null) {
            jobURL += "/buildWithParameters";
        } else {
            jobURL += "/build";
            // An empty map is posted for unparameterized builds, so the POST helper and
            // JenkinsBuild always get a non-null map.
            buildParams = new DataTypeMap();
        }

        // Wrapped in a DataTypeMap for the typed getLong and getBoolean lookups below; null
        // options become an empty map.
        DataTypeMap opts = _opts == null ? new DataTypeMap() : new DataTypeMap(_opts);

        // The build object is created before submission and gets its queue URL only after the
        // server accepts the request.
        JenkinsBuild jenkinsBuild = new JenkinsBuild(this, buildName, buildParams, opts);
        
        SimpleHttpResponse httpResponse = httpPostWithCrumb(jobURL, buildParams);

        // Any unsuccessful status ends the call with the endpoint, status code and response body
        // in the message.
        if (httpResponse.isSuccess() == false) {
            throw new Exception("Build " + buildName + " FAILED (during submission to Jenkins at endpoint" + jobURL + " - http response code:" +
                httpResponse.getStatusCode() + ")." +  
                "  Check your buildName and params, if correct, could be network or server failure" + 
                " server said:" + httpResponse.getBodyAsString());            
        }
        
        String queueURL = null;
        Header h;
        
        // Only the first Location header is used; it holds the queue URL that JenkinsBuild needs
        // to follow the build.
        HeaderIterator hi = httpResponse.headerIterator("Location");
        if (hi.hasNext()) {
            h = (Header) hi.next();
            queueURL = h.getValue();
        } 
        
        if (queueURL == null) {
            throw new Exception("Build " + buildName + " FAILED (during submission to Jenkins at endpoint" + jobURL + " - no queueURL returned)."  + 
                "  Check your buildName and params, if correct, could be network or server failure" + 
                " server said:" + httpResponse.getBodyAsString());
        }
        
        jenkinsBuild.setQueueURL(queueURL);
        // Without a "timeout" option -1 is passed, and without "block" the method returns as soon
        // as the build is queued.
        long timeout = opts.getLong("timeout", -1L);

        // NOTE block around the build completing (building may not have started yet at this point)
        if (opts.getBoolean("block", false)) {
            jenkinsBuild.waitForExecutionComplete(timeout);
        }
        
        return jenkinsBuild;
    }

    public DataTypeMap jsonGet(String url) throws Exception{  
        // "/api/json" is appended unless it already appears anywhere in the URL.
        if (url.contains("/api/json") == false) { 
            url = url + "/api/json";
        }
        // Asks HttpUtil for up to 6 retries, 10 apart, while the server is down; null after that
        // becomes an IOException, as does a 5xx status (a server restarting); a 404 (a queue item
        // gone), a null body or parse result becomes null; any other error status is thrown.
        SimpleHttpResponse response = HttpUtil.httpGet(url, 
                DataTools.buildMap("httpClient", httpClient,
                                   "username", username,
                                   "password", password,
                                   "numRetriesServerDown", 6,
                                   "retryDelayServerDown", 10
                                   ));
        if (response == null) throw new IOException("No response from " + url + " after retries");
        if (response.getStatusCode() == 404) return null;
        if (response.getStatusCode() >= 500) throw new IOException("HTTP " + response.getStatusCode() + " from " + url);
        if (!response.isSuccess()) throw new Exception("HTTP " + response.getStatusCode() + " from " + url + ": " + response.getBodyAsString());
        String responseBody = response.getBodyAsString();
        if (responseBody == null) return null;
        Map m = (Map)JSTranslater.instance().fromJS(responseBody);
        if (m == null) return null;
        return new DataTypeMap(m);
    }


    protected SimpleHttpResponse httpPostWithCrumb(String url, Map params) throws Exception {

        // Each POST first makes its own crumb request, so one trigger costs at least two HTTP
        // calls.
        return HttpUtil.httpPost(url, 
                DataTools.buildMap("params", params,
                                   "headers", addCrumbHeader(null),
                                   "username", username,
                                   "password", password,
                                   "httpClient", httpClient
                                   ));
    }

    protected Map addCrumbHeader(Map headers) throws Exception {
        if (headers == null) headers = new DataTypeMap();
        // The XPath concat makes the server answer with a single "field:crumb" string; %22 is an
        // encoded double quote.
        String crumbURL = baseURL + "/crumbIssuer/api/xml?xpath=concat(//crumbRequestField,%22:%22,//crumb)"; // get xml
        // Retries up to 12 times on a not-found response; an unreachable server gives no body.
        SimpleHttpResponse crumbResponse = HttpUtil.httpGet(crumbURL, 
                DataTools.buildMap("numRetriesFileNotFound", 12,
                                   "username", username,
                                   "password", password,
                                   "httpClient", httpClient
                                   ));
        String crumbHeader = crumbResponse == null ? null : crumbResponse.getBodyAsString();
        if (crumbHeader == null) {
            throw new Exception("Couldn't obtain crumb - server returned: " + crumbHeader);
        } else {
            // The answer must split on ':' into exactly two parts, the header name and the crumb
            // value, or an exception is thrown.
            List<String> s = DataTools.simpleSplit(crumbHeader, ":");
            if (s.size() != 2) throw new Exception("Couldn't obtain crumb - server returned: " + crumbHeader);
            String crumbRequestField = s.get(0);
            String crumb = s.get(1);
            headers.put(crumbRequestField, crumb);
        }
        return headers;
    }

    /**
     * Command line: -d turns on debug, repeated -D name=value pairs become build parameters, and
     * the remaining arguments are job names.
     */
    public static void main(String[] args) {
        CommandLineParser parser = new DefaultParser();
        String cmdLineSyntax = "Jenkins [options] jobName [parameter=value] [parameter2=value]";

        Options options = new Options();
        options.addOption("d", "debug", false, "Output debugging messages");
        options.addOption("h", "help", false, "Print this message");
        // OptionBuilder keeps static builder state that create("D") consumes, so these calls must
        // run in this order just before create.
        OptionBuilder.withArgName("parameter=value");
        // Two values with the default '=' separator split each "name=value" into key and value for
        // getOptionProperties.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("use value for given parameter");
        Option property = OptionBuilder.create("D");        
        options.addOption(property);

        try {
            // parse the command line arguments
            CommandLine line = parser.parse(options, args);

            if (line.hasOption("d")) {
                debug = true;
            }
            if (line.hasOption("h")) {
                outputHelp(cmdLineSyntax, options);
                System.exit(1);
            }
            // retrieve the list of parameters
            Properties jobParams = line.getOptionProperties("D");
            // and the list of jobs

            List jobNames = line.getArgList();
            // Without at least one job name the usage is printed and the process exits with status
            // 1.
            if (jobNames.size() == 0) {
                System.err.println("No jobNames specified");
                outputHelp(cmdLineSyntax, options);
                System.exit(1);
            }

            // The no-argument constructor is used, so the address and credentials come from
            // configuration.
            Jenkins jenkins = new Jenkins();
            Iterator i = jobNames.iterator();
            while (i.hasNext()) {

                // triggerBuild

                String jobName = (String) i.next();
                // Every job gets the same parameters and no options, so none is waited for; the
                // first failure jumps to the catch, exits 1 and leaves later jobs untriggered.
                // No -D: the job's plain /build endpoint (buildWithParameters fails on a job without parameters).
                jenkins.triggerBuild(jobName, jobParams.isEmpty() ? null : jobParams);

            }

        } catch (Exception e) {
            log.warn("Caught Exception in main() method", e);
            System.exit(1);
        }
        // Exit status 0 is reached only after every job has been triggered.
        System.exit(0);
    }


    public static void outputHelp(String cmdLineSyntax, Options options) {

        HelpFormatter formatter = new HelpFormatter();
        // Prints the syntax line, an empty header, the option table and the footer text.
        formatter.printHelp(cmdLineSyntax,  "", options, "\nLaunch a Jenkins job");
    }


}
