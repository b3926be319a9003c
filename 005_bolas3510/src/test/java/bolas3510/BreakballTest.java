/*
 * JUnit tests that boot the Breakball MIDlet in the headless Phone harness, drive it with key
 * presses and menu commands, and check the game's fields directly. Before each test the phone
 * starts on the menu and the game's random source is replaced. After each test the game's threads
 * are stopped. The helpers build on one another: play waits for estadoPartida 0 and presses a key
 * to reach 1, and clearLevel shoots every ball and then dismisses the message of state 6. boot
 * restarts the MIDlet while keeping the record stores, so scores, reached levels and saved games
 * can be checked across a switch-off.
 */
package bolas3510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BreakballTest {
    /**
     * Both fields are reassigned by showsTheMenu after every boot, because a restart creates a new
     * MIDlet and a new game screen, and the old ones must not be used.
     */
    private Breakball midlet;
    private Pantalla game;

    @Before
    public void bootToTheMenu() throws Exception {
        // No JAD lines are given, so the MIDlet runs without application properties.
        midlet = (Breakball) Phone.start("bolas3510.Breakball");
        showsTheMenu();
    }

    /** Switches the phone off and on. */
    private void boot() throws Exception {
        switchOff();
        // The record stores survive this restart, so anything the MIDlet wrote before switchOff is
        // read again at start.
        midlet = (Breakball) Phone.restart();
        showsTheMenu();
    }

    /** Ends the game's threads, as switching the phone off does, so that no earlier game plays on beside the next. */
    @After
    public void switchOff() {
        // The game's own threads are stopped here, together with the animation and the cuerda
        // thread, so no thread from this test keeps moving while the next test runs.
        game.stop();
        game.pausarAnimacion();
        game.cuerda.stop();
    }

    /** Takes the game screen, where no object drops at random: points, lives and ropes follow the test's moves only. */
    private void showsTheMenu() {
        game = midlet.pantallaJuego;
        // Only the no-argument nextInt is overridden to return 0. Calls such as nextInt(int) or
        // nextBoolean on this Random still give random values.
        game.objeto.aleatorio = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        // Checked last, so a boot that fails to reach the menu fails before any test step runs.
        assertTrue(Phone.current() instanceof Menu);
    }

    /**
     * Reaches the emulator's getCommands through reflection and joins the labels, each followed by
     * a comma. For example, the menu with a saved game gives "Continuar,Nuevo juego,…". The
     * trailing comma lets startsWith("Continuar,") match that exact label and not a longer one
     * that begins with the same word.
     */
    private static String commands() throws Exception {
        StringBuilder labels = new StringBuilder();
        for (Object c : (Vector<?>) Phone.invoke(Phone.current(), "getCommands")) {
            labels.append(((Command) c).getLabel()).append(',');
        }
        return labels.toString();
    }

    /**
     * Fails with a ClassCastException if the current screen is not a Form, or if the item at that
     * index is not a StringItem.
     */
    private static String text(int item) {
        return ((StringItem) ((Form) Phone.current()).get(item)).getText();
    }

    /**
     * Polls estadoPartida every 20 ms and gives up after 20 s. In these tests, 0 waits for a key,
     * 1 is play, 2 follows a touch with lives left, 3 follows the last life, and 6 follows a
     * cleared level.
     */
    private void waitForState(final int state) throws Exception {
        Phone.waitFor("game state " + state, new Phone.Condition() {
            public boolean holds() {
                return game.estadoPartida == state;
            }
        });
    }

    /** Waits for the scrolling message, then presses a key. */
    private void dismissMessage(int state) throws Exception {
        // Waiting for the state first keeps the check on haPasado from matching a message left
        // over from an earlier state.
        waitForState(state);
        Phone.waitFor("the message", new Phone.Condition() {
            public boolean holds() {
                return game.letrero.haPasado;
            }
        });
        // The key goes in only once haPasado holds. The tests rely on this press moving the game
        // on, for example from state 2 back to 0.
        Phone.press(Canvas.KEY_NUM0);
    }

    private void play() throws Exception {
        // Pressing KEY_NUM0 in state 0 is what starts play. Waiting for state 1 afterwards means
        // the next step runs with the balls and the player active.
        waitForState(0);
        Phone.press(Canvas.KEY_NUM0);
        waitForState(1);
    }

    /** Holds a ball still at the given place, once its thread has made its last move. */
    private void placeBall(int index, int x, int y) throws InterruptedException {
        Bola ball = game.bola[index];
        // Stopping the ball and joining its thread comes before the move. Without the join, a step
        // already under way could overwrite the new x and y.
        ball.stop();
        if (ball.currentThread != null) {
            ball.currentThread.join();
        }
        ball.x = (short) x;
        ball.y = (short) y;
    }

    /** Shoots a bullet straight up into a ball held above the player. */
    private void shootBallAbove() throws Exception {
        Pepet player = game.jugador;
        // The player counts as facing right on the right-hand walking sequence, or on the firing
        // sequence at index 0. The shot leaves at x + 7 when facing right and x + 1 when facing
        // left.
        boolean right = player.secuencia == player.secuenciaDerecha
                || player.secuencia == player.disparar && player.indiceSecuencia == 0;
        // With no ropes left, FIRE shoots a bullet instead of throwing a rope, which the rope
        // tests show is the order the game uses.
        Pantalla.cuerdasDisponibles = 0;
        // Subtracting radio puts the ball's x so its span covers the shot's column. For example, a
        // player at x 50 facing right with radio 4 puts the ball at x 53, 20 pixels above the
        // player.
        placeBall(0, player.x + (right ? 7 : 1) - game.bola[0].radio, player.y - 20);
        Phone.press(Phone.FIRE);
    }

    private void clearLevel() throws Exception {
        // Each pass shoots one ball and waits until numBolas changes or play stops. A split raises
        // the count, and a smallest ball lowers it, so the loop ends only when every piece is
        // gone.
        while (game.numBolas > 0) {
            final int before = game.numBolas;
            shootBallAbove();
            Phone.waitFor("a hit", new Phone.Condition() {
                public boolean holds() {
                    return game.numBolas != before || game.estadoPartida != 1;
                }
            });
            // The remaining balls are frozen so none of them can reach the player between shots.
            for (int i = 0; i < game.numBolas; i++) {
                game.bola[i].stop();
            }
        }
        // The cleared level shows its message in state 6, and the key press moves on to the next
        // level.
        dismissMessage(6);
    }

    private static void storeLevelReached(int level) throws Exception {
        // Run before boot, so the MIDlet finds this record when it starts. The level is stored as
        // one byte.
        RecordStore store = RecordStore.openRecordStore("Nivel", true);
        store.addRecord(new byte[] {(byte) level}, 0, 1);
        store.closeRecordStore();
    }

    private void chooseLevel(int level) throws Exception {
        Phone.command("Nivel");
        List list = (List) Phone.current();
        // Level n is listed at index n - 1 with the label "Nivel n".
        assertEquals("Nivel " + level, list.getString(level - 1));
        list.setSelectedIndex(level - 1, true);
        Phone.command("Ok");
        assertSame(game, Phone.current());
        assertEquals(level, game.nivelActual);
    }

    @Test
    public void theMenuOffersItsCommandsAndTheTextsGoBack() throws Exception {
        // The exact order and labels of the menu, with no Continuar because the record stores
        // start with no saved game.
        assertEquals("Nuevo juego,Nivel,Top Scores,Instrucciones,Ayuda...,Salir,", commands());
        Phone.command("Instrucciones");
        assertEquals("Instrucciones", ((Form) Phone.current()).getTitle());
        assertTrue(text(0).startsWith("4 - Izquierda"));
        Phone.command("Atr\u00e1s");
        assertTrue(Phone.current() instanceof Menu);
        Phone.command("Ayuda...");
        assertTrue(text(0).startsWith("Breakball para Nokia 3510i"));
        Phone.command("Atr\u00e1s");
        Phone.command("Top Scores");
        assertEquals("\nNo hay ning\u00fan record registrado.", text(0));
        Phone.command("Atr\u00e1s");
        assertTrue(Phone.current() instanceof Menu);
    }

    @Test
    public void aNewGameWalksClimbsShootsAndClearsTheLevel() throws Exception {
        Phone.command("Nuevo juego");
        assertEquals("PULSA UNA TECLA PARA EMPEZAR", game.letrero.cadena);
        play();
        // Parks the ball at x 100, y 5, still, so it cannot touch the player during the steps that
        // follow.
        placeBall(0, 100, 5);
        assertEquals(3, Pantalla.vidasRestantes);
        assertEquals("ropes of level 1", 2, Pantalla.cuerdasDisponibles);
        int x = game.jugador.x;
        Phone.press(Phone.RIGHT);
        assertTrue("walks right", game.jugador.x > x);

        // With 2 ropes at level 1, the first FIRE throws a rope, which lowers the count to 1 and
        // makes cuerda.estado positive.
        Phone.press(Phone.FIRE);
        assertEquals("the rope goes first", 1, Pantalla.cuerdasDisponibles);
        assertTrue(game.cuerda.estado > 0);

        // x 30 is a ladder, as thePlayerWalksOnPlatformsAndClimbsOnlyOnLadders shows.
        game.jugador.x = 30;
        Phone.display().keyPressed(Phone.UP);
        Phone.waitFor("the top of the ladder", new Phone.Condition() {
            public boolean holds() {
                return game.jugador.y == 30;
            }
        });
        // UP is still held for 100 ms after y reaches 30, to show that the climb stops at the
        // platform by itself.
        Thread.sleep(100);
        Phone.display().keyReleased(Phone.UP);
        assertEquals("the climb stops on the platform", 30, game.jugador.y);
        assertFalse("no shots from the ladder", game.jugador.preparadoDisparar);
        Phone.press(Phone.LEFT);
        assertTrue("walks on the platform", game.jugador.x < 30 && game.jugador.y == 30);

        game.puntos = 100;
        clearLevel();
        // Traced as 100 set by hand, minus 1 for the one bullet, plus 30 for the level-1 ball,
        // which gives 129.
        assertEquals("30 for the small ball, one off for the shot", 100 - 1 + 30, game.puntos);
        assertEquals("the next level starts", 2, game.nivelActual);
        assertEquals(65, game.jugador.y);
        assertEquals(2, game.bola[0].tamano);
        assertTrue(game.bola[0].mapaBits != null);
        // A pause followed by a resume must keep the same game object and its level.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame("a pause keeps the game", game, midlet.pantallaJuego);
        assertEquals(2, game.nivelActual);
    }

    @Test
    public void aRopeFromTheFloorSticksToTheCeilingAndIsFreeAgainAfterItsTime() throws Exception {
        Phone.command("Nuevo juego");
        play();
        placeBall(0, 100, 5);
        // This throws one of the 2 ropes. The test waits until the rope reaches the ceiling
        // (estado 2) and is free again (estado 0).
        Phone.press(Phone.FIRE);
        Phone.waitFor("the rope at the ceiling", new Phone.Condition() {
            public boolean holds() {
                return game.cuerda.estado == 2;
            }
        });
        Phone.waitFor("the rope free again", new Phone.Condition() {
            public boolean holds() {
                return game.cuerda.estado == 0;
            }
        });
        Phone.press(Phone.FIRE);
        // The second rope could be thrown only because the first one went back to 0. It takes the
        // count from 1 to 0.
        assertEquals("the next fire shoots", 0, Pantalla.cuerdasDisponibles);
    }

    @Test
    public void aBallSplitsIntoSmallerOnesAndTheSmallestVanish() throws Exception {
        // Works on the game directly, with no key input. Level 3 starts with one ball of tamano 3.
        game.comienzaNivel(3);
        assertEquals(3, game.bola[0].tamano);
        game.bola[0].impactada = true;
        // A hit ball of tamano 3 becomes two balls of tamano 2 at indexes 0 and 1, worth 10. A
        // tamano 2 ball splits again, keeping its index and appending the new ball at the end,
        // worth 20. A tamano 1 ball is removed, worth 30. The running totals are 10, 30 and 60.
        game.compruebaImpactos();
        assertEquals(2, game.numBolas);
        assertEquals(2, game.bola[0].tamano);
        assertEquals(2, game.bola[1].tamano);
        assertEquals(10, game.puntos);
        game.bola[1].impactada = true;
        game.compruebaImpactos();
        assertEquals(3, game.numBolas);
        assertEquals(1, game.bola[1].tamano);
        assertEquals(1, game.bola[2].tamano);
        assertEquals(30, game.puntos);
        game.bola[2].impactada = true;
        game.compruebaImpactos();
        assertEquals(2, game.numBolas);
        assertEquals(60, game.puntos);
    }

    @Test
    public void thePlayerWalksOnPlatformsAndClimbsOnlyOnLadders() throws Exception {
        game.comienzaNivel(1);
        Pepet player = game.jugador;
        player.x = 10;
        player.y = 65;
        // With incrementoY at -1, accion moves the player up only on a ladder: at x 10 y stays 65,
        // and at x 30 it becomes 64.
        player.incrementoY = -1;
        player.accion();
        assertEquals("no ladder here", 65, player.y);
        player.x = 30;
        player.accion();
        assertEquals("a ladder", 64, player.y);
        player.incrementoY = 0;
        player.y = 30;
        player.x = 32;
        // On the platform at y 30, x can go from 32 to 33 and no further. On the floor at y 65, x
        // 111 cannot move right but can move left to 110.
        player.incremento = 1;
        player.accion();
        assertEquals("the platform goes on to x 40", 33, player.x);
        player.accion();
        assertEquals("and ends there", 33, player.x);
        player.y = 65;
        player.x = 111;
        player.accion();
        assertEquals("the right wall", 111, player.x);
        player.incremento = -1;
        player.accion();
        assertEquals(110, player.x);
    }

    @Test
    public void objectsGiveALifeRopesOrPoints() throws Exception {
        game.comienzaNivel(1);
        Objeto object = game.objeto;
        for (int kind = 0; kind < 3; kind++) {
            int lives = Pantalla.vidasRestantes, ropes = Pantalla.cuerdasDisponibles, points = game.puntos;
            // Each kind gives 20 points. Kind 0 adds one life, kind 1 adds 5 ropes, and kind 2
            // adds only the points. The object is stopped and moved to the player's y so that one
            // accion call collects it.
            object.activar(game.jugador.x, kind);
            object.stop();
            object.y = game.jugador.y;
            object.accion();
            assertEquals(points + 20, game.puntos);
            assertEquals(lives + (kind == 0 ? 1 : 0), Pantalla.vidasRestantes);
            assertEquals(ropes + (kind == 1 ? 5 : 0), Pantalla.cuerdasDisponibles);
        }
    }

    @Test
    public void aTouchCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Phone.command("Nuevo juego");
        play();
        // Putting the ball on the player's own spot counts as a touch, which leads to state 2.
        placeBall(0, game.jugador.x, game.jugador.y);
        waitForState(2);
        // Hiding the screen while the message shows leaves the game waiting in state 2.
        game.hideNotify();
        assertEquals("a hidden message still waits for its key", 2, game.estadoPartida);
        dismissMessage(2);
        assertEquals(2, Pantalla.vidasRestantes);
        // After the key the level starts over: one ball, state 0, and one life fewer.
        assertEquals("the level starts again", 0, game.estadoPartida);
        assertEquals(1, game.numBolas);
        play();
        // With one life and 42 points, the next touch ends the game (state 3) and opens the form
        // titled "Nuevo Record!".
        Pantalla.vidasRestantes = 1;
        game.puntos = 42;
        placeBall(0, game.jugador.x, game.jugador.y);
        dismissMessage(3);
        Phone.waitFor("the name form", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof pantallaNombre;
            }
        });
        pantallaNombre form = (pantallaNombre) Phone.current();
        assertEquals("Nuevo Record!", form.getTitle());
        form.celda.setString("Ann");
        Phone.command("Ok");
        assertTrue(Phone.current() instanceof Menu);
        Phone.command("Top Scores");
        assertTrue(text(0), text(0).startsWith("1: Ann\n42 puntos."));
        // Ann's score is read again after a switch-off, so it has to come from the record store.
        boot();
        Phone.command("Top Scores");
        assertTrue("kept after a restart", text(0).startsWith("1: Ann\n42 puntos."));
    }

    @Test
    public void salirSavesTheGameContinuarResumesItAndALostGameLeavesNoSave() throws Exception {
        Phone.command("Nuevo juego");
        play();
        clearLevel();
        play();
        // SOFT1 during play goes to the menu, and Continuar is then listed first.
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Menu;
            }
        });
        assertTrue(commands().startsWith("Continuar,"));
        Phone.command("Salir");
        boot();
        assertTrue("a saved game", commands().startsWith("Continuar,"));
        Phone.waitFor("the text moving", new Phone.Condition() {
            public boolean holds() {
                return game.letrero.currentThread != null;
            }
        });
        // The letrero thread running before Continuar must end within 1 s, so only one thread
        // moves the text after the game resumes.
        Thread first = game.letrero.currentThread;
        Phone.command("Continuar");
        first.join(1000);
        assertFalse("one thread moves the text", first.isAlive());
        assertSame(game, Phone.current());
        assertEquals(2, game.nivelActual);
        assertEquals("PARA CONTINUAR PULSA UNA TECLA", game.letrero.cadena);
        play();
        clearLevel();
        assertEquals(3, game.nivelActual);
        play();
        Pantalla.vidasRestantes = 1;
        placeBall(0, game.jugador.x, game.jugador.y);
        waitForState(3);
        // Destroying the app in state 3, before any name is entered, must still leave no saved
        // game.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        boot();
        assertFalse("a lost game is not continued", commands().startsWith("Continuar,"));
        // The saved game lives in the record store named "Partida". A lost game removes it.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Partida"));
    }

    @Test
    public void nivelListsTheLevelsReachedAndStartsTheChosenOne() throws Exception {
        storeLevelReached(3);
        boot();
        chooseLevel(3);
        assertEquals(3, game.bola[0].tamano);
        play();
        // At level 3 the first ball has tamano 3, so one hit leaves two balls.
        shootBallAbove();
        Phone.waitFor("the split", new Phone.Condition() {
            public boolean holds() {
                return game.numBolas == 2;
            }
        });
    }

    @Test
    public void afterLevelTenTheGameAsksToBePaidForAndRefusesAWrongCode() throws Exception {
        storeLevelReached(10);
        boot();
        chooseLevel(10);
        play();
        clearLevel();
        // Clearing level 10 opens the ActivarNiveles form instead of level 11. Its Ok leads to the
        // name form for the score.
        assertTrue(Phone.current() instanceof ActivarNiveles);
        assertTrue(text(1).startsWith("Para ampliar el juego tienes que mandar un SMS"));
        Phone.command("Ok");
        Phone.waitFor("the name form", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof pantallaNombre;
            }
        });
        ((pantallaNombre) Phone.current()).celda.setString("Bob");
        Phone.command("Ok");
        assertTrue(commands().contains("Ampliar juego,Introducir c\u00f3digo,"));
        // Each wrong code shows the same Alert, which then gives way to the form again by itself.
        // Atrás returns to the screen with the commands before the next try.
        for (String code : new String[] {"12345", "1"}) {
            Phone.command("Introducir c\u00f3digo");
            ((TextField) ((Form) Phone.current()).get(1)).setString(code);
            Phone.command("Aceptar");
            Displayable alert = Phone.current();
            assertTrue(alert instanceof Alert);
            assertEquals("El c\u00f3digo introducido es incorrecto.", ((Alert) alert).getString());
            Phone.waitFor("the form again", new Phone.Condition() {
                public boolean holds() {
                    return Phone.current() instanceof ActivarNiveles;
                }
            });
            Phone.command("Atr\u00e1s");
        }
        // After wrong codes the reached level stays 10, and Salir saves no game to continue.
        assertEquals("level 11 stays locked", 10, midlet.leeNivel());
        Phone.command("Salir");
        boot();
        assertFalse("nothing to continue", commands().startsWith("Continuar,"));
        assertFalse("no level 11 kept in Partida", Arrays.asList(RecordStore.listRecordStores()).contains("Partida"));
    }
}
