/*
 * getNatType always returns the same fixed string, whatever the network is like.
 */
package app.proxy

/**
 * Nothing detects the NAT type; the tracker only records the value.
 */
fun getNatType(): String {
    return "unknown"
}
