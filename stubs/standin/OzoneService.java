/*
 * The issuing state is the MRZ text after its first two characters with filler removed, so "P<UTO"
 * is checked against "UTO". An unreadable body or SOD gets 400 with both verdicts negative plus
 * the error text, and a non-POST gets 405. When authorization is refused, this handler sends no
 * reply of its own. The SOD's first certificate is taken as the document signer, and a failed
 * digest or signature check yields sigfail, not an error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import net.sf.scuba.tlv.TLVInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.jmrtd.lds.SignedDataUtil;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * STAND-IN document authentication service: POST {ozone}/mrtd/authenticate with the chip's EF.SOD
 * (Base64) and the MRZ's document code and issuing state. Checks the SOD's signature with its
 * document signer certificate (document signed: analyzer.profile.sigpass, else sigfail), and
 * whether that certificate is issued by the country signing certificate it knows for the issuing
 * state, within both certificates' validity (country signed: details permit, else deny).
 */
final class OzoneService implements HttpHandler {
    private final StandInServer server;

    OzoneService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, null, (byte[]) null);
            return;
        }
        if (!server.requireAuthorized(exchange)) {
            return;
        }
        String mrz;
        SignedData signedData;
        try {
            JSONObject request = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
            mrz = request.getString("mrz");
            byte[] sod = Base64.getDecoder().decode(request.getString("sod"));
            TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sod));
            tlv.readTag();
            tlv.readLength();
            signedData = SignedDataUtil.readSignedData(tlv);
        } catch (JSONException | IOException | RuntimeException e) {
            StandInServer.send(exchange, 400, "application/json", answer(false, false, "unreadable request: " + e));
            return;
        }
        boolean documentSigned;
        boolean countrySigned;
        try {
            X509Certificate signer = SignedDataUtil.getCertificates(signedData).get(0);
            documentSigned = documentSignatureHolds(signedData, signer);
            countrySigned = issuedByCountry(signer, mrz.length() > 2 ? mrz.substring(2).replace("<", "") : "");
        } catch (GeneralSecurityException | RuntimeException e) {
            StandInServer.send(exchange, 400, "application/json", answer(false, false, "unreadable SOD: " + e));
            return;
        }
        StandInServer.send(exchange, 200, "application/json", answer(countrySigned, documentSigned, null));
    }

    /** The signed attributes hold the digest of the content, and the signer's key verifies their signature. */
    private static boolean documentSignatureHolds(SignedData signedData, X509Certificate signer)
            throws GeneralSecurityException {
        try {
            SignerInfo info = SignedDataUtil.getSignerInfo(signedData);
            ASN1Set attributes = info.getAuthenticatedAttributes();
            byte[] content = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
            byte[] digest = MessageDigest.getInstance(SignedDataUtil.getSignerInfoDigestAlgorithm(signedData)).digest(content);
            byte[] stated = null;
            for (ASN1Encodable element : attributes) {
                Attribute attribute = Attribute.getInstance(element);
                if (SignedDataUtil.RFC_3369_MESSAGE_DIGEST_OID.equals(attribute.getAttrType().getId())) {
                    stated = ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
            if (stated == null || !MessageDigest.isEqual(stated, digest)) {
                return false;
            }
            Signature signature = Signature.getInstance(SignedDataUtil.getDigestEncryptionAlgorithm(signedData));
            signature.initVerify(signer);
            signature.update(attributes.getEncoded(ASN1Encoding.DER));
            return signature.verify(SignedDataUtil.getEncryptedDigest(signedData));
        } catch (IOException | java.security.SignatureException e) {
            return false;
        }
    }

    private static boolean issuedByCountry(X509Certificate signer, String issuingState) {
        try {
            if (!CountrySigning.country().equals(issuingState)) {
                return false;
            }
            X509Certificate country = CountrySigning.certificate();
            if (!signer.getIssuerX500Principal().equals(country.getSubjectX500Principal())) {
                return false;
            }
            country.checkValidity();
            signer.checkValidity();
            signer.verify(country.getPublicKey());
            return true;
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    private static String answer(boolean countrySigned, boolean documentSigned, String error) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("details", countrySigned ? "permit" : "deny");
            answer.put("profile", documentSigned ? "analyzer.profile.sigpass" : "analyzer.profile.sigfail");
            if (error != null) {
                answer.put("error", error);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer.toString();
    }
}
