/*
 * Wraps an opened USB serial port with a daemon thread that reads into a bounded queue of byte
 * chunks, which consumers take from received, and close stops both the thread and the port.
 */
package de.brirobex.dsploganalyzer;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

final class UsbWire {
    final UsbSerialPort port;
    final ArrayBlockingQueue<byte[]> received = new ArrayBlockingQueue<>(64);
    final Thread reader;
    volatile boolean closed;
    volatile boolean failed;

    UsbWire(UsbSerialPort opened) {
        port = opened;
        reader = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                while (!closed) {
                    // A timeout of 0 blocks until data arrives; each chunk is copied because the
                    // buffer is reused.
                    int count = port.read(buffer, 0);
                    if (closed) break;
                    if (count > 0 && !received.offer(Arrays.copyOf(buffer, count))) {
                        throw new IOException("USB receive buffer full.");
                    }
                }
            } catch (Exception e) {
                // Errors raised by the closed port after close are not flagged, but a full queue
                // is.
                failed = !closed;
            }
        }, "DSP-USB-RX");
        reader.setDaemon(true);
        reader.start();
    }

    void close() {
        closed = true;
        try {
            port.close();
        } catch (Exception ignored) {
        }
        reader.interrupt();
        try {
            // Waits at most 250 ms for the reader to exit.
            reader.join(250);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        received.clear();
    }
}
