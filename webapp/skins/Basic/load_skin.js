// Loads the Basic skin: its stylesheet and the fonts it names.
var skinSettings = {
    name: "Basic",
    fonts: ['Helvetica', 'Arial']
};

function loadSkin(skinDir) {
    var link = document.createElement("link");
    link.rel = "stylesheet";
    link.href = skinDir + "skin_styles.css";
    document.head.appendChild(link);

    /* [SC:CUSTOMJS] */
    /* [SC:CUSTOMJS-END] */

    return skinSettings;
}
