package com.rensatix.android.testing;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.rensatix.android.stubs.StubServers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host for tests and runs of the app: @RunWith(AppTestRunner.class). Before any app class
 * loads it starts the stub servers once per JVM, which sets visalia.apiBaseUrl,
 * twitter4j.restBaseURL and visalia.directionsBaseUrl; the servers' classes stay outside the
 * Robolectric sandboxes, so a test reaches the same servers and state through StubServers.agency,
 * .twitter and .directions. It also does Google Play's part: Play services present
 * (ShadowGoogleApiAvailability) and FirebaseApp initialised for each test's application.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StubServers.start();
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.rensatix.android.stubs.")
                .addInstrumentedClass(GoogleApiAvailability.class.getName()).build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
        shadows.add(ShadowGoogleApiAvailability.class);
        return shadows.toArray(new Class<?>[0]);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    /**
     * Before each test: Play services present again, and FirebaseApp.initializeApp for the test's
     * application, as Firebase's init provider does on a device.
     */
    public static class HostLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
            FirebaseApp.clearInstancesForTest();
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }
}
