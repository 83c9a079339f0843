package il.teltatix.smsbridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pairing (QR / code), then a conversation inbox and message thread.
 */
public class MainActivity extends Activity {
    private static final int REQ_PERMISSIONS = 4201;

    private ScrollView panelPair;
    private LinearLayout panelInbox;
    private LinearLayout panelThread;

    private TextView statusText;
    private TextView detailText;
    private TextView inboxStatusText;
    private TextView inboxErrorText;
    private TextView inboxEmptyText;
    private TextView threadTitle;
    private TextView threadSubtitle;

    private EditText phoneInput;
    private EditText tokenInput;
    private EditText newChatPhone;
    private EditText composeInput;

    private ListView conversationList;
    private ListView messageList;
    private Button btnSend;

    /**
     * One worker thread runs every network call (pairing, inbox, messages, send) in the order it
     * was submitted. A slow request delays all later ones, and results can arrive after the user
     * has moved on. The thread ends after 30 idle seconds, so an activity that is gone keeps none.
     */
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final List<JSONObject> conversations = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private ConversationAdapter conversationAdapter;
    private MessageAdapter messageAdapter;

    /**
     * Zero means no thread is open. Real conversation ids must be positive, and openThread and
     * sendCompose enforce this.
     */
    private long activeConversationId = 0;
    private String activeConversationTitle = "";
    private String activeConversationPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        panelPair = findViewById(R.id.panelPair);
        panelInbox = findViewById(R.id.panelInbox);
        panelThread = findViewById(R.id.panelThread);

        statusText = findViewById(R.id.statusText);
        detailText = findViewById(R.id.detailText);
        inboxStatusText = findViewById(R.id.inboxStatusText);
        inboxErrorText = findViewById(R.id.inboxErrorText);
        inboxEmptyText = findViewById(R.id.inboxEmptyText);
        threadTitle = findViewById(R.id.threadTitle);
        threadSubtitle = findViewById(R.id.threadSubtitle);
        phoneInput = findViewById(R.id.phoneInput);
        tokenInput = findViewById(R.id.tokenInput);
        newChatPhone = findViewById(R.id.newChatPhone);
        composeInput = findViewById(R.id.composeInput);
        conversationList = findViewById(R.id.conversationList);
        messageList = findViewById(R.id.messageList);
        btnSend = findViewById(R.id.btnSend);

        // A saved number is preferred. Otherwise the SIM line number is tried, which may be empty.
        String saved = BridgePrefs.phoneE164(this);
        if (saved == null || saved.isEmpty()) {
            saved = guessLineNumber();
        }
        phoneInput.setText(saved == null ? "" : saved);

        conversationAdapter = new ConversationAdapter();
        conversationList.setAdapter(conversationAdapter);
        conversationList.setOnItemClickListener((parent, view, position, id) -> openThread(conversations.get(position)));

        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        findViewById(R.id.btnScan).setOnClickListener(v -> scanQr());
        findViewById(R.id.btnPair).setOnClickListener(v -> pairFromInput());
        findViewById(R.id.btnPermissions).setOnClickListener(v -> requestSmsPermissions());
        findViewById(R.id.btnBattery).setOnClickListener(v -> requestBatteryOptimizationExemption());
        findViewById(R.id.btnRefreshInbox).setOnClickListener(v -> loadConversations(true));
        findViewById(R.id.btnInboxMenu).setOnClickListener(v -> showInboxMenu());
        findViewById(R.id.btnNewChat).setOnClickListener(v -> startNewChat());
        findViewById(R.id.btnBackThread).setOnClickListener(v -> showInbox());
        btnSend.setOnClickListener(v -> sendCompose());

        handleIntent(getIntent());
        refreshUi();

        // The background service and the inbox load start only once a pairing exists.
        if (BridgePrefs.isPaired(this)) {
            SmsBridgeService.start(this);
            loadConversations(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see the latest deep link, not the one
        // that launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
        // Refreshes the inbox whenever the thread panel is hidden. Otherwise it reloads only the
        // open thread's messages.
        if (BridgePrefs.isPaired(this) && panelThread.getVisibility() != View.VISIBLE) {
            loadConversations(false);
        } else if (BridgePrefs.isPaired(this) && activeConversationId > 0) {
            loadMessages(activeConversationId, false);
        }
    }

    @Override
    public void onBackPressed() {
        if (panelThread.getVisibility() == View.VISIBLE) {
            showInbox();
            return;
        }
        super.onBackPressed();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // Only the fluxsms scheme is handled. A link token never pairs silently; the user must
        // confirm first, and the dialog wording changes when a pairing already exists.
        if (!"fluxsms".equalsIgnoreCase(data.getScheme())) {
            return;
        }
        String token = data.getQueryParameter("token");
        if (token != null && !token.isEmpty()) {
            tokenInput.setText(token);
            confirmLinkPairing();
        }
    }

    private void confirmLinkPairing() {
        String message = BridgePrefs.isPaired(this)
                ? "המכשיר כבר מחובר. לחבר אותו מחדש עם הקוד שהתקבל בקישור?"
                : "לחבר את המכשיר עם הקוד שהתקבל בקישור?";
        new AlertDialog.Builder(this)
                .setTitle("חיבור מכשיר")
                .setMessage(message)
                .setPositiveButton("חבר", (d, which) -> pairFromInput())
                .setNegativeButton("ביטול", null)
                .show();
    }

    private void persistPhone() {
        String phone = phoneInput.getText() == null ? "" : phoneInput.getText().toString().trim();
        BridgePrefs.setPhone(this, phone);
    }

    private void pairFromInput() {
        // The typed phone is saved before pairing, so it persists even if pairing fails.
        persistPhone();
        String raw = tokenInput.getText() == null ? "" : tokenInput.getText().toString().trim();
        String token = extractPairToken(raw);
        if (token.isEmpty()) {
            toast("חסר קוד חיבור");
            return;
        }
        statusText.setText("מחבר...");
        statusText.setTextColor(getColor(R.color.warn));
        io.execute(() -> {
            try {
                String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                JSONObject res = BridgeApiClient.pair(this, token, deviceName);
                // Both camelCase and snake_case response keys are accepted. A response without a
                // device token is treated as a failed pairing and goes to the error path.
                String deviceToken = firstNonEmpty(res.optString("deviceToken", ""), res.optString("device_token", ""));
                if (deviceToken.isEmpty()) {
                    throw new Exception("תשובת שרת חסרה — נסו שוב");
                }
                String agencyId = firstNonEmpty(res.optString("agencyId", ""), res.optString("agency_id", ""));
                // Pairing is stored before the heartbeat. A failed heartbeat is only logged and
                // never undoes a successful pairing.
                BridgePrefs.savePairing(this, deviceToken, agencyId, null);
                // A phone number returned by the server overrides the one the user typed.
                String phoneFromServer = firstNonEmpty(res.optString("phone_e164", ""), res.optString("phoneE164", ""));
                if (!phoneFromServer.isEmpty()) {
                    BridgePrefs.setPhone(this, phoneFromServer);
                }
                String phone = BridgePrefs.phoneE164(this);
                try {
                    BridgeApiClient.heartbeat(this, phone, null);
                    BridgePrefs.touchHeartbeat(this);
                } catch (Exception hb) {
                    BridgeApiClient.log("post-pair heartbeat failed", hb);
                }

                runOnUiThread(() -> {
                    if (!phoneFromServer.isEmpty()) {
                        phoneInput.setText(phoneFromServer);
                    }
                    toast("חובר בהצלחה");
                    SmsBridgeService.start(this);
                    refreshUi();
                    loadConversations(true);
                });
            } catch (Exception e) {
                // The error is saved as the last status so the pair panel shows it after
                // refreshUi.
                BridgePrefs.setStatus(this, "error", hebrewUserError(e));
                runOnUiThread(() -> {
                    toast("שגיאת חיבור: " + hebrewUserError(e));
                    refreshUi();
                });
            }
        });
    }

    private void scanQr() {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
        scanner
                .startScan()
                .addOnSuccessListener(barcode -> {
                    // An empty scan result is ignored silently. A non-empty one pairs at once,
                    // with no confirmation, unlike a deep link.
                    String value = barcode.getRawValue();
                    if (value == null || value.trim().isEmpty()) {
                        return;
                    }
                    tokenInput.setText(value.trim());
                    pairFromInput();
                })
                .addOnFailureListener(e -> toast("סריקה נכשלה"));
    }

    private void requestSmsPermissions() {
        List<String> needed = new ArrayList<>();
        String[] perms = new String[]{
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE
        };
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                needed.add(p);
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
        // request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // Nothing is missing, so no system dialog is shown.
        if (needed.isEmpty()) {
            toast("כל ההרשאות כבר ניתנו");
            refreshUi();
            return;
        }
        requestPermissions(needed.toArray(new String[0]), REQ_PERMISSIONS);
    }

    private void requestBatteryOptimizationExemption() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                toast("כבר מוחרג מאופטימיזציית סוללה");
                return;
            }
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e2) {
                toast("לא ניתן לפתוח הגדרות סוללה");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes whether or not the user granted anything, so status lines match the real
        // permissions.
        refreshUi();
        if (requestCode == REQ_PERMISSIONS) {
            toast("עודכנו הרשאות");
        }
    }

    private void showInboxMenu() {
        CharSequence[] items = new CharSequence[]{
                "בקש הרשאות SMS",
                "התעלם מאופטימיזציית סוללה",
                "הפעל שירות רקע",
                "נתק מכשיר מקומית"
        };
        new AlertDialog.Builder(this)
                .setTitle("אפשרויות")
                .setItems(items, (d, which) -> {
                    // Indices follow the order of items above. Reordering that array requires
                    // changing these branches.
                    if (which == 0) {
                        requestSmsPermissions();
                    } else if (which == 1) {
                        requestBatteryOptimizationExemption();
                    } else if (which == 2) {
                        // The service starts only while paired. Otherwise the choice does nothing.
                        if (BridgePrefs.isPaired(this)) {
                            SmsBridgeService.start(this);
                            toast("השירות הופעל");
                            refreshUi();
                        }
                    } else if (which == 3) {
                        // Unpairs only on this device. The service is stopped before the pairing
                        // is cleared, and the open thread is reset so it is not restored after
                        // pairing again.
                        SmsBridgeService.stop(this);
                        BridgePrefs.clearPairing(this);
                        activeConversationId = 0;
                        refreshUi();
                        toast("נותק מקומית");
                    }
                })
                .show();
    }

    // ── UI state ───────────────────────────────────────────────────────────────

    private void refreshUi() {
        // Without a pairing, the pair panel is always shown, whatever panel was open.
        if (!BridgePrefs.isPaired(this)) {
            panelPair.setVisibility(View.VISIBLE);
            panelInbox.setVisibility(View.GONE);
            panelThread.setVisibility(View.GONE);
            refreshPairStatus();
            return;
        }
        // The thread stays on screen only if it was already visible and has a valid id. Every
        // other case falls back to the inbox, which also reloads conversations.
        if (panelThread.getVisibility() == View.VISIBLE && activeConversationId > 0) {
            panelPair.setVisibility(View.GONE);
            panelInbox.setVisibility(View.GONE);
            panelThread.setVisibility(View.VISIBLE);
        } else {
            showInbox();
        }
        refreshInboxStatus();
    }

    private void showInbox() {
        panelPair.setVisibility(View.GONE);
        panelInbox.setVisibility(View.VISIBLE);
        panelThread.setVisibility(View.GONE);
        refreshInboxStatus();
        loadConversations(false);
    }

    private void refreshPairStatus() {
        boolean paired = BridgePrefs.isPaired(this);
        // When no status has been stored yet, the default follows the current pairing state.
        String status = BridgePrefs.get(this).getString("last_status", paired ? "paired" : "unpaired");
        String error = BridgePrefs.lastError(this);
        String phone = BridgePrefs.phoneE164(this);

        if (!paired) {
            statusText.setText("לא מחובר");
            statusText.setTextColor(getColor(R.color.warn));
        } else if ("error".equals(status)) {
            statusText.setText("מחובר — שגיאה");
            statusText.setTextColor(getColor(R.color.danger));
        } else {
            statusText.setText("מחובר");
            statusText.setTextColor(getColor(R.color.ok));
        }
        StringBuilder details = new StringBuilder();
        details.append("קו: ").append(phone == null || phone.isEmpty() ? "—" : phone).append('\n');
        details.append("הרשאות SMS: ").append(hasSmsPermissions() ? "OK" : "חסרות").append('\n');
        details.append("סוללה: ").append(isIgnoringBattery() ? "מוחרג" : "לא מוחרג");
        if (error != null && !error.isEmpty()) {
            details.append('\n').append("שגיאה: ").append(error);
        }
        // trim removes the trailing newline in case later lines are dropped.
        detailText.setText(details.toString().trim());
    }

    private void refreshInboxStatus() {
        String status = BridgePrefs.get(this).getString("last_status", "paired");
        String error = BridgePrefs.lastError(this);
        String phone = BridgePrefs.phoneE164(this);
        String line = "מחובר";
        int lineColor = getColor(R.color.ok);
        if ("error".equals(status)) {
            line = "מחובר — תקלה בסנכרון";
            lineColor = getColor(R.color.danger);
        }
        if (phone != null && !phone.isEmpty()) {
            line += " · " + phone;
        }
        if (!hasSmsPermissions()) {
            line += " · חסרות הרשאות";
            // Missing permissions override the error color because this is assigned last.
            lineColor = getColor(R.color.warn);
        }
        inboxStatusText.setText(line);
        inboxStatusText.setTextColor(lineColor);
        if (error != null && !error.isEmpty()) {
            inboxErrorText.setVisibility(View.VISIBLE);
            inboxErrorText.setText(error);
        } else {
            inboxErrorText.setVisibility(View.GONE);
        }
    }

    // ── Inbox data ───────────────────────────────────────────────────────────

    private void loadConversations(boolean toastOnError) {
        // Does nothing while unpaired, so callers need not check.
        if (!BridgePrefs.isPaired(this)) {
            return;
        }
        io.execute(() -> {
            try {
                List<JSONObject> rows = BridgeApiClient.conversations(this);
                // A successful load clears any earlier error and marks the bridge online.
                BridgePrefs.setStatus(this, "online", "");
                runOnUiThread(() -> {
                    // The list is replaced wholesale on the UI thread. The adapter must be
                    // notified after every change.
                    conversations.clear();
                    conversations.addAll(rows);
                    conversationAdapter.notifyDataSetChanged();
                    boolean empty = conversations.isEmpty();
                    inboxEmptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
                    conversationList.setVisibility(empty ? View.GONE : View.VISIBLE);
                    refreshInboxStatus();
                });
            } catch (Exception e) {
                BridgePrefs.setStatus(this, "error", hebrewUserError(e));
                runOnUiThread(() -> {
                    refreshInboxStatus();
                    if (toastOnError) {
                        toast(hebrewUserError(e));
                    }
                });
            }
        });
    }

    private void openThread(JSONObject row) {
        if (row == null) {
            return;
        }
        // A row without a positive id resets the active id to 0 and leaves the current panel
        // unchanged.
        activeConversationId = row.optLong("id", 0);
        if (activeConversationId <= 0) {
            return;
        }
        // A missing client name falls back to the formatted phone.
        activeConversationTitle = firstNonEmpty(
                row.optString("clientName", ""),
                formatPhoneDisplay(row.optString("phoneDigits", ""))
        );
        activeConversationPhone = formatPhoneDisplay(row.optString("phoneDigits", ""));
        threadTitle.setText(activeConversationTitle);
        threadSubtitle.setText(activeConversationPhone);
        panelPair.setVisibility(View.GONE);
        panelInbox.setVisibility(View.GONE);
        panelThread.setVisibility(View.VISIBLE);
        // The previous thread's messages are cleared so they don't flash while the new ones load.
        messages.clear();
        messageAdapter.notifyDataSetChanged();
        loadMessages(activeConversationId, true);
    }

    private void loadMessages(long conversationId, boolean toastOnError) {
        io.execute(() -> {
            try {
                List<JSONObject> rows = BridgeApiClient.messages(this, conversationId);
                runOnUiThread(() -> {
                    // The single worker can finish a load after the user has opened another thread
                    // or gone back. Results for a conversation that is no longer active are
                    // dropped, so they never overwrite the visible thread.
                    if (activeConversationId != conversationId) {
                        return;
                    }
                    messages.clear();
                    messages.addAll(rows);
                    messageAdapter.notifyDataSetChanged();
                    if (!messages.isEmpty()) {
                        // Scrolls to the newest message, which is last in the list.
                        messageList.setSelection(messages.size() - 1);
                    }
                });
            } catch (Exception e) {
                // Message load errors share the inbox status, so the inbox error line shows them
                // later.
                BridgePrefs.setStatus(this, "error", hebrewUserError(e));
                runOnUiThread(() -> {
                    refreshInboxStatus();
                    if (toastOnError) {
                        toast(hebrewUserError(e));
                    }
                });
            }
        });
    }

    private void startNewChat() {
        String phone = newChatPhone.getText() == null ? "" : newChatPhone.getText().toString().trim();
        if (phone.isEmpty()) {
            toast("נא להזין מספר טלפון");
            return;
        }
        io.execute(() -> {
            try {
                JSONObject json = BridgeApiClient.createConversation(this, phone);
                JSONObject conv = json.optJSONObject("conversation");
                // A response without a conversation object counts as a failure.
                if (conv == null) {
                    throw new Exception("לא נוצרה שיחה");
                }
                runOnUiThread(() -> {
                    newChatPhone.setText("");
                    // Opens the new thread first, then refreshes the inbox so it lists the
                    // conversation.
                    openThread(conv);
                    loadConversations(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast(hebrewUserError(e)));
            }
        });
    }

    private void sendCompose() {
        if (activeConversationId <= 0) {
            return;
        }
        String body = composeInput.getText() == null ? "" : composeInput.getText().toString().trim();
        if (body.isEmpty()) {
            toast("נא להזין תוכן הודעה");
            return;
        }
        // Disabled to block double sends while the request is in flight. Both the success and
        // failure paths re-enable it.
        btnSend.setEnabled(false);
        // The id is captured so the send goes to the conversation that was open when Send was
        // pressed, even if activeConversationId changes before the worker runs.
        long convId = activeConversationId;
        io.execute(() -> {
            try {
                JSONObject res = BridgeApiClient.sendMessage(this, convId, body);
                List<JSONObject> rows = new ArrayList<>();
                // Uses the message list returned with the send when present. Otherwise it costs
                // one extra request to refetch the thread.
                if (res.has("messages")) {
                    JSONArray arr = res.getJSONArray("messages");
                    for (int i = 0; i < arr.length(); i++) {
                        rows.add(arr.getJSONObject(i));
                    }
                } else {
                    rows = BridgeApiClient.messages(this, convId);
                }
                // An effectively final copy, required for capture by the lambda.
                List<JSONObject> finalRows = rows;
                runOnUiThread(() -> {
                    btnSend.setEnabled(true);
                    // The user may have opened another thread meanwhile; its draft and messages stay.
                    if (activeConversationId == convId) {
                        composeInput.setText("");
                        messages.clear();
                        messages.addAll(finalRows);
                        messageAdapter.notifyDataSetChanged();
                        if (!messages.isEmpty()) {
                            messageList.setSelection(messages.size() - 1);
                        }
                    }
                    // A missing "queued" flag is read as queued.
                    toast(res.optBoolean("queued", true) ? "בתור לשליחה מהמכשיר" : "נשלח");
                    loadConversations(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnSend.setEnabled(true);
                    toast(hebrewUserError(e));
                });
            }
        });
    }

    /**
     * Only receive and send are required here. READ_SMS and READ_PHONE_STATE do not affect this
     * status.
     */
    private boolean hasSmsPermissions() {
        return checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isIgnoringBattery() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Returns "" when the permission is missing, telephony is unavailable, the SIM has no number,
     * or the lookup throws.
     */
    private String guessLineNumber() {
        try {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String n = tm.getLine1Number();
            return n == null ? "" : n.trim();
        } catch (Exception e) {
            return "";
        }
    }

    static String extractPairToken(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return "";
        }
        try {
            if (s.startsWith("fluxsms://") || s.startsWith("http://") || s.startsWith("https://")) {
                Uri uri = Uri.parse(s);
                String t = uri.getQueryParameter("token");
                if (t != null && !t.isEmpty()) {
                    return t.trim();
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        if (s.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(s);
                String t = o.optString("token", "");
                if (!t.isEmpty()) {
                    return t.trim();
                }
                // "deepLink" takes precedence over "deeplink". The recursion treats the link
                // exactly like scanned text.
                String deep = o.optString("deepLink", o.optString("deeplink", ""));
                if (!deep.isEmpty()) {
                    return extractPairToken(deep);
                }
            } catch (Exception ignored) {
                // use raw string as token
            }
        }
        return s;
    }

    /**
     * Whitespace-only values are skipped. The result is trimmed, and "" is returned when nothing
     * qualifies.
     */
    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return "";
    }

    /**
     * Strips every non-digit. A leading 972 with at least 12 digits becomes a leading 0, so
     * "+972-52-123-4567" shows as "0521234567". Shorter numbers are shown as bare digits. Empty
     * input gives "—", which is not empty, so title fallbacks always end on it.
     */
    private static String formatPhoneDisplay(String digits) {
        String d = (digits == null ? "" : digits).replaceAll("\\D", "");
        if (d.startsWith("972") && d.length() >= 12) {
            return "0" + d.substring(3);
        }
        return d.isEmpty() ? "—" : d;
    }

    /**
     * Maps raw error messages by substring, and the first match wins, so the timestamp check
     * outranks the others. An empty message becomes a generic server error. An unmatched message
     * is shown unchanged.
     */
    private static String hebrewUserError(Throwable e) {
        if (e == null) {
            return "שגיאה לא ידועה";
        }
        String msg = e.getMessage() == null ? "" : e.getMessage().trim();
        if (msg.contains("timestamp")) {
            return "שעון המכשיר לא מסונכרן — בדקו תאריך ושעה";
        }
        if (msg.contains("חתימה") || msg.toLowerCase().contains("signature")) {
            return "אימות נכשל — חברו מחדש דרך QR";
        }
        if (msg.contains("Not paired") || msg.contains("device token")) {
            return "המכשיר לא מחובר — סרקו QR מחדש";
        }
        if (msg.contains("SMS לא מוגדר") || msg.contains("אינה מוגדרת") || msg.contains("אינה מופעלת")) {
            return "SMS לא מופעל בסוכנות — הפעילו בניהול SMS או חברו מחדש";
        }
        if (msg.contains("SEND_SMS") || msg.contains("Permission")) {
            return "חסרה הרשאת שליחת SMS";
        }
        if (msg.isEmpty()) {
            return "שגיאה בתקשורת עם השרת";
        }
        return msg;
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A name made only of digits and '+' is treated as a phone number. Otherwise the first letters
     * of the first two words are used, e.g. "dana levi" gives "DL". With no usable name, the last
     * two phone digits are used, and "S" is the final fallback. A title of "—" yields "—".
     */
    private static String initials(String name, String phone) {
        String n = name == null ? "" : name.trim();
        if (!n.isEmpty() && !n.matches("^[0-9+]+$")) {
            String[] parts = n.split("\\s+");
            String a = parts[0].isEmpty() ? "" : parts[0].substring(0, 1);
            String b = parts.length > 1 && !parts[1].isEmpty() ? parts[1].substring(0, 1) : "";
            return (a + b).toUpperCase();
        }
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.length() >= 2) {
            return digits.substring(digits.length() - 2);
        }
        return "S";
    }

    private class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Falls back to the list position when a row has no id.
            return conversations.get(position).optLong("id", position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_conversation, parent, false);
            }
            JSONObject row = conversations.get(position);
            String title = firstNonEmpty(
                    row.optString("clientName", ""),
                    formatPhoneDisplay(row.optString("phoneDigits", ""))
            );
            String phone = formatPhoneDisplay(row.optString("phoneDigits", ""));
            String preview = row.optString("lastMessagePreview", "");
            int unread = row.optInt("unreadCount", 0);

            TextView rowTitle = view.findViewById(R.id.rowTitle);
            TextView rowPhone = view.findViewById(R.id.rowPhone);
            TextView rowPreview = view.findViewById(R.id.rowPreview);
            TextView rowAvatar = view.findViewById(R.id.rowAvatar);
            TextView rowUnread = view.findViewById(R.id.rowUnread);

            rowTitle.setText(title);
            rowPhone.setText(phone);
            rowPreview.setText(preview);
            rowAvatar.setText(initials(title, phone));
            if (unread > 0) {
                rowUnread.setVisibility(View.VISIBLE);
                rowUnread.setText(String.valueOf(unread));
            } else {
                rowUnread.setVisibility(View.GONE);
            }
            return view;
        }
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messages.get(position).optLong("id", position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_message, parent, false);
            }
            JSONObject row = messages.get(position);
            // Only a direction of "out", in any case, counts as outbound. A missing direction is
            // shown as inbound.
            boolean outbound = "out".equalsIgnoreCase(row.optString("direction", "in"));
            LinearLayout bubble = view.findViewById(R.id.bubbleWrap);
            TextView body = view.findViewById(R.id.bubbleBody);
            TextView meta = view.findViewById(R.id.bubbleMeta);

            body.setText(row.optString("body", ""));
            StringBuilder metaText = new StringBuilder();
            String status = row.optString("status", "");
            String created = row.optString("createdAt", "");
            if (created != null && !created.isEmpty()) {
                metaText.append(created);
            }
            // "received" and "sent" are the normal end states and are hidden. Any other status is
            // appended after the timestamp.
            if (status != null && !status.isEmpty() && !"received".equals(status) && !"sent".equals(status)) {
                if (metaText.length() > 0) {
                    metaText.append(" · ");
                }
                metaText.append(status);
            }
            meta.setText(metaText.toString());

            // The cast requires bubbleWrap's parent in item_message to be a FrameLayout. Any other
            // parent type throws ClassCastException when rows are bound.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.gravity = outbound ? Gravity.END : Gravity.START;
            bubble.setLayoutParams(lp);
            bubble.setBackgroundResource(outbound ? R.drawable.bg_bubble_out : R.drawable.bg_bubble_in);
            return view;
        }
    }
}
