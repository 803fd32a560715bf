package standin;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN helper of the document service, the barcode scanner and the licence-barcode parser:
 * reads the text of a driver licence or identification card barcode (AAMVA layout: "ANSI " header,
 * subfile directory, then one element a line, each line a three-letter element id and its value).
 */
public final class AamvaText {
    /** Subfile type: "DL" driver licence or "ID" identification card. */
    final String subfileType;
    final int version;
    /** Element id to value, in barcode order. */
    final Map<String, String> elements = new LinkedHashMap<>();

    private AamvaText(String subfileType, int version) {
        this.subfileType = subfileType;
        this.version = version;
    }

    /** Gives null for text that holds no AAMVA header with a DL or ID subfile. */
    public static AamvaText parse(String text) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf("ANSI ");
        if (start < 0) {
            start = text.indexOf("AAMVA");
        }
        if (start < 0) {
            return null;
        }
        try {
            int p = start + 5;
            int version = Integer.parseInt(text.substring(p + 6, p + 8));
            p += version >= 2 ? 10 : 8;
            int entries = Integer.parseInt(text.substring(p, p + 2));
            p += 2;
            int directoryEnd = p + 10 * entries;
            for (int i = 0; i < entries; i++, p += 10) {
                String type = text.substring(p, p + 2);
                if (!type.equals("DL") && !type.equals("ID")) {
                    continue;
                }
                int offset = Integer.parseInt(text.substring(p + 2, p + 6));
                int length = Integer.parseInt(text.substring(p + 6, p + 10));
                String data;
                if (offset + length <= text.length() && text.startsWith(type, offset)) {
                    data = text.substring(offset + 2, offset + length);
                } else {
                    // Directory offsets that don't fit: take the subfile after the directory.
                    int found = text.indexOf(type, directoryEnd);
                    if (found < 0) {
                        return null;
                    }
                    data = text.substring(found + 2);
                }
                int end = data.indexOf('\r');
                AamvaText parsed = new AamvaText(type, version);
                for (String line : (end < 0 ? data : data.substring(0, end)).split("\n")) {
                    line = line.trim();
                    if (line.length() > 3) {
                        parsed.elements.putIfAbsent(line.substring(0, 3), line.substring(3).trim());
                    }
                }
                return parsed;
            }
        } catch (RuntimeException malformed) {
            return null;
        }
        return null;
    }

    public String get(String... ids) {
        for (String id : ids) {
            String value = elements.get(id);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /** A date element: MMDDCCYY in US barcodes, CCYYMMDD in Canadian and version 1 ones. */
    public LocalDate date(String id) {
        String value = get(id);
        if (value == null) {
            return null;
        }
        String pattern = version < 2 || "CAN".equals(get("DCG")) ? "yyyyMMdd" : "MMddyyyy";
        try {
            return LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The service's date form, "/Date(milliseconds)/", at midnight UTC. */
    static String dateField(LocalDate date) {
        return "/Date(" + date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + ")/";
    }

    static int age(LocalDate birth) {
        return (int) ChronoUnit.YEARS.between(birth, LocalDate.now(ZoneOffset.UTC));
    }
}
