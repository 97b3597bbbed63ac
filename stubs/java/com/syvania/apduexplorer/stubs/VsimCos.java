/*
 * Stand-in for the native vsimcos engine (libvsimcos) that NativeCos binds to, and, as a second
 * instance, for the SIM card behind OMAPI and Telephony. A small COS that keeps its own state:
 * profile slots, global network fields, the VKEY, the Terminal Profile, a pending proactive
 * command, the USIM file selection and a SIMTRACE v2 frame buffer. Every reply is computed from
 * that state: text commands answer KEY=VALUE; text, APDUs answer with data and an ISO status word.
 * The starting VKEY is DEFAULT_VKEY.
 */
package com.syvania.apduexplorer.stubs;

import com.syvania.apduexplorer.Hex;
import com.syvania.apduexplorer.VkeyCrypto;
import com.syvania.apduexplorer.VsimEnvelopeApdu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class VsimCos {
    public static final String VERSION = "V1.0.0";
    public static final String USIM_AID = "A0000000871002";
    public static final String DEFAULT_VKEY = "00112233445566778899AABBCCDDEEFF";
    /** Network fields in V1 TLV order: tag 0x08 is R1R5 ... tag 0x10 is HPPLMN. */
    static final String[] NETWORK = {"R1R5", "ACC", "AD", "PLMNWACT", "OPLMNWACT", "HPLMNWACT", "EHPLMN", "FPLMN", "HPPLMN"};
    /** Factory network defaults per R1R5, below the global and the profile's own values. */
    private static final Map<String, Map<String, String>> PRESETS = Map.of(
            "4000204060", Map.of("AD", "00000002", "HPPLMN", "05"),
            "20132F495B", Map.of("AD", "00000003", "HPPLMN", "0A"));
    private static final byte[] UST = Hex.decode("9E6B1C9C27000000");
    private static final String REFRESH = "D009810301010482028182";
    private static final String OK = "RESULT=OK;PERSISTED=0;";
    private static final int MF = 0x3F00, ADF = 0x7FFF, ICCID = 0x2FE2, IMSI = 0x6F07, EF_UST = 0x6F38,
            SPN = 0x6F46, SMSP = 0x6F42, MAX_FRAMES = 512;

    static final class Profile {
        String tag = "", iccid, imsi, ki, opc, smsp = "";
        final Map<String, String> fields = new TreeMap<>();
    }

    private final TreeMap<Integer, Profile> slots = new TreeMap<>();
    private final Map<String, String> global = new TreeMap<>();
    private final String sn;
    private int slotCount = 16, active;
    private String vkey = DEFAULT_VKEY, tp, proactive;
    // File selection: current DF, selected EF, USIM application chosen, T=0 response waiting.
    private int df = MF, ef = -1;
    private boolean usim;
    private byte[] pending;
    // SIMTRACE v2: the card's RAM buffer of 40-byte frames and the one sent but not yet acked.
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private byte[] inflight;
    private boolean tracing, auth;
    private String traceChannel = "NONE";
    private int session, seq, apduNumber, dropped;

    public VsimCos(String sn) { this.sn = sn; }

    /** A card whose slot-1 profile, active, comes from a properties file (see stubs/resources). */
    public static VsimCos card(Properties p) {
        VsimCos cos = new VsimCos(p.getProperty("sn"));
        String add = cos.command("OP=WRITE.PROFILE.ADD;SLOT=1;TAG_UTF8HEX="
                + Hex.encode(p.getProperty("tag").getBytes(StandardCharsets.UTF_8)) + ";ICCID=" + p.getProperty("iccid")
                + ";IMSI=" + p.getProperty("imsi") + ";KI=" + p.getProperty("ki") + ";OPC=" + p.getProperty("opc")
                + ";SMSP=" + p.getProperty("smsp") + ";R1R5=" + p.getProperty("r1r5") + ";", true);
        if (!add.contains("ADDED=1")) throw new IllegalArgumentException("SIM 数据文件无效：" + add);
        cos.command("OP=ACTION.PROFILE.ACTIVATE;SLOT=1;", true);
        cos.proactive = null;
        return cos;
    }

    public synchronized String init() { return "READY;COS=" + VERSION + ";"; }

    public synchronized String status() {
        return "READY;COS=" + VERSION + ";SLOTS=" + slotCount + ";PROFILES=" + slots.size() + ";ACTIVE=" + active
                + ";TRACE=" + (tracing ? "ON" : "OFF") + ";";
    }

    public synchronized String terminalProfile(String hex) {
        String clean = hex == null ? "" : hex.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (!clean.matches("(?:[0-9A-F]{2}){1,32}")) return "ERROR=BAD_TP;";
        tp = clean;
        return "RESULT=OK;TP_LEN=" + clean.length() / 2 + ";";
    }

    public synchronized String fetch() { return "PROACTIVE=" + (proactive == null ? "NONE" : proactive) + ";"; }

    public synchronized String terminalResponse(String hex) {
        if (proactive == null) return "ERROR=NO_PROACTIVE_COMMAND;";
        if (hex == null || !hex.replaceAll("\\s+", "").matches("(?:[0-9A-Fa-f]{2})+")) return "ERROR=BAD_TR;";
        proactive = null;
        return "RESULT=OK;";
    }

    public synchronized String reset() {
        df = MF; ef = -1; usim = false; pending = null; auth = false;
        return "RESULT=OK;RESET=1;";
    }

    public synchronized String envelope(String hex) {
        byte[] data = Hex.decode(hex);
        if (data.length > 255) return "6700";
        byte[] apdu = new byte[5 + data.length];
        apdu[0] = (byte) 0x80; apdu[1] = (byte) 0xC2; apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return Hex.encode(transmit(apdu));
    }

    public synchronized String apdu(String hex) { return Hex.encode(transmit(Hex.decode(hex))); }

    /** A logical channel opened by AID: the USIM is selected on it, answering its FCP. */
    public synchronized byte[] openChannel(byte[] aid) {
        pending = null;
        if (!USIM_AID.equals(Hex.encode(aid)) || active == 0) return null;
        df = ADF; ef = -1; usim = true;
        return cat(fcp(ADF), sw(0x9000));
    }

    // ---------------------------------------------------------------- text commands

    public synchronized String command(String text, boolean confirmed) {
        if (text == null || !text.startsWith("OP=") || !text.endsWith(";")) return "ERROR=BAD_FORMAT;";
        Map<String, String> a = new LinkedHashMap<>();
        for (String part : text.substring(0, text.length() - 1).split(";", -1)) {
            int eq = part.indexOf('=');
            if (eq <= 0) return "ERROR=BAD_FORMAT;";
            a.put(part.substring(0, eq).toUpperCase(Locale.ROOT), part.substring(eq + 1));
        }
        String op = a.remove("OP").toUpperCase(Locale.ROOT);
        try {
            if (op.contains(".TRACE.")) return trace(op, a);
            if (op.startsWith("READ.")) return read(op, a);
            if (op.equals("SECURITY.VKEY.VERIFY")) {
                auth = vkey.equalsIgnoreCase(a.getOrDefault("KEY", ""));
                return "VKEY_VALID=" + (auth ? 1 : 0) + ";";
            }
            if (!confirmed) return "ERROR=CONFIRM_REQUIRED;";
            return write(op, a);
        } catch (IllegalArgumentException e) {
            return "ERROR=" + e.getMessage() + ";";
        }
    }

    private String read(String op, Map<String, String> a) {
        switch (op) {
            case "READ.SYSTEM.VERSION": return "COS=" + VERSION + ";CMD_API=1;";
            case "READ.SYSTEM.STATUS": return "STATE=READY;" + status().substring(6);
            case "READ.SYSTEM.TP": return tp == null ? "ERROR=NO_TP;" : "TP=" + tp + ";SOURCE=TERMINAL;TRUNCATED=0;";
            case "READ.SYSTEM.UST": return "UST=" + Hex.encode(UST) + ";";
            case "READ.SYSTEM.BASELINE.STATUS": return "BASELINE=NONE;";
            case "READ.SN": return sn == null ? "ERROR=NO_SN;" : "SN=" + sn + ";";
            case "READ.BIP.STATUS":
                return "BIP=OFF;CHANNEL=CLOSED;HOST=" + (global.containsKey("BIP_HOST") ? bipHost() : "NONE") + ";";
            case "READ.PROFILE.ACTIVE": return active == 0 ? "ACTIVE=0;" : "ACTIVE=" + active + ";TAG=" + slots.get(active).tag + ";";
            case "READ.PROFILE.LIST": {
                StringBuilder s = new StringBuilder("COUNT=" + slots.size() + ";ACTIVE=" + active + ";");
                for (Map.Entry<Integer, Profile> e : slots.entrySet())
                    s.append(String.format(Locale.ROOT, "\nSLOT=%02d;TAG=%s;ICCID=%s;", e.getKey(), e.getValue().tag, e.getValue().iccid));
                return s.toString();
            }
            case "READ.PROFILE": {
                int n = slot(a);
                Profile p = slots.get(n);
                if (p == null) return "SLOT=" + n + ";EMPTY=1;";
                return "SLOT=" + n + ";EMPTY=0;TAG=" + p.tag + ";ICCID=" + p.iccid + ";IMSI=" + p.imsi
                        + ";ACTIVE=" + (n == active ? 1 : 0) + ";R1R5=" + p.fields.get("R1R5") + ";";
            }
            case "READ.GLOBAL": {
                StringBuilder s = new StringBuilder("FIELDS=" + global.size() + ";");
                global.forEach((k, v) -> s.append(k).append('=').append(v).append(';'));
                return s.toString();
            }
            case "READ.GLOBAL.FIELD": return field(a.get("FIELD"), null);
            case "READ.PROFILE.FIELD": {
                return field(a.get("FIELD"), profile(a));
            }
            case "READ.PRESET": {
                Map<String, String> preset = preset(a.get("R1R5"));
                StringBuilder s = new StringBuilder("PRESET=" + a.get("R1R5") + ";");
                new TreeMap<>(preset).forEach((k, v) -> s.append(k).append('=').append(v).append(';'));
                return s.toString();
            }
            case "READ.PRESET.FIELD": {
                String value = preset(a.get("R1R5")).get(a.get("FIELD"));
                return value == null ? "ERROR=FIELD_NOT_SET;" : "FIELD=" + a.get("FIELD") + ";VALUE=" + value + ";SOURCE=PRESET;";
            }
            default: return "ERROR=UNKNOWN_OP;";
        }
    }

    /** A field read: the profile's own value, else the global one, else the R1R5 preset's. */
    private String field(String name, Profile p) {
        if ("BIP_HOST".equals(name) || "BIP_PORT".equals(name)) {
            if (!global.containsKey(name)) return "ERROR=FIELD_NOT_SET;";
            String other = name.equals("BIP_HOST") ? "BIP_PORT" : "BIP_HOST";
            return "FIELD=" + name + ";VALUE=" + global.get(name) + ";\nFIELD=" + other + ";VALUE=" + global.get(other) + ";";
        }
        String value = null, source = "PROFILE";
        if (p != null) value = !"SMSP".equals(name) ? p.fields.get(name) : p.smsp.isEmpty() ? null : swappedBcd(p.smsp);
        if (value == null) { value = global.get(name); source = "GLOBAL"; }
        if (value == null && p != null) { value = preset(p.fields.get("R1R5")).get(name); source = "PRESET"; }
        return value == null ? "ERROR=FIELD_NOT_SET;" : "FIELD=" + name + ";VALUE=" + value + ";SOURCE=" + source + ";";
    }

    private static Map<String, String> preset(String r1r5) {
        Map<String, String> preset = PRESETS.get(r1r5 == null ? "" : r1r5.toUpperCase(Locale.ROOT));
        if (preset == null) throw new IllegalArgumentException("UNKNOWN_PRESET");
        return preset;
    }

    private String write(String op, Map<String, String> a) {
        switch (op) {
            case "WRITE.PROFILE.ADD": {
                int n = "AUTO".equals(a.get("SLOT")) ? freeSlot() : slot(a);
                if (slots.containsKey(n)) throw new IllegalArgumentException("SLOT_OCCUPIED");
                boolean enc = "VKEY".equals(a.get("ENC"));
                Profile p = new Profile();
                p.iccid = check(a.get("ICCID"), "[0-9]{20}", "BAD_ICCID");
                p.imsi = check(a.get("IMSI"), "[0-9]{15}", "BAD_IMSI");
                p.ki = key(check(a.get("KI"), "[0-9A-Fa-f]{32}", "BAD_KI"), enc);
                p.opc = key(check(a.get("OPC"), "[0-9A-Fa-f]{32}", "BAD_OPC"), enc);
                p.smsp = check(a.getOrDefault("SMSP", ""), "[0-9]{0,15}", "BAD_SMSP");
                p.fields.put("R1R5", check(a.getOrDefault("R1R5", "4000204060").toUpperCase(Locale.ROOT), "4000204060|20132F495B", "BAD_R1R5"));
                if (a.containsKey("TAG_UTF8HEX")) p.tag = tag(a.get("TAG_UTF8HEX"));
                slots.put(n, p);
                return "PERSISTED=1;ADDED=1;SLOT=" + n + ";";
            }
            case "WRITE.PROFILE.UPDATE": {
                Profile p = profile(a);
                if (a.containsKey("TAG_UTF8HEX")) p.tag = tag(a.get("TAG_UTF8HEX"));
                network(a, p.fields);
                return "PERSISTED=1;UPDATED=1;";
            }
            case "ACTION.PROFILE.ACTIVATE": activate(slot(a)); return "PERSISTED=1;ACTIVE=" + active + ";";
            case "ACTION.PROFILE.DELETE": {
                int n = slot(a);
                delete(n);
                return "PERSISTED=1;DELETED=1;";
            }
            case "WRITE.GLOBAL.UPDATE": network(a, global); return "PERSISTED=1;GLOBAL=UPDATED;";
            case "WRITE.SYSTEM.CONFIG": {
                int count = Integer.parseInt(check(a.get("SLOTS"), "8|16", "BAD_SLOTS"));
                if (!slots.isEmpty() && slots.lastKey() > count) throw new IllegalArgumentException("SLOTS_IN_USE");
                slotCount = count;
                return "PERSISTED=1;SLOTS=" + count + ";";
            }
            case "SECURITY.VKEY.CHANGE":
                if (!vkey.equalsIgnoreCase(a.getOrDefault("OLD", ""))) return "ERROR=VKEY_MISMATCH;";
                vkey = check(a.get("NEW"), "[0-9A-Fa-f]{32}", "BAD_VKEY").toUpperCase(Locale.ROOT);
                return "PERSISTED=1;VKEY=UPDATED;";
            case "WRITE.BIP.CONFIG": {
                String[] octets = check(a.get("HOST"), "[0-9]{1,3}(\\.[0-9]{1,3}){3}", "BAD_HOST").split("\\.");
                StringBuilder host = new StringBuilder();
                for (String octet : octets) {
                    if (Integer.parseInt(octet) > 255) throw new IllegalArgumentException("BAD_HOST");
                    host.append(String.format(Locale.ROOT, "%02X", Integer.parseInt(octet)));
                }
                int port = Integer.parseInt(check(a.get("PORT"), "[0-9]{1,5}", "BAD_PORT"));
                if (port < 1 || port > 65535) throw new IllegalArgumentException("BAD_PORT");
                global.put("BIP_HOST", host.toString());
                global.put("BIP_PORT", String.format(Locale.ROOT, "%04X", port));
                return "PERSISTED=1;BIP=CONFIGURED;";
            }
            default: return "ERROR=UNKNOWN_OP;";
        }
    }

    private static void network(Map<String, String> a, Map<String, String> into) {
        boolean any = false;
        for (String name : NETWORK) {
            String value = a.get(name);
            if (value == null) continue;
            any = true;
            if (value.equals("DEFAULT") || value.equals("INHERIT")) into.remove(name);
            else into.put(name, check(value.toUpperCase(Locale.ROOT), "(?:[0-9A-F]{2}){1,80}", "BAD_" + name));
        }
        if (!any && !a.containsKey("TAG_UTF8HEX")) throw new IllegalArgumentException("NO_FIELD");
    }

    private void activate(int n) {
        if (!slots.containsKey(n)) throw new IllegalArgumentException("SLOT_EMPTY");
        active = n;
        proactive = REFRESH;
        df = MF; ef = -1; usim = false; pending = null;
    }

    private void delete(int n) {
        if (!slots.containsKey(n)) throw new IllegalArgumentException("SLOT_EMPTY");
        if (n == active) throw new IllegalArgumentException("PROFILE_ACTIVE");
        slots.remove(n);
    }

    private Profile profile(Map<String, String> a) {
        Profile p = slots.get(slot(a));
        if (p == null) throw new IllegalArgumentException("SLOT_EMPTY");
        return p;
    }

    private int slot(Map<String, String> a) {
        String v = a.getOrDefault("SLOT", "");
        int n = v.matches("[0-9]{1,2}") ? Integer.parseInt(v) : -1;
        if (n < 1 || n > slotCount) throw new IllegalArgumentException("BAD_SLOT");
        return n;
    }

    private int freeSlot() {
        for (int n = 1; n <= slotCount; n++) if (!slots.containsKey(n)) return n;
        throw new IllegalArgumentException("NO_FREE_SLOT");
    }

    private static String check(String value, String pattern, String error) {
        if (value == null || !value.matches(pattern)) throw new IllegalArgumentException(error);
        return value;
    }

    private static String tag(String hex) {
        String tag = new String(Hex.decode(check(hex, "(?:[0-9A-Fa-f]{2}){1,32}", "BAD_TAG")), StandardCharsets.UTF_8);
        if (tag.matches(".*[;=\\p{Cntrl}].*") || tag.trim().isEmpty()) throw new IllegalArgumentException("BAD_TAG");
        return tag;
    }

    /** Ki and OPc arrive in clear, or AES-128-ECB encrypted with the card's VKEY. */
    private String key(String hex, boolean encrypted) {
        if (!encrypted) return hex.toUpperCase(Locale.ROOT);
        try {
            return VkeyCrypto.process(vkey, hex, false);
        } catch (Exception e) {
            throw new IllegalArgumentException("VKEY_DECRYPT");
        }
    }

    private String bipHost() {
        String h = global.get("BIP_HOST");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i += 2) s.append(i == 0 ? "" : ".").append(Integer.parseInt(h.substring(i, i + 2), 16));
        return s.append(";PORT=").append(Integer.parseInt(global.get("BIP_PORT"), 16)).toString();
    }

    // ---------------------------------------------------------------- SIMTRACE v2

    private String trace(String op, Map<String, String> a) {
        switch (op) {
            case "READ.TRACE.STATUS":
                return "TRACE=" + (tracing ? "ON" : "OFF") + ";COUNT=" + frames.size() + ";INFLIGHT=" + (inflight == null ? 0 : 1)
                        + ";CHANNEL=" + traceChannel + ";AUTH=" + (auth ? 1 : 0) + ";SESSION=" + session + ";";
            case "READ.TRACE.STATS":
                return "COUNT=" + frames.size() + ";SEQ=" + seq + ";DROPPED=" + dropped + ";APDU=" + apduNumber + ";";
            default: break;
        }
        if (!auth) return "ERROR=AUTH_REQUIRED;";
        switch (op) {
            case "ACTION.TRACE.CLEAR":
                if (!"YES".equals(a.get("CONFIRM"))) return "ERROR=CONFIRM_REQUIRED;";
                frames.clear(); inflight = null; tracing = false; session = seq = apduNumber = dropped = 0;
                return OK;
            case "WRITE.TRACE.CONFIG":
                check(a.get("MODE"), "APK_ONLY", "BAD_MODE");
                traceChannel = "APK";
                return OK;
            case "ACTION.TRACE.START": {
                int n = Integer.parseInt(check(a.get("SESSION"), "[0-9]{1,5}", "BAD_SESSION"));
                if (n < 1 || n > 0xFFFF || tracing || !"APK".equals(traceChannel)) return "ERROR=TRACE_NOT_READY;";
                session = n; tracing = true;
                return OK;
            }
            case "ACTION.TRACE.STOP": tracing = false; return OK;
            case "READ.TRACE.FRAME":
                if (inflight == null) inflight = frames.poll();
                return inflight == null ? "EMPTY=1;" : "FRAMEHEX=" + Hex.encode(inflight) + ";";
            case "ACTION.TRACE.ACK": {
                if (inflight == null || !String.valueOf(u16(inflight, 6)).equals(a.get("SEQ"))) return "ERROR=SEQ_MISMATCH;";
                inflight = null;
                return OK;
            }
            default: return "ERROR=UNKNOWN_OP;";
        }
    }

    /** Command, response data and status word, each cut into 21-byte fragments of 40-byte frames. */
    private void record(byte[] command, byte[] response) {
        apduNumber = apduNumber % 0xFFFF + 1;
        fragments(1, command);
        if (response.length > 2) fragments(2, Arrays.copyOf(response, response.length - 2));
        fragments(3, Arrays.copyOfRange(response, response.length - 2, response.length));
    }

    private void fragments(int direction, byte[] data) {
        for (int offset = 0; offset < data.length; offset += 21) {
            int len = Math.min(21, data.length - offset);
            seq = seq % 0xFFFF + 1;
            byte[] f = new byte[40];
            f[0] = 'V'; f[1] = 'T'; f[2] = 2; f[3] = 40;
            put16(f, 4, session); put16(f, 6, seq); put16(f, 8, apduNumber);
            f[10] = (byte) direction; f[11] = (byte) (offset + len == data.length ? 1 : 0);
            put16(f, 12, offset); put16(f, 14, data.length); f[16] = (byte) len;
            System.arraycopy(data, offset, f, 17, len);
            put16(f, 38, crc(f));
            if (frames.size() >= MAX_FRAMES) dropped++; else frames.add(f);
        }
    }

    private static void put16(byte[] b, int at, int v) { b[at] = (byte) v; b[at + 1] = (byte) (v >> 8); }
    private static int u16(byte[] b, int at) { return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8; }
    private static int crc(byte[] b) {
        int c = 0xFFFF;
        for (int i = 0; i < 38; i++) {
            c ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) c = ((c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1) & 0xFFFF;
        }
        return c;
    }

    // ---------------------------------------------------------------- ISO 7816 APDUs

    public synchronized byte[] transmit(byte[] apdu) {
        byte[] response = process(apdu);
        boolean management = apdu.length > 1 && (apdu[0] & 0xF0) == 0x80 && (apdu[1] & 0xFF) == 0xE2;
        if (tracing && !management && apdu.length >= 4) record(apdu, response);
        return response;
    }

    private byte[] process(byte[] a) {
        if (a == null || a.length < 4) return sw(0x6700);
        int cla = a[0] & 0xFF, ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
        int lc = a.length > 5 ? a[4] & 0xFF : 0;
        if (a.length > 5 && a.length != 5 + lc && a.length != 6 + lc) return sw(0x6700);
        byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, 5 + lc) : new byte[0];
        int le = a.length == 5 ? a[4] & 0xFF : a.length == 6 + lc ? a[5 + lc] & 0xFF : -1;
        if (ins != 0xC0) pending = null;
        if ((cla & 0xF0) == 0x80 && ins == 0xE2)
            return cat(command(new String(data, StandardCharsets.US_ASCII), false).getBytes(StandardCharsets.UTF_8), sw(0x9000));
        if ((cla & 0xF0) == 0x80 && ins == 0xC2) return v1(a);
        if ((cla & 0xF0) != 0x00 && !((cla & 0xF0) == 0x80 && (ins == 0xC0 || ins == 0xF2))) return sw(0x6E00);
        switch (ins) {
            case 0xA4: return select(p1, p2, data, le);
            case 0xF2: return cat(fcp(df), sw(0x9000));
            case 0xC0: {
                if (pending == null) return sw(0x6985);
                return give(pending, le);
            }
            case 0xB0: {
                byte[] body = content(ef);
                if (body == null || ef == SMSP) return sw(0x6986);
                int offset = (p1 << 8) | p2;
                if ((p1 & 0x80) != 0 || offset >= body.length) return sw(0x6B00);
                return give(Arrays.copyOfRange(body, offset, body.length), le < 0 ? 0 : le);
            }
            case 0xB2: {
                if (ef != SMSP) return sw(0x6981);
                if (p2 != 0x04) return sw(0x6A86);
                if (p1 != 1) return sw(0x6A83);
                return give(content(SMSP), le < 0 ? 0 : le);
            }
            default: return sw(0x6D00);
        }
    }

    /** Exact Le gives the data; a shorter Le gives part and 61xx; a longer Le gives 6Cxx. */
    private byte[] give(byte[] body, int le) {
        int want = le == 0 ? 256 : le;
        if (want > body.length) return sw(0x6C00 | body.length);
        pending = want < body.length ? Arrays.copyOfRange(body, want, body.length) : null;
        return cat(Arrays.copyOf(body, want), sw(pending == null ? 0x9000 : 0x6100 | pending.length));
    }

    private byte[] select(int p1, int p2, byte[] data, int le) {
        int target;
        if (p1 == 0x04) {
            if (!USIM_AID.equals(Hex.encode(data)) || active == 0) return sw(0x6A82);
            df = ADF; ef = -1; usim = true; target = ADF;
        } else if (p1 == 0x00 && data.length == 2) {
            target = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (target == MF) { df = MF; ef = -1; }
            else if (active != 0 && (target == ICCID || (df == ADF || usim) && target != ADF && content(target) != null)) ef = target;
            else return sw(0x6A82);
        } else return sw(0x6A86);
        if (p2 == 0x0C) return sw(0x9000);
        byte[] fcp = fcp(target);
        if (le >= 0) return give(fcp, le);
        pending = fcp;
        return sw(0x6100 | fcp.length);
    }

    private byte[] fcp(int fid) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        byte[] body = fid == MF || fid == ADF ? null : content(fid);
        if (body == null) t.writeBytes(new byte[] {(byte) 0x82, 2, 0x78, 0x21});
        else if (fid == SMSP) t.writeBytes(new byte[] {(byte) 0x82, 5, 0x42, 0x21, 0, (byte) body.length, 1});
        else t.writeBytes(new byte[] {(byte) 0x82, 2, 0x41, 0x21});
        t.writeBytes(new byte[] {(byte) 0x83, 2, (byte) (fid >> 8), (byte) fid});
        if (fid == ADF) { t.write(0x84); t.write(7); t.writeBytes(Hex.decode(USIM_AID)); }
        if (body != null) t.writeBytes(new byte[] {(byte) 0x80, 2, 0, (byte) body.length});
        t.writeBytes(new byte[] {(byte) 0x8A, 1, 5});
        return cat(new byte[] {0x62, (byte) t.size()}, t.toByteArray());
    }

    /** The EF contents, built from the active profile; null for no such file. */
    private byte[] content(int fid) {
        Profile p = slots.get(active);
        if (p == null) return null;
        switch (fid) {
            case ICCID: return Hex.decode(swappedBcd(p.iccid));
            case IMSI: return Hex.decode("08" + swappedBcd("9" + p.imsi));
            case EF_UST: return UST.clone();
            case SPN: {
                byte[] spn = new byte[17];
                Arrays.fill(spn, (byte) 0xFF);
                spn[0] = 1;
                byte[] name = p.tag.matches("[A-Za-z0-9 ]{0,16}") ? p.tag.getBytes(StandardCharsets.US_ASCII)
                        : cat(new byte[] {(byte) 0x80}, p.tag.getBytes(StandardCharsets.UTF_16BE));
                System.arraycopy(name, 0, spn, 1, Math.min(16, name.length));
                return spn;
            }
            case SMSP: {
                byte[] record = new byte[28];
                Arrays.fill(record, (byte) 0xFF);
                if (!p.smsp.isEmpty()) {
                    byte[] digits = Hex.decode(swappedBcd(p.smsp));
                    record[13] = (byte) (digits.length + 1);
                    record[14] = (byte) 0x91;
                    System.arraycopy(digits, 0, record, 15, digits.length);
                }
                return record;
            }
            default: return null;
        }
    }

    /** Semi-octets, low nibble first, padded with F: "123" gives 21F3. */
    static String swappedBcd(String digits) {
        StringBuilder s = new StringBuilder();
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) s.append(padded.charAt(i + 1)).append(padded.charAt(i));
        return s.toString();
    }

    // ---------------------------------------------------------------- V1 frames in an ENVELOPE

    private byte[] v1(byte[] apdu) {
        byte[] f;
        try { f = VsimEnvelopeApdu.unwrap(apdu); } catch (IllegalArgumentException e) { return sw(0x6A80); }
        int flags = f[3] & 0xFF, opcode = f[4] & 0xFF, slot = f[5] & 0xFF;
        Map<Integer, byte[]> tlv = new LinkedHashMap<>();
        for (int at = 8; at < f.length; at += 2 + (f[at + 1] & 0xFF))
            tlv.put(f[at] & 0xFF, Arrays.copyOfRange(f, at + 2, at + 2 + (f[at + 1] & 0xFF)));
        try {
            switch (opcode) {
                case 0x10: { // PROFILE_ADD
                    int n = slot == 0 ? freeSlot() : slot;
                    if (n > slotCount) return sw(0x6A86);
                    if (slots.containsKey(n)) return sw(0x6A89);
                    Profile p = new Profile();
                    p.fields.put("R1R5", "4000204060");
                    if (!profileTlv(p, tlv, flags) || p.iccid == null || p.imsi == null || p.ki == null || p.opc == null) return sw(0x6A80);
                    slots.put(n, p);
                    return sw(0x9000);
                }
                case 0x11: { // PROFILE_UPDATE
                    Profile p = slots.get(slot);
                    if (p == null) return sw(0x6A88);
                    return sw(profileTlv(p, tlv, flags) ? 0x9000 : 0x6A80);
                }
                case 0x12: activate(slot); return sw(0x9000);
                case 0x13: delete(slot); return sw(0x9000);
                case 0x20: { // GLOBAL_UPDATE
                    if (slot != 0) return sw(0x6A86);
                    for (Map.Entry<Integer, byte[]> e : tlv.entrySet()) {
                        if (e.getKey() < 0x08 || e.getKey() > 0x10) return sw(0x6A80);
                        global.put(NETWORK[e.getKey() - 0x08], Hex.encode(e.getValue()));
                    }
                    return sw(0x9000);
                }
                case 0x14: case 0x21: { // PROFILE_QUERY, GLOBAL_QUERY
                    int tag = tlv.isEmpty() ? 0 : tlv.keySet().iterator().next();
                    if (tag < 0x08 || tag > 0x10 || (opcode == 0x21) != (slot == 0)) return sw(0x6A80);
                    String name = NETWORK[tag - 0x08];
                    Profile p = slots.get(slot);
                    if (opcode == 0x14 && p == null) return sw(0x6A88);
                    boolean own = p != null && p.fields.containsKey(name);
                    String value = own ? p.fields.get(name) : global.get(name);
                    if (value == null) return sw(0x6A88);
                    byte[] v = Hex.decode(value);
                    byte[] body = opcode == 0x14 ? cat(cat(new byte[] {(byte) tag, (byte) v.length}, v), new byte[] {0x26, 1, (byte) (own ? 1 : 0)})
                            : cat(new byte[] {(byte) tag, (byte) v.length}, v);
                    return cat(cat(new byte[] {'V', 'S', 2, 0, (byte) opcode, (byte) slot, (byte) (body.length >> 8), (byte) body.length}, body), sw(0x9000));
                }
                default: return sw(0x6A81);
            }
        } catch (IllegalArgumentException e) {
            return sw(e.getMessage().equals("PROFILE_ACTIVE") ? 0x6985 : 0x6A88);
        }
    }

    /** Applies profile TLVs; false for a malformed value. */
    private boolean profileTlv(Profile p, Map<Integer, byte[]> tlv, int flags) {
        for (Map.Entry<Integer, byte[]> e : tlv.entrySet()) {
            int tag = e.getKey();
            byte[] v = e.getValue();
            if (tag == 0x01) p.tag = new String(v, StandardCharsets.UTF_8);
            else if (tag == 0x02 && v.length == 10) p.iccid = Hex.encode(v);
            else if (tag == 0x03 && v.length == 9 && v[0] == 15) p.imsi = Hex.encode(v).substring(2, 17);
            else if ((tag == 0x04 || tag == 0x05) && v.length == 16) {
                String key = key(Hex.encode(v), (flags & 1) != 0);
                if (tag == 0x04) p.ki = key; else p.opc = key;
            } else if (tag == 0x07) p.smsp = new String(v, StandardCharsets.UTF_8).replace("+", "");
            else if (tag >= 0x08 && tag <= 0x10) p.fields.put(NETWORK[tag - 0x08], Hex.encode(v));
            else return false;
        }
        return (p.iccid == null || p.iccid.matches("[0-9]{20}")) && (p.imsi == null || p.imsi.matches("[0-9]{15}"));
    }

    private static byte[] sw(int sw) { return new byte[] {(byte) (sw >> 8), (byte) sw}; }
    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
