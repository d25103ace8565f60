/*
 * Abstract screen that declares data accessors, a readiness check, a done flag and start for
 * subclasses to implement.
 */
package com.drarivia.gpsxs;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

	public abstract int getCount();

	public abstract String[][] getRows();

	public abstract long getTimestamp();

	public abstract boolean isReady();

	public abstract void setDone(boolean done);

	public abstract void start();

}
