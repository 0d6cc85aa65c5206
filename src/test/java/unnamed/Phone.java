package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;

/** Test helper: starts the real MIDlet in MicroEmulator (headless, record stores in memory) and drives it. */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone()
    {
    }

    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                Nimbuzz.class.getName()});
        waitFor("a first screen", 10000, () -> Nimbuzz.getInstance() != null && current() != null);
    }

    static Displayable current()
    {
        return Display.getDisplay(Nimbuzz.getInstance()).getCurrent();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(Nimbuzz.getInstance()).getDisplayAccess();
    }

    /** Presses and releases a key, as a user does, and lets the display handle it. */
    static void key(int keyCode) throws InterruptedException
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void type(String digitsAndLetters) throws InterruptedException
    {
        for (char c : digitsAndLetters.toCharArray())
        {
            key(c);
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + "; current screen: " + current());
            }
            Thread.sleep(50);
        }
    }

    /** Reads a field the class keeps to itself: what the screen shows, for the test to compare. */
    static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (type != null)
        {
            try
            {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            }
            catch (NoSuchFieldException e)
            {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
