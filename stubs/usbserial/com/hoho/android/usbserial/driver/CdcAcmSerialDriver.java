/*
 * Stand-in replacement for the usb-serial library's CDC ACM driver, which no reachable registry
 * serves. It speaks the CDC ACM class protocol over the UsbDeviceConnection: SET_LINE_CODING and
 * SET_CONTROL_LINE_STATE as control transfers on the communication interface, data as bulk
 * transfers on the data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE = 0x21, SET_LINE_CODING = 0x20, SET_CONTROL_LINE_STATE = 0x22;
    private final UsbDevice device;
    private final Port port = new Port();

    /**
     * This constructor is package-private here, while the library's is public, so code outside
     * this package gets the driver only from UsbSerialProber.
     */
    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override public UsbDevice getDevice() {
        return device;
    }

    /**
     * This stub always gives exactly one port, where the library's driver can list several ports
     * for a device with more than one CDC ACM function.
     */
    @Override public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control, data;
        private UsbEndpoint in, out;
        private boolean dtr, rts;

        @Override public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override public int getPortNumber() {
            return 0;
        }

        @Override public void open(UsbDeviceConnection opened) throws IOException {
            if (connection != null) throw new IOException("Already open");
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                UsbInterface found = device.getInterface(index);
                if (found.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) control = found;
                if (found.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) data = found;
            }
            if (control == null || data == null) throw new IOException("No CDC ACM interfaces");
            for (int index = 0; index < data.getEndpointCount(); index++) {
                UsbEndpoint endpoint = data.getEndpoint(index);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
            }
            if (in == null || out == null) throw new IOException("No bulk endpoints");
            if (!opened.claimInterface(control, true) || !opened.claimInterface(data, true)) throw new IOException("Could not claim interfaces");
            connection = opened;
        }

        private void control(int request, int value, byte[] buffer) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int length = buffer == null ? 0 : buffer.length;
            if (connection.controlTransfer(REQUEST_TYPE, request, value, control.getId(), buffer, length, 5000) < 0) throw new IOException("Control transfer failed");
        }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // In this stub a bad baud rate throws IOException, where the library throws
            // IllegalArgumentException. Data bits, parity and stop bits other than one go to the
            // device unchecked here, while the library rejects values it does not know.
            if (baudRate <= 0) throw new IOException("Invalid baud rate");
            // Line coding: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), (byte) (stopBits == STOPBITS_1 ? 0 : stopBits), (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, coding);
        }

        @Override public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override public void write(byte[] bytes, int timeout) throws IOException {
            if (connection == null) throw new IOException("Not open");
            long deadline = System.currentTimeMillis() + timeout;
            for (int offset = 0; offset < bytes.length; ) {
                int left = (int) (deadline - System.currentTimeMillis());
                int sent = left <= 0 ? -1 : connection.bulkTransfer(out, bytes, offset, Math.min(bytes.length - offset, 16384), left);
                if (sent < 0) throw new IOException("Write failed after " + offset + " bytes");
                offset += sent;
            }
        }

        @Override public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int count = connection.bulkTransfer(in, dest, dest.length, timeout);
            // A timeout of 0 waits without end, so only a lost connection answers -1 then.
            if (count < 0 && timeout == 0) throw new IOException("Connection lost");
            return Math.max(count, 0);
        }

        @Override public void close() throws IOException {
            if (connection == null) throw new IOException("Already closed");
            UsbDeviceConnection closing = connection;
            connection = null;
            closing.releaseInterface(control);
            closing.releaseInterface(data);
            closing.close();
            control = data = null;
        }
    }
}
