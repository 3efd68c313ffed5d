package app.proxy2

/**
 * A DNS query as parsed from an IPv4/UDP packet to port 53: who sent it and the DNS message.
 */
class DnsQueryPacket(
    val clientIp: String,
    val clientPort: Int,
    val dnsPayload: ByteArray,
)
