/*
 * The lab's single screen, built in code: connection, raw APDU, COS console and command builders,
 * VKEY crypto, STK, profile vault, SIM files, SIMTRACE and V1 frames. On create it starts CosService
 * in the foreground and binds it, and hands the bound service to a LocalCosTransport. Card and COS
 * work runs on one background thread, because CosService refuses to block the main thread; results
 * come back on the main thread. The profile fields are shared by the builders, the vault and V1.
 */
package com.syvania.apduexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds every control in onCreate as children of one vertical page, and each build method appends
 * its views when it is called, so the order of those calls is the order on screen. Handlers read
 * and validate the EditText fields on the main thread, then pass slow transport, vault or COS work
 * to async or run, which execute it on the single io thread and post the text back through the
 * main-looper handler. The transport chosen by discover, plus the route, reader and aid set by a
 * successful connect, are shared by the APDU, COS query, file, SIMTRACE and V1 actions through
 * channel and cardRoute. The radio list and vaultShown are rebuilt together so that a checked row
 * index maps back to its profile.
 */
public final class MainActivity extends Activity {
    /**
     * Default text of the AID field; showFile also compares the connected aid with it, ignoring
     * case, to decide whether the file is shown in a USIM context.
     */
    private static final String USIM_AID = "A0000000871002";
    /**
     * discover and cardRoute compare the selected string with these literals, and any other entry
     * maps to the local transport, so a renamed entry must be renamed there too.
     */
    private static final String[] ROUTES = {"本地 COS", "OMAPI", "Telephony", "调试 Sidecar"};
    /**
     * The selected name is passed unchanged as the operation argument of CosService.submit.
     */
    private static final String[] STK_OPERATIONS = {"TP", "ENVELOPE", "FETCH", "TR", "RESET", "STATUS"};
    /**
     * Index-aligned with V1_OPCODES, 15 entries each: buildFrame uses the spinner position of this
     * list to pick the opcode, so both arrays must keep the same order and length.
     */
    private static final String[] V1_NAMES = {"PROFILE_ADD", "PROFILE_UPDATE", "PROFILE_ACTIVATE",
            "PROFILE_DELETE", "PROFILE_QUERY", "GLOBAL_UPDATE", "GLOBAL_QUERY", "SYSTEM_SET",
            "SYSTEM_FACTORY_RESET", "VKEY_VERIFY", "BIP_SESSION_READ", "PIN_STATUS", "PIN_VERIFY",
            "PIN_ENABLE", "PIN_DISABLE"};
    private static final int[] V1_OPCODES = {VsimPrivateV1.PROFILE_ADD, VsimPrivateV1.PROFILE_UPDATE,
            VsimPrivateV1.PROFILE_ACTIVATE, VsimPrivateV1.PROFILE_DELETE, VsimPrivateV1.PROFILE_QUERY,
            VsimPrivateV1.GLOBAL_UPDATE, VsimPrivateV1.GLOBAL_QUERY, VsimPrivateV1.SYSTEM_SET,
            VsimPrivateV1.SYSTEM_FACTORY_RESET, VsimPrivateV1.VKEY_VERIFY, VsimPrivateV1.BIP_SESSION_READ,
            VsimPrivateV1.PIN_STATUS, VsimPrivateV1.PIN_VERIFY, VsimPrivateV1.PIN_ENABLE, VsimPrivateV1.PIN_DISABLE};

    /**
     * A single worker serialises all background work in submission order, so one slow transmit
     * delays later vault listings and status reads.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created once and reused across discoveries: it is the transport for the first route and
     * receives the bound CosService in onServiceConnected.
     */
    private final LocalCosTransport local = new LocalCosTransport();
    private CosService cos;
    /** The transport of the route chosen by 发现; route, reader and aid describe the open channel. */
    private ApduTransport transport;
    /**
     * transportRoute is set by discover; route, reader and aid are set only when connect succeeds
     * and are cleared by discover and disconnect, so cardRoute is false until a channel is opened.
     */
    private String transportRoute = "", route = "", reader = "", aid = "";
    private LinearLayout page;
    private TextView cosStatus, connection, apduResult, cosResult, builderResult, cryptoResult, stkResult,
            vaultResult, fileResult, traceVkeyState, traceResult, traceStatus, tracePerformance, traceLog, v1Result;
    private Spinner routes, readerList, presets, networkFields, stkOperations, files, v1Operations;
    private EditText aidField, apduHex, command, tag, iccid, imsi, ki, opc, smsp, r1r5, slot, vkey, newVkey,
            slotCount, networkValue, bipEndpoint, stkHex, search;
    private CheckBox reveal, selfTest, lowLatency, v1VkeyFlag;
    private RadioGroup vaultList;
    /**
     * Holds exactly the profiles whose radio rows are in vaultList, in the same order.
     */
    private List<VaultProfile> vaultShown = new ArrayList<>();
    /**
     * Kept so that toggling the reveal box can re-render the last read without reading the card
     * again.
     */
    private SimFileReader.Result lastFile;
    /**
     * Snapshot of the last successful buildFrame; sendFrame copies these into locals before the
     * background transmit.
     */
    private byte[] v1Envelope;
    private int v1Opcode, v1Slot, v1Tag;
    /**
     * Starts at -1 so that the first poll that reads any other revision fills the log.
     */
    private long traceRevision = -1;

    private final ServiceConnection cosConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works for a binder returned in the same process. cos is set before the
            // transport gets it, and the status is then read on the io thread through run.
            cos = ((CosService.LocalBinder) binder).service();
            local.setService(cos);
            run(cosStatus, () -> "COS 状态：" + local.status());
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // Clearing cos makes submit, STK and slot actions report that the service is not
            // connected instead of calling a stale instance.
            cos = null;
            local.setService(null);
            cosStatus.setText("COS 状态：服务已断开");
        }
    };

    /** Refreshes the SIMTRACE status and performance, and the live log when its revision changed. */
    private final Runnable tracePoll = new Runnable() {
        // Reads the service's static status fields every 500 ms while the activity is started; the
        // log snapshot is copied only when the revision changes, which avoids resetting a long
        // text on every tick.
        @Override public void run() {
            traceStatus.setText("状态：" + SimtraceV2Service.status);
            tracePerformance.setText("性能：" + SimtraceV2Service.performance);
            long revision = SimtraceV2LiveLog.revision();
            if (revision != traceRevision) { traceRevision = revision; traceLog.setText(SimtraceV2LiveLog.snapshot()); }
            main.postDelayed(this, 500);
        }
    };

    /**
     * cosStatus is created first so it sits at the top. Every view field is built before the
     * service is bound, so onServiceConnected and the poll always find their TextViews.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        cosStatus = text("COS 状态：启动中…");
        buildConnection();
        buildApdu();
        buildCos();
        buildBuilders();
        buildCrypto();
        buildStk();
        buildVault();
        buildFiles();
        buildTrace();
        buildV1();
        Intent intent = new Intent(this, CosService.class);
        // The service is started in the foreground and then bound; starting it keeps it alive
        // after the unbind in onDestroy.
        startForegroundService(intent);
        bindService(intent, cosConnection, BIND_AUTO_CREATE);
    }

    /**
     * Polling runs only between onStart and onStop; onStop removes the pending repost so the
     * runnable stops rescheduling itself.
     */
    @Override protected void onStart() { super.onStart(); main.post(tracePoll); }
    @Override protected void onStop() { main.removeCallbacks(tracePoll); super.onStop(); }

    @Override protected void onDestroy() {
        // The current transport and the shared local transport are shut down separately, because
        // the current one may be an OMAPI, Telephony or debug transport. shutdownNow then drops
        // queued work.
        if (transport != null) transport.shutdown();
        local.shutdown();
        unbindService(cosConnection);
        io.shutdownNow();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- 连接

    private void buildConnection() {
        section("连接");
        routes = spinner(ROUTES);
        readerList = spinner(new Object[0]);
        aidField = input("AID", USIM_AID);
        row(button("发现", v -> discover()), button("连接", v -> connect()), button("断开", v -> disconnect()));
        connection = text("未连接");
    }

    /**
     * OMAPI, Telephony and the debug route get a new transport on every discovery, while any other
     * entry reuses local.
     */
    private void discover() {
        String chosen = (String) routes.getSelectedItem();
        ApduTransport next = chosen.equals("OMAPI") ? new OmapiTransport(this)
                : chosen.equals("Telephony") ? new TelephonyTransport(this)
                : chosen.equals("调试 Sidecar") ? new DebugBridgeTransport() : local;
        // The previous transport is released only when it differs from the new one; local only has
        // its channel closed, because the same instance is reused later.
        if (transport != null && transport != next) {
            if (transport == local) local.closeChannel(); else transport.shutdown();
        }
        transport = next;
        transportRoute = chosen;
        // Clears the connection state and the reader list at once, so a stale reader from the old
        // route cannot be connected while discovery runs.
        route = reader = aid = "";
        readerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new Object[0]));
        // The pairing line is used both as the success prefix and as the failure prefix passed to
        // async.
        String pairing = next instanceof DebugBridgeTransport
                ? "调试 Token：" + (DebugPairingToken.isPaired(this) ? "已配对" : "未配对") + "\n" : "";
        connection.setText("发现中…");
        async(connection, next::discover, found -> {
            readerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, found));
            String note = "";
            // Only card routes get an automatic reader choice from subscription and
            // carrier-privilege slots; when choice.index is negative nothing is selected, but the
            // reason is still shown.
            if (chosen.equals("OMAPI") || chosen.equals("Telephony")) {
                Set<Integer> carrier = new HashSet<>(), subscribed = new HashSet<>();
                subscriptionSlots(carrier, subscribed);
                OmapiReaderSelection.Choice choice = OmapiReaderSelection.choose(found, carrier, subscribed);
                if (choice.index >= 0) readerList.setSelection(choice.index);
                note = "\n" + (choice.index >= 0 ? "已选 " + found.get(choice.index).name + "：" : "") + choice.reason;
            }
            StringBuilder list = new StringBuilder();
            for (ApduTransport.ReaderInfo info : found) list.append('\n').append(info);
            connection.setText(pairing + "发现 " + found.size() + " 个 Reader：" + list + note);
        }, pairing);
    }

    /** Fills the slots with an active subscription, and those of them with carrier privileges. */
    private void subscriptionSlots(Set<Integer> carrier, Set<Integer> subscribed) {
        // Slots are added while iterating, so a SecurityException leaves whatever was collected
        // before it, and the chooser uses that partial set.
        try {
            List<SubscriptionInfo> active = getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
            TelephonyManager telephony = getSystemService(TelephonyManager.class);
            if (active != null) for (SubscriptionInfo info : active) {
                subscribed.add(info.getSimSlotIndex());
                TelephonyManager owner = telephony.createForSubscriptionId(info.getSubscriptionId());
                if (owner != null && owner.hasCarrierPrivileges()) carrier.add(info.getSimSlotIndex());
            }
        } catch (SecurityException ignored) {
            // Without phone-state access the choice falls back to the reader order.
        }
    }

    /**
     * Refuses a channel or reader change while SIMTRACE holds another route or reader.
     */
    private void connect() {
        ApduTransport.ReaderInfo chosen = (ApduTransport.ReaderInfo) readerList.getSelectedItem();
        if (transport == null || chosen == null) { connection.setText("请先发现 Reader"); return; }
        if (!SimtraceV2Service.allowsConnection(transportRoute, chosen.name)) {
            connection.setText("SIMTRACE 录制占用 " + SimtraceV2Service.activeRoute() + "，不能切换通道或 Reader");
            return;
        }
        // The transport and route name are captured before the background open, so a discover that
        // runs meanwhile does not change what is recorded on success.
        ApduTransport target = transport;
        String aidHex = text(aidField), routeName = transportRoute;
        connection.setText("连接中…");
        async(connection, () -> target.open(chosen.name, aidHex), select -> {
            route = routeName; reader = chosen.name; aid = aidHex;
            // The select response is shown only when it has at least two bytes, enough for a
            // status word.
            connection.setText("已连接 " + reader + "（" + route + "）"
                    + (select.length >= 2 ? "\n选择响应：" + Hex.spaced(select) + " · " + Apdu.status(select) : ""));
        }, "");
    }

    private void disconnect() {
        if (transport != null) transport.closeChannel();
        route = reader = aid = "";
        connection.setText("已断开");
    }

    /**
     * Returns null after writing the hint into out, so callers only need to return on null.
     */
    private ApduTransport channel(TextView out) {
        if (transport == null || !transport.isChannelOpen()) { out.setText("请先连接 Reader"); return null; }
        return transport;
    }

    private boolean cardRoute() { return route.equals("OMAPI") || route.equals("Telephony"); }

    // ---------------------------------------------------------------- APDU

    private void buildApdu() {
        section("APDU");
        apduHex = input("HEX APDU", "");
        button("发送 APDU", v -> sendApdu(), page);
        apduResult = text("");
    }

    /**
     * Validation errors are reported as a refusal. On OMAPI and Telephony routes the APDU must
     * also pass the read-only whitelist, while local and debug routes skip that check.
     */
    private void sendApdu() {
        ApduTransport target = channel(apduResult);
        if (target == null) return;
        byte[] apdu;
        try { apdu = Apdu.validate(text(apduHex), false); }
        catch (IllegalArgumentException e) { apduResult.setText("已拒绝：" + e.getMessage()); return; }
        if (cardRoute() && !ReadOnlyApduPolicy.isAllowed(apdu)) {
            apduResult.setText("已拒绝：该 APDU 不在卡通道诊断白名单内");
            return;
        }
        // Built once so that the direct path and the confirmed path send the same APDU through
        // run.
        Runnable send = () -> run(apduResult, () -> {
            byte[] response = target.transmit(apdu);
            return "SW：" + Apdu.status(response) + "\n数据：" + Apdu.responseData(response)
                    + "\n审计：" + Apdu.safeAuditLine(apdu, response);
        });
        // The INS byte is the second byte: for example 00 B0 00 00 00 gives 0xB0, and a
        // non-read-only INS such as 0xD6 would open the dialog "INS D6 …" before anything is sent.
        int ins = apdu[1] & 0xFF;
        if (Apdu.isReadOnly(ins)) send.run();
        else confirm(String.format(Locale.ROOT, "INS %02X 不是只读指令，确认发送？", ins), send);
    }

    // ---------------------------------------------------------------- COS 指令

    private void buildCos() {
        section("COS 指令");
        presets = spinner(CosCommandPresets.labels());
        command = input("COS 指令 OP=...;", "");
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null preset leaves whatever the user already typed in the command box.
                String preset = CosCommandPresets.commandAt(position);
                if (preset != null) command.setText(preset);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        row(button("发送指令", v -> sendCommand()), button("只读查询", v -> readOnlyQuery()));
        cosResult = text("");
    }

    /**
     * The operation name is parsed and checked for user access first, and either exception becomes
     * a refusal. Operations that need confirmation are submitted with confirmed true, and only
     * from the dialog.
     */
    private void sendCommand() {
        String text = text(command);
        String op;
        try {
            op = CosR4Protocol.operation(text);
            CosR4Protocol.checkUserAccessible(op);
        } catch (IllegalArgumentException | SecurityException e) {
            cosResult.setText("已拒绝：" + e.getMessage());
            return;
        }
        if (CosR4Protocol.requiresUserConfirmation(op)) confirm("确认执行 " + op + "？该指令会修改 COS 状态。", () -> submit(text, op, true));
        else submit(text, op, false);
    }

    private void submit(String text, String op, boolean confirmed) {
        if (cos == null) { cosResult.setText("COS 服务尚未连接"); return; }
        cosResult.setText("处理中…");
        // The reply text is decoded into a readable header, with a read or execute prefix chosen
        // by op; TP, BIP endpoint and field-value lines are appended only when the reply contains
        // them.
        cos.submit("COMMAND", text, confirmed, reply -> {
            StringBuilder s = new StringBuilder(CosR4Result.readable((CosR4Protocol.isRead(op) ? "读取 " : "执行 ") + op, reply))
                    .append('\n').append(reply);
            if (CosR4Result.value(reply, "TP") != null) s.append("\n\n").append(TpStandard.decodeReply(reply));
            String bip = CosR4Result.bipHostPort(reply);
            if (bip != null) s.append("\nBIP 服务器：").append(bip);
            String field = Fix02Commands.replyFieldValue(reply);
            if (field != null) s.append("\n字段值：").append(field);
            cosResult.setText(s.toString());
        });
    }

    /**
     * Sends through the open card channel, not the COS service. The version details are added only
     * when the trimmed command text equals CosVersionInfo.QUERY exactly.
     */
    private void readOnlyQuery() {
        ApduTransport target = channel(cosResult);
        if (target == null) return;
        String text = text(command);
        byte[] apdu;
        // Only a SecurityException from the builder is turned into a refusal here.
        try { apdu = ReadOnlyMgmtQuery.build(text); }
        catch (SecurityException e) { cosResult.setText("已拒绝：" + e.getMessage()); return; }
        run(cosResult, () -> {
            byte[] response = target.transmit(apdu);
            String body = "只读查询结果：\n" + ReadOnlyMgmtQuery.parseResponse(response);
            return CosVersionInfo.QUERY.equals(text) ? body + "\n" + CosVersionInfo.parse(response).displayText() : body;
        });
    }

    // ---------------------------------------------------------------- 指令构造

    private void buildBuilders() {
        section("指令构造（填入指令框，不发送）");
        tag = input("TAG / 名称", "");
        iccid = input("ICCID（20 位）", "");
        imsi = input("IMSI（15 位）", "");
        ki = input("Ki（32 HEX）", "");
        opc = input("OPc（32 HEX）", "");
        smsp = input("SMSP 短信中心", "");
        r1r5 = input("R1R5", VaultProfile.DEFAULT_R1R5);
        slot = input("卡槽（0–16）", "1");
        vkey = input("VKEY（32 HEX）", "");
        newVkey = input("新 VKEY（32 HEX）", "");
        slotCount = input("槽位数（8 或 16）", "16");
        networkFields = spinner(Fix02Commands.NETWORK_FIELDS);
        networkValue = input("网络字段值 HEX / DEFAULT", "");
        bipEndpoint = input("BIP 服务器 IPv4:端口", "");
        // Each builder only writes command text; nothing is sent until the COS command section is
        // used, and fill turns builder exceptions into an error message.
        row(button("VKEY 验证", v -> fill(builderResult, () -> Fix02Commands.vkeyVerify(text(vkey)))),
                button("VKEY 修改", v -> fill(builderResult, () -> Fix02Commands.vkeyChange(text(vkey), text(newVkey)))),
                button("设置槽位数", v -> fill(builderResult, () -> Fix02Commands.slots(number(slotCount, "槽位数")))));
        row(button("读取网络字段", v -> fill(builderResult, () ->
                        Fix02Commands.networkField(number(slot, "卡槽"), networkFields.getSelectedItemPosition()))),
                button("写入网络字段", v -> fill(builderResult, this::networkWrite)));
        // Action codes 1 to 4 map to activate, add, delete and update, in the order of these
        // buttons.
        row(button("激活 Profile", v -> fill(builderResult, () -> profileAction(1))),
                button("添加 Profile", v -> fill(builderResult, () -> profileAction(2))));
        row(button("删除 Profile", v -> fill(builderResult, () -> profileAction(3))),
                button("更新 Profile", v -> fill(builderResult, () -> profileAction(4))));
        row(button("BIP 配置", v -> fill(builderResult, () -> Fix02Commands.bipConfig(text(bipEndpoint)))),
                button("BIP 状态", v -> fill(builderResult, Fix02Commands::bipStatus)));
        builderResult = text("");
    }

    private String profileAction(int action) {
        return Fix02Commands.profileAction(action, number(slot, "卡槽"), text(tag), text(iccid), text(imsi),
                text(ki), text(opc), text(smsp), false, text(r1r5));
    }

    private String networkWrite() {
        int field = networkFields.getSelectedItemPosition();
        // Whitespace is removed and letters are uppercased, so " 12 ab " becomes "12AB". DEFAULT
        // and INHERIT skip both template checks below.
        String value = text(networkValue).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (!value.equals("DEFAULT") && !value.equals("INHERIT")) {
            // The spinner position is both the template field index and the index into
            // NETWORK_FIELDS for the error text.
            if (!NetworkReferenceTemplate.isValid(field, value))
                throw new IllegalArgumentException(Fix02Commands.NETWORK_FIELDS[field] + " 的长度或格式不符合参考模板");
            if (!NetworkReferenceTemplate.fitsCurrentEf(field, value))
                throw new IllegalArgumentException(Fix02Commands.NETWORK_FIELDS[field] + " 超出当前 EF 容量");
        }
        return Fix02Commands.networkWrite(number(slot, "卡槽"), field, value);
    }

    /**
     * Only IllegalArgumentException is caught, which also covers the message number builds for a
     * non-numeric slot.
     */
    private void fill(TextView out, Supplier<String> builder) {
        try {
            command.setText(builder.get());
            out.setText("已填入指令框，请在“COS 指令”中发送");
        } catch (IllegalArgumentException e) {
            out.setText("无法生成：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- VKEY 加解密

    private void buildCrypto() {
        section("VKEY 加解密（VKEY 与 Ki/OPc 取自上方字段）");
        row(button("加密 Ki/OPc", v -> crypt(true)), button("解密 Ki/OPc", v -> crypt(false)));
        button("生成加密添加指令", v -> fill(cryptoResult,
                () -> VkeyCrypto.buildStkCommand(text(iccid), text(imsi), text(ki), text(opc))), page);
        cryptoResult = text("");
    }

    private void crypt(boolean encrypt) {
        try {
            // Both values are processed before either field is written, so a failure on OPc leaves
            // Ki unchanged too. The output replaces the inputs, so pressing encrypt twice encrypts
            // twice.
            String k = VkeyCrypto.process(text(vkey), text(ki), encrypt);
            String o = VkeyCrypto.process(text(vkey), text(opc), encrypt);
            ki.setText(k);
            opc.setText(o);
            cryptoResult.setText((encrypt ? "已用 VKEY 加密" : "已用 VKEY 解密") + "：\nKi=" + k + "\nOPc=" + o);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            cryptoResult.setText("失败：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- STK

    private void buildStk() {
        section("STK");
        stkOperations = spinner(STK_OPERATIONS);
        stkHex = input("STK 数据 HEX", "");
        button("执行 STK", v -> {
            if (cos == null) { stkResult.setText("COS 服务尚未连接"); return; }
            String op = (String) stkOperations.getSelectedItem();
            stkResult.setText("处理中…");
            // Whitespace is stripped from the hex, and STK operations are always submitted with
            // confirmed false.
            cos.submit(op, text(stkHex).replaceAll("\\s+", ""), false, reply -> stkResult.setText(op + " → " + reply));
        }, page);
        stkResult = text("");
    }

    // ---------------------------------------------------------------- 号码库

    private void buildVault() {
        section("号码库（使用上方 Profile 字段与卡槽）");
        search = input("搜索号码库", "");
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit triggers a full background re-list filtered by the new text.
            @Override public void afterTextChanged(Editable s) { vault(null); }
        });
        vaultList = new RadioGroup(this);
        page.addView(vaultList);
        row(button("保存到号码库", v -> saveProfile()), button("删除所选", v -> deleteProfile()));
        row(button("写入卡槽", v -> installProfile()), button("查询卡槽", v -> {
            if (cos == null) { vaultResult.setText("COS 服务尚未连接"); return; }
            // The service is captured so that the background call still has it if cos is cleared
            // by a disconnect.
            CosService service = cos;
            int n;
            try { n = number(slot, "卡槽"); } catch (IllegalArgumentException e) { vaultResult.setText(e.getMessage()); return; }
            run(vaultResult, () -> service.inspectSlotBlocking(n).displayText());
        }));
        vaultResult = text("");
        vault(null);
    }

    /** Applies change, when given, then lists the vault through the search box's filter. */
    private void vault(Work<String> change) {
        // The query is read on the main thread. The change then runs on the io thread before the
        // listing, so the list already reflects a save or delete.
        String query = text(search);
        async(vaultResult, () -> new AbstractMap.SimpleEntry<>(change == null ? "" : change.run(),
                VaultSearchIndex.filter(new ProfileVault(this).list(), query)), result -> {
            vaultShown = result.getValue();
            vaultList.removeAllViews();
            for (VaultProfile profile : vaultShown) {
                RadioButton row = new RadioButton(this);
                // Each row needs a unique id for the RadioGroup to keep only one row checked.
                row.setId(View.generateViewId());
                row.setText(profile.display());
                vaultList.addView(row);
            }
            // A non-empty change message takes priority over the match count; an empty message
            // means only a listing was requested.
            vaultResult.setText(!result.getKey().isEmpty() ? result.getKey()
                    : vaultShown.isEmpty() ? "号码库中没有匹配的 Profile" : "共 " + vaultShown.size() + " 个 Profile");
        }, "");
    }

    /**
     * The child index of the checked row is used directly in vaultShown, which relies on both
     * being rebuilt together in vault.
     */
    private VaultProfile selectedProfile() {
        for (int i = 0; i < vaultList.getChildCount(); i++)
            if (((RadioButton) vaultList.getChildAt(i)).isChecked()) return vaultShown.get(i);
        vaultResult.setText("请先在列表中选择一个 Profile");
        return null;
    }

    private void saveProfile() {
        VaultProfile profile;
        try {
            // The constructor rejects invalid input, and its message is shown as the reason the
            // profile could not be saved.
            profile = new VaultProfile(null, text(tag), text(iccid), text(imsi), text(ki), text(opc), text(smsp), text(r1r5));
        } catch (IllegalArgumentException e) {
            vaultResult.setText("无法保存：" + e.getMessage());
            return;
        }
        vault(() -> { new ProfileVault(this).save(profile); return "已保存：" + profile.display(); });
    }

    private void deleteProfile() {
        VaultProfile profile = selectedProfile();
        if (profile == null) return;
        vault(() -> { new ProfileVault(this).delete(profile.id); return "已删除：" + profile.display(); });
    }

    private void installProfile() {
        VaultProfile profile = selectedProfile();
        if (profile == null) return;
        if (cos == null) { vaultResult.setText("COS 服务尚未连接"); return; }
        CosService service = cos;
        int n;
        try { n = number(slot, "卡槽"); } catch (IllegalArgumentException e) { vaultResult.setText(e.getMessage()); return; }
        // The blocking install runs on the io thread through run, with the profile and slot fixed
        // when the button was pressed.
        run(vaultResult, () -> service.installVaultProfileBlocking(profile, n));
    }

    // ---------------------------------------------------------------- SIM 文件

    private void buildFiles() {
        section("SIM 文件");
        files = spinner(SimFileReader.FILES);
        reveal = check("显示敏感数据");
        reveal.setOnCheckedChangeListener((box, on) -> showFile());
        button("读取文件", v -> {
            ApduTransport target = channel(fileResult);
            if (target == null) return;
            SimFileReader.Spec spec = (SimFileReader.Spec) files.getSelectedItem();
            // Only the local COS transport requires the USIM runtime when reading.
            boolean usimRuntimeRequired = target == local;
            fileResult.setText("读取中…");
            async(fileResult, () -> SimFileReader.read(target::transmit, spec, usimRuntimeRequired),
                    result -> { lastFile = result; showFile(); }, "");
        }, page);
        fileResult = text("");
    }

    private void showFile() {
        if (lastFile == null) return;
        // Uses the current transport and aid rather than those of the read, so the context can
        // change if the route is switched before reveal is toggled.
        boolean usimContext = transport == local || USIM_AID.equalsIgnoreCase(aid);
        fileResult.setText(lastFile.summary(reveal.isChecked(), usimContext) + "\n审计：" + lastFile.safeAudit());
    }

    // ---------------------------------------------------------------- SIMTRACE

    private void buildTrace() {
        section("SIMTRACE（VKEY 取自上方字段）");
        traceVkeyState = text(TraceVkeyStore.hasSaved(this) ? "已保存 VKEY" : "未保存 VKEY");
        row(button("保存 VKEY", v -> {
            // The VKEY is read on the main thread; only the store call runs in the background.
            String value = text(vkey);
            run(traceVkeyState, () -> { TraceVkeyStore.save(this, value); return "已保存 VKEY（AndroidKeyStore 加密）"; });
        }), button("清除 VKEY", v -> run(traceVkeyState, () -> { TraceVkeyStore.clear(this); return "未保存 VKEY"; })));
        selfTest = check("自检");
        lowLatency = check("低延迟");
        lowLatency.setChecked(true);
        row(button("开始", v -> startTrace(false)), button("恢复", v -> startTrace(true)), button("停止", v -> {
            // Stop is requested with a plain startService carrying ACTION_STOP, so no foreground
            // start is needed for it.
            startService(new Intent(this, SimtraceV2Service.class).setAction(SimtraceV2Service.ACTION_STOP));
            traceResult.setText("已请求停止");
        }));
        row(button("放弃恢复", v -> {
            try { TraceJournal.abandon(getFilesDir()); traceResult.setText("已放弃本地恢复记录；CSV 保留，可删除"); }
            catch (IOException e) { traceResult.setText("放弃失败：" + e.getMessage()); }
        }), button("删除日志", v -> deleteLogs()), button("清屏", v -> SimtraceV2LiveLog.clearDisplay()));
        traceResult = text("");
        traceStatus = text("");
        tracePerformance = text("");
        traceLog = text("");
    }

    private void startTrace(boolean recover) {
        // Recording needs an open channel on a card route, since the route, reader and aid passed
        // to the service come from connect.
        if (!cardRoute() || transport == null || !transport.isChannelOpen()) {
            traceResult.setText("请先连接 OMAPI 或 Telephony Reader");
            return;
        }
        // The reservation is taken before the service starts, so a second start, or a connect to
        // another reader, is refused until recording stops.
        if (!SimtraceV2Service.reserveFor(route, reader)) { traceResult.setText("SIMTRACE 已被占用，请先停止当前录制"); return; }
        startForegroundService(new Intent(this, SimtraceV2Service.class).setAction(SimtraceV2Service.ACTION_START)
                .putExtra("route", route).putExtra("reader", reader).putExtra("aid", aid)
                .putExtra("recover", recover).putExtra("self_test", selfTest.isChecked())
                .putExtra("low_latency_poll", lowLatency.isChecked()));
        traceResult.setText(recover ? "已请求恢复排空" : "已请求开始录制");
    }

    private void deleteLogs() {
        File logs = getExternalFilesDir(null);
        if (logs == null) { traceResult.setText("日志目录不可用"); return; }
        // Reserving blocks a recording from starting while completed logs are deleted; finally
        // always releases it, even when deletion fails.
        if (!SimtraceV2Service.reserve()) { traceResult.setText("SIMTRACE 正在运行，不能删除日志"); return; }
        try { traceResult.setText("已删除 " + TraceJournal.deleteCompleted(getFilesDir(), logs) + " 个已完成日志文件"); }
        catch (IOException e) { traceResult.setText("删除失败：" + e.getMessage()); }
        finally { SimtraceV2Service.release(); }
    }

    // ---------------------------------------------------------------- V1

    private void buildV1() {
        section("V1 帧（ENVELOPE，使用上方 Profile 字段、卡槽与网络字段）");
        v1Operations = spinner(V1_NAMES);
        v1VkeyFlag = check("VKEY 标志（Ki/OPc 用 VKEY 加密）");
        row(button("随机 ICCID", v -> iccid.setText(VsimPrivateV1.randomDigits("8986", 20))),
                button("随机 IMSI", v -> imsi.setText(VsimPrivateV1.randomDigits("46000", 15))),
                button("随机 Ki/OPc", v -> { ki.setText(VsimPrivateV1.randomHex("", 32)); opc.setText(VsimPrivateV1.randomHex("", 32)); }));
        row(button("生成 V1", v -> buildFrame()), button("发送 V1", v -> sendFrame()));
        v1Result = text("");
    }

    private boolean buildFrame() {
        try {
            int op = V1_OPCODES[v1Operations.getSelectedItemPosition()];
            boolean global = op == VsimPrivateV1.GLOBAL_UPDATE || op == VsimPrivateV1.GLOBAL_QUERY;
            boolean profile = op == VsimPrivateV1.PROFILE_ADD || op == VsimPrivateV1.PROFILE_UPDATE;
            // The network tag is 0x08 plus the spinner position, so the third field (position 2)
            // gives 0x0A. Global operations use slot 0 without reading the slot box.
            int field = 0x08 + networkFields.getSelectedItemPosition(), n = global ? 0 : number(slot, "卡槽");
            List<VsimPrivateV1.Field> fields = new ArrayList<>();
            // Query operations carry only the selected tag, with an empty value.
            if (op == VsimPrivateV1.PROFILE_QUERY || op == VsimPrivateV1.GLOBAL_QUERY)
                fields.add(new VsimPrivateV1.Field(field, new byte[0]));
            // Add and update include only the profile fields that are non-empty; Ki and OPc pass
            // through v1Key, so they are encrypted when the VKEY flag is set.
            if (profile) {
                if (!text(tag).isEmpty()) fields.add(VsimPrivateV1.profileTag(text(tag)));
                if (!text(iccid).isEmpty()) fields.add(VsimPrivateV1.iccid(text(iccid)));
                if (!text(imsi).isEmpty()) fields.add(VsimPrivateV1.imsi15or18(text(imsi)));
                if (!text(ki).isEmpty()) fields.add(VsimPrivateV1.encryptedKey(0x04, v1Key(text(ki))));
                if (!text(opc).isEmpty()) fields.add(VsimPrivateV1.encryptedKey(0x05, v1Key(text(opc))));
                if (!text(smsp).isEmpty()) fields.add(VsimPrivateV1.smspAddress(text(smsp)));
            }
            if ((profile || op == VsimPrivateV1.GLOBAL_UPDATE) && !text(networkValue).isEmpty())
                fields.add(VsimPrivateV1.network(field, text(networkValue)));
            byte[] frame = VsimPrivateV1.frame(op, n, v1VkeyFlag.isChecked() ? VsimPrivateV1.FLAG_VKEY : 0,
                    fields.toArray(new VsimPrivateV1.Field[0]));
            // The frame is described and wrapped before the snapshot fields are updated, so a
            // failure never leaves a half-updated snapshot.
            String description = VsimPrivateV1.describe(frame, false);
            v1Envelope = VsimEnvelopeApdu.wrap(frame);
            v1Opcode = op; v1Slot = n; v1Tag = field;
            v1Result.setText(description + "\nENVELOPE：" + Hex.encode(v1Envelope));
            return true;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Clearing the envelope on failure removes the previously built frame as well.
            v1Envelope = null;
            v1Result.setText("无法生成：" + e.getMessage());
            return false;
        }
    }

    private String v1Key(String hex) throws GeneralSecurityException {
        // Without the VKEY flag the hex is used as entered.
        return v1VkeyFlag.isChecked() ? VkeyCrypto.process(text(vkey), hex, true) : hex;
    }

    private void sendFrame() {
        ApduTransport target = channel(v1Result);
        // The frame is rebuilt from the current fields first, so what is sent always matches the
        // screen and a build error stops the send.
        if (target == null || !buildFrame()) return;
        byte[] apdu = v1Envelope;
        int op = v1Opcode, n = v1Slot, field = v1Tag;
        String built = v1Result.getText().toString();
        run(v1Result, () -> {
            byte[] response = target.transmit(apdu);
            // Non-query operations report only the status word; query replies are parsed against
            // the tag and slot used in the frame.
            if (op != VsimPrivateV1.PROFILE_QUERY && op != VsimPrivateV1.GLOBAL_QUERY) return built + "\n回复：" + Apdu.status(response);
            try {
                VsimPrivateV1.NetworkReply reply = VsimPrivateV1.parseNetworkQueryReply(response, field, n);
                // field - 0x08 turns the tag back into the spinner index, e.g. 0x0A gives field
                // name 2. Slot 0 is labelled global, otherwise isOverride tells an own slot value
                // from an inherited one.
                return built + "\n" + Fix02Commands.NETWORK_FIELDS[field - 0x08] + " = " + Hex.encode(reply.value)
                        + (n == 0 ? "（全局值）" : reply.isOverride ? "（卡槽自有值，覆盖全局）" : "（继承全局值，非卡槽覆盖）");
            } catch (IllegalArgumentException e) {
                // A reply that does not parse still shows the parser message together with the
                // status word.
                return built + "\n" + e.getMessage() + " · " + Apdu.status(response);
            }
        });
    }

    // ---------------------------------------------------------------- views and background work

    private interface Work<T> { T run() throws Exception; }

    /** Runs work on the background thread; done gets its value on the main thread, out any failure. */
    private <T> void async(TextView out, Work<T> work, Consumer<T> done, String failurePrefix) {
        // Both success and failure are posted to the main thread, so done and out never touch
        // views from the io thread.
        io.execute(() -> {
            try {
                T value = work.run();
                main.post(() -> done.accept(value));
            } catch (Exception e) {
                // An exception without a message is shown by its simple class name instead of
                // "null".
                String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                main.post(() -> out.setText(failurePrefix + "失败：" + message));
            }
        });
    }

    /**
     * Shows a placeholder right away, and the background result or failure text replaces it.
     */
    private void run(TextView out, Work<String> work) {
        out.setText("处理中…");
        async(out, work, out::setText, "");
    }

    private void confirm(String message, Runnable yes) {
        // Cancel has no listener, so it only dismisses the dialog and yes never runs.
        new AlertDialog.Builder(this).setTitle("请确认").setMessage(message)
                .setPositiveButton("确认", (dialog, which) -> yes.run())
                .setNegativeButton("取消", null).show();
    }

    /**
     * Trimming here means every field value, hex and numbers included, ignores leading and
     * trailing spaces.
     */
    private static String text(EditText field) { return field.getText().toString().trim(); }

    /**
     * A blank or non-numeric box becomes an IllegalArgumentException with the label, e.g. "卡槽
     * 需为数字", which fill and the slot handlers show. The range is not checked here.
     */
    private static int number(EditText field, String label) {
        try { return Integer.parseInt(text(field)); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(label + " 需为数字"); }
    }

    private void section(String title) {
        TextView view = text(title);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(18);
        view.setPadding(0, 32, 0, 8);
    }

    /**
     * Adds the view to page at call time, which is why build order fixes screen order.
     */
    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextIsSelectable(true);
        page.addView(view);
        return view;
    }

    private EditText input(String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        page.addView(view);
        return view;
    }

    private CheckBox check(String label) {
        CheckBox view = new CheckBox(this);
        view.setText(label);
        page.addView(view);
        return view;
    }

    private Spinner spinner(Object[] items) {
        Spinner view = new Spinner(this);
        view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items));
        page.addView(view);
        return view;
    }

    /**
     * Without a parent the button is not added anywhere, so it only appears when passed to row.
     */
    private Button button(String label, View.OnClickListener listener) { return button(label, listener, null); }

    private Button button(String label, View.OnClickListener listener, LinearLayout parent) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setOnClickListener(listener);
        if (parent != null) parent.addView(view);
        return view;
    }

    private void row(Button... buttons) {
        LinearLayout row = new LinearLayout(this);
        // Width 0 with weight 1 gives each button in the row an equal share of the width.
        for (Button b : buttons) row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        page.addView(row);
    }
}
