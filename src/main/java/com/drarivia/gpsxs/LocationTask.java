/*
 * A timer task that polls the chosen location method on each run and stores latitude, longitude,
 * fix time and a numeric state. Method 1 queries a LocationSource that DeviceFactory creates.
 * Methods 2 and 3 build a Bluetooth or serial connection URL, read NMEA sentences through a
 * SerialPortReader, and turn the last accepted sentence into decimal-degree strings with
 * NmeaParser. The setters for method, address, port and baud rate set state 4, so the next run
 * closes the reader, clears the position and sets state 5.
 */
package com.drarivia.gpsxs;

import java.io.IOException;
import java.util.TimerTask;

public final class LocationTask extends TimerTask {

	String latitude;
	String longitude;
	String fixTime;
	private String connectionUrl = null;
	String btAddress = null;
	String commPort = null;
	private SerialPortReader serialReader = null;
	/**
	 * When the reader accepts no line for 30000 ms, run sets state 4 and tears down the
	 * connection.
	 */
	private long timeoutMillis = 30000;
	private int locationMethod = 0;
	int state = 0;
	private NmeaParser parser;

	private LocationSource source = null;
	private int baudRate;

	public final void run() {
		try {
			if (serialReader != null) {
				if (serialReader.lastReadTime < System.currentTimeMillis()
						- timeoutMillis) {
					state = 4;
				}
			}
			// This reset returns without polling, so the connection for the current settings opens
			// on the following run.
			if (state == 4) {
				if (serialReader != null) {
					serialReader.close();
					serialReader = null;
				}
				latitude = null;
				longitude = null;
				connectionUrl = null;
				state = 5;
				System.gc();
				return;
			}
			switch (locationMethod) {
			case 2:
				if (btAddress != null && btAddress.length() > 0) {
					connectionUrl = "btspp://"
							+ btAddress
							+ ":1;master=false;authenticate=false;encrypt=false";
					updateFix();
				}
			break;
			case 0:
			break;
			case 1:
				// Created on first use; if DeviceFactory returns null, the next call throws and
				// the catch below logs it, and creation is tried again on the next run.
				if (source == null) {
					source = DeviceFactory.create();
				}
				state = source.getFixType();
				setPosition(source.getLatitude(), source.getLongitude());
				fixTime = source.getTime();
			break;
			case 3:
				if (commPort != null && commPort.length() > 0) {
					connectionUrl = "comm:" + commPort + ";" + "baudrate="
							+ baudRate;
					updateFix();
				}
			break;
			default:
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the reader when it is closed, holding state 5 during the attempt. It then reads at
	 * most 40000 bytes. Each sentence runs from '$' up to '\r', and one longer than 10 chars goes
	 * to processSentence. Reading stops at end of stream, at the byte cap, or when the line just
	 * read equals lastSentence, meaning nothing newer has arrived. The state ends as 2 with a
	 * valid fix, 1 when open without a fix, and 5 when closed.
	 */
	private synchronized void updateFix() throws IOException {
		if (serialReader == null) {
			serialReader = new SerialPortReader();
		}
		if (!serialReader.open) {
			state = 5;
			serialReader.open(connectionUrl);
		}
		int character = 0;
		int i = 0;
		String line = "";
		int maxbuffer = 40000;
		// read sentences until the last accepted one comes again or
		// maxbuffer bytes have been read
		while (character != -1 && !line.equals(serialReader.lastSentence) && i < maxbuffer) {
			// skip to the start of a sentence
			while (character != -1 && character != '$' && i < maxbuffer) {
				character = serialReader.input.read();
				i++;
			}
			// read to end of sentence
			line = "";
			while (character != -1 && character != '\r' && i < maxbuffer) {
				line += (char) character;
				character = serialReader.input.read();
				i++;
			}
			// process if it's a suitable line
			if (line != null && line.length() > 10) {
				serialReader.lastReadTime = System.currentTimeMillis();
				serialReader.processSentence(line);
			}
		}
		if (character == -1) {
			serialReader.open = false;
		}
		serialReader.errorFlag = false;
		if (parser == null) {
			parser = new NmeaParser();
		}
		String[] fields = null;
		if (serialReader.fixValid) {
			// extract Latitude, Longitude and time
			fields = NmeaParser.splitFields(serialReader.lastSentence);
			// For "$GPRMC,123519,A,4807.038,N,01131.000,E,..." the time is field 1, latitude
			// fields 3 and 4, and longitude fields 5 and 6; in GGA each of these sits one field
			// earlier after the time.
			if (fields[0].equals("$GPRMC")) {
				final String lat = fields[3];
				final String lon = fields[5];
				final String ns = fields[4];
				final String ew = fields[6];
				setPosition(parser.formatLatitude(lat, ns), parser.formatLongitude(lon,
						ew));
				fixTime = fields[1];
			}
			if (fields[0].equals("$GPGGA")) {
				final String lat = fields[2];
				final String lon = fields[4];
				final String ns = fields[3];
				final String ew = fields[5];
				setPosition(parser.formatLatitude(lat, ns), parser.formatLongitude(lon,
						ew));
				fixTime = fields[1];
			}
			state = 2;
		} else {
			if (serialReader.open) {
				state = 1;
			} else {
				state = 5;
			}
		}
		if (serialReader.errorFlag) {
			state = 3;
		}
	}

	private void setPosition(String latitude, String longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Only a real change of method forces a reconnect; setting the current value leaves the state
	 * alone.
	 */
	public final void setLocationMethod(int newLocationMethod) {
		if (newLocationMethod != locationMethod) {
			state = 4;
		}
		locationMethod = newLocationMethod;
		GPSXS.log("LocationMethod just changed to " + newLocationMethod);
	}

	public final void setBluetoothAddress(String address) {
		// forget about fix if the address changes
		if (address != null && !address.equals(btAddress)) {
			state = 4;
		}
		btAddress = address;
	}

	public final void setCommPort(String com) {
		// forget about fix if COM changes
		if (com != null && !com.equals(commPort)) {
			state = 4;
		}
		commPort = com;
	}

	/**
	 * Once a reader exists, every call forces a reconnect, even with an unchanged rate.
	 */
	public final void setBaudRate(int baud) {
		baudRate = baud;
		// forget about fix if baudrate changes
		if (serialReader != null) {
			state = 4;
		}
	}

}
