// Stand-in for the device, shared by the example and the tests: Robolectric's Android has no media
// decoders, reports no validated network and starts no services. This gives it an H.264 decoder
// that copies its input to its output, a network that is there, and Android's part of running the
// app: the main looper with its clock, and each service that the app asked to start.
package com.app.sastrafilm.sastra_film_mobile_app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Device {
    /**
     * Keyed by service class name. Each service is created once and kept, so later intents reach
     * the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up from 1 across all services, so every startCommand gets a new id.
     */
    private int startId;

    public Device() {
        // Baseline and High profiles are offered, both at level 3.1. The 64 by 36 format matches
        // the aspect ratio the player tests expect.
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel31;
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36))
                        .setProfileLevels(new CodecProfileLevel[] {baseline, high})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // The name must match the codec list entry above so the two are linked. The lambda copies
        // each input buffer to the output unchanged, so frames pass through with no real decoding.
        ShadowMediaCodec.addDecoder("device.avc.decoder",
                new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> out.put(in)));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Both INTERNET and VALIDATED are set, so code that checks for a validated connection on
        // the active network finds one.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Lets the app run for ms milliseconds of the main looper's clock and of real time. */
    public void run(long ms) {
        // Works in 10 ms steps. Each step starts any pending services, moves the main looper's
        // clock 10 ms, then sleeps 10 ms of real time so that other threads, such as the HTTP
        // server's, can make progress. The time rounds up: ms = 25 runs 30 ms.
        for (long waited = 0; waited < ms; waited += 10) {
            startServices();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt aborts the run as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        // Catches services asked for during the last step, and is the only thing that runs when ms
        // is 0.
        startServices();
    }

    /** Starts each service the app asked for; one instance of a service takes all its intents. */
    @SuppressWarnings("unchecked")
    private void startServices() {
        Application application = RuntimeEnvironment.getApplication();
        // Drains the queue of start requests until none is left.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // create() runs only for the first intent of a class; the class is loaded by
                    // the name in the intent's component.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // startCommand runs on every intent, including the first one.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
