package fr.solnedex.insoleapi;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import fr.solnedex.insoleapi.managers.ScanManager;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insolestandin.InsoleStandIn;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Listener of any interface for the tests: records every call (method name then arguments). Some
 * callbacks come from the library's timer threads, hence the polling in await.
 */
public class Calls implements InvocationHandler {
    /** What a listener does besides recording. */
    public interface Then {
        void call(String name, Object[] args) throws Exception;
    }

    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final Then then;

    public Calls() {
        this(null);
    }

    public Calls(Then then) {
        this.then = then;
    }

    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        Object[] call = new Object[args == null ? 1 : args.length + 1];
        call[0] = method.getName();
        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        if (then != null) then.call(method.getName(), args);
        return null;
    }

    /** Arguments of each call to the method, in order. */
    public List<Object[]> all(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) if (call[0].equals(name)) found.add(call);
        return found;
    }

    /** Runs the main looper until the method has been called count times (3 s at most). */
    public List<Object[]> await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 300 && all(name).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (all(name).size() < count) Thread.sleep(10);
        }
        return all(name);
    }

    /** Runs the main looper until the method is called with these arguments (3 s at most). */
    public boolean awaitCall(String name, Object... args) throws InterruptedException {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] c : calls) if (Arrays.deepEquals(c, call)) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** The insoles as the app's BLE scan finds them, in any order. */
    public static List<Insole> scan(InsoleStandIn... standIns) throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (InsoleStandIn standIn : standIns) standIn.advertise();
        Calls scan = new Calls();
        new ScanManager(RuntimeEnvironment.getApplication(), scan.of(ScanManager.ScanInterface.class)).start();
        List<Insole> insoles = new ArrayList<>();
        for (Object[] call : scan.await("newInsole", standIns.length)) insoles.add((Insole) call[1]);
        return insoles;
    }
}
