// the files of the bundle module, in load order
var bundleFiles = [
    "core",
    "extra.js"
];
