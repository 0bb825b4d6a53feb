/*
 * Embeds a JavaFX WebView in a Swing JFXPanel and moves work between the two UI threads. Page
 * operations are queued onto the JavaFX thread with Platform.runLater, and results or completion
 * callbacks go back to the Swing EDT through SwingUtilities.invokeLater. After each successful
 * page load, a compacting stylesheet is injected and the zoom is rescaled so the form fits the
 * panel height; resizes trigger the rescale again. A page-set completion flag is polled once a
 * second to fire a caller's callback.
 */
package com.dranenor.iped;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Mostra o formulario Supreme num {@link WebView} embutido em Swing. Quando a
 * pagina termina de carregar, injeta um CSS compacto e ajusta o zoom para o
 * formulario caber na altura do painel.
 */
public final class SupremeFormPane {

    // Enxugando: padding, margens e fontes reduzidos para a pergunta, a escala
    // e os botoes caberem no painel.
    private static final String COMPACTO = String.join("",
            ".page{padding:10px 12px 16px !important;width:min(1100px,100%) !important}",
            ".top{margin-bottom:8px !important}",
            ".top h1{font-size:20px !important}",
            ".subtitle{font-size:13px !important}",
            ".pill{padding:5px 9px !important;font-size:12px !important}",
            ".notice{padding:10px !important;margin-bottom:8px !important}",
            ".notice p{font-size:13px !important;line-height:1.3 !important}",
            ".progress{padding:6px 14px !important;margin-bottom:6px !important}",
            ".card{padding:12px !important}",
            ".card::before{margin-bottom:10px !important}",
            "@media (max-width:720px){.right-nav{grid-template-columns:1fr !important}}",
            ".q-head{margin-bottom:8px !important}",
            ".question{font-size:19px !important;line-height:1.2 !important;margin:0 0 12px !important}",
            ".scale{gap:8px !important;margin-bottom:12px !important}",
            ".choice{min-height:44px !important;padding:8px 10px !important}",
            ".choice-num{width:24px !important;height:24px !important}",
            ".btn{padding:8px 12px !important;min-width:92px !important}",
            ".map{margin-top:10px !important;gap:4px !important}",
            ".dotbtn{height:26px !important}",
            ".fineprint{font-size:11px !important;margin-top:8px !important}",
            ".app-version{margin-top:4px !important}");

    /** Limite inferior do zoom. */
    private static final double ZOOM_MINIMO = 0.7d;

    /**
     * Altura realmente ocupada pelo formulario (em CSS px), medida do topo do
     * documento ate o fim da barra de navegacao {@code .nav}, mais 28px. Se a
     * pagina nao tiver {@code .nav}, cai no
     * {@code documentElement.scrollHeight}.
     */
    private static final String ALTURA_UTIL =
            "(function(){var n=document.querySelector('.nav');"
            + "if(!n)return document.documentElement.scrollHeight;"
            + "return Math.ceil(n.getBoundingClientRect().bottom+window.scrollY)+28;})()";

    private final JFXPanel fx;
    /**
     * Assigned only on the JavaFX thread and null until the constructor's queued task has run.
     */
    private WebView vista;

    SupremeFormPane() {
        // Keeps the JavaFX runtime from exiting when no JavaFX window is showing, since the scene
        // lives only inside a Swing panel.
        Platform.setImplicitExit(false);
        fx = new JFXPanel();

        // The WebView must be built on the JavaFX thread. Because runLater tasks run in order,
        // tasks queued later by carregar, executar or perguntar find vista already assigned.
        Platform.runLater(() -> {
            vista = new WebView();
            // Nunca abre nova janela: popups carregam na propria vista.
            vista.getEngine().setCreatePopupHandler((PopupFeatures pf) -> vista.getEngine());
            vista.getEngine().getLoadWorker().stateProperty().addListener((obs, velho, novo) -> {
                // Only a finished load reacts. The styles go in before measuring, so the height
                // caber reads already reflects the compact layout.
                if (novo == Worker.State.SUCCEEDED) {
                    enxugar();
                    caber();
                }
            });
            // Recalcula o zoom a cada mudanca de tamanho.
            vista.heightProperty().addListener((obs, velho, novo) -> caber());
            vista.widthProperty().addListener((obs, velho, novo) -> caber());
            fx.setScene(new Scene(vista));
        });
    }

    /**
     * The panel can be placed in a Swing layout right away; its scene is attached a little later
     * on the JavaFX thread.
     */
    JComponent componente() {
        return fx;
    }

    /**
     * Verifica a cada segundo se a pagina marcou
     * {@code document.body.dataset.supremeConcluido === '1'}. Quando a marca
     * aparece, para o Timer e roda {@code runnable} no Swing EDT.
     */
    void aoConcluir(Runnable runnable) {
        // The listener is added after construction so the lambda can refer to the timer and stop
        // it.
        Timer timer = new Timer(1000, null);
        timer.addActionListener(e -> {
            // Swing timers fire on the EDT, but the WebView may only be touched on the JavaFX
            // thread, so each check hops there first.
            Platform.runLater(() -> {
                boolean concluido = false;
                try {
                    Object v = vista.getEngine().executeScript(
                        "(function(){"
                            + "try{return document.body && document.body.dataset.supremeConcluido === '1';}"
                            + "catch(e){return false;}"
                            + "})()");
                    // Only a JavaScript boolean true counts; null, a string or any other value
                    // leaves the form not done.
                    concluido = Boolean.TRUE.equals(v);
                } catch (RuntimeException ignorado) { }

                if (concluido) {
                    // Only touch Swing state if the flag was finally set
                    SwingUtilities.invokeLater(() -> {
                        // The timer is stopped on the EDT, the thread that owns Swing timers, just
                        // before the callback runs.
                        timer.stop();
                        runnable.run();
                    });
                }
            });
        });
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * Executa um script dentro da página carregada (roda na thread JavaFX).
     * Nada devolve — para isso existe {@link #perguntar(String, java.util.function.Consumer)}.
     */
    void executar(String script) {
        Platform.runLater(() -> {
            try {
                vista.getEngine().executeScript(script);
            } catch (RuntimeException ignorado) {
                // página ainda não está pronta para scripts.
            }
        });
    }

    /**
     * Executa um script dentro da página carregada e entrega o <b>resultado</b>
     * ({@code String}, {@code Boolean}, {@code Number}, {@code netscape.javascript.JSObject},
     * ou {@code null} se o script lançou) no Swing EDT -- já na thread certa para
     * mexer em componentes Swing, sem {@link javax.swing.SwingUtilities#invokeLater}
     * manual no chamador.
     */
    void perguntar(String script, java.util.function.Consumer<Object> aoRetornar) {
        Platform.runLater(() -> {
            Object r;
            try {
                r = vista.getEngine().executeScript(script);
            } catch (RuntimeException ignorado) {
                r = null;
            }

            // A separate final copy is needed because r is assigned in two branches and so cannot
            // be captured by the lambda.
            Object rFinal = r;
            SwingUtilities.invokeLater(() -> aoRetornar.accept(rFinal));
        });
    }

    /** Carrega a URL na vista — o Worker fica ouvindo SUCCEEDED. */
    void carregar(String caminho) {
        Platform.runLater(() -> vista.getEngine().load(caminho));
    }

    private void enxugar() {
        try {
            // The style element is looked up by id and reused, so later loads overwrite its text
            // instead of stacking duplicate style blocks.
            vista.getEngine().executeScript("(function(){var i=document.getElementById('supreme-compacto');"
                    + "if(!i){i=document.createElement('style');i.id='supreme-compacto';document.head.appendChild(i);}"
                    + "i.textContent=" + aspas(COMPACTO) + ";})()");
        } catch (RuntimeException ignorado) {
            // pagina ainda nao acabou de montar o DOM.
        }
    }

    /**
     * Ajusta o zoom do WebView até o formulario caber na altura do painel,
     * sem passar de 1 nem descer abaixo de {@link #ZOOM_MINIMO}. A altura do
     * formulario vem de {@link #ALTURA_UTIL}.
     */
    private void caber() {
        try {
            double altura = vista.getHeight();
            // A view under 80 px tall is treated as not yet laid out; the zoom is left unchanged
            // until a later resize calls again.
            if (altura < 80d) {
                return; // componente ainda nao foi posicionado na cena.
            }
            // Recalcula do zero: mede a altura natural do formulario com zoom 1.
            vista.setZoom(1d);
            Object resultado = vista.getEngine().executeScript(ALTURA_UTIL);
            if (!(resultado instanceof Number)) {
                return;
            }
            double conteudo = ((Number) resultado).doubleValue();
            // Non-numeric or non-positive heights would make the ratio meaningless or infinite, so
            // the zoom then stays at 1.
            if (conteudo <= 0d) {
                return;
            }
            // For example, a 600 px view and a 750 px form give 0.8. A 1000 px form gives 0.6,
            // raised to 0.7. A 500 px form gives 1.2, capped at 1, so small forms are never
            // enlarged.
            double zoom = Math.max(ZOOM_MINIMO, Math.min(1d, altura / conteudo));
            vista.setZoom(zoom);
        } catch (RuntimeException ignorado) {
            // If measurement fails, the view falls back to an unscaled page.
            vista.setZoom(1d);
        }
    }

    private static String aspas(String texto) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b becomes "a\"b". Line breaks are not escaped, and
        // COMPACTO contains none.
        return "\"" + texto.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
