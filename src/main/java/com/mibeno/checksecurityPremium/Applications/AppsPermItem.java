package com.mibeno.checksecurityPremium.Applications;

/*
Item object for the application permission panel
 */
class AppsPermItem {
    private String name;
    /**
     * Risk weight. AppsPermAdapter colours only 1, 5, 25, 30, 100, 400, 1000000 and 1000000000.
     */
    private int risk;

    String getNamePerm() {
        return name;
    }

    void setNamePerm(String namePerm) {
        this.name = namePerm;
    }

    int getRisk() {
        return risk;
    }

    void setRisk(int risk) {
        this.risk = risk;
    }
}
