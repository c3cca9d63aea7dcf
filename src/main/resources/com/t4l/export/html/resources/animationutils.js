// Timing and path helpers of the object animations.

// The eased fraction of an animation: 0 steady, 1 slow at both ends, 2 speeding up, 3 slowing
// down, 4 bouncing at the end.
function easeFraction(f, motion) {
	switch (motion) {
	case 0: return f;
	case 2: return f * f;
	case 3: return 1 - (1 - f) * (1 - f);
	case 4:
		if (f < 0.7) return f * f / 0.49;
		return 1 - Math.abs(Math.sin((f - 0.7) / 0.3 * Math.PI)) * 0.1;
	default: return 0.5 - Math.cos(f * Math.PI) / 2;
	}
}

// The point a fraction of the way along a path of [x, y] points.
function pointOnPath(path, f) {
	if (path.length == 0) return [0, 0];
	if (path.length == 1 || f <= 0) return path[0];
	var lengths = [], total = 0;
	for (var i = 1; i < path.length; i++) {
		var dx = path[i][0] - path[i - 1][0], dy = path[i][1] - path[i - 1][1];
		lengths.push(Math.sqrt(dx * dx + dy * dy));
		total += lengths[i - 1];
	}
	var d = Math.min(1, f) * total;
	for (var j = 1; j < path.length; j++) {
		if (d <= lengths[j - 1] || j == path.length - 1) {
			var t = lengths[j - 1] == 0 ? 1 : Math.min(1, d / lengths[j - 1]);
			return [path[j - 1][0] + t * (path[j][0] - path[j - 1][0]), path[j - 1][1] + t * (path[j][1] - path[j - 1][1])];
		}
		d -= lengths[j - 1];
	}
	return path[path.length - 1];
}
