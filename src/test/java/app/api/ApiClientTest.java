/*
 * Each test starts a fresh MockWebServer, queues canned replies on it, makes one ApiClient call
 * with a Recorder as listener and waits for it to finish. It then checks what the server received
 * (path, body, headers, method) and what reached the listener. Listener callbacks arrive through
 * the Robolectric main looper, so a test reads the Recorder only after await has run that looper
 * until onFinish. The server hands out queued replies in order and records requests in order, so
 * tests with several calls take them back in the same sequence.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.inbox.ChatMessage;
import app.requests.FeedResponse;
import app.requests.ProfileRequest;

/**
 * ApiClient against a local HTTP server: what each family of calls sends and how replies,
 * errors and failures reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Started in setUp and shut down in tearDown, so no queued reply or cookie carries over
     * between tests.
     */
    private MockWebServer server;
    private ApiClient api;

    /**
     * Records the listener's calls; await runs the main looper until the request finished.
     */
    static class Recorder implements RequestListener {
        /**
         * Holds the names of the start, response, error and finish calls in the order they came,
         * so a test can check their order as well as which ones happened.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Collects the transferred byte count from each progress call, in order.
         */
        final List<Integer> progress = new ArrayList<>();
        Response response;
        /**
         * Starts at -1 so that a network failure, which reports 0, differs from no error call at
         * all.
         */
        int errorCode = -1;
        boolean finished;

        @Override
        public void onStart(Request request) {
            events.add("start");
        }

        @Override
        public void onProgress(Request request, int transferred, int total) {
            progress.add(transferred);
        }

        @Override
        public void onResponse(Request request, Response response) {
            events.add("response");
            this.response = response;
        }

        @Override
        public void onError(Request request, int errorCode, String message) {
            events.add("error");
            this.errorCode = errorCode;
        }

        @Override
        public void onFinish(Request request) {
            events.add("finish");
            finished = true;
        }

        /**
         * Fails the test if the request has not finished after about ten seconds.
         */
        Recorder await() throws InterruptedException {
            final long end = System.currentTimeMillis() + 10000;
            while (!finished && System.currentTimeMillis() < end) {
                // Runs the callbacks posted to the main looper; without this, onFinish would never
                // arrive and the loop would run until the time limit.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("the request finished", finished);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        final String url = server.url("/").toString();
        api = new ApiClient(url.substring(0, url.length() - 1), "en", "test-agent");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The JSON content type makes the client read the reply as JSON; the XML tests set
     * application/xml instead.
     */
    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Test
    public void searchSendsTheFilterAndPaging() throws Exception {
        server.enqueue(json("{}"));
        final SearchFilter filter = new SearchFilter();
        filter.setGender(Gender.BOTH);
        filter.setInterestedIn(Gender.WOMAN);
        filter.setAgeFrom(25);
        filter.setAgeTo(35);
        filter.setOnline(true);
        filter.setSearchType("default");
        filter.setDistanceUnit("km");
        final Recorder recorder = new Recorder();

        // Offset 40 at 20 per page turns into page=3 in the body (40 / 20 + 1), as the assertion
        // below expects.
        api.search(filter, null, 40, 20, recorder);
        recorder.await();

        final RecordedRequest request = server.takeRequest();
        assertEquals("/search", request.getPath());
        // Gender BOTH adds no gender field, and withPhoto is sent as false although the filter
        // never set it.
        assertEquals("interestedIn=female&ageFrom=25&ageTo=35&online=true&withPhoto=false"
                        + "&page=3&perPage=20&searchType=default&distanceUnit=km",
                request.getBody().readUtf8());
        assertEquals("test-agent", request.getHeader("User-Agent"));
        assertEquals(List.of("start", "response", "finish"), recorder.events);
    }

    @Test
    public void optionalFieldsAreLeftOut() throws Exception {
        server.enqueue(json("{}"));
        server.enqueue(json("{}"));
        final Recorder first = new Recorder();
        final Recorder second = new Recorder();

        // The null arguments add no fields, so only name and height reach the body.
        api.saveProfile("Ann", null, 170, null, null, first);
        first.await();
        // The -1 and 0 arguments add nothing to the body either, which holds only contactId and
        // message.
        api.sendChatMessage(5, new ChatMessage("hi"), -1, 0, second);
        second.await();

        assertEquals("name=Ann&height=170", server.takeRequest().getBody().readUtf8());
        assertEquals("contactId=5&message=hi", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void jsonReplyIsParsedIntoItsModel() throws Exception {
        // JSON keys starting with @ become the profile's fields.
        server.enqueue(json("{\"user\": {\"@id\": 7, \"@name\": \"Anna\", \"@age\": 29,"
                + " \"@birthday\": \"1997-03-04\", \"status\": \"Hello\"}}"));
        final Recorder recorder = new Recorder();

        api.getOwnProfile(recorder);
        recorder.await();

        final ProfileRequest reply = (ProfileRequest) recorder.response;
        assertFalse(reply.isError());
        assertEquals(7, reply.getProfile().getId());
        assertEquals("Anna", reply.getProfile().getName());
        assertEquals(29, reply.getProfile().getAge());
        assertEquals("Hello", reply.getProfile().getStatus());
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void xmlReplyIsParsedIntoItsModels() throws Exception {
        // One feed with two entries, a registration and a status change, each with its user as a
        // child element.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/xml")
                .setBody("<response hasMore=\"true\"><buzzReg date=\"2026-01-02T10:00:00+0000\">"
                        + "<user id=\"3\" name=\"Ben\"/></buzzReg>"
                        + "<buzzChangeStatus status=\"Out\"><user id=\"4\"/></buzzChangeStatus>"
                        + "</response>"));
        final SearchFilter filter = new SearchFilter();
        filter.setGender(Gender.MAN);
        final Recorder recorder = new Recorder();

        api.searchFlirtbuzz(filter, 0, 20, true, recorder);
        recorder.await();

        final RecordedRequest request = server.takeRequest();
        assertEquals("application/xml", request.getHeader("Accept"));
        // Gender MAN is sent as gender=1; the trailing & shows that another field follows.
        assertTrue(request.getBody().readUtf8().contains("gender=1&"));
        final FeedResponse reply = (FeedResponse) recorder.response;
        assertTrue(reply.hasMore());
        // The count is the number of entries in the feed.
        assertEquals(2, reply.getCount());
        assertTrue(reply.getItems().get(0).isRegistration());
        assertEquals(3, reply.getItems().get(0).getUser().getId());
        assertEquals("Out", reply.getItems().get(1).getStatus());
    }

    @Test
    public void errorReplyCarriesItsCodeAndMessage() throws Exception {
        // The same kind of error in both formats: a JSON error object for the first call and an
        // XML error element for the second.
        server.enqueue(json("{\"error\": {\"@code\": 1, \"@message\": \"Log in first\"}}"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/xml")
                .setBody("<response><error code=\"6\" message=\"Not paid\"/></response>"));
        final Recorder json = new Recorder();
        final Recorder xml = new Recorder();

        api.getBalance(json);
        json.await();
        api.getWantDateLikes(0, 10, xml);
        xml.await();

        assertTrue(json.response.isError());
        // Code 1 maps to NO_SESSION and code 6 to SERVICE_NOT_PAID.
        assertEquals(ErrorCode.NO_SESSION, ErrorCode.fromCode(json.response.getCode()));
        assertEquals("Log in first", json.response.getMessage());
        assertEquals(ErrorCode.SERVICE_NOT_PAID, ErrorCode.fromCode(xml.response.getCode()));
    }

    @Test
    public void httpAndNetworkFailuresReachOnError() throws Exception {
        // An HTTP 500 reaches onError with the status as the error code, and onFinish still
        // follows.
        server.enqueue(new MockResponse().setResponseCode(500));
        final Recorder http = new Recorder();
        api.logout(http);
        http.await();
        assertEquals(500, http.errorCode);
        assertEquals(List.of("start", "error", "finish"), http.events);

        // With the server shut down the connection fails, and that failure is reported with code
        // 0.
        server.shutdown();
        final Recorder network = new Recorder();
        api.logout(network);
        network.await();
        assertEquals(0, network.errorCode);
    }

    @Test
    public void cookiesAreKeptAndSharedWithTheLongPoll() throws Exception {
        // Only the login reply sets a cookie.
        server.enqueue(json("{}").setHeader("Set-Cookie", "sid=abc; Path=/"));
        server.enqueue(json("{}"));
        server.enqueue(json("{}"));
        final Recorder login = new Recorder();
        final Recorder call = new Recorder();
        final Recorder poll = new Recorder();

        api.postToUrl("{}", Endpoint.LOGIN_URL, login);
        login.await();
        api.getBalance(call);
        call.await();
        // longPoll returns the request without sending it; send() starts it.
        api.longPoll(poll).send();
        poll.await();

        // The login itself goes out without a cookie; the next call and the long poll both send
        // the one the login reply set, and getCookieStrings returns it too.
        assertEquals(null, server.takeRequest().getHeader("Cookie"));
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
        final RecordedRequest pollRequest = server.takeRequest();
        assertEquals("/poll", pollRequest.getPath());
        assertEquals("sid=abc", pollRequest.getHeader("Cookie"));
        assertEquals("sid=abc", api.getCookieStrings()[0]);
    }

    @Test
    public void uploadReportsProgressAndSendsTheFile() throws Exception {
        server.enqueue(json("{}"));
        // A 40000-byte file of zeros in the app's cache directory is the photo to upload.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.jpg");
        final byte[] data = new byte[40000];
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        final Recorder recorder = new Recorder();

        api.uploadPhoto(Uri.fromFile(file),
                RuntimeEnvironment.getApplication().getContentResolver(), recorder);
        recorder.await();

        // The last progress report equals the file size, and more than one report shows that the
        // upload was reported in steps.
        assertEquals(Integer.valueOf(40000), recorder.progress.get(recorder.progress.size() - 1));
        assertTrue(recorder.progress.size() > 1);
        final RecordedRequest request = server.takeRequest();
        assertEquals("/photos/upload", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        final String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"photo\"; filename=\"image\""));
        // The body is larger than the file because the multipart headers and boundaries surround
        // the file data.
        assertTrue(request.getBodySize() > 40000);
    }
}
