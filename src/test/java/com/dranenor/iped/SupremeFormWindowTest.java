/*
 * Drives SupremeFormWindow.main end to end on the local questionnaire page and checks its window,
 * status label, buttons and exit status, plus the campo parser on small JSON strings. The security
 * manager installed once for the class grants every permission but turns System.exit into a
 * SecurityException and records the status in saida, so a test can call main, observe the exit and
 * keep the JVM running. Each window test first sets saida to null, finds its frame by title
 * through Gui.esperar, then polls the label text after each click.
 */
package com.dranenor.iped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Dimension;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupremeFormWindowTest {

    /** The status of the last System.exit, which the test's security manager turns into an exception. */
    static volatile Integer saida;

    /**
     * Runs once before any test; saida is volatile because exit may be called on another thread
     * while the test thread reads it.
     */
    @BeforeAll
    @SuppressWarnings("removal")
    static void prenderSaida() {
        System.setSecurityManager(new SecurityManager() {
            // The empty body grants every other permission, so only exits are stopped.
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                // The status is recorded first; the throw then stops the exit, and whichever
                // thread called exit receives the SecurityException.
                saida = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterAll
    @SuppressWarnings("removal")
    static void soltarSaida() {
        // Removes the manager after the last test, so exits in later test classes are not caught.
        System.setSecurityManager(null);
    }

    /**
     * Polls all frames for a showing one with exactly this title; returning null makes esperar
     * retry for up to 20 s and then fail.
     */
    private static JFrame janela(String titulo) throws Exception {
        return Gui.esperar("janela " + titulo, () -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && titulo.equals(f.getTitle())) return (JFrame) f;
            }
            return null;
        });
    }

    private static JButton botao(JFrame frame, String texto) {
        return Gui.achar(frame, JButton.class, b -> texto.equals(b.getText()));
    }

    @Test
    void semUrlMostraOUsoESaiComStatus2() {
        saida = null;
        // A blank URL argument ends in exit(2), which runs on this thread here, so the
        // SecurityException reaches assertThrows.
        assertThrows(SecurityException.class, () -> SupremeFormWindow.main(new String[] {"  "}));
        assertEquals(2, saida);
    }

    @Test
    void mostraOProgressoConcluiEFechaAJanela() throws Exception {
        saida = null;
        // With only the URL given, the frame gets the title checked below and the new-link button
        // starts disabled.
        SupremeFormWindow.main(new String[] {Gui.pagina()});
        JFrame frame = janela("SUPREME V4 - Instrumento");
        assertEquals(new Dimension(1000, 800), frame.getSize());
        // The first JLabel found depth first is the status line read throughout the test.
        JLabel rotulo = Gui.achar(frame, JLabel.class, l -> true);
        JButton concluir = botao(frame, "Concluir");
        assertFalse(botao(frame, "Pedir link novo").isEnabled());

        Gui.esperar("progresso", () -> "0 de 3 itens respondidos.".equals(rotulo.getText()));
        assertFalse(concluir.isEnabled());
        // The page has three scale items, and RESPONDER clicks the first input of each, taking the
        // count from 0 to 3.
        Gui.js(frame, Gui.RESPONDER);
        Gui.esperar("pronto", () -> concluir.isEnabled()
                && "Todos os 3 itens respondidos. Clique em Concluir para transmitir.".equals(rotulo.getText()));

        SwingUtilities.invokeAndWait(concluir::doClick);
        Gui.esperar("agradecimento", () -> rotulo.getText().startsWith("Respostas registradas. Obrigado"));
        // Right after the thanks the window has not exited yet; the exit with status 0 and the
        // disposal come later, so they are polled.
        assertEquals(null, saida);
        Gui.esperar("fechamento", () -> !frame.isDisplayable() && Integer.valueOf(0).equals(saida));
    }

    @Test
    void pedirLinkNovoCarregaOLinkDoLauncherOuAvisaQueNadaFalta(@TempDir Path dir) throws Exception {
        // PANAS is the only pending instrument, so the launcher answers every request with the
        // page URL plus ?instrumento=PANAS.
        Files.write(dir.resolve("pendentes"), "PANAS\n".getBytes());
        Gui.lancador(dir);
        // Arguments in order: URL, window title, instrument, links file, request marker.
        SupremeFormWindow.main(new String[] {Gui.pagina(), "Janela de teste", "PANAS",
                dir.resolve("links.json").toString(), dir.resolve("pedido").toString()});
        JFrame frame = janela("Janela de teste");
        JLabel rotulo = Gui.achar(frame, JLabel.class, l -> true);
        JButton novo = botao(frame, "Pedir link novo");

        SwingUtilities.invokeAndWait(novo::doClick);
        Gui.esperar("link novo", () -> "Link novo carregado. Continue de onde parou.".equals(rotulo.getText()));
        Gui.esperar("pagina do PANAS", () -> {
            try {
                return Gui.js(frame, "location.search").equals("?instrumento=PANAS");
            } catch (Exception e) {
                return false;
            }
        });

        // With the pending file empty, the launcher's next answer is {} with no link.
        Files.write(dir.resolve("pendentes"), new byte[0]);
        // Waits until the button accepts a click again before the second request.
        Gui.esperar("botao livre", novo::isEnabled);
        SwingUtilities.invokeAndWait(novo::doClick);
        Gui.esperar("nada pendente", () -> rotulo.getText().startsWith("Nenhum questionario pendente"));
        // Disposes on the EDT the window this test opened.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void campoLeOPrimeiroInteiroDoCampo() {
        // Spaces around the colon are allowed, so total : 10 gives "10".
        assertEquals("10", SupremeFormWindow.campo("{\"respondidos\": 3,\"total\" : 10}", "total"));
        // Only the first occurrence counts, and only its leading digits: 3.5 gives "3", and the
        // later 7 is ignored.
        assertEquals("3", SupremeFormWindow.campo("{\"total\":3.5,\"total\":7}", "total"));
        // A quoted value and a missing field both give the empty string.
        assertEquals("", SupremeFormWindow.campo("{\"total\":\"10\"}", "total"));
        assertEquals("", SupremeFormWindow.campo("{}", "respondidos"));
    }
}
