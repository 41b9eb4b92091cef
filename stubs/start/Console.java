/*
 * Host stand-in: the start. Main runs this class through JUnit on Robolectric (sdk 35). It sets up
 * the stand-in devices (start.devices.Devices), creates DisplayService and lets Android's binding
 * deliver its binder, creates MainActivity through Robolectric's activity controller (create,
 * start, resume), and then plays the Dart side: it reads lines from the file that the system
 * property start.input or the environment variable START_INPUT names, else from standard input.
 * The main looper runs between lines, its clock following real time.
 *
 *   <channel> <method> [JSON arguments]   a call from Dart, e.g.
 *                      com.sts.freshmarket/usb_printer writeBytes {"bytes":[27,64,72,105,10]}
 *                      (whole numbers arrive as Integer, decimals as Double, "bytes" as byte[]);
 *                      the next line waits for the answer (at most 5 s) unless the app asks the
 *                      user for a USB permission first
 *   sleep <ms>         waits, the app running
 *   advance <ms>       moves the main looper's clock on at once (delayed tasks due by then run)
 *   <device> ...       works a stand-in device: see start.devices.Devices
 *   quit               ends (so does the end of the input, after the answers still due; under
 *                      mvn exec:exec the end of standard input does not reach the program)
 *   # ...              a comment
 * Printed: "> " the line, "< <method> = <JSON>" (or "error <code>: <message>", "not implemented")
 * the answer when it comes, "<- <channel> <method> <JSON>" each call the app makes back to Dart,
 * "[device] ..." what a stand-in device gets, "[android] the app opens <action>" each screen the
 * app opens, "! ..." a line that failed. START_LOG=1 (or the property start.log) also prints the
 * app's log.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import start.devices.Devices;
import start.devices.StartUsbConnection;
import start.devices.StartUsbDevice;
import start.devices.StartUsbManager;
import sts.freshmarket.DisplayService;
import sts.freshmarket.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbManager.class, StartUsbConnection.class, StartUsbDevice.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    public Devices devices;
    public DisplayService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public BinaryMessenger messenger;
    /** The activities the app opened, and the answer to the last call a line made. */
    public final List<Intent> opened = new CopyOnWriteArrayList<>();
    public volatile Answer last;
    private final Set<Answer> due = ConcurrentHashMap.newKeySet();
    private long clock = now();

    public static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    private static String setting(String property) {
        String value = System.getProperty(property);
        return value != null ? value : System.getenv(property.toUpperCase().replace('.', '_'));
    }

    /** Starts the app as Android would, with the stand-in devices attached. */
    public void start() throws Exception {
        if (setting("start.log") != null) ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        devices = new Devices(app);
        devices.attach();
        Intent intent = new Intent(app, DisplayService.class);
        service = Robolectric.buildService(DisplayService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DisplayService.class),
                service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
        messenger.dart = (channel, method, arguments) -> say("<- " + channel + " " + method + " " + Json.write(arguments));
        controller.start().resume();
        idle();
    }

    /** Runs what is due on the main looper, its clock moved on by the real time since the last run. */
    public void idle() {
        long now = now();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; opened.add(intent)) {
            say("[android] the app opens " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
        }
    }

    /** Runs the app for ms of real time. */
    public void pause(long ms) throws InterruptedException {
        for (long end = now() + ms; now() < end; Thread.sleep(2)) idle();
        idle();
    }

    /** The Dart side's answer to one call; printed when it comes. */
    public class Answer implements MethodChannel.Result {
        public final String method;
        public volatile boolean done;
        public volatile Object value;
        public volatile String code, message;
        /** The USB permission requests made before the call. */
        final int asked = StartUsbManager.requests.get();

        Answer(String method) {
            this.method = method;
        }

        private void end(String text) {
            if (done) throw new IllegalStateException("Reply already submitted: " + method + " " + text);
            done = true;
            due.remove(this);
            say("< " + method + " " + text);
        }

        @Override
        public void success(Object result) {
            value = result;
            end("= " + Json.write(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            end("error " + errorCode + ": " + errorMessage + (errorDetails != null ? " " + Json.write(errorDetails) : ""));
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            end("not implemented");
        }
    }

    /** Hands a call to the handler the app registered for the channel, as the engine does. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer(method);
        MethodChannel registered = messenger.channels.get(channel);
        if (registered == null || registered.handler == null) {
            answer.error("MissingPluginException", "No implementation found for method " + method + " on channel " + channel, null);
            return answer;
        }
        due.add(answer);
        try {
            registered.handler.onMethodCall(new MethodCall(method, arguments), answer);
        } catch (RuntimeException e) {
            answer.error("error", e.getMessage(), null);
        }
        return answer;
    }

    /** Runs the app until the answer comes, the app asks the user for a USB permission, or ms pass. */
    public void settle(Answer answer, long ms) throws InterruptedException {
        for (long end = now() + ms; !answer.done && answer.asked == StartUsbManager.requests.get() && now() < end; Thread.sleep(2)) {
            idle();
        }
        idle();
    }

    /** Hands a call over and runs the app until it is answered: the error code, or else the value. */
    public Object answer(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = call(channel, method, arguments);
        settle(answer, 5000);
        if (!answer.done) throw new IllegalStateException(method + " was not answered");
        return answer.code != null ? answer.code : answer.value;
    }

    /** Works one input line; false when it ends the run. */
    public boolean line(String line) throws InterruptedException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        say("> " + line);
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            if (words[0].contains("/")) {
                last = call(words[0], words.length > 1 ? words[1] : "", rest.isEmpty() ? null : Json.read(rest));
                settle(last, 5000);
            } else if (words[0].equals("quit")) {
                return false;
            } else if (words[0].equals("sleep")) {
                pause(Long.parseLong(words[1]));
            } else if (words[0].equals("advance")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                idle();
            } else if (words.length < 2 || !devices.line(words[0], words[1], rest)) {
                say("! unknown line: " + line);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            say("! " + e);
        }
        idle();
        return true;
    }

    @Test
    public void run() throws Exception {
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            String file = setting("start.input");
            try (BufferedReader in = file != null ? Files.newBufferedReader(Paths.get(file))
                    : new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                say("! input: " + e);
            }
            lines.add(end);
        }, "start-input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            idle();
            if (line == end || line != null && !line(line)) break;
        }
        for (long stop = now() + 5000; !due.isEmpty() && now() < stop; Thread.sleep(2)) idle();
        pause(300);
        controller.pause().stop().destroy();
        idle();
    }
}
