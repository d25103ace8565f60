#!/bin/sh
# Builds GPSXS and opens it in MicroEmulator's phone window, against the stand-ins of stubs/:
# the tracker server on 127.0.0.1, BlueCove's emulated radio with a Bluetooth GPS receiver,
# the internal GPS fed from a route file and the serial port COM0 fed from an NMEA file.
#   ./start.sh        (TRACKER_PORT=8787 TRACKER_VERSION=1.2 TRACKER_ACCOUNT=demo:secret)
set -e
cd "$(dirname "$0")"
PORT=${TRACKER_PORT:-8787}
mvn -q -B package -DskipTests -DdrariviaUrl="http://127.0.0.1:$PORT/srv/"
LIB=target/lib
STUBS=target/gpsxs-1.2-stubs.jar
BT="$LIB/bluecove-2.1.0.jar:$LIB/bluecove-emu-2.1.0.jar"
RADIO="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"

# the phone is a CLDC 1.1 one (JSR-179 needs it); its record stores persist under ~/.microemulator
CONF="$HOME/.microemulator/config2.xml"
mkdir -p "$HOME/.microemulator"
[ -f "$CONF" ] || echo '<config><system-properties><system-property name="microedition.configuration" value="CLDC-1.1"/><system-property name="microedition.profiles" value="MIDP-2.0"/></system-properties></config>' > "$CONF"
sed -i 's/CLDC-1\.0/CLDC-1.1/' "$CONF"

java -cp "$STUBS" tracker.TrackerServer --port "$PORT" --version "${TRACKER_VERSION:-1.2}" \
	--reports target/reports.txt "${TRACKER_ACCOUNT:-demo:secret}" &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null' EXIT INT TERM
java -cp "$BT" com.intel.bluetooth.emu.EmuServer &
STANDINS="$STANDINS $!"
sleep 3
java $RADIO -cp "$BT:$STUBS" gps.BluetoothGpsReceiver stubs/data/route.nmea &
STANDINS="$STANDINS $!"
java $RADIO -Duser.home="$HOME" -Dlocation.route=stubs/data/route.txt \
	-Dmicroedition.commports=COM0 -Dcomm.COM0=stubs/data/route.nmea \
	-cp "$LIB/microemulator-2.0.4.jar:$BT:$STUBS" org.microemu.app.Main target/gpsxs-1.2.jar
