// Stand-in for OpenInstall's AppWakeUpAdapter: receives the parameters of a wake-up link.
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppWakeUpAdapter {

    public abstract void onWakeUp(AppData appData);
}
