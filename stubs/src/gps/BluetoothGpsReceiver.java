/*
 * Stand-in for a Bluetooth GPS receiver, a device. Started with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost it joins BlueCove's emulated radio, makes itself
 * discoverable and offers a serial port service (btspp, channel 1). To each phone that connects
 * it writes the NMEA sentences of the given file, each ended by CR LF, one at a time, over and over:
 *   java gps.BluetoothGpsReceiver route.nmea [millis between sentences, 200]
 */
package gps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothGpsReceiver {

	public static void main(String[] args) throws IOException {
		final List<String> sentences = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.US_ASCII)) {
			if (line.trim().startsWith("$")) {
				sentences.add(line.trim());
			}
		}
		final long pause = args.length > 1 ? Long.parseLong(args[1]) : 200;
		LocalDevice device = LocalDevice.getLocalDevice();
		device.setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
				"btspp://localhost:" + new UUID(0x1101) + ";name=GPS receiver");
		System.out.println("GPS receiver " + device.getBluetoothAddress() + " ready");
		while (true) {
			final StreamConnection connection = service.acceptAndOpen();
			new Thread() {
				public void run() {
					try (OutputStream out = connection.openOutputStream()) {
						for (int i = 0; true; i = (i + 1) % sentences.size()) {
							out.write((sentences.get(i) + "\r\n").getBytes(StandardCharsets.US_ASCII));
							out.flush();
							Thread.sleep(pause);
						}
					} catch (IOException | InterruptedException e) {
						System.out.println("phone went away: " + e.getMessage());
					}
				}
			}.start();
		}
	}
}
