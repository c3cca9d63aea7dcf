// Page scripts of a published site.
var pageWidth = 0, pageHeight = 0, pageScaling = 0;

function initialize(w, h, scaling) {
	pageWidth = w;
	pageHeight = h;
	pageScaling = scaling;
}

// Shows the page once it is laid out (the page hides it while loading).
function layout() {
	var c = document.getElementById('canvas');
	if (c) c.style.visibility = 'visible';
}

function isMSIE() {
	var ua = navigator.userAgent;
	return ua.indexOf('MSIE') != -1 || ua.indexOf('Trident') != -1;
}

// Shows a button's picture for a mouse event.
function swapImage(eventName, id, src) {
	var img = document.getElementById(id);
	if (img && src) img.src = src;
}
