// Stand-in for the maker's DB library: the VCC host information, one instance per process.
package com.syratec.db.vcc;

public final class VccHostInfoManager {

    private static final VccHostInfoManager INSTANCE = new VccHostInfoManager();

    private VccHostInfoManager() {
    }

    public static VccHostInfoManager getInstance() {
        return INSTANCE;
    }
}
