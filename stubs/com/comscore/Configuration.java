// Stand-in for the comScore SDK (native-only): the settings given before Analytics.start.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    public final List<PublisherConfiguration> clients = new ArrayList<>();
    public String applicationName;
    public int usagePropertiesAutoUpdateMode;

    public void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    public void setApplicationName(String name) {
        applicationName = name;
    }

    public void setUsagePropertiesAutoUpdateMode(int mode) {
        usagePropertiesAutoUpdateMode = mode;
    }
}
