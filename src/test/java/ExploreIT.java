import org.junit.Test;
public class ExploreIT {
    @Test public void explore() throws Exception {
        GameDriver.start(System.getProperty("jad", "game.jad"));
        String[] steps = System.getProperty("steps", "").split(",");
        int n = 0;
        for (String st : steps) {
            if (st.isEmpty()) continue;
            if (st.startsWith("w")) Thread.sleep(Integer.parseInt(st.substring(1)));
            else if (st.startsWith("t")) { String[] xy = st.substring(1).split(":"); GameDriver.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); }
            else if (st.startsWith("s")) { GameDriver.screenshot("/tmp/shots/" + st.substring(1) + ".png"); }
            else GameDriver.press(Integer.parseInt(st));
            System.out.println("step " + st + " -> state " + GameDriver.screen());
        }
    }
}
