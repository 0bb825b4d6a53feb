/*
 * Provides an IPED result-set viewer tab that hosts the questionnaire. In "janela" mode the tab
 * only shows an informational text and starts nothing. Otherwise the constructor installs several
 * triggers: a hierarchy listener that opens the form when the tab is shown, a global AWT listener
 * that records user activity, tique every 3 s, and sondar every 1 s. tique reads the pending-count
 * file, updates the tab title, honours the focus signal and raises reminders; sondar polls the
 * form state. abrir fetches a link on a background thread guarded by ocupado, then carregar on the
 * event thread creates or reuses a SupremeFormPane. The completion callback drops the pane after
 * 2.5 s and, if the tab is visible, opens the next questionnaire.
 */
package com.dranenor.iped;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import iped.viewers.api.GUIProvider;
import iped.viewers.api.IMultiSearchResultProvider;
import iped.viewers.api.ResultSetViewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Aba SUPREME dentro do IPED.
 */
public final class SupremeInstrumentViewer implements ResultSetViewer {

    /** Carimbo da versao do plugin. */
    public static final String PLUGIN_VERSION = "SUPREME-IPED-PLUGIN-1.4.0";

    /** Depois de quanto tempo de estacao aberta o lembrete pode alcancar a pessoa. */
    static final long LEMBRETE_APOS_MIN = 45;
    /** Silencio minimo do titular antes de uma janela poder surgir sozinha. */
    static final long PAUSA_MIN = 3;
    /** Intervalo minimo entre lembretes, para nao virar perseguicao. */
    static final long INTERVALO_MIN = 60;
    /** Idade a partir da qual o link e renovado ao voltar a aba. */
    static final long LINK_VELHO_MIN = 10;
    /**
     * This converts the *_MIN constants to milliseconds.
     */
    private static final long MINUTO_MS = 60_000L;

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JPanel centro = new JPanel(new BorderLayout());
    private final JLabel estado = new JLabel(" ");
    private final JButton recarregar = new JButton("Pedir link novo");
    private final JButton concluirBotao = new JButton("Concluir");
    /** Marca que o link usa http:// fora da maquina local; o aviso fica no rotulo de estado. */
    private boolean avisoHttp = false;

    /**
     * Allows only one link request at a time: abrir claims it with compareAndSet and the
     * event-thread callback releases it.
     */
    private final AtomicBoolean ocupado = new AtomicBoolean(false);
    /** Quando a aba foi criada. */
    private final long inicioDaSessao = System.currentTimeMillis();
    /** Ultima atividade de mouse ou teclado no IPED. */
    private volatile long ultimaAtividade = System.currentTimeMillis();
    /**
     * Starting at 0 means the first reminder is never held back by INTERVALO_MIN.
     */
    private long ultimoLembrete = 0;
    /**
     * Set by carregar; aoMostrar compares it with LINK_VELHO_MIN to decide whether to renew the
     * link.
     */
    private long linkCarregadoEm = 0;
    /** Verdadeiro depois que o formulario atual foi concluido. */
    private boolean concluido = false;
    /**
     * A value of -1 means unknown, either because no file is configured or because it could not be
     * read. tique compares each new reading with this value to detect changes, and atualizarTitulo
     * shows the plain title while it is negative.
     */
    private int pendentes = -1;
    /**
     * The current pane, or null when none is loaded. Callbacks compare it with the pane they
     * captured so they can ignore stale events from a replaced pane.
     */
    private SupremeFormPane web;
    private GUIProvider guiProvider;
    private DefaultSingleCDockable dockable;

    private static final String TEXTO_MODO_JANELA =
            "Nesta esta\u00e7\u00e3o os question\u00e1rios abrem em janela pr\u00f3pria, um por vez: "
            + "antes do IPED e o PANAS ao fech\u00e1-lo. Nada a responder nesta aba.";

    /** No modo janela os questionarios abrem fora do IPED e a aba so informa. */
    static boolean modoJanela() {
        // The JVM property wins over the environment variable, and the match on "janela" is
        // trimmed and case-insensitive.
        String v = SupremeLinkRequest.valor("supreme.instrument.mode", "SUPREME_INSTRUMENT_MODE");
        return v != null && "janela".equalsIgnoreCase(v.trim());
    }

    public SupremeInstrumentViewer() {
        JPanel fundo = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        fundo.add(recarregar);
        fundo.add(concluirBotao);
        fundo.add(estado);
        concluirBotao.setEnabled(false);
        concluirBotao.setToolTipText("Transmite as respostas. Libera quando todos os itens estiverem respondidos.");
        // The button does nothing until a pane exists. It disables itself at once, and sondar
        // re-enables it from the form's state.
        concluirBotao.addActionListener(e -> {
            if (web != null) {
                concluirBotao.setEnabled(false);
                estado.setText("Transmitindo...");
                web.executar(SupremeFormWindow.CONCLUIR_JS);
            }
        });
        panel.add(fundo, BorderLayout.NORTH);
        panel.add(centro, BorderLayout.CENTER);

        // Window mode returns early, so none of the listeners or timers below are ever installed.
        if (modoJanela()) {
            // Nada a auto-abrir: sem listener, sem vigia de atividade, sem timers.
            fundo.setVisible(false);
            mostrar(rotulo(TEXTO_MODO_JANELA));
            return;
        }

        mostrar(rotulo("Abra esta aba para responder os question\u00e1rios."));
        recarregar.addActionListener(e -> abrir());
        // Only the change to "showing" triggers aoMostrar; hiding the tab is ignored.
        panel.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                        && panel.isShowing()) {
                    aoMostrar();
                }
            }
        });

        // Toda atividade de mouse e teclado no IPED conta como atividade do titular.
        try {
            // Mouse, key and wheel events anywhere in the application refresh ultimaAtividade. If
            // registration throws, the activity time stays at construction time.
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
                        @Override
                        public void eventDispatched(AWTEvent event) {
                            ultimaAtividade = System.currentTimeMillis();
                        }
                    },
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        } catch (RuntimeException ignorado) {
            // Sem o ouvinte, a atividade conta desde a criacao da aba.
        }
        // Both are Swing timers, so tique and sondar run on the event thread alongside the other
        // callbacks that change this state.
        Timer tique = new Timer(3000, e -> tique());
        tique.setRepeats(true);
        tique.start();

        Timer sondagem = new Timer(1000, e -> sondar());
        sondagem.setRepeats(true);
        sondagem.start();
    }

    private void sondar() {
        SupremeFormPane atual = web;
        // With no pane, a completed form or a hidden tab, no query is sent and Concluir stays off.
        if (atual == null || concluido || !panel.isShowing()) {
            concluirBotao.setEnabled(false);
            return;
        }
        atual.perguntar(SupremeFormWindow.ESTADO_JS, r -> {
            // The reply is ignored if the pane was replaced or completed while the query was
            // pending.
            if (web != atual || concluido) return;
            String resultado = r == null ? null : String.valueOf(r);
            if (resultado == null || resultado.isEmpty() || "null".equals(resultado)) {
                // Sem estado do formulario, o botao fica livre.
                concluirBotao.setEnabled(true);
                return;
            }
            boolean enviando = resultado.contains("\"enviando\":true");
            boolean pronto = resultado.contains("\"pronto\":true");
            concluirBotao.setEnabled(pronto && !enviando);
            // The button state is still updated, but the label is left alone so the http warning
            // or the thank-you message is not overwritten.
            if (avisoHttp || resultado.contains("\"concluido\":true")) return;
            String respondidos = SupremeFormWindow.campo(resultado, "respondidos");
            String total = SupremeFormWindow.campo(resultado, "total");
            if (enviando) estado.setText("Transmitindo...");
            else if (pronto) estado.setText("Todos os " + total
                    + " itens respondidos. Se n\u00e3o transmitir sozinho, clique em Concluir.");
            else if (!respondidos.isEmpty() && !total.isEmpty()) {
                estado.setText(respondidos + " de " + total
                        + " itens respondidos. Pode sair da aba e voltar depois.");
            }
        });
    }

    private static JLabel rotulo(String texto) {
        // Wrapping the text in HTML lets long messages wrap and stay centred inside the panel.
        JLabel l = new JLabel("<html><div style='text-align:center'>" + texto + "</div></html>",
                SwingConstants.CENTER);
        l.setVerticalAlignment(SwingConstants.CENTER);
        return l;
    }

    private void mostrar(JComponent componente) {
        // After removeAll and add on a container that may already be visible, revalidate and
        // repaint are needed to show the new content.
        centro.removeAll();
        centro.add(componente, BorderLayout.CENTER);
        centro.revalidate();
        centro.repaint();
    }

    /**
     * Abre o formulario na primeira ida a aba e pede um link novo quando o atual
     * tem mais de LINK_VELHO_MIN minutos e ainda nao foi concluido.
     */
    private void aoMostrar() {
        if (web == null) {
            abrir();
            return;
        }
        // For example, a link loaded 11 minutes ago that is not completed gives 11 > 10, so a new
        // one is requested. A completed form is never renewed here.
        if (!concluido && System.currentTimeMillis() - linkCarregadoEm > LINK_VELHO_MIN * MINUTO_MS) {
            abrir();
        }
    }

    private void tique() {
        int atual = lerPendentes();
        if (atual != pendentes) {
            // Auto-open happens only on a change from exactly 0 to a positive count, with no pane
            // and the tab visible. For example, 0 to 2 with the tab shown calls abrir, while -1 to
            // 2 only updates the title.
            boolean novos = atual > 0 && pendentes == 0 && web == null && panel.isShowing();
            pendentes = atual;
            atualizarTitulo();
            if (novos) {
                abrir();
            }
        }
        // O launcher pede foco criando o arquivo de foco.
        if (pediramFoco()) trazerParaFrente();

        long agora = System.currentTimeMillis();
        // All conditions must hold. For example, with the tab open for 50 minutes, 4 minutes idle,
        // no reminder yet and the tab hidden, the tab is brought forward; the next reminder can
        // come no sooner than 60 minutes later.
        if (pendentes > 0
                && agora - inicioDaSessao >= LEMBRETE_APOS_MIN * MINUTO_MS
                && agora - ultimaAtividade >= PAUSA_MIN * MINUTO_MS
                && agora - ultimoLembrete >= INTERVALO_MIN * MINUTO_MS
                && !panel.isShowing()) {
            // Quem ja esta na aba nao precisa de aviso: a aba e o aviso.
            ultimoLembrete = agora;
            trazerParaFrente();
        }
    }

    /** Mostra no titulo da aba quantos questionarios estao pendentes. */
    private void atualizarTitulo() {
        // Nothing happens until setDockableContainer supplies the dockable, which then calls this
        // method itself.
        if (dockable == null) return;
        if (pendentes < 0) dockable.setTitleText(getTitle());
        else if (pendentes == 0) dockable.setTitleText("SUPREME \u00b7 question\u00e1rios em dia");
        else if (pendentes == 1) dockable.setTitleText("SUPREME \u00b7 1 question\u00e1rio");
        else dockable.setTitleText("SUPREME \u00b7 " + pendentes + " question\u00e1rios");
    }

    private void trazerParaFrente() {
        if (dockable == null) return;
        try {
            // Failures from the docking library are ignored, so a reminder never interrupts tique.
            dockable.toFront();
        } catch (RuntimeException ignorado) {
        }
    }

    /** Quantos instrumentos ainda esperam resposta (linhas nao vazias do arquivo);
     *  -1 sem arquivo configurado ou se a leitura falhar. */
    private static int lerPendentes() {
        // Counts non-blank lines split on any line break, so "A\n\nB\n" gives 2. A missing or
        // unreadable file gives -1.
        Path arquivo = caminho("supreme.instrument.pending", "SUPREME_INSTRUMENT_PENDING");
        if (arquivo == null) return -1;
        try {
            String texto = new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8);
            int linhas = 0;
            for (String linha : texto.split("\\R")) {
                if (!linha.trim().isEmpty()) linhas++;
            }
            return linhas;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Consome o sinal de foco: verdadeiro se o arquivo existia e foi apagado. */
    private static boolean pediramFoco() {
        Path arquivo = caminho("supreme.instrument.focus", "SUPREME_INSTRUMENT_FOCUS");
        if (arquivo == null) return false;
        try {
            // Deleting the file both reads and consumes the signal; any exception counts as no
            // request.
            return Files.deleteIfExists(arquivo);
        } catch (Exception e) {
            return false;
        }
    }

    private static Path caminho(String propriedade, String ambiente) {
        String valor = SupremeLinkRequest.valor(propriedade, ambiente);
        // A blank setting means the path is not configured.
        return vazio(valor) ? null : Paths.get(valor.trim());
    }

    private void abrir() {
        // If a request is already running, the call returns without doing anything.
        if (!ocupado.compareAndSet(false, true)) return;
        recarregar.setEnabled(false);
        estado.setText("Pedindo um link novo...");
        // Sem URL fixa nem launcher configurado nao ha como pedir link.
        boolean semLink = vazio(SupremeLinkRequest.valor("supreme.instrument.url", "SUPREME_INSTRUMENT_URL"))
                && SupremeLinkRequest.doAmbiente() == null;
        // pedirUrl may block for up to ESPERA_MS while waiting on the launcher, so it runs off the
        // event thread.
        new Thread(() -> {
            String url = null;
            String erro = null;
            try {
                url = pedirUrl();
            } catch (Exception e) {
                erro = String.valueOf(e);
            }
            final String link = url;
            final String falha = erro;
            SwingUtilities.invokeLater(() -> {
                // ocupado is released on the event thread before any branch runs, so a later abrir
                // can start even if carregar fails.
                ocupado.set(false);
                recarregar.setEnabled(true);
                if (falha != null) {
                    estado.setText(" ");
                    mostrar(rotulo("Nao foi possivel pedir o link: " + falha));
                } else if (semLink) {
                    estado.setText(" ");
                    mostrar(rotulo("Para responder os question\u00e1rios, feche o IPED e abra o caso pelo atalho SUPREME."));
                } else if (vazio(link)) {
                    estado.setText(" ");
                    web = null;
                    concluido = false;
                    mostrar(rotulo("Question\u00e1rios em dia. Quando houver um novo, o t\u00edtulo desta aba avisa."));
                } else {
                    carregar(link);
                }
            });
        }, "supreme-instrumento").start();
    }

    private void carregar(String url) {
        try {
            // A completed pane is not reused: its completion watch has stopped and its close timer
            // would drop the new link. The per-link state is then reset before loading, so the new
            // link starts out not completed and with a fresh timestamp.
            if (concluido) web = null;
            concluido = false;
            avisoHttp = false;
            linkCarregadoEm = System.currentTimeMillis();
            // One pane is created and reused for later links until it is cleared or completed; its
            // completion callback is therefore registered only once per pane.
            if (web == null) {
                final SupremeFormPane atual = new SupremeFormPane();
                web = atual;
                mostrar(atual.componente());
                // Ao concluir, libera a aba e passa ao proximo questionario.
                atual.aoConcluir(() -> {
                    // The identity check makes completion from a pane that has since been replaced
                    // change nothing.
                    if (web != atual) {
                        return;
                    }
                    concluido = true;
                    concluirBotao.setEnabled(false);
                    estado.setText("Respostas registradas. Obrigado.");
                    // After 2.5 s the pane is dropped. If the tab is visible the next link is
                    // fetched; otherwise a placeholder stays until aoMostrar sees web null and
                    // calls abrir.
                    Timer fecha = new Timer(2500, e -> {
                        if (web != atual) {
                            return;
                        }
                        web = null;
                        estado.setText(" ");
                        if (panel.isShowing()) {
                            abrir();
                        } else {
                            mostrar(rotulo("Respostas registradas. O pr\u00f3ximo aparece quando voc\u00ea voltar a esta aba."));
                        }
                    });
                    fecha.setRepeats(false);
                    fecha.start();
                });
            }
            web.carregar(url);
            if (url.startsWith("http://")
                    && !url.startsWith("http://localhost")
                    && !url.startsWith("http://127.0.0.1")) {
                avisoHttp = true;
                estado.setText("ATENCAO: a estacao fala com o SUPREME por http://. A sessao NAO sera guardada e o envio vai falhar. Avise o responsavel.");
            } else {
                estado.setText("Pode sair da aba e voltar depois: o que voc\u00ea respondeu fica aqui at\u00e9 o IPED fechar.");
            }
        } catch (Throwable e) {
            // A failure while creating or loading the pane clears it, so the next abrir builds a
            // fresh one.
            web = null;
            estado.setText(" ");
            mostrar(rotulo("Instrumento indisponivel nesta estacao: " + e));
        }
    }

    private String pedirUrl() throws Exception {
        // URL fixa, quando configurada, vale antes do launcher.
        String url = SupremeLinkRequest.valor("supreme.instrument.url", "SUPREME_INSTRUMENT_URL");
        if (!vazio(url)) {
            return url.trim();
        }
        SupremeLinkRequest request = SupremeLinkRequest.doAmbiente();
        // With no links file configured the result is null, which abrir treats as "nothing
        // pending" unless semLink applies.
        return request == null ? null : request.pedir();
    }

    private static boolean vazio(String valor) {
        return SupremeLinkRequest.vazio(valor);
    }

    @Override
    public void init(JTable resultsTable, IMultiSearchResultProvider resultsProvider, GUIProvider guiProvider) {
        // Only the GUIProvider is kept, for getGUIProvider; the table and result provider are not
        // used.
        this.guiProvider = guiProvider;
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "SUPREME Questionario";
    }

    @Override
    public String getID() {
        return "supreme-instrument";
    }

    @Override
    public GUIProvider getGUIProvider() {
        return guiProvider;
    }

    @Override
    public void setDockableContainer(DefaultSingleCDockable dockable) {
        // The title is updated as soon as the dockable is known, reflecting whatever pendentes
        // holds at that moment.
        this.dockable = dockable;
        atualizarTitulo();
    }

    @Override
    public void redraw() {
    }

    @Override
    public void updateSelection() {
    }

    @Override
    public void checkAll(boolean checkAll) {
    }

    @Override
    public void notifyCaseDataChanged() {
    }
}
