/*
 * Handles characteristic results in one of two modes chosen at construction, and casts state to
 * the type that mode needs. Mode 0 reassembles a multi-packet message from the data characteristic
 * of a BleDevice. Each packet's two-byte header gives the total length and the packet index, and a
 * bitmask tracks which packets have arrived. Once all of them are in, the assembled buffer goes to
 * the device's one-shot receive callback. Any other mode handles a status read made for a
 * ResendRequest: it stores the value as the missing-packet count and starts a throttle timer
 * unless one is already running.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evrivo.developmentkit.AppIdentity;
import com.evrivo.developmentkit.ErrorReporter;
import gatt.GattStep;

import java.util.HashMap;
import java.util.Locale;

public final class CharacteristicHandler implements CharacteristicCallback {

   /**
    * Holds a BleDevice in mode 0 and a ResendRequest in any other mode; a mismatch fails the cast
    * at runtime.
    */
   public final Object state;
   public final int mode;

   public CharacteristicHandler(Object state, int mode) {
      this.mode = mode;
      this.state = state;
   }

   @Override
   public final void onCharacteristicResult(BlePeripheral connection, BluetoothGattCharacteristic characteristic, GattStep error) {
      int mode = this.mode;
      Object state = this.state;
      switch(mode) {
         case 0: {
            BleDevice bledevice = (BleDevice)state;
            bledevice.getClass();
            ErrorReporter.describe(connection);
            ErrorReporter.describe(error);
            // A read error abandons the whole message: the counters reset, the missing-packet
            // timer stops and the device is told the receive failed.
            if(error != null) {
               ErrorReporter.describe(characteristic.getUuid());
               ErrorReporter.describe(error);
               bledevice.receivedByteCount = 0;
               bledevice.receivedPacketMask = 0;
               WatchdogRegistry.cancel(String.format(Locale.US, "%s_MissingPacketTimer", bledevice.connection.bucketPrefix()));
               bledevice.onReceiveFailed();
            } else {
               byte[] value = characteristic.getValue();
               ErrorReporter.describe(characteristic.getUuid());
               ErrorReporter.toHexString(value);

               // Values from other characteristics are only logged and otherwise ignored.
               if(BleDevice.DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                  // Fewer than two bytes cannot hold the header, so the message is dropped.
                  if(value == null || value.length < 2) {
                     bledevice.receivedByteCount = 0;
                     bledevice.receivedPacketMask = 0;
                     WatchdogRegistry.cancel(String.format(Locale.US, "%s_MissingPacketTimer", bledevice.connection.bucketPrefix()));
                     bledevice.onReceiveFailed();
                     return;
                  }

                  int length = value.length;
                  int lowByte = value[0] & 0xff;
                  byte header = value[1];
                  // 12-bit total length: first byte plus the low nibble of the second byte
                  int totalLength = lowByte | (byte)((byte)(header & 0xff) & 0xf) << 8 & 0xfff;
                  // high nibble of the second byte is the packet index
                  int packetIndex = (header & 0xf0) >> 4 & 0xff;
                  // The 4-bit packet index can address only 16 packets, so a longer message fails;
                  // this packet is still counted. For example, if packetPayloadSize() is 18, the
                  // limit is 288 bytes.
                  if(totalLength > bledevice.packetPayloadSize() * 16) {
                     ++bledevice.session.counters.packetCounter;
                     bledevice.receivedByteCount = 0;
                     bledevice.receivedPacketMask = 0;
                     WatchdogRegistry.cancel(String.format(Locale.US, "%s_MissingPacketTimer", bledevice.connection.bucketPrefix()));
                     bledevice.onReceiveFailed();
                  } else {
                     int payloadSize = bledevice.packetPayloadSize();
                     int packetCount = totalLength / payloadSize;
                     // The packet count rounds up: 40 bytes at 18 per packet is 2 full packets
                     // plus a partial one, so 3 packets with indexes 0 to 2.
                     int expectedPackets = totalLength % payloadSize != 0 ? packetCount + 1 : packetCount;
                     // An index past the last expected packet means the header and the data
                     // disagree.
                     if(packetIndex >= expectedPackets) {
                        bledevice.receivedByteCount = 0;
                        bledevice.receivedPacketMask = 0;
                        WatchdogRegistry.cancel(String.format(Locale.US, "%s_MissingPacketTimer", bledevice.connection.bucketPrefix()));
                        bledevice.onReceiveFailed();
                        return;
                     }

                     // One bit per expected packet; for 3 packets this is 2^3 - 1 = 7, binary 111.
                     int fullMask = (int)(Math.pow(2.0, expectedPackets) - 1.0);
                     int mask = bledevice.receivedPacketMask;
                     int wasSet = (mask >> packetIndex & 1) == 1 ? 1 : 0;
                     bledevice.receivedPacketMask = mask | 1 << packetIndex;
                     // A repeated packet still overwrites its slot, but it is counted only once.
                     if(wasSet == 0) {
                        ++bledevice.session.counters.packetCounter;
                     }

                     // The buffer is allocated while no bytes have been received, sized from the
                     // header of whichever packet arrives first.
                     if(bledevice.receivedByteCount == 0) {
                        bledevice.receiveBuffer = new byte[totalLength];
                     }

                     // Each packet lands at its index times the payload size, so packets may
                     // arrive out of order; in the 40-byte example, packet 2 goes to offset 36 and
                     // carries 4 bytes.
                     int offset = bledevice.packetPayloadSize() * packetIndex;
                     int chunkLength = length - 2;
                     // A chunk that would run past the end of the buffer fails the whole message
                     // instead of throwing.
                     if(offset + chunkLength > bledevice.receiveBuffer.length) {
                        bledevice.receivedByteCount = 0;
                        bledevice.receivedPacketMask = 0;
                        WatchdogRegistry.cancel(String.format(Locale.US, "%s_MissingPacketTimer", bledevice.connection.bucketPrefix()));
                        bledevice.onReceiveFailed();
                     } else {
                        System.arraycopy(AppIdentity.subArray(2, chunkLength, value), 0, bledevice.receiveBuffer, offset, chunkLength);
                        bledevice.receivedByteCount += chunkLength;
                        Locale locale = Locale.US;
                        // Each accepted packet stops the missing-packet timer; if more packets are
                        // needed, awaitRemainingPackets runs next.
                        WatchdogRegistry.cancel(String.format(locale, "%s_MissingPacketTimer", bledevice.connection.bucketPrefix()));
                        // Completion is decided by the mask, not by receivedByteCount, so
                        // duplicate packets cannot finish a message early.
                        if(bledevice.receivedPacketMask == fullMask) {
                           byte[] received = bledevice.receiveBuffer;
                           WatchdogRegistry.cancel(String.format(locale, "%s_ReceiveWatchdog", bledevice.connection.bucketPrefix()));
                           CompletionCallback completion = bledevice.receiveCallback;
                           // The receive callback is cleared before it runs, so it fires once per
                           // message; any exception it throws is swallowed.
                           bledevice.receiveCallback = null;
                           if(completion != null) {
                              try {
                                 completion.onComplete(null, received);
                              } catch (Exception ignored) {
                                 ;
                              }
                           }
                        } else {
                           bledevice.awaitRemainingPackets();
                        }
                     }
                  }
               }
            }

            return;
         }
         default: {
            Object[] args = new Object[1];
            BleDevice device = ((ResendRequest)state).device;
            device.getClass();
            // A failed status read goes to the request's callback, as ResendFallback does.
            if(error != null) {
               ((ResendRequest)state).callback.onComplete(connection, error);
               return;
            }
            // The status value, read as an int from offset 0, becomes the device's missing-packet
            // count.
            device.missingPackets = AppIdentity.readInt(0, 0, characteristic.getValue());
            ++device.session.counters.resendCounter;
            Locale locale = Locale.US;
            args[0] = device.connection.bucketPrefix();
            String key = String.format(locale, "%s_ResendMissingPacketsThrottle", args);
            HashMap timers = WatchdogRegistry.activeTimers;
            WatchdogRegistry existing;
            // activeTimers is shared by every timer, so the lookup holds its lock.
            synchronized(timers) {
               existing = (WatchdogRegistry)timers.get(key);
            }
            // Only one resend throttle runs per device at a time; a read that arrives while one is
            // pending updates the count but starts no new timer.
            if(existing == null) {
               WatchdogRegistry.start(key, device.session.settings.resendThrottleDelay, null, new ResendThrottleStep(device, 1));
            }

            return;
         }
      }
   }
}
