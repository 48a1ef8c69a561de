/*
 * The start run. It does the AIR runtime's part and no more: under Robolectric it starts
 * AIRAppEntry, creates the extension as the runtime does (NativeExtension, initialize(),
 * createContext(null)) and runs the calls given in the system property "calls", written as the
 * game's script writes them, e.g.
 *     securityScan(); requestPermission("camera,microphone"); setGameMode(2)
 * A quoted argument goes as a String FREObject, a bare whole number as an int one. Each call prints
 * one line "name(args) -> result". It is not named like a test, so `mvn test` leaves it alone:
 *     mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dcalls='setGameMode(2)'
 */
package air.air.veldeno.bm.apk.gpu;

import android.app.GameManager;
import android.app.GameState;
import android.app.IGameManagerService;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.veldeno.extensions.NativeExtension;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\(((?:[^\")]|\"[^\"]*\")*)\\)");
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(-?\\d+)");

    /** The last GameState that the game service stand-in was handed. */
    public static GameState lastGameState;

    /**
     * Stand-in for the OS's game service, which Robolectric does not publish: it keeps the last
     * GameState handed to setGameState and answers getGameMode with GAME_MODE_STANDARD.
     */
    public static void addGameService() {
        lastGameState = null;
        IGameManagerService service = (IGameManagerService) Proxy.newProxyInstance(
                IGameManagerService.class.getClassLoader(), new Class<?>[] {IGameManagerService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setGameState")) lastGameState = (GameState) args[1];
                    if (method.getName().equals("getGameMode")) return GameManager.GAME_MODE_STANDARD;
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.GAME_SERVICE, IGameManagerService.class, service);
    }

    /** Runs one call as the game's script writes it and returns its printed line. */
    private static String call(FREContext context, String name, String args) {
        FREFunction function = context.getFunctions().get(name);
        if (function == null) return name + "(" + args + ") -> unknown function";
        List<FREObject> objects = new ArrayList<>();
        Matcher arg = ARG.matcher(args);
        while (arg.find()) {
            objects.add(arg.group(1) != null ? FREObject.newObject(arg.group(1))
                    : FREObject.newObject(Integer.parseInt(arg.group(2))));
        }
        FREObject result = function.call(context, objects.toArray(new FREObject[0]));
        return name + "(" + args + ") -> " + valueOf(result);
    }

    private static Object valueOf(FREObject object) {
        if (object == null) return null;
        try {
            return object.getAsString();
        } catch (RuntimeException notAString) {
            return object.getAsInt();
        }
    }

    @Test
    public void run() {
        addGameService();
        Robolectric.buildActivity(AIRAppEntry.class).setup();
        FREExtension extension = new NativeExtension();
        extension.initialize();
        FREContext context = extension.createContext(null);
        Matcher call = CALL.matcher(System.getProperty("calls", ""));
        while (call.find()) {
            System.out.println(call(context, call.group(1), call.group(2).trim()));
        }
    }
}
