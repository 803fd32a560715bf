/*
 * A plain mutable holder that a JSON reader can fill. Every setting defaults to null, meaning not
 * set. ScannerRepository decides what a missing value means, so Config itself applies no defaults.
 */
package com.dalratix.idplus.model

/**
 * The SDK configuration, in the shape of assets/config.json:
 * {"config":{"document":{...},"selfie":{...}}}. A new Config holds empty sections, which
 * ActivityUtils.readConfig fills.
 */
class Config {
    /**
     * Starts non-null, but the type allows null, so readers go through safe calls.
     */
    var config: ConfigSections? = ConfigSections()

    class ConfigSections {
        var document: DocumentConfig? = DocumentConfig()
        var selfie: SelfieConfig? = SelfieConfig()
    }

    class DocumentConfig {
        var document_show_confirmation_screen: Boolean? = null
        var enable_flash_capture: Boolean? = null
        /** Seconds before the manual capture button shows. */
        var manual_timeout: Int? = null
        var only_manual_capture: Boolean? = null
        var show_cropper: Boolean? = null
        var barcode_check: Boolean? = null
        var show_dalratix_logo: Boolean? = null
        var enable_help: Boolean? = null
        var object_detector_enabled: Boolean? = null
    }

    class SelfieConfig {
        var selfie_enable_help: Boolean? = null
        var selfie_manual_capture: Boolean? = null
        /** Seconds before the manual capture button shows. */
        var selfie_manual_timeout: Int? = null
        var selfie_show_confirmation_screen: Boolean? = null
    }
}
