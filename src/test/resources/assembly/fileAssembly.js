// Two virtual paths: a JS module built from a list of files (debug blocks and the "Drop" token
// stripped), and the animals DataSource turned into JavaScript. Paths are under the webRoot.
var fileAssembly = {
    "/js/bundle.js": {
        compress: true,
        components: [
            {type: "jsFileList", fileName: "js/modules.js", variable: "bundleFiles",
             basePath: "js/", jsStripping: "debug", stripTokens: ["Drop"]}
        ]
    },
    "/virtualXML/shared/ds/animals.ds.xml.js": {
        compress: true,
        components: [
            {type: "xmlFile", fileName: "shared/ds/animals.ds.xml"}
        ]
    }
};
