/*
 * Provides helpers for a VPN tunnel's packet and DNS handling: it classifies interfaces and
 * networks, parses raw IPv4/UDP datagrams read from the tunnel, and builds IPv4/UDP replies to
 * send back. A DNS query goes through parseDnsQueryPacket, which runs parseIpv4Packet and then
 * parseUdpHeader. It then goes either to forwardWithUpstreamFailover, which tries upstream servers
 * in order and wraps the answer with buildUdpPacket, or to buildServfailReply, which sends a
 * failure answer instead. queryDnsOverHttps and queryDnsOverStream speak their wire formats over
 * streams the caller has already opened, and createTlsSocket and the stream-reading extensions
 * support them. The only shared mutable state is the volatile logLevel, and the remaining helpers
 * format log lines and event maps.
 */
package app.proxy2

import android.app.Service
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import app.dns.DnsUpstream
import io.github.evokelektrique.tunnelforge.VpnTunnelEvents
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object NetworkUtils {
    @JvmStatic
    fun isTunnelInterfaceName(name: String): Boolean {
        // Locale.ROOT keeps prefix matching independent of the device locale, where a case change
        // can map letters differently.
        val n = name.lowercase(Locale.ROOT)
        return n == "" ||
            n.startsWith("") ||
            n.startsWith("ppp") ||
            n.startsWith("ipsec") ||
            n.startsWith("") ||
            n.startsWith("") ||
            n.startsWith("clat") ||
            n.startsWith("dummy")
    }

    @JvmStatic
    fun isIpv6Literal(value: String): Boolean {
        // A colon marks the value as IPv6 unless normalizeIpv4 accepts it as a dotted IPv4
        // address, so hostnames without a colon give false.
        return value.contains(':') && normalizeIpv4(value) == null
    }

    @JvmStatic
    fun resolveNetworkType(name: String, capabilities: NetworkCapabilities?): NetworkType {
        val n = name.lowercase(Locale.ROOT)
        // Tethering interface prefixes are checked before the capabilities, so such an interface
        // counts as HOTSPOT even when it reports a Wi-Fi transport.
        if (n.startsWith("") || n.startsWith("swlan") || n.startsWith("rndis")) {
            return NetworkType.HOTSPOT
        }
        // Transports are tested in the order Wi-Fi, Ethernet, cellular, and the first match wins;
        // null capabilities fall through to the name heuristics below.
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) return NetworkType.WIFI
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) return NetworkType.ETHERNET
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) return NetworkType.CELLULAR

        // Name-based fallback, reached only when no capability transport matched.
        val lower = name.lowercase(Locale.ROOT)
        if (lower.startsWith("wlan") || lower.startsWith("wifi")) return NetworkType.WIFI
        if (lower.startsWith("")) return NetworkType.ETHERNET
        if (lower.startsWith("rmnet") || lower.startsWith("") || lower.startsWith("") || lower.startsWith("v4-rmnet")) return NetworkType.CELLULAR
        return NetworkType.OTHER
    }

    @JvmStatic
    fun buildUdpPacket(
        sourceIp: String,
        destinationIp: String,
        sourcePort: Int,
        destinationPort: Int,
        payload: ByteArray,
    ): ByteArray {
        // The address bytes are 4 long for IPv4 and 16 for IPv6, and that length is what the
        // require below checks.
        val source = InetAddress.getByName(sourceIp).address
        val destination = InetAddress.getByName(destinationIp).address
        require(source.size == 4 && destination.size == 4) { "Only IPv4 is supported" }
        require(sourcePort in 1..65535) { "Invalid UDP port" }
        require(destinationPort in 1..65535) { "Invalid UDP port" }

        // Sizes are fixed: 8-byte UDP header and 20-byte IPv4 header without options; for a
        // 30-byte payload, udpLength is 38 and totalLength is 58.
        val udpLength = 8 + payload.size
        val totalLength = 20 + udpLength
        val packet = ByteArray(totalLength)
        // 0x45 means version 4 with a header length of 5 words (20 bytes), matching the 20 used
        // for totalLength.
        packet[0] = 0x45.toByte()
        packet[1] = 0
        writeUint16(2, packet, totalLength)
        // Identification 0, and 0x4000 sets Don't Fragment with fragment offset 0.
        writeUint16(4, packet, 0)
        writeUint16(6, packet, 0x4000)
        // TTL 64, and protocol 17 is UDP.
        packet[8] = 64
        packet[9] = 17
        source.copyInto(packet, 12)
        destination.copyInto(packet, 16)
        // IPv4 header checksum: ones' complement sum of the 16-bit header words
        var checksum = 0L
        // Checksum bytes 10 and 11 are still zero here, as a new ByteArray is zero-filled, which
        // the header checksum computation requires; the carry is folded back in after each word.
        var i = 0
        while (i < 20) {
            val high = packet[i].toInt() and 0xff
            val low = if (i + 1 < 20) packet[i + 1].toInt() and 0xff else 0
            checksum += ((high shl 8) or low).toLong()
            while (checksum ushr 16 != 0L) {
                checksum = (checksum and 0xffff) + (checksum ushr 16)
            }
            i += 2
        }
        // The inverted 16-bit sum is the header checksum, written after summing so it does not
        // feed into its own value.
        writeUint16(10, packet, ((checksum.inv()) and 0xffff).toInt())
        writeUint16(20, packet, sourcePort)
        writeUint16(22, packet, destinationPort)
        writeUint16(24, packet, udpLength)
        // A UDP checksum of 0 over IPv4 means no checksum was computed.
        writeUint16(26, packet, 0)
        if (payload.isNotEmpty()) {
            payload.copyInto(packet, 28)
        }
        return packet
    }

    @JvmStatic
    @Throws(IOException::class)
    fun forwardWithUpstreamFailover(
        query: ByteArray,
        upstream: DnsUpstream,
    ): ByteArray {
        // Non-IPv4, non-UDP or non-port-53 input throws IllegalArgumentException here, and it
        // propagates instead of being treated as an upstream failure.
        val packet = parseDnsQueryPacket(query)
        val dnsPayload = packet.dnsPayload
        @Suppress("UNCHECKED_CAST")
        val upstreamServers = upstream.contextOrUpstreams as List<UpstreamServer>
        var lastError: IOException? = null
        // Servers are tried in list order and the first successful answer is returned; each
        // IOException moves on to the next server.
        for (index in upstreamServers.indices) {
            val server = upstreamServers[index]
            try {
                val response = upstream.resolve(dnsPayload, server)
                // The reply mirrors the query: source port 53, sent back to the client's address
                // and port taken from the query packet.
                return buildUdpPacket("", packet.clientIp, 53, packet.clientPort, response)
            } catch (error: IOException) {
                lastError = error
                // hasNext only decides whether the warning names the next server to be tried.
                val hasNext = index < upstreamServers.size - 1
                (upstream.keysetNameOrLogger as TunnelSessionCallback).invoke(
                    Log.WARN,
                    "dns upstream failover protocol=${server.protocol.label} host=${server.host}${server.resolvedIpv4} error=${error.message}${if (hasNext) " next=${upstreamServers[index + 1].host}" else ""}",
                )
            }
        }
        // After every server has failed, the last server's error is thrown; an empty server list
        // gives the generic IOException instead.
        throw lastError ?: IOException("No DNS upstream servers are available.")
    }

    @JvmStatic
    fun buildServfailReply(query: ByteArray): ByteArray? {
        // Packets that are not IPv4/UDP DNS queries give null, so the caller has nothing to send.
        val packet = try {
            parseDnsQueryPacket(query)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val dnsQuery = packet.dnsPayload
        // A payload shorter than the 12-byte DNS header becomes an empty DNS reply, still wrapped
        // in a UDP packet below.
        val dnsReply = if (dnsQuery.size < 12) {
            ByteArray(0)
        } else {
            // QDCOUNT from header bytes 4-5 tells how many questions to step over so they can be
            // echoed back.
            val questionCount = ((dnsQuery[4].toInt() and 0xff) shl 8) or (dnsQuery[5].toInt() and 0xff)
            var offset = 12
            var i = 0
            while (i < questionCount) {
                while (true) {
                    if (offset >= dnsQuery.size) {
                        // A name running past the payload falls back to offset 12, so the reply
                        // carries only the header.
                        offset = 12
                        break
                    }
                    val labelLength = dnsQuery[offset].toInt() and 0xff
                    offset += 1
                    if (labelLength == 0) {
                        break
                    }
                    // A compression pointer takes two bytes and ends the name.
                    if ((labelLength and 0xc0) == 0xc0) {
                        offset = minOf(offset + 1, dnsQuery.size)
                        break
                    }
                    // Label types 0x40 and 0x80 are not walked, and the reply falls back to the
                    // header only.
                    if ((labelLength and 0xc0) != 0) {
                        offset = 12
                        break
                    }
                    offset += labelLength
                    if (offset > dnsQuery.size) {
                        offset = 12
                        break
                    }
                }
                // Skips QTYPE and QCLASS; for example, the name 'a.b' encoded as 1,a,1,b,0 ends at
                // offset 17, and this step moves it to 21.
                offset += 4
                if (offset > dnsQuery.size) {
                    offset = 12
                    break
                }
                i += 1
            }
            // The reply is the header plus the questions walked; anything after them in the query
            // is dropped.
            val reply = ByteArray(offset)
            dnsQuery.copyInto(reply, endIndex = offset)
            // Response flags with RCODE 2 (server failure); answer, authority and additional counts cleared
            reply[2] = 0x81.toByte()
            reply[3] = 0x82.toByte()
            reply[6] = 0
            reply[7] = 0
            reply[8] = 0
            reply[9] = 0
            reply[10] = 0
            reply[11] = 0
            reply
        }
        return buildUdpPacket(
            sourceIp = "",
            destinationIp = packet.clientIp,
            sourcePort = 53,
            destinationPort = packet.clientPort,
            payload = dnsReply,
        )
    }

    @JvmStatic
    fun logRuntimeInfo(service: Service, tag: String, attemptPrefix: String, mode: String) {
        // API 33 and later use the PackageInfoFlags overload, and older releases use the
        // deprecated int flags; any exception leaves packageInfo null, so the version fields log
        // as unknown.
        val packageInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.packageManager.getPackageInfo(service.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                service.packageManager.getPackageInfo(service.packageName, 0)
            }
        } catch (e: Exception) {
            null
        }
        val appVersion = packageInfo?.versionName?.trim().orEmpty()
        val packageName = service.packageName
        val buildNumber = packageInfo?.longVersionCode?.toString().orEmpty()
        val sdkInt = Build.VERSION.SDK_INT
        val release = Build.VERSION.RELEASE.orEmpty()
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        val device = Build.DEVICE.orEmpty()
        // Joins the ABIs with commas and no leading comma; an empty list gives an empty string,
        // which is logged as unknown.
        val abis = buildString {
            var index = 0
            Build.SUPPORTED_ABIS.forEach { abi ->
                if (index++ > 0) {
                    append(',')
                }
                append(abi)
            }
        }

        // Each blank field is replaced with "unknown" so no key is left without a value in the
        // single log line.
        VpnTunnelEvents.log(
            Log.INFO,
            tag,
            buildString {
                append(attemptPrefix)
                append("runtime info mode=")
                append(mode.ifBlank { "unknown" })
                append(" appVersion=")
                append(appVersion.ifBlank { "unknown" })
                append(" buildNumber=")
                append(buildNumber.ifBlank { "unknown" })
                append(" package=")
                append(packageName.ifBlank { "unknown" })
                append(" androidSdk=")
                append(sdkInt)
                append(" androidRelease=")
                append(release.ifBlank { "unknown" })
                append(" manufacturer=")
                append(manufacturer.ifBlank { "unknown" })
                append(" model=")
                append(model.ifBlank { "unknown" })
                append(" device=")
                append(device.ifBlank { "unknown" })
                append(" supportedAbis=")
                append(abis.ifBlank { "unknown" })
            },
            "kotlin",
        )
    }

    @JvmStatic
    fun queryDnsOverHttps(
        input: InputStream,
        output: OutputStream,
        query: ByteArray,
        server: UpstreamServer,
    ): ByteArray {
        // HTTP/1.1 POST with the DNS message as body. 'Connection: close' lets the body be read to
        // EOF when the server sends no length.
        val requestHeader = buildString {
            append("POST ")
            append(server.requestPath)
            append(" HTTP/1.1\r\n")
            append("Host: ")
            append(server.requestAuthority)
            append("\r\n")
            append("Accept: application/dns-message\r\n")
            append("Content-Type: application/dns-message\r\n")
            append("Content-Length: ")
            append(query.size)
            append("\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        // Header bytes are sent as US-ASCII, followed by the raw DNS query.
        output.write(requestHeader.toByteArray(StandardCharsets.US_ASCII))
        output.write(query)
        output.flush()

        val reader = BufferedInputStream(input)
        val statusLine = reader.readHttpLine()
        val statusParts = statusLine.split(*charArrayOf())
        if (statusParts.size < 2) {
            throw IOException("Malformed DNS-over-HTTPS status line: $statusLine")
        }
        val statusCode = statusParts[1].toIntOrNull() ?: throw IOException("Malformed DNS-over-HTTPS status code: $statusLine")
        // Any status other than 200, other 2xx codes included, throws IOException, which
        // forwardWithUpstreamFailover treats as a server failure.
        if (statusCode != 200) {
            throw IOException("DNS-over-HTTPS server returned HTTP $statusCode")
        }

        // Header names are stored lowercased and trimmed, and a repeated header keeps its last
        // value; lines without a colon, or with one at position 0, are ignored.
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = reader.readHttpLine()
            if (line.isEmpty()) {
                break
            }
            val separator = line.indexOf(':')
            if (separator > 0) {
                headers[line.substring(0, separator).trim().lowercase(Locale.ROOT)] = line.substring(separator + 1).trim()
            }
        }

        val transferEncoding = headers["transfer-encoding"]?.lowercase(Locale.ROOT)
        // A chunked body takes precedence over Content-Length.
        if (transferEncoding == "chunked") {
            val buffer = ByteArrayOutputStream()
            while (true) {
                val sizeLine = reader.readHttpLine().substringBefore(';').trim()
                // Chunk sizes are hex with any ';' extension removed, for example '1f' gives 31; a
                // non-hex line throws NumberFormatException.
                val chunkSize = sizeLine.toInt(16)
                if (chunkSize == 0) {
                    // Skip trailer headers up to the terminating empty line
                    while (reader.readHttpLine().isNotEmpty()) {
                    }
                    break
                }
                buffer.write(reader.readFully(chunkSize))
                // Each chunk's data must be followed by exactly CRLF.
                val separator1 = reader.read()
                val separator2 = reader.read()
                if (separator1 != '\r'.code || separator2 != '\n'.code) {
                    throw IOException("Malformed chunked DNS-over-HTTPS body.")
                }
            }
            return buffer.toByteArray()
        }

        // An unparseable Content-Length counts as absent, and the body is then read until the
        // server closes the stream.
        val contentLength = headers["content-length"]?.toIntOrNull()
        return if (contentLength != null) {
            reader.readFully(contentLength)
        } else {
            reader.readBytes()
        }
    }

    @JvmStatic
    fun queryDnsOverStream(
        input: InputStream,
        output: OutputStream,
        query: ByteArray,
    ): ByteArray {
        // Two-byte big-endian length prefix, the DNS-over-TCP framing; a 300-byte query sends 0x01
        // then 0x2C before the query bytes.
        output.write((query.size ushr 8) and 0xff)
        output.write(query.size and 0xff)
        output.write(query)
        output.flush()

        // EOF before any byte means an empty response, and EOF after one byte means a truncated
        // prefix; both throw EOFException.
        val first = input.read()
        val prefixed = if (first < 0) {
            null
        } else {
            val second = input.read()
            if (second < 0) {
                throw EOFException("Truncated DNS-over-stream length prefix.")
            }
            // A zero length yields an empty array, which is returned without error.
            val length = (first shl 8) or second
            input.readFully(length)
        }
        return prefixed ?: throw EOFException("DNS-over-stream response was empty.")
    }

    @JvmStatic
    fun formatGvisorStats(stats: IntArray): String {
        // Any index past the end of the array is reported as -1, so shorter stats arrays still
        // format.
        val running = stats.getOrMinusOne(0)
        val activeTcp = stats.getOrMinusOne(1)
        val outboundQueued = stats.getOrMinusOne(2)
        val openAttempts = stats.getOrMinusOne(3)
        val openOk = stats.getOrMinusOne(4)
        val openFailed = stats.getOrMinusOne(5)
        val outboundPackets = stats.getOrMinusOne(6)
        val inboundPackets = stats.getOrMinusOne(7)
        val pendingOpenCount = stats.getOrMinusOne(8)
        val openTimeout = stats.getOrMinusOne(9)
        val openImmediate = stats.getOrMinusOne(10)
        val openReset = stats.getOrMinusOne(11)
        val openInternal = stats.getOrMinusOne(12)
        val openCanceled = stats.getOrMinusOne(13)
        val openSynOut = stats.getOrMinusOne(14)
        val stat15 = stats.getOrMinusOne(15)
        val stat16 = stats.getOrMinusOne(16)
        return buildString {
            append("gvisorStats running=").append(running)
            append(" activeTcp=").append(activeTcp)
            append(" outboundQueued=").append(outboundQueued)
            append(" openAttempts=").append(openAttempts)
            append(" openOk=").append(openOk)
            append(" openFailed=").append(openFailed)
            append(" outboundPackets=").append(outboundPackets)
            append(" inboundPackets=").append(inboundPackets)
            append(" pendingOpens=").append(pendingOpenCount)
            append(" openTimeouts=").append(openTimeout)
            append(" openImmediate=").append(openImmediate)
            append(" openResets=").append(openReset)
            append(" openInternal=").append(openInternal)
            append(" openCanceled=").append(openCanceled)
            append(" openSynOut=").append(openSynOut)
            append("").append(stat15)
            append("").append(stat16)
        }
    }

    private fun IntArray.getOrMinusOne(index: Int): Int = if (index in indices) this[index] else -1

    @JvmStatic
    fun classifyIoError(error: IOException, writing: Boolean): RelayCloseReason {
        // A null message becomes empty and falls through to internalGvisorError; the checks run
        // top to bottom, so a message with both reset and timeout wording counts as a reset.
        val message = error.message.orEmpty().lowercase(Locale.ROOT)
        return when {
            message.contains("connection reset") || message.contains("reset by peer") -> RelayCloseReason.connectionReset
            message.contains("session closed locally") || message.contains("already closed") -> RelayCloseReason.sessionClosedLocally
            // The writing flag only affects timeouts, choosing between the write and read timeout
            // reasons.
            message.contains("timeout") || message.contains("timed out") -> if (writing) RelayCloseReason.writeTimeout else RelayCloseReason.readTimeout
            else -> RelayCloseReason.internalGvisorError
        }
    }

    @JvmStatic
    fun awaitPreviousThread(previous: Thread?, label: String, logger: (Int, String) -> Unit) {
        // Joining the current thread would only wait out the timeout, so it and null are skipped.
        if (previous == null || previous === Thread.currentThread()) {
            return
        }
        try {
            // Waits up to 5 s but never stops the thread; a thread still alive afterwards is only
            // logged.
            previous.join(5_000)
            if (previous.isAlive) {
                logger(Log.WARN, "Previous $label did not exit within 5000ms")
            } else {
                logger(Log.DEBUG, "Previous $label joined")
            }
        } catch (e: InterruptedException) {
            // Sets the interrupt flag again so callers further up can still see the interrupt.
            Thread.currentThread().interrupt()
            logger(Log.WARN, "Interrupted while waiting for previous $label to stop")
        }
    }

    @JvmStatic
    fun parseIpv4Packet(packet: ByteArray): ParsedIpv4Packet? {
        if (packet.size < 20) {
            return null
        }
        // The version is the high nibble of byte 0.
        val version = (packet[0].toInt() ushr 4) and 0xf
        if (version != 4) {
            return null
        }
        // IHL counts 32-bit words, so 0x45 gives 20 bytes and 0x46 gives 24.
        val headerLength = (packet[0].toInt() and 0xf) * 4
        if (headerLength < 20 || packet.size < headerLength) {
            return null
        }
        val totalLength = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
        // Total length must cover the header and fit in the array; any bytes past totalLength are
        // ignored.
        if (totalLength < headerLength || totalLength > packet.size) {
            return null
        }
        val protocol = packet[9].toInt() and 0xff
        // With a 4-byte array, getByAddress builds the address without a name lookup, and
        // hostAddress gives the dotted form.
        val sourceIp = InetAddress.getByAddress(packet.copyOfRange(12, 16)).hostAddress
            ?: return null
        val destinationIp = InetAddress.getByAddress(packet.copyOfRange(16, 20)).hostAddress
            ?: return null
        return ParsedIpv4Packet(
            sourceIp,
            protocol,
            headerLength,
            totalLength,
            destinationIp,
        )
    }

    @JvmStatic
    fun parseDnsQueryPacket(packet: ByteArray): DnsQueryPacket {
        // Every rejection is an IllegalArgumentException; buildServfailReply catches exactly that
        // type to return null.
        val ip = parseIpv4Packet(packet) ?: throw IllegalArgumentException("")
        val udp = parseUdpHeader(packet, ip) ?: throw IllegalArgumentException("not UDP")
        // Only datagrams addressed to port 53 count as DNS queries.
        if (udp.destinationPort != 53) {
            throw IllegalArgumentException("not DNS")
        }
        val start = udp.payloadOffset
        val end = start + udp.payloadLength
        if (end > packet.size) {
            throw IllegalArgumentException("truncated UDP payload")
        }
        return DnsQueryPacket(
            clientIp = ip.sourceIp,
            clientPort = udp.sourcePort,
            dnsPayload = packet.copyOfRange(start, end),
        )
    }

    @JvmStatic
    fun parseUdpHeader(packet: ByteArray, ip: ParsedIpv4Packet): ParsedUdpDatagram? {
        // Requires protocol 17 (UDP) and room for the 8-byte UDP header right after the IP header.
        if (ip.protocol != 17 || packet.size < ip.headerLength + 8) {
            return null
        }
        val srcPort = ((packet[ip.headerLength].toInt() and 0xff) shl 8) or (packet[ip.headerLength + 1].toInt() and 0xff)
        val dstPort = ((packet[ip.headerLength + 2].toInt() and 0xff) shl 8) or (packet[ip.headerLength + 3].toInt() and 0xff)
        val udpLength = ((packet[ip.headerLength + 4].toInt() and 0xff) shl 8) or (packet[ip.headerLength + 5].toInt() and 0xff)
        // The UDP length must cover its own 8-byte header and stay within the IP payload.
        if (udpLength < 8 || udpLength > ip.totalLength - ip.headerLength) {
            return null
        }
        return ParsedUdpDatagram(
            srcPort,
            dstPort,
            udpLength,
            ip.headerLength + 8,
            udpLength - 8,
        )
    }

    @JvmStatic
    fun writeUint16(offset: Int, packet: ByteArray, value: Int) {
        // Big-endian and ignores bits above 16, so 0x4000 writes 0x40 then 0x00.
        packet[offset] = ((value ushr 8) and 0xff).toByte()
        packet[offset + 1] = (value and 0xff).toByte()
    }

    @JvmStatic
    fun readUint32(packet: ByteArray, offset: Int): Long {
        // Returns Long so values of 2^31 and above stay positive; offset..offset+3 must lie in the
        // array.
        return ((packet[offset].toLong() and 0xff) shl 24) or
            ((packet[offset + 1].toLong() and 0xff) shl 16) or
            ((packet[offset + 2].toLong() and 0xff) shl 8) or
            (packet[offset + 3].toLong() and 0xff)
    }

    @JvmStatic
    fun sanitizeForLog(value: String): String {
        // CR, LF and tab become spaces so the value stays on one log line, and a value that is
        // blank after trimming logs as "-".
        val normalized = value
            .replace('\r', ' ')
            .replace('\n', ' ')
            .replace('\t', ' ')
            .trim()
            .ifEmpty { "-" }
        // The cap is 240 characters; longer text keeps 237 characters plus "..." to stay at
        // exactly 240.
        return if (normalized.length <= 240) {
            normalized
        } else {
            "${normalized.take(237)}..."
        }
    }

    @JvmStatic
    fun normalizeIpv4(value: String): String? {
        val parts = value.split(*charArrayOf())
        // Requires exactly four parts, each an integer from 0 to 255; on success the input is
        // returned unchanged.
        if (parts.size != 4 || parts.any {
            val number = it.toIntOrNull() ?: return@any true
            number !in 0..255
        }
        ) {
            return null
        }
        return value
    }

    /**
     * Read timeout, also applied during the TLS handshake, for sockets built by createTlsSocket.
     */
    private const val SOCKET_TIMEOUT_MS = 5_000

    /**
     * Volatile so a change made on one thread is seen by every other thread that reads it.
     */
    @Volatile
    var logLevel: LogLevel = LogLevel.DEBUG

    @JvmStatic
    @Throws(IOException::class)
    fun createTlsSocket(socket: Socket, server: UpstreamServer): SSLSocket {
        // Layers TLS over an already-connected socket; autoClose true makes closing the SSLSocket
        // close the underlying socket too.
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val sslSocket = factory.createSocket(
            socket,
            server.tlsHostname,
            server.port(),
            true,
        ) as SSLSocket
        val sslParameters = sslSocket.sslParameters
        // HTTPS endpoint identification makes the handshake check the certificate against
        // tlsHostname.
        sslParameters.endpointIdentificationAlgorithm = "HTTPS"
        try {
            // SNIHostName throws IllegalArgumentException for names it rejects, such as IP
            // literals.
            sslParameters.setServerNames(listOf(SNIHostName(server.tlsHostname)))
        } catch (e: IllegalArgumentException) {
            // Hostnames that are not valid SNI names are connected without SNI
        }
        sslSocket.sslParameters = sslParameters
        sslSocket.soTimeout = SOCKET_TIMEOUT_MS
        // The handshake is started here so certificate and timeout failures surface as IOException
        // from this call.
        sslSocket.startHandshake()
        return sslSocket
    }

    /**
     * Reads up to LF and drops every CR in the line, not only a trailing one; EOF before LF
     * throws, and the bytes are decoded as ASCII.
     */
    fun BufferedInputStream.readHttpLine(): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            when (val value = read()) {
                -1 -> throw EOFException("Unexpected EOF while reading HTTP line.")
                '\n'.code -> break
                '\r'.code -> continue
                else -> bytes.write(value)
            }
        }
        return bytes.toString(StandardCharsets.US_ASCII.name())
    }

    @JvmStatic
    fun InputStream.readFully(length: Int): ByteArray {
        val output = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val bytesRead = read(output, offset, length - offset)
            if (bytesRead < 0) {
                throw EOFException("Unexpected EOF while reading $length bytes.")
            }
            offset += bytesRead
        }
        return output
    }

    @JvmStatic
    fun buildTunnelEventFields(
        tunnelState: String?,
        detail: String,
        attemptId: String,
        connectionMode: String?,
        proxyExposure: ProxyExposureInfo?,
    ): Map<String, Any?> {
        // LinkedHashMap keeps keys in insertion order for the event consumer.
        val fields = LinkedHashMap<String, Any?>(8)
        fields["tunnelState"] = tunnelState
        fields["tunnelDetail"] = detail
        fields["attemptId"] = attemptId
        fields["connectionMode"] = connectionMode
        // Proxy exposure keys are only added when exposure info is given, and a null warning
        // becomes an empty string.
        if (proxyExposure != null) {
            fields["proxyExposureActive"] = proxyExposure.active
            fields["proxyExposureBindAddress"] = proxyExposure.bindAddress
            fields["proxyExposureDisplayAddress"] = proxyExposure.displayAddress
            fields["proxyExposureHttpPort"] = proxyExposure.httpPort
            fields["proxyExposureSocksPort"] = proxyExposure.socksPort
            fields["proxyExposureLanRequested"] = proxyExposure.lanRequested
            fields["proxyExposureLanActive"] = proxyExposure.lanActive
            fields["proxyExposureWarning"] = proxyExposure.warning.orEmpty()
        }
        return if (fields.isEmpty()) {
            emptyMap()
        } else {
            fields
        }
    }
}
