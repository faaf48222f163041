/*
 * Maps fixed numeric feature ids to constants with display labels, and finds a constant by its id.
 */
package com.syratec.foundation.farm_manager.domain;

public enum DomainFeature {
    AVAYA(100L, "Avaya"),
    EXTERNAL_ROUTING(101L, "External Routing"),
    REAL_TIME_ACD_EVENTS(102L, "Real time ACD events"),

    VERINT_CALL_RECORDING(14L, "Call Recording"),
    VERINT_SCREEN_RECORDING(56L, "Screen Recording"),
    VERINT_QUALITY_MONITORING(113L, "Quality Management"),
    VERINT_ANALYTICS_DRIVEN_QUALITY(114L, "Analytics Driven Quality"),
    VERINT_SPEECH_ANALYTICS(115L, "Speech Analytics"),
    VERINT_WORKFORCE_MANAGEMENT(53L, "Workforce Management"),
    VERINT_PERFORMANCE_MANAGEMENT(117L, "Performance Management"),
    VERINT_ADVANCED_DESKTOP_ANALYTICS(118L, "Advanced Desktop Analytics"),
    CONTACT_CENTER_AI(119L, "Contact Center AI"),
    ENHANCED_RECORDINGS_EXPORT(120L, "Enhanced Recordings Export"),
    THIRD_PARTY_CONTINUE_RECORDING(121L, "Transfer to Third Party Recording"),
    FORCE_RESP_UX_PLUS_INT(122L, "Force Responsive UX for Plus Integrations");

    /**
     * Numeric key matched by byId; ids do not follow declaration order, so ordinal() cannot stand
     * in for them.
     */
    private final long id;
    /**
     * Display label, taken from the constructor's name argument.
     */
    private final String uiName;

    public long getId() {
        return id;
    }

    public String getUiName() {
        return uiName;
    }

    DomainFeature(long id, String name) {
        this.id = id;
        this.uiName = name;
    }


    /**
     * Scans values() in order and returns the first constant with this id, or null for any id not
     * listed, so callers must check for null.
     */
    public static DomainFeature byId(long id){
        for ( DomainFeature domainFeature : DomainFeature.values() ) {
            if ( domainFeature.getId() == id ){
                return domainFeature;
            }
        }
        return null;
    }
}
