/*
 * Serializable record of one test result within a suite run, with constants naming the map keys
 * and result values it uses. It can be built field by field, from a map keyed by those constants,
 * or as a copy that clips long text to the data source's field sizes. setContent splits raw output
 * into details and developer messages. setResult deletes a recorded screen capture once the result
 * is success. addPastResult builds a grade history string that setPastResults then replaces with a
 * placeholder when it holds only dashes.
 */
package com.belvenix.autotest.model;

import com.belvenix.autotest.TestResultDao;
import com.belvenix.autotest.TestRunnerConfiguration;
import com.belvenix.autotest.Utils;
import com.belvenix.log.Logger;

import org.apache.oro.text.perl.Perl5Util;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 
 * Class wrapping test results from Selenium suites
 */
public class TestResult implements Serializable {

    static private final long serialVersionUID =  5517047163311898846L;
    static private Logger log = new Logger(TestResult.class.getName());

    public static final String TEST_RESULT_SUCCESS = "success";
    public static final String TEST_RESULT_FAILURE = "failure";
    public static final String TEST_RESULT_TIMEOUT = "timeout";

    /**
     * These keys are the names read by the Map constructor; the two image keys are not read there.
     */
    public static final String TEST_FILE_FIELD = "testFile";
    public static final String TEST_NUMBER_FIELD = "testNumber";
    public static final String RESULT_FIELD = "result";
    public static final String DETAILS_FIELD = "details";
    public static final String MESSAGES_FIELD = "messages";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String START_TIME_FIELD = "startTime";
    public static final String END_TIME_FIELD = "endTime";
    public static final String BATCH_START_TIME_FIELD = "batchStartTime";
    public static final String SHOWCASE_FIELD = "showcase";
    public static final String BRANCH_FIELD = "branch";
    public static final String IMAGE_FILE_FIELD = "capture_filename";
    public static final String IMAGE_SIZE_FIELD = "capture_filesize";
    
    /**
     * One shared substitution engine used by every instance in setContent.
     */
    private static Perl5Util Regex = new Perl5Util();

    private String testFile;
    private int testNumber;
    private String result;
    private String description;
    private String details;
    private String messages;
    private Date startTime;
    private Date endTime;
    private Date batchStartTime;
    private String showcase;
    private String branch;
    private String imageFile;
    /**
     * Size of the capture file in bytes, copied by the copy constructor but not read from a map.
     */
    private long imageSize;
    /**
     * Null until the first addPastResult call; holds one grade per past run, in call order.
     */
    private String pastResults;

    public String getTestFile() {
        return testFile;
    }

    public void setTestFile(String testFile) {
        this.testFile = testFile;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
        // Deletion only happens if setImageFile was called before this. The Map constructor never
        // sets an image, so building from a map deletes nothing.
        if (imageFile != null
            && TEST_RESULT_SUCCESS.equals(result)) {
            // There is a referenced image file, but the actual screen capture does not need to be
            // retained since it is not tied to a failure.
            try {
                File file = new File(imageFile);
                // The reference is cleared before deleting, so getImageFile returns null even when
                // the delete fails, and delete's boolean result is not checked.
                imageFile = null;
                file.delete();
            } catch (Exception e) {
                log.error("encountered exception trying to remove screen capture file for test " +
                    testFile + " #" + testNumber + ": ", e);
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getBatchStartTime() {
        return batchStartTime;
    }

    public void setBatchStartTime(Date batchStartTime) {
        this.batchStartTime = batchStartTime;
    }

    public void setShowcase(String showcase) {
        this.showcase = showcase;
    }

    public String getShowcase() {
        return showcase;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getBranch() {
        return branch;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageSize(long nBytes) {
        this.imageSize = nBytes;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setContent(String content) {
        String separator = "ISC_DEVELOPER_MESSAGES: ";
        // Removes the first newline-plus-separator and everything after it, because the s modifier
        // lets the dot match newlines. So "abc\nISC_DEVELOPER_MESSAGES: hi" gives details "abc".
        // With no separator, details is the whole content.
        this.details = Regex.substitute("s/\\n" + separator + "(.*)//s", content);
        // The greedy group strips everything up to the last separator, so the same example gives
        // "hi".
        String messages = Regex.substitute("s/(.*)\\n" + separator + "//s", content);
        // An unchanged string means no separator was found, and any earlier messages value is
        // kept.
        if (!messages.equals(content))
            this.messages = messages;
    }

    public TestResult() {
    }

    public TestResult(Map<String, ?> data) {
        setBatchStartTime((Date) data.get(BATCH_START_TIME_FIELD));
        setDescription((String) data.get(DESCRIPTION_FIELD));
        setEndTime((Date) data.get(END_TIME_FIELD));
        // The result is set before the image file, so the success cleanup in setResult has nothing
        // to delete here.
        setResult((String) data.get(RESULT_FIELD));
        setDetails((String) data.get(DETAILS_FIELD));
        setMessages((String) data.get(MESSAGES_FIELD));
        setStartTime((Date) data.get(START_TIME_FIELD));
        setTestFile((String) data.get(TEST_FILE_FIELD));
        setShowcase((String) data.get(SHOWCASE_FIELD));
        setBranch((String) data.get(BRANCH_FIELD));

        // Defaults to 1 when the key is absent. Casting through Number accepts Integer, Long or
        // other numeric types.
        int testNumber = data.get(TEST_NUMBER_FIELD) != null ? ((Number) data.get(TEST_NUMBER_FIELD))
            .intValue() : 1;
        setTestNumber(testNumber);
    }

    /** Copy constructor that may clip the <b>details</b> and <b>messages</b> fields if they are too long.
     */
    public TestResult(TestResult tr, boolean truncate) throws Exception {
        // Copy all fields, clipping details and messages when truncating
        this.batchStartTime = tr.batchStartTime;
        // pastResults is not copied, so the copy starts with no history.
        this.description = tr.description;
        // Only details and messages are clipped; every other field is copied as is.
        this.details = truncate ? clipTextField("details", tr.details) : tr.details;
        this.messages = truncate ? clipTextField("messages", tr.messages) : tr.messages;
        this.result = tr.result;
        this.testFile = tr.testFile;
        this.testNumber = tr.testNumber;
        this.startTime = tr.startTime;
        this.endTime = tr.endTime;
        this.showcase = tr.showcase;
        this.branch = tr.branch;
        this.imageFile = tr.imageFile;
        this.imageSize = tr.imageSize;
    }

    /** Return text that fits within the specified field size of the test result data source.
     */
    public static String clipTextField(String fieldName, String text) throws Exception {
        // Field sizes come from the test result data source in the DAO configuration. Any
        // exception from the lookup or the clipping goes straight to the caller.
        TestRunnerConfiguration config = TestResultDao.getConfiguration();
        return Utils.clipTextField(config.getTestResultDS(), fieldName, text);
    }

    /**
     * Grades map success to P, failure to F and timeout to O; any other value is appended
     * unchanged. For example, "success", "failure", "-" with no anchor give "PF-". With an anchor,
     * each grade is wrapped as anchor + grade + "</a>".
     */
    public void addPastResult(String pastResult, String openAnchor) {
        if (pastResults == null)
            pastResults = "";
        String grade = pastResult;
        if (TEST_RESULT_SUCCESS.equals(pastResult))
            grade = "P";
        else if (TEST_RESULT_FAILURE.equals(pastResult))
            grade = "F";
        else if (TEST_RESULT_TIMEOUT.equals(pastResult))
            grade = "O";
        pastResults = pastResults + (openAnchor != null ? (openAnchor + grade + "</a>") : grade);
    }

    public void setPastResults() {
        // Needs at least one prior addPastResult call, since pastResults is otherwise null. "---"
        // and the empty string become "<No History>", while "-P-" or any anchored text is left
        // unchanged.
        for (int i = 0; i < pastResults.length(); ++i) {
            if (pastResults.charAt(i) != '-')
                return;
        }
        pastResults = "<No History>";
    }

    public String getPastResults() {
        return this.pastResults;
    }

}
