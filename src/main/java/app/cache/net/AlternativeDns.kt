/*
 * Resolves host names through the system resolver, drops loopback answers, then appends one extra
 * address when alternativeIp is set. A failed system lookup is printed and treated as no results,
 * so the list may hold only the extra address, or be empty.
 */
package app.cache.net

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

internal class AlternativeDns(val alternativeIp: String?) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val ipList: MutableList<InetAddress> = ArrayList()
        var systemList: List<InetAddress>? = null
        try {
            systemList = Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }
        if (systemList != null && !systemList.isEmpty()) {
            for (address in systemList) {
                // A host that resolves only to loopback contributes nothing, leaving just the
                // extra address.
                if (!address.isLoopbackAddress) {
                    ipList.add(address)
                }
            }
        }

        // Add alternative DNS
        if (alternativeIp != null) {
            try {
                // A literal IP string is parsed without a network lookup; an unparseable value is
                // printed and skipped.
                val address =
                    InetAddress.getByName(alternativeIp) // 强制将一个或多个IP添加到集合中
                ipList.add(address)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
        }
        return ipList
    }
}
