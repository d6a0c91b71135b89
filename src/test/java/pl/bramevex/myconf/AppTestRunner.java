package pl.bramevex.myconf;

import javax.inject.Named;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric runner that starts the app the way a device does: the manifest's content providers
 * (FirebaseInitProvider, PicassoProvider, the FileProvider, ...) are installed before Application.onCreate.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // A device's runtime always has a default handler for uncaught exceptions (Crashlytics hands
        // on to it, and without one calls System.exit): the host reports them instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("uncaught exception in " + thread.getName());
            e.printStackTrace();
        });
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector()
                .bind(AndroidSandbox.TestEnvironmentSpec.class,
                        new AndroidSandbox.TestEnvironmentSpec(ProvidersTestEnvironment.class))
                .build());
    }

    /** Robolectric's environment with content-provider installation switched on. */
    public static class ProvidersTestEnvironment extends AndroidTestEnvironment {

        public ProvidersTestEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                                        ShadowProvider[] shadowProviders,
                                        TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            setInstallContentProviders(true);
        }
    }
}
