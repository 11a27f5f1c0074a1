/*
 * Drives FileAssembler in-process. assembler copies the test webroot, writes the given config
 * script, sets the static webRoot and the instance's cacheDir, and loads the config before any
 * assemble call. assemble wraps a stripping option into a one-path config for /rules.js that also
 * strips the token Drop, and returns the built text. Tests check registered and unregistered
 * paths, virtual XML components, the stripping modes and matchInCode directly.
 */
package com.belvenix.assembly;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

/**
 * FileAssembler as a service: assembleFile on a copy of src/test/resources/assembly/webroot, and
 * the stripping rules it applies to a file.
 */
public class FileAssemblerTest {

    /**
     * Each test gets a new directory, but the static webRoot set in assembler stays set in this
     * JVM until the next test overwrites it.
     */
    @TempDir
    Path dir;

    /** Copies the test webroot, with the shipped animals DataSource, to webRoot. */
    static void copyWebRoot(Path webRoot) throws Exception {
        // copyDirectory creates webRoot. The DataSource is then copied from webapp over any copy
        // in the test webroot, so the tests run against the shipped file.
        FileUtils.copyDirectory(new File("src/test/resources/assembly/webroot"), webRoot.toFile());
        FileUtils.copyFile(new File("webapp/shared/ds/animals.ds.xml"),
                webRoot.resolve("shared/ds/animals.ds.xml").toFile());
    }

    private FileAssembler assembler(String config) throws Exception {
        Path webRoot = dir.resolve("webroot");
        copyWebRoot(webRoot);
        Path configFile = dir.resolve("fileAssembly.js");
        Files.writeString(configFile, config);
        // webRoot is static, so it is set before the assembler is constructed and config is added.
        FileAssembler.webRoot = webRoot.toString();
        FileAssembler fa = new FileAssembler();
        fa.cacheDir = dir.resolve("out").toString();
        fa.addConfigFile(configFile.toString());
        return fa;
    }

    private String assemble(String stripping) throws Exception {
        // For example, the argument "jsStripping: \"full\"," gives {"/rules.js": {jsStripping:
        // "full", stripTokens: ["Drop"], components: ["js/rules.js"]}}, so the caller's text must
        // end with a comma.
        FileAssembler fa = assembler("var fileAssembly = {\"/rules.js\": {" + stripping
                + " stripTokens: [\"Drop\"], components: [\"js/rules.js\"]}};");
        return Files.readString(Paths.get(fa.assembleFile("/rules.js")));
    }

    @Test
    public void assemblesARegisteredPathAndGivesNullForOthers() throws Exception {
        FileAssembler fa = assembler("var fileAssembly = {\"/app.js\": {components: [\"js/core.js\", \"js/extra.js\"]}};");
        String built = fa.assembleFile("/app.js");
        // The paths are compared in canonical form because the returned name need not be spelled
        // like the resolved temp path.
        assertEquals(dir.resolve("out/app.js").toFile().getCanonicalPath(), new File(built).getCanonicalPath());
        String js = Files.readString(Paths.get(built));
        assertTrue(js.contains("app.greet = function (name) {"), js);
        assertTrue(js.contains("app.version = \"1.0\";"), js);
        // A path missing from the config gives null rather than an exception.
        assertNull(fa.assembleFile("/unregistered.js"));
    }

    @Test
    public void xmlFileVirtualComponentBuildsTheDataSourceJS() throws Exception {
        FileAssembler fa = assembler("var fileAssembly = {};");
        String webRootName = dir.resolve("webroot/shared/ds/animals.ds.xml").toString();
        // A webroot-relative name and an absolute one must map to the same file under
        // out/virtualXML. Deleting the file after each pass makes the second call build it again.
        for (String name : new String[]{"shared/ds/animals.ds.xml", webRootName}) {
            String built = fa.assembleVirtualComponent("xmlFile", name);
            assertEquals(dir.resolve("out/virtualXML/shared/ds/animals.ds.xml.js").toFile().getCanonicalPath(),
                    new File(built).getCanonicalPath());
            String js = Files.readString(Paths.get(built));
            assertTrue(js.contains("isc.DataSource.create({") && js.contains("ID:\"animals\""), js);
            Files.delete(Paths.get(built));
        }
    }

    @Test
    public void stripsDebugBlocksAndTokensAndKeepsCommentsAndStrings() throws Exception {
        // With "none", comments and layout stay, so only the debug blocks and the requested Drop
        // token may disappear.
        String js = assemble("jsStripping: \"none\",");
        assertFalse(js.contains("debugOnly"), js);
        assertFalse(js.contains("dropped"), js);
        // a token that was not asked for stays
        assertTrue(js.contains("var kept = true;"), js);
        assertTrue(js.contains("/* block comment */"), js);
        assertTrue(js.contains("var greeting = \"hello // not a comment /* nor this */\";   // trailing comment"), js);
    }

    @Test
    public void matchInCodeSkipsTheStringAndCommentThatComeFirst() throws Exception {
        String text = "var a; var s = 'foo' /* foo */foo();";
        // The search starts at index 7, just past "var a; ". The first foo after that is inside
        // the quoted string and the second is inside the block comment, so only the call's foo,
        // the last one, counts.
        assertEquals(text.lastIndexOf("foo"), FileAssembler.matchInCode("m|foo|", text, 7));
    }

    @Test
    public void fullStrippingDropsCommentsAndWhitespaceButNotStrings() throws Exception {
        String js = assemble("jsStripping: \"full\",");
        // Full stripping removes the spaces between statements but keeps both string literals
        // exactly, including the escaped quote in 'it\'s'.
        assertTrue(js.contains("var greeting=\"hello // not a comment /* nor this */\";var quote='it\\'s';var kept=true;"), js);
        assertTrue(js.contains("function add(a,b){"), js);
        for (String gone : new String[]{"block comment", "trailing comment", "inside", "debugOnly", "dropped"}) {
            assertFalse(js.contains(gone), js);
        }
    }
}
