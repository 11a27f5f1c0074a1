/*
 * A small stand-in for the client framework's in-page test runner, enough for the .test pages of
 * the autotest tests: it publishes isc.TestRunner (the singleton whose testConfig the Java runner
 * reads), isc.AutoTest.getElement (which resolves the scLocator the Java runner waits for) and
 * isc.Log, runs the page's test functions, and then shows their results in the detail viewer
 * (the element with id isc_AutoTest_DetailViewer): one block of rows per test, each row a title
 * cell and a value cell, titled Result, Description and Detail.
 */
var isc = window.isc = window.isc || {};
isc.Log = {
    messages: [],
    logWarn: function (message) { this.messages.push(message); },
    clear: function () { this.messages = []; },
    getMessages: function () { return this.messages.slice(0); }
};
isc.AutoTest = {
    getElement: function (locator) {
        var match = /^(?:scLocator=)?\/\/(\w+)\[ID=["']([^"']+)["']\]/.exec(locator);
        return match ? document.getElementById(match[2]) : null;
    }
};
isc.TestRunner = {
    instance: null,
    getSingletonInstance: function () { return this.instance; },
    create: function (testConfig, tests) {
        var runner = this.instance = {
            testConfig: testConfig,
            tests: tests,
            results: [],
            getMessages: function (index) {
                var result = this.results[index];
                return result ? result.messages : null;
            }
        };
        setTimeout(function () { isc.TestRunner.run(runner); }, 200);
        return runner;
    },
    escape: function (text) {
        return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;");
    },
    run: function (runner) {
        for (var i = 0; i < runner.tests.length; i++) {
            var test = runner.tests[i], result = { description: test.description };
            isc.Log.clear();
            try {
                var failure = test.run();
                result.result = failure ? "failure" : "success";
                result.detail = failure || "";
            } catch (e) {
                result.result = "failure";
                result.detail = "exception: " + e.message;
            }
            result.messages = isc.Log.getMessages().join("\n");
            runner.results.push(result);
        }
        var html = "<table class='detailViewer'>";
        for (var j = 0; j < runner.results.length; j++) {
            var r = runner.results[j];
            html += "<tr><td class='detailTitle'>Result</td><td class='detail'>" + r.result + "</td></tr>" +
                    "<tr><td class='detailTitle'>Description</td><td class='detail'>" +
                    this.escape(r.description) + "</td></tr>" +
                    "<tr><td class='detailTitle'>Detail</td><td class='detail'>" +
                    this.escape(r.detail) + "</td></tr>";
        }
        var viewer = document.createElement("div");
        viewer.id = "isc_AutoTest_DetailViewer";
        viewer.innerHTML = html + "</table>";
        document.body.appendChild(viewer);
    }
};
