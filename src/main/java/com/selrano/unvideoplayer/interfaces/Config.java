/*
 * Holds the player's settings: environment (PROD unless set), metadata hub API key, player profile
 * id, and Freewheel profile and network ids with a flag to override them. The metadata hub base
 * URL lives on the PlayerEnvironment constant, not on Config, so every Config using that
 * environment shares it.
 */
package com.selrano.unvideoplayer.interfaces;

/**
 * What the player needs to know of the app: its metadata hub key, player profile, environment
 * and Freewheel settings.
 */
public class Config {
    public enum PlayerEnvironment {
        QA, PROD;

        /**
         * Each enum constant is a single instance, so setting this changes the URL process-wide
         * for that environment; it is null until set.
         */
        private String metadataHubURL;

        /**
         * The base URL of this environment's metadata hub.
         */
        public String getMetadataHubURL() {
            return metadataHubURL;
        }

        public void setMetadataHubURL(String metadataHubURL) {
            this.metadataHubURL = metadataHubURL;
        }
    }

    private boolean overrideFreewheelValues;
    private String freewheelProfileID;
    private String freewheelNetworkID;
    private PlayerEnvironment environment = PlayerEnvironment.PROD;
    private String metadataHubAPIKey;
    private String playerProfileID;

    public void setOverrideFreewheelValues(boolean overrideFreewheelValues) {
        this.overrideFreewheelValues = overrideFreewheelValues;
    }

    public void setFreewheelProfileID(String freewheelProfileID) {
        this.freewheelProfileID = freewheelProfileID;
    }

    public void setFreewheelNetworkID(String freewheelNetworkID) {
        this.freewheelNetworkID = freewheelNetworkID;
    }

    public PlayerEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(PlayerEnvironment environment) {
        this.environment = environment;
    }

    public String getMetadataHubAPIKey() {
        return metadataHubAPIKey;
    }

    public void setMetadataHubAPIKey(String metadataHubAPIKey) {
        this.metadataHubAPIKey = metadataHubAPIKey;
    }

    public String getPlayerProfileID() {
        return playerProfileID;
    }

    public void setPlayerProfileID(String playerProfileID) {
        this.playerProfileID = playerProfileID;
    }
}
