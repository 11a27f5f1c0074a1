/*
 * Selenium RC user extensions of the autotest runner (autotest.userExtensionsFile): the scLocator
 * locator strategy ("scLocator=//DetailViewer[ID='...']"), resolved by the page's own
 * isc.AutoTest.getElement. Pages without it have no scLocator elements. (Selenium Core lower-cases
 * locator types, so the strategy keeps the default prefix taken from the function name.)
 */
PageBot.prototype.locateElementByScLocator = function (locator, inDocument, inWindow) {
    var win = inWindow || (inDocument && inDocument.defaultView);
    if (!win || !win.isc || !win.isc.AutoTest || !win.isc.AutoTest.getElement) return null;
    try {
        return win.isc.AutoTest.getElement(locator) || null;
    } catch (e) {
        return null;
    }
};
