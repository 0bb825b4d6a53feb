/*
 * Checks SupremeLinkRequest built from system properties (doAmbiente) and from explicit arguments
 * (deArgumentos). With a request path, it writes the instrument to the marker and reads the link
 * the launcher writes back; without one, it reads the links file directly. pedir returns null when
 * nothing is pending and throws once ESPERA_MS passes with no answer.
 */
package com.dranenor.iped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupremeLinkRequestTest {

    /**
     * Clears the properties after each test, since several tests set them.
     */
    @AfterEach
    void limpar() {
        System.clearProperty("supreme.instrument.links");
        System.clearProperty("supreme.instrument.request");
        System.clearProperty("supreme.instrument");
    }

    @Test
    void pedeAoLauncherOInstrumentoPendenteOuNenhum(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("pendentes"), "PANAS\nBIG5\n".getBytes());
        Gui.lancador(dir);
        System.setProperty("supreme.instrument.links", dir.resolve("links.json").toString());
        System.setProperty("supreme.instrument.request", dir.resolve("pedido").toString());
        // The padded value still yields BIG5, which is pending, so the launcher links it rather
        // than the first line, PANAS.
        System.setProperty("supreme.instrument", " BIG5 ");
        assertEquals(Gui.pagina() + "?instrumento=BIG5", SupremeLinkRequest.doAmbiente().pedir());

        Files.write(dir.resolve("pendentes"), new byte[0]);
        // With the pending file empty, the launcher writes {}, and pedir returns null.
        assertNull(SupremeLinkRequest.doAmbiente().pedir());
    }

    @Test
    void semRespostaDoLauncherFalhaNoPrazo(@TempDir Path dir) throws Exception {
        Path links = dir.resolve("links.json");
        // The stale link already in the file must not be returned while the request goes
        // unanswered.
        Files.write(links, "{\"PANAS\": \"http://127.0.0.1/velho\"}".getBytes());
        SupremeLinkRequest pedido = SupremeLinkRequest.deArgumentos(
                links.toString(), dir.resolve("pedido").toString(), "PANAS");
        long inicio = System.currentTimeMillis();
        assertThrows(IllegalStateException.class, pedido::pedir);
        // No launcher runs here, so pedir waits at least ESPERA_MS before failing, and the marker
        // still holds its instrument.
        assertTrue(System.currentTimeMillis() - inicio >= SupremeLinkRequest.ESPERA_MS);
        assertEquals("PANAS", new String(Files.readAllBytes(dir.resolve("pedido"))));
    }

    @Test
    void semMarcadorSoLeOPrimeiroLinkDoArquivo(@TempDir Path dir) throws Exception {
        Path links = dir.resolve("links.json");
        // The "x" value is passed over; the first http link, under BIG_5, wins over the later
        // PANAS key.
        Files.write(links, "{\"panas\": \"x\", \"BIG_5\": \"http://a/1\", \"PANAS\": \"http://a/2\"}".getBytes());
        System.setProperty("supreme.instrument.links", links.toString());
        assertEquals("http://a/1", SupremeLinkRequest.doAmbiente().pedir());

        // A missing links file gives null, not an error.
        Files.delete(links);
        assertNull(SupremeLinkRequest.doAmbiente().pedir());
    }

    @Test
    void semCaminhosNaoHaPedido() {
        // A blank or null path yields no request object at all.
        System.setProperty("supreme.instrument.links", "  ");
        assertNull(SupremeLinkRequest.doAmbiente());
        assertNull(SupremeLinkRequest.deArgumentos("links.json", " ", "PANAS"));
        assertNull(SupremeLinkRequest.deArgumentos(null, "pedido", "PANAS"));
    }
}
