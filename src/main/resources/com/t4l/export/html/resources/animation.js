// One object animation: moves an element along a path (in percent of the page), scaling and
// fading it, for a number of cycles, going back along the path on every other cycle if reverse.
function animation(target, path, duration, trigger, delay, motion, loopCycles, reverse, scalex, scaley,
		initialOpacity, finalOpacity) {
	this.target = target;
	this.path = path;
	this.duration = Math.max(1, duration);
	this.trigger = trigger;
	this.delay = delay;
	this.motion = motion;
	this.loopCycles = Math.max(1, loopCycles);
	this.reverse = reverse;
	this.scalex = scalex;
	this.scaley = scaley;
	this.initialOpacity = initialOpacity;
	this.finalOpacity = finalOpacity;
	this.timer = null;
}

animation.prototype.prepare = function() {
	this.show(0);
};

animation.prototype.show = function(f) {
	var e = document.getElementById(this.target);
	if (!e) return;
	var p = pointOnPath(this.path, easeFraction(f, this.motion));
	e.style.left = p[0] + '%';
	e.style.top = p[1] + '%';
	var sx = 1 + (this.scalex - 1) * f, sy = 1 + (this.scaley - 1) * f;
	e.style.transform = 'scale(' + sx + ',' + sy + ')';
	e.style.opacity = this.initialOpacity + (this.finalOpacity - this.initialOpacity) * f;
};

animation.prototype.start = function() {
	if (this.timer) window.clearInterval(this.timer);
	var self = this, began = new Date().getTime();
	this.timer = window.setInterval(function() {
		var t = (new Date().getTime() - began) / self.duration;
		var cycle = Math.floor(t);
		if (cycle >= self.loopCycles) {
			window.clearInterval(self.timer);
			self.timer = null;
			self.show(self.reverse && self.loopCycles % 2 == 0 ? 0 : 1);
			return;
		}
		var f = t - cycle;
		self.show(self.reverse && cycle % 2 == 1 ? 1 - f : f);
	}, 40);
};
