/*
 * Checks the two ways the hidden SUPREME tab returns to the front: a focus file appearing, and the
 * timed reminder. The tab is hidden by raising the stacked results tab, and then each trigger is
 * waited on. The reminder is forced by backdating the viewer's private timestamps through recuar
 * instead of waiting real minutes.
 */
package com.dranenor.iped;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Robot;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iped.host.ExampleHost;

/** The focus signal and the reminder, alone in their JVM so no other test's viewer takes the signal. */
class SupremeInstrumentViewerFrenteTest {

    ExampleHost host;

    /**
     * Clears every key in the other class's list, not only the three set here, then tears the host
     * down on the EDT.
     */
    @AfterEach
    void fechar() throws Exception {
        for (String chave : SupremeInstrumentViewerTest.CHAVES) {
            System.clearProperty(chave);
        }
        SwingUtilities.invokeAndWait(() -> {
            host.control.destroy();
            host.frame.dispose();
        });
    }

    private void esconder() throws Exception {
        SwingUtilities.invokeAndWait(() -> SupremeInstrumentViewerTest.mostrarAba(host, false));
        Gui.esperar("aba escondida", () -> !host.viewer.getPanel().isShowing());
    }

    @Test
    void oArquivoDeFocoEOLembreteTrazemAAbaParaAFrente(@TempDir Path dir) throws Exception {
        Path foco = dir.resolve("foco");
        Files.write(dir.resolve("pendentes"), "A".getBytes());
        Files.write(dir.resolve("links.json"), "{}".getBytes());
        System.setProperty("supreme.instrument.focus", foco.toString());
        System.setProperty("supreme.instrument.pending", dir.resolve("pendentes").toString());
        System.setProperty("supreme.instrument.links", dir.resolve("links.json").toString());
        host = SupremeInstrumentViewerTest.hospedar(true);
        new Robot().mouseMove(1279, 1023);
        esconder();

        Files.createFile(foco);
        // Passes only when the tab is in front and the focus file has been removed.
        Gui.esperar("foco", () -> host.viewer.getPanel().isShowing() && !Files.exists(foco));

        esconder();
        // Backdating the session start by 50 minutes and the last activity by 4 minutes is enough
        // here to bring the reminder on.
        SupremeInstrumentViewerTest.recuar(host.viewer, "inicioDaSessao", 50);
        SupremeInstrumentViewerTest.recuar(host.viewer, "ultimaAtividade", 4);
        Gui.esperar("lembrete", () -> host.viewer.getPanel().isShowing());

        esconder();
        SupremeInstrumentViewerTest.recuar(host.viewer, "ultimaAtividade", 4);
        // This second reminder would fall within the same hour: after 4 s with the same
        // backdating, the tab must still be hidden.
        Thread.sleep(4000);
        assertFalse(host.viewer.getPanel().isShowing(), "um lembrete por hora");
    }
}
