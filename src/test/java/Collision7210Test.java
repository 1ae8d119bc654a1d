/*
 * Runs the PhoneTest jobs on a 128 by 128 screen, with ten high-score rows shown, 18 frames per
 * clock unit, and the help text held whole in the helpText field.
 */
import org.junit.BeforeClass;

public class Collision7210Test extends PhoneTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start("Collision7210", "128", "128");
    }

    public Collision7210Test() {
        super("vars=gameState keys=keyFlags names=hiNames nameLength=panel titlePanel=panel"
                + " arrivals=lapsPassed laneMap=roadLookup fall=crashFrame nextObstacle=nextObstaclePos"
                + " loadMenu=loadMenuAssets track=trackPixels wrapped=helpLines spriteIndex=wallIndexByDist", 10, 18);
    }

    @Override
    String helpText() {
        return (String) field("helpText");
    }
}
