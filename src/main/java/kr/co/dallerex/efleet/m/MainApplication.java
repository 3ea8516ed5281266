package kr.co.dallerex.efleet.m;

import m.client.android.library.core.common.MorpheusApplication;

/**
 * The app's Application: the library's own, which starts the local web server.
 */
public class MainApplication extends MorpheusApplication {
}
