/*
 * Stand-in for the app's native engine, which shows update progress: a Robolectric shadow of
 * DuskActivity.nativeUpdateStatus, listed in robolectric.properties. It keeps and prints each
 * status as "<state> <message>".
 */
package stubs;

import dev.solvevel.dusk.DuskActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DuskActivity.class)
public class NativeEngine extends ShadowActivity {
    public static final List<String> STATUSES = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeUpdateStatus(int state, String message) {
        STATUSES.add(state + " " + message);
        System.out.println("Engine status: " + state + " " + message);
    }
}
