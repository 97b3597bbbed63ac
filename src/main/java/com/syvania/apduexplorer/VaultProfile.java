/*
 * Holds one validated vault entry: the constructor normalizes and checks every field and throws
 * IllegalArgumentException on the first bad one, so any instance that exists has well-formed
 * values. The seven-argument constructor delegates with the default R1R5. validateR1R5 is public
 * so callers can check that value on its own.
 */
package com.syvania.apduexplorer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class VaultProfile {
    public static final String DEFAULT_R1R5 = "4000204060";
    public static final String ALT_R1R5 = "20132F495B";
    public final String id;
    public final String label;
    public final String iccid;
    public final String imsi;
    public final String ki;
    public final String opc;
    public final String smsp;
    public final String r1r5;

    public VaultProfile(String id, String label, String iccid, String imsi,
                        String ki, String opc, String smsp) {
        this(id, label, iccid, imsi, ki, opc, smsp, DEFAULT_R1R5);
    }

    public VaultProfile(String id, String label, String iccid, String imsi,
                        String ki, String opc, String smsp, String r1r5) {
        // A null or empty id gets a fresh random UUID. Any other id must be exactly 36 hex digits
        // or dashes, although the dash positions are not checked.
        this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
        if (!this.id.matches("[0-9a-fA-F-]{36}")) throw new IllegalArgumentException("无效号码库标识");
        this.label = label == null ? "" : label.trim();
        // The limit counts UTF-8 bytes, not characters. Ten 3-byte CJK characters (30 bytes) pass,
        // but eleven (33 bytes) are rejected.
        if (this.label.isEmpty() || this.label.getBytes(StandardCharsets.UTF_8).length > 32
                || this.label.contains(";") || this.label.contains("="))
            throw new IllegalArgumentException("名称需为 1–32 UTF-8 字节，不能包含 ; 或 =");
        this.iccid = validate(iccid, "[0-9]{20}", "ICCID 需 20 位数字");
        this.imsi = validate(imsi, "[0-9]{15}", "IMSI 需 15 位数字");
        // Ki and OPc are stored in upper case, so "0a…" and "0A…" produce equal field values.
        this.ki = validate(ki, "[0-9A-Fa-f]{32}", "Ki 需 32 位 HEX").toUpperCase(Locale.ROOT);
        this.opc = validate(opc, "[0-9A-Fa-f]{32}", "OPc 需 32 位 HEX").toUpperCase(Locale.ROOT);
        String requestedSmsp = smsp == null ? "" : smsp.trim();
        // Only one leading "+" is removed, so "+8613800" becomes "8613800", while "++86" then
        // fails the digit check.
        if (requestedSmsp.startsWith("+")) requestedSmsp = requestedSmsp.substring(1);
        // An empty SMSP is allowed and is stored as "".
        if (!requestedSmsp.isEmpty() && !requestedSmsp.matches("[0-9]{1,15}"))
            throw new IllegalArgumentException("SMSP 需 1–15 位数字（不含 +）");
        this.smsp = requestedSmsp;
        this.r1r5 = validateR1R5(r1r5);
    }

    public static String validateR1R5(String value) {
        // A null or blank value falls back to DEFAULT_R1R5. The value is upper-cased before
        // comparison, so "20132f495b" is accepted as ALT_R1R5.
        String normalized = value == null || value.trim().isEmpty()
                ? DEFAULT_R1R5 : value.trim().toUpperCase(Locale.ROOT);
        if (!DEFAULT_R1R5.equals(normalized) && !ALT_R1R5.equals(normalized))
            throw new IllegalArgumentException("R1R5 只能选择 4000204060 或 20132F495B");
        return normalized;
    }

    private static String validate(String value, String pattern, String message) {
        // Null is treated as "" and so fails every pattern used here. Surrounding whitespace is
        // trimmed before matching.
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches(pattern)) throw new IllegalArgumentException(message);
        return normalized;
    }

    public String display() {
        // Relies on iccid always having 20 digits, so substring takes the last four, e.g. "…1234".
        return label + " · ICCID …" + iccid.substring(iccid.length() - 4);
    }
}
