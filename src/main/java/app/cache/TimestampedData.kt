/*
 * Immutable pair of a long timestamp and a string payload.
 */
package app.cache

class TimestampedData(val timestamp: Long, val data: String)
