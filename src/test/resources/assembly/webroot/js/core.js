var app = {};
app.greet = function (name) {
    //>DEBUG
    console.log("greeting " + name);
    //<DEBUG
    return "Hello, " + name;
};
