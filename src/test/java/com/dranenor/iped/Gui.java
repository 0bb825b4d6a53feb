package com.dranenor.iped;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import supreme.launcher.LauncherStub;

/** Helpers shared by the GUI tests: waiting on the EDT, finding components, driving the page. */
final class Gui {

    /** Answers every item of the questionnaire page by clicking its first choice. */
    static final String RESPONDER = "(function(){var s=document.querySelectorAll('.scale');"
            + "for(var i=0;i<s.length;i++){s[i].querySelector('input').click();}return s.length;})()";

    private Gui() {
    }

    static String pagina() {
        return Paths.get("stubs/questionario.html").toAbsolutePath().toUri().toString();
    }

    /** Starts the launcher stand-in on dir's links, pedido and pendentes files. */
    static void lancador(Path dir) {
        Thread t = new Thread(() -> {
            try {
                LauncherStub.main(new String[] {dir.resolve("links.json").toString(),
                        dir.resolve("pedido").toString(), dir.resolve("pendentes").toString(), pagina()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "launcher-stub");
        t.setDaemon(true);
        t.start();
    }

    /** Evaluates valor on the EDT until it is non-null and not false, for at most 20 s. */
    static <T> T esperar(String oQue, Supplier<T> valor) throws Exception {
        long limite = System.currentTimeMillis() + 20_000L;
        while (System.currentTimeMillis() < limite) {
            AtomicReference<T> r = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> r.set(valor.get()));
            if (r.get() != null && !Boolean.FALSE.equals(r.get())) {
                return r.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("esperou em vao: " + oQue);
    }

    static <T extends Component> T achar(Container raiz, Class<T> tipo, Predicate<T> filtro) {
        for (Component c : raiz.getComponents()) {
            if (tipo.isInstance(c) && filtro.test(tipo.cast(c))) {
                return tipo.cast(c);
            }
            if (c instanceof Container) {
                T achado = achar((Container) c, tipo, filtro);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** Runs a script in the page of the WebView under raiz and returns its result as text. */
    static String js(Container raiz, String script) throws Exception {
        JFXPanel fx = achar(raiz, JFXPanel.class, p -> true);
        CompletableFuture<String> r = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                r.complete(String.valueOf(((WebView) fx.getScene().getRoot()).getEngine().executeScript(script)));
            } catch (RuntimeException e) {
                r.complete(String.valueOf(e));
            }
        });
        return r.get(10, TimeUnit.SECONDS);
    }
}
