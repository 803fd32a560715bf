package com.google.mlkit.vision.barcode;

/**
 * STAND-IN for a barcode ML Kit read (see {@link BarcodeScanning}): its raw text and value type;
 * for a driver licence barcode (AAMVA text), the licence fields as the barcode writes them (dates
 * as their digits, MMDDCCYY or CCYYMMDD).
 */
public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_PDF417 = 2048;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_DRIVER_LICENSE = 12;

    private final String rawValue;
    private final DriverLicense driverLicense;

    public Barcode(String rawValue, DriverLicense driverLicense) {
        this.rawValue = rawValue;
        this.driverLicense = driverLicense;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getValueType() {
        // Only two types come out here: text that parses as a licence gives TYPE_DRIVER_LICENSE
        // and everything else gives TYPE_TEXT, whereas ML Kit also reports URLs, emails, phone
        // numbers, Wi-Fi and other structured types.
        return driverLicense != null ? TYPE_DRIVER_LICENSE : TYPE_TEXT;
    }

    public DriverLicense getDriverLicense() {
        return driverLicense;
    }

    public static class DriverLicense {
        private final String firstName;
        private final String lastName;
        private final String addressStreet;
        private final String addressCity;
        private final String addressState;
        private final String addressZip;
        private final String issuingCountry;
        private final String birthDate;
        private final String expiryDate;
        private final String issueDate;
        private final String licenseNumber;

        public DriverLicense(String firstName, String lastName, String addressStreet, String addressCity,
                             String addressState, String addressZip, String issuingCountry, String birthDate,
                             String expiryDate, String issueDate, String licenseNumber) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.addressStreet = addressStreet;
            this.addressCity = addressCity;
            this.addressState = addressState;
            this.addressZip = addressZip;
            this.issuingCountry = issuingCountry;
            this.birthDate = birthDate;
            this.expiryDate = expiryDate;
            this.issueDate = issueDate;
            this.licenseNumber = licenseNumber;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getAddressStreet() {
            return addressStreet;
        }

        public String getAddressCity() {
            return addressCity;
        }

        public String getAddressState() {
            return addressState;
        }

        public String getAddressZip() {
            return addressZip;
        }

        public String getIssuingCountry() {
            return issuingCountry;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getIssueDate() {
            return issueDate;
        }

        public String getLicenseNumber() {
            return licenseNumber;
        }
    }
}
