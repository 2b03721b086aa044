/*
 * Stand-in replacement for the usb-serial library's prober, which no reachable registry serves.
 * It offers a CdcAcmSerialDriver for every attached device that has a CDC communication and a CDC
 * data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            boolean comm = false, data = false;
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                int type = device.getInterface(index).getInterfaceClass();
                comm |= type == UsbConstants.USB_CLASS_COMM;
                data |= type == UsbConstants.USB_CLASS_CDC_DATA;
            }
            if (comm && data) drivers.add(new CdcAcmSerialDriver(device));
        }
        return drivers;
    }
}
