//>Drop
app.internal = "dropped when built";
//<Drop
app.version = "1.0"; // kept with its comment
