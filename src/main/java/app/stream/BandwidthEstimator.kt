/*
 * One volatile field, so each loader thread sees the latest value another thread wrote.
 */
package app.stream

/**
 * Moving average of the HTTP download speed in bytes per ms, shared by the scheduler's loaders.
 */
class BandwidthEstimator {
    @Volatile
    var httpSpeed: Int = 0
}
