package com.pelbenix.sensez.ant;

/**
 * ANT+ manufacturer IDs as the common data pages report them, with a readable label.
 */
public enum AntDeviceManufacturer {
    GARMIN(1, "Garmin"),
    ZEPHYR(3, "Zephyr"),
    SRM(6, "SRM"),
    QUARQ(7, "Quarq"),
    SARIS(9, "Saris"),
    DYNASTREAM_OEM(13, "Dynastream OEM"),
    DYNASTREAM(15, "Dynastream"),
    TIMEX(16, "Timex"),
    SUUNTO(23, "Suunto"),
    WAHOO_FITNESS(32, "Wahoo Fitness"),
    CONCEPT2(40, "Concept2"),
    PIONEER(48, "Pioneer"),
    FOUR_IIIIS(51, "4iiii"),
    ROTOR(60, "Rotor"),
    SPECIALIZED(63, "Specialized"),
    BKOOL(67, "Bkool"),
    CATEYE(68, "CatEye"),
    STAGES_CYCLING(69, "Stages Cycling"),
    SIGMASPORT(70, "Sigma Sport"),
    TOMTOM(71, "TomTom"),
    ELITE(86, "Elite"),
    TACX(89, "Tacx"),
    STRYD(95, "Stryd"),
    DEVELOPMENT(255, "Development"),
    UNKNOWN(-1, "Unknown");

    private final int id;
    private final String label;

    AntDeviceManufacturer(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * The manufacturer with the given ID, or UNKNOWN when the ID is not listed.
     */
    public static AntDeviceManufacturer fromId(int id) {
        for (AntDeviceManufacturer manufacturer : values())
            if (manufacturer.id == id) return manufacturer;
        return UNKNOWN;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
