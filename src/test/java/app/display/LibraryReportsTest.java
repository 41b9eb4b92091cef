/*
 * Robolectric tests for small report and callback runnables, without starting the app. Answer
 * records what a MethodChannel.Result receives, and each test checks the code, message or details
 * that a given kind or constructor produces.
 */
package app.display;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import channel.ChannelRequest;
import channel.ChannelResponse;
import d5.h_2;
import dev.steenbakker.mobile_scanner.AlreadyStarted;
import dev.steenbakker.mobile_scanner.CameraError;
import dev.steenbakker.mobile_scanner.NoCamera;
import e5.m_2;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import media.AdPlaybackState;
import share.ShareContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryReportsTest {
    /**
     * Keeps only the last answer: success stores "ok " plus the result, and error stores all three
     * parts.
     */
    static final class Answer implements MethodChannel.Result {
        String code, message;
        Object details;

        public void success(Object result) { code = "ok " + result; }
        public void error(String c, String m, Object d) { code = c; message = m; details = d; }
        public void notImplemented() { code = "none"; }
    }

    @Test
    public void errorReportKindsAnswerTheirCodes() {
        Exception io = new IOException("pipe closed");
        // The expected code for ErrorReport kinds 0 to 4, in order; kinds 3 and 4 share
        // "write_error".
        String[] codes = {"SDK_ERROR", "MobileScanner", "connect_error", "write_error", "write_error"};
        for (int kind = 0; kind < codes.length; kind++) {
            Answer answer = new Answer();
            new ErrorReport(answer, io, kind).run();
            assertEquals(codes[kind], answer.code);
            // Kind 1 replaces the exception message with a fixed text, and the other kinds pass
            // "pipe closed" through.
            assertEquals(kind == 1 ? "Unknown error occurred." : "pipe closed", answer.message);
            // Only kinds 2 and up attach details, a stack trace text that contains the exception's
            // class and message.
            assertEquals(kind >= 2, answer.details != null && answer.details.toString().contains("IOException: pipe closed"));
        }
        Exception[] scanner = {new AlreadyStarted(), new CameraError(), new NoCamera()};
        String[] messages = {"Called start() while already started", "Error occurred when setting up camera!",
                "No camera found or failed to open camera!"};
        for (int i = 0; i < scanner.length; i++) {
            Answer answer = new Answer();
            // The exception-first constructor picks a fixed message from the exception's type.
            new ErrorReport(scanner[i], answer).run();
            assertEquals(messages[i], answer.message);
        }
        Answer raw = new Answer();
        new TransferResultReport(raw, -7).run();
        // A transfer result is answered as a success carrying the raw number, even when it is
        // negative.
        assertEquals("ok -7", raw.code);
    }

    @Test
    public void resultProducersAnswerByKind() {
        ChannelRequest request = new ChannelRequest("scan", null);
        // Kind 1 wraps the given request in a ChannelResponse that keeps the same request object.
        assertSame(request, ((ChannelResponse) new ResultProducer(1, request).invoke()).request);

        int[] starts = {0};
        AdPlaybackState state = new AdPlaybackState();
        assertEquals(Unit.INSTANCE, new ResultProducer(2, state).invoke());
        state.player = () -> starts[0]++;
        new ResultProducer(2, state).invoke();
        state.playing = true;
        new ResultProducer(2, state).invoke();
        // Kind 2 returns Unit with no player set, does not start a player that is not marked
        // playing, and starts it once playing is true, so starts ends at 1.
        assertEquals(1, starts[0]);

        Context app = RuntimeEnvironment.getApplication();
        ShareContext share = new ShareContext(app, null);
        String authority = app.getPackageName() + ".flutter.share_provider";
        assertEquals(authority, new ResultProducer(3, share).invoke());
        share.activity = new Activity() {
            @Override
            public String getPackageName() { return "shop.till"; }
        };
        // Kind 3 builds the authority from the attached activity's package name when there is one,
        // and from the context's otherwise.
        assertEquals("shop.till.flutter.share_provider", new ResultProducer(3, share).invoke());
    }

    @Test
    public void audioCompletionStopsUnlessLoopingAndSendsOnComplete() {
        List<Object> events = new ArrayList<>();
        m_2 player = new m_2();
        player.b.sink = events::add;
        player.playing = true;
        player.j = h_2.LOOP;
        new VideoCompletionListener(1, player).onCompletion(null);
        // With j set to h_2.LOOP, a completion leaves playing true.
        assertTrue(player.playing);
        player.j = h_2.RELEASE;
        new VideoCompletionListener(1, player).onCompletion(null);
        assertFalse(player.playing);
        Object event = Collections.singletonMap("event", "audio.onComplete");
        // Both completions send the same audio.onComplete event, whether or not playback stopped.
        assertEquals(List.of(event, event), events);
    }
}
