/*
 * start runs once per subclass and fills the static midlet and game that every helper reads. Most
 * tests first steer the game to a known point with toTitle, openMenu or startRace, then drive it
 * with press, tap and release, or change its arrays directly inside onPhone. waitFor polls the
 * live arrays and fields until the game reaches the awaited value, so each step waits only as long
 * as the game needs. Under the name order, the check tests run before the job tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts one phone's MIDlet in MicroEmulator, headless, as the phone does, presses its keys and
 * reads the game's state. Names that differ between the two MIDlets are looked up through the
 * phone's aliases. Fields and methods are private to the game, so they are reached by reflection;
 * changes are made on the phone's event thread, between frames. One MIDlet runs per JVM, so the
 * tests run in name order and the one that ends it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class PhoneTest {
    /**
     * Negative codes are game-key codes handed straight to keyPressed; digit keys go in as their
     * character codes, as '8' and '2' do in job03.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = 53, SOFT_RIGHT = -7;
    static final int LOGO = 0, TITLE = 1, INTRO = 2, COUNTDOWN = 3, RACE = 4, GAME_OVER = 5,
            STAGE_COMPLETE = 6, ALL_COMPLETE = 7, NAME_ENTRY = 8, HELP = 10, MENU = 11;

    /**
     * Set once by start and kept for all the tests of the class; game is the object held in the
     * MIDlet's game field.
     */
    static MIDlet midlet;
    static Object game;
    /**
     * logoFirst is the state seen as soon as the launch returns; logoMillis runs from before the
     * launch to the title, so it includes the emulator's start-up.
     */
    static boolean logoFirst;
    static long logoMillis;

    /**
     * Maps a logical name to the game's own field or method name; alias passes any other name
     * through unchanged.
     */
    private final Map<String, String> aliases = new HashMap<>();
    private final int tableRows;
    /**
     * Frames per race-clock unit: 16 frames at the 100 frames a second set in start is 0.16 s per
     * unit.
     */
    private final int tickFrames;

    /**
     * aliases: "logical=field" pairs, space separated, for the names that differ; tableRows: the
     * high-score rows shown; tickFrames: frames to one unit of the race clock.
     */
    protected PhoneTest(String aliases, int tableRows, int tickFrames) {
        this.tableRows = tableRows;
        this.tickFrames = tickFrames;
        // Each pair must hold an '=': "vars=gameVars" maps vars to gameVars, and a logical name
        // given twice keeps its last field.
        for (String pair : aliases.split(" ")) {
            this.aliases.put(pair.split("=")[0], pair.split("=")[1]);
        }
    }

    /** Starts the MIDlet and waits for the title, noting whether the logo came first. */
    static void start(String midletClass, String width, String height) throws Exception {
        // Set before the emulator loads, so that its AWT classes start without a display.
        System.setProperty("java.awt.headless", "true");
        // Frames at 100 a second: the race clock counts frames, so races run faster than on the
        // phone while each frame stays long enough to be watched.
        EventDispatcher.maxFps = 100;
        long begin = System.currentTimeMillis();
        // substring(9) drops "Collision", so Collision3510 loads its classes from res/3510.
        Headless.main(new String[] {"--resizableDevice", width, height,
                "--appclasspath", "res/" + midletClass.substring(9), midletClass});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = read(midlet, "game");
        logoFirst = state() == LOGO;
        waitFor(() -> state() == TITLE, 10000);
        logoMillis = System.currentTimeMillis() - begin;
    }

    static Object read(Object target, String name) {
        return read(target, target.getClass(), name);
    }

    /**
     * getDeclaredField sees only the owner's own fields, so a field declared on a superclass, such
     * as MIDlet's destroyed, needs that class passed in. A wrong name becomes an AssertionError
     * and fails the test.
     */
    static Object read(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void write(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    abstract String helpText();

    String alias(String name) {
        return aliases.containsKey(name) ? aliases.get(name) : name;
    }

    Object field(String name) {
        return read(game, alias(name));
    }

    int number(String name) {
        return (Integer) field(name);
    }

    static int state() {
        return (Integer) read(game, "state");
    }

    /**
     * Returns the game's live array, not a copy, so a lambda holding it sees the values of each
     * later frame.
     */
    int[] vars() {
        return (int[]) field("vars");
    }

    /**
     * Calls a game method directly; from the test thread use onPhone. Through a method handle:
     * reflection would soon make accessor classes that the MIDlet's class loader can't define.
     */
    Object invoke(String name, Object... args) {
        // Takes the first declared method with the aliased name and the same argument count.
        // Inherited methods are not searched, and overloads with the same count are not told
        // apart.
        for (Method method : game.getClass().getDeclaredMethods()) {
            if (method.getName().equals(alias(name)) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return MethodHandles.lookup().unreflect(method).bindTo(game).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Runs the action on the phone's event thread, between two frames. */
    static void onPhone(Runnable action) throws InterruptedException {
        // The latch and the one-slot array carry completion and any throwable from the event
        // thread back to this thread, where it is rethrown. An action still running after ten
        // seconds fails assertTrue.
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * The condition is tested before the deadline, so one that holds when time runs out still
     * passes. The message on timeout names the state the game is in.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(1);
        }
    }

    /** Presses a key on the canvas, as the phone does, between two frames. */
    void press(int key) throws InterruptedException {
        onPhone(() -> invoke("keyPressed", key));
    }

    void release() throws InterruptedException {
        // Releases with key code 0, whatever key was pressed.
        onPhone(() -> invoke("keyReleased", 0));
    }

    /** Presses the key, waits until the game has acted on it, then releases it. */
    void tap(int key, BooleanSupplier until) throws InterruptedException {
        press(key);
        waitFor(until, 5000);
        release();
    }

    void toTitle() throws InterruptedException {
        // Releases first, so a key left held by an earlier test cannot act on the title.
        release();
        if (state() != TITLE) {
            // Loads the menu assets, then sets the state, in one event-thread turn, so no frame
            // runs between the two.
            onPhone(() -> {
                invoke("loadMenu");
                invoke("setState", TITLE);
            });
        }
    }

    void openMenu() throws InterruptedException {
        toTitle();
        tap(SELECT, () -> state() == MENU);
    }

    /** From the menu's Start to the first frame of stage 1's race. */
    void startRace() throws InterruptedException {
        openMenu();
        // SELECT on the first item leaves the menu; the intro and countdown then have up to ten
        // seconds to reach the race.
        tap(SELECT, () -> state() != MENU);
        waitFor(() -> state() == RACE, 10000);
    }

    /** Takes every obstacle off the road and stops the map sending more. */
    void clearObstacles() {
        // Obstacles are records of four ints: flag, lateral position, distance shifted left by 8,
        // and type. Only each record's flag is cleared.
        int[] obstacles = (int[]) field("obstacles");
        for (int i = 0; i < obstacles.length; i += 4) {
            obstacles[i] = 0;
        }
        // Call this on the event thread, as every use here does through onPhone.
        write(game, alias("nextObstacle"), Integer.MAX_VALUE);
    }

    /** Puts one obstacle of the given type (0 flag, 1..5 walls and bushes) in the road. */
    void placeObstacle(int lateral, int distance, int type) {
        int[] obstacles = (int[]) field("obstacles");
        obstacles[1] = lateral;
        // Distance keeps 8 fraction bits, so 120 becomes 30720. Only record 0 is written, and its
        // flag is set after the other three fields.
        obstacles[2] = distance << 8;
        obstacles[3] = type;
        obstacles[0] = 1;
    }

    /** The slot of the second lane-type-1 record in the stage's track: the finish line. */
    int finishSlot() {
        byte[] track = (byte[]) field("trackData");
        // Track records are three bytes, a lane type and then a little-endian slot. Starting at
        // index 3 skips record 0. Bytes 1, 44, 1 give 44 | 1 << 8 = 300. With no later type-1
        // record, the index passes the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 3; ; i += 3) {
            if (track[i] == 1) {
                return (track[i + 1] & 255) | (track[i + 2] & 255) << 8;
            }
        }
    }

    @Test
    public void job01StartShowsTheLogoForThreeSecondsThenTheTitle() throws Exception {
        assertTrue("the logo shows first", logoFirst);
        // The window counts from before the launch, so start-up time falls inside the 3 to 6
        // seconds.
        assertTrue("the title follows the logo after 3 s, not " + logoMillis,
                logoMillis >= 3000 && logoMillis < 6000);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // After a pause and a resume, exactly one thread may have the game class's run method on
        // its stack, and the game must still be on the display.
        access.pauseApp();
        access.startApp();
        Thread.sleep(500);
        assertEquals("game loops after the phone resumes the MIDlet", 1, Thread.getAllStackTraces().values()
                .stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName()
                .equals("run") && frame.getClassName().equals(game.getClass().getName()))).count());
        assertSame(game, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void job02TitleTakesTurnsWithTheHighScoresAndSelectOpensTheMenu() throws Exception {
        toTitle();
        long begin = System.currentTimeMillis();
        // Setting TITLE again starts the title over: panel 0 must show within a second, and panel
        // 1 no sooner than five seconds after begin.
        onPhone(() -> invoke("setState", TITLE));
        waitFor(() -> number("titlePanel") == 0, 1000);
        waitFor(() -> number("titlePanel") == 1, 7000);
        assertTrue(System.currentTimeMillis() - begin >= 5000);
        tap(SOFT_RIGHT, () -> state() == MENU);
    }

    @Test
    public void job03MenuMovesTheHighlightAndBackReturnsToTheTitle() throws Exception {
        openMenu();
        assertEquals(0, number("cursor"));
        tap(DOWN, () -> number("cursor") == 1);
        tap('8', () -> number("cursor") == 2);
        tap(DOWN, () -> number("cursor") == 3);
        // Past the fourth item the cursor stays at 3. The press counts as handled once keyFlags
        // clears, and '2' then landing on 2 rules out any other move.
        tap(DOWN, () -> number("keys") == 0);
        tap('2', () -> number("cursor") == 2);
        tap(DOWN, () -> number("cursor") == 3);
        tap(SELECT, () -> state() == TITLE);
    }

    @Test
    public void job04HelpWrapsItsTextToTheScreenAndScrolls() throws Exception {
        openMenu();
        tap(DOWN, () -> number("cursor") == 1);
        tap(SELECT, () -> state() == HELP);
        // lineWrap holds each row's character count, with -1 standing for a newline; wrapped holds
        // the rows' characters.
        int[] counts = (int[]) field("lineWrap");
        char[][] rows = (char[][]) field("wrapped");
        Font font = (Font) field("smallFont");
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < number("lineWrapNum"); row++) {
            if (counts[row] == -1) {
                text.append('\n');
            } else {
                // Only the trimmed, shown characters must fit the canvas width, while the
                // untrimmed rows must rebuild the help text exactly, newlines included.
                int shown = new String(rows[row], 0, counts[row]).trim().length();
                assertTrue(font.charsWidth(rows[row], 0, shown) <= ((Canvas) game).getWidth());
                text.append(rows[row], 0, counts[row]);
            }
        }
        assertEquals(helpText(), text.toString());
        tap(DOWN, () -> number("cursor") == 1);
        tap(UP, () -> number("cursor") == 0);
        tap(SELECT, () -> state() == MENU);
    }

    /** Runs last: ending the MIDlet ends this phone's tests. */
    @Test
    public void lastJob05ExitInTheMenuEndsTheMidlet() throws Exception {
        openMenu();
        tap(DOWN, () -> number("cursor") == 1);
        tap(DOWN, () -> number("cursor") == 2);
        press(SELECT);
        // The bridge's current MIDlet changes once this one is gone. destroyed is read from the
        // MIDlet class, where it is declared.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertTrue((Boolean) read(midlet, MIDlet.class, "destroyed"));
    }

    @Test
    public void job06StageIntroThenCountdownThenTheStart() throws Exception {
        openMenu();
        tap(SELECT, () -> state() == INTRO);
        assertEquals(0, number("level"));
        // The countdown shows 0, 1 and 2 in turn; shown copies step because a lambda needs an
        // effectively final variable.
        for (int step = 0; step < 3; step++) {
            int shown = step;
            waitFor(() -> state() == COUNTDOWN && number("countdown") == shown, 5000);
        }
        waitFor(() -> state() == RACE, 2000);
        assertEquals(3, number("countdown"));
        waitFor(() -> number("countdown") == 4, 2000);
    }

    @Test
    public void job07DrivingShiftsSteersAndTheClockCountsFrames() throws Exception {
        startRace();
        int[] vars = vars();
        onPhone(this::clearObstacles);
        // The clock vars[7] holds while frameCounter goes from 0 to tickFrames - 1, and drops by
        // one when frameCounter wraps back to 0.
        waitFor(() -> number("frameCounter") == 0, 2000);
        int clock = vars[7];
        waitFor(() -> number("frameCounter") == tickFrames - 1, 2000);
        assertEquals(clock, vars[7]);
        waitFor(() -> number("frameCounter") == 0, 2000);
        assertEquals(clock - 1, vars[7]);

        // Holding UP brings vars[10] to 1 and the revs, vars[4], to 1024, with vars[8] at 160.
        press(UP);
        waitFor(() -> vars[10] == 1 && vars[4] == 1024, 5000);
        assertEquals(160, vars[8]);
        // Steering right drops revs to 512. Steering left until the lateral position vars[1] is at
        // or left of 0, then releasing, brings them back to 1024.
        press(RIGHT);
        waitFor(() -> vars[4] == 512, 5000);
        press(LEFT);
        waitFor(() -> vars[1] <= 0, 5000);
        release();
        waitFor(() -> vars[4] == 1024, 5000);
        // DOWN puts vars[10] at 0 with revs at 768; a second DOWN takes vars[9] below 0 and the
        // revs to 0.
        tap(DOWN, () -> vars[10] == 0);
        waitFor(() -> vars[4] == 768, 5000);
        tap(DOWN, () -> vars[9] < 0);
        waitFor(() -> vars[4] == 0, 5000);
    }

    @Test
    public void job08TheMapSendsObstaclesAFlagScoresAndAWallCrashes() throws Exception {
        startRace();
        int[] vars = vars();
        int[] obstacles = (int[]) field("obstacles");
        byte[] map = (byte[]) field("mapData");
        press(UP);
        // The map fills the eighth record, ints 28 to 31. Its lateral is (map[0] - 8) * 432, so
        // map[0] = 10 gives 864, and its type is map[3] - 1.
        waitFor(() -> obstacles[28] != 0, 5000);
        assertEquals((map[0] - 8) * 432, obstacles[29]);
        assertEquals(map[3] - 1, obstacles[31]);
        // spriteIndex picks an image for each distance: index 0 at 37, and no smaller index at any
        // farther distance up to 195.
        byte[] image = (byte[]) field("spriteIndex");
        assertEquals(0, image[37]);
        for (int distance = 38; distance <= 195; distance++) {
            assertTrue("farther is drawn no larger", image[distance] >= image[distance - 1]);
        }

        // A flag straight ahead at distance 120, with the car centred, adds 30 to the score
        // vars[5] and frees record 0.
        onPhone(() -> {
            clearObstacles();
            vars[1] = 0;
            placeObstacle(0, 120, 0);
        });
        int score = vars[5];
        waitFor(() -> vars[5] == score + 30, 5000);
        assertEquals(0, obstacles[0]);
        // A wall in the same place sets vars[0] to 1 and runs fall to frame 8. vars[0] then
        // returns to 0 and distance grows again, with the score unchanged.
        onPhone(() -> placeObstacle(0, 120, 1));
        waitFor(() -> vars[0] == 1, 5000);
        waitFor(() -> number("fall") >= 8, 5000);
        waitFor(() -> vars[0] == 0, 5000);
        int distance = vars[2];
        waitFor(() -> vars[2] > distance, 5000);
        assertEquals(score + 30, vars[5]);
    }

    @Test
    public void job09TheSecondStartLineEndsTheStageWithATimeBonus() throws Exception {
        startRace();
        int[] vars = vars();
        int finish = finishSlot();
        onPhone(() -> {
            clearObstacles();
            // Slot s maps to distance s * 8 - 37, and 60 is taken off. A finish at slot 300 gives
            // (2400 - 97) << 8 = 589568.
            vars[2] = (finish * 8 - 37 - 60) << 8;
        });
        press(UP);
        waitFor(() -> vars[0] == 2, 5000);
        assertEquals(2, number("arrivals"));
        waitFor(() -> state() == STAGE_COMPLETE, 5000);
        int clock = vars[7];
        int score = vars[5];
        // After release, the bonus adds 20 per clock unit left (30 units give 600), and level
        // moves to 1 before stage 2 begins.
        release();
        waitFor(() -> number("level") == 1, 5000);
        assertEquals(score + 20 * clock, vars[5]);
        waitFor(() -> state() == INTRO || state() == COUNTDOWN, 2000);
    }

    @Test
    public void job10TheClockRunningOutEndsTheGame() throws Exception {
        startRace();
        int[] vars = vars();
        onPhone(() -> {
            // With the score cleared and one unit left, the clock reaches 0, GAME_OVER follows,
            // and the game then returns to the title.
            vars[5] = 0;
            vars[7] = 1;
        });
        waitFor(() -> state() == GAME_OVER, 3000);
        assertEquals(0, vars[7]);
        waitFor(() -> state() == TITLE, 5000);
    }

    @Test
    public void job11PauseStopsTheRaceUntilContinueAndExitLeavesIt() throws Exception {
        startRace();
        int[] vars = vars();
        onPhone(this::clearObstacles);
        press(UP);
        waitFor(() -> vars[4] > 256, 3000);
        // While paused, moving the cursor leaves clock and distance frozen. SELECT on item 0
        // resumes the race; later, SELECT on item 1 leaves for the title.
        tap(SELECT, () -> number("paused") == 1);
        int clock = vars[7];
        int distance = vars[2];
        tap(DOWN, () -> number("cursor") == 1);
        tap(UP, () -> number("cursor") == 0);
        assertEquals(clock, vars[7]);
        assertEquals(distance, vars[2]);
        tap(SELECT, () -> number("paused") == 0);
        waitFor(() -> vars[2] > distance, 3000);
        tap(SELECT, () -> number("paused") == 1);
        tap(DOWN, () -> number("cursor") == 1);
        tap(SELECT, () -> state() == TITLE);
    }

    @Test
    public void job12ANewHighScoreTakesANameFromTheGrid() throws Exception {
        startRace();
        int[] vars = vars();
        int[] scores = (int[]) field("hiScores");
        int row = 0;
        // row is the first table row scoring under 5000, where the new score must land.
        while (scores[row] >= 5000) {
            row++;
        }
        onPhone(() -> {
            vars[5] = 5000;
            vars[7] = 1;
        });
        waitFor(() -> state() == NAME_ENTRY, 5000);
        // The name grid's cursor counts ten cells to a row: DOWN adds 10, RIGHT adds 1, UP takes
        // 10 off.
        tap(DOWN, () -> number("cursor") == 10);
        // Eight SELECTs on cell 10 give eight letters; a ninth press is handled, but the length
        // stays at 8.
        for (int length = 1; length <= 8; length++) {
            int typed = length;
            tap(SELECT, () -> number("nameLength") == typed);
        }
        tap(SELECT, () -> number("keys") == 0);
        assertEquals(8, number("nameLength"));
        tap(DOWN, () -> number("cursor") == 20);
        tap(DOWN, () -> number("cursor") == 30);
        for (int cell = 31; cell <= 39; cell++) {
            int at = cell;
            tap(RIGHT, () -> number("cursor") == at);
        }
        tap(LEFT, () -> number("cursor") == 38);
        // SELECT on cell 38 takes one letter off, leaving seven; SELECT on cell 39 ends the entry
        // and returns to the title.
        tap(SELECT, () -> number("nameLength") == 7);
        tap(UP, () -> number("cursor") == 28);
        tap(DOWN, () -> number("cursor") == 38);
        tap(RIGHT, () -> number("cursor") == 39);
        tap(SELECT, () -> state() == TITLE);
        assertEquals("AAAAAAA", ((String[]) field("names"))[row]);
        assertEquals(5000, scores[row]);
    }

    @Test
    public void job13TheTableIsKeptInTheRecordStoreAndReadAtTheNextStart() throws Exception {
        // The first record of ccsettings must then match the table. Each row takes 18 bytes: a
        // 16-byte name padded with zero bytes, then a little-endian score.
        onPhone(() -> invoke("addHiScore", 30000, "KEPT"));
        String[] names = (String[]) field("names");
        int[] scores = (int[]) field("hiScores");
        RecordStore store = RecordStore.openRecordStore("ccsettings", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        for (int row = 0; row < 10; row++) {
            assertEquals(names[row], new String(record, row * 18, 16).replace("\0", ""));
            // The high byte is not masked, so it is read as signed. 30000 is stored as bytes 48
            // and 117, and 48 | 117 << 8 gives 30000 back.
            assertEquals(scores[row], (record[row * 18 + 16] & 255) | record[row * 18 + 17] << 8);
        }
        // A fresh MIDletContext on this thread lets a second instance of the MIDlet be built
        // beside the running one; its game must hold the same table. The context is cleared in
        // finally.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            Object next = read(midlet.getClass().newInstance(), "game");
            assertArrayEquals(names, (String[]) read(next, alias("names")));
            assertArrayEquals(scores, (int[]) read(next, "hiScores"));
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    @Test
    public void checkHighScoresQualifyInsertAndKeepSixteenBits() throws Exception {
        int[] scores = (int[]) field("hiScores");
        String[] names = (String[]) field("names");
        int last = scores[tableRows - 1];
        assertFalse("a tie with the last row shown does not qualify", (Boolean) invoke("checkHiScore", last));
        assertTrue((Boolean) invoke("checkHiScore", last + 1));

        // A score equal to row 1's goes in below it, at row 2. Rows up to the last one shown move
        // down one and the rows past it stay, so on a five-row table rows 5 to 9 keep their
        // scores.
        int[] before = scores.clone();
        onPhone(() -> invoke("addHiScore", before[1], "TIE"));
        assertEquals(before[1], scores[1]);
        assertEquals("TIE", names[2]);
        for (int row = 3; row < 10; row++) {
            assertEquals("row " + row, before[row < tableRows ? row - 1 : row], scores[row]);
        }

        // 70000 is kept in 16 bits and comes back from ReadSettings as 70000 - 65536 = 4464, still
        // at row 0. The assertions read the arrays fetched above.
        onPhone(() -> {
            invoke("addHiScore", 70000, "WIDE");
            invoke("ReadSettings");
        });
        assertEquals("WIDE", names[0]);
        assertEquals(70000 - 65536, scores[0]);
    }

    @Test
    public void checkTheRoadFollowsTheTrackAndNarrowsBySection() throws Exception {
        startRace();
        byte[] track = (byte[]) field("trackData");
        byte[] lanes = (byte[]) field("laneMap");
        // Each slot's lane value is type * 2 plus bit 1 of the slot, with type changing at each
        // record's slot until a type of 255. Slot 6 under type 2 gives 4 + 1 = 5.
        int type = track[0];
        int next = 3;
        int narrow = -1;
        int wide = -1;
        for (int slot = 0; slot < lanes.length; slot++) {
            if ((track[next] & 255) != 255 && slot == ((track[next + 1] & 255) | (track[next + 2] & 255) << 8)) {
                type = track[next];
                next += 3;
                // narrow is 4 past the first record of type 3 to 7; wide is 4 past the first
                // type-0 record after it.
                narrow = narrow < 0 && type >= 3 && type <= 7 ? slot + 4 : narrow;
                wide = narrow >= 0 && wide < 0 && type == 0 ? slot + 4 : wide;
            }
            assertEquals("slot " + slot, type * 2 + (slot >> 1 & 1), lanes[slot]);
        }

        Image road = (Image) field("roadBuffer");
        int width = road.getWidth();
        int height = road.getHeight();
        int[] pixels = new int[width * height];
        onPhone(() -> road.getRGB(pixels, 0, width, 0, 0, width, height));
        byte[] pairs = (byte[]) field("track");
        byte[] drawn = (byte[]) field("rowCache");
        // Each row's grey pixels, those with red, green and blue equal, must run exactly from
        // pairs[at] for pairs[at + 1] pixels. With height 65, a cached 5 halves to type 2, whose
        // pairs start at 260.
        for (int row = 0; row < height; row++) {
            int at = (drawn[row] >> 1) * height * 2 + row * 2;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[row * width + x];
                boolean grey = (pixel >> 16 & 255) == (pixel & 255) && (pixel >> 8 & 255) == (pixel & 255);
                assertEquals("row " + row + " x " + x,
                        x >= (pairs[at] & 255) && x < (pairs[at] & 255) + (pairs[at + 1] & 255), grey);
            }
        }

        // Right of centre: on the road where it is whole, off it where a section pulls its right edge in.
        int[] vars = vars();
        int narrowSlot = narrow;
        int wideSlot = wide;
        onPhone(() -> {
            clearObstacles();
            // A narrow slot of 100 gives (800 - 37) << 8 = 195328.
            vars[1] = 5000;
            vars[2] = (narrowSlot * 8 - 37) << 8;
        });
        press(UP);
        waitFor(() -> vars[4] == 512 && vars[10] == 1, 5000);
        int clock = vars[7];
        // Revs stay at 512 for two clock units in the narrow section, and reach 1024 again once
        // the car is moved to the wide slot.
        waitFor(() -> vars[7] <= clock - 2, 5000);
        assertEquals("revs held at the lower redline", 512, vars[4]);
        onPhone(() -> vars[2] = (wideSlot * 8 - 37) << 8);
        waitFor(() -> vars[4] == 1024, 5000);
    }

    @Test
    public void checkObstaclesBesideTheCarPassItBy() throws Exception {
        startRace();
        int[] vars = vars();
        int[] obstacles = (int[]) field("obstacles");
        onPhone(() -> {
            clearObstacles();
            vars[1] = 0;
            // 7 * 432 = 3024 right of the centred car. The flag, then a wall at -3024, each free
            // record 0 without changing the score or vars[0].
            placeObstacle(7 * 432, 120, 0);
        });
        int score = vars[5];
        press(UP);
        waitFor(() -> obstacles[0] == 0, 5000);
        onPhone(() -> placeObstacle(-7 * 432, 120, 1));
        waitFor(() -> obstacles[0] == 0, 5000);
        assertEquals(score, vars[5]);
        assertEquals(0, vars[0]);
    }

    @Test
    public void checkFinishingTheFifthStageShowsAllStagesComplete() throws Exception {
        startRace();
        int[] vars = vars();
        int finish = finishSlot();
        onPhone(() -> {
            clearObstacles();
            // Level 4 is the fifth stage, counting from the 0 that job06 sees at the start.
            write(game, alias("level"), 4);
            vars[2] = (finish * 8 - 37 - 60) << 8;
        });
        press(UP);
        waitFor(() -> state() == ALL_COMPLETE, 8000);
    }
}
