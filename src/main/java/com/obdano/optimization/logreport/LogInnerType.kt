/*
 * Catalogue of in-app event codes: each constant carries its group, code and name, and the code
 * appears as ocode in queued events.
 */
package com.obdano.optimization.logreport

/**
 * In-app events: type is the event group, ocode the event's code, otype its name.
 */
enum class LogInnerType(val type: String, val ocode: String, val otype: String) {
    INAPP_SY_COOL_OVER_SHOW("inapp", "A0101", "sy_cool_over_show"),
    INAPP_SY_COOL_OVER_ZX_SHOW("inapp", "A0102", "sy_cool_over_zx_show"),
    /**
     * For type 2 with superType 1 the result screen queues only this event; without superType it
     * queues the next two instead.
     */
    INAPP_MPHONE_SPEED_OVER("inapp", "A0201", "mphone_speed_over"),
    INAPP_SY_SPEED_OVER_SHOW("inapp", "A0202", "sy_speed_over_show"),
    INAPP_SY_SPEED_OVER_ZX_SHOW("inapp", "A0203", "sy_speed_over_zx_show"),
    INAPP_SY_NOTICE_OVER_SHOW("inapp", "A0301", "sy_notice_over_show"),
    INAPP_SY_NOTICE_OVER_ZX_SHOW("inapp", "A0302", "sy_notice_over_zx_show"),
    INAPP_DSP_OVER_ZX_SHOW("inapp", "A0401", "dsp_over_zx_show"),
    INAPP_SY_VIRUS_OVER_SHOW("inapp", "A0501", "sy_virus_over_show"),
    INAPP_SY_VIRUS_OVER_ZX_SHOW("inapp", "A0502", "sy_virus_over_zx_show"),
    INAPP_SAVE_OVER_SHOW("inapp", "A0601", "save_over_show"),
    INAPP_SAVE_OVER_ZX_SHOW("inapp", "A0602", "save_over_zx_show"),
    /**
     * The only constant outside inapp; upAlive queues it at most once per interval.
     */
    K_ALIVE("alive", "K0101", "k_alive")
}
