// Virtual paths: a JS module built from a list of files (debug blocks and the "Drop" token
// stripped), the animals DataSource turned into JavaScript from its file, by its name alone and
// after a JS file. Paths are under the webRoot.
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
    },
    "/ds/animals.js": {components: [{type: "ds", name: "animals"}]},
    "/js/withAnimals.js": {components: ["js/core.js", {type: "ds", name: "animals"}]}
};
