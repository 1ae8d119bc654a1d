/*
 * Stand-in for the phone: MicroEmulator plays a Nokia 3510 or 7210. Given "3510" or "7210", it
 * sets that phone's screen size and frame rate, then hands that phone's MIDlet suite to the
 * emulator, which lists the MIDlet to start.
 */
import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

public class PhoneLauncher {

    public static void main(String[] args) {
        boolean nokia3510 = args.length > 0 && args[0].equals("3510");
        // The game loop never sleeps and its race clock counts frames, so the phone's frame rate
        // sets the clock's pace.
        EventDispatcher.maxFps = nokia3510 ? 16 : 18;
        Main.main(new String[] {"--resizableDevice", nokia3510 ? "96" : "128", nokia3510 ? "65" : "128",
                "target/" + (nokia3510 ? "Collision3510" : "Collision7210") + ".jar"});
    }
}
