// Stand-in for the TV-provider (MVPD) sign-in service: it starts signed out; signIn stands for a
// sign-in the user finished with a provider, logout signs out again.
package com.selrano.unadobepass.adobepass;

public class MvpdManager {
    private static final MvpdManager instance = new MvpdManager();
    private String selectedMVPDHash;
    private String providerName;
    private String logoUrl;
    private String token;

    public static MvpdManager getInstance() {
        return instance;
    }

    public void signIn(String hash, String name, String logo, String signedToken) {
        selectedMVPDHash = hash;
        providerName = name;
        logoUrl = logo;
        token = signedToken;
    }

    public void logout() {
        signIn(null, null, null, null);
    }

    public String getSelectedMVPDHash() {
        return selectedMVPDHash;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getToken() {
        return token;
    }
}
