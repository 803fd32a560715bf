package standin;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CommandAPDU;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * STAND-IN for an ePassport chip (a device): answers the APDUs a reader sends through IsoDep as an
 * ICAO 9303 eMRTD does, for the document it is given. No PACE (EF.CardAccess is absent), Basic
 * Access Control from the MRZ key with 3DES secure messaging (a wrong key fails EXTERNAL
 * AUTHENTICATE with 6300), then SELECT and READ BINARY (by file id or short file id) of EF.COM,
 * DG1, DG2, DG12 (issuing authority) and EF.SOD. The files are built with JMRTD's own classes; the SOD is signed with a
 * document signer key made at run time, whose certificate the stand-in country signing key issues
 * (country-signing.properties), or, for a forged document, the signer itself.
 */
public final class PassportChip {
    private static final byte[] APPLET_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final int OK = 0x9000;

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecretKey kEnc;
    private final SecretKey kMac;
    private final SecureRandom random = new SecureRandom();

    private boolean appletSelected;
    private byte[] challenge;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private byte[] ssc;
    private int selectedFile = -1;

    /** A chip whose document signer is issued by the stand-in country signing key. */
    public PassportChip(MRZInfo mrz, byte[] faceImage, int width, int height) throws GeneralSecurityException, IOException {
        this(mrz, faceImage, width, height, true);
    }

    /**
     * @param faceImage the face as a JPEG or JPEG 2000 file, width x height pixels
     * @param countrySigned false makes a forged document: its signer certificate names the country
     *                      signing authority but is signed by the document signer itself
     */
    public PassportChip(MRZInfo mrz, byte[] faceImage, int width, int height, boolean countrySigned)
            throws GeneralSecurityException, IOException {
        byte[] keySeed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
        kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        kMac = Util.deriveKey(keySeed, Util.MAC_MODE);

        boolean jpeg2000 = faceImage.length > 4 && (faceImage[0] == 0 || faceImage[0] == (byte) 0xFF && faceImage[1] == 0x4F);
        FaceImageInfo face = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0],
                width, height, new ByteArrayInputStream(faceImage), faceImage.length,
                jpeg2000 ? FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000 : FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg1 = new DG1File(mrz).getEncoded();
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded();
        files.put(0x011E, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG12_TAG}).getEncoded());
        files.put(0x0101, dg1);
        files.put(0x0102, dg2);
        alterDG12(mrz.getIssuingState());

        Map<Integer, byte[]> hashes = new HashMap<>();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));
        hashes.put(12, sha256.digest(files.get(0x010C)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair signer = generator.generateKeyPair();
        X509Certificate country = CountrySigning.certificate();
        PrivateKey issuerKey = countrySigned ? CountrySigning.privateKey() : signer.getPrivate();
        X509Certificate signerCertificate = issue(signer, country, issuerKey);
        files.put(0x011D, new SODFile("SHA-256", "SHA256withECDSA", hashes, signer.getPrivate(), signerCertificate).getEncoded());
    }

    /** Serves a DG12 naming this issuing authority; the EF.SOD keeps the hash of the one issued. */
    public void alterDG12(String issuingAuthority) throws IOException {
        // Each call replaces the DG12 the chip serves, but the EF.SOD built in the constructor
        // keeps the hash of the DG12 made there, so a reader's hash check of DG12 fails after a
        // call with any other issuing authority. A real eMRTD's data groups are locked once the
        // chip is personalised and can't be rewritten like this.
        files.put(0x010C, new DG12File(issuingAuthority, "20120415", null, null, null, null, null, null, null).getEncoded());
    }

    /** A document signer certificate, valid for a year from yesterday. */
    private X509Certificate issue(KeyPair subject, X509Certificate country, PrivateKey issuerKey)
            throws GeneralSecurityException, IOException {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(new BigInteger(63, random)));
        generator.setSignature(algorithm);
        generator.setIssuer(X500Name.getInstance(country.getSubjectX500Principal().getEncoded()));
        generator.setSubject(new X500Name("C=UT, O=Stand-in, CN=Stand-in Document Signer"));
        generator.setStartDate(new Time(new Date(now - 86_400_000L)));
        generator.setEndDate(new Time(new Date(now + 365 * 86_400_000L)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subject.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(issuerKey);
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** One command APDU in, its response APDU (data and status word) out. */
    public synchronized byte[] transceive(byte[] apdu) {
        try {
            if (ksMac != null) {
                if ((apdu[0] & 0x0C) != 0x0C) {
                    endSession();
                    return status(0x6982);
                }
                return secured(apdu);
            }
            return plain(new CommandAPDU(apdu));
        } catch (Exception e) {
            endSession();
            return status(0x6F00);
        }
    }

    private byte[] plain(CommandAPDU command) throws GeneralSecurityException {
        switch (command.getINS()) {
            case 0xA4:
                if (command.getP1() == 0x04) {
                    appletSelected = Arrays.equals(command.getData(), APPLET_AID);
                    return status(appletSelected ? OK : 0x6A82);
                }
                return status(appletSelected ? 0x6982 : 0x6A82);
            case 0xB0:
                return status(appletSelected ? 0x6982 : 0x6A82);
            case 0x84:
                if (!appletSelected) {
                    return status(0x6985);
                }
                challenge = randomBytes(8);
                return concat(challenge, status(OK));
            case 0x82:
                return externalAuthenticate(command.getData());
            default:
                return status(0x6D00);
        }
    }

    /** BAC: checks the reader's cryptogram and MAC under the MRZ keys, answers its own, opens secure messaging. */
    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] expected = challenge;
        challenge = null;
        if (expected == null || data.length != 40) {
            return status(0x6985);
        }
        byte[] cryptogram = Arrays.copyOf(data, 32);
        if (!MessageDigest.isEqual(mac(kMac, cryptogram), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6300);
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, kEnc, cryptogram);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), expected)) {
            return status(0x6300);
        }
        byte[] readerRandom = Arrays.copyOf(plain, 8);
        byte[] readerKey = Arrays.copyOfRange(plain, 16, 32);
        byte[] chipKey = randomBytes(16);
        byte[] answer = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(expected, readerRandom, chipKey));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (readerKey[i] ^ chipKey[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = concat(Arrays.copyOfRange(expected, 4, 8), Arrays.copyOfRange(readerRandom, 4, 8));
        return concat(answer, mac(kMac, answer), status(OK));
    }

    /** A secure-messaging command: verify and unwrap, run, wrap the answer. */
    private byte[] secured(byte[] apdu) throws GeneralSecurityException, IOException {
        CommandAPDU command = new CommandAPDU(apdu);
        byte[] body = command.getData();
        byte[] do87 = null;
        byte[] do97 = null;
        byte[] do8e = null;
        for (int at = 0; at < body.length; ) {
            int tag = body[at] & 0xFF;
            int start = at;
            int length = body[at + 1] & 0xFF;
            at += 2;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = new BigInteger(1, Arrays.copyOfRange(body, at, at + count)).intValue();
                at += count;
            }
            byte[] object = Arrays.copyOfRange(body, start, at + length);
            if (tag == 0x87) {
                do87 = object;
            } else if (tag == 0x97) {
                do97 = object;
            } else if (tag == 0x8E) {
                do8e = Arrays.copyOfRange(body, at, at + length);
            }
            at += length;
        }
        increment();
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.write(ssc);
        macInput.write(Util.pad(Arrays.copyOf(apdu, 4), 8));
        if (do87 != null) {
            macInput.write(do87);
        }
        if (do97 != null) {
            macInput.write(do97);
        }
        if (do8e == null || !MessageDigest.isEqual(mac(ksMac, macInput.toByteArray()), do8e)) {
            endSession();
            return status(0x6988);
        }
        byte[] data = new byte[0];
        if (do87 != null) {
            byte[] value = valueOf(do87);
            data = Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(value, 1, value.length)));
        }
        int expected = 0;
        if (do97 != null) {
            byte[] value = valueOf(do97);
            expected = value.length == 0 ? 0 : new BigInteger(1, value).intValue();
            if (expected == 0) {
                expected = value.length == 1 ? 256 : 65536;
            }
        }
        byte[] answer = run(command.getINS(), command.getP1(), command.getP2(), data, expected);
        int sw = ((answer[answer.length - 2] & 0xFF) << 8) | (answer[answer.length - 1] & 0xFF);
        byte[] result = Arrays.copyOf(answer, answer.length - 2);

        increment();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        if (result.length > 0) {
            response.write(tlv(0x87, concat(new byte[]{1}, crypt(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(result, 8)))));
        }
        response.write(tlv(0x99, status(sw)));
        byte[] protectedPart = response.toByteArray();
        response.write(tlv(0x8E, mac(ksMac, concat(ssc, protectedPart))));
        response.write(status(sw));
        return response.toByteArray();
    }

    /** SELECT of an elementary file and READ BINARY (offset, or short file id in P1), after BAC. */
    private byte[] run(int ins, int p1, int p2, byte[] data, int expected) {
        if (ins == 0xA4) {
            if (data.length != 2) {
                return status(0x6A86);
            }
            int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (!files.containsKey(fid)) {
                return status(0x6A82);
            }
            selectedFile = fid;
            return status(OK);
        }
        if (ins != 0xB0) {
            return status(0x6D00);
        }
        int offset;
        if ((p1 & 0x80) != 0) {
            int fid = 0x0100 | (p1 & 0x1F);
            if (!files.containsKey(fid)) {
                return status(0x6A82);
            }
            selectedFile = fid;
            offset = p2;
        } else {
            offset = ((p1 & 0x7F) << 8) | p2;
        }
        byte[] file = files.get(selectedFile);
        if (file == null) {
            return status(0x6986);
        }
        if (offset > file.length) {
            return status(0x6B00);
        }
        return concat(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + expected)), status(OK));
    }

    private void endSession() {
        ksEnc = null;
        ksMac = null;
        selectedFile = -1;
    }

    private void increment() {
        for (int i = ssc.length - 1; i >= 0; i--) {
            if (++ssc[i] != 0) {
                break;
            }
        }
    }

    /** ISO 9797-1 MAC algorithm 3 over the data with padding method 2. */
    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Util.getMac("ISO9797Alg3Mac", key);
        return mac.doFinal(Util.pad(data, 8));
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] valueOf(byte[] object) {
        int length = object[1] & 0xFF;
        int at = length > 0x80 ? 2 + (length & 0x7F) : 2;
        return Arrays.copyOfRange(object, at, object.length);
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] length;
        if (value.length < 0x80) {
            length = new byte[]{(byte) value.length};
        } else if (value.length < 0x100) {
            length = new byte[]{(byte) 0x81, (byte) value.length};
        } else {
            length = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        return concat(new byte[]{(byte) tag}, length, value);
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
