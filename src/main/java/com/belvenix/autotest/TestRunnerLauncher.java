/*
 * Parses the test runner's command line, checks option combinations, builds a launcher and runs a
 * batch of test scripts or a single URL through TestRunner, optionally comparing results and
 * emailing differences. A run takes one of three roles. A local run tests directly. A launch run
 * records the batch, starts an EC2 instance and writes its own state to a properties file named
 * after that instance. A run on that instance rebuilds that state from the file through the -pf
 * constructor. Values set by setters, constructors or stdin win over the option values the getters
 * fall back to. On the instance, a per-showcase state in the batch-run store moves from null to
 * "l" to "t" and is upper-cased when the run ends.
 */
package com.belvenix.autotest;

import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;

import org.apache.oro.text.perl.Perl5Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * This class serves as an entry point into the Java TestRunner Framework; it
 * parses command-line arguments, optionally launches an AWS server instance,
 * and delegates to TestRunner accordingly.
 */
public class TestRunnerLauncher extends TestRunnerConfiguration {
    
    /**
     * Passed to AwsHelper.launchAwsServer on each attempt; the loop in handleAwsLaunch keeps
     * retrying every 60 seconds while no instance id comes back.
     */
    private static final int EC2_API_RETRY_LIMIT = 5;
    
    private static Logger log = new Logger( TestRunnerLauncher.class.getName() );
    
    /**
     * Usage text handed to Utils.outputHelp whenever validation fails or -h is given; the trailing
     * free arguments it describes end up in scripts.
     */
    protected static final String cmdLineSyntax =
        "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
        "Runs the Java TestRunner Framework using the options provided. If any " +
        "extra arguments are supplied on the command line without associated " +
        "options, they are interpreted as regex patterns to match against " +
        "any test scripts underneath the test script root directory.";
    
    /**
     * Directory for the per-instance properties files; handleAwsLaunch writes there, and
     * getInstanceProperties builds the same path from its own value of this field to copy into and
     * read.
     */
    private static String tmpDir = System.getenv( "TMP_DIR" ) != null ?
                                   System.getenv( "TMP_DIR" ) : "/tmp";

    private String url;
    private String browser;
    /**
     * Identifies the earlier batch to compare against; passed unchanged to the email senders and
     * written to the properties file.
     */
    private String timestamp;
    private String mailHost;
    
    /**
     * Besides flushing results to the database, this is what useDefaultMailAddresses returns, so
     * it changes how getRepeatEmail and getCcEmail resolve.
     */
    private boolean storeToDb;
    
    private boolean noSelenium;
    private boolean noUsualTests;
    /**
     * Filled from the command line as the opposite of -s, so batch mode is on unless a separate
     * browser per test is asked for.
     */
    private boolean batch;    
    private boolean commit;
    /**
     * When set, launch stops after creating the batch record and starting an instance, and runs no
     * tests itself.
     */
    private boolean launchAws;
    
    private String ccEmail;
    private String alertEmail;
    private String repeatEmail;
    private String senderEmail;
    private boolean noEmail;
    /**
     * True only after the properties-file constructor; it skips stdin reading and the batch time
     * reset in launch and turns on the state bookkeeping.
     */
    private boolean onAwsServer;
    
    /**
     * Key for every BatchRunDao call; launch truncates it to whole seconds and the properties file
     * carries it as epoch milliseconds, so the instance uses the same key.
     */
    private Date batchStartTime;
    
    private boolean maximize;
    /**
     * Set only by setMaximizeBrowser; while false, launch may turn maximize on for screenshot
     * capture.
     */
    private boolean maximizeSpecified;
    
    private String username;
    private String cvsDate;
    /**
     * Holds the raw commit mail while setOptionsFromStdIn parses it, then only its body, which
     * goes into the batch record, the properties file and the emails.
     */
    private String cvsSpam;
    private String branch;
    
    /**
     * Script specs from free arguments or the files option; when non-null with a showcase the
     * usual tests are suppressed, and when autoResolveCommit is true a non-null value turns commit
     * and storage off.
     */
    private String[] scripts;
    
    /**
     * Leaves every field at its default, so getters fall back to option values and batch starts
     * false.
     */
    protected TestRunnerLauncher() throws Exception {}
    
    /**
     * Reads only a few switches here; other values are read lazily by the getters or copied in by
     * installOptionValues during launch.
     */
    protected TestRunnerLauncher( CommandLine line ) throws Exception {
        url = line.getOptionValue( "u" );
        
        storeToDb  = line.hasOption( "p" );
        noSelenium = line.hasOption( "ns" );
        noUsualTests = line.hasOption( "nt" );
        batch      = !line.hasOption( "s" );
        launchAws  = line.hasOption( "l" );
        onAwsServer = false;
    }
    
    /**
     * Rebuilds the state written by generatePropertiesFile on the launch host; key names must stay
     * in step with that method and with getInstanceProperties. A missing or non-numeric
     * batchStartTime makes Long.parseLong throw NumberFormatException.
     */
    protected TestRunnerLauncher( String fileName,
                                 CommandLine line ) throws ConfigurationException {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setListDelimiter( '\0' );  // don't split property values into lists
        config.load( fileName );
        
        browser = (String) config.getProperty( "browser" );
        alertEmail = (String) config.getProperty( "email" );
        timestamp = (String) config.getProperty( "timestamp" );
        mailHost = (String) config.getProperty( "mailHost" );
        
        storeToDb = Boolean.parseBoolean( (String) config.
                                          getProperty( "storeToDb" ) );
        noSelenium = Boolean.parseBoolean( (String) config.
                                           getProperty( "noSelenium" ) );
        batch = Boolean.parseBoolean( (String) config.
                                      getProperty( "batch" ) );
        // Only the exact string "false" disables email; a missing key leaves noEmail false, so
        // shouldSendEmail then decides from the recipients.
        noEmail = "false".equals( config.getProperty( "sendEmail" ) );
        
        String milliseconds = (String) config.getProperty( "batchStartTime" );
        // Epoch milliseconds as written by generatePropertiesFile, giving the instance the same
        // batch key as the launch host.
        batchStartTime = new Date( Long.parseLong( milliseconds ) );
        
        username = (String) config.getProperty( "username" );
        cvsDate  = (String) config.getProperty( "cvsDate" );
        cvsSpam  = (String) config.getProperty( "cvsSpam" );
        branch   = (String) config.getProperty( "branch" );
        // Marks this launcher as the instance-side run for the checks in launch.
        onAwsServer = true;
    }

    /**
     * Writes the state needed on the instance to fileName, using the keys the properties
     * constructor and getInstanceProperties read back. Getters are used where a value may come
     * from an option, so option-supplied values are captured too. A save failure is only logged,
     * so the caller carries on.
     */
    protected void generatePropertiesFile( String fileName ) {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setListDelimiter( '\0' );  // don't split property values into lists
        cvsSpam = cvsSpam.replaceAll( "\0", "." );  // remove characters equal to the list delimiter
        
        config.setProperty( "browser",  getBrowser() );
        config.setProperty( "email",    getAlertEmail() );
        config.setProperty( "timestamp", timestamp );
        config.setProperty( "mailHost", getMailHost() );
        
        config.setProperty( "storeToDb", storeToDb );
        config.setProperty( "noSelenium", noSelenium );
        // Stores the computed decision; the reading constructor turns a "false" here back into
        // noEmail.
        config.setProperty( "sendEmail", shouldSendEmail() );
        config.setProperty( "batch", batch );
        // Epoch milliseconds; launch sets batchStartTime before it can reach handleAwsLaunch.
        config.setProperty( "batchStartTime", batchStartTime.getTime() );
        
        config.setProperty( "username", getUserName() );
        config.setProperty( "cvsDate",  cvsDate );
        config.setProperty( "branch",   getBranch() );
        config.setProperty( "cvsSpam",  cvsSpam );

        try {
            config.save( fileName );
        }
        catch( ConfigurationException c ) {
            log.error( "serialization of the TestRunnerLauncher state has failed" );
            log.error( c );
        }
    }
    
    /**
     * Starts one EC2 instance for the batch and hands it this run's state. Returns without
     * launching when the branch is not in approvedBranches; otherwise records any fatal batch
     * error, retries until AwsHelper returns an instance id, writes the properties file named
     * after that id and waits before returning.
     */
    private void handleAwsLaunch() throws Exception {
        // check to ensure that the user has specified an approved branch;
        // we don't want to run any tests or AWS instances on user branches
        if ( !isBranchApproved( getBranch() ) ) {
            log.info( "Skipping all tests for batch " + batchStartTime + 
                      " since testing is not supported for branch " + 
                      getBranch() );
            return;
        }
        
        // if we've detected an unacceptable commit, record the error
        // in the batchRun record
        if ( getFatalBatchError() != null ) 
            BatchRunDao.updateBatchStatus( batchStartTime, getFatalBatchError(), false );     
        
        // loop until we successfully invoke the EC2 launch Web Service; retry
        // at 60 second intervals
        while ( true ) {
            log.info( "launching AWS server to test Feature Explorer showcases" );
            // A null id means no instance was started; the retry limit is passed in, and this loop
            // adds further retries a minute apart with no cap.
            String instanceId = AwsHelper.launchAwsServer( EC2_API_RETRY_LIMIT, batchStartTime );
            if ( null != instanceId ) {
                // Embedding the instance id lets getInstanceProperties find this file from the id
                // BatchRunDao returns for the batch.
                String fileName = tmpDir + "/TestRunnerLauncher-" + instanceId +
                                  ".properties";
            
                // serialize this program's state, which will be needed for
                // regression comparisons and emailing by any instances that
                // are launched subsequently
                log.info( "serializing TestRunnerLauncher state to " + fileName );
                generatePropertiesFile( fileName );
                
                // Blocks for getAwsLaunchDelay before returning; launch returns straight after, so
                // this is the last step of a launch run.
                Utils.sleep( getAwsLaunchDelay() );                
                break;
            }
            else {
                log.info( "couldn't launch an AWS instance; waiting before retrying" );
                // 60 * 1000 = 60000, one minute at millisecond units.
                Utils.sleep( 60 * 1000 );
            }
        }
    }
    
    /**
     * Fills cvsSpam, cvsDate, username and branch from commit mail on stdin. The header is
     * everything before the first blank line and the body the trimmed rest; with no blank line the
     * whole text is the header and the body is empty. Two formats are told apart by a header line
     * the regex looks for: in one, date, author and branch come from the body, which is then cut
     * to the text after "Log: "; otherwise they come from the header's Date and Return-Path lines.
     */
    protected void setOptionsFromStdIn( CommandLine line ) throws Exception {
        // read the commit spam from stdin and extract the date, author and
        // branch from it
        cvsSpam = Utils.getCvsSpamFromSystemIn();
        String spamHeader = StringUtils.substringBefore( cvsSpam, "\n\n" );
        String spamBody = cvsSpam.substring( spamHeader.length() ).trim();

        // The /m flag lets ^ and $ match at each line, so the marker line can sit anywhere in the
        // header.
        if ( Utils.matchRegExp( "/^X-Generated-By: Google Code$/m", spamHeader ) ) { 
            // this is an SVN spam; the author and date are in the body
            cvsDate  = StringUtils.substringBetween( spamBody, "Date: ", "\n" );
            // The raw date is rewritten by Utils.getCanonicalDate using the America/Los_Angeles
            // zone.
            cvsDate = Utils.getCanonicalDate( cvsDate.trim(), "America/Los_Angeles",
                                              2 );
            username = StringUtils.substringBetween( spamBody, "Author: ", "\n" ).
                       trim();
            
            branch = Utils.getCommitBranchFromSvnSpam( spamBody );
            // substringAfter returns an empty string when "\nLog: " is absent, leaving an empty
            // body.
            spamBody = StringUtils.substringAfter( spamBody, "\nLog: " ).trim();
        }
        else {
            cvsDate  = StringUtils.substringBetween( spamHeader, "Date: ", "\n" );
            // For example "Return-Path: <name@host>" yields "name@host", which is cut to "name"
            // below.
            username = StringUtils.substringBetween( spamHeader, "Return-Path: <", ">" );
            
            // Unlike the other branch, branch detection here gets the whole mail, header included.
            branch = Utils.getCommitBranchFromCvsSpam( cvsSpam );
        }
        // Keeps the part before the first "@"; a name without "@" stays whole, and null stays
        // null.
        username = StringUtils.substringBefore( username, "@" );
        // From here on cvsSpam holds only the body, which becomes the batch log.
        cvsSpam = spamBody;
    }
    
    /**
     * Set mail.system.mail.smtp.host only if it hasn't been configured by some
     * other means
     */
    protected void configureMailHost() {
        // getMailHost may return the -m option value, so that option also feeds this default.
        if ( null != getMailHost() )
            TemplatedMailMessage.config.setIfNull( "mail.system.mail.smtp.host",
                                                   getMailHost() );
    }
    
    /**
     * Runs one batch for this launcher. Options are installed and the file root set before scripts
     * are chosen, and stdin is read and the batch time fixed before TestRunner.setConfiguration.
     * The batch record is created before any EC2 launch. Returns early when a local run tries to
     * commit to the sourceCommit data source, or after starting an instance. Otherwise it runs the
     * tests, moves the instance-side state and sends emails. The finally block closes the batch
     * record when this process owns it.
     */
    protected void launch( String showcase, CommandLine line ) throws Exception {
        if ( line != null ) {
            // A null line skips option copying, leaving fields as set by setters or the properties
            // constructor.
            installOptionValues( line );
            
            // Free arguments replace any scripts set earlier.
            String[] restArgs = line.getArgs();
            if ( restArgs != null && restArgs.length > 0 )
                scripts = restArgs;
        }
    
        initFileRoot();
    
        // extra command line arguments or a files spec select the test scripts
        // to run; with a showcase given, only these scripts are run
        if ( scripts == null && getFiles() != null )
            scripts = getFiles().split( "[\\s]+" );
        // A files spec such as "a.js  b.js" splits on whitespace runs into two entries; setting
        // noUsualTests here applies even without -nt.
        if ( scripts != null && showcase != null )
            noUsualTests = true;
    
        // autoResolveCommit returns false in this class; when an override returns true, a run with
        // named scripts neither commits nor stores, and a full run does both.
        if ( autoResolveCommit() )
            commit = storeToDb = ( scripts == null );            
    
        // Screenshot capture turns maximizing on unless setMaximizeBrowser has made an explicit
        // choice.
        if ( !maximizeSpecified && shouldCaptureScreenshot() )
            maximize = true;
    
        // on an AWS server these settings were loaded from the properties file
        if ( !onAwsServer ) {
            // Stdin is read only to commit or to email stored results, so a plain local run needs
            // no piped input.
            if ( commit || ( storeToDb && shouldSendEmail() ) )
                setOptionsFromStdIn( line );
        
            // truncate milliseconds from batchStartTime
            batchStartTime = DateUtils.truncate( new Date(), Calendar.SECOND );
        }
    
        // initialize common runner settings based on command-line arguments
        TestRunner.setConfiguration( this );
    
        if ( commit ) {
            // Refuses a local run without -l when the batch-run data source is "sourceCommit",
            // logging and returning before any record or test run.
            if ( "sourceCommit".equals( getBatchRunDS() ) && 
                  !onAwsServer && !launchAws )
            {
                log.error( "It looks like you're trying to create an official SourceCommit" +
                           " record for your local run of TestRunner! This is not allowed as" +
                           " it will corrupt our test results. If you're using the" +
                           " TestRunner main class for the productized TestRunner to test" +
                           " that feature, you mustn't use it in a devenv as it will pick up" +
                           " the official sourceCommit/autoTestResult SQL databases pointing" +
                           " at buildhost" );
                return;
            }
            // Creates the batch record keyed by batchStartTime; completeBatchRunRecord closes it
            // later, here or on the instance.
            TestRunner.createBatchRunRecord( batchStartTime, cvsSpam,
                                             getUserName(), getBranch(),
                                             canParseLog() );
        }
        
        // if we are supposed to launch an EC2 instance to run TestRunner,
        // do so and stop here
        if ( launchAws ) {
            handleAwsLaunch();
            // Returning here skips the try/finally below, so a launch run neither runs tests nor
            // completes the record.
            return;
        }
        
        if ( onAwsServer ) {
            // ensure that the previous state is null before progressing
            BatchRunDao.assertState( batchStartTime, showcase, null );
            // The per-showcase state goes null to "l" here, "l" to "t" after testing, and is
            // upper-cased in finally; assertState checks each expected previous value first.
            BatchRunDao.setState( batchStartTime, showcase, "l" );
        }
        
        try {
            // fetch the previous results for comparison
            if ( shouldSendEmail() || storeToDb )
                TestRunner.collectLocalResults();
        
            // retrieve and execute the test scripts or the one test URL; flush results
            // to the database if storeToDb is true
            if ( url == null )
                TestRunner.testAll( batchStartTime, getBrowser(),
                        storeToDb, noSelenium, noUsualTests(), batch, showcase, 
                        getBranch(), scripts );
            else
                TestRunner.testUrl( batchStartTime, url, getBrowser(), storeToDb );
        
            // Reached only if testing did not throw, so a failed run keeps "l" and ends as "L".
            if ( onAwsServer ) {
                BatchRunDao.assertState( batchStartTime, showcase, "l" );
                BatchRunDao.setState( batchStartTime, showcase, "t" );    
            }
            
            // The stored-results email carries commit details and the batch time; the local one
            // gets only recipients, timestamp, showcase and branch.
            if ( shouldSendEmail() ) {
                // set mail.system.mail.smtp.host if it isn't configured yet
                configureMailHost();
                log.info( "sending email with differences to recipients" );
                if ( storeToDb )
                    TestRunner.sendDifferencesEmail( getAlertEmail(), getRepeatEmail(),
                            getCcEmail(), getUserName(), timestamp, 
                            cvsSpam, cvsDate, showcase, getBranch(), batchStartTime, onAwsServer );
                else
                    TestRunner.sendLocalDifferencesEmail( getAlertEmail(), getRepeatEmail(),
                            getCcEmail(), timestamp, showcase, getBranch() );
            }            
        } finally {
            // Runs even when testing throws; a null state stays null.
            if (onAwsServer) {
                // mark the current state as finished by upper-casing it
                String currentState = BatchRunDao.getState(batchStartTime, showcase);
                BatchRunDao.setState( batchStartTime, showcase,
                                      currentState == null ? null : currentState.toUpperCase());
            }   
            
            String lastShowcase = ShowcaseSpecifier.getLastShowcase(); 
            
            // On an instance the record is completed only by the run whose showcase equals
            // ShowcaseSpecifier.getLastShowcase; a committing run completes it itself.
            if ( commit || (  onAwsServer && lastShowcase.equals( showcase ) ) ) 
                TestRunner.completeBatchRunRecord( batchStartTime );            
        }
    }

    /**
     * @see #getFiles()
     * @param testRootPath
     * @param scripts the scripts spec
     * @param suffixRegEx the file suffix
     * @return a list of script paths
     */
    protected List<String> getTestScripts( String testRootPath, String[] scripts,
                                           String suffixRegEx ) {
        // With a files spec, the entries are treated as paths under testRootPath; otherwise as
        // regexes matched against scripts there.
        return getFiles() != null ?
                Utils.getFilesSpecifiedByPath( testRootPath, scripts, suffixRegEx ) :
                Utils.getFilesMatchingRegExs( testRootPath, scripts, suffixRegEx );
    }

    /**
     * Extract the commit author's message from the log message for use in
     * the batchRun database, omitting file lists.
     */
    protected String extractCommitMessage( String batchLog ) {
        // For non-CVS mail the message is the trimmed text before the first occurrence of the file
        // region that Utils.getFileRegionFromSvnSpam returns.
        if ( !Utils.isCvsSpam( batchLog ) ) {
            // the presence of a file list tells us where the log message ends
            String fileSpam = Utils.getFileRegionFromSvnSpam( batchLog );
            return StringUtils.substringBefore( batchLog, fileSpam ).trim();
        }
        else {
            // DOTALL lets the message span lines and the reluctant group stops at the first
            // closing pre, so only the first comment block is returned, trimmed; with no block the
            // result is an empty string.
            Pattern p = Pattern.compile( "<pre class=\"comment\">(.*?)</pre>", 
                                         Pattern.DOTALL );
            Matcher m = p.matcher( batchLog );
            if ( m.find() ) return m.group( 1 ).trim();
            else return "";    
        }
    }

    public void setUserName( String userName ) {
        username = userName;
    }

    /**
     * Field first, then the option value looked up under the name Utils.getCurrentMethodName gives
     * for this getter; getBranch, getMailHost, getBrowser and getAlertEmail resolve the same way.
     */
    protected String getUserName() {
        if ( username != null ) return username;
        return (String) getOptionValue( Utils.getCurrentMethodName() );
    }
    
    protected String getCvsDate() {
        return cvsDate;
    }

    public void setBatchLog( String message ) {
        cvsSpam = message;
    }
    
    protected String getBatchLog() {
        return cvsSpam;
    }
    
    public void setBranch( String branch ) {
        this.branch = branch;
    }
    
    protected String getBranch() {
        if ( branch != null ) return branch;
        return (String) getOptionValue( Utils.getCurrentMethodName() );
    }

    public void setMailHost( String mailHost ) {
        this.mailHost = mailHost;
    }

    protected String getMailHost() {
        if ( mailHost != null ) return mailHost;
        return (String) getOptionValue( Utils.getCurrentMethodName() );
    }

    /**
     * Also records that the choice was explicit, which stops launch from overriding it for
     * screenshots.
     */
    public void setMaximizeBrowser( boolean maximize ) {
        this.maximize = maximize;
        this.maximizeSpecified = true;
    }

    protected boolean shouldMaximizeBrowser() {
        return maximize;
    }

    public void setTimestamp( String timestamp  ) {
        this.timestamp = timestamp;
    }

    /**
     * Two-digit month and day, four-digit year, an underscore, then 24-hour time to the minute;
     * seconds are dropped.
     */
    public void setTimestamp( Date timestamp  ) {
        DateFormat dateFormat = new SimpleDateFormat ( "MM-dd-yyyy_HH:mm" );
        this.timestamp = dateFormat.format( timestamp );
    }

    /**
     * A null browser is ignored, so it cannot clear a browser already set.
     */
    public void setBrowser( String browser  ) {
        if (browser!=null) {
            this.browser = browser;
        }
    }

    protected String getBrowser() {
        if ( browser != null ) {
            return browser;
        }
        return (String) getOptionValue( Utils.getCurrentMethodName() );
    }
    
    public void setBatchCommit( boolean commit ) {
        this.commit = commit;
    }

    protected void setStoreToDb( boolean storeToDb ) {
        this.storeToDb = storeToDb;
    }

    /**
     * Joins with commas, for example {"a", "b"} becomes "a,b"; getSenderEmail depends on this
     * comma separation.
     */
    public void setAlertEmail( String[] recipients ) {
        this.alertEmail = StringUtils.join( recipients, "," );
    }

    public void setAlertEmail( String recipient ) {
        this.alertEmail = recipient;
    }

    protected String getAlertEmail() {
        if( alertEmail != null ) return alertEmail;
        return (String) getOptionValue( Utils.getCurrentMethodName() );
    }

    public void setRepeatEmail( String[] recipients ) {
        this.repeatEmail = StringUtils.join( recipients, "," );
    }

    public void setRepeatEmail( String recipient ) {
        this.repeatEmail = recipient;
    }

    /**
     * An explicit field wins; otherwise, when results are stored and a user is known, the address
     * from getEmailForUser replaces the option value read just before.
     */
    protected String getRepeatEmail() {
        if ( repeatEmail != null ) return repeatEmail;
        
        String result = (String) getOptionValue( Utils.getCurrentMethodName() );
        if ( useDefaultMailAddresses() && getUserName() != null )
            return getEmailForUser( getUserName() );
        return result;
    }

    public void setCcEmail( String[] recipients ) {
        this.ccEmail = StringUtils.join( recipients, "," );
    }

    public void setCcEmail( String recipient ) {
        this.ccEmail = recipient;
    }

    /**
     * The default-address mode, which is storeToDb, is passed negated to the option lookup.
     */
    protected String getCcEmail() {
        if ( ccEmail != null ) return ccEmail;
        
        return (String) getOptionValue( Utils.getCurrentMethodName(),
                            null, !useDefaultMailAddresses(), null );
    }

    public void setSenderEmail( String sender ) {
        this.senderEmail = sender;
    }

    /**
     * Falls back through alert, repeat and cc recipients and prefixes "testrunner@" to the domain
     * of the first address. For "a@d1,b@d2" the substitution keeps "d1". If the first entry has no
     * "@", the pattern does not match, and Perl5Util.substitute returns the input unchanged, so
     * the whole list follows the prefix.
     */
    protected String getSenderEmail() {
        if ( senderEmail != null ) return senderEmail;
        
        String recipients = getAlertEmail();
        if ( recipients == null ) recipients = getRepeatEmail();
        if ( recipients == null ) recipients = getCcEmail();
        if ( recipients == null ) return null;
        
        Perl5Util regex = new Perl5Util();
        String domain = regex.substitute( "s/^[^@,]*@([^,]+).*$/$1/", recipients );
        return "testrunner@" + domain;
    }

    /**
     * Three cases: one special user name returns the cc recipients, users in the local list get
     * one fixed domain, and everyone else gets a second domain.
     */
    protected String getEmailForUser( String user ) {
        String[] GMAIL_USERS = new String[] { "user.one", "user.two" };
        
        if ( "smartgwt.dev".equals( user ) )
            return getCcEmail();
        if ( ArrayUtils.indexOf( GMAIL_USERS, user ) >= 0 )
            return user + "@gmail.com";
        return user + "@corp.example";
    }
    
    public void setNoEmail() {
        this.noEmail = true;
    }
    
    /**
     * -ne or setNoEmail outweighs any configured recipient; otherwise email goes out when any of
     * the three recipient lists resolves to non-null.
     */
    protected boolean shouldSendEmail() {     
        if ( noEmail )
            return false;
        
        return getAlertEmail() != null || getRepeatEmail() != null ||
               getCcEmail() != null;
    }
    
    protected boolean noUsualTests() {
        return noUsualTests;
    }
    
    /**
     * Tied to storeToDb, so stored runs get default addresses.
     */
    protected boolean useDefaultMailAddresses() {
        return storeToDb;
    }
    
    /**
     * Fixed to false here; launch consults it to derive commit and storeToDb from whether scripts
     * were named.
     */
    protected boolean autoResolveCommit() {
        return false;
    }
    
    protected boolean onAwsServer() {
        return onAwsServer;
    }
    
    /**
     * Registers this class's flags, then the parent's; launch and main test several of these short
     * names by string, so a renamed option must be renamed there too.
     */
    protected static void addOptions( Options options ) {
        options.addOption( "h",  "help",               false, "Show usage message and exit" );
        
        options.addOption( "c",  "batch-commit",       false, "Create a record for this batch run in the batchRun database; overrides any default behavior from other options" );
        options.addOption( "nc", "no-batch-commit",    false, "Don't create a record for this batch run in the batchRun database; overrides any default behavior from other options" );
        options.addOption( "p",  "persist-results",    false, "Store results to testResult database; overrides any default behavior" );
        options.addOption( "ns", "no-selenium",        false, "Do not run selenium HTML script tests" );
        options.addOption( "nt", "no-tests",           false, "Do not run example tree tests" );
        options.addOption( "e",  "alert-email",        true,  "Recipient(s) to email if fixes or regressions have occurred in batch" );
        options.addOption( "cc", "cc-email",           true,  "Recipient(s) to cc email for all batch reports" );
        options.addOption( "ne", "no-email",           false, "Don't send email. This prevents email from being sent even if email addresses are defined, say in server.properties" );
        options.addOption( "m",  "mail-host",          true,  "Mail host to use (if not configured in server.properties" );
        options.addOption( "mt", "mail-template",      true,  "Velocity template file used to generate email body" );
        
        options.addOption( "gp", "gwt-dev-port",       true,  "Specifies port at which the Google code server is listening - activates dev mode" );
        options.addOption( "sm", "save-messages",      false, "Save the developer console messages for each test case database record" );
        options.addOption( "cs", "screenshot",         false, "Capture a screenshot to the database record if a Selenium test case fails" );
        options.addOption( "x",  "maximize",           false, "Maximize the browser when running Selenium tests" );
        options.addOption( "nx", "no-maximize",        false, "Don't maximize the browser when running Selenium tests" );
        options.addOption( "t",  "timestamp",          true,  "Timestamp of batch to compare results" );
        options.addOption( "br", "branch",             true,  "Branch to compare against" );
        options.addOption( "sc", "showcase",           true,  "Feature Explorer showcase or other special test type to target" );
        options.addOption( "u",  "url",                true,  "Url for test to run" );
        options.addOption( "b",  "browser",            true,  "Browser to be used for testing" );
        options.addOption( "s",  "separate-browser",   false, "Run separate browser for each test" );
        options.addOption( "l",  "launch-aws",         false, "Launch AWS instance that will run TestRunner across all test suites" );
        options.addOption( "pf", "property-file",      true,  "Specifies path to the auto-generated file containing settings for a number of test suite options; used to launch TestRunner on an AWS instance" );
        options.addOption( "hd", "history-depth",      true,  "Specifies number of past batches to scan for historical test results to include in reported changes" );
        
        TestRunnerConfiguration.addOptions( options );
    }
    
    /**
     * Static entry that main calls with TestRunnerLauncher.class. It rejects conflicting options
     * with a usage message, checked in a fixed order, so the first conflict found decides the
     * message. Then it either rebuilds a launcher from a -pf properties file or constructs
     * runnerClass reflectively. runnerClass needs a constructor taking a CommandLine and must be
     * TestRunnerLauncher or a subclass, or the cast fails.
     */
    protected static void launch( String showcase, CommandLine line,
                                  String cmdLineSyntax, Options options, 
                                  Class runnerClass ) throws Exception {        
        String[] restArgs = line.getArgs();
        if ( restArgs != null && restArgs.length > 0 ) {
            // Extra arguments are refused when -ns and -sc are both given.
            if ( line.hasOption( "ns" ) && line.hasOption( "sc" ) ) {
                Utils.outputHelp( cmdLineSyntax, options, "Cannot pass Selenium " + 
                    "HTML script file patterns as extra arguments if " + 
                    "-ns and -sc options have also been specified" );
                return;
            }
        
            // extra arguments conflict with explicit files given by -f
            if ( line.hasOption( "f" ) ) {
                Utils.outputHelp( cmdLineSyntax, options, "Cannot pass test script file " +
                                  "patterns as extra arguments if the -f option has been " +
                                  "used to specify explicit files" );
                return;
            }
        }
    
        if ( line.hasOption( "c" ) && line.hasOption( "nc" ) ) {
            Utils.outputHelp( cmdLineSyntax, options,
                    "You have specified mutually exclusive options -c and -nc. " + 
                    "Please decide whether you want to commit the batch results" );
            return;
        }
        
        if ( line.hasOption( "x" ) && line.hasOption( "nx" ) ) {
            Utils.outputHelp( cmdLineSyntax, options,
                    "You have specified mutually exclusive options -x and -nx. " + 
                    "Please decide whether you want to maximize Selenium tests" );
            return;
        }
        
        if ( line.hasOption( "lg" ) && line.hasOption( "lp" ) ) {
            Utils.outputHelp( cmdLineSyntax, options,
                    "You have specified mutually exclusive options -lg and -lp. " + 
                    "Please decide whether to pipe the batch log message to stdin " + 
                    "or pass it as a command line argument" );
            return;
        }
        
        // builds a TestRunnerLauncher to match the configuration established
        // by the local TestRunnerLauncher launch that built the .properties file
        if ( line.hasOption( "pf" ) ) {
            // The file supplies storeToDb and branch, so -p, -c and -br are refused before it is
            // read.
            if ( line.hasOption( "p" ) ||
                 line.hasOption( "c" ) ||
                 line.hasOption( "br" ) ) {                 
                Utils.outputHelp( cmdLineSyntax, options, "The -pf option " +
                                  "may not be used with -p, -c, or -br" );
                return;
            }
            String fileName = line.getOptionValue( "pf" );
            try {
                TestRunnerLauncher launcher = new TestRunnerLauncher( fileName, line );
                // A ConfigurationException thrown from launch itself is also caught below and
                // reported as a construction failure.
                launcher.launch( showcase, line );
            }
            catch ( ConfigurationException c ) {
                log.error( "unable to construct a TestRunnerLauncher from file " + 
                           fileName );
                log.error( c );
                return;
            }
        }
        else {
            //if the commit will expect cvsSpam on stdin, the branch is taken 
            //from the spam. 
            if  (line.hasOption( "c" ) || line.hasOption( "p" ) &&  line.hasOption( "e" )) {
	            // && binds tighter than ||, so this applies with -c, or with -p and -e together;
	            // the check is limited to the base class, so subclasses may combine -br with stdin
	            // mail.
	            if ( line.hasOption( "br" ) && runnerClass == TestRunnerLauncher.class  ) {
	                Utils.outputHelp( cmdLineSyntax, options, "The -br option " +
	                                  "may not be used when expecting cvsSpam on stdin" );
	                return;
	            }
            }
            
            // Uses the CommandLine constructor, so only a few switches are read at construction
            // and the rest during launch.
            TestRunnerLauncher launcher = (TestRunnerLauncher) runnerClass.getDeclaredConstructor(CommandLine.class).newInstance(line );
            launcher.launch( showcase, line );
        }
    }
    
    /**
     * Exact, case-sensitive names; handleAwsLaunch starts no instance for any other branch.
     */
    protected static final String[] approvedBranches = new String[] {
        "MAIN",
        "ISC_90_BRANCH",
        "ISC_83_BRANCH",
        "ISC_82_BRANCH"
    };
    
    /**
     * Returns false for null as well, since no entry is null.
     */
    protected static boolean isBranchApproved( String branch ) {
        return ArrayUtils.indexOf( approvedBranches, branch ) >= 0;
    }
    
    /**
     * Lightweight structure to store recovered properties from files saved
     * by TestRunnerLauncher instances.
     */
    protected static class InstanceProperties {
        /**
         * Filled only by getInstanceProperties; a field is null when the file lacks its key.
         */
        public String instanceEmail;
        public Date instanceBatchTime;
        public String instanceCvsSpam;
        public String instanceCvsDate;
        public String instanceUsername;
    }
    
    /**
     * Recovers part of a launcher's saved state for a batch: finds the instance id recorded for
     * batchStartTime, optionally copies that instance's properties file from the build host with
     * scp, and parses it. Each handled failure is logged and gives null, including a nonzero scp
     * exit code.
     */
    public static InstanceProperties getInstanceProperties( Date batchStartTime,
                                                            boolean remote ) {
        String awsInstance = BatchRunDao.getAwsInstanceId( batchStartTime );
        if ( awsInstance == null ) {
            log.error( "unable to locate a valid AWS instance ID using batch " +
                       batchStartTime );
            return null;
        }
        
        String exceptionMessage = " received while trying to read properties from " +
                                  "the configuration file for AWS instance " + awsInstance;
        
        try {
            String userAccount = "testuser@buildhost.example";
            String fileName = tmpDir + "/TestRunnerLauncher-" + awsInstance +
                              ".properties";
            
            // transfer the file from the build host to the local instance, which will
            // need the file contents for regression detection and emailing
            if ( remote ) {
                // Copies into tmpDir keeping the file name, so the local load below reads the same
                // path it would read without copying.
                String shellCommand = "scp " + userAccount + ":" + fileName +
                                      " " + tmpDir;
                
                log.info( "executing the shell command: " + shellCommand );
                Process process = Runtime.getRuntime().exec( shellCommand );
                // Waits for scp to finish; a nonzero exit returns null before anything is parsed.
                int result = process.waitFor();
                if ( result != 0 ) {
                    log.error( "scp failed with code " + result + " for instance " +
                               awsInstance );
                    return null;
                }
            }
            
            PropertiesConfiguration config = new PropertiesConfiguration();
            config.setListDelimiter( '\0' );  // don't split property values into lists
            config.load( fileName );
            
            InstanceProperties properties = new InstanceProperties();
            String milliseconds = (String) config.getProperty( "batchStartTime" );
            properties.instanceEmail = (String) config.getProperty( "email" );
            // A missing batchStartTime key throws NumberFormatException, which none of the catch
            // blocks below handles, so it reaches the caller.
            properties.instanceBatchTime = new Date( Long.parseLong( milliseconds ) );
            properties.instanceCvsSpam = (String) config.getProperty( "cvsSpam" );
            properties.instanceCvsDate = (String) config.getProperty( "cvsDate" );
            properties.instanceUsername = (String) config.getProperty( "username" );
            
            return properties;
        }
        catch ( IOException e ) {
            log.error( "IOException" + exceptionMessage + ": " + e );
        }
        catch ( ConfigurationException e ) {
            log.error( "ConfigurationException" + exceptionMessage + ": " + e );
        }
        catch ( InterruptedException e ) {
            log.error( "InterruptedException" + exceptionMessage + ": " + e );
        }
        
        return null;
    }
    
    /**
     * Entry point: initialises the framework, parses the arguments, handles -h and the checks that
     * need no launcher, then calls the static launch with TestRunnerLauncher.class.
     */
    public static void main( String[] args ) throws Exception {
        // initialize the framework
        ISCInit.go( TestRunnerLauncher.class.getName() );
        
        CommandLineParser parser = new PosixParser();
        Options options = new Options();
        addOptions( options );

        CommandLine line = null;
        try {
            // Only MissingOptionException is caught; other parse errors propagate out of main.
            line = parser.parse( options, args );
        } catch( MissingOptionException moe ) {
            Utils.outputHelp( cmdLineSyntax, options, moe.getMessage() );
            return;
        }
        
        if ( line.hasOption( "h" ) ) {
            Utils.outputHelp( cmdLineSyntax, options );
            // Exits the JVM with 0 after help, while validation failures only return.
            System.exit( 0 );
        }
        
        String showcase = line.getOptionValue( "sc" );
        if ( showcase != null && !ShowcaseSpecifier.isShowcaseValid( showcase ) ) {
            // Lists every valid showcase in the error message, separated by spaces.
            String[] showcases = ShowcaseSpecifier.possibleShowcases;
            String errorMessage = "Valid values for --showcase are: ";
            for ( int i = 0; i < showcases.length; i++ )
                errorMessage += showcases[ i ] + " ";
            Utils.outputHelp( cmdLineSyntax, options, errorMessage );
            return;
        }
        
        // launch creates the batch record only when commit is set, so a launch run without -c is
        // refused.
        if ( line.hasOption( "l" ) && !line.hasOption( "c" ) ) {
            Utils.outputHelp( cmdLineSyntax, options, "The -l option requires the -c option" );
            return;
        }
        
        if ( line.hasOption( "ot" ) && line.hasOption( "sc" ) ) {
            Utils.outputHelp( cmdLineSyntax, options, "The -ot option is incompatible with the -sc option" );
            return;
        }
        
        // This showcase value needs a single browser, so -s, which turns batch mode off, is
        // refused.
        if ( "smartgwtrunner".equals( showcase ) && line.hasOption( "s" ) ) {
            Utils.outputHelp( cmdLineSyntax, options, "The SmartGWTRunner suite must be run in a single browser " +
                                                         "and is incompatible with -s" );
            return;
        }
        
        launch( showcase, line, cmdLineSyntax, options, TestRunnerLauncher.class );
    }
}
