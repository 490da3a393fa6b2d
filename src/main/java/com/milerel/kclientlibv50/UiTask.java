package com.milerel.kclientlibv50;

/**
 * Work that must run on the UI thread (see CUtil.RunOnUiThread).
 */
public interface UiTask extends Runnable {
}
