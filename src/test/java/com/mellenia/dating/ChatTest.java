/*
 * Drives the app's chat screens under Robolectric against a local StubServer, while Peer objects
 * log in as the other users over plain HTTP to send messages, upload media and read back what the
 * server stored. One server is started for the class; each test stops it, and the next test starts
 * a new one on the same port, because the app keeps the address it read when it started. Helpers
 * turn the chat's ListView into ChatMessage lists, find rows by their tagged message, wait for and
 * press alert dialogs, answer activities started for a result, and write small JPEGs or byte files
 * where the app expects recorded media. Some tests hook the app's OkHttp client with interceptors
 * to count requests or to replace replies.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.inbox.ChatMessage;
import stubserver.StubServer;

/**
 * The chat, run as a user would through the app's screens against the stand-in server; the other
 * user of each conversation talks to the server from its own session ({@link Peer}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /**
     * Created in pickPort, set to null by stopServer and recreated by startServer, so between two
     * tests it is null.
     */
    private static StubServer server;
    /**
     * The port of the first server, reused by each later server so the address the app holds keeps
     * pointing at a live server.
     */
    private static int port;

    /**
     * The app reads the server's address when it starts, before each test; every test gets a
     * fresh server at that address.
     */
    @BeforeClass
    public static void pickPort() throws Exception {
        server = AppDriver.startServer();
        // Only the port is kept; later servers are started on it with StubServer.start.
        port = java.net.URI.create(server.getUrl()).getPort();
    }

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the first test's files directory in a static cache; each test has
        // its own.
        final java.lang.reflect.Field cache = androidx.core.content.FileProvider.class
                .getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The first test finds the server from pickPort still running; each later test starts one
        // on the same port with the default seed, since stopServer left the field null.
        if (server == null) server = StubServer.start(port, StubServer.DEFAULT_SEED, 1000);
    }

    @After
    public void stopServer() {
        // Stopping and nulling makes startServer build a fresh server, so messages, limits and
        // balances from one test do not carry into the next.
        server.stop();
        server = null;
    }

    /**
     * The other user's own session on the server.
     */
    static final class Peer {
        /**
         * Each peer has its own client and cookie manager, so its login cookie stays apart from
         * the app's session and from other peers.
         */
        final OkHttpClient http = new OkHttpClient();
        private final String url;

        Peer(StubServer server, String login, String password) throws Exception {
            url = server.getUrl();
            http.setCookieHandler(new CookieManager());
            // Logging in here makes every later post run as this user; the login reply is not
            // checked.
            post("/login", "login", login, "password", password);
        }

        /**
         * Takes name/value pairs in order, so params needs an even length; an odd count throws
         * ArrayIndexOutOfBoundsException at i + 1. The reply body must be a JSON object, or the
         * JSONObject constructor throws.
         */
        JSONObject post(String path, String... params) throws IOException, org.json.JSONException {
            final FormEncodingBuilder form = new FormEncodingBuilder();
            for (int i = 0; i < params.length; i += 2) form.add(params[i], params[i + 1]);
            final String body = http.newCall(new Request.Builder().url(url + path)
                    .post(form.build()).build()).execute().body().string();
            return new JSONObject(body);
        }

        void upload(String path, String field, String name, String type, byte[] data) throws IOException {
            // The multipart form names contact 4 as contactId whatever the path or file, and the
            // response is not read.
            http.newCall(new Request.Builder().url(url + path).post(new MultipartBuilder()
                    .type(MultipartBuilder.FORM).addFormDataPart("contactId", "4")
                    .addFormDataPart(field, name, RequestBody.create(MediaType.parse(type), data))
                    .build()).build()).execute();
        }

        void send(long to, String text) throws Exception {
            // Fails the test when the server answers with an error object instead of accepting the
            // message.
            assertFalse(post("/chat/send", "contactId", "" + to, "message", text).has("error"));
        }

        /** The texts of the conversation with that user, oldest first. */
        List<String> texts(long with) throws Exception {
            // Asks for up to 100 messages; a reply without a message array gives an empty list
            // rather than an exception.
            final JSONArray items = post("/chat/messages", "contactId", "" + with, "count", "100")
                    .optJSONArray("message");
            final List<String> out = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                out.add(items.getJSONObject(i).optString("text"));
            }
            return out;
        }
    }

    static Activity loginAs(String login, String password) throws Exception {
        // Logs in through the app's own screens and returns the activity that follows, once it has
        // settled.
        return AppDriver.settle(AppDriver.logIn(login, password));
    }

    static UserActivity openChat(long userId) {
        // Opens UserActivity directly on its chat section for that user id, without going through
        // the contacts list.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("section", "CHAT");
        return AppDriver.launch(UserActivity.class, intent);
    }

    /** The messages the chat holds, oldest first. */
    static List<ChatMessage> messages(Activity chat) {
        // Reads the adapter rather than the laid-out rows, so messages scrolled out of view count
        // too; items that are not ChatMessage are skipped, and a missing adapter gives an empty
        // list.
        final ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        final List<ChatMessage> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChatMessage) out.add((ChatMessage) adapter.getItem(i));
        }
        return out;
    }

    static List<String> texts(Activity chat) {
        final List<String> out = new ArrayList<>();
        for (ChatMessage m : messages(chat)) out.add(m.getText());
        return out;
    }

    static boolean allSent(Activity chat) {
        for (ChatMessage m : messages(chat)) {
            // A message whose id is still 0 counts as not confirmed by the server; an empty chat
            // counts as all sent.
            if (m.getId() == 0) return false;
        }
        return true;
    }

    static void send(UserActivity chat, String text) {
        // Types into the input and presses send; any dialog this opens is left to the caller.
        AppDriver.type(chat, R.id.message, text);
        AppDriver.click(chat, R.id.send);
    }

    static AlertDialog alert(String what) {
        // ShadowAlertDialog keeps returning the latest dialog after it has closed, so the
        // condition also needs it to be showing; record resets the shadow so the next call finds
        // only a new dialog.
        AppDriver.waitUntil(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        // The wait makes sure the button's handler has run and dismissed the dialog before the
        // caller checks what it did.
        dialog.getButton(which).performClick();
        AppDriver.waitUntil("the dialog closing", () -> !dialog.isShowing());
    }

    @Test
    public void textIsSentAfterTheWarningOnceAndReachesTheContact() throws Exception {
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.waitUntil("the empty text",
                () -> AppDriver.screenText(chat).contains("No messages with Ben yet"));

        // The latest dialog before sending; a blank text must leave it the latest, which shows
        // that no dialog opened.
        final Dialog login = ShadowDialog.getLatestDialog();
        send(chat, "   ");
        AppDriver.waitUntil("the looper", () -> true);
        assertEquals(login, ShadowDialog.getLatestDialog());
        assertTrue(messages(chat).isEmpty());

        // The first real text opens a warning dialog and stays out of the list until send_btn
        // inside that dialog is pressed.
        send(chat, "Hello Ben :)");
        AppDriver.waitUntil("the warning", () -> ShadowDialog.getLatestDialog() != login);
        final Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(messages(chat).isEmpty());
        warning.findViewById(R.id.send_btn).performClick();
        AppDriver.waitUntil("the text sent", () -> messages(chat).size() == 1 && allSent(chat));

        // The second send opens no new dialog, so the warning is shown only once, and the input is
        // emptied after sending.
        send(chat, "And again");
        AppDriver.waitUntil("the second text sent", () -> messages(chat).size() == 2 && allSent(chat));
        assertEquals(warning, ShadowDialog.getLatestDialog());
        assertEquals("", ((TextView) chat.findViewById(R.id.message)).getText().toString());
        // The smiley is drawn as a picture.
        final CharSequence shown = ((TextView) chat.findViewById(R.id.text)).getText();
        // Exactly one ImageSpan over the whole shown text: the single :) becomes one picture.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
        // Saves the rendered screen as target/chat.png; the native graphics mode lets the
        // screenshot show real drawing.
        AppDriver.screenshot(chat, new File("target/chat.png"));

        // Checked from the contact's own session: both texts are on the server in sending order,
        // seen from the side of user 4.
        final Peer ben = new Peer(server, "ben", "ben123");
        assertEquals(List.of("Hello Ben :)", "And again"), ben.texts(4));
    }

    @Test
    public void contactsListOpensAConversationAndClearingDeletesIt() throws Exception {
        // The contact writes first so that the conversation exists and appears in the list.
        new Peer(server, "ben", "ben123").send(4, "Hi David");
        loginAs("david", "david123");
        final ChatsListActivity list = AppDriver.launch(ChatsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatsListActivity.class));
        final ListView rows = list.findViewById(R.id.list);
        AppDriver.waitUntil("Ben in the list", () -> AppDriver.screenText(list).contains("Ben"));
        // Clicks the first row as a user would; the list starts the chat screen, which follow then
        // picks up.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));

        final UserActivity chat = AppDriver.follow(UserActivity.class);
        AppDriver.waitUntil("Ben's message", () -> texts(chat).equals(List.of("Hi David")));
        // clickMenuItem returns true only if the menu item was handled; the chat is empty at once,
        // without a wait.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.clear));
        assertTrue(messages(chat).isEmpty());

        // A fresh list screen loads again from the server, so an empty list shows the conversation
        // was deleted there and not only on screen.
        final ChatsListActivity again = AppDriver.launch(ChatsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatsListActivity.class));
        AppDriver.waitUntil("the empty list",
                () -> again.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) again.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aJoinedWishShowsInTheChatAsItsKind() throws Exception {
        // One user adds a wish of type 4; the other finds it among the wishes around them and
        // joins it.
        new Peer(server, "david", "david123").post("/wishes/add", "wishType", "4");
        final Peer ben = new Peer(server, "ben", "ben123");
        // The first wish in the reply is taken as the one just added.
        final JSONObject wish = ben.post("/wishes/around").getJSONArray("wish").getJSONObject(0);
        assertFalse(ben.post("/wishes/join", "wishId", wish.getString("@id")).has("error"));
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        // The joined wish appears in the chat as the text of its kind rather than as an ordinary
        // message.
        AppDriver.waitUntil("the wish", () -> AppDriver.screenText(chat).contains("Let's have a drink"));
    }

    @Test
    public void historyComesTwentyFromTheNewestAndOlderOnesOnScroll() throws Exception {
        final Peer anna = new Peer(server, "anna", "anna123");
        final Peer david = new Peer(server, "david", "david123");
        // Each may send 20 a minute before the server asks for the captcha.
        for (int i = 1; i <= 25; i++) (i < 20 ? anna : david).send(i < 20 ? 4 : 1, "m" + i);
        loginAs("david", "david123");
        final UserActivity chat = openChat(1);
        // The first page holds the 20 newest: 25 - 20 = 5 older ones are left out, so it starts at
        // m6 and ends at m25.
        AppDriver.waitUntil("the first page", () -> messages(chat).size() == 20);
        assertEquals("m6", texts(chat).get(0));
        assertEquals("m25", texts(chat).get(19));

        final ListView list = chat.findViewById(R.id.list);
        // Scrolling to the top loads the older page, the 5 left out, which brings the count to 25
        // with m1 first.
        list.setSelection(0);
        AppDriver.waitUntil("the older page", () -> messages(chat).size() == 25);
        assertEquals("m1", texts(chat).get(0));

        // Scrolled up, a new message shows the label instead of moving the list.
        list.setSelection(0);
        // The test waits until the top row really is first, so the message below arrives while the
        // list is scrolled up.
        AppDriver.waitUntil("the list at the top", () -> list.getFirstVisiblePosition() == 0);
        // Sent over the peer's session, so it reaches the open chat without any action in the app.
        anna.send(4, "Still there?");
        AppDriver.waitUntil("the new message", () -> texts(chat).contains("Still there?"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.new_message_lbl).getVisibility());
    }

    @Test
    public void messageFromTheLongPollIsShownAndTheContactMarkedRead() throws Exception {
        // The peer logs in before the chat opens, so its message arrives while the chat is already
        // showing.
        final Peer ben = new Peer(server, "ben", "ben123");
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.waitUntil("the empty text",
                () -> AppDriver.screenText(chat).contains("No messages with Ben yet"));
        ben.send(4, "Are you there?");
        AppDriver.waitUntil("the message in the chat",
                () -> AppDriver.screenText(chat).contains("Are you there?"));
        // The app marks the message read on the server by itself; the peer's view of the last
        // message is polled until its status is read.
        AppDriver.waitUntil("the message read on the server",
                () -> readStatus(ben, 4).equals("read"));
    }

    /** The state of the last message with that contact, as the peer's chat lists it. */
    private static String readStatus(Peer peer, long contact) {
        // Without a count the default page is used. Any failure, including an empty list where
        // index -1 throws, becomes an AssertionError, so the method can sit inside a wait
        // condition that declares no checked exceptions.
        try {
            final JSONArray items = peer.post("/chat/messages", "contactId", "" + contact)
                    .getJSONArray("message");
            return items.getJSONObject(items.length() - 1).optString("@readStatus");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readCheckIsPaidWithPointsAndShowsTheState() throws Exception {
        loginAs("anna", "anna123");
        // Set before opening the chat so the text goes out at once, without the warning the first
        // test has to confirm.
        App.getInstance().setChatMsgEverSent(true);
        final UserActivity chat = openChat(2);
        send(chat, "Read me");
        // The test waits for the check button to appear once the text has been sent.
        AppDriver.waitUntil("the check button", () -> chat.findViewById(R.id.check_read_btn) != null);
        assertEquals("Check if read (20 points)",
                ((TextView) chat.findViewById(R.id.check_read_btn)).getText().toString());
        // The contact reads the conversation with user 1 on the server; the app learns of that
        // only through the check.
        new Peer(server, "ben", "ben123").post("/chat/read", "contactId", "1");
        // 120 points before the check; 120 - 20 = 100 after it, both in the app's session and in
        // the balance the server reports.
        assertEquals(120, App.getInstance().getSessionState().getLimit());
        AppDriver.click(chat, R.id.check_read_btn);
        AppDriver.waitUntil("the read state", () -> AppDriver.screenText(chat).contains("Read"));
        assertEquals(100, App.getInstance().getSessionState().getLimit());
        assertEquals(100, new Peer(server, "anna", "anna123").post("/billing/balance").getInt("@points"));
    }

    @Test
    public void captchaAnswerResendsTheMessage() throws Exception {
        final Peer ben = new Peer(server, "ben", "ben123");
        loginAs("david", "david123");
        App.getInstance().setChatMsgEverSent(true);
        final UserActivity chat = openChat(2);
        // Twenty texts use up the allowance the history test describes; the twenty-first is
        // answered with a captcha.
        for (int i = 1; i <= 20; i++) send(chat, "n" + i);
        AppDriver.waitUntil("twenty sent", () -> allSent(chat));
        send(chat, "one too many");
        final AlertDialog captcha = alert("the captcha");
        final TextView answer = (TextView) find(captcha.getWindow().getDecorView(),
                v -> v instanceof android.widget.EditText);
        // A wrong answer keeps the dialog open and clears the input, ready for another try.
        answer.setText("WRONG");
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(captcha.isShowing());
        assertEquals("", answer.getText().toString());
        // The right code closes the dialog, and the held-back message is sent again until it
        // reaches the contact.
        solve(captcha);
        AppDriver.waitUntil("the message at Ben",
                () -> benGets(ben, "one too many"));
    }

    /** Types the code drawn in the captcha's picture, as the user reads it, and confirms. */
    static void solve(AlertDialog captcha) throws Exception {
        // The code is not read from the picture: it is taken from the OK button's click listener,
        // whose outer object holds a captured String[] with the code as its first element. Both
        // fields are private and are opened by reflection.
        final View ok = captcha.getButton(DialogInterface.BUTTON_POSITIVE);
        final Object listener = shadowOf(ok).getOnClickListener();
        final java.lang.reflect.Field outer = listener.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        final Object shown = outer.get(listener);
        final java.lang.reflect.Field drawn = shown.getClass().getDeclaredField("val$code");
        drawn.setAccessible(true);
        ((TextView) find(captcha.getWindow().getDecorView(), v -> v instanceof android.widget.EditText))
                .setText(((String[]) drawn.get(shown))[0]);
        ok.performClick();
        // A correct answer closes the dialog straight away, with no wait.
        assertFalse(captcha.isShowing());
    }

    /**
     * Lets each request of the app pass through the given step: a test's view of what the app
     * asks, or a reply of its own.
     */
    static void intercept(Interceptor step) {
        // Each interceptor sees every request the app makes after it is added; one that does not
        // call chain.proceed answers the request itself, and the server never sees it.
        App.getApiClient().getClient().interceptors().add(step);
    }

    static String body(Request request) throws IOException {
        // The request must carry a body; the form is written into a buffer and read back as UTF-8,
        // as name=value pairs joined by &.
        final okio.Buffer buffer = new okio.Buffer();
        request.body().writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void captchaErrorAsksOnlyWithItsDataAndResendsWhatTheDataNames() throws Exception {
        loginAs("david", "david123");
        App.getInstance().setChatMsgEverSent(true);
        // A one-element array, so the interceptor lambda reads the current reply while the test
        // swaps it later on.
        final String[] reply = {"{\"error\": {\"@code\": 7, \"@message\": \"Robot?\"}}"};
        final List<String> resent = new CopyOnWriteArrayList<>();
        intercept(chain -> {
            final Request r = chain.request();
            // Recaptcha requests are recorded and still go on to the server; only /chat/send is
            // answered here.
            if (r.urlString().endsWith("/chat/recaptcha")) resent.add(body(r));
            if (!r.urlString().endsWith("/chat/send")) return chain.proceed(r);
            // Every send gets the canned error with status 200, so no message reaches the server.
            return new com.squareup.okhttp.Response.Builder().request(r).code(200).message("OK")
                    .protocol(com.squareup.okhttp.Protocol.HTTP_1_1)
                    .body(ResponseBody.create(MediaType.parse("application/json"), reply[0])).build();
        });
        final UserActivity chat = openChat(2);
        // Without data the error asks nothing.
        ShadowAlertDialog.reset();
        send(chat, "first");
        // The test takes the read flag on the first message as the sign that the error reply has
        // been handled.
        AppDriver.waitUntil("the answer", () -> messages(chat).get(0).isRead());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With data only the fields it names go back: no attachment, no media.
        reply[0] = reply[0].replace("}}", ", \"data\": {\"contactId\": 2, \"giphyId\": \"g7\"}}}");
        send(chat, "second");
        solve(alert("the captcha"));
        AppDriver.waitUntil("the resend", () -> !resent.isEmpty());
        // The resent form must match exactly: a token, contactId=2 and giphyId=g7, in that order
        // and nothing else, not even the typed text.
        assertTrue(resent.get(0), resent.get(0).matches("token=\\w+&contactId=2&giphyId=g7"));
    }

    private static boolean benGets(Peer ben, String text) {
        try {
            // Turns failures into an AssertionError so the method can be used inside a wait
            // condition.
            return ben.texts(4).contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static View find(View view, Predicate<View> which) {
        // Depth-first with the parent before its children, so the first match in layout order
        // wins; null when nothing matches.
        if (which.test(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), which);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row that shows the first message of that kind. */
    static View row(Activity chat, Predicate<ChatMessage> which) {
        // Rows are recognised by a ChatMessage tag, so only laid-out rows are found, unlike
        // messages(), which reads the adapter.
        return find(chat.findViewById(R.id.list),
                v -> v.getTag() instanceof ChatMessage && which.test((ChatMessage) v.getTag()));
    }

    /** Answers the screen the chat started for a result, as that screen would. */
    static void answer(UserActivity chat, String action, Intent data) {
        // Takes and removes the next activity started for a result, checks it by its action or,
        // when it has none, by its component class, then feeds back RESULT_OK with the given data.
        final org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction() != null ? started.intent.getAction()
                : started.intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    static File picture(String name) throws IOException {
        // Written to the app's cache directory under the given name; an existing file of that name
        // is overwritten.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        draw(new java.io.FileOutputStream(file));
        return file;
    }

    static void draw(java.io.OutputStream out) throws IOException {
        // try (out) closes the stream even if compression throws; the content is an empty 40 by 30
        // ARGB bitmap compressed to JPEG at quality 90.
        try (out) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static boolean photoSent(Activity chat) {
        final List<ChatMessage> all = messages(chat);
        // Sent means exactly one message, holding a server id and a thumbnail URL from the
        // server's reply.
        return all.size() == 1 && all.get(0).getId() != 0
                && all.get(0).getAttachedFile().getThumbnailUrl() != null;
    }

    @Test
    public void galleryPhotoIsConfirmedUploadedAndShown() throws Exception {
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.click(chat, R.id.menu_btn);
        AppDriver.click(chat, R.id.gallery_btn);
        // The gallery request is answered with a file URI to a freshly drawn JPEG, as a picker app
        // would answer it.
        answer(chat, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picture("p.jpg"))));
        // The app asks before it uploads; the positive button lets the upload go.
        press(alert("the confirmation"), DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the photo sent", () -> photoSent(chat));
        // The contact sees an attached file on the first message of the conversation.
        assertTrue(new Peer(server, "ben", "ben123").post("/chat/messages", "contactId", "4")
                .getJSONArray("message").getJSONObject(0).has("attachedFile"));
    }

    @Test
    public void drawingIsSentAsAPhoto() throws Exception {
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.click(chat, R.id.menu_btn);
        AppDriver.click(chat, R.id.draw_btn);
        // Peeking leaves the started intent in the queue, so answer can take it later.
        final Intent started = shadowOf(chat).peekNextStartedActivityForResult().intent;
        final DrawPictureActivity draw = AppDriver.launch(DrawPictureActivity.class, started);
        final View canvas = ((android.view.ViewGroup) draw.findViewById(R.id.canvas_container)).getChildAt(0);
        // A down at (10, 10), a move to (80, 60) and an up there draw one stroke on the canvas
        // view.
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 5, android.view.MotionEvent.ACTION_MOVE, 80, 60, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_UP, 80, 60, 0));
        AppDriver.click(draw, R.id.done_btn);
        // Done finishes the drawing screen with a result, and that result intent is handed back to
        // the chat as the drawing screen's answer.
        assertTrue(draw.isFinishing());
        answer(chat, DrawPictureActivity.class.getName(), shadowOf(draw).getResultIntent());
        press(alert("the confirmation"), DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the drawing sent", () -> photoSent(chat));
    }

    @Test
    public void audioRecordingTooShortIsRefusedLongerOneIsSent() throws Exception {
        // The microphone permission is granted before the chat opens, so no permission request
        // comes between the presses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO);
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.click(chat, R.id.menu_btn);
        AppDriver.click(chat, R.id.audio_btn);
        // 1.5 s is too short; a second more asks to send it; past the 60 s limit it says so.
        assertEquals(chat.getString(R.string.short_audio_msg), record(chat, 1500, DialogInterface.BUTTON_NEUTRAL));
        assertEquals(chat.getString(R.string.send_audio_msg), record(chat, 1501, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(messages(chat).isEmpty());
        // What the microphone recorded (the shadow recorder writes nothing).
        java.nio.file.Files.write(App.getInstance().getFileInFilesDir("audioOut_last.m4a").toPath(),
                new byte[2048]);
        assertEquals(chat.getString(R.string.send_max_duration_audio_msg),
                record(chat, 61000, DialogInterface.BUTTON_POSITIVE));
        // The test waits for the single message to carry the uploaded audio.
        AppDriver.waitUntil("the audio sent", () -> messages(chat).size() == 1
                && messages(chat).get(0).getAudio() != null);
    }

    private static String record(UserActivity chat, long millis, int button) {
        // The same button starts and stops; Robolectric's clock is moved forward between the
        // presses, so the app measures exactly that length.
        AppDriver.click(chat, R.id.record_btn);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
        AppDriver.click(chat, R.id.record_btn);
        final AlertDialog dialog = alert("the recording's question");
        final String message = shadowOf(dialog).getMessage().toString();
        press(dialog, button);
        // Reset so getLatestAlertDialog stops returning this closed dialog before the next
        // recording.
        ShadowAlertDialog.reset();
        // After the neutral answer the next recording starts as the panel is; after the other
        // answers the test opens the panel again with audio_btn.
        if (button != DialogInterface.BUTTON_NEUTRAL) AppDriver.click(chat, R.id.audio_btn);
        return message;
    }

    @Test
    public void incomingPhotoOpensBehindThePhotoGate() throws Exception {
        final Peer ben = new Peer(server, "ben", "ben123");
        // The photo goes to contact 4, the id Peer.upload puts in every form.
        ben.upload("/chat/photo", "photo", "b.jpg", "image/jpeg",
                java.nio.file.Files.readAllBytes(picture("b.jpg").toPath()));
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.waitUntil("the photo row", () -> messages(chat).size() == 1
                && chat.findViewById(R.id.image) != null);
        // Any row matches, since the chat holds only the photo.
        row(chat, m -> true).performClick();
        press(alert("the gate"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the gate leads to the private photo screen.
        AppDriver.follow(PrivatePhotoActivity.class);
    }

    @Test
    public void pasteOffsetPacksTheLastTouchOnceAndSendsItWithTheText() throws Exception {
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        final ChatFragment.SKNotifyEditText input = chat.findViewById(R.id.message);
        // A down at (3, 5) and an up at (12, 30); nothing is handed out until a paste.
        input.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 3, 5, 0));
        input.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 12, 30, 0));
        // Before a paste there is no offset, so the read gives 0.
        assertEquals(0, input.consumePasteOffset());
        input.onTextContextMenuItem(android.R.id.paste);
        // After the paste, 120030 holds the last touch's 12 and 30, not the down touch's 3 and 5;
        // the first read hands it out and the second gives 0 again.
        assertEquals(120030, input.consumePasteOffset());
        assertEquals(0, input.consumePasteOffset());
    }

    @Test
    public void giftButtonOpensTheGiftSection() throws Exception {
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.click(chat, R.id.menu_btn);
        AppDriver.click(chat, R.id.gift_btn);
        // The gift button shows the gift fragment under the tag GIVE_GIFT in the same activity.
        AppDriver.waitUntil("the gift section", () -> chat.getSupportFragmentManager()
                .findFragmentByTag("GIVE_GIFT") instanceof GiveGiftFragment);
    }

    static void cameraAndMicrophone() {
        // Declares a camera and grants the camera and microphone permissions; the photo and video
        // tests both rely on these.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void cameraPhotoIsConfirmedUploadedAndShown() throws Exception {
        cameraAndMicrophone();
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.click(chat, R.id.menu_btn);
        AppDriver.click(chat, R.id.photo_btn);
        // The camera app writes its photo where it was asked to.
        final Uri out = shadowOf(chat).peekNextStartedActivityForResult().intent
                .getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Writes a JPEG through the content resolver to the URI the app put in the camera intent,
        // a FileProvider URI, whose cache startServer clears.
        draw(chat.getContentResolver().openOutputStream(out));
        // The camera answers with an empty intent; the app reads the photo from the URI it chose
        // itself.
        answer(chat, android.provider.MediaStore.ACTION_IMAGE_CAPTURE, new Intent());
        press(alert("the confirmation"), DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the photo sent", () -> photoSent(chat));
    }

    /** David's chat with Ben, where he asked for a video; the camera can record one. */
    static UserActivity chatAskingForVideo() throws Exception {
        cameraAndMicrophone();
        // A camcorder profile and the info of one camera give the video screen a camera to open
        // and settings for its recorder.
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, 0, org.robolectric.shadows
                .ShadowCamcorderProfile.createProfile(10, 0, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.click(chat, R.id.menu_btn);
        AppDriver.click(chat, R.id.video_btn);
        return chat;
    }

    @Test
    public void recordedVideoIsUploadedAndShown() throws Exception {
        final UserActivity chat = chatAskingForVideo();
        // The capture screen is launched from the intent the chat started, peeked so that answer
        // can still take it afterwards.
        final VideoCapture capture = AppDriver.launch(VideoCapture.class,
                shadowOf(chat).peekNextStartedActivityForResult().intent);
        AppDriver.click(capture, R.id.rec_btn);
        // What the camera recorded (the shadow recorder writes nothing).
        java.nio.file.Files.write(App.getInstance().getFileInFilesDir("videoOut_last.mp4").toPath(),
                new byte[4096]);
        // The second press stops the recording and asks whether to send it.
        AppDriver.click(capture, R.id.rec_btn);
        press(alert("the question to send"), DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes the capture screen; its result intent then goes back to the chat.
        assertTrue(capture.isFinishing());
        answer(chat, VideoCapture.class.getName(), shadowOf(capture).getResultIntent());
        AppDriver.waitUntil("the video sent", () -> messages(chat).size() == 1
                && messages(chat).get(0).getVideo() != null);
        // The reply fills the message before the chat hears of it and draws the row again.
        AppDriver.waitUntil("the video's row", () ->
                chat.findViewById(R.id.image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recordingUnderWayEndsUnsentWhenTheScreenIsLeftAndRecordsAgainOnReturn()
            throws Exception {
        final UserActivity chat = chatAskingForVideo();
        // Built with a controller so the test can pause and resume the screen.
        final org.robolectric.android.controller.ActivityController<VideoCapture> screen = Robolectric
                .buildActivity(VideoCapture.class, shadowOf(chat).peekNextStartedActivityForResult().intent)
                .setup();
        final VideoCapture capture = screen.get();
        final TextView rec = capture.findViewById(R.id.rec_lbl);
        AppDriver.click(capture, R.id.rec_btn);
        // Recording turns the label to the rec_active colour.
        assertEquals(capture.getColor(R.color.rec_active), rec.getCurrentTextColor());
        // Leaving and returning ends the recording unsent, and the label goes back to the rec
        // colour.
        screen.pause().resume();
        assertEquals(capture.getColor(R.color.rec), rec.getCurrentTextColor());
        // The same button starts a new recording after the return.
        AppDriver.click(capture, R.id.rec_btn);
        assertEquals(capture.getColor(R.color.rec_active), rec.getCurrentTextColor());
    }

    @Test
    public void videoCutOffIsNotPlayedReplayFetchesItWholeWithEveryCookieAndBackClosesThePlayer()
            throws Exception {
        // The last byte is 9, so a copy that is cut short or padded with zeros differs at the end.
        final byte[] clip = new byte[6000];
        clip[5999] = 9;
        final List<List<String>> cookies = new CopyOnWriteArrayList<>();
        final com.sun.net.httpserver.HttpServer host = com.sun.net.httpserver.HttpServer
                .create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/v.mp4", exchange -> {
            cookies.add(exchange.getRequestHeaders().get("Cookie"));
            // The first request gets a chunked reply (length 0) with 3000 of the 6000 bytes before
            // the exchange breaks; each later one gets the whole clip with its length.
            exchange.sendResponseHeaders(200, cookies.size() == 1 ? 0 : clip.length);
            exchange.getResponseBody().write(clip, 0, cookies.size() == 1 ? 3000 : clip.length);
            exchange.getResponseBody().flush();
            // The first download's connection drops halfway.
            if (cookies.size() == 1) throw new IOException("cut off");
            exchange.close();
        });
        host.start();
        try {
            loginAs("david", "david123");
            final UserActivity chat = openChat(2);
            // One cookie of the test's own is added to the app's client, so the download can be
            // checked for every cookie the app holds, the session's included.
            App.getApiClient().setCookies(java.util.Collections.singletonList(
                    app.api.SerializableCookie.from(new java.net.HttpCookie("theme", "dark"))));
            final app.inbox.VideoAttachment video = new app.inbox.VideoAttachment();
            // The attachment is built in the test from JSON with id 77, so its download lands in
            // videoIn_77.
            video.readJson(new JSONObject().put("@id", 77).put("@sizeBytes", clip.length)
                    .put("@url", "http://127.0.0.1:" + host.getAddress().getPort() + "/v.mp4"));
            app.ui.VideoPlayer.play(chat, video);
            AppDriver.waitUntil("the player", () -> chat.getSupportFragmentManager()
                    .findFragmentByTag("videoPlayer") != null);
            final Dialog player = ((androidx.fragment.app.DialogFragment) chat
                    .getSupportFragmentManager().findFragmentByTag("videoPlayer")).getDialog();
            AppDriver.waitUntil("the replay button", () ->
                    player.findViewById(R.id.play_layout).getVisibility() == View.VISIBLE);
            // A cut-off download starts no video activity; the player shows its replay layout
            // instead.
            assertNull(shadowOf(chat).getNextStartedActivity());

            assertTrue(player.findViewById(R.id.replay_btn).performClick());
            // Replay downloads the file again and, once it is whole, hands it to a video app.
            AppDriver.waitUntil("the video app", () -> shadowOf(chat).peekNextStartedActivity() != null);
            assertTrue(java.util.Arrays.equals(clip, java.nio.file.Files.readAllBytes(App.getInstance()
                    .getFileInFilesDir("videoIn_77").toPath())));
            final List<String> held = java.util.Arrays.asList(App.getApiClient().getCookieStrings());
            // The app holds two cookies, the session's and the one added above; the second request
            // carried both in a single Cookie header, split on "; ".
            assertEquals(2, held.size());
            assertEquals(1, cookies.get(1).size());
            assertTrue(java.util.Arrays.asList(cookies.get(1).get(0).split("; ")).containsAll(held));

            // Back in the player dialog removes the player fragment.
            player.onBackPressed();
            AppDriver.waitUntil("the player gone", () -> chat.getSupportFragmentManager()
                    .findFragmentByTag("videoPlayer") == null);
        } finally {
            // Stops the local HTTP server even when an assertion has failed.
            host.stop(0);
        }
    }

    @Test
    public void receivedAudioPlaysAndReceivedVideoGoesToThePlayer() throws Exception {
        final Peer ben = new Peer(server, "ben", "ben123");
        // Both uploads go to contact 4; the video has a 7 at index 9, so the saved copy can be
        // compared byte for byte.
        ben.upload("/chat/audio", "audio", "a.m4a", "audio/mp4", new byte[2048]);
        final byte[] clip = new byte[5000];
        clip[9] = 7;
        ben.upload("/chat/video", "video", "v.mp4", "video/mp4", clip);
        final List<android.media.MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports 3000 ms, so the audio can play; each created player is collected to
        // check its state later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        loginAs("david", "david123");
        final UserActivity chat = openChat(2);
        AppDriver.waitUntil("both rows", () -> row(chat, ChatMessage::isVideo) != null
                && row(chat, ChatMessage::isAudio) != null);

        row(chat, ChatMessage::isAudio).performClick();
        final AlertDialog playing = alert("the player");
        // The first player created is the one the audio row opened.
        AppDriver.waitUntil("the audio playing", () -> players.get(0).isPlaying());
        press(playing, DialogInterface.BUTTON_NEGATIVE);
        // The negative button stops playback and releases the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The tag is read before clicking to learn the video's id, which names the file the
        // download is saved to.
        final ChatMessage video = (ChatMessage) row(chat, ChatMessage::isVideo).getTag();
        row(chat, ChatMessage::isVideo).performClick();
        // The clip is downloaded to videoIn_<id> and handed to another app with ACTION_VIEW and
        // the type video/mp4.
        AppDriver.waitUntil("the video app", () -> shadowOf(chat).peekNextStartedActivity() != null);
        final Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(java.util.Arrays.equals(clip, java.nio.file.Files.readAllBytes(App.getInstance()
                .getFileInFilesDir("videoIn_" + video.getVideo().getId()).toPath())));
    }

    @Test
    public void gifMessageShowsTheGifFromGiphyAndAnUnknownIdLeavesTheViewEmpty() throws Exception {
        final Peer ben = new Peer(server, "ben", "ben123");
        // One id holds a slash and one is plain; the app looks both of them up.
        ben.post("/chat/send", "contactId", "4", "giphyId", "x/1");
        ben.post("/chat/send", "contactId", "4", "giphyId", "g7");
        loginAs("david", "david123");
        final List<String> answered = new CopyOnWriteArrayList<>();
        // Records the status and URL of each reply after it has passed through unchanged.
        intercept(chain -> {
            final com.squareup.okhttp.Response reply = chain.proceed(chain.request());
            answered.add(reply.code() + " " + chain.request().urlString());
            return reply;
        });
        final UserActivity chat = openChat(2);
        // GIF lookups go to the stub server's /v1/gifs/ path with the id escaped, so x/1 becomes
        // x%2F1; the server answers that with 404 and g7 with 200.
        final String giphy = server.getUrl() + "/v1/gifs/";
        AppDriver.waitUntil("both lookups", () -> answered.contains("404 " + giphy
                + "x%2F1?api_key=YOUR_GIPHY_API_KEY") && answered.contains("200 " + giphy
                + "g7?api_key=YOUR_GIPHY_API_KEY"));
        // After the 200 reply, the image view gets a GifDrawable.
        AppDriver.waitUntil("the GIF shown", () -> gif(chat, "g7").getDrawable()
                instanceof com.bumptech.glide.load.resource.gif.GifDrawable);
        AppDriver.screenshot(chat, new File("target/chat-gif.png"));
        // A failed lookup leaves the view visible but empty, with no drawable.
        assertEquals(View.VISIBLE, gif(chat, "x/1").getVisibility());
        assertNull(gif(chat, "x/1").getDrawable());
    }

    /** The image of the row that shows the GIF of that id. */
    private static android.widget.ImageView gif(Activity chat, String id) {
        // A GIF message carries its GIF id as its text.
        return row(chat, m -> m.isGiphy() && id.equals(m.getText())).findViewById(R.id.image);
    }

    @Test
    public void userOverTheAccessLimitSeesTheLimitInsteadOfSending() throws Exception {
        // Marks the fourth seeded user as unregistered and starts a server with that seed on the
        // same port, so the app still reaches it.
        final JSONObject seed = AppDriver.seed();
        seed.getJSONArray("users").getJSONObject(3).put("registered", false);
        server.stop();
        server = AppDriver.startServer(port, seed);
        loginAs("david", "david123");
        // The test waits for the price lists to be loaded before the chat is opened and the text
        // sent.
        AppDriver.waitForPriceLists();
        App.getInstance().setChatMsgEverSent(true);
        final UserActivity chat = openChat(2);
        send(chat, "Hello");
        // Sending opens the payments fragment instead; the message stays out of the chat and never
        // reaches the server.
        AppDriver.waitUntil("the limit", () -> chat.getSupportFragmentManager()
                .findFragmentByTag("payments") != null);
        assertTrue(messages(chat).isEmpty());
        assertTrue(new Peer(server, "ben", "ben123").texts(4).isEmpty());
    }

    @Test
    public void readCheckIsFreeForUnlimitedPremiumElsePaidElseThePremiumScreen() throws Exception {
        // A message from the logged-in user to user 2 gives the chat something to check.
        new Peer(server, "david", "david123").send(2, "Read me");
        loginAs("david", "david123");
        final List<String> checks = new CopyOnWriteArrayList<>();
        // Counts requests to /chat/checkRead; each still goes on to the server.
        intercept(chain -> {
            if (chain.request().urlString().endsWith("/chat/checkRead")) checks.add("check");
            return chain.proceed(chain.request());
        });
        // Premium-only: free for premium users who are not limited, else the premium screen.
        assertEquals("Check if read (free)", readCheck(true, true, false, null, checks));
        assertEquals("Check if read", readCheck(true, true, true, PremiumActivity.class, checks));
        assertEquals("Check if read", readCheck(true, false, false, PremiumActivity.class, checks));
        // Paid: the same users check for free, the others pay its price or top up.
        assertEquals("Check if read (free)", readCheck(false, true, false, null, checks));
        assertEquals("Check if read (20 points)", readCheck(false, true, true, MoneyActivity.class, checks));
    }

    /** Opens the chat as that user and presses the check; returns the label it had. */
    private static String readCheck(boolean premiumOnly, boolean premium, boolean limited,
            Class<? extends Activity> opens, List<String> checks) throws Exception {
        // Changes the running session in place before the chat opens, so the button is built from
        // these values: the private mode flag on the settings and the private hasLimit flag by
        // reflection, the premium flag through its setter.
        final app.ui.UserSession session = App.getInstance().getSessionState();
        final java.lang.reflect.Field mode = app.inbox.AppConfig.class
                .getDeclaredField("checkMessagesOnlyForPremium");
        final java.lang.reflect.Field limit = app.ui.UserSession.class.getDeclaredField("hasLimit");
        mode.setAccessible(true);
        limit.setAccessible(true);
        mode.set(session.getSettings(), premiumOnly);
        limit.set(session, limited);
        session.getUser().setPremium(premium);
        final UserActivity chat = openChat(2);
        AppDriver.waitUntil("the check button", () -> chat.findViewById(R.id.check_read_btn) != null);
        final String label = ((TextView) chat.findViewById(R.id.check_read_btn)).getText().toString();
        // Cleared after the chat has opened, so only requests caused by the click below are
        // counted.
        checks.clear();
        AppDriver.click(chat, R.id.check_read_btn);
        // When a screen is expected, no check request may have been made; otherwise the test waits
        // until one is.
        if (opens != null) {
            AppDriver.follow(opens);
            assertTrue(checks.isEmpty());
        } else {
            AppDriver.waitUntil("the check", () -> !checks.isEmpty());
        }
        return label;
    }
}
