/*
 * Runs the PhoneTest jobs on a 96 by 65 screen, with five high-score rows shown and 16 frames to
 * each clock unit. It also checks the menu words kept in the string table after the help text at
 * index 0.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class Collision3510Test extends PhoneTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start("Collision3510", "96", "65");
    }

    public Collision3510Test() {
        // nameLength and titlePanel both read the one field auxState.
        super("vars=gameVars keys=keyFlags level=levelIndex names=hiScoreNames nameLength=auxState"
                + " titlePanel=auxState paused=pauseMenu arrivals=crossCount rowCache=laneCache"
                + " fall=fallFrame nextObstacle=nextObstacleX loadMenu=loadMenuImages track=rowTable"
                + " wrapped=wrappedLines spriteIndex=rowSprite", 5, 16);
    }

    @Override
    String helpText() {
        return ((String[]) field("stringTable"))[0];
    }

    @Test
    public void checkTheStringTableHoldsTheWordsTheOtherPhoneShowsInline() {
        String[] table = (String[]) field("stringTable");
        assertArrayEquals(new String[] {"Start", "Help", "Exit", "Back", "Menu", "SELECT", "High Scores",
            "Paused", "Continue"}, Arrays.copyOfRange(table, 1, 10));
    }
}
