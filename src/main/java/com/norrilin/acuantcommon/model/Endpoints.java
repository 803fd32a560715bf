/*
 * Builds the base URLs for the SDK's services, adding a version path to most of them. Setters
 * ignore null or blank input and keep the current value, which starts as the constructor's
 * default. The acas and ozone setters check input with NorrilinInitializer.isValidSecureEndpoint,
 * store a marker string and return false when the check fails. Setting the frm endpoint also fills
 * the IP endpoint when that is still unset.
 */
package com.norrilin.acuantcommon.model;

import com.norrilin.acuantcommon.initializer.NorrilinInitializer;

public class Endpoints {
    /**
     * Suffixes appended by the setters; acas gets "/v1" without "/api", and the id and ozone
     * endpoints get no suffix.
     */
    private static final String FRM_SERVICE_VERSION = "/api/v1";
    private static final String PASSIVE_SERVICE_VERSION = "/api/v1";
    private static final String MEDISCAN_SERVICE_VERSION = "/api/v1";
    private static final String ACAS_SERVICE_VERSION = "/v1";
    private static final String IP_SERVICE_VERSION = "/api/v1";

    private String frmEndpoint = null;
    private String ipEndpoint = null;
    private String healthInsuranceEndpoint = null;
    private String idEndpoint = null;
    private String plEndpoint = null;
    private String acasEndpoint = "https://auth-api.example";
    /**
     * The acas base URL without ACAS_SERVICE_VERSION.
     */
    private String acasEndpointTrimmed = "https://auth-api.example";
    private String ozoneEndpoint = "https://passport-api.example";

    public Endpoints() {
        this.frmEndpoint = null;
        this.ipEndpoint = null;
        // Health and id have defaults, while frm, ip and pl stay null until set.
        this.healthInsuranceEndpoint = "https://insurance-api.example";
        this.idEndpoint = "https://document-api.example";
        this.plEndpoint = null;
        this.acasEndpoint = "https://auth-api.example";
        this.acasEndpointTrimmed = "https://auth-api.example";
        this.ozoneEndpoint = "https://passport-api.example";
    }

    public String getFrmEndpoint() {
        return frmEndpoint;
    }

    public String getIpEndpoint() {
        return ipEndpoint;
    }

    public String getIdEndpoint() {
        return idEndpoint;
    }

    public String getHealthEndpoint() {
        return healthInsuranceEndpoint;
    }
    public String getPlEndpoint() { return plEndpoint;}
    public String getAcasEndpoint() {
        return acasEndpoint;
    }
    public String getAcasEndpointTrimmed() {
        return acasEndpointTrimmed;
    }
    public String getOzoneEndpoint() {
        return ozoneEndpoint;
    }


    public void setFrmEndpoint(String frmEndpoint) {
        if (frmEndpoint != null && !frmEndpoint.trim().equalsIgnoreCase("")) {
            this.frmEndpoint = frmEndpoint.trim() + FRM_SERVICE_VERSION;

            if (this.ipEndpoint == null) {
                this.setIpEndpoint(frmEndpoint);
            }
        }
    }
    public void setIpEndpoint(String ipEndpoint) {
        if (ipEndpoint != null && !ipEndpoint.trim().equalsIgnoreCase("")) {
            this.ipEndpoint = ipEndpoint.trim() + IP_SERVICE_VERSION;
        }
    }
    public void setHealthInsuranceEndpoint(String healthInsuranceEndpoint) {
        if (healthInsuranceEndpoint != null && !healthInsuranceEndpoint.trim().equalsIgnoreCase("")) {
            this.healthInsuranceEndpoint = healthInsuranceEndpoint.trim() + MEDISCAN_SERVICE_VERSION;
        }
    }
    public void setIdEndpoint(String idEndpoint) {
        if (idEndpoint != null && !idEndpoint.trim().equalsIgnoreCase("")) {
            // Stored trimmed, with no version suffix.
            this.idEndpoint = idEndpoint.trim();
        }
    }
    public void setPlEndpoint(String plEndpoint) {
        if (plEndpoint != null && !plEndpoint.trim().equalsIgnoreCase("")) {
            this.plEndpoint = plEndpoint.trim() + PASSIVE_SERVICE_VERSION;
        }
    }
    /**
     * Null or blank input keeps the default and still returns true. A rejected URL replaces
     * acasEndpoint with a marker but leaves acasEndpointTrimmed at its previous value.
     */
    public boolean setAcasEndpoint(String acasEndpoint) {
        if (acasEndpoint != null && !acasEndpoint.trim().equalsIgnoreCase("")) {
            acasEndpoint = acasEndpoint.trim();
            if(NorrilinInitializer.isValidSecureEndpoint(acasEndpoint)) {
                this.acasEndpoint = acasEndpoint + ACAS_SERVICE_VERSION;
                this.acasEndpointTrimmed = acasEndpoint;
                return true;
            }
            else {
                this.acasEndpoint = "unApprovedAcasEndpoint";
                return false;
            }
        }
        return true;
    }
    /**
     * Follows the same rules as setAcasEndpoint, but stores the trimmed URL without a version
     * suffix.
     */
    public boolean setOzoneEndpoint(String ozoneEndpoint) {
        if (ozoneEndpoint != null && !ozoneEndpoint.trim().equalsIgnoreCase("")) {
            ozoneEndpoint = ozoneEndpoint.trim();
            if(NorrilinInitializer.isValidSecureEndpoint(ozoneEndpoint)) {
                this.ozoneEndpoint = ozoneEndpoint.trim();
                return true;
            }
            else {
                this.ozoneEndpoint = "unApprovedOzoneEndpoint";
                return false;
            }
        }
        return true;
    }
}
