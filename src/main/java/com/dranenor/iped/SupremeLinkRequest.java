/*
 * Obtains a fresh questionnaire link through files shared with the launcher. pedir snapshots the
 * links file's stamp, writes the instrument into the request marker, then polls every 250 ms until
 * the stamp changes or 20 s pass. It then returns the first quoted value in the links file.
 * doAmbiente builds a request from JVM properties or the environment, and deArgumentos builds one
 * from the child window's arguments. The static helpers valor, caminho and vazio are shared with
 * the other classes.
 */
package com.dranenor.iped;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Solicita ao launcher um bilhete novo do questionario pendente.
 *
 * Escreve o marcador de pedido e espera o arquivo de links ser tocado.
 */
final class SupremeLinkRequest {

    /** Tempo maximo para o launcher devolver um bilhete novo. */
    static final long ESPERA_MS = 20_000L;

    /**
     * The links file is both watched for change and read for the result.
     */
    private final Path links;
    /**
     * When null, pedir skips the handshake and only reads the links file.
     */
    private final Path pedido;
    private final String instrumento;

    SupremeLinkRequest(Path links, Path pedido, String instrumento) {
        this.links = links;
        this.pedido = pedido;
        // A null instrument becomes "", which is the content written into the marker.
        this.instrumento = instrumento == null ? "" : instrumento.trim();
    }

    /**
     * Monta o pedido a partir das propriedades ou do ambiente. Exige o arquivo de links;
     * sem o marcador de pedido, so le o arquivo de links.
     */
    static SupremeLinkRequest doAmbiente() {
        // Without a links file there is no request at all. The marker path and the instrument may
        // each still be absent.
        Path links = caminho("supreme.instrument.links", "SUPREME_INSTRUMENT_LINKS");
        if (links == null) {
            return null;
        }
        return new SupremeLinkRequest(
                links,
                caminho("supreme.instrument.request", "SUPREME_INSTRUMENT_REQUEST"),
                valor("supreme.instrument", "SUPREME_INSTRUMENT"));
    }

    /** Monta o pedido a partir dos argumentos da janela filha; exige os dois caminhos. */
    static SupremeLinkRequest deArgumentos(String links, String pedido, String instrumento) {
        // Both paths are required here, so a child window request always performs the handshake.
        if (vazio(links) || vazio(pedido)) {
            return null;
        }
        return new SupremeLinkRequest(Paths.get(links.trim()), Paths.get(pedido.trim()), instrumento);
    }

    /**
     * Escreve o pedido e espera o launcher tocar o arquivo de links; sem resposta no prazo,
     * falha. Devolve o primeiro link do arquivo.
     */
    String pedir() throws Exception {
        if (pedido != null) {
            // The stamp is taken before writing, so any later change can be attributed to the
            // launcher.
            long marca = marca(links);
            Files.write(pedido, instrumento.getBytes(StandardCharsets.UTF_8));
            long limite = System.currentTimeMillis() + ESPERA_MS;
            // With a 250 ms sleep the loop checks about 80 times in 20 s.
            while (System.currentTimeMillis() < limite && marca(links) == marca) {
                Thread.sleep(250);
            }
            // If the stamp is still unchanged at the deadline the call fails. When the links file
            // is unreadable throughout, the stamp stays -1 and this path is always taken.
            if (marca(links) == marca) {
                throw new IllegalStateException("o launcher nao respondeu ao pedido de link");
            }
        }
        return primeiroLink(links);
    }

    /** Tamanho+relogio; -1 quando o arquivo nao pode ser lido. */
    private static long marca(Path arquivo) {
        try {
            // Combines the modification time and the size; for example, 1000 ms and 50 bytes give
            // 31050.
            return Files.getLastModifiedTime(arquivo).toMillis() * 31 + Files.size(arquivo);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String primeiroLink(Path linksFile) throws IOException {
        String texto;
        try {
            texto = new String(Files.readAllBytes(linksFile), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return null;
        }
        Matcher m = Pattern.compile("\"([A-Z0-9_]+)\"\\s*:\\s*\"([^\"]+)\"").matcher(texto);
        return m.find() ? m.group(2) : null;
    }

    /** A propriedade da JVM tem prioridade sobre a variavel de ambiente. */
    static String valor(String propriedade, String ambiente) {
        // A blank property falls through to the environment variable, which may itself be null.
        String valor = System.getProperty(propriedade);
        return vazio(valor) ? System.getenv(ambiente) : valor;
    }

    private static Path caminho(String propriedade, String ambiente) {
        String valor = valor(propriedade, ambiente);
        return vazio(valor) ? null : Paths.get(valor.trim());
    }

    static boolean vazio(String valor) {
        // A string counts as empty when it is null or has only whitespace.
        return valor == null || valor.trim().isEmpty();
    }
}
