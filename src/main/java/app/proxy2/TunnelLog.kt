/*
 * Routes log messages to Android logcat and to VpnTunnelEvents, and holds small helpers for proxy
 * exposure info, protocol lookup and TLS client sockets. Every message goes through the
 * companion's log method: a throwable's stack trace is appended to the message, the whole text is
 * passed through LogRedactor.redact, and the same entry goes to both outputs. debug, warn, error
 * and warnTunnel only fix the priority and tag.
 */
package app.proxy2

import android.util.Log
import io.github.evokelektrique.tunnelforge.VpnTunnelEvents
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class TunnelLog {

    companion object {
        val defaultLogger = TunnelLog()
        val debugLogger = TunnelLog()
        val infoLogger = TunnelLog()
        val errorLogger = TunnelLog()

        @JvmStatic
        fun formatAttempt(strategyName: String): String {
            // An empty name yields an empty prefix; "tls" yields "attempt=tls ", whose trailing
            // space lets it sit directly before the rest of a message.
            if (strategyName.isEmpty()) {
                return ""
            }
            return "attempt=$strategyName "
        }

        @JvmStatic
        fun warnTunnel(message: String) {
            warn("TunnelVpnService", message, null)
        }

        @JvmStatic
        fun debug(tag: String, message: String) {
            log(Log.DEBUG, tag, message, null)
        }

        @JvmStatic
        fun warn(tag: String, message: String, throwable: Exception?) {
            log(Log.WARN, tag, message, throwable)
        }

        @JvmStatic
        fun error(tag: String, message: String, throwable: Throwable?) {
            log(Log.ERROR, tag, message, throwable)
        }

        @JvmStatic
        fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
            // Redaction runs after the stack trace is joined, so the trace text is redacted too;
            // an empty message yields the trace alone, and trimEnd drops the trace's trailing
            // newline.
            val entry =
                if (throwable == null) {
                    LogRedactor.redact(message)
                } else {
                    val writer = StringWriter()
                    val pw = PrintWriter(writer)
                    throwable.printStackTrace(pw)
                    pw.flush()
                    val stackTrace = writer.toString().trimEnd()

                    LogRedactor.redact(if (message.isEmpty()) stackTrace else "$message\n$stackTrace")
                }
            Log.println(priority, tag, entry)
            VpnTunnelEvents.emit(priority, tag, entry, "kotlin")
        }

        /**
         * Both host fields are always the loopback address, and the boolean after
         * allowLanRequested is always false, whatever allowLanRequested holds.
         */
        @JvmStatic
        fun createExposureInfo(
            httpPort: Int,
            socksPort: Int,
            allowLanRequested: Boolean,
            warningMessage: String? = null,
            active: Boolean = true,
        ): ProxyExposureInfo =
            ProxyExposureInfo(
                active,
                "127.0.0.1",
                "127.0.0.1",
                httpPort,
                socksPort,
                allowLanRequested,
                false,
                warningMessage,
            )

        /**
         * A null or unmatched name falls back to Protocol.dnsOverUdp; if ids repeat, the first in
         * Protocol.protocols wins.
         */
        @JvmStatic
        fun findProtocol(name: String?): Protocol =
            Protocol.protocols.firstOrNull { it.id == name } ?: Protocol.dnsOverUdp
    }

    @Throws(IOException::class)
    fun createSslSocket(socket: Socket, host: String, port: Int): SSLSocket {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val newSocket = factory.createSocket(socket, host, port, true)
        val sslSocket = newSocket as? SSLSocket ?: throw IOException("Failed to create secure upstream socket.")
        sslSocket.useClientMode = true
        val sslParameters = sslSocket.sslParameters
        sslParameters.endpointIdentificationAlgorithm = "HTTPS"
        sslSocket.sslParameters = sslParameters
        sslSocket.startHandshake()
        return sslSocket
    }
}
