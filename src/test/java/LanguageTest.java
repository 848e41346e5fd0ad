/*
 * Waits for the language screen (4), picks its second row, and checks languageIndex and the
 * Spanish texts on the sound question, the main menu, the touch hint and the exit dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With Glu-Locale multi, screen 4 offers the languages; the choice sets every later text. */
public class LanguageTest {
    @Test public void choosingSpanishPutsTheLaterTextsInSpanish() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.waitFor(4, 20000);
        assertArrayEquals(new String[] {"English", "Español", "Português"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // The sound question is dialog 31, its text in commandNames[1].
        GameDriver.waitFor(31, 10000);
        assertEquals(1, GameDriver.get("languageIndex"));
        assertEquals("¿Activar el sonido?", ((String[]) GameDriver.get("commandNames"))[1]);
        // toMenu(true) answers it with FIRE, so soundOn is true.
        GameDriver.toMenu(true);
        assertTrue((Boolean) GameDriver.get("soundOn"));
        assertArrayEquals(new String[] {"Carrera rápida", "Jugar", "Opciones", "Ayuda", "Acerca de", "Salir"},
                (String[]) GameDriver.get("menuItems"));
        assertEquals("Toque la pantalla", GameDriver.get("touchHint"));
        // SOFT_RIGHT on the main menu opens the exit dialog.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(31, 2000);
        assertEquals("¿Salir del juego?", ((String[]) GameDriver.get("commandNames"))[1]);
    }
}
