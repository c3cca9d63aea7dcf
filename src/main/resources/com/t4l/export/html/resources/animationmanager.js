// Starts the object animations of a page.
document.write('<script type="text/javascript" src="scripts/animationutils.js"></script>');
document.write('<script type="text/javascript" src="scripts/animation.js"></script>');

var animations = [];

function addAnimation(a) {
	animations.push(a);
}

// Starts each animation after its delay, or on a click on its trigger.
function initializeAnimations(waitForClicks) {
	for (var i = 0; i < animations.length; i++) {
		var a = animations[i];
		a.prepare();
		var trigger = a.trigger ? document.getElementById(a.trigger) : null;
		if (trigger) {
			trigger.style.cursor = 'pointer';
			trigger.onclick = (function(an) { return function() { an.start(); }; })(a);
		} else if (!waitForClicks) {
			window.setTimeout((function(an) { return function() { an.start(); }; })(a), a.delay);
		}
	}
}
