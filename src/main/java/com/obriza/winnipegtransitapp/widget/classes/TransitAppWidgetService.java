package com.obriza.winnipegtransitapp.widget.classes;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service used to update data in remote adapter
 */
public class TransitAppWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each distinct intent data gets its own factory, built with the application context.
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
