/*
 * Runs SupremeInstrumentViewer inside ExampleHost, stacked with a results tab, and checks what it
 * shows for each setting of the supreme.instrument properties and of the pending and links files.
 * Each test clears those properties, sets the ones it needs, builds the host, then polls the
 * status line (estado), the HTML centre message (centro), the tab title or the page's query string
 * (pesquisa). Where a launcher is needed, Gui.lancador runs one on the temporary directory, so the
 * pending file decides which instrument link a request gets. The static helpers are shared with
 * SupremeInstrumentViewerFrenteTest.
 */
package com.dranenor.iped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import javafx.embed.swing.JFXPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iped.host.ExampleHost;

class SupremeInstrumentViewerTest {

    /**
     * Every property key the tests set; they are cleared before each test here and after each test
     * in the other class, because system properties outlive a test.
     */
    static final String[] CHAVES = {"supreme.instrument.url", "supreme.instrument.links",
        "supreme.instrument.request", "supreme.instrument.pending", "supreme.instrument.focus",
        "supreme.instrument.mode", "supreme.instrument"};

    /**
     * A fresh directory for each test, holding its pending, links and request files.
     */
    @TempDir
    Path dir;
    ExampleHost host;

    @BeforeEach
    void limpar() {
        for (String chave : CHAVES) {
            System.clearProperty(chave);
        }
    }

    @AfterEach
    void fechar() throws Exception {
        // host stays null when a test fails before hospedar returns, and then there is nothing to
        // close.
        if (host != null) {
            SwingUtilities.invokeAndWait(() -> {
                host.control.destroy();
                host.frame.dispose();
            });
        }
    }

    /** Starts the example host with the tab in front or behind the results tab. */
    static ExampleHost hospedar(boolean abaNaFrente) throws Exception {
        // The one-element array carries the host out of the EDT lambda, which cannot assign a
        // local variable.
        ExampleHost[] h = new ExampleHost[1];
        SwingUtilities.invokeAndWait(() -> {
            h[0] = new ExampleHost();
            h[0].frame.setLocation(0, 0);
            h[0].frame.setVisible(true);
            mostrarAba(h[0], abaNaFrente);
        });
        return h[0];
    }

    /**
     * Both dockables sit in the same stack, so bringing one to the front hides the other.
     */
    static void mostrarAba(ExampleHost h, boolean sim) {
        (sim ? h.aba : h.resultados).toFront();
    }

    String estado() {
        // The first JLabel found depth first is the status line.
        return Gui.achar(host.viewer.getPanel(), JLabel.class, l -> true).getText();
    }

    String centro() {
        // Message labels hold HTML; this returns "" rather than null when none is shown, so
        // contains checks keep polling.
        JLabel l = Gui.achar(host.viewer.getPanel(), JLabel.class, r -> r.getText().startsWith("<html>"));
        return l == null ? "" : l.getText();
    }

    JButton botao(String texto) {
        return Gui.achar(host.viewer.getPanel(), JButton.class, b -> texto.equals(b.getText()));
    }

    String pesquisa() {
        try {
            // Any failure, such as the 10 s timeout in Gui.js, reads as "", so a poll retries.
            return Gui.js(host.viewer.getPanel(), "location.search");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sets a private long timestamp of the viewer to now minus the given minutes; for example, 11
     * gives currentTimeMillis minus 660000. The field must be declared in SupremeInstrumentViewer
     * itself, because getDeclaredField does not search superclasses.
     */
    static void recuar(Object alvo, String campo, long minutos) throws Exception {
        Field f = SupremeInstrumentViewer.class.getDeclaredField(campo);
        f.setAccessible(true);
        f.setLong(alvo, System.currentTimeMillis() - minutos * 60_000L);
    }

    @Test
    void abreOLinkFixoAoMostrarAAbaAvisaDoHttpERenovaOLinkVelho() throws Exception {
        System.setProperty("supreme.instrument.url", "http://example.invalid/q");
        host = hospedar(true);
        // A plain http URL to a remote host produces a warning in the status line.
        Gui.esperar("aviso http", () -> estado().startsWith("ATENCAO: a estacao fala"));

        // An http URL on the loopback address raises no warning; clicking the button picks up the
        // changed property.
        System.setProperty("supreme.instrument.url", "http://127.0.0.1:1/q");
        SwingUtilities.invokeAndWait(botao("Pedir link novo")::doClick);
        Gui.esperar("sem aviso local", () -> estado().startsWith("Pode sair da aba e voltar depois: o que"));

        System.setProperty("supreme.instrument.url", Gui.pagina() + "?instrumento=A");
        SwingUtilities.invokeAndWait(() -> mostrarAba(host, false));
        SwingUtilities.invokeAndWait(() -> mostrarAba(host, true));
        // Hiding the tab and showing it again within 1.5 s of a fresh load does not load the new
        // URL.
        Thread.sleep(1500);
        assertFalse(pesquisa().equals("?instrumento=A"), "link novo sem estar velho");

        // With the load time moved 11 minutes back, the link counts as old, so showing the tab
        // loads the new URL.
        recuar(host.viewer, "linkCarregadoEm", 11);
        SwingUtilities.invokeAndWait(() -> mostrarAba(host, false));
        SwingUtilities.invokeAndWait(() -> mostrarAba(host, true));
        Gui.esperar("link renovado", () -> "?instrumento=A".equals(pesquisa()));
    }

    @Test
    void semLinkDizPorQue() throws Exception {
        host = hospedar(true);
        // With no URL and no links path, the centre message tells the user how to reopen the case.
        Gui.esperar("sem configuracao", () -> centro().contains("feche o IPED e abra o caso pelo atalho SUPREME"));

        // An empty JSON object means no link is pending, which is shown as up to date.
        Files.write(dir.resolve("links.json"), "{}".getBytes());
        System.setProperty("supreme.instrument.links", dir.resolve("links.json").toString());
        SwingUtilities.invokeAndWait(botao("Pedir link novo")::doClick);
        Gui.esperar("em dia", () -> centro().contains("Question\u00e1rios em dia"));

        // A request marker in a directory that does not exist makes the request fail, and the
        // error is shown.
        System.setProperty("supreme.instrument.request", dir.resolve("falta/pedido").toString());
        SwingUtilities.invokeAndWait(botao("Pedir link novo")::doClick);
        Gui.esperar("erro", () -> centro().contains("Nao foi possivel pedir o link: "));
    }

    @Test
    void concluiEAbreOProximoOuDeixaOAvisoComAAbaEscondida() throws Exception {
        // Three instruments are pending, and PANAS is the one requested, so the launcher links it
        // first.
        Files.write(dir.resolve("pendentes"), "PANAS\nBIG5\nPOMS\n".getBytes());
        Gui.lancador(dir);
        System.setProperty("supreme.instrument.links", dir.resolve("links.json").toString());
        System.setProperty("supreme.instrument.request", dir.resolve("pedido").toString());
        System.setProperty("supreme.instrument", "PANAS");
        host = hospedar(true);
        JButton concluir = botao("Concluir");
        Gui.esperar("progresso", () -> estado().equals("0 de 3 itens respondidos. Pode sair da aba e voltar depois."));
        assertEquals("?instrumento=PANAS", pesquisa());
        assertFalse(concluir.isEnabled());

        Gui.js(host.viewer.getPanel(), Gui.RESPONDER);
        Gui.esperar("pronto", () -> concluir.isEnabled() && estado().equals(
                "Todos os 3 itens respondidos. Se n\u00e3o transmitir sozinho, clique em Concluir."));
        // Dropping PANAS before the click makes the launcher's next answer the first remaining
        // line, BIG5, which is the page the test expects next.
        Files.write(dir.resolve("pendentes"), "BIG5\nPOMS\n".getBytes());
        SwingUtilities.invokeAndWait(concluir::doClick);
        Gui.esperar("agradecimento", () -> estado().equals("Respostas registradas. Obrigado."));
        Gui.esperar("proximo", () -> "?instrumento=BIG5".equals(pesquisa()));

        // With the tab hidden, finishing through the page's own supremeConcluir call leaves a
        // notice instead of loading the next page.
        SwingUtilities.invokeAndWait(() -> mostrarAba(host, false));
        Gui.js(host.viewer.getPanel(), Gui.RESPONDER + ";supremeConcluir()");
        Gui.esperar("aviso com a aba escondida", () -> centro().contains("O pr\u00f3ximo aparece quando"));
    }

    @Test
    void oTituloContaOsPendentesEAbreSozinhoQuandoChegaUm() throws Exception {
        Path pendentes = dir.resolve("pendentes");
        // The blank middle line is not counted, so the title shows 2.
        Files.write(pendentes, "A\n\nB\n".getBytes());
        Files.write(dir.resolve("links.json"), "{}".getBytes());
        System.setProperty("supreme.instrument.pending", pendentes.toString());
        System.setProperty("supreme.instrument.links", dir.resolve("links.json").toString());
        host = hospedar(true);
        Gui.esperar("2", () -> host.aba.getTitleText().equals("SUPREME \u00b7 2 question\u00e1rios"));
        Files.write(pendentes, "A".getBytes());
        Gui.esperar("1", () -> host.aba.getTitleText().equals("SUPREME \u00b7 1 question\u00e1rio"));
        Files.write(pendentes, new byte[0]);
        Gui.esperar("0", () -> host.aba.getTitleText().equals("SUPREME \u00b7 question\u00e1rios em dia"));
        // With nothing pending and no URL set, no web view is created.
        assertNull(Gui.achar(host.viewer.getPanel(), JFXPanel.class, p -> true));

        // Once a URL is set, a new pending line opens the page without any click.
        System.setProperty("supreme.instrument.url", Gui.pagina());
        Files.write(pendentes, "A".getBytes());
        Gui.esperar("aberto sozinho", () -> estado().startsWith("Pode sair da aba e voltar depois: o que"));
    }

    @Test
    void noModoJanelaSoInforma() throws Exception {
        Files.write(dir.resolve("pendentes"), "A".getBytes());
        System.setProperty("supreme.instrument.pending", dir.resolve("pendentes").toString());
        System.setProperty("supreme.instrument.url", Gui.pagina());
        // A padded, capitalised mode value still selects window mode.
        System.setProperty("supreme.instrument.mode", " Janela ");
        host = hospedar(true);
        Gui.esperar("texto", () -> centro().contains("Nesta esta\u00e7\u00e3o os question\u00e1rios abrem em janela pr\u00f3pria"));
        // Gives the viewer 3.5 s to change its title or load a page before the checks, which then
        // run on the EDT.
        Thread.sleep(3500);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("SUPREME Questionario", host.aba.getTitleText());
            assertFalse(botao("Concluir").isShowing());
            assertNull(Gui.achar(host.viewer.getPanel(), JFXPanel.class, p -> true));
        });
    }
}
