/*
 * Reads the device location from one of several sources and hands it to a background uploader,
 * with LCDUI screens for the account, location source, send interval and a message log. startApp
 * runs its setup once: it loads stored preferences and a bundled properties resource, builds the
 * timer-driven LocationTask and the threaded LocationUploader, and picks a location method. It
 * then sends the user to account, Bluetooth or com port setup, or to the status canvas.
 * startPolling starts the sensor task, the uploader thread and this object's run loop. Once a
 * second that loop copies the latest fix into the uploader, refreshes the screens, replaces a
 * stalled uploader, offers upgrades and finishes Bluetooth scans. commandAction handles every
 * command by the screen it came from, and settings are saved through putSetting and saveArray.
 */
package com.drarivia.gpsxs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the MIDlet, as the Runnable for the status loop started by startPolling, and as the
 * CommandListener for every screen it creates.
 */
public class GPSXS extends MIDlet
implements Runnable, CommandListener {

	/**
	 * Several screens get their own Back or Save Command instance, because commandAction matches
	 * commands by identity inside a check on the screen that raised them.
	 */
	private Command exitCommand=new Command("Exit", Command.EXIT, 1);
	private Command setupCommand=new Command("Setup", Command.OK, 1);
	private Command sendCommand=new Command("Send", Command.OK, 1);
	private Command aboutCommand=new Command("About", Command.OK, 1);
	private Command helpCommand=new Command("Help", Command.OK, 1);
	private Command minimizeCommand=new Command("Minimize", Command.OK, 1);
	private Command webCommand=new Command("Web", Command.OK, 1);
	private Command yesCommand=new Command("Yes", Command.OK, 1);
	private Command backCommand=new Command("Back", Command.BACK, 1);
	private Command setupBackCommand=new Command("Back", Command.BACK, 1);
	private Command accountCommand=new Command("Account details", 
			Command.OK, 1);
	private Command gpsDeviceCommand=new Command("GPS device", 
			Command.OK, 1);
	private Command sendIntervalCommand=new Command("Send Interval", 
			Command.OK, 1);
	private Command showLogCommand=new Command("Show Log", 
			Command.OK, 1);
	private Command infoBackCommand=new Command("Back", Command.BACK, 1);
	private Command intervalBackCommand=new Command("Back", Command.BACK, 1);
	private Command intervalSaveCommand=new Command("Save", Command.BACK, 1);
	private Command accountBackCommand=new Command("Back", Command.BACK, 1);
	private Command accountSaveCommand=new Command("Save", Command.BACK, 1);
	private Command logBackCommand=new Command("Back", Command.BACK, 1);
	private Command gpsDeviceBackCommand=new Command("Back", Command.BACK, 1);
	private Command gpsDeviceSaveCommand=new Command("Save", Command.OK, 1);
	private Command comPortBackCommand=new Command("Back", Command.BACK, 1);
	private Command comPortSaveCommand=new Command("Save", Command.OK, 1);
	private Command btSaveCommand=new Command("Save", Command.OK, 1);
	private Command btBackCommand=new Command("Back", Command.BACK, 1);
	private Command btSearchCommand=new Command("Search", Command.OK, 1);
	private Command scanCancelCommand=new Command("Cancel", Command.BACK, 1);
	private Command upgradeYesCommand=new Command("Yes", Command.OK, 1);
	private Command upgradeNoCommand=new Command("No", Command.BACK, 1);

	/**
	 * Stays null if PrefsStore.getInstance throws in startApp; getSetting and putSetting then fall
	 * back to defaults or do nothing.
	 */
	private PrefsStore store = null;
	/**
	 * Keys for PrefsStore entries; each value is stored as a string and parsed back in startApp.
	 */
	private String baudRateKey = "BaudRate";
	private String httpIntervalKey = "HttpInterval";
	private String usernameKey = "Username";
	private String passwordKey = "Password";
	private String locationMethodKey = "LocationMethod";
	private String btNameKey = "BtName";
	private String btAddressKey = "BtAddress";
	private String comPortKey="ComPort";
	private String btNameListKey = "BtNameList";
	private String btAddressListKey = "BtAddressList";
	/**
	 * Filled by detectApis from the platform's com port list; the com port form uses it both for
	 * its labels and to map the selected index back to a port name.
	 */
	private String comPorts[]=null;

	private StatusCanvas mainCanvas=new StatusCanvas();
	private SetupCanvas setupList=null;
	/**
	 * Also sizes the static log ring buffer, which is margin*4 = 40 entries, because that field's
	 * initializer reads margin after it has been set.
	 */
	public static int margin=10;
	public static int lineSpacing=5;

	private AboutCanvas infoForm=null;
	private Form gpsDeviceForm=null;
	private ChoiceGroup gpsDeviceChoice=null;
	private Form intervalForm=null;
	private ChoiceGroup intervalChoice=null;
	private Form accountForm=null;
	private Form logForm=null;
	private Form comPortForm=null;
	private ChoiceGroup comPortChoice=null;
	private Form btForm=null;
	private ChoiceGroup btChoice=null;
	private BaseCanvas scanner=null;
	private String username;
	private String password;
	private int locationMethod;
	private long httpInterval;
	/**
	 * Passed as the Timer period, which is in milliseconds, so the sensor task runs every 300 ms.
	 */
	private long pollPeriod=5*60;
	private LocationUploader worker;
	private LocationTask sensorTask;
	private Timer timer;
	/**
	 * Set by destroyApp and exitApp; the run loop checks it each pass and stops.
	 */
	private boolean exiting;

	private boolean hasLocationApi;
	private boolean hasBluetoothApi;
	private boolean hasComPorts;
	private String btNames[];
	private String btAddresses[];
	/**
	 * startApp can be called again after pauseApp, so this flag keeps the one-time setup from
	 * running twice and from rebuilding the timer and threads.
	 */
	private boolean started;
	private int baudRate=1200;
	private String mobileSiteUrl="http://m.mapnet.example/";
	private String upgradeUrl="http://m.mapnet.example/download.php";
	private String helpUrl="http://m.mapnet.example/download/help/";
	private boolean checkUpgrades=true;
	/**
	 * Replaced by the MIDlet-Version property in startApp and compared as a string with the
	 * version reported by the uploader.
	 */
	private String appVersion="1.2";

	private String intervalHeadings[] = {
			">Setup >Send interval",
	"Select how often you want your location to be sent to mapnet and press save"
	};
	/**
	 * Parallel to intervalMillis: entry i is the label for intervalMillis[i], which is how the
	 * interval form and showSetup turn a stored interval back into a label.
	 */
	private String intervalLabels[] = {
			"Every 3 sec",
			"Every 15 sec",
			"Every 15 min",
			"Manual",
	};
	/**
	 * Milliseconds between uploads; 0 means manual mode, in which the main canvas offers the Send
	 * command. Entry 1 (15000 ms) is the default when nothing is stored.
	 */
	private long intervalMillis[] = {
			1000*3,
			1000*15,
			1000*60*15,
			0
	};
	/**
	 * Parallel to locationMethodValues; showSetup finds the label whose value equals
	 * locationMethod.
	 */
	private String locationMethodLabels[] = {
			"Internal",
			"Bluetooth",
			"Com port",
			"None"
	};
	// location method codes: 1 internal, 2 bluetooth, 3 com port, 0 none
	private int locationMethodValues[] = {
			1,
			2,
			3,
			0
	};

	/**
	 * Indices used: 0-1 com port form, 2-3 Bluetooth form, 5 baud rate field, 6 GPS device form
	 * title, 7-9 GPS device choices. The save handler identifies choices 7-9 by string equality,
	 * so they must stay distinct.
	 */
	private String setupLabels[] = {
			">Setup >Com Ports",
			"Select a port",
			">Setup >Bluetooth",
			"Select a device",
			">Setup >Looking for new devices",
			"Baud rate",
			">Setup >GPS Device",
			"Internal",
			"Bluetooth ",
			"Com Port ",
	};
	/**
	 * The account save handler reads the two fields by position, username at 0 and password at 1,
	 * matching the append order in showAccountForm.
	 */
	private String accountLabels[] = {
			"mapnet >Setup >Account",
			"Username",
			"Password",
	};

	/**
	 * Created at most once, the first time run sees a newer remote version, so the upgrade prompt
	 * appears once per run of the app.
	 */
	private NewVersionCanvas upgradeForm;

	private Thread workerThread;

	/**
	 * Makes startPolling idempotent; starting the same Thread twice would throw, and the run loop
	 * skips its status work until this is set.
	 */
	private boolean pollingStarted;

	/**
	 * The constructor does nothing
	 */
	public GPSXS() {
	}

	/**
	 * Also called from exitApp after exitApp has nulled sensorTask and worker, which is why both
	 * are null-checked here.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Ends the run loop at its next condition check.
		exiting = true;
		if (sensorTask != null) {
			// exiting state
			sensorTask.state = 4;
			sensorTask.cancel();
		}
		if (worker != null) {
			worker.stop();
		}
	}

	protected void pauseApp() {
	}

	/**
	 * The block inside runs once; the routing after it runs on every start or resume.
	 */
	protected void startApp() {
		if (!started) {
			started = true;
			// Overwrites the field default with the version declared in the application
			// descriptor.
			appVersion = getAppProperty("MIDlet-Version");
			this.timer = new Timer();
			sensorTask = new LocationTask();
			try {
				// Any failure while reading settings is logged and the remaining fields keep their
				// defaults. If it happens before locationMethod is read, that stays 0 ("none")
				// instead of -1, so the automatic choice below is skipped.
				store = PrefsStore.getInstance();
				baudRate = Integer.parseInt(
						getSetting(baudRateKey, "1200"));
				username = getSetting(usernameKey, null);
				password = getSetting(passwordKey, null);
				sensorTask.setBluetoothAddress(
						getSetting(btAddressKey, null));
				sensorTask.setCommPort(
						getSetting(comPortKey, null));
				sensorTask.setBaudRate(baudRate);
				// With nothing stored, the default is intervalMillis[1], 15000 ms.
				httpInterval = Long.parseLong(
						getSetting(httpIntervalKey,Long.toString(
								intervalMillis[1])));
				// -1 means no method has ever been saved; it triggers the automatic choice after
				// detectApis.
				locationMethod = Integer.parseInt(
						getSetting(locationMethodKey, "-1"));
			} catch (Throwable t) {
				t.printStackTrace();
				log("problem opening propertyStore: "+t.getMessage());
			}

			worker = new LocationUploader();
			// Values from the bundled properties override the URL defaults. Username and password
			// from the file are used only when none are stored and the file value is non-empty, so
			// stored settings take precedence.
			String keyValues = loadPropertiesFile();
			String tmp;
			if ((tmp = LocationUploader.extractValue(
					keyValues, "mobileSiteUrl")) != null) {
				mobileSiteUrl = tmp;
			}
			if ((tmp = LocationUploader.extractValue(
					keyValues, "upgradeUrl")) != null) {
				upgradeUrl = tmp;
			}
			if((tmp = LocationUploader.extractValue(
					keyValues, "drariviaUrl")) != null) {
				worker.serverUrl = tmp;
			}
			if ((tmp = LocationUploader.extractValue(
					keyValues, "helpUrl")) != null) {
				helpUrl = tmp;
			}
			String us = LocationUploader.extractValue(
					keyValues, "username");
			if (username==null && us!=null && us.length()>0) {
				username = us;
			}
			String pw = LocationUploader.extractValue(
					keyValues, "password");
			if (password==null && pw!=null && pw.length()>0) {
				password = pw;
			}
			worker.refreshIntervalMillis = httpInterval;
			worker.setLoginName(username);
			worker.setPassword(password);
			// Created here but only started by startPolling, once credentials exist.
			workerThread = new Thread(worker);

			// Must run before the automatic choice because it sets the hasLocationApi,
			// hasBluetoothApi and hasComPorts flags that the choice reads.
			detectApis();
			// on first start pick the first available location method
			if (locationMethod==-1) {
				if (hasLocationApi) {
					locationMethod = 1;
				} else if (hasBluetoothApi) {
					locationMethod = 2;
				} else if (hasComPorts) {
					locationMethod = 3;
				} else {
					locationMethod = 0;
				}
			}
			sensorTask.setLocationMethod(locationMethod);
			mainCanvas.setFullScreenMode(false);
			mainCanvas.setCommandListener(this);
			mainCanvas.addCommand(webCommand);
			mainCanvas.addCommand(setupCommand);
			mainCanvas.addCommand(minimizeCommand);
			mainCanvas.addCommand(helpCommand);
			mainCanvas.addCommand(exitCommand);
			mainCanvas.addCommand(aboutCommand);
			// Send appears only in manual mode (interval 0); the interval save handler keeps this
			// rule when the interval changes.
			if (httpInterval==0) {
				mainCanvas.addCommand(sendCommand);
			}
			mainCanvas.setMode(locationMethod);
		}

		// Without both credentials nothing is started; the account form's Save handler repeats the
		// remaining routing once they are entered.
		if (username == null || password == null) {
			showAccountForm();
			return;
		}

		// Polling starts before the device checks, so the uploader and status loop already run
		// while Bluetooth or com port setup is shown.
		startPolling();
		if (locationMethod == 2) {
			if (sensorTask.btAddress==null) {
				showBluetoothScan();
				return;
			}
		}

		if (locationMethod == 3) {
			if (sensorTask.commPort==null) {
				showComPortForm();
				return;
			}
		}

		Display.getDisplay(this).setCurrent(mainCanvas);
	}

	/**
	 * Needs the timer, sensorTask and workerThread that startApp creates; until then it does
	 * nothing. It also starts this object's run method on a new thread.
	 */
	private void startPolling() {
		if (!pollingStarted && timer!= null && sensorTask != null) {
			timer.schedule(sensorTask, 0, pollPeriod);
			workerThread.start();
			new Thread(this).start();
			pollingStarted=true;
		}
	}

	/**
	 * Reads the bundled resource byte by byte and decodes it with the platform default encoding.
	 * If the resource is missing, getResourceAsStream returns null and the read throws; the outer
	 * catch logs it and null is returned. An IOException part way through keeps the bytes already
	 * read.
	 */
	private String loadPropertiesFile() {
		String text=null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = this.getClass().getResourceAsStream(
						"/drariviaGPSXS.properties");
				int b = 0;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				bytes.close();
				in.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			text = new String(bytes.toByteArray());
		} catch (Throwable t) {
			log("Unable to read properties");
			t.printStackTrace();
		}
		return text;
	}

	/**
	 * Each screen and command check is a separate if, not an else-if chain, so a handler that
	 * switches screens does not stop the remaining checks from running against the same arguments.
	 */
	public void commandAction(Command c, Displayable d) {
		if(d == mainCanvas) {
			if(c == exitCommand) {
				log("exit");
				// dead network state
				mainCanvas.setNetworkState(6);
				mainCanvas.repaint();
				exitApp();
			}
			if(c == minimizeCommand) {
				log("background");
				// A null current displayable asks the platform to move the MIDlet to the
				// background.
				Display.getDisplay(this).setCurrent(null);
			}
			if(c == webCommand) {
				log("Opening browser to m.mapnet.example");
				try { 
					platformRequest(mobileSiteUrl); 
				} catch(Throwable e){ 
					e.printStackTrace(); 
				}
				// Web leaves the app running in the background, while Help below exits after
				// opening its page.
				Display.getDisplay(this).setCurrent(null);
			}
			if(c == helpCommand) {
				log("Opening browser to m.mapnet.example");
				try { 
					platformRequest(helpUrl); 
				} catch(Throwable e){ 
					e.printStackTrace(); 
				}
				exitApp();
			}
			if(c == setupCommand) {
				log("setup");
				showSetup();
			}
			if(c == sendCommand) {
				log("manual send");
				// The uploader reads this flag; while it is set, run shows the network state as 2
				// on the main canvas.
				worker.sendNow=true;
			}
			if (c == aboutCommand) {
				log("info");
				// A new canvas is built each time so it shows the version most recently reported
				// by the uploader.
				infoForm = new AboutCanvas();
				infoForm.setCommandListener(this);
				infoForm.addCommand(infoBackCommand);
				infoForm.appName=getAppProperty("MIDlet-Name");
				infoForm.latestVersion=worker.remoteVersion;
				infoForm.version=appVersion;
				infoForm.repaint();
				Display.getDisplay(this).setCurrent(infoForm);
			}
		}
		if (d == setupList) {
			if (c == setupBackCommand) {
				Display.getDisplay(this).setCurrent(mainCanvas);
			}
			if (c == sendIntervalCommand) {
				intervalForm = new Form(intervalHeadings[0]);
				intervalForm.setCommandListener(this);
				intervalChoice = new ChoiceGroup(intervalHeadings[1], 
						Choice.EXCLUSIVE, intervalLabels, null);
				// Preselects the entry whose millisecond value equals the current interval.
				for (int i = 0; i< intervalMillis.length; i++) {
					if (intervalMillis[i] == httpInterval) {
						intervalChoice.setSelectedIndex(i, true);
					}
				}
				intervalForm.append(intervalChoice);
				intervalForm.addCommand(intervalBackCommand);
				intervalForm.addCommand(intervalSaveCommand);
				Display.getDisplay(this).setCurrent(intervalForm);
			}
			if (c == accountCommand) {
				showAccountForm();
			}
			if (c == showLogCommand) {
				showLog();
			}
			if (c == gpsDeviceCommand) {
				// The form lists only the sources detectApis found, so positions differ between
				// devices; that is why the Save handler matches labels rather than indices.
				gpsDeviceForm = new Form(setupLabels[6]);
				gpsDeviceChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
				gpsDeviceForm.setCommandListener(this);
				gpsDeviceForm.addCommand(gpsDeviceBackCommand);
				gpsDeviceForm.addCommand(gpsDeviceSaveCommand);
				gpsDeviceForm.append(gpsDeviceChoice);

				if (hasLocationApi) {
					gpsDeviceChoice.append(setupLabels[7], null);
					if (locationMethod == 1) {
						gpsDeviceChoice.setSelectedIndex(
								gpsDeviceChoice.size() - 1, true);
					}
				}
				if (hasBluetoothApi) {
					gpsDeviceChoice.append(setupLabels[8], null);
					if (locationMethod == 2) {
						gpsDeviceChoice.setSelectedIndex(
								gpsDeviceChoice.size() - 1, true);
					}
				}
				if (hasComPorts) {
					gpsDeviceChoice.append(setupLabels[9], null);
					if (locationMethod == 3) {
						gpsDeviceChoice.setSelectedIndex(
								gpsDeviceChoice.size() - 1, true);
					}
				}
				Display.getDisplay(this).setCurrent(gpsDeviceForm);
			}
		}
		if (d == upgradeForm) {
			if(c == upgradeYesCommand) {
				try {
					platformRequest(upgradeUrl);
					// Reached only when platformRequest did not throw; on failure the error is
					// logged and the prompt stays.
					exitApp();
				} catch(Throwable t) {
					log("Error opening upgrade webpage: "+t.getMessage());
				}
			}
			if (c == upgradeNoCommand) {
				Display.getDisplay(this).setCurrent(mainCanvas);
			}

		}

		if (d == gpsDeviceForm) {
			if (c == gpsDeviceBackCommand) {
				Display.getDisplay(this).setCurrent(setupList);
			}
			if (c == gpsDeviceSaveCommand) {
				int index = gpsDeviceChoice.getSelectedIndex();
				String choice = gpsDeviceChoice.getString(index);
				// Internal is saved at once. Bluetooth and com port are saved by their own forms
				// after a device or port is chosen.
				if (setupLabels[7].equals(choice)) {
					locationMethod = 1;
					sensorTask.setLocationMethod(locationMethod);
					putSetting(
							locationMethodKey, 
							Integer.toString(locationMethod));
					showSetup();
				} else if (setupLabels[8].equals(choice)) {
					// No device list in memory yet, so a scan is started instead of showing an
					// empty list.
					if (btAddresses==null) {
						showBluetoothScan();
					} else {
						showBluetoothDevices();
					}
				} else if (setupLabels[9].equals(choice)) {
					showComPortForm();
				}
			}
		}
		if (d == scanner) {
			if (c == scanCancelCommand) {
				scanner.setDone(true);
				// getRows returns addresses in row 0 and names in row 1. An empty scan keeps any
				// earlier lists, which are saved again either way.
				String btData[][] = scanner.getRows();
				if (btData[0].length > 0) {
					btAddresses = btData[0];
					btNames = btData[1];
				}
				saveArray(btAddressListKey, btAddresses);
				saveArray(btNameListKey, btNames);
				scanner = null;
				System.gc();
				showBluetoothDevices();
			}
		}
		if (d == btForm) {
			if (c==btSaveCommand) {
				locationMethod = 2;
				putSetting(locationMethodKey, 
						Integer.toString(locationMethod));

				// The selected index addresses the parallel btAddresses and btNames arrays, which
				// fill the choice in the same order.
				int index = btChoice.getSelectedIndex();
				putSetting(btAddressKey, btAddresses[index]);
				putSetting(btNameKey, btNames[index]);
				saveArray(btAddressListKey, btAddresses);
				saveArray(btNameListKey, btNames);
				sensorTask.setLocationMethod(locationMethod);
				sensorTask.setBluetoothAddress(btAddresses[index]);
				startPolling();
				Display.getDisplay(this).setCurrent(mainCanvas);
			}
			if (c == btBackCommand) {
				showSetup();
			}
			if (c == btSearchCommand) {
				if (scanner==null) {
					scanner = new BluetoothScanner();
				}
				scanner.start();
				scanner.addCommand(scanCancelCommand);
				scanner.setCommandListener(this);
				Display.getDisplay(this).setCurrent(scanner);
			}
		}
		if (d == comPortForm) {
			if (c == comPortSaveCommand) {
				locationMethod = 3;
				sensorTask.setLocationMethod(locationMethod);
				// Item 1 is the baud rate TextField that showComPortForm appends after the port
				// choice.
				TextField baudRateField = (TextField)comPortForm.get(1);
				sensorTask.setBaudRate(Integer.parseInt(baudRateField.getString()));
				String comPort = comPorts[comPortChoice.getSelectedIndex()];
				log("Saving com port:"+comPort);
				putSetting(baudRateKey, baudRateField.getString());
				putSetting(comPortKey, comPort);
				putSetting(locationMethodKey, Integer.toString(locationMethod));
				sensorTask.setCommPort(comPort);
				startPolling();
			}
			// Outside the Save check, so Back from the com port form also returns to the main
			// canvas.
			Display.getDisplay(this).setCurrent(mainCanvas);
		}
		if (d == infoForm) {
			if (c == infoBackCommand) {
				Display.getDisplay(this).setCurrent(mainCanvas);
			}
		}
		if (d == intervalForm) {
			if (c == intervalBackCommand) {
				Display.getDisplay(this).setCurrent(setupList);
			}
			if (c == intervalSaveCommand) {
				if (intervalChoice != null) {
					int index = intervalChoice.getSelectedIndex();
					httpInterval = intervalMillis[index];
					putSetting(httpIntervalKey, Long.toString(httpInterval));
					setHttpInterval(httpInterval);
					log("saved httpInterval");
					// Removing first and then adding again only for interval 0 keeps at most one
					// Send command on the canvas.
					mainCanvas.removeCommand(sendCommand);
					if (httpInterval==0) {
						mainCanvas.addCommand(sendCommand);
					}
					showSetup();
				}
			}
		}
		if (d == accountForm) {
			if (c == accountSaveCommand) {
				TextField usernameField = (TextField)accountForm.get(0);
				TextField passwordField = (TextField)accountForm.get(1);
				username = usernameField.getString();
				password = passwordField.getString();
				// Only non-empty values are stored; an emptied field leaves the earlier stored
				// value in place.
				if (username!=null && username.length()>0) {
					putSetting(usernameKey, username);
				}
				if (password!=null && password.length()>0) {
					putSetting(passwordKey, password);
				}
				// Continues the same routing as startApp once both credentials are non-empty.
				if (username != null && password != null 
						&& username.length()!=0 && password.length()!=0) {

					worker.setLoginName(username);
					worker.setPassword(password);
					startPolling();

					if (locationMethod == 2) {
						if (sensorTask.btAddress==null) {
							showBluetoothScan();
							return;
						}
					}
					if (locationMethod == 3) {
						if (sensorTask.commPort==null) {
							showComPortForm();
							return;
						}
					}

					Display.getDisplay(this).setCurrent(mainCanvas);

				} else {
					showAccountForm();
				}
			}
			if (c == accountBackCommand) {
				Display.getDisplay(this).setCurrent(setupList);
			}
		}
		if (d == logForm){
			if (c == logBackCommand) {
				Display.getDisplay(this).setCurrent(setupList);
			}
		}
	}

	/**
	 * Preselects the stored port when it is in the list. The baud rate field starts at 1200 each
	 * time the form is shown.
	 */
	private void showComPortForm() {
		comPortForm = new Form(setupLabels[0]);
		comPortChoice = new ChoiceGroup(setupLabels[1], 
				Choice.EXCLUSIVE, comPorts, null);
		for (int i=0; i< comPorts.length; i++) {
			if (comPorts[i].equals(sensorTask.commPort)) {
				comPortChoice.setSelectedIndex(i, true);
			}
		}
		comPortForm.append(comPortChoice);
		TextField textfield = new TextField(
				setupLabels[5], "1200", 7, TextField.NUMERIC);
		comPortForm.append(textfield);
		comPortForm.addCommand(comPortBackCommand);
		comPortForm.addCommand(comPortSaveCommand);
		comPortForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(comPortForm);
	}

	private void showBluetoothScan() {
		if (scanner==null) {
			scanner = new BluetoothScanner();
		}
		scanner.start();
		scanner.addCommand(scanCancelCommand);
		scanner.setCommandListener(this);
		Display.getDisplay(this).setCurrent(scanner);
	}

	/**
	 * A placeholder entry with an empty address is used when no devices are known, so the
	 * ChoiceGroup is never built from an empty array.
	 */
	private void showBluetoothDevices() {
		btForm = new Form(setupLabels[2]);
		if (btNames == null || btNames.length == 0) {
			btNames = new String[1];
			btNames[0] = "No devices found";
			btAddresses = new String[1];
			btAddresses[0] = "";
		}
		btChoice = new ChoiceGroup(setupLabels[3], 
				Choice.EXCLUSIVE, btNames, null);
		// Preselects the device whose address matches the one the sensor task is using.
		for (int i=0; i<btAddresses.length; i++) {
			if (btAddresses[i].equals(sensorTask.btAddress)) {
				btChoice.setSelectedIndex(i, true);
			}
		}
		btForm.append(btChoice);
		btForm.addCommand(btBackCommand);
		if (btAddresses !=null && btAddresses.length>0 
				|| (scanner!=null && scanner.getCount()>0)) {
			btForm.addCommand(btSaveCommand);
		}
		btForm.addCommand(btSearchCommand);
		btForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(btForm);
	}

	/**
	 * The ring buffer is printed oldest first.
	 */
	private void showLog() {
		logForm = new Form("Log");
		
		// oldest entry of the ring buffer
		int index = logStart-logCount;
		if (index<0) {
			index+=logBuffer.length;
		}
		for (int i=0; i<logCount; i++) {
			logForm.append(logBuffer[index++]);
			if (index>=logBuffer.length) {
				index=0;
			}
		}
		logForm.addCommand(logBackCommand);
		logForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(logForm);
	}

	private void showAccountForm(){
		accountForm = new Form(accountLabels[0]);
		
		accountForm.append(new TextField(
				accountLabels[1], username, 15, TextField.ANY));
		
		accountForm.append(new TextField(
				accountLabels[2], password, 15, TextField.PASSWORD));
		
		// Back is offered only when both credentials exist, so on first start the user must save
		// the form.
		if (username != null && password != null) {
			accountForm.addCommand(accountBackCommand);
		}
		accountForm.addCommand(accountSaveCommand);
		accountForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(accountForm);
	}

	/**
	 * Stops the uploader and waits for its thread before cancelling the sensor task. Nulling
	 * worker and sensorTask also ends the run loop, whose condition requires both.
	 */
	private void exitApp() {
		worker.stop();
		if (workerThread != null) {
			try {
				workerThread.join();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		exiting = true;
		// exiting state
		sensorTask.state = 4;
		sensorTask.cancel();
		sensorTask = null;
		worker = null;
		System.gc();
		try {
			// notifyDestroyed does not make the platform call destroyApp, so it is called here
			// first.
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The setup canvas is built once and reused; its summary fields are refreshed on every call.
	 */
	private void showSetup() {
		if (setupList==null) {
			setupList = new SetupCanvas();
			setupList.setCommandListener(this);
			setupList.addCommand(setupBackCommand);
			setupList.addCommand(accountCommand);
			setupList.addCommand(gpsDeviceCommand);
			setupList.addCommand(sendIntervalCommand);
			setupList.addCommand(showLogCommand);
		}
		for (int i=0; i<intervalMillis.length; i++) {
			if (intervalMillis[i] == httpInterval) {
				setupList.sendInterval=intervalLabels[i];
			}
		}
		for (int i=0; i<locationMethodValues.length; i++) {
			if (locationMethodValues[i] == locationMethod) {
				setupList.gpsDevice=locationMethodLabels[i];
			}
		}
		setupList.user=username;
		setupList.repaint();
		Display.getDisplay(this).setCurrent(setupList);
	}

	/**
	 * Pushes the new interval into the running uploader so the change takes effect without a
	 * restart.
	 */
	private synchronized void setHttpInterval(long interval) {
		if (worker != null) {
			worker.refreshIntervalMillis = interval;
		}
	}

	/**
	 * Fixed-size ring buffer shared by all callers of log; logStart is the next write slot and
	 * logCount the number of filled slots, capped at the buffer length.
	 */
	private static String logBuffer[]=new String[margin*4];
	private static int logStart=0;
	private static int logCount=0;

	/**
	 * Overwrites the oldest entry once the buffer is full. Example with 40 slots: the 41st message
	 * goes into slot 0, logStart becomes 1 and logCount stays 40.
	 */
	public static void log(String message) {
		logBuffer[logStart++]=message;
		if (logStart>= logBuffer.length) {
			logStart=0;
		}
		if (logCount<logBuffer.length) {
			logCount++;
		}
		System.out.println(message);
	}

	/**
	 * Runs about once a second until exit. Polling work happens only after startPolling, while
	 * finishing a Bluetooth scan happens regardless.
	 */
	public void run() {
		while (!exiting && worker != null && sensorTask != null) {
			try {
				if (pollingStarted) {
					// restart the upload thread when it has stopped reporting
					if (System.currentTimeMillis() - 
							worker.lastActiveTimeMillis > 20000) {
						log("lastchecktime: "+worker.lastActiveTimeMillis);
						log("systemmillis: "+System.currentTimeMillis());
						log("Spawning new http-thread");
						worker = new LocationUploader();
						String keyValues = loadPropertiesFile();
						String tmp;
						if ((tmp = LocationUploader.extractValue(
								keyValues, "mobileSiteUrl")) != null) {
							mobileSiteUrl = tmp;
						}
						if ((tmp = LocationUploader.extractValue(
								keyValues, "upgradeUrl")) != null) {
							upgradeUrl = tmp;
						}
						if((tmp = LocationUploader.extractValue(
								keyValues, "drariviaUrl")) != null) {
							worker.serverUrl = tmp;
						}
						if ((tmp = LocationUploader.extractValue(
								keyValues, "helpUrl")) != null) {
							helpUrl = tmp;
						}
						String us = LocationUploader.extractValue(
								keyValues, "username");
						if (username==null && us!=null && us.length()>0) {
							username = us;
						}
						String pw = LocationUploader.extractValue(
								keyValues, "password");
						if (password==null && pw!=null && pw.length()>0) {
							password = pw;
						}
						worker.refreshIntervalMillis = httpInterval;
						worker.setLoginName(username);
						worker.setPassword(password);
						workerThread = new Thread(worker);
						workerThread.start();
					}
				
					// Read into locals once so the null check and the copy into the uploader use
					// the same values.
					String lon = sensorTask.longitude;
					String lat = sensorTask.latitude;
					String ti = sensorTask.fixTime;
					// state 2: location query succeeded
					if (sensorTask.state == 2
							&& lon!= null && lat!=null) {
						worker.latitude = lat;
						worker.longitude = lon;
						worker.timeString = ti;
					}
					// network state 6: dead, 2: busy
					if (mainCanvas.getNetworkState() == 6) {
						mainCanvas.repaint();
					} else {
						mainCanvas.setTimeoutMillis(httpInterval);
						mainCanvas.setNetworkState(
								worker.sendNow 
								? 2 : worker.state);
						mainCanvas.setGpsState(sensorTask.state);
						if (mainCanvas.isShown()) {
							mainCanvas.repaint();
						}
					}
				
					if (setupList != null && setupList.isShown()) {
						if (lat != null && lon != null) {
							setupList.lastFix = "("+lat+", " + lon + ")";
						}
						else {
							setupList.lastFix = "unknown";
						}
						setupList.repaint();
					}
					if (checkUpgrades && 
							worker.remoteVersion != null && 
							worker.remoteVersion.compareTo(appVersion)>0) {
						if (upgradeForm==null) {
							upgradeForm = new NewVersionCanvas();
							upgradeForm.addCommand(upgradeYesCommand);
							upgradeForm.addCommand(upgradeNoCommand);
							upgradeForm.yourVersion=appVersion;
							upgradeForm.availableVersion=worker.remoteVersion;
							upgradeForm.setCommandListener(this);
							Display.getDisplay(this).setCurrent(upgradeForm);
						}
					}
				}
				// A scan counts as finished when the scanner reports ready or its timestamp is
				// more than 60000 ms old; the results are then saved and the device list is shown.
				if(scanner != null && scanner.isShown() && 
						(scanner.isReady() || 
								(scanner.getTimestamp()< 
										(System.currentTimeMillis() - 60000)))) {
					String btData[][] = scanner.getRows();
					if (btData[0].length > 0) {
						btAddresses = btData[0];
						btNames = btData[1];
					} else {
						log("btData was null");
					}
					saveArray(btAddressListKey, btAddresses);
					saveArray(btNameListKey, btNames);
					scanner = null;
					System.gc();
					showBluetoothDevices();
				}
				Thread.sleep(1000);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Each source is probed by loading its classes with Class.forName; a missing class leaves the
	 * matching flag false and the failure is logged.
	 */
	private void detectApis() {
		try {
			Class.forName("com.drarivia.gpsxs.location.LocationTracker");
			Class.forName("javax.microedition.location.Criteria");
			hasLocationApi = true;
		} catch (Throwable t) {
			log("Location API not present");
		}
		try {
			Class.forName("javax.bluetooth.DiscoveryAgent");
			hasBluetoothApi = true;
		} catch (Throwable t) {
			log("Bluetooth API not present");
		}
		try {
			Class.forName("javax.microedition.io.CommConnection");
			// The platform reports available ports as a comma-separated list; an empty or absent
			// list leaves hasComPorts false.
			String cpstring = System.getProperty("microedition.commports");
			if (cpstring != null && cpstring.length() > 0) {
				hasComPorts = true;
				log("Got com ports: "+cpstring);
				comPorts = splitCommaList(cpstring);

				for (int i=0; i<comPorts.length; i++) {
					log(comPorts[i]);
				}
			}
		} catch (Throwable t) {
			log("No com ports are accessible");
		}
	}

	/**
	 * Splits on every comma without trimming; e.g. "COM0,COM1" gives ["COM0", "COM1"], and a
	 * trailing comma yields an empty last item.
	 */
	private static String[] splitCommaList(String list) {
		String[] items = null;
		try {
			Vector tmp = new Vector();
			int start=0;
			int end=0;
			while ((end = list.indexOf(",",start)) > -1) {
					tmp.addElement(list.substring(start, end));
				start = end+1;
			}
			tmp.addElement(list.substring(start));
			items = new String[tmp.size()];
			tmp.copyInto(items);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Returns the default when the store is unavailable or the key has no value.
	 */
	private String getSetting(String key, String defaultValue) {
		String value = defaultValue;
		String prop;
		if(store != null && (prop = (String) store.getValue(key)) != null ) {
			value = prop;
		}
		return value;
	}


	/**
	 * Each call writes the whole store at once, so a setting is saved as soon as it is set.
	 */
	private void putSetting(String key, String value) {
		if (store != null) {
			store.putString(key, value);
			try {
				store.saveRecords(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Stores the array under the key and writes the store at once, like putSetting.
	 */
	private void saveArray(String key, String array[]) {
		log("Saving property: "+key);
		if(store != null){
			store.putStringArray(key, array);
		}
		try {
			store.saveRecords(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Shared small plain font in the default face, created once when the class initialises.
	 */
	public static Font font = Font.getFont(Font.getDefaultFont().getFace(), 
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Splits text into lines narrower than the given width.
	 * Breaks at newlines and, where a line gets too wide, at the last
	 * space, '-' or '.' seen; without one the line is cut at the width.
	 */
	public static String[] wrapText(int screenWidth,String text,Font font) {
		Vector lines = new Vector();
		int start = 0;
		int lastBreak = 0;
		int end = 0;
		try {
			// Null text yields an empty array.
			if (text == null) {
			} else if (text.indexOf("\n") == -1
					&& font.stringWidth(text) < screenWidth) {
				lines.addElement(text);
			} else {
				// end moves one character at a time; start marks the beginning of the current line
				// and lastBreak the last space, '-', '.' or newline seen.
				while (end < text.length()) {
					if (font.stringWidth(text.substring(start, end))<screenWidth) {
						char tmpChar = text.charAt(end);
						boolean needWrap =false;
						if(tmpChar == ' ') {
							needWrap = true;
						}
						if(tmpChar == '\n') {
							needWrap = true;
						}
						if(tmpChar == '-') {
							needWrap = true;
						}
						if(tmpChar == '.') {
							needWrap = true;
						}
						if(needWrap) {
							lastBreak = end;
							// A newline closes the line at once unless it is the final character;
							// start then skips past it.
							if(text.charAt(end) == '\n' 
									&& end<text.length() - 1) {
								lines.addElement(text.substring(start, lastBreak));
								if(end < text.length() - 1) {
									start = end + 1;
								}
							}
						}
					} else {
						// Too wide: cut at the last break character and drop it, or cut at end if
						// no break lies after start.
						if(lastBreak > start) {
							lines.addElement(text.substring(start, lastBreak));
							start = lastBreak + 1;
						} else { //Can't find any other place to split, accept
							lines.addElement(text.substring(start,end));
							start = end;
						}
					}
					// On the last character, whatever remains from start is emitted as the final
					// line.
					if (start<=end && end == text.length() - 1) {
						lines.addElement(text.substring(start, text.length()));
					}
					end++;
				}
			}
		} catch(Exception e) {
			// An error while wrapping becomes an extra line holding lastBreak and the exception
			// message, so the caller still gets an array.
			lines.addElement("Error " + lastBreak + e.getMessage());
		}
		String[] tmp = new String[lines.size()];
		lines.copyInto(tmp);
		return tmp;
	}

}
