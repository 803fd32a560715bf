/*
 * Keeps one shared set of service credentials, endpoints and an optional JWT for the whole
 * process, created by whichever init, initWithToken or initFromXml call runs first; every later
 * init call leaves it unchanged. Each init overload fills an Endpoints object, which adds version
 * suffixes and checks the acas and ozone URLs, and records whether those checks passed in success.
 * setToken reads the expiry from a JWT's payload and stores the token only when NorrilinJwtToken
 * reports it valid. An instance must exist before setToken or removeToken is called, because both
 * write to it directly; get() returns null until then.
 */
package com.norrilin.acuantcommon.model;

import android.content.Context;
import android.util.Base64;

import com.norrilin.acuantcommon.initializer.NorrilinInitializer;

import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the credentials, token and service endpoints used by the SDK.
 */
public class Credential {
    /**
     * Filled only by the init overloads; the token-based initializers leave username and password
     * null.
     */
    public String username;
    public String password;
    /**
     * The overloads that take acas and ozone endpoints set this to the combined result of both
     * validations; the other overloads set it to true.
     */
    public boolean success;
    public String subscription;
    public Endpoints endpoints;
    public SecureAuthorizations secureAuthorizations;
    public NorrilinJwtToken token;
    /**
     * The shared instance: null until the first initializer runs, and no method in this class sets
     * it back to null.
     */
    private static Credential credential = null;

    /**
     * Reachable only through the static initializers; secureAuthorizations is always created here,
     * while endpoints stays null until the initializer assigns it.
     */
    private Credential() {
        username = null;
        password = null;
        success = true;
        token = null;
        subscription = null;
        endpoints = null;
        secureAuthorizations = new SecureAuthorizations();
    }
    /**
     * Synchronized on the class, so concurrent callers cannot create two instances; once an
     * instance exists, every argument of a later call is ignored.
     */
    public synchronized static void init(String username, String password, String subscription,
                                         String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            credential.username = username;
            credential.password = password;
            credential.subscription = subscription;
            // When no IP endpoint is set yet, this also derives the IP endpoint from the same base
            // URL.
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.success = true;

        }
    }

    /**
     * Same as the six-argument form, and also sets the pl endpoint.
     */
    public synchronized static void init(String username, String password, String subscription,
                                         String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint, String plEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            credential.username = username;
            credential.password = password;
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.endpoints.setPlEndpoint(plEndpoint);
            credential.success = true;

        }
    }

    /**
     * Unlike the shorter overloads, success here depends on the acas and ozone endpoints passing
     * validation.
     */
    public synchronized static void init(String username, String password, String subscription,
                                         String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                         String acasEndpoint, String ozoneEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            credential.username = username;
            credential.password = password;
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            boolean validEndpoint = credential.endpoints.setAcasEndpoint(acasEndpoint);
            // setOzoneEndpoint sits on the left of && so it always runs. For example, if acas is
            // rejected, validEndpoint is false, ozone is still stored or marked, and success ends
            // up false.
            validEndpoint = credential.endpoints.setOzoneEndpoint(ozoneEndpoint) && validEndpoint;
            credential.success = validEndpoint;
        }
    }

    public synchronized static void init(String username, String password, String subscription,
                                         String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                         String plEndpoint, String acasEndpoint, String ozoneEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            credential.username = username;
            credential.password = password;
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.endpoints.setPlEndpoint(plEndpoint);
            boolean validEndpoint = credential.endpoints.setAcasEndpoint(acasEndpoint);
            validEndpoint = credential.endpoints.setOzoneEndpoint(ozoneEndpoint) && validEndpoint;
            credential.success = validEndpoint;
        }
    }

    /**
     * Same as the nine-argument form, with an explicit IP endpoint.
     */
    public synchronized static void init(String username, String password, String subscription,
                                         String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                         String plEndpoint, String acasEndpoint, String ozoneEndpoint, String ipEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            credential.username = username;
            credential.password = password;
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            // Runs before setFrmEndpoint so that an explicit IP endpoint is kept; if ipEndpoint is
            // null or blank, nothing is set here and the frm base then fills it.
            credential.endpoints.setIpEndpoint(ipEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.endpoints.setPlEndpoint(plEndpoint);
            boolean validEndpoint = credential.endpoints.setAcasEndpoint(acasEndpoint);
            validEndpoint = credential.endpoints.setOzoneEndpoint(ozoneEndpoint) && validEndpoint;
            credential.success = validEndpoint;
        }
    }

    /**
     * The instance is assigned to the static field before setToken runs, because setToken writes
     * to credential.token; a rejected token leaves token null without affecting success.
     */
    public synchronized static void initWithToken(String token, String subscription,
                                                  String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            Credential.setToken(token);
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.success = true;

        }
    }

    /**
     * Token-based counterpart of the seven-argument init.
     */
    public synchronized static void initWithToken(String token, String subscription,
                                                  String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                                  String plEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            Credential.setToken(token);
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.endpoints.setPlEndpoint(plEndpoint);
            credential.success = true;

        }
    }

    /**
     * Token-based counterpart of the eight-argument init, where success depends on acas and ozone
     * validation.
     */
    public synchronized static void initWithToken(String token, String subscription,
                                                  String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                                  String acasEndpoint, String ozoneEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            Credential.setToken(token);
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            boolean validEndpoint = credential.endpoints.setAcasEndpoint(acasEndpoint);
            validEndpoint = credential.endpoints.setOzoneEndpoint(ozoneEndpoint) && validEndpoint;
            credential.success = validEndpoint;
        }
    }

    /**
     * Token-based counterpart of the nine-argument init.
     */
    public synchronized static void initWithToken(String token, String subscription,
                                                  String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                                  String plEndpoint, String acasEndpoint, String ozoneEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            Credential.setToken(token);
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.endpoints.setPlEndpoint(plEndpoint);
            boolean validEndpoint = credential.endpoints.setAcasEndpoint(acasEndpoint);
            validEndpoint = credential.endpoints.setOzoneEndpoint(ozoneEndpoint) && validEndpoint;
            credential.success = validEndpoint;
        }
    }

    public synchronized static void initWithToken(String token, String subscription,
                                                  String frmEndpoint, String idEndpoint, String healthInsuranceEndpoint,
                                                  String plEndpoint, String acasEndpoint, String ozoneEndpoint, String ipEndpoint){
        if(credential == null) {
            credential = new Credential();
            credential.endpoints = new Endpoints();
            Credential.setToken(token);
            credential.subscription = subscription;
            credential.endpoints.setFrmEndpoint(frmEndpoint);
            // Set before the frm endpoint for the same reason as in the password-based overload.
            credential.endpoints.setIpEndpoint(ipEndpoint);
            credential.endpoints.setIdEndpoint(idEndpoint);
            credential.endpoints.setHealthInsuranceEndpoint(healthInsuranceEndpoint);
            credential.endpoints.setPlEndpoint(plEndpoint);
            boolean validEndpoint = credential.endpoints.setAcasEndpoint(acasEndpoint);
            validEndpoint = credential.endpoints.setOzoneEndpoint(ozoneEndpoint) && validEndpoint;
            credential.success = validEndpoint;
        }
    }

    /**
     * Does nothing if an instance already exists or configFile is null; otherwise parses the named
     * asset with NorrilinInitializer.parseXml. Missing assets and parse failures are only printed,
     * so the caller gets no error signal.
     */
    public static void initFromXml(String configFile, Context context){
        try {
            InputStream inputStream = null;
            if (Credential.get() == null && configFile != null) {
                inputStream = context.getAssets().open(configFile);
                try {
                    NorrilinInitializer.parseXml(inputStream);
                } finally {
                    // Closed in finally so the asset stream is released even when parsing throws.
                    inputStream.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the JWT has an exp claim and the resulting token is valid; in every
     * other case the stored token is left as it was and false is returned.
     */
    public static boolean setToken(String jwt) {
        try {

            Date expires = getExpirationFromString(jwt);
            if (expires != null) {
                NorrilinJwtToken token = new NorrilinJwtToken(jwt, expires);
                if (token.isValid()) {
                    credential.token = token;
                    return true;
                }
            }
            return false;
        }
        catch (Exception e)
        {
            // Exceptions such as a malformed base64 payload end up here and turn into false.
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Splits the JWT on '.', decodes the second segment (the payload) as URL-safe base64 without
     * line wrapping, and reads its exp claim in seconds.
     */
    private static Date getExpirationFromString(String jwt) {
        String[] split_string = jwt.split("\\.");
        // A token with fewer than three segments, such as "a.b", has no usable payload, so null is
        // returned.
        if (split_string.length < 3) 		return null;
        // An invalid base64 string throws IllegalArgumentException here, which propagates out to
        // setToken's catch.
        byte[] data = Base64.decode(split_string[1], Base64.URL_SAFE | Base64.NO_WRAP);
        try {
            JSONObject object = new JSONObject(new String(data));
            // isNull is true both when exp is missing and when it is JSON null.
            if (!object.isNull("exp")) {
                long seconds = object.getLong("exp");
                // Date takes milliseconds, so exp 60 becomes 60000 ms after the epoch.
                Date expiration = new Date(seconds * 1000);
                return expiration;
            }
            else {
                return null;
            }
        } catch (JSONException e) {
            // Malformed JSON or a non-numeric exp falls through and yields null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns whether a token was present before this call, so a second call returns false.
     */
    public static boolean removeToken() {
        boolean hasToken = credential.token != null;
        if (hasToken)
        {
            credential.token = null;
        }
        return hasToken;
    }

    public static Credential get() {
        return credential;
    }
}
