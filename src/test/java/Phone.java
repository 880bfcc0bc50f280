import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/*
 *  Runs the packaged MIDlet in MicroEmulator's headless host with the project's device, sends
 *  keys the way the emulator does (the device button's key code to the current display) and
 *  reads the game's static state through the MIDlet's own class loader.
 */
final class Phone {

    /**
     * Defaults to the build's jar; the jad is looked for beside it.
     */
    static final String JAR = System.getProperty("game.jar", "target/FantasticFour.jar");

    final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    // Starts the game with an empty record store.
    static Phone start() throws Exception {
        // "--rms file" keeps record stores under this directory, so deleting it gives every test
        // fresh settings.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /**
     * Deletes depth first, because a directory must be empty to be deleted. listFiles returns null
     * for a plain file or a missing path, and failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // Starts the game with the record store the last run left, in files under user.home.
    static Phone restart() throws Exception {
        // ALSA's null device, so that the emulator's players open on a machine with no sound card
        File home = new File(System.getenv("HOME"));
        // Overwritten on every start.
        home.mkdirs();
        Files.write(new File(home, ".asoundrc").toPath(), "pcm.!default { type null }\n".getBytes());
        // Tests restart the game in the same JVM, so the new MIDlet is only told apart from the
        // old one by identity.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/default/fantasticfour.xml",
            "--propertiesjad", JAR.replace(".jar", ".jad"),
            "--appclasspath", JAR, "FantasticFour"});
        waitUntil(10000, () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("FantasticFour"));
        // Game classes come from the MIDlet's own loader; loading them any other way would give
        // separate classes with separate static state.
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        phone.waitFor(5000, () -> phone.i("FantasticFour", "state") >= 1);
        return phone;
    }

    // Starts the game and takes it through the logos and loading to the main menu in English.
    static Phone toMainMenu() throws Exception {
        return toMainMenu(start());
    }

    static Phone toMainMenu(Phone phone) throws Exception {
        // Each SELECT waits for the state it leads to, and the last one waits until the transition
        // has settled.
        phone.press("SELECT");
        phone.waitFor(3000, () -> phone.i("FantasticFour", "state") == 2);
        phone.press("SELECT");
        phone.waitFor(5000, () -> phone.i("FantasticFour", "state") == 5);
        phone.waitFor(3000, () -> phone.i("ScreenController", "transitionState") == 0);
        phone.press("SELECT");
        phone.waitForScreen(1);
        return phone;
    }

    // Opens the level intro the way the level select does and ends the intro cutscene with a key.
    void playLevel(int level) throws Exception {
        // Both steps run in one sync, so no frame sees the new level number without the intro
        // screen, or the reverse.
        sync(() -> {
            set("GameLevel", "levelNumber", level);
            call("ScreenController", "openScreen", 11, 0);
        });
        // A cutsceneLevel other than -1 means the intro cutscene has started, so the SELECT below
        // can end it.
        waitFor(5000, () -> i("FantasticFour", "state") == 6 && i("GameLevel", "cutsceneLevel") != -1);
        press("SELECT");
        waitFor(5000, () -> b("GameLevel", "inGame") && !b("GameLevel", "spawnPhase"));
    }

    // The first object of the level of that kind.
    Object object(int kind) throws Exception {
        // The list may hold null entries. Returns null when no object of that kind is left.
        for (Object entity : (Object[]) get("GameLevel", "enemyList")) {
            if (entity != null && im(entity, "kind") == kind) {
                return entity;
            }
        }
        return null;
    }

    Object player() throws Exception {
        return get("GameLevel", "player");
    }

    interface Action {
        void run() throws Exception;
    }

    // Runs the action on the game's own thread between two frames.
    void sync(Action action) throws Exception {
        // The game thread's failure is kept in an array so that the test thread can rethrow it.
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // Fails if the game thread has not run the action within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            // Wrapped so that JUnit reports the game thread's exception as a test failure.
            throw new AssertionError(failure[0]);
        }
    }

    // A new object of a game class, made with its one constructor and a null game.
    Object create(String cls) throws Exception {
        // Takes the first declared constructor and passes null for every parameter, so it fails
        // for a constructor with a primitive parameter.
        Constructor<?> constructor = type(cls).getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(new Object[constructor.getParameterCount()]);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        // Static fields only: the target is null.
        return field(cls, name).get(null);
    }

    int i(String cls, String name) throws Exception {
        // Read through Number, so byte, short, int and long fields all work.
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) throws Exception {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses.
     */
    static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setMember(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static int im(Object target, String name) throws Exception {
        return ((Number) member(target, name)).intValue();
    }

    // Calls a static method of the game by name; the argument count picks the overload.
    Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    /**
     * Picks the first method with that name and argument count. Overloads with the same count come
     * in the unspecified order of getDeclaredMethods.
     */
    static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String text(int index) throws Exception {
        return ((String[]) get("FantasticFour", "texts"))[index];
    }

    // The key code the project's device gives a button (UP, SELECT, SOFT1, 5, ASTERISK, ...).
    static int keyCode(String button) {
        // Only J2SEButton entries are matched. An unknown name throws IllegalArgumentException.
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            Object b = e.nextElement();
            if (b instanceof J2SEButton && ((J2SEButton) b).getName().equals(button)) {
                return ((J2SEButton) b).getKeyCode();
            }
        }
        throw new IllegalArgumentException(button);
    }

    void down(String button) {
        // Sent straight to the display from the test thread, as the emulator does for a real key.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode(button));
    }

    void up(String button) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode(button));
    }

    // A press as a player makes it: held over a couple of frames, then let go.
    void press(String... buttons) throws Exception {
        for (String button : buttons) {
            down(button);
            // Held for 150 ms and followed by a 250 ms gap, so the game sees both the press and
            // the release before the next button.
            Thread.sleep(150);
            up(button);
            Thread.sleep(250);
        }
    }

    void hold(String button, long millis) throws Exception {
        down(button);
        Thread.sleep(millis);
        up(button);
    }

    void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        waitUntil(millis, condition);
    }

    /**
     * A screen counts only once the game is in state 5 and no transition is running, since inputs
     * during a transition are not relied on.
     */
    void waitForScreen(int screen) throws Exception {
        waitFor(5000, () -> i("FantasticFour", "state") == 5 && i("ScreenController", "screen") == screen
                && i("ScreenController", "transitionState") == 0);
    }

    static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. A condition that is already true returns at once. The condition reads
        // game state from the test thread.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
