package com.miberen.mapapp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Simple SNTP client (RFC 4330): asks a time server for the current time.
 */
class NtpClient {

    /**
     * Queries the time server [host] once.
     *
     * @param timeoutMs time allowed for sending the request.
     * @param readTimeoutMs time to wait for the answer.
     * @return [0] the server's time at the arrival of the answer in ms since the epoch,
     * [1] the round trip time in ms.
     */
    @Throws(IOException::class)
    fun queryTimes(host: String, timeoutMs: Int, readTimeoutMs: Int): LongArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val address = InetAddress.getByName(host)
            val buffer = ByteArray(PACKET_SIZE)
            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 0x1b
            val requestTime = System.currentTimeMillis()
            val requestTicks = System.nanoTime()
            writeTimeStamp(buffer, TRANSMIT_OFFSET, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, NTP_PORT))

            socket.soTimeout = readTimeoutMs
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val elapsed = (System.nanoTime() - requestTicks) / 1_000_000
            val responseTime = requestTime + elapsed

            val originate = readTimeStamp(buffer, ORIGINATE_OFFSET)
            val receive = readTimeStamp(buffer, RECEIVE_OFFSET)
            val transmit = readTimeStamp(buffer, TRANSMIT_OFFSET)
            val roundTrip = elapsed - (transmit - receive)
            val offset = ((receive - originate) + (transmit - responseTime)) / 2
            return longArrayOf(responseTime + offset, roundTrip)
        }
    }

    private fun read32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (buffer[offset + i].toLong() and 0xff)
        }
        return value
    }

    private fun readTimeStamp(buffer: ByteArray, offset: Int): Long {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun writeTimeStamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0 until 4) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    companion object {
        private const val NTP_PORT = 123
        private const val PACKET_SIZE = 48
        private const val ORIGINATE_OFFSET = 24
        private const val RECEIVE_OFFSET = 32
        private const val TRANSMIT_OFFSET = 40

        /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
        private const val OFFSET_1900_TO_1970 = 2208988800L
    }
}
