/*
 * Listens for install updates from a module install client. It records state 4 in
 * CDadosCarregados.scannerModuleInstallState and unregisters itself once the state is 3, 4 or 5.
 */
package com.milerel.kclientlibv60;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

class InstallStatusCallback implements InstallStatusListener
    {
    final CMyFormDlg dialog;
    final ModuleInstallClient client;

    InstallStatusCallback(CMyFormDlg dlg, ModuleInstallClient client)
        {
        dialog = dlg;
        this.client = client;
        }
    
    @Override public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) 
        {
        int state = update.getInstallState();

        if (state == 4) 
            CDadosCarregados.scannerModuleInstallState = 4;

        // Any other state keeps the listener registered for later updates.
        if (    (state != 3) &&
                (state != 4) &&
                (state != 5) )
            return;
        else
            client.unregisterListener(this);
        }
    }
