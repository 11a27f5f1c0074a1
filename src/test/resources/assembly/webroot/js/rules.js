/* block comment */
var greeting = "hello // not a comment /* nor this */";   // trailing comment
var quote = 'it\'s';
//>DEBUG
var debugOnly = true;
//<DEBUG
//>Drop
var dropped = true;
//<Drop
//>Keep
var kept = true;
//<Keep
function add(a, b) {
    // inside
    return a + b;
}
