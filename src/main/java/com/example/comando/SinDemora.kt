/*
 * Every createSocket overload first lets the default factory build the socket, connecting it when
 * a host and port are given, then passes it through sinDemora before returning it.
 */
package com.example.comando

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import javax.net.SocketFactory

/**
 * SocketFactory que desactiva el algoritmo de Nagle (TCP_NODELAY) en todos
 * los sockets que crea, delegando la creacion en la fabrica por defecto.
 */
class SinDemora : SocketFactory() {

    /**
     * Obtained once when this factory is built, and all five overloads delegate to this same
     * instance.
     */
    private val base: SocketFactory = getDefault()

    @Throws(SocketException::class)
    private fun sinDemora(s: Socket): Socket {
        // Any SocketException from setting the option propagates to the caller instead of the
        // socket being returned.
        s.tcpNoDelay = true
        return s
    }

    /**
     * This socket is still unconnected, so the option is already set before the caller connects
     * it.
     */
    @Throws(IOException::class)
    override fun createSocket(): Socket = sinDemora(base.createSocket())

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket =
        sinDemora(base.createSocket(host, port))

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        sinDemora(base.createSocket(host, port, local, localPort))

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket =
        sinDemora(base.createSocket(host, port))

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        sinDemora(base.createSocket(host, port, local, localPort))
}
