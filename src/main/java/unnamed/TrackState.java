package unnamed;

/**
 * The running state of one CoordinateConverter track.
 */
class TrackState {
	double seed, prevTime, curTime, prevLng, prevLat, lastLng, lastLat;
	int pointCount;
}
