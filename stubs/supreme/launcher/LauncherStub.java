/*
 * Stand-in for the SUPREME launcher, which can't be had here. It watches the request marker; on
 * each request it reads the instrument from the marker, deletes the marker, and writes the links
 * file as {"INSTRUMENT": "<url>?instrumento=INSTRUMENT"} for the requested instrument when it is
 * pending, else for the first pending one. Pending instruments are the non-blank lines of the
 * pending file; with none, the links file holds no link.
 */
package supreme.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class LauncherStub {

    private LauncherStub() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("uso: LauncherStub <links> <pedido> <pendentes> <url>");
            System.exit(2);
            return;
        }
        Path links = Paths.get(args[0]);
        Path pedido = Paths.get(args[1]);
        Path pendentes = Paths.get(args[2]);
        while (true) {
            if (Files.exists(pedido)) {
                String instrumento = new String(Files.readAllBytes(pedido), StandardCharsets.UTF_8).trim();
                Files.delete(pedido);
                responder(links, pendentes, instrumento, args[3]);
            }
            Thread.sleep(200);
        }
    }

    private static void responder(Path links, Path pendentes, String instrumento, String url) throws Exception {
        List<String> fila = new ArrayList<>();
        if (Files.exists(pendentes)) {
            for (String linha : Files.readAllLines(pendentes, StandardCharsets.UTF_8)) {
                if (!linha.trim().isEmpty()) fila.add(linha.trim());
            }
        }
        String escolhido = fila.contains(instrumento) ? instrumento : fila.isEmpty() ? null : fila.get(0);
        String json = escolhido == null ? "{}\n"
                : "{\"" + escolhido + "\": \"" + url + (url.contains("?") ? "&" : "?")
                        + "instrumento=" + escolhido + "\"}\n";
        Files.write(links, json.getBytes(StandardCharsets.UTF_8));
    }
}
