/*
 * Stand-in replacement for the usb-serial library's driver type, which no reachable registry
 * serves: a USB device and the serial ports it offers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
