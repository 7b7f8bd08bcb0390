/*
 * Intent action names plus the server name GSHelper.parseLicenseServerAddress maps to a built-in
 * URL.
 */
package it.renvalor.stadio.guardianlib;

public class GConstants {
	public static final String ACTION_START  = "it.renvalor.stadio.action.START";
	public static final String ACTION_MENU = "it.renvalor.stadio.action.MENU";
	public static final String GS_SERVER_DEFAULT = "HRSRVTEST01";
}
