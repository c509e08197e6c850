/*
 * Plays the Dart side of the app inside a Robolectric test. view, listen and call go through the
 * engine's platform view registry and Dart executor. Answers land in Answer objects and events
 * land in plain lists, and both fill only while the app runs. Callers therefore let time pass with
 * runUntil, the await methods or device.run before reading them. Field initializers run in the
 * order written, so the Device's codec and network are set up before MainActivity is launched.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Plays the Dart half of the app, for the example and the tests: launches MainActivity as Android
 * does, then shows platform views, listens on event channels and sends method calls through the
 * Flutter stand-in, as the Dart side does. Answers and events are kept, and printed to out if given.
 */
public final class Dart {
    public final Device device = new Device();
    /**
     * setup() takes the activity through its launch steps up to visible, so the engine and its
     * plugins are attached before any call.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final FlutterEngine engine = activity.getFlutterEngine();
    private final PrintStream out;

    public Dart(PrintStream out) {
        this.out = out;
    }

    public PlatformView view(String type, int id) {
        PlatformView view = engine.getPlatformViewRegistry().getFactory(type).create(activity, id, null);
        // The view is added at full size so that it is laid out like a view on screen.
        activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        // The callback adds to the returned list, so the list keeps growing while the app runs.
        boolean listening = engine.getDartExecutor().listen(channel, event -> {
            events.add(event);
            print("event " + channel + " " + event);
        });
        // A channel with nothing listening would otherwise give a list that stays empty forever;
        // failing here makes that show at once.
        if (!listening) {
            throw new IllegalArgumentException("no stream handler on " + channel);
        }
        return events;
    }

    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer(channel + " " + method);
        // Some handlers answer before this returns, which is why tests read value straight after
        // call. Other handlers answer only once the app has run.
        engine.getDartExecutor().invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    /** Runs the app until done holds or ms have passed. */
    public void runUntil(BooleanSupplier done, long ms) {
        // done is checked before each 50 ms step, so nothing runs if done already holds. The time
        // rounds up to whole steps: ms = 120 runs steps at 0, 50 and 100, which is 150 ms.
        for (long waited = 0; !done.getAsBoolean() && waited < ms; waited += 50) {
            device.run(50);
        }
    }

    /** Runs the app until the answer arrives or ms have passed; gives the answer's value. */
    public Object await(Answer answer, long ms) {
        // The test is on kind, not value, because a result that has come may still be null.
        runUntil(() -> answer.kind != null, ms);
        return answer.value;
    }

    /** Runs the app until an event of that type comes or ms have passed; gives their values. */
    public <T> List<T> await(List<Object> events, String type, long ms) {
        // Gives every event of the type seen so far, which may be more than one. The list is empty
        // if the time ran out first.
        runUntil(() -> !ofType(events, type).isEmpty(), ms);
        return ofType(events, type);
    }

    /** The values (or data) of each event of that type. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> ofType(List<Object> events, String type) {
        List<T> values = new ArrayList<>();
        for (Object event : events) {
            Map<String, Object> map = (Map<String, Object>) event;
            if (type.equals(map.get("type"))) {
                // Events are assumed to be maps; any other event makes the cast throw.
                // getOrDefault takes values if that key is present and data otherwise. For
                // example, {type=completed, data=x} gives x.
                values.add((T) map.getOrDefault("values", map.get("data")));
            }
        }
        return values;
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** One method call's answer: kind is result, error or notImplemented once it has come. */
    public final class Answer implements MethodChannel.Result {
        private final String call;
        /**
         * kind stays null until one of the three callbacks runs.
         */
        public String kind;
        public Object value;

        Answer(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            answered("result", result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept as the value; the message and details are dropped.
            answered("error", errorCode);
        }

        @Override
        public void notImplemented() {
            answered("notImplemented", null);
        }

        private void answered(String kind, Object value) {
            this.kind = kind;
            this.value = value;
            print(kind + " " + call + (value == null ? "" : " " + value));
        }
    }
}
